/*
 * Runs a teacher mode with three screens built in code: a list of lesson plans, an editor for a
 * plan's title and timed sections, and a run screen that shows the active plan's clock. Plans, the
 * active plan index, running state and elapsed time are read and written only through Teacher; the
 * activity keeps just view references and the screen field. Every screen switch rebuilds the whole
 * view tree through page(). On the run screen a 250 ms handler tick calls renderRun, which finds
 * the current section from Teacher.bounds (cumulative section end offsets in milliseconds) and the
 * elapsed time, then repaints the countdown, the bar and the section list. The tick must be
 * stopped on pause and whenever another screen is shown.
 */
package at.fokus.pomodoro;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lehrermodus: Unterrichtsstunden anlegen und ablaufen lassen.
 * <p>
 * Die Uhr selbst lebt in {@link Teacher}, diese Activity zeigt sie nur an.
 */
public class TeacherActivity extends Screen {

    // Farben der Abschnitte, zyklisch vergeben.
    static final int[] SEG = {0xFFE2742F, 0xFF2F7D5B, 0xFF3E62A0, 0xFFD9A21F,
            0xFFC0473A, 0xFF6A5ACD, 0xFF2A8C9E};

    /**
     * References into the current run screen; every showRun reassigns them, and they stay null
     * until the first one, which renderRun checks through rTime.
     */
    private LinearLayout rList;
    private TextView rCount, rName, rTime, rTotal, rNext, rPlay;
    private Timeline rLine;

    /**
     * Main-looper handler, so tick and its view updates run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Names the screen on display: "list", "edit" or "run"; onResume, onBackPressed and renderRun
     * branch on it.
     */
    private String screen = "list";
    /**
     * Key of the last built section list (cur * 2 plus the running flag); -2 matches no key from
     * section 0 on, so setting it forces buildList on the next render.
     */
    private int lastListKey = -2;

    /**
     * Re-posts itself every 250 ms, so once posted it runs until removeCallbacks; posting it twice
     * would start two chains, which is why showRun removes before posting.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            renderRun();
            handler.postDelayed(this, 250);
        }
    };

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        getWindow().setStatusBarColor(BG);
        getWindow().setNavigationBarColor(BG);
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        // Opens straight into the run screen only when an active index is set, that plan still
        // exists and the lesson is running or has elapsed time; a loaded but untouched plan starts
        // on the list.
        boolean active = Teacher.activePlan(this) >= 0
                && (Teacher.running(this) || Teacher.elapsed(this) > 0)
                && Teacher.plan(this, Teacher.activePlan(this)) != null;
        if (active) showRun(); else showList();
    }

    @Override protected void onResume() {
        super.onResume();
        // The tick is stopped in onPause, so returning to the run screen must restart it; the
        // other screens have no live content.
        if ("run".equals(screen)) handler.post(tick);
    }

    @Override protected void onPause() {
        // Removes the repeating tick so no renders happen while the activity is not visible.
        handler.removeCallbacks(tick);
        super.onPause();
    }

    /** Eine Ebene zurueck; aus der Liste heraus wird die Activity verlassen. */
    @Override public void onBackPressed() {
        // Edit and run both go back to the list; only the list leaves the activity.
        if ("list".equals(screen)) super.onBackPressed();
        else showList();
    }

