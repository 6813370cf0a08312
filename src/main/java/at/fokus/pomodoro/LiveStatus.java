/*
 * Keeps two ongoing notifications in step with the running timers: ID_LEARN for the study plan
 * read from Store, and ID_TEACH for the lesson plan read from Teacher. Both are built through
 * builder, which creates the low-importance "live" channel when it is first needed. While running
 * they show a countdown to now plus the remaining time; while paused they show a static text. Each
 * carries one toggle action that broadcasts to TimerActionReceiver. The end time is fixed when the
 * notification is built, so learn or teach must run again after every state change. dnd switches
 * the system interruption filter and keeps the previous one in prefs so it can be restored.
 */
package at.fokus.pomodoro;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Die Restzeit des laufenden Timers direkt in den Benachrichtigungen,
 * fuer den Lernplan und fuer die Unterrichtsstunde.
 *
 * setWhen + setUsesChronometer zaehlen auf der Sperrseite herunter.
 */
public final class LiveStatus {

    static final String CH = "live";
    /**
     * Separate ids let both notifications be shown at the same time and cancelled independently.
     */
    static final int ID_LEARN = 41, ID_TEACH = 42;
    static final String A_LEARN = "at.fokus.pomodoro.LEARN_TOGGLE";
    static final String A_TEACH = "at.fokus.pomodoro.TEACH_TOGGLE";

    private LiveStatus() {}

