/*
 * Runs one classroom schedule at a time from the "teacher" SharedPreferences. "plans" is a JSON
 * array of plans, each holding a "sections" array whose entries carry "min". Run state is the
 * active plan index, the elapsed base, the running flag and resumeAt, and elapsed() adds the time
 * since resumeAt while running. start, pause, seek and stop rewrite that state and keep one
 * AlarmManager alarm aimed at the next section boundary. TeacherReceiver handles that alarm and
 * rearms it through schedule().
 */
package at.fokus.pomodoro;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

/** Unterrichts-Ablauf-Timer: immer nur EIN Ablauf ist aktiv. */
public final class Teacher {
    private Teacher() {}

    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("teacher", Context.MODE_PRIVATE);
    }

    // ---- Pläne ------------------------------------------------------------- //

    public static JSONArray plans(Context c) {
        // Missing or unparsable data reads as an empty list, never null.
        try { return new JSONArray(prefs(c).getString("plans", "[]")); }
        catch (Exception e) { return new JSONArray(); }
    }

    public static void savePlans(Context c, JSONArray p) {
        prefs(c).edit().putString("plans", p.toString()).apply();
    }

    /** Ein Plan per Index; ungültiger Index → null. */
    public static JSONObject plan(Context c, int index) {
        JSONArray p = plans(c);
        // The -1 that activePlan returns when nothing is loaded ends up here and gives null.
        return (index >= 0 && index < p.length()) ? p.optJSONObject(index) : null;
    }

    public static JSONArray sections(JSONObject plan) {
        JSONArray a = plan == null ? null : plan.optJSONArray("sections");
        // A null plan or a missing key gives an empty array, so callers can loop without checks.
        return a == null ? new JSONArray() : a;
    }

    public static int totalMin(JSONObject plan) {
        JSONArray sec = sections(plan);
        int t = 0;
        for (int i = 0; i < sec.length(); i++) t += sec.optJSONObject(i).optInt("min", 0);
        return t;
    }

    /** Ende jedes Abschnitts als kumulierte Millisekunden. */
    public static long[] bounds(JSONObject plan) {
        JSONArray sec = sections(plan);
        long[] b = new long[sec.length()];
        long acc = 0;
        for (int i = 0; i < sec.length(); i++) {
            acc += sec.optJSONObject(i).optInt("min", 0) * 60_000L;
            b[i] = acc;
        }
        return b;
    }

    // ---- Ablauf ------------------------------------------------------------ //

    public static int activePlan(Context c) { return prefs(c).getInt("active", -1); }
    public static boolean running(Context c) { return prefs(c).getBoolean("running", false); }

    public static long elapsed(Context c) {
        SharedPreferences p = prefs(c);
        // While running, base holds the elapsed time at the last resume and resumeAt holds the
        // wall time of that resume.
        long base = p.getLong("base", 0L);
        return p.getBoolean("running", false)
                ? base + (System.currentTimeMillis() - p.getLong("resumeAt", 0L)) : base;
    }

    /** Aktueller Abschnitt für eine vergangene Zeit; bounds.length = fertig. */
    public static int sectionAt(long[] bounds, long elapsed) {
        // With the bounds 600000, 2100000, 2700000, an elapsed time of 700000 gives 1 and 2700000
        // gives 3.
        for (int i = 0; i < bounds.length; i++) if (elapsed < bounds[i]) return i;
        return bounds.length;
    }

    /** Plan zum Ablauf bestimmen (noch nicht laufend, bei 0 s). */
    public static void load(Context c, int index) {
        cancel(c);
        LiveStatus.cancelTeach(c);
        // Parks the chosen plan at 0, not running, after cancelling the alarm and calling
        // LiveStatus.cancelTeach.
        prefs(c).edit().putInt("active", index).putLong("base", 0L).putBoolean("running", false).apply();
    }

    public static void start(Context c) {
        JSONObject p = plan(c, activePlan(c));
        if (p == null) return;
        // Nach dem Ende (oder bei leerem Plan) von vorne beginnen
        long total = bounds(p).length == 0 ? 0 : bounds(p)[bounds(p).length - 1];
        // The run only restarts from 0 when it is at or past the end, e.g. after TeacherReceiver
        // parked base at the total. Otherwise a paused run resumes where it stopped.
        if (elapsed(c) >= total) prefs(c).edit().putLong("base", 0L).apply();
        // resumeAt is written together with running, so elapsed() counts from now.
        prefs(c).edit().putBoolean("running", true).putLong("resumeAt", System.currentTimeMillis()).apply();
        schedule(c);
    }

    public static void pause(Context c) {
        // Elapsed is read before running is cleared. After that it would return only base.
        long e = elapsed(c);
        cancel(c);
        prefs(c).edit().putBoolean("running", false).putLong("base", e).apply();
        LiveStatus.teach(c);                    // Anzeige auf pausiert stellen
    }

    /** Position im Ablauf springen (läuft er, wird der nächste Abschnittswechsel neu geplant). */
    public static void seek(Context c, long toMs) {
        boolean was = running(c);
        // Negative targets clamp to 0. Resetting resumeAt makes a running elapsed() continue from
        // toMs.
        prefs(c).edit().putLong("base", Math.max(0, toMs)).putLong("resumeAt", System.currentTimeMillis()).apply();
        if (was) schedule(c); else { cancel(c); LiveStatus.teach(c); }
    }

    /** Ablauf verwerfen und auf 0 zurücksetzen. */
    public static void stop(Context c) {
        cancel(c);
        LiveStatus.cancelTeach(c);
        // The active index is kept, so start() can run the same plan again from 0.
        prefs(c).edit().putBoolean("running", false).putLong("base", 0L).apply();
    }

    private static PendingIntent alarmIntent(Context c) {
        return PendingIntent.getBroadcast(c, 21, new Intent(c, TeacherReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Exakt-Wecker für den nächsten Abschnittswechsel. */
    public static void schedule(Context c) {
        // Cancelling first keeps at most one alarm pending.
        cancel(c);
        if (!running(c)) return;
        long[] b = bounds(plan(c, activePlan(c)));
        long el = elapsed(c);
        int si = sectionAt(b, el);
        // Schon vorbei, etwa nach einem Sprung ans Ende: wie in TeacherReceiver am Ablaufende parken.
        if (si >= b.length) {
            prefs(c).edit().putBoolean("running", false).putLong("base", b.length == 0 ? 0 : b[b.length - 1]).apply();
            LiveStatus.cancelTeach(c); return;
        }
        LiveStatus.teach(c);
        // Fires when the time left in the current section runs out. For example, elapsed 700000
        // with boundary 2100000 schedules the alarm 1400000 ms from now.
        long when = System.currentTimeMillis() + (b[si] - el);
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        PendingIntent show = PendingIntent.getActivity(c, 22,
                new Intent(c, TeacherActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        try {
            am.setAlarmClock(new AlarmManager.AlarmClockInfo(when, show), alarmIntent(c));
        } catch (SecurityException e) {
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when, alarmIntent(c));
        }
    }

    public static void cancel(Context c) {
        ((AlarmManager) c.getSystemService(Context.ALARM_SERVICE)).cancel(alarmIntent(c));
    }
}