    /** Zeigt die Stunde ueber dem Sperrbildschirm: ab API 27 per
     * setShowWhenLocked, darunter per Fenster-Flag. */
    private boolean onLock = false;
    /**
     * Remembers the last state so renderRun, which calls this on every tick, changes the window
     * only when running switches.
     */
    private void showOnLock(boolean on) {
        if (on == onLock) return;
        onLock = on;
        if (Build.VERSION.SDK_INT >= 27) {
            setShowWhenLocked(on);
        } else if (on) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        }
    }

    // ── Liste aller Stunden ────────────────────────────────────

    private void showList() {
        // Leaving the run screen turns off lock-screen display, stops the tick and clears
        // keep-screen-on, so nothing from the run screen stays in effect.
        screen = "list";
        showOnLock(false);
        handler.removeCallbacks(tick);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);   // Liste darf dunkeln
        LinearLayout col = page();
        header(col, "Lehrermodus", new View.OnClickListener() {
            public void onClick(View v) { finish(); }
        });

        TextView add = pill("+  Neue Stunde anlegen", Store.color(Store.FOCUS), 0xFFFFFFFF);
        add.setOnClickListener(new View.OnClickListener() {
            public void onClick(View x) { showEdit(-1); }
        });
        col.addView(add, layoutParams(-1, dpToPx(52), 14));

        // Each card closes over its index, the plan's position in this array as read now; edit,
        // start and delete all address plans by that position.
        JSONArray plans = Teacher.plans(this);
        if (plans.length() == 0) {
            TextView empty = text("Noch keine Stunde angelegt. Tippe auf "
                    + "\u201eNeue Stunde anlegen\u201c, gib einen Titel ein und lege die "
                    + "Abschnitte mit Minuten fest.", 15, MUTED, false);
            empty.setPadding(dpToPx(4), dpToPx(24), dpToPx(4), 0);
            col.addView(empty);
        }
        for (int i = 0; i < plans.length(); i++) {
            final int idx = i;
            final JSONObject plan = plans.optJSONObject(idx);
            LinearLayout card = card();

            LinearLayout row = new LinearLayout(this);
            row.setGravity(Gravity.CENTER_VERTICAL);
            LinearLayout info = new LinearLayout(this);
            info.setOrientation(LinearLayout.VERTICAL);
            info.addView(text(plan.optString("title", "Unterrichtsstunde"), 17,
                    FG, true));
            // Count and total minutes come from Teacher; the German wording switches to singular
            // at exactly one section.
            int nSec = Teacher.sections(plan).length();
            info.addView(text(nSec + (nSec == 1 ? " Abschnitt" : " Abschnitte")
                    + "  \u00b7  " + Teacher.totalMin(plan) + " Min", 13, MUTED, false));
            row.addView(info, new LinearLayout.LayoutParams(0, -2, 1));
            TextView edit = text("Bearbeiten", 14, FG, true);
            edit.setPadding(dpToPx(10), dpToPx(10), dpToPx(4), dpToPx(10));
            edit.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { showEdit(idx); }
            });
            row.addView(edit);
            card.addView(row);

            TextView start = text("\u25b6  Stunde starten", 15, 0xFFFFFFFF, true);
            start.setGravity(Gravity.CENTER);
            GradientDrawable btn = new GradientDrawable();
            btn.setColor(Store.color(Store.SHORT));
            btn.setCornerRadius(dpToPx(22));
            start.setBackground(btn);
            // Teacher.load is skipped only when this same plan is already running, so a paused
            // plan or a different plan is loaded fresh before the run screen opens.
            start.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Nicht den laufenden Ablauf ungefragt neu setzen.
                    if (Teacher.activePlan(TeacherActivity.this) != idx
                            || !Teacher.running(TeacherActivity.this)) {
                        Teacher.load(TeacherActivity.this, idx);
                    }
                    showRun();
                }
            });
            card.addView(start, layoutParams(-1, dpToPx(44), 12));

            col.addView(card, layoutParams(-1, -2, 12));
        }
    }

    // ── Stunde anlegen oder bearbeiten ─────────────────────────

    private void showEdit(final int idx) {
        screen = "edit";
        showOnLock(false);
        handler.removeCallbacks(tick);
        // idx -1 means a new plan; plan stays null and Teacher.sections is then called with null,
        // whose empty result gives one blank row.
        final JSONObject plan = idx >= 0 ? Teacher.plan(this, idx) : null;
        LinearLayout col = page();
        header(col, idx >= 0 ? "Stunde bearbeiten" : "Neue Stunde",
                new View.OnClickListener() {
            public void onClick(View v) { showList(); }
        });

        LinearLayout nameCard = card();
        nameCard.addView(text("Titel", 13, MUTED, true));
        final EditText name = input(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, 17);
        name.setHint("z. B. ETAM 1AJ Ohmsches Gesetz");
        name.setText(plan != null ? plan.optString("title", "") : "");
        nameCard.addView(name, layoutParams(-1, dpToPx(52), 6));
        col.addView(nameCard, layoutParams(-1, -2, 14));

        TextView lbl = text("ABSCHNITTE", 12, MUTED, true);
        lbl.setLetterSpacing(0.1f);
        col.addView(lbl, layoutParams(-1, -2, 20));

        final LinearLayout rows = new LinearLayout(this);
        rows.setOrientation(LinearLayout.VERTICAL);
        col.addView(rows, layoutParams(-1, -2, 6));
        // Created before the rows so each row's listener can update it; it is added to the page
        // only after the add button.
        final TextView sum = text("", 14, FG, true);

        JSONArray secs = Teacher.sections(plan);
        // A new plan, or one without sections, still gets one empty row to type into.
        if (secs.length() == 0) addRow(rows, "", "", sum);
        for (int i = 0; i < secs.length(); i++) {
            JSONObject s = secs.optJSONObject(i);
            // Minutes are refilled as text, so a stored 0 shows as "0" rather than the hint.
            addRow(rows, s.optString("name", ""), String.valueOf(s.optInt("min", 0)), sum);
        }

        TextView more = text("+  Abschnitt hinzuf\u00fcgen", 15, FG, true);
        more.setGravity(Gravity.CENTER);
        GradientDrawable moreBg = new GradientDrawable();
        moreBg.setColor(CARD);
        moreBg.setCornerRadius(dpToPx(22));
        moreBg.setStroke(dpToPx(1), LINE);
        more.setBackground(moreBg);
        more.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { addRow(rows, "", "", sum); }
        });
        col.addView(more, layoutParams(-1, dpToPx(46), 10));

        sum.setPadding(dpToPx(4), dpToPx(14), 0, 0);
        col.addView(sum);
        // Initial total for rows filled from an existing plan; later changes come from each row's
        // listener.
        updateSum(rows, sum);

        final TextView err = text("", 14, 0xFF8A1F12, true);
        col.addView(err, layoutParams(-1, -2, 8));

        TextView save = pill("Speichern", Store.color(Store.FOCUS), 0xFFFFFFFF);
        save.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    JSONArray arr = new JSONArray();
                    // Walks rows in on-screen order; child 0 of each row is the name field and
                    // child 1 the minutes field, as built by addRow.
                    for (int i = 0; i < rows.getChildCount(); i++) {
                        LinearLayout r = (LinearLayout) rows.getChildAt(i);
                        String n = ((EditText) r.getChildAt(0)).getText()
                                .toString().trim();
                        int m = parseInt(((EditText) r.getChildAt(1)).getText()
                                .toString());
                        // Rows with no name and no minutes count as unused and are dropped
                        // silently; a named row with 0 or unreadable minutes stops saving with an
                        // error.
                        if (n.isEmpty() && m == 0) continue;
                        if (m <= 0) {
                            err.setText("Bitte bei \u201e"
                                    + (n.isEmpty() ? "Abschnitt " + (i + 1) : n)
                                    + "\u201c die Minuten eintragen.");
                            return;
                        }
                        // Default names count only kept sections: if the first row is empty and
                        // skipped, an unnamed 5-minute second row is saved as "Abschnitt 1", while
                        // the error text above numbers by screen position (i + 1).
                        arr.put(new JSONObject()
                                .put("name", n.isEmpty()
                                        ? "Abschnitt " + (arr.length() + 1) : n)
                                .put("min", m));
                    }
                    if (arr.length() == 0) {
                        err.setText("Bitte mindestens einen Abschnitt mit "
                                + "Minuten eintragen.");
                        return;
                    }
                    String title = name.getText().toString().trim();
                    JSONObject saved = new JSONObject()
                            .put("title", title.isEmpty()
                                    ? "Unterrichtsstunde" : title)
                            .put("sections", arr);
                    JSONArray plans = Teacher.plans(TeacherActivity.this);
                    // An existing plan is replaced at its own position, so the stored active index
                    // still points to it; a new plan is appended at the end.
                    if (idx >= 0) plans.put(idx, saved); else plans.put(saved);
                    Teacher.savePlans(TeacherActivity.this, plans);
                    // Die aktive Stunde wird mit der neuen Aufteilung neu geplant.
                    if (idx >= 0 && Teacher.activePlan(TeacherActivity.this) == idx) {
                        Teacher.schedule(TeacherActivity.this);
                    }
                    showList();
                } catch (Exception e) {
                    // Any failure while building the JSON or storing keeps the editor open with
                    // its input and shows this message.
                    err.setText("Speichern hat nicht geklappt. Bitte nochmal "
                            + "versuchen.");
                }
            }
        });
        col.addView(save, layoutParams(-1, dpToPx(52), 14));

        // Deleting is offered only for stored plans.
        if (idx >= 0) {
            TextView del = text("Stunde l\u00f6schen", 15, 0xFF8A1F12, true);
            del.setGravity(Gravity.CENTER);
            del.setOnClickListener(new View.OnClickListener() {
                // Per-listener flag for a two-tap confirmation: the first tap only changes the
                // label, the second deletes.
                boolean armed;
                public void onClick(View v) {
                    if (!armed) {
                        armed = true;
                        del.setText("Wirklich l\u00f6schen? Nochmal tippen");
                        return;
                    }
                    // Rebuilds the array without the deleted position, which shifts every later
                    // plan down by one.
                    JSONArray old = Teacher.plans(TeacherActivity.this);
                    JSONArray kept = new JSONArray();
                    for (int i = 0; i < old.length(); i++) {
                        if (i != idx) kept.put(old.opt(i));
                    }
                    Teacher.savePlans(TeacherActivity.this, kept);
                    // Aktive Nummer nachziehen.
                    int active = Teacher.activePlan(TeacherActivity.this);
                    // The stored active index must follow that shift: deleting the active plan
                    // stops it and sets the index to -1; deleting an earlier plan moves it down,
                    // e.g. active 3 with plan 1 deleted becomes 2; deleting a later one leaves it
                    // unchanged.
                    if (active == idx) {
                        Teacher.stop(TeacherActivity.this);
                        Teacher.prefs(TeacherActivity.this).edit()
                                .putInt("active", -1).apply();
                    } else if (active > idx) {
                        Teacher.prefs(TeacherActivity.this).edit()
                                .putInt("active", active - 1).apply();
                    }
                    showList();
                }
            });
            col.addView(del, layoutParams(-1, dpToPx(48), 8));
        }
    }

    private void addRow(final LinearLayout rows, String name, String min,
                        final TextView sum) {
        // The row layout (child 0 name, child 1 minutes, child 2 remove button) is relied on by
        // updateSum and the save handler, which cast children by position.
        final LinearLayout r = new LinearLayout(this);
        r.setGravity(Gravity.CENTER_VERTICAL);
        EditText n = input(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, 16);
        n.setHint("z. B. Einstieg");
        n.setText(name);
        r.addView(n, new LinearLayout.LayoutParams(0, dpToPx(52), 1));
        EditText m = input(InputType.TYPE_CLASS_NUMBER, 18);
        m.setHint("Min");
        m.setGravity(Gravity.CENTER);
        m.setText(min);
        // At most three characters, so the longest section that can be typed is 999 minutes.
        m.setFilters(new InputFilter[]{new InputFilter.LengthFilter(3)});
        // Recomputes the total on every change of the minutes text.
        m.addTextChangedListener(new MainActivity.Watch(
                new MainActivity.OnText() {
            public void on(String s) { updateSum(rows, sum); }
        }));
        LinearLayout.LayoutParams mp =
                new LinearLayout.LayoutParams(dpToPx(72), dpToPx(52));
        mp.leftMargin = dpToPx(8);
        r.addView(m, mp);
        TextView rm = text("\u2715", 18, MUTED, false);
        rm.setGravity(Gravity.CENTER);
        rm.setContentDescription("Abschnitt entfernen");
        rm.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Removing the last row leaves an empty list; saving then reports that at least
                // one section is needed.
                rows.removeView(r);
                updateSum(rows, sum);
            }
        });
        r.addView(rm, new LinearLayout.LayoutParams(dpToPx(40), dpToPx(52)));
        LinearLayout.LayoutParams lp =
                new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = dpToPx(8);
        rows.addView(r, lp);
    }

    private void updateSum(LinearLayout rows, TextView sum) {
        // Only rows with positive minutes count, e.g. rows with 10, empty and 15 give "Gesamt: 25
        // Min in 2 Abschnitten".
        int total = 0, n = 0;
        for (int i = 0; i < rows.getChildCount(); i++) {
            LinearLayout r = (LinearLayout) rows.getChildAt(i);
            int m = parseInt(((EditText) r.getChildAt(1)).getText().toString());
            if (m > 0) { total += m; n++; }
        }
        sum.setText("Gesamt: " + total + " Min in " + n
                + (n == 1 ? " Abschnitt" : " Abschnitten"));
    }

    // ── Stundenuhr ─────────────────────────────────────────────

    private void showRun() {
        screen = "run";
        // Forces a full section list on the first render of this screen.
        lastListKey = -2;
        final JSONObject plan = Teacher.plan(this, Teacher.activePlan(this));
        // The active plan may have been deleted or never set; fall back to the list.
        if (plan == null) { showList(); return; }
        // Bildschirm waehrend der Stunde wachhalten.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        LinearLayout col = page();
        header(col, plan.optString("title", "Unterrichtsstunde"),
                new View.OnClickListener() {
            public void onClick(View v) { showList(); }
        });

        LinearLayout card = card();
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        rCount = text("", 13, MUTED, true);
        rCount.setLetterSpacing(0.08f);
        rName = text("", 26, FG, true);
        rName.setGravity(Gravity.CENTER);
        rTime = text("", 64, FG, false);
        rTime.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        rTime.setFontFeatureSettings("tnum");
        rTime.setGravity(Gravity.CENTER);
        rCount.setGravity(Gravity.CENTER);
        rNext = text("", 14, MUTED, false);
        rNext.setGravity(Gravity.CENTER);
        card.addView(rCount);
        card.addView(rName, layoutParams(-2, -2, 4));
        card.addView(rTime);
        card.addView(rNext);
        col.addView(card, layoutParams(-1, -2, 14));

        // Proportionale Abschnittsleiste mit Zeiger.
        rLine = new Timeline(this, Teacher.bounds(plan));
        // The bar receives the bounds once when built; renderRun only moves its pointer.
        col.addView(rLine, layoutParams(-1, dpToPx(30), 16));

        rTotal = text("", 13, MUTED, false);
        rTotal.setGravity(Gravity.CENTER);
        col.addView(rTotal, layoutParams(-1, -2, 6));

        LinearLayout controls = new LinearLayout(this);
        controls.setGravity(Gravity.CENTER);
        TextView prev = round("\u23ee", "Abschnitt zur\u00fcck", CARD, FG, 52);
        prev.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Kurz hinter einer Grenze zum vorigen Abschnitt,
                // sonst zurueck zum Anfang des aktuellen Abschnitts.
                long[] bb = Teacher.bounds(plan);
                // Example with bounds {600000, 1500000, 2700000} and i = 1: at e = 601000, e -
                // begin is 1000, below 3000, so the target is 0, the start of section 0; at e =
                // 900000 the target is 600000, the start of section 1. The Math.min keeps a
                // finished lesson on its last section.
                long e = Teacher.elapsed(TeacherActivity.this);
                int i = Math.min(Teacher.sectionAt(bb, e), bb.length - 1);
                long begin = i <= 0 ? 0 : bb[i - 1];
                long target = (e - begin) < 3000 && i > 0
                        ? (i - 1 == 0 ? 0 : bb[i - 2]) : begin;
                Teacher.seek(TeacherActivity.this, target);
                // Seeking can change the section without a pause change, so the list key is reset
                // to force a rebuild.
                lastListKey = -2;
                renderRun();
            }
        });
        rPlay = round("\u25b6", "Start oder Pause",
                Store.color(Store.FOCUS), 0xFFFFFFFF, 72);
        rPlay.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Toggles through Teacher; glyph and size follow on the immediate render.
                if (Teacher.running(TeacherActivity.this)) {
                    Teacher.pause(TeacherActivity.this);
                } else {
                    Teacher.start(TeacherActivity.this);
                }
                renderRun();
            }
        });
        TextView next = round("\u23ed", "N\u00e4chster Abschnitt", CARD, FG, 52);
        next.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                long[] bb = Teacher.bounds(plan);
                int i = Teacher.sectionAt(bb, Teacher.elapsed(
                        TeacherActivity.this));
                // bb[i] is the end of the current section, so seeking there starts the next one;
                // once finished, i reaches bb.length and no seek or beep happens.
                if (i < bb.length) {
                    Teacher.seek(TeacherActivity.this, bb[i]);
                    TeacherReceiver.beep(TeacherActivity.this, 1);
                }
                lastListKey = -2;
                renderRun();
            }
        });
        controls.addView(prev, new LinearLayout.LayoutParams(dpToPx(52),
                dpToPx(52)));
        LinearLayout.LayoutParams pp =
                new LinearLayout.LayoutParams(dpToPx(72), dpToPx(72));
        pp.leftMargin = dpToPx(28);
        pp.rightMargin = dpToPx(28);
        controls.addView(rPlay, pp);
        controls.addView(next, new LinearLayout.LayoutParams(dpToPx(52),
                dpToPx(52)));
        col.addView(controls, layoutParams(-1, -2, 18));

        TextView tl = text("STUNDENVERLAUF", 12, MUTED, true);
        tl.setLetterSpacing(0.1f);
        col.addView(tl, layoutParams(-1, -2, 22));
        rList = new LinearLayout(this);
        rList.setOrientation(LinearLayout.VERTICAL);
        col.addView(rList, layoutParams(-1, -2, 6));

        TextView reset = text("Stunde zur\u00fccksetzen", 14, MUTED, true);
        reset.setGravity(Gravity.CENTER);
        reset.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Stops the lesson through Teacher while staying on the run screen, which then
                // renders the stopped state.
                Teacher.stop(TeacherActivity.this);
                lastListKey = -2;
                renderRun();
            }
        });
        col.addView(reset, layoutParams(-1, dpToPx(48), 12));

        renderRun();
        // Removes any tick already queued so only one 250 ms chain runs.
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    private void renderRun() {
        // Guards against a tick landing after a screen switch, and against renders before any run
        // screen exists.
        if (!"run".equals(screen) || rTime == null) return;
        JSONObject plan = Teacher.plan(this, Teacher.activePlan(this));
        if (plan == null) return;
        JSONArray secs = Teacher.sections(plan);
        long[] b = Teacher.bounds(plan);
        // The total is the end of the last section; elapsed is clamped to it so a lesson past its
        // end shows exactly the total.
        long total = b.length == 0 ? 0 : b[b.length - 1];
        long elapsed = Math.min(Teacher.elapsed(this), total);
        boolean run = Teacher.running(this);
        // cur is the section index for the elapsed time; b.length or more means every section is
        // over.
        int cur = Teacher.sectionAt(b, elapsed);
        boolean done = cur >= b.length;

        if (done) {
            // cur == b.length -> "+1" in cur liefe hier ueber.
            rCount.setText("STUNDE VORBEI");
            rName.setText("Gut gemacht!");
            setTime("00:00", false);
            rNext.setText("Tippe auf \u25b6, um die Stunde neu zu starten.");
        } else {
            JSONObject s = secs.optJSONObject(cur);
            long dur = b[cur] - (cur == 0 ? 0 : b[cur - 1]);
            rCount.setText("ABSCHNITT " + (cur + 1) + " VON " + b.length);
            rName.setText(s.optString("name"));
            // The countdown is the time left in the current section: with bounds {600000, 1500000}
            // and elapsed 700000 it shows Store.fmt(800000); the pulse runs only while the lesson
            // is running.
            setTime(Store.fmt(b[cur] - elapsed), run);
            if (cur + 1 < b.length) {
                JSONObject nx = secs.optJSONObject(cur + 1);
                rNext.setText("Danach: " + nx.optString("name") + " ("
                        + nx.optInt("min") + " Min)");
            } else {
                rNext.setText("Danach: Ende der Stunde");
            }
            // Before the first start this hint replaces the "Danach" line.
            if (!run && elapsed == 0) {
                rNext.setText("Tippe auf \u25b6, um die Stunde zu starten.");
            }
        }
        rLine.set(elapsed);

        // The projected end time assumes the lesson keeps running from now; it is shown only while
        // running.
        String end = new SimpleDateFormat("HH:mm", Locale.GERMAN)
                .format(new Date(System.currentTimeMillis()
                        + (total - elapsed)));
        rTotal.setText("Stunde " + Store.fmt(elapsed) + " von "
                + Store.fmt(total)
                + (done ? "" : run ? "  \u00b7  Ende um " + end : "  \u00b7  pausiert"));

        // Nur bei laufender Stunde ueber dem Sperrbildschirm zeigen.
        showOnLock(run);
        rPlay.setText(run ? "\u275a\u275a" : "\u25b6");
        rPlay.setTextSize(run ? 20 : 26);

        // Zeilen nur bei Abschnitts- oder Pausewechsel neu bauen.
        int key = cur * 2 + (run ? 1 : 0);
        // Example: section 1 running gives key 3 and paused gives 2, so the list is rebuilt when
        // the section or the pause state changes, not on every 250 ms tick.
        if (key != lastListKey) {
            lastListKey = key;
            buildList(secs, b, elapsed, cur, run);
        }
    }

    /** Abschnittsliste; bei laufender Stunde mit Uhrzeiten 'von bis'
     * fuer die noch nicht erledigten Abschnitte. */
    private void buildList(JSONArray secs, long[] b, long elapsed, int cur,
                           boolean run) {
        // The list is rebuilt from scratch, and all clock times use one "now" so the rows agree
        // with each other.
        rList.removeAllViews();
        SimpleDateFormat fmt = new SimpleDateFormat("HH:mm", Locale.GERMAN);
        long now = System.currentTimeMillis();
        for (int i = 0; i < secs.length(); i++) {
            JSONObject s = secs.optJSONObject(i);
            // Start offset of the section; with bounds {600000, 1500000}, section 1 starts at
            // 600000.
            final long start = i == 0 ? 0 : b[i - 1];
            boolean done = i < cur;
            boolean active = i == cur;
            LinearLayout row = new LinearLayout(this);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dpToPx(12), dpToPx(10), dpToPx(12), dpToPx(10));
            if (active) {
                GradientDrawable bg = new GradientDrawable();
                bg.setColor(CARD);
                bg.setCornerRadius(dpToPx(12));
                bg.setStroke(dpToPx(2), SEG[i % SEG.length]);
                row.setBackground(bg);
            }
            // Farbiger Segmentpunkt, erledigte Abschnitte blass.
            View dot = new View(this);
            GradientDrawable dg = new GradientDrawable();
            dg.setShape(GradientDrawable.OVAL);
            dg.setColor(done ? 0x66FFFFFF : SEG[i % SEG.length]);
            dot.setBackground(dg);
            row.addView(dot, new LinearLayout.LayoutParams(dpToPx(12), dpToPx(12)));
            TextView n = text((done ? "\u2713  " : "") + s.optString("name"), 16,
                    done ? MUTED : FG, active);
            n.setPadding(dpToPx(12), 0, 0, 0);
            row.addView(n, new LinearLayout.LayoutParams(0, -2, 1));
            String dur = s.optInt("min") + " Min";
            // Uhrzeit nur fuer nicht erledigte Abschnitte einer laufenden Stunde.
            boolean timed = run && !done;
            // Clock times are now plus the remaining offset; for the active section start -
            // elapsed is negative and clamped to 0, so it starts "now", e.g. elapsed 700000 in
            // section 1 of {600000, 1500000} shows now until now + 800000 ms.
            String when = timed
                    ? fmt.format(new Date(now + Math.max(0, start - elapsed)))
                        + " bis " + fmt.format(new Date(now + (b[i] - elapsed)))
                    : "";
            row.addView(text(timed ? dur + "  \u00b7  " + when : dur, 13,
                    done ? MUTED : FG, false));
            LinearLayout.LayoutParams lp =
                    new LinearLayout.LayoutParams(-1, -2);
            lp.topMargin = dpToPx(4);
            rList.addView(row, lp);
        }
    }

    private void setTime(String s, boolean pulse) {
        // Sets the text only when the string changes, so the pulse fires once per visible change
        // rather than on every 250 ms tick.
        if (!s.contentEquals(rTime.getText())) {
            rTime.setText(s);
            // Sekundenwechsel als sachter Puls statt Geflimmer.
            if (pulse) {
                // Cancels a running pulse and restarts from the enlarged, faded state so pulses do
                // not stack.
                rTime.animate().cancel();
                rTime.setScaleX(1.06f);
                rTime.setScaleY(1.06f);
                rTime.setAlpha(0.8f);
                rTime.animate().scaleX(1).scaleY(1).alpha(1)
                        .setDuration(420).start();
            }
        }
    }

    // ── Timeline (proportionale Leiste mit Zeiger) ─────────────

    static class Timeline extends View {
        /**
         * Cumulative end offsets as passed in; the last entry is the lesson total.
         */
        private final long[] bounds;
        private long elapsed;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF r = new RectF();
        private final float density;

        Timeline(Context ctx, long[] bounds) {
            super(ctx);
            this.bounds = bounds;
            density = ctx.getResources().getDisplayMetrics().density;
        }

        /**
         * Stores the pointer position and requests a redraw; renderRun calls this on every render.
         */
        void set(long elapsed) {
            this.elapsed = elapsed;
            invalidate();
        }

        @Override protected void onDraw(Canvas c) {
            if (bounds.length == 0) return;
            float w = getWidth(), h = getHeight();
            // A 3 dp gap between segments, split in half on each inner edge; the outer edges of
            // the first and last segments get none.
            float gap = 3 * density;
            float y = (h - 16 * density) / 2;   // 16 dp hohe Leiste
            long total = bounds[bounds.length - 1];
            float x = 0;
            for (int i = 0; i < bounds.length; i++) {
                long start = i == 0 ? 0 : bounds[i - 1];
                // Width is proportional to duration: with a width of 300 px and bounds {600000,
                // 1500000}, section 0 gets 120 px and section 1 gets 180 px.
                float seg = (bounds[i] - start) / (float) total * w;
                r.set(x + (i == 0 ? 0 : gap / 2), y,
                        x + seg - (i == bounds.length - 1 ? 0 : gap / 2),
                        y + 16 * density);
                paint.setColor(SEG[i % SEG.length]);
                // Segments whose end has been reached are drawn faded.
                paint.setAlpha(elapsed >= bounds[i] ? 90 : 255);
                c.drawRoundRect(r, 4 * density, 4 * density, paint);
                x += seg;
            }
            // The pointer is clamped to the right edge; renderRun also clamps elapsed to the
            // total.
            float nx = Math.min(1f, elapsed / (float) total) * w;
            paint.setAlpha(255);
            paint.setColor(FG);
            c.drawRect(nx - 1.5f * density, 0, nx + 1.5f * density, h, paint);
        }
    }

    /**
     * dp only picks the glyph size, 26 sp above 60; the view's size comes from the caller's layout
     * params. Buttons on the CARD background also get an outline.
     */
    private TextView round(String glyph, String desc, int bg, int fg, int dp) {
        TextView b = text(glyph, dp > 60 ? 26 : 20, fg, false);
        b.setGravity(Gravity.CENTER);
        b.setContentDescription(desc);
        GradientDrawable d = new GradientDrawable();
        d.setShape(GradientDrawable.OVAL);
        d.setColor(bg);
        if (bg == CARD) d.setStroke(dpToPx(1), LINE);
        b.setBackground(d);
        return b;
    }
}
