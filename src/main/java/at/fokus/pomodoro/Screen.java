/*
 * Base of the app's screens, which build their views in code: the palette and the view helpers
 * that MainActivity and TeacherActivity share.
 */
package at.fokus.pomodoro;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/** Farben und Bausteine der Ansichten. */
abstract class Screen extends Activity {

    /**
     * Screen palette shared by all view builders and by Timeline, which reads FG and SEG
     * statically.
     */
    static final int BG = 0xFF89C8C0;
    static final int FG = 0xFF2B211E;
    static final int LINE = 0xFFE6D9C3;
    static final int CARD = 0xFFFFF8EC;
    static final int MUTED = 0xFF35524D;

    /**
     * Converts dp to pixels with rounding, e.g. 16 dp at density 2.75 gives 44 px.
     */
    int dpToPx(float dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    // ── Gemeinsame Bausteine ───────────────────────────────────

    LinearLayout page() {
        // Each screen replaces the content view with a new scroll view and adds its views to the
        // returned column, so views from the previous screen are no longer shown.
        ScrollView sv = new ScrollView(this);
        sv.setBackgroundColor(BG);
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(dpToPx(16), dpToPx(10), dpToPx(16), dpToPx(40));
        sv.addView(col);
        setContentView(sv);
        return col;
    }

    /**
     * Back arrow with a 48 dp touch target; the title wraps to at most two lines.
     */
    void header(LinearLayout col, String title,
                View.OnClickListener back) {
        LinearLayout head = new LinearLayout(this);
        head.setGravity(Gravity.CENTER_VERTICAL);
        TextView arrow = text("\u2190", 24, FG, false);
        arrow.setGravity(Gravity.CENTER);
        arrow.setContentDescription("Zur\u00fcck");
        arrow.setOnClickListener(back);
        head.addView(arrow, new LinearLayout.LayoutParams(dpToPx(48), dpToPx(48)));
        TextView h = text(title, 20, FG, true);
        h.setMaxLines(2);
        head.addView(h, new LinearLayout.LayoutParams(0, -2, 1));
        col.addView(head);
    }

    LinearLayout card() {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dpToPx(16), dpToPx(14), dpToPx(16), dpToPx(16));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(CARD);
        bg.setCornerRadius(dpToPx(16));
        bg.setStroke(dpToPx(1), LINE);
        card.setBackground(bg);
        return card;
    }

    /**
     * medium selects the medium-weight sans-serif; otherwise the default typeface stays.
     */
    TextView text(String s, float sp, int color, boolean medium) {
        TextView t = new TextView(this);
        t.setText(s);
        t.setTextSize(sp);
        t.setTextColor(color);
        if (medium) t.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        return t;
    }

    TextView pill(String s, int bg, int fg) {
        TextView p = text(s, 16, fg, true);
        p.setGravity(Gravity.CENTER);
        GradientDrawable d = new GradientDrawable();
        d.setColor(bg);
        d.setCornerRadius(dpToPx(26));
        p.setBackground(d);
        return p;
    }

    EditText input(int inputType, float sp) {
        EditText e = new EditText(this);
        e.setInputType(inputType);
        e.setSingleLine(true);
        e.setTextColor(FG);
        e.setHintTextColor(0xFF8A938E);
        e.setTextSize(sp);
        e.setPadding(dpToPx(12), 0, dpToPx(12), 0);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xFFFFFFFF);
        bg.setCornerRadius(dpToPx(10));
        bg.setStroke(dpToPx(1), LINE);
        e.setBackground(bg);
        return e;
    }

    /**
     * -1 and -2 for w or h are LayoutParams.MATCH_PARENT and WRAP_CONTENT; only the top margin is
     * set, in dp.
     */
    LinearLayout.LayoutParams layoutParams(int w, int h, int topDp) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(w, h);
        lp.topMargin = dpToPx(topDp);
        return lp;
    }

    /**
     * Any failure, including empty or non-numeric text, gives 0, and negatives clamp to 0, so
     * callers treat 0 as "no minutes".
     */
    static int parseInt(String s) {
        try { return Math.max(0, Integer.parseInt(s.trim())); }
        catch (Exception e) { return 0; }
    }
}
