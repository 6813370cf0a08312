/*
 * Robolectric tests that drive MainActivity through its visible German labels and then check both
 * the screen and the values that Store and Stats keep in SharedPreferences. Each test opens the
 * activity with Ui.open, which runs setup and drains the main looper. Every Ui.tap idles the
 * looper afterwards, so the assertion that follows sees the rebuilt views. Views are found by text
 * prefix, or by their position among the visible EditTexts, so the tests depend on the labels and
 * on the order of fields on screen.
 */
package at.fokus.pomodoro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * The application context, which is the same one Store and Stats read, so preferences written
     * here reach the activity.
     */
    private final Context c = Ui.ctx();

    /**
     * Only visible fields, in tree order, so index 0 means the first field of whatever screen is
     * showing: the minutes of block 1 in the editor, and the music link on the main screen.
     */
    private static List<EditText> fields(Activity a) { return Ui.all(a, EditText.class); }

    /**
     * The first child of the content frame is the root view that the activity set; its background
     * carries the stage colour.
     */
    private static View page(Activity a) {
        return ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * The cast holds only while the page background is a plain ColorDrawable.
     */
    private static int background(Activity a) { return ((ColorDrawable) page(a).getBackground()).getColor(); }

    @Test public void tappingABlockMakesItCurrent() {
        MainActivity a = Ui.open(MainActivity.class);
        Ui.tap(a, "2.  Pause");
        // The index is zero-based: the second block of the default plan is 1.
        assertEquals(1, Store.idx(c));
        Ui.idle();
        // The default plan's second block is a 300 s break, so the timer shows 05:00, and the
        // counter shows 2 of 3 blocks.
        Ui.find(a, "05:00");
        Ui.find(a, "Block 2 von 3");
    }

    @Test public void editedPlanIsSavedAndListed() {
        MainActivity a = Ui.open(MainActivity.class);
        Ui.tap(a, "Plan bearbeiten");
        // 25 minutes becomes 1500 s in the stored plan.
        fields(a).get(0).setText("25");
        Ui.tap(a, "+  Block hinzuf");
        // The added block is the fourth, so its minutes field is index 3; 10 minutes becomes 600
        // s.
        fields(a).get(3).setText("10");
        Ui.named(a, "Lernzeit").get(2).performClick();         // vierter Block wird zur Pause
        Ui.tap(a, "Speichern");
        // Compared as JSON text, so the block order and the key order "t" then "s" both matter;
        // the untouched third block keeps its 3000 s.
        assertEquals("[{\"t\":\"focus\",\"s\":1500},{\"t\":\"short\",\"s\":300},{\"t\":\"focus\",\"s\":3000},"
                + "{\"t\":\"short\",\"s\":600}]", Store.plan(c).toString());
        Ui.find(a, "4.  Pause");
        Ui.find(a, "10 Min");
        // The current block is still the first one, now 25 minutes long.
        Ui.find(a, "25:00");
    }

    @Test public void editorRefusesBlocksWithoutMinutesAndBackLeavesItUnsaved() {
        String before = Store.plan(c).toString();
        MainActivity a = Ui.open(MainActivity.class);
        Ui.tap(a, "Plan bearbeiten");
        fields(a).get(1).setText("");
        Ui.tap(a, "Speichern");
        Ui.find(a, "Bitte bei \u201eBlock 2 (Pause)\u201c die Minuten eintragen.");
        // Each tap hits the first ✕ still on screen, so three taps empty the three-block plan.
        for (int i = 0; i < 3; i++) Ui.tap(a, "\u2715");
        Ui.tap(a, "Speichern");
        Ui.find(a, "Bitte mindestens einen Block anlegen.");
        // Leaving the editor with Back returns to the main screen without writing the plan, and
        // the "planUser" flag stays unset.
        a.onBackPressed();
        Ui.idle();
        Ui.find(a, "Plan bearbeiten");
        assertEquals(before, Store.plan(c).toString());
        assertFalse(Store.prefs(c).getBoolean("planUser", false));
    }

    @Test public void statisticsAndTheNewBadgeShowOnce() throws Exception {
        Store.start(c);
        // Sends the pending alarm as if the running 50-minute focus block had ended, which records
        // one session.
        Ui.fireAlarm();
        MainActivity a = Ui.open(MainActivity.class);
        Ui.find(a, "Heute: 50 Min in 1 Lernzeit");
        Ui.find(a, "Insgesamt: 1 Lernzeiten");
        Ui.find(a, "Serie: 1 Tag");
        Ui.find(a, "\u2605  Erster Schritt");
        Ui.find(a, "\u2606  Dranbleiber");
        Ui.find(a, "Neues Abzeichen: Erster Schritt");
        // A second open no longer shows the notice, so the new-badge message appears only once.
        assertFalse(Ui.screen(Ui.open(MainActivity.class)).contains("Neues Abzeichen"));
    }

    @Test public void lineAndBackgroundFollowTheStageOfTheFocusBlock() {
        Store.start(c);
        // Length of the first block in milliseconds, for example 3000 s → 3,000,000 ms.
        long len = Store.curSeconds(c) * 1000L;
        // An end time 90 % of the block away means 10 % has passed, which is stage 0.
        Store.prefs(c).edit().putLong("endAt", System.currentTimeMillis() + len * 9 / 10).apply();
        MainActivity a = Ui.open(MainActivity.class);
        assertEquals(Stats.background(0.1f), background(a));
        assertTrue(inGroup(Stats.FOCUS_LINES[0], quote(a)));

        // 40 % elapsed falls between 1/3 and 1/2, which is stage 1, so the line comes from
        // FOCUS_LINES[1].
        Store.prefs(c).edit().putLong("endAt", System.currentTimeMillis() + len * 6 / 10).apply();
        // Advancing looper time by 250 ms lets the screen's refresh pick up the changed end time;
        // the assertions rely on that refresh running within this span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        assertEquals(0xFFFFD23F, background(a));
        assertTrue(inGroup(Stats.FOCUS_LINES[1], quote(a)));

        Store.setBlock(c, 1);
        Store.start(c);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        // After starting the second block, which is a break, the line is drawn from the break
        // group instead.
        assertTrue(inGroup(Stats.BREAK_LINES, quote(a)));
    }

    /** The motivation line as "Text|Quelle", put together from the two views under the timer. */
    private static String quote(Activity a) {
        // The source view starts with "— "; the quote text is the TextView just before it in
        // screen order, and substring(2) drops the dash and space.
        TextView source = Ui.find(a, "\u2014 ");
        List<TextView> all = Ui.all(a, TextView.class);
        return all.get(all.indexOf(source) - 1).getText() + "|" + source.getText().toString().substring(2);
    }

    private static boolean inGroup(String[] group, String line) { return Arrays.asList(group).contains(line); }

    @Test public void musicLinkIsStoredAndItsPlayerLoaded() {
        MainActivity a = Ui.open(MainActivity.class);
        WebView player = Ui.all(a, WebView.class).get(0);
        EditText link = fields(a).get(0);
        link.setText("https://open.spotify.com/intl-de/album/1A2b?si=x");
        // The raw link is stored as typed, without pressing any button.
        assertEquals("https://open.spotify.com/intl-de/album/1A2b?si=x", Store.prefs(c).getString("spotify", null));
        // The locale segment and query are dropped and the type and id are placed in an embed
        // address.
        assertEquals("https://open.spotify.com/embed/album/1A2b?utm_source=generator", shadowOf(player).getLastLoadedUrl());
        assertEquals(View.VISIBLE, player.getVisibility());

        link.setText("https://example.com/track/1A2b");
        // A link from another host hides the player and shows a notice instead.
        assertEquals(View.GONE, player.getVisibility());
        Ui.find(a, "Kein Spotify-Link");
    }

    @Test public void switchesStoreTheirSettingAndDndAsksForAccess() {
        MainActivity a = Ui.open(MainActivity.class);
        Ui.tap(a, "Pause automatisch starten");
        // Read with default true, so false proves that the tap wrote the setting.
        assertFalse(Store.prefs(c).getBoolean("autoBreak", true));
        Ui.tap(a, "Nicht st\u00f6ren beim Lernen");
        Ui.tap(a, "Nicht st\u00f6ren beim Lernen");
        // After these two taps the stored value is true, and the app has opened the
        // notification-policy access settings.
        assertTrue(Store.prefs(c).getBoolean("dnd", false));
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
    }
}
