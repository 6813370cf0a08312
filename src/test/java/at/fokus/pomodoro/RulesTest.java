/*
 * Robolectric tests that call the static rules of Store, Stats and Teacher directly: Spotify link
 * parsing, plan fallback and index clamping, time formatting, stage levels, streaks and badges,
 * and lesson section arithmetic. States are set up by writing SharedPreferences, either through
 * Store.prefs or the "stats" file, before calling the method under test. Ui is used only for the
 * context, for firing the next alarm and for reading notifications.
 */
package at.fokus.pomodoro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private final Context c = Ui.ctx();

    @Test public void spotifyLinksBecomeAppUrisAndEmbedAddresses() {
        // Surrounding spaces are trimmed and ":play" is appended once; a URI that already ends in
        // it is unchanged.
        assertEquals("spotify:track:X:play", Store.spotifyUri(" spotify:track:X "));
        assertEquals("spotify:track:X:play", Store.spotifyUri("spotify:track:X:play"));
        // A web link with a locale segment and a query maps to spotify:<type>:<id>:play.
        assertEquals("spotify:playlist:P:play", Store.spotifyUri("https://open.spotify.com/intl-de/playlist/P?si=1"));
        assertNull(Store.spotifyUri("https://example.com/track/X"));
        // Other hosts, a path without an id, and empty input all give null.
        assertNull(Store.spotifyUri("https://open.spotify.com/track"));
        assertNull(Store.spotifyUri(""));
        assertNull(Store.embedUrl("spotify:play"));
    }

    @Test public void theOldDefaultLinkIsReplacedOnlyOnce() {
        String old = "https://open.spotify.com/playlist/7m9d83BbIfteHqkFcFo2uF";
        Store.prefs(c).edit().putString("spotify", old).apply();
        // A stored old link is replaced by DEFAULT_LINK.
        Store.migrateLink(c);
        assertEquals(Store.DEFAULT_LINK, Store.prefs(c).getString("spotify", null));
        Store.prefs(c).edit().putString("spotify", old).apply();
        // The second run leaves the same old link in place, so the migration is remembered as
        // done.
        Store.migrateLink(c);
        assertEquals(old, Store.prefs(c).getString("spotify", null));
    }

    @Test public void aBrokenOrEmptyPlanFallsBackToTheDefaultAndTheIndexIsClamped() {
        Store.prefs(c).edit().putBoolean("planUser", true).putString("plan", "{kaputt").apply();
        // Unparseable plan text falls back to the default plan even when the user flag is set.
        assertEquals(Store.defaultPlan().toString(), Store.plan(c).toString());
        Store.savePlan(c, new JSONArray());
        // An empty saved plan still counts the default's three blocks.
        assertEquals(3, Store.count(c));
        Store.prefs(c).edit().putInt("idx", 5).apply();
        // An index of 5 is clamped to the last block, 2.
        assertEquals(2, Store.idx(c));
        // A block of 0 seconds is stored as 1 s.
        assertEquals(1, Store.block(Store.SHORT, 0).optInt("s"));
    }

    @Test public void startAfterAFinishedPlanBeginsAgainWithTheFullBlock() {
        Store.setBlock(c, 2);
        Store.finishPlan(c);
        // Once the plan is finished, nothing remains.
        assertEquals(0, Store.remaining(c));
        Store.start(c);
        assertEquals(0, Store.idx(c));
        assertFalse(Store.done(c));
        // Start begins again at block 0 with close to the full 3000 s, more than 2,990,000 ms
        // left.
        assertTrue(Store.remaining(c) > 2_990_000);
    }

    @Test public void durationsAndCountdownsAreFormatted() {
        assertEquals("0 Min", Store.dur(0));
        // dur takes seconds: under a minute shows seconds only; 90 shows 1 Min 30 Sek.
        assertEquals("45 Sek", Store.dur(45));
        assertEquals("1 Min 30 Sek", Store.dur(90));
        // fmt takes milliseconds: 1 ms already shows a full second, and 3,000,000 ms shows 50:00.
        assertEquals("00:01", Store.fmt(1));
        assertEquals("50:00", Store.fmt(3_000_000));
    }

    @Test public void eachStageBoundaryBelongsToTheHigherStage() {
        int[] got = new int[7];
        float[] at = {-1f, 0.33f, 1f / 3f, 0.5f, 0.66f, 2f / 3f, 2f};
        for (int i = 0; i < at.length; i++) got[i] = Stats.level(at[i]);
        // The thresholds are 1/3, 1/2 and 2/3, and each boundary maps to the higher stage; 0.66 is
        // still stage 2, and values outside 0 to 1 clamp to 0 and 3.
        assertArrayEquals(new int[]{0, 0, 1, 2, 2, 3, 3}, got);
        assertEquals(0xFFFFFFFF, Stats.background(0f));
        assertEquals(0xFF2F9E55, Stats.background(1f));
    }

    @Test public void streakMayLackTodayAndBadgesStayEarned() {
        // Marks one session on each of the three days before today.
        for (int ago = 1; ago <= 3; ago++) stats().edit().putInt(day(ago), 1).apply();
        // Today has no entry yet, but the streak still counts back from yesterday.
        assertEquals(3, Stats.streak(c));
        assertTrue(Stats.earned(c).contains("Dranbleiber"));
        // addSession returns only the newly earned badges, so the one already earned is not
        // repeated.
        assertEquals(Arrays.asList("Erster Schritt"), Stats.addSession(c, 25));
        assertEquals(4, Stats.streak(c));
        stats().edit().remove(day(1)).apply();
        // Removing yesterday breaks the chain, leaving today alone, while the earned badge stays.
        assertEquals(1, Stats.streak(c));
        assertTrue(Stats.earned(c).contains("Dranbleiber"));
    }

    private SharedPreferences stats() { return c.getSharedPreferences("stats", Context.MODE_PRIVATE); }

    private static String day(int ago) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_YEAR, -ago);
        // Key form "cnt_" plus yyyyMMdd of the day that many days ago, in Locale.ROOT.
        return "cnt_" + new SimpleDateFormat("yyyyMMdd", Locale.ROOT).format(cal.getTime());
    }

    @Test public void aShortFocusBlockCountsAsOneMinute() throws Exception {
        // A plan with a single 20-second focus block.
        Store.savePlan(c, new JSONArray().put(Store.block(Store.FOCUS, 20)));
        Store.start(c);
        Ui.fireAlarm();
        // The 20 s session is counted as 1 minute, not 0.
        assertEquals(1, Stats.totalMin(c));
    }

    @Test public void lessonSectionsRestartAndSeek() throws Exception {
        JSONObject plan = new JSONObject("{\"sections\":[{\"min\":10},{\"min\":25},{\"min\":10}]}");
        // Cumulative end times in ms: 10 min → 600,000, +25 → 2,100,000, +10 → 2,700,000.
        long[] b = Teacher.bounds(plan);
        assertArrayEquals(new long[]{600_000, 2_100_000, 2_700_000}, b);
        // A boundary belongs to the next section, and the plan's end gives 3, one past the last
        // section.
        assertEquals(1, Teacher.sectionAt(b, 600_000));
        assertEquals(3, Teacher.sectionAt(b, 2_700_000));

        Teacher.savePlans(c, new JSONArray().put(plan));
        Teacher.load(c, 0);
        // A negative seek is clamped to 0.
        Teacher.seek(c, -5);
        assertEquals(0, Teacher.elapsed(c));
        Teacher.seek(c, 700_000);
        Teacher.start(c);
        assertTrue(Teacher.elapsed(c) >= 700_000);
        Teacher.pause(c);
        Teacher.seek(c, 2_700_000);
        Teacher.start(c);
        // Starting from the plan's end restarts the lesson at 0.
        assertTrue(Teacher.elapsed(c) < 1000);
    }

    @Test public void aLessonAlarmAfterPauseIsIgnored() {
        Teacher.savePlans(c, new JSONArray().put(new JSONObject()));
        Teacher.load(c, 0);
        // The plan was loaded but not started, so a direct receiver call posts no notification 31.
        new TeacherReceiver().onReceive(c, null);
        assertNull(shadowOf(Ui.notes()).getNotification(31));
    }
}
