/*
 * Handles the end of a timer block. It first reads from Store which block ended and what comes
 * next, credits a finished focus block to Stats, then finishes the plan, starts the next block or
 * only selects it, and posts one alarm notification under id 7. When focus gives way to a break it
 * also tries to start music through PlayActivity. It then keeps the broadcast alive with goAsync
 * and, after 4 s, sends a play key if PlayActivity never wrote its "playLaunched" timestamp. Pref
 * "newBadges" passes the badges earned in this block on to the display.
 */
package at.fokus.pomodoro;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.List;

/** Wird am Ende eines Blocks ausgeloest: Statistik, naechster Block, Benachrichtigung. */
public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context ctx, Intent in) {
        // Everything about the ending and the next block is read first, because finishPlan,
        // advanceAndStart and setBlock below change the current index.
        String ending = Store.phase(ctx);
        final boolean wasFocus = Store.FOCUS.equals(ending);
        // Length of the ending block rounded to whole minutes, e.g. 1500 s gives 25 and 89 s gives
        // 1.
        int minutes = Math.round(Store.curSeconds(ctx) / 60f);
        boolean more = Store.hasNext(ctx);
        String next = more ? Store.typeAt(ctx, Store.idx(ctx) + 1) : null;
        final boolean nextIsBreak = more && !Store.FOCUS.equals(next);

        Store.ensureChannel(ctx);
        vibrate(ctx);
        List<String> newBadges = new ArrayList<String>();
        // Only focus blocks count, and Math.max still credits one minute for a very short block,
        // since 20 s would round to 0.
        if (wasFocus) newBadges = Stats.addSession(ctx, Math.max(1, minutes));
        if (!wasFocus && Store.prefs(ctx).getBoolean("stopMusic", true)) {
            Store.spotifyKey(ctx, KeyEvent.KEYCODE_MEDIA_PAUSE); // Pause zwischen den Bloecken
        }

        if (!more) {
            Store.finishPlan(ctx);
        } else {
            // je nach Einstellung den Folgeblock gleich starten oder nur vorbereiten
            boolean auto = Store.prefs(ctx).getBoolean(nextIsBreak ? "autoBreak" : "autoFocus", true);
            // Pref "autoBreak" or "autoFocus" (default true) decides between starting the next
            // block now and only moving the index to it, so that the user starts it from the
            // notification.
            if (auto) Store.advanceAndStart(ctx); else Store.setBlock(ctx, Store.idx(ctx) + 1);
        }

        // Empty when nothing new was earned, so the texts below begin directly with their own
        // sentence.
        final String badgeLine = newBadges.isEmpty() ? ""
                : "Neues Abzeichen: " + TextUtils.join(", ", newBadges) + ". ";
        // neu erreichte Abzeichen fuer die Anzeige merken
        Store.prefs(ctx).edit().putString("newBadges", TextUtils.join(", ", newBadges)).apply();

        if (wasFocus && nextIsBreak) {
            // Musik direkt anstossen, Play per Taste als Sicherung
            final long t0 = System.currentTimeMillis();
            Intent play = new Intent(ctx, PlayActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Request code 4 keeps this PendingIntent apart from the MainActivity one with code 5,
            // so neither overwrites the other through FLAG_UPDATE_CURRENT.
            PendingIntent fp = PendingIntent.getActivity(ctx, 4, play,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            notify(ctx, "Lernzeit geschafft", badgeLine + "Deine Musik startet. Tippen, falls nicht.", fp, true);

            // direkten Start als Zweitweg versuchen
            try { ctx.startActivity(play); } catch (Exception ignored) {}
            // goAsync lets the broadcast outlive onReceive until pr.finish runs in the delayed
            // task; without it the process could be dropped before the 4 s check.
            final BroadcastReceiver.PendingResult pr = goAsync();
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() { public void run() {
                // Wurde PlayActivity nicht innerhalb von 4 s gestartet, Play per Taste losschicken
                if (Store.prefs(ctx).getLong("playLaunched", 0) < t0) Store.spotifyKey(ctx, KeyEvent.KEYCODE_MEDIA_PLAY);
                pr.finish();
            }}, 4000);
        } else {
            Intent ti = new Intent(ctx, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent pi = PendingIntent.getActivity(ctx, 5, ti,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            String title, text;
            if (!more) {
                title = "Lernplan geschafft";
                text = badgeLine + "Alle Blöcke erledigt. Gut gemacht!";
            } else {
                title = wasFocus ? "Lernzeit geschafft" : "Pause vorbei";
                // Asked after the block switch above, so it reflects the state after auto-start or
                // plain selection.
                if (Store.running(ctx)) {
                    text = badgeLine + "Jetzt: " + Store.label(next) + ", " + Store.dur(Store.curSeconds(ctx)) + ".";
                } else {
                    text = badgeLine + "Tippen, um mit " + Store.label(next) + " weiterzumachen.";
                }
            }
            notify(ctx, title, text, pi, false);
        }
    }

    /**
     * Posts under the fixed id 7, so each alarm replaces the previous one and PlayActivity can
     * cancel it. onReceive calls Store.ensureChannel before this runs.
     */
    private static void notify(Context ctx, String title, String text, PendingIntent pi, boolean heavy) {
        Notification.Builder b = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(ctx, "alarm") : new Notification.Builder(ctx);
        b.setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
         .setContentTitle(title).setContentText(text)
         .setCategory(Notification.CATEGORY_ALARM)
         .setPriority(Notification.PRIORITY_HIGH)
         .setAutoCancel(true)
         .setContentIntent(pi);
        // On API 26 and up the notification removes itself after 300000 ms, which is five minutes.
        if (Build.VERSION.SDK_INT >= 26) b.setTimeoutAfter(5 * 60 * 1000);
        // The same PendingIntent serves both a tap and the full-screen launch.
        if (heavy) b.setFullScreenIntent(pi, true); // bringt im gesperrten Zustand das Fenster
        ((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).notify(7, b.build());
    }

    private static void vibrate(Context ctx) {
        try {
            Vibrator v = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
            // Wait 0 ms, vibrate 350 ms, pause 200 ms, vibrate 350 ms; repeat index -1 plays the
            // pattern once. Any failure, such as a null vibrator, is swallowed so that the
            // notification is still posted.
            long[] pat = new long[]{0, 350, 200, 350};
            if (Build.VERSION.SDK_INT >= 26) v.vibrate(VibrationEffect.createWaveform(pat, -1));
            else v.vibrate(pat, -1);
        } catch (Exception ignored) {}
    }
}