    private static NotificationManager nm(Context ctx) {
        return (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static void channel(Context ctx) {
        if (Build.VERSION.SDK_INT < 26) return;
        // The channel is created only once; Android keeps an existing channel's settings, so later
        // changes to its name or importance here would not reach installed devices.
        if (nm(ctx).getNotificationChannel(CH) != null) return;
        NotificationChannel c = new NotificationChannel(CH, "Laufender Timer", NotificationManager.IMPORTANCE_LOW);
        c.setDescription("Restzeit am Sperrbildschirm und in der Statusleiste");
        c.setShowBadge(false);
        c.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        nm(ctx).createNotificationChannel(c);
    }

    private static Notification.Builder builder(Context ctx) {
        channel(ctx);
        Notification.Builder b = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(ctx, CH) : new Notification.Builder(ctx);
        // Ongoing keeps the notification from being swiped away, and setOnlyAlertOnce stops the
        // repeated re-posts from alerting again.
        b.setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
         .setOngoing(true).setOnlyAlertOnce(true).setShowWhen(true)
         .setVisibility(Notification.VISIBILITY_PUBLIC)
         .setCategory(Notification.CATEGORY_STOPWATCH);
        // Below API 26 there are no channels, so priority stands in for the channel's low
        // importance.
        if (Build.VERSION.SDK_INT < 26) b.setPriority(Notification.PRIORITY_LOW);
        return b;
    }

    private static PendingIntent action(Context ctx, String act, int req) {
        // Fixed request codes (51 for learning, 53 for teaching) with FLAG_UPDATE_CURRENT mean
        // that Pause and Fortsetzen share one PendingIntent per timer; the broadcast carries only
        // the action, not which label was tapped.
        return PendingIntent.getBroadcast(ctx, req,
                new Intent(ctx, TimerActionReceiver.class).setAction(act),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static String hhmm(long epochMillis) {
        // 24-hour clock time in the device's time zone, e.g. an end at 14:05:40 shows as "14:05".
        return new SimpleDateFormat("HH:mm", Locale.GERMAN).format(new Date(epochMillis));
    }

    // -------------------------------------------------------------- Lernen

    /** Statusleiste und Sperrbildschirm neu zeichnen. */
    public static void learn(Context ctx) {
        // Every failure is swallowed, so a redraw error leaves the previous notification in place
        // and never reaches the caller.
        try {
            String ph = Store.phase(ctx);
            boolean running = Store.running(ctx);
            // Used as milliseconds, because it is added to currentTimeMillis below.
            long dur = Store.remaining(ctx);
            Notification.Builder b = builder(ctx);

            // Block numbers are shown 1-based, e.g. index 0 of a four-block plan gives "Block 1
            // von 4".
            b.setContentTitle(Store.label(ph) + "  ·  Block " + (Store.idx(ctx) + 1) + " von " + Store.count(ctx));
            String then = Store.hasNext(ctx) ? "danach " + Store.label(Store.typeAt(ctx, Store.idx(ctx) + 1))
                                             : "dann ist der Lernplan geschafft";

            if (running) {
                long end = System.currentTimeMillis() + dur;
                b.setWhen(end).setUsesChronometer(true);
                // Countdown mode exists only from API 24, so older devices get a chronometer
                // without it.
                if (Build.VERSION.SDK_INT >= 24) b.setChronometerCountDown(true);
                b.setContentText("Bis " + hhmm(end) + ", " + then);
                b.addAction(new Notification.Action.Builder(null, "Pause",
                        action(ctx, A_LEARN, 51)).build());
            } else {
                // While paused the chronometer is off and the time is just now, so the remaining
                // time appears only in the text.
                b.setUsesChronometer(false).setWhen(System.currentTimeMillis());
                b.setContentText("Pausiert  ·  noch " + Store.fmt(dur));
                b.addAction(new Notification.Action.Builder(null, "Fortsetzen",
                        action(ctx, A_LEARN, 51)).build());
            }
            b.setColor(Store.color(ph));
            b.setContentIntent(PendingIntent.getActivity(ctx, 52,
                    new Intent(ctx, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            nm(ctx).notify(ID_LEARN, b.build());
        } catch (Exception ignored) {}
    }

    public static void cancelLearn(Context ctx) { nm(ctx).cancel(ID_LEARN); }

    // ----------------------------------------------------------- Unterricht

    public static void teach(Context ctx) {
        try {
            JSONObject p = Teacher.plan(ctx, Teacher.activePlan(ctx));
            // With no active lesson plan the lesson notification is removed instead of drawing an
            // empty one.
            if (p == null) { cancelTeach(ctx); return; }
            long[] bounds = Teacher.bounds(p);
            JSONArray secs = Teacher.sections(p);
            long elapsed = Teacher.elapsed(ctx);
            // bounds holds each section's end on the same scale as elapsed, so rem below is the
            // time left in the current section; e.g. elapsed 700000 in section 1 of bounds
            // {600000, 1500000} leaves 800000 ms.
            int cur = Teacher.sectionAt(bounds, elapsed);
            // An index at or past bounds.length means the lesson is over, so the notification is
            // removed.
            if (cur >= bounds.length) { cancelTeach(ctx); return; }
            boolean run = Teacher.running(ctx);
            long rem = bounds[cur] - elapsed;

            Notification.Builder b = builder(ctx);
            // secs is indexed with the same cur as bounds, so both must list the sections in the
            // same order.
            b.setContentTitle(secs.optJSONObject(cur).optString("name")
                    + "  ·  " + p.optString("title", "Unterrichtsstunde"));
            if (run) {
                long end = System.currentTimeMillis() + rem;
                b.setWhen(end).setUsesChronometer(true);
                if (Build.VERSION.SDK_INT >= 24) b.setChronometerCountDown(true);
                String then = cur + 1 < bounds.length ? "danach " + secs.optJSONObject(cur + 1).optString("name")
                                                      : "dann Stundenende";
                b.setContentText("Abschnitt " + (cur + 1) + " von " + bounds.length
                        + " bis " + hhmm(end) + ", " + then);
                b.addAction(new Notification.Action.Builder(null, "Pause",
                        action(ctx, A_TEACH, 53)).build());
            } else {
                b.setUsesChronometer(false).setWhen(System.currentTimeMillis());
                b.setContentText("Pausiert  ·  noch " + Store.fmt(rem) + " in Abschnitt " + (cur + 1));
                b.addAction(new Notification.Action.Builder(null, "Fortsetzen",
                        action(ctx, A_TEACH, 53)).build());
            }
            // Section colors cycle through TeacherActivity.SEG by index; e.g. with three colors,
            // section index 4 uses SEG[1].
            b.setColor(TeacherActivity.SEG[cur % TeacherActivity.SEG.length]);
            b.setContentIntent(PendingIntent.getActivity(ctx, 54,
                    new Intent(ctx, TeacherActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            nm(ctx).notify(ID_TEACH, b.build());
        } catch (Exception ignored) {}
    }

    public static void cancelTeach(Context ctx) { nm(ctx).cancel(ID_TEACH); }

    // ------------------------------------------------------- Nicht stoeren

    public static boolean dndAccess(Context ctx) {
        // Policy access exists only from API 23, so on older devices this always reports false.
        return Build.VERSION.SDK_INT >= 23 && nm(ctx).isNotificationPolicyAccessGranted();
    }

    /** Nicht stoeren ein- oder ausschalten; beim Ausschalten wird der vorige Filter wiederhergestellt. */
    public static void dnd(Context ctx, boolean on) {
        if (Build.VERSION.SDK_INT < 23) return;
        try {
            SharedPreferences p = Store.prefs(ctx);
            NotificationManager nm = nm(ctx);
            if (on) {
                // Does nothing when the user turned pref "dnd" off (default on) or policy access
                // was not granted.
                if (!p.getBoolean("dnd", true) || !nm.isNotificationPolicyAccessGranted()) return;
                // The previous filter is saved only on the first switch, guarded by "dndOurs", so
                // repeated on-calls do not overwrite the user's own filter with ALARMS.
                if (!p.getBoolean("dndOurs", false)) {
                    p.edit().putInt("dndPrev", nm.getCurrentInterruptionFilter())
                            .putBoolean("dndOurs", true).apply();
                }
                nm.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALARMS);
            } else if (p.getBoolean("dndOurs", false)) {
                // Reached only when "dndOurs" shows that this class set the filter, so a filter
                // the user chose independently is left untouched.
                if (nm.isNotificationPolicyAccessGranted()) {
                    int was = p.getInt("dndPrev", NotificationManager.INTERRUPTION_FILTER_ALL);
                    // A stored UNKNOWN, like a missing value, is turned into ALL.
                    nm.setInterruptionFilter(was == NotificationManager.INTERRUPTION_FILTER_UNKNOWN
                            ? NotificationManager.INTERRUPTION_FILTER_ALL : was);
                }
                // The flag is cleared even without access, so the next on-call records a fresh
                // previous filter.
                p.edit().putBoolean("dndOurs", false).apply();
            }
        } catch (Exception ignored) {}
    }
}
