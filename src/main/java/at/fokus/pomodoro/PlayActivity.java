/*
 * Short-lived screen opened by AlarmReceiver's break alarm. It stamps "playLaunched" so that the
 * receiver's 4 s fallback stays quiet, and it removes notification 7. It starts music through the
 * Spotify link or a play key, brings MainActivity back after 1.8 s and finishes after 3 s.
 */
package at.fokus.pomodoro;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;

/**
 * Startet die Musik, wechselt danach zur Hauptansicht und schliesst sich selbst.
 */
public class PlayActivity extends Activity {

    private final Handler h = new Handler(Looper.getMainLooper());

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // From API 27 the screen may appear over the lock screen, matching the full-screen intent
        // that opens it.
        if (Build.VERSION.SDK_INT >= 27) setShowWhenLocked(true);

        Store.prefs(this).edit().putLong("playLaunched", System.currentTimeMillis()).apply();
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(7);

        // Zuerst den Spotify-Link versuchen, sonst Play per Taste
        final boolean played = Store.openSpotifyLink(this);
        if (!played) Store.spotifyKey(this, KeyEvent.KEYCODE_MEDIA_PLAY);

        // nach 1,8 s die Hauptansicht wieder nach vorne holen
        h.postDelayed(new Runnable() { public void run() {
            try {
                startActivity(new Intent(PlayActivity.this, MainActivity.class).addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
            } catch (Exception ignored) {}
        }}, 1800);

        h.postDelayed(new Runnable() { public void run() {
            // Sent only after the link path was taken, since the other path already sent play in
            // onCreate.
            if (played) Store.spotifyKey(PlayActivity.this, KeyEvent.KEYCODE_MEDIA_PLAY); // Play zur Sicherung
            finish();
        }}, 3000);
    }

    /**
     * Dropping the pending callbacks stops the delayed launch and key press once the activity is
     * gone.
     */
    @Override protected void onDestroy() { h.removeCallbacksAndMessages(null); super.onDestroy(); }
}
