/*
 * Keeps the learning timer's plan and run state in the "pomodoro" SharedPreferences and drives
 * that state through its phases. plan() parses the stored block list, idx() and remaining() derive
 * the current block and the time left, and start, pause, setBlock and finishPlan rewrite the keys
 * running, planDone, idx, remaining and endAt. Each state change comes with an AlarmManager alarm,
 * which start sets and the others cancel, and with LiveStatus calls. Nothing is cached, so every
 * accessor reads and parses the prefs again. Helpers turn a stored music link into an app URI or
 * embed address, send media keys to the SPOTIFY package, and format durations.
 */
package at.fokus.pomodoro;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Persistenz + Phasenlogik für den Lern-Timer (SharedPreferences, keine DB). */
public final class Store {
    /**
     * Block tags stored under key "t". typeAt only ever yields FOCUS or SHORT, while color gives a
     * third shade to any other tag, such as LONG.
     */
    public static final String FOCUS = "focus", SHORT = "short", LONG = "long";
    public static final String CHANNEL = "alarm";
    public static final String SPOTIFY = "com.spotify.music";
    /** Früherer Standard-Link (Playlist), wird durch DEFAULT_LINK ersetzt. */
    private static final String OLD_DEFAULT = "https://open.spotify.com/playlist/7m9d83BbIfteHqkFcFo2uF";
    public static final String DEFAULT_LINK = "https://open.spotify.com/track/4liE2IlFM4yFJVhlEabD4f";

    /** Ersetzt den alten Standard-Link automatisch einmalig durch den neuen Song. */
    public static void migrateLink(Context c) {
        // Runs at most once. The flag is set even when nothing is replaced.
        if (prefs(c).getBoolean("linkMigrated", false)) return;
        String cur = prefs(c).getString("spotify", null);  // null = nie gespeichert -> Standard
        SharedPreferences.Editor e = prefs(c).edit().putBoolean("linkMigrated", true);
        // Only a stored value that starts with OLD_DEFAULT is replaced. A missing value stays
        // missing, and openSpotifyLink then falls back to DEFAULT_LINK.
        if (cur != null && cur.startsWith(OLD_DEFAULT)) {
            e.putString("spotify", DEFAULT_LINK);
        }
        e.apply();
    }

    private Store() {}

