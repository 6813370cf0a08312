/* Test helper: finds views by their text, taps them and fires the alarms that AlarmManager holds. */
package at.fokus.pomodoro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

final class Ui {
    private Ui() {}

    static Context ctx() { return RuntimeEnvironment.getApplication(); }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    static <T extends Activity> T open(Class<T> type) {
        T a = Robolectric.buildActivity(type).setup().get();
        idle();
        return a;
    }

    static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) ctx().getSystemService(Context.ALARM_SERVICE));
    }

    static NotificationManager notes() {
        return (NotificationManager) ctx().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    static Notification note(int id) { return shadowOf(notes()).getNotification(id); }

    /** A field of notification id, such as Notification.EXTRA_TITLE. */
    static String noteText(int id, String key) { return note(id).extras.getCharSequence(key).toString(); }

    /** Sends the next alarm's PendingIntent, as AlarmManager does when it is due. */
    static void fireAlarm() throws Exception {
        alarms().getNextScheduledAlarm().operation.send();
        idle();
    }

    /** Every visible view of that type on the screen, in screen order. */
    static <T extends View> List<T> all(Activity a, Class<T> type) {
        List<T> out = new ArrayList<>();
        collect(a.getWindow().getDecorView(), type, out);
        return out;
    }

    private static <T extends View> void collect(View v, Class<T> type, List<T> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), type, out);
        }
    }

    static String screen(Activity a) {
        StringBuilder b = new StringBuilder();
        for (TextView t : all(a, TextView.class)) b.append(t.getText()).append('\n');
        return b.toString();
    }

    /** Every visible TextView whose text is exactly text. */
    static List<TextView> named(Activity a, String text) {
        List<TextView> out = new ArrayList<>();
        for (TextView t : all(a, TextView.class)) if (text.contentEquals(t.getText())) out.add(t);
        return out;
    }

    /** The first visible TextView whose text starts with prefix. */
    static TextView find(Activity a, String prefix) {
        for (TextView t : all(a, TextView.class)) {
            if (t.getText().toString().startsWith(prefix)) return t;
        }
        throw new AssertionError("nicht gefunden: " + prefix + "\n" + screen(a));
    }

    /** Taps the view with that text, or the row it stands in when only the row listens. */
    static void tap(Activity a, String prefix) {
        View v = find(a, prefix);
        while (!v.hasOnClickListeners() && !(v instanceof Checkable)) v = (View) v.getParent();
        v.performClick();
        idle();
    }
}
