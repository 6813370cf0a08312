/*
 * Handles the section-change alarm by working out which section the run has reached. It either
 * rearms the alarm for the next boundary or, at the end, pauses the run and parks it at its full
 * length. Then it beeps and posts a notification that opens TeacherActivity.
 */
package at.fokus.pomodoro;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

/** Wecker = Abschnittswechsel: summt, pausiert am Ende und plant den nächsten. */
public class TeacherReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context c, Intent i) {
        // An alarm that arrives after pause or stop, or that refers to a plan index that no longer
        // exists, is ignored.
        if (!Teacher.running(c)) return;
        JSONObject plan = Teacher.plan(c, Teacher.activePlan(c));
        if (plan == null) return;
        long[] b = Teacher.bounds(plan);
        JSONArray sec = Teacher.sections(plan);

        // +1.5 s Puffer, damit eine Alarm-Ungenauigkeit nicht noch einmal denselben Abschnitt meldet
        int cur = Teacher.sectionAt(b, Teacher.elapsed(c) + 1500);
        // With the buffer, an elapsed 2699000 of a 2700000 run already counts as finished.
        boolean finished = cur >= b.length;
        String title, text;
        if (finished) {
            // pause() stores the actual elapsed time, which may fall just short of the end. The
            // next line overwrites it with the total, so start() later begins from 0.
            Teacher.pause(c);
            // am Ablaufende parken
            Teacher.prefs(c).edit().putLong("base", b.length == 0 ? 0 : b[b.length - 1]).apply();
            LiveStatus.cancelTeach(c);
            title = "Stunde vorbei";
            text = plan.optString("title", "Unterrichtsstunde");
        } else {
            Teacher.schedule(c);                // übernächsten Abschnitt planen
            JSONObject s = sec.optJSONObject(cur);
            // Sections without a name get a 1-based number instead.
            title = "Jetzt: " + s.optString("name", "Abschnitt " + (cur + 1));
            text = s.optInt("min", 0) + " Min · Abschnitt " + (cur + 1) + " von " + b.length;
        }

        beep(c, finished ? 3 : 1);              // bei Phasenwechsel 1×, am Ende 3×
        // goAsync keeps the receiver alive after onReceive returns. Finishing at 2600 ms covers
        // three beeps, whose generator is released at 3*600+600 = 2400 ms.
        final BroadcastReceiver.PendingResult pr = goAsync();
        new Handler(Looper.getMainLooper()).postDelayed(pr::finish, 2600);

        Store.ensureChannel(c);                 // Kanal "alarm" reicht: ToneGenerator summt selbst
        PendingIntent show = PendingIntent.getActivity(c, 23,
                new Intent(c, TeacherActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder b2 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(c, Store.CHANNEL)
                : new Notification.Builder(c);
        b2.setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(show)
                .setAutoCancel(true)
                .setOnlyAlertOnce(true);
        // The notice removes itself after ten minutes on API 26+. The fixed id 31 makes each
        // change replace the previous one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) b2.setTimeoutAfter(10 * 60_000L);
        ((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE)).notify(31, b2.build());
    }

    static void beep(Context c, int n) {
        try {
            // Tones start every 600 ms and last 450 ms, so they never overlap. A failure to create
            // the generator is swallowed, so the notification is still posted.
            final ToneGenerator tg = new ToneGenerator(AudioManager.STREAM_ALARM, 85);
            Handler h = new Handler(Looper.getMainLooper());
            for (int k = 0; k < n; k++) {
                h.postDelayed(new Runnable() { public void run() {
                    tg.startTone(ToneGenerator.TONE_PROP_BEEP2, 450);
                } }, k * 600L);
            }
            h.postDelayed(new Runnable() { public void run() { tg.release(); } }, n * 600L + 600);
        } catch (Exception ignored) {}
    }
}