    public static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("pomodoro", Context.MODE_PRIVATE);
    }

    // ---- Plan -------------------------------------------------------------- //

    public static JSONArray plan(Context c) {
        // Only a non-empty plan saved through savePlan is used. If planUser is unset, the JSON is
        // unparsable, or the array is empty, the three-block default is returned and written back
        // to "plan". planUser is not set in that case, so count() is always at least 1.
        SharedPreferences p = prefs(c);
        try {
            // Robust gegen fehlerhaftes JSON: nur ein gespeicherter Nutzerplan wird verwendet.
            String planRaw = p.getBoolean("planUser", false) ? p.getString("plan", null) : null;
            if (planRaw != null) {
                JSONArray plan = new JSONArray(planRaw);
                if (plan.length() > 0) return plan;
            }
        } catch (Exception ignored) {}

        JSONArray plan = defaultPlan();
        p.edit().putString("plan", plan.toString()).apply();
        return plan;
    }

    public static JSONArray defaultPlan() {
        JSONArray plan = new JSONArray();
        plan.put(block(FOCUS, 3000));
        plan.put(block(SHORT, 300));
        plan.put(block(FOCUS, 3000));
        return plan;
    }

    /**
     * Builds one block as {"t": type, "s": seconds}. Seconds below 1 are raised to 1, so
     * block(SHORT, 0) stores 1.
     */
    public static JSONObject block(String type, int seconds) {
        JSONObject o = new JSONObject();
        try {
            o.put("t", type);
            o.put("s", Math.max(1, seconds));
        } catch (Exception ignored) {}
        return o;
    }

    /** Speichert einen vom Nutzer gesetzten Plan. */
    public static void savePlan(Context c, JSONArray plan) {
        // Setting planUser makes plan() return this array from now on. An empty array is still
        // replaced there by the default.
        prefs(c).edit().putString("plan", plan.toString()).putBoolean("planUser", true).apply();
    }

    public static int count(Context c) { return plan(c).length(); }

    public static String typeAt(Context c, int i) {
        JSONObject o = plan(c).optJSONObject(i);
        return (o != null && FOCUS.equals(o.optString("t"))) ? FOCUS : SHORT;
    }

    /**
     * An out-of-range index or a missing "s" gives 60. Stored values are clamped to at least 1.
     */
    public static int secondsAt(Context c, int i) {
        JSONObject o = plan(c).optJSONObject(i);
        return o != null ? Math.max(1, o.optInt("s", 60)) : 60;
    }

    public static int curSeconds(Context c) { return secondsAt(c, idx(c)); }

    public static String label(String t) { return FOCUS.equals(t) ? "Lernzeit" : "Pause"; }

    public static int color(String t) {
        if (FOCUS.equals(t)) return 0xFFE2742F;                // Lern-Akzent
        return SHORT.equals(t) ? 0xFF2F7D5B : 0xFF3E62A0;      // Pause-Blöcke
    }

    // ---- Zustand ----------------------------------------------------------- //

    public static int idx(Context c) {
        // Clamps the stored index into 0..count-1, so an index stored before the plan was
        // shortened still yields a valid block. For example, a stored 5 with 3 blocks gives 2.
        return Math.max(0, Math.min(count(c) - 1, prefs(c).getInt("idx", 0)));
    }

    public static String phase(Context c) { return typeAt(c, idx(c)); }
    public static boolean running(Context c) { return prefs(c).getBoolean("running", false); }
    public static boolean done(Context c) { return prefs(c).getBoolean("planDone", false); }
    public static long endAt(Context c) { return prefs(c).getLong("endAt", 0L); }
    public static boolean hasNext(Context c) { return idx(c) + 1 < count(c); }

    /**
     * Checks three sources in order. While running, it returns endAt minus now, never below 0.
     * After finishPlan it returns 0. Otherwise it returns the paused value, where -1 means unset
     * and falls back to the full block, e.g. 3000 s gives 3,000,000 ms.
     */
    public static long remaining(Context c) {
        SharedPreferences p = prefs(c);
        if (p.getBoolean("running", false)) {
            return Math.max(0L, p.getLong("endAt", 0L) - System.currentTimeMillis());
        }
        if (p.getBoolean("planDone", false)) return 0L;
        long r = p.getLong("remaining", -1L);
        return r >= 0 ? r : curSeconds(c) * 1000L;
    }

    public static void setBlock(Context c, int newIdx) {
        // Cancelling first means the old block's alarm cannot fire after the switch.
        cancel(c);
        // Storing remaining -1 makes the new block start from its full length.
        prefs(c).edit()
                .putInt("idx", Math.max(0, Math.min(count(c) - 1, newIdx)))
                .putBoolean("planDone", false)
                .putBoolean("running", false)
                .putLong("remaining", -1L)
                .apply();
        LiveStatus.dnd(c, false);
        LiveStatus.cancelLearn(c);
    }

    public static void finishPlan(Context c) {
        // After this, the next start() resets to block 0.
        cancel(c);
        prefs(c).edit().putBoolean("planDone", true).putBoolean("running", false).putLong("remaining", 0L).apply();
        LiveStatus.dnd(c, false);
        LiveStatus.cancelLearn(c);
    }

    public static void start(Context c) {
        if (done(c)) setBlock(c, 0);            // bei abgeschlossenem Plan neu von vorne
        long rem = remaining(c);
        // A stored remaining of 0 (paused exactly at the end) would schedule an alarm for now, so
        // the full block length is used instead.
        if (rem <= 0) rem = curSeconds(c) * 1000L;
        // endAt is wall-clock time, which matches the RTC alarm and the calculation in
        // remaining().
        long endAt = System.currentTimeMillis() + rem;
        prefs(c).edit().putBoolean("running", true).putLong("endAt", endAt).apply();
        schedule(c, endAt);
        // Nicht-stören nur während einer LERN-Phase
        LiveStatus.dnd(c, FOCUS.equals(phase(c)));
        LiveStatus.learn(c);
    }

    public static void pause(Context c) {
        // remaining() has to be read while running is still true. Once the flag is cleared, it
        // would return the old stored value instead of endAt minus now.
        long rem = remaining(c);
        cancel(c);
        prefs(c).edit().putBoolean("running", false).putLong("remaining", rem).apply();
        LiveStatus.dnd(c, false);               // Pause → Fokus immer aus
        LiveStatus.learn(c);                    // Live-Anzeige auf "pausiert" stellen
    }

    public static void advanceAndStart(Context c) {
        // setBlock clamps the index, so on the last block this restarts that same block. Callers
        // can check hasNext first.
        setBlock(c, idx(c) + 1);
        start(c);
    }

    // ---- Alarm ------------------------------------------------------------- //

    private static PendingIntent alarmIntent(Context c) {
        // The same request code and target always give a matching PendingIntent, which lets
        // cancel() find the alarm that schedule() set.
        return PendingIntent.getBroadcast(c, 1, new Intent(c, AlarmReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static void schedule(Context c, long triggerAt) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        PendingIntent show = PendingIntent.getActivity(c, 2,
                new Intent(c, MainActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        try {
            // setAlarmClock is exact and shows MainActivity as the alarm's target. When exact
            // alarms are not permitted it throws SecurityException, and the inexact
            // setAndAllowWhileIdle is used instead.
            am.setAlarmClock(new AlarmManager.AlarmClockInfo(triggerAt, show), alarmIntent(c));
        } catch (SecurityException e) {
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, alarmIntent(c));
        }
    }

    public static void cancel(Context c) {
        ((AlarmManager) c.getSystemService(Context.ALARM_SERVICE)).cancel(alarmIntent(c));
    }

    public static void ensureChannel(Context c) {
        // Notification channels only exist from API 26. An existing channel is left unchanged.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        if (nm.getNotificationChannel(CHANNEL) == null) {
            NotificationChannel ch = new NotificationChannel(
                    CHANNEL, "Timer Alarm", NotificationManager.IMPORTANCE_HIGH);
            ch.setDescription("Meldung, wenn eine Phase zu Ende ist");
            ch.setSound(null, null);            // Kanal ohne eigenen Ton
            ch.enableVibration(true);
            nm.createNotificationChannel(ch);
        }
    }

    // ---- Spotify ----------------------------------------------------------- //

    public static boolean spotifyInstalled(Context c) {
        try {
            c.getPackageManager().getPackageInfo(SPOTIFY, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static String spotifyUri(String link) {
        if (link == null) return null;
        link = link.trim();
        if (link.isEmpty()) return null;
        // App URIs pass through and get ":play" appended unless it is already there, so
        // spotify:track:X becomes spotify:track:X:play.
        if (link.startsWith("spotify:")) return link.endsWith(":play") ? link : link + ":play";
        try {
            Uri u = Uri.parse(link);
            // Web links are only accepted when the host ends with spotify.com. The query is
            // ignored because only path segments are read.
            if (u.getHost() == null || !u.getHost().endsWith("spotify.com")) return null;
            List<String> segs = new ArrayList<>(u.getPathSegments());
            if (!segs.isEmpty() && segs.get(0).startsWith("intl-")) segs.remove(0); // intl-de …
            // After the locale segment is dropped, a path /intl-de/track/ID yields
            // spotify:track:ID:play. Fewer than two remaining segments give null.
            if (segs.size() >= 2) return "spotify:" + segs.get(0) + ":" + segs.get(1) + ":play";
        } catch (Exception ignored) {}
        return null;
    }

    /** Embed-URL für den eingebetteten Spotify-Player (gleiche Songs wie im Link). */
    public static String embedUrl(String link) {
        String uri = spotifyUri(link);
        if (uri == null) return null;
        String[] p = uri.split(":");          // spotify:typ:ID:play
        // Guards against short app URIs, e.g. spotify:play splits into only two parts and gives
        // null.
        if (p.length < 3) return null;
        return "https://open.spotify.com/embed/" + p[1] + "/" + p[2] + "?utm_source=generator";
    }

    /** Media-Taste (Down + Up) an Spotify senden. */
    public static void spotifyKey(Context c, int keyCode) {
        // Down and up share one timestamp, so together they form a single press.
        long now = SystemClock.uptimeMillis();
        KeyEvent down = new KeyEvent(now, now, KeyEvent.ACTION_DOWN, keyCode, 0);
        KeyEvent up = new KeyEvent(now, now, KeyEvent.ACTION_UP, keyCode, 0);
        // 1. Direkt an Spotify
        if (spotifyInstalled(c)) {
            // Sent as two broadcasts limited to the SPOTIFY package, down before up.
            for (KeyEvent ev : new KeyEvent[]{down, up}) {
                Intent bi = new Intent(Intent.ACTION_MEDIA_BUTTON);
                bi.setPackage(SPOTIFY);
                bi.putExtra(Intent.EXTRA_KEY_EVENT, ev);
                c.sendBroadcast(bi);
            }
        }
        // 2. Zusätzlich über den AudioManager
        try {
            AudioManager am = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
            am.dispatchMediaKeyEvent(down);
            am.dispatchMediaKeyEvent(up);
        } catch (Exception ignored) {}
    }

    public static boolean openSpotifyLink(Context c) {
        // A link that was never stored falls back to DEFAULT_LINK. The method returns false when
        // the link gives no app URI, the app is missing, or starting it throws.
        String uri = spotifyUri(prefs(c).getString("spotify", DEFAULT_LINK));
        if (uri == null || !spotifyInstalled(c)) return false;
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            i.setPackage(SPOTIFY);
            // NEW_TASK is required because c may be a non-activity context, such as a receiver.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            c.startActivity(i);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    // ---- Format ------------------------------------------------------------ //

    public static String dur(int secs) {
        // The whole-minute check comes first, so 0 gives "0 Min" and 300 gives "5 Min". 45 gives
        // "45 Sek" and 90 gives "1 Min 30 Sek".
        if (secs % 60 == 0) return (secs / 60) + " Min";
        if (secs < 60) return secs + " Sek";
        return (secs / 60) + " Min " + (secs % 60) + " Sek";
    }

    public static String fmt(long ms) {
        // Rounds up to whole seconds, so 1 ms shows 00:01 and 60000 ms shows 01:00. Minutes are
        // not capped, so 3000 s shows 50:00.
        long t = (ms + 999) / 1000;
        return String.format(Locale.ROOT, "%02d:%02d", t / 60, t % 60);
    }
}
