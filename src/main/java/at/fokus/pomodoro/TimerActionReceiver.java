/*
 * Toggles the learning or teaching timer from a notification action. The intent action picks the
 * timer, and its running flag chooses between pause and start.
 */
package at.fokus.pomodoro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Button in der Live-Benachrichtigung: umschalten ohne die App zu öffnen. */
public class TimerActionReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context c, Intent i) {
        String a = i.getAction();
        // Other actions do nothing.
        if (LiveStatus.A_LEARN.equals(a)) {
            if (Store.running(c)) Store.pause(c); else Store.start(c);
        } else if (LiveStatus.A_TEACH.equals(a)) {
            if (Teacher.running(c)) Teacher.pause(c); else Teacher.start(c);
        }
    }
}
