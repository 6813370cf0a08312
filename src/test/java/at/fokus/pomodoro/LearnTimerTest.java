package at.fokus.pomodoro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.KeyEvent;

import java.time.Duration;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LearnTimerTest {
    private final Context c = Ui.ctx();

    @Test public void startAndPauseFromTheMainScreen() {
        MainActivity a = Ui.open(MainActivity.class);
        Ui.tap(a, "Start");
        assertTrue(Store.running(c));
        assertEquals(Store.endAt(c), Ui.alarms().peekNextScheduledAlarm().triggerAtTime);
        assertEquals("Pause", Ui.note(LiveStatus.ID_LEARN).actions[0].title.toString());

        Ui.tap(a, "Pause");
        assertFalse(Store.running(c));
        assertNull(Ui.alarms().peekNextScheduledAlarm());
        long left = Store.remaining(c);
        assertTrue(left > 2_990_000 && left <= 3_000_000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(left, Store.remaining(c));
        Ui.find(a, "50:00");
        assertEquals("Fortsetzen", Ui.note(LiveStatus.ID_LEARN).actions[0].title.toString());
    }

    @Test public void blockEndsCreditFocusStartTheNextAndFinishThePlan() throws Exception {
        Store.start(c);
        Ui.fireAlarm();
        assertEquals(50, Stats.todayMin(c));
        assertEquals(1, Store.idx(c));
        assertTrue(Store.running(c));
        assertEquals("Lernzeit geschafft", Ui.noteText(7, Notification.EXTRA_TITLE));

        Ui.fireAlarm();
        assertEquals(50, Stats.todayMin(c));
        assertEquals("Jetzt: Lernzeit, 50 Min.", Ui.noteText(7, Notification.EXTRA_TEXT));

        Ui.fireAlarm();
        assertEquals(2, Stats.todayCount(c));
        assertTrue(Store.done(c));
        assertFalse(Store.running(c));
        assertNull(Ui.alarms().peekNextScheduledAlarm());
        assertEquals("Lernplan geschafft", Ui.noteText(7, Notification.EXTRA_TITLE));
    }

    @Test public void autoStartOffOnlySelectsTheNextBlock() throws Exception {
        Store.prefs(c).edit().putBoolean("autoBreak", false).putBoolean("autoFocus", false).apply();
        Store.start(c);
        Ui.fireAlarm();
        assertEquals(1, Store.idx(c));
        assertFalse(Store.running(c));
        assertTrue(Ui.noteText(7, Notification.EXTRA_TEXT).contains("Tippen"));

        Store.start(c);
        Ui.fireAlarm();
        assertEquals(2, Store.idx(c));
        assertFalse(Store.running(c));
        assertEquals("Tippen, um mit Lernzeit weiterzumachen.", Ui.noteText(7, Notification.EXTRA_TEXT));
    }

    @Test public void liveNotificationActionsToggleBothTimers() throws Exception {
        Store.start(c);
        Ui.note(LiveStatus.ID_LEARN).actions[0].actionIntent.send();
        Ui.idle();
        assertFalse(Store.running(c));
        Ui.note(LiveStatus.ID_LEARN).actions[0].actionIntent.send();
        Ui.idle();
        assertTrue(Store.running(c));

        Teacher.savePlans(c, new JSONArray("[{\"title\":\"Physik\",\"sections\":[{\"name\":\"A\",\"min\":5}]}]"));
        Teacher.load(c, 0);
        Teacher.start(c);
        Ui.note(LiveStatus.ID_TEACH).actions[0].actionIntent.send();
        Ui.idle();
        assertFalse(Teacher.running(c));
    }

    @Test public void focusEndBeforeABreakStartsTheMusicAndReturnsToTheTimer() throws Exception {
        PackageInfo spotify = new PackageInfo();
        spotify.packageName = Store.SPOTIFY;
        shadowOf(c.getPackageManager()).installPackage(spotify);
        Application app = RuntimeEnvironment.getApplication();
        Store.start(c);
        Ui.fireAlarm();
        Intent play = shadowOf(app).getNextStartedActivity();
        assertEquals(PlayActivity.class.getName(), play.getComponent().getClassName());

        Robolectric.buildActivity(PlayActivity.class, play).setup();
        assertEquals("spotify:track:4liE2IlFM4yFJVhlEabD4f:play", shadowOf(app).getNextStartedActivity().getDataString());
        assertNull(Ui.note(7));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1800));
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        shadowOf(app).clearBroadcastIntents();
        Ui.fireAlarm();                                     // Pause vorbei: Musik anhalten
        Intent key = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> Intent.ACTION_MEDIA_BUTTON.equals(i.getAction())).findFirst().get();
        assertEquals(Store.SPOTIFY, key.getPackage());
        assertEquals(KeyEvent.KEYCODE_MEDIA_PAUSE, key.<KeyEvent>getParcelableExtra(Intent.EXTRA_KEY_EVENT).getKeyCode());
    }

    @Test public void doNotDisturbDuringFocusOnceAccessIsGrantedThenTheUsersFilterReturns() {
        NotificationManager nm = Ui.notes();
        shadowOf(nm).setNotificationPolicyAccessGranted(true);
        nm.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY);
        shadowOf(nm).setNotificationPolicyAccessGranted(false);
        Store.start(c);
        assertEquals(NotificationManager.INTERRUPTION_FILTER_PRIORITY, nm.getCurrentInterruptionFilter());
        Store.pause(c);

        shadowOf(nm).setNotificationPolicyAccessGranted(true);
        Store.start(c);
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALARMS, nm.getCurrentInterruptionFilter());
        Store.pause(c);
        assertEquals(NotificationManager.INTERRUPTION_FILTER_PRIORITY, nm.getCurrentInterruptionFilter());

        Store.prefs(c).edit().putBoolean("dnd", false).apply();
        Store.start(c);
        assertEquals(NotificationManager.INTERRUPTION_FILTER_PRIORITY, nm.getCurrentInterruptionFilter());
    }
}
