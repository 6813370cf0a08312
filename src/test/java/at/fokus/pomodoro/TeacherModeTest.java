/*
 * Robolectric tests of teacher mode: creating a lesson in TeacherActivity, running it on the run
 * screen, section-end alarms and deleting plans. Plans and run state live in Teacher's
 * preferences. Alarms are checked through the shadow AlarmManager and notifications by id: 31 for
 * announcements and LiveStatus.ID_TEACH for the running lesson. Time passes by moving "resumeAt"
 * back with later(), and Ui.fireAlarm then sends the next scheduled alarm.
 */
package at.fokus.pomodoro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Context;
import android.widget.EditText;
import android.widget.TextView;

import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TeacherModeTest {
    private final Context c = Ui.ctx();

    /**
     * Stores plans straight from JSON, without going through the editor.
     */
    private void plans(String json) throws Exception { Teacher.savePlans(c, new JSONArray(json)); }

    /** Lets minutes of the running lesson pass: the wall clock is not Robolectric's to move. */
    private void later(long minutes) {
        long resumeAt = Teacher.prefs(c).getLong("resumeAt", 0);
        // Moving "resumeAt" earlier makes the lesson look older; later(10) subtracts 600,000 ms.
        Teacher.prefs(c).edit().putLong("resumeAt", resumeAt - minutes * 60_000).apply();
    }

    @Test public void lessonIsCreatedFromTheMainScreenAndListed() {
        MainActivity m = Ui.open(MainActivity.class);
        Ui.tap(m, "Lehrermodus");
        // The test builds the activity from the intent that the main screen's tap recorded.
        TeacherActivity t = Robolectric.buildActivity(TeacherActivity.class, shadowOf(m).getNextStartedActivity())
                .setup().get();
        Ui.idle();
        Ui.tap(t, "+  Neue Stunde anlegen");
        Ui.tap(t, "Speichern");
        // Saving a lesson without any section minutes is refused.
        Ui.find(t, "Bitte mindestens einen Abschnitt mit Minuten eintragen.");

        List<EditText> f = Ui.all(t, EditText.class);
        f.get(0).setText("Ohmsches Gesetz");
        f.get(1).setText("Einstieg");
        // Field order is title, then name and minutes for each section.
        f.get(2).setText("10");
        Ui.tap(t, "+  Abschnitt hinzuf");
        // Read again because adding a section creates new fields (3 and 4).
        f = Ui.all(t, EditText.class);
        f.get(3).setText("\u00dcbung");
        Ui.tap(t, "Speichern");
        Ui.find(t, "Bitte bei \u201e\u00dcbung\u201c die Minuten eintragen.");
        // A section without minutes blocks the save, and nothing is stored.
        assertEquals(0, Teacher.plans(c).length());

        f.get(4).setText("25");
        // The total updates before saving: 10 + 25 = 35 minutes in 2 sections.
        Ui.find(t, "Gesamt: 35 Min in 2 Abschnitten");
        Ui.tap(t, "Speichern");
        Ui.find(t, "Ohmsches Gesetz");
        Ui.find(t, "2 Abschnitte  \u00b7  35 Min");
    }

    @Test public void lessonRunsOnTheRunScreen() throws Exception {
        plans("[{\"title\":\"Physik\",\"sections\":[{\"name\":\"A\",\"min\":10},{\"name\":\"B\",\"min\":20}]}]");
        TeacherActivity t = Ui.open(TeacherActivity.class);
        Ui.tap(t, "\u25b6  Stunde starten");
        // The run screen opens paused and shows a hint.
        Ui.find(t, "Tippe auf \u25b6, um die Stunde zu starten.");
        Ui.tap(t, "\u25b6");
        assertTrue(Teacher.running(c));
        // The alarm is set for the end of section A, 600,000 ms from now, within 1 s.
        assertEquals(System.currentTimeMillis() + 600_000, Ui.alarms().peekNextScheduledAlarm().triggerAtTime, 1000);
        assertEquals("A  \u00b7  Physik", Ui.noteText(LiveStatus.ID_TEACH, Notification.EXTRA_TITLE));

        Ui.tap(t, "\u23ed");
        Ui.find(t, "ABSCHNITT 2 VON 2");
        Ui.find(t, "20:00");
        // Skipping ahead reschedules the alarm for all 20 minutes of section B.
        assertEquals(System.currentTimeMillis() + 1_200_000, Ui.alarms().peekNextScheduledAlarm().triggerAtTime, 1000);

        Ui.tap(t, "\u23ee");
        Ui.find(t, "ABSCHNITT 1 VON 2");
        Ui.tap(t, "\u275a\u275a");
        assertFalse(Teacher.running(c));
        Ui.tap(t, "\u25b6");
        Ui.tap(t, "\u23ed");
        Ui.tap(t, "\u23ed");
        // Skipping past the last section ends the lesson and stops it.
        Ui.find(t, "Tippe auf \u25b6, um die Stunde neu zu starten.");
        assertFalse(Teacher.running(c));
        Ui.tap(t, "Stunde zur\u00fccksetzen");
        // Reset puts the elapsed time back to 0.
        assertEquals(0, Teacher.elapsed(c));
    }

    @Test public void sectionAlarmsAnnounceTheNextSectionAndEndTheLesson() throws Exception {
        plans("[{\"title\":\"Physik\",\"sections\":[{\"name\":\"A\",\"min\":10},{\"name\":\"B\",\"min\":5}]}]");
        Teacher.load(c, 0);
        Teacher.start(c);
        later(10);
        Ui.fireAlarm();
        // The end of section A announces section B, and the lesson keeps running.
        assertEquals("Jetzt: B", Ui.noteText(31, Notification.EXTRA_TITLE));
        assertTrue(Teacher.running(c));

        later(5);
        Ui.fireAlarm();
        assertEquals("Stunde vorbei", Ui.noteText(31, Notification.EXTRA_TITLE));
        assertFalse(Teacher.running(c));
        // At the end it stops at 10 + 5 = 15 minutes = 900,000 ms, clears the live notification
        // and leaves no alarm.
        assertEquals(900_000, Teacher.elapsed(c));
        assertNull(Ui.note(LiveStatus.ID_TEACH));
        assertNull(Ui.alarms().peekNextScheduledAlarm());
    }

    @Test public void deletingTakesTwoTapsAndTheActiveIndexFollows() throws Exception {
        plans("[{\"title\":\"Eins\",\"sections\":[{\"name\":\"A\",\"min\":10}]},"
                + "{\"title\":\"Zwei\",\"sections\":[{\"name\":\"A\",\"min\":10}]}]");
        // The second plan (index 1) is the running one.
        Teacher.load(c, 1);
        Teacher.start(c);
        TeacherActivity t = Ui.open(TeacherActivity.class);
        Ui.tap(t, "\u2190");
        deleteCard(t, 0);
        // Deleting the first plan shifts the running one's index from 1 to 0 without stopping it.
        assertEquals(0, Teacher.activePlan(c));
        assertTrue(Teacher.running(c));

        deleteCard(t, 0);
        assertEquals(0, Teacher.plans(c).length());
        // Deleting the last plan leaves -1, stops the lesson and cancels its alarm.
        assertEquals(-1, Teacher.activePlan(c));
        assertFalse(Teacher.running(c));
        assertNull(Ui.alarms().peekNextScheduledAlarm());
    }

    private void deleteCard(Activity t, int card) {
        int before = Teacher.plans(c).length();
        // The card is picked by its position among the "Bearbeiten" buttons on screen.
        Ui.named(t, "Bearbeiten").get(card).performClick();
        Ui.tap(t, "Stunde l\u00f6schen");
        // The first tap only asks for confirmation; the plan count is unchanged.
        assertEquals(before, Teacher.plans(c).length());
        Ui.tap(t, "Wirklich l\u00f6schen?");
        assertEquals(before - 1, Teacher.plans(c).length());
    }
}
