/*
 * Records finished focus sessions in the "stats" prefs file under the per-day keys
 * "min_<yyyyMMdd>" and "cnt_<yyyyMMdd>" plus running totals. From these it derives streaks, the
 * best day, week minutes and badges. addSession reads the earned badges before and after writing,
 * so the difference is what the session unlocked, while earned itself stores every badge reached
 * under "badge_<index>". level maps a progress fraction to one of four stages, which select the
 * motivation lines and the background color.
 */
package at.fokus.pomodoro;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/** Lernstatistik je Tag und insgesamt, dazu Abzeichen und Motivationszeilen. */
public final class Stats {

    private Stats() {}

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences("stats", Context.MODE_PRIVATE);
    }

    /**
     * Date key for a day ago days back in local time; Calendar rolls over months and years, e.g.
     * day(1) on January 1 gives the previous December 31. Locale.ROOT keeps the digits ASCII.
     */
    private static String day(int ago) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, -ago);
        return new SimpleDateFormat("yyyyMMdd", Locale.ROOT).format(c.getTime());
    }

    /** Eine abgeschlossene Lernzeit. Liefert neu erreichte Abzeichen. */
    public static List<String> addSession(Context ctx, int minutes) {
        // Must come before the edit; apply updates the in-memory values at once, so the second
        // earned call already sees the new counts.
        List<String> before = earned(ctx);
        String k = day(0);
        SharedPreferences p = prefs(ctx);
        p.edit()
            .putInt("min_" + k, p.getInt("min_" + k, 0) + minutes)
            .putInt("cnt_" + k, p.getInt("cnt_" + k, 0) + 1)
            .putInt("total_cnt", p.getInt("total_cnt", 0) + 1)
            .putInt("total_min", p.getInt("total_min", 0) + minutes)
            .apply();
        List<String> now = earned(ctx);
        // Leaves only what this session unlocked, e.g. before [Erster Schritt] and now [Erster
        // Schritt, Zehner] returns [Zehner].
        now.removeAll(before);
        return now;
    }

    public static int todayMin(Context ctx) { return prefs(ctx).getInt("min_" + day(0), 0); }
    public static int todayCount(Context ctx) { return prefs(ctx).getInt("cnt_" + day(0), 0); }
    public static int totalCount(Context ctx) { return prefs(ctx).getInt("total_cnt", 0); }
    public static int totalMin(Context ctx) { return prefs(ctx).getInt("total_min", 0); }

    public static int weekMin(Context ctx) {
        int s = 0;
        // Today plus the six days before it, seven day keys in all.
        for (int i = 0; i < 7; i++) s += prefs(ctx).getInt("min_" + day(i), 0);
        return s;
    }

    /** Tage in Folge mit mindestens einer Sitzung. Der laufende Tag darf fehlen. */
    public static int streak(Context ctx) {
        int n = 0;
        // Starts at today if it has a session, otherwise at yesterday, so an unfinished today does
        // not break the streak; e.g. sessions yesterday and the day before, but none today, give
        // 2. The scan stops at the first empty day or after 400 days.
        for (int i = prefs(ctx).getInt("cnt_" + day(0), 0) > 0 ? 0 : 1; i < 400; i++) {
            if (prefs(ctx).getInt("cnt_" + day(i), 0) > 0) n++; else break;
        }
        return n;
    }

    private static int bestDayCount(Context ctx) {
        int m = 0;
        // Only the last 400 days are scanned, so an older record day no longer counts, although a
        // badge already stored for it stays.
        for (int i = 0; i < 400; i++) m = Math.max(m, prefs(ctx).getInt("cnt_" + day(i), 0));
        return m;
    }

    // Reihenfolge entspricht den Bedingungen in earned().
    public static final String[][] BADGES = {
        {"Erster Schritt",   "Erste Lernzeit geschafft"},
        {"Dranbleiber",      "3 Tage in Folge gelernt"},
        {"Wochenheld",       "7 Tage in Folge gelernt"},
        {"Unaufhaltsam",     "30 Tage in Folge gelernt"},
        {"Volle Runde",      "4 Lernzeiten an einem Tag"},
        {"Marathon",         "8 Lernzeiten an einem Tag"},
        {"Zehner",           "10 Lernzeiten insgesamt"},
        {"Fünfziger",        "50 Lernzeiten insgesamt"},
        {"Hunderter",        "100 Lernzeiten insgesamt"},
        {"10 Stunden Fokus", "600 Minuten insgesamt gelernt"},
        {"50 Stunden Fokus", "3000 Minuten insgesamt gelernt"},
    };

    /**
     * Index i must mean the same badge in got, BADGES and the "badge_i" key, so reordering or
     * inserting entries would attach stored flags to other badges. Even a call made only for
     * display stores newly reached badges as a side effect.
     */
    public static List<String> earned(Context ctx) {
        int total = totalCount(ctx), min = totalMin(ctx), streak = streak(ctx), best = bestDayCount(ctx);
        boolean[] got = {
            total >= 1, streak >= 3, streak >= 7, streak >= 30,
            best >= 4, best >= 8, total >= 10, total >= 50, total >= 100,
            min >= 600, min >= 3000,
        };
        SharedPreferences p = prefs(ctx);
        List<String> out = new ArrayList<String>();
        SharedPreferences.Editor e = p.edit();
        for (int i = 0; i < BADGES.length; i++) {
            // Flags are only ever set to true here, never cleared.
            if (got[i]) e.putBoolean("badge_" + i, true);
            // einmal erreichte Abzeichen bleiben erhalten, auch wenn die Serie reisst
            if (got[i] || p.getBoolean("badge_" + i, false)) out.add(BADGES[i][0]);
        }
        e.apply();
        return out;
    }

    /** Stufe 0 bis 3 zu einem Anteil zwischen 0 und 1. */
    public static int level(float fraction) {
        // Each boundary belongs to the higher stage: 0.2 gives 0, exactly 1/3 gives 1, 0.5 gives 2
        // and 0.7 gives 3; values below 0 give 0 and above 1 give 3.
        if (fraction < 1f / 3f) return 0;
        if (fraction < 0.5f) return 1;
        if (fraction < 2f / 3f) return 2;
        return 3;
    }

    /**
     * Motivationszeilen fuer die Lernzeit, je Stufe eine Gruppe.
     * Jede Zeile hat die Form Text|Quelle.
     */
    public static final String[][] FOCUS_LINES = {
        {
            "Während wir es aufschieben, eilt das Leben vorbei.|Seneca",
            "Wir haben nicht wenig Zeit. Wir verschwenden nur viel davon.|Seneca",
            "Man muss lernen, so lange man lebt.|Seneca",
            "Sag dir zuerst, wer du sein willst. Dann tu, was du tun musst.|Epiktet",
            "Wer seinen Hafen nicht kennt, für den ist kein Wind günstig.|Seneca",
        },
        {
            "Konzentriere dich ganz auf die Aufgabe vor dir.|Marc Aurel",
            "Nichts Großes entsteht plötzlich.|Epiktet",
            "Wir leiden öfter in der Vorstellung als in der Wirklichkeit.|Seneca",
        },
        {
            "Was im Weg steht, wird zum Weg!|Marc Aurel",
            "Nicht weil es schwer ist, wagen wir es nicht. Weil wir es nicht wagen, ist es schwer!|Seneca",
            "Wie lange willst du noch warten, das Beste von dir zu fordern?|Epiktet",
        },
        {
            "HÖR AUF, DARÜBER ZU REDEN. TU ES!|Marc Aurel",
            "JETZT IST DER WETTKAMPF. AUFSCHIEBEN GILT NICHT MEHR!|Epiktet",
            "HANDLE, ALS WÄRE ES DEINE LETZTE AUFGABE!|Marc Aurel",
            "DAS LEBEN WARTET NICHT. JETZT!|Seneca",
        },
    };

    /** Zeilen fuer die Pause, Form Text|Quelle. */
    public static final String[] BREAK_LINES = {
        "Der Geist braucht Ruhe. Ausgeruht erhebt er sich stärker.|Seneca",
        "Nirgends zieht man sich ruhiger zurück als in die eigene Seele.|Marc Aurel",
        "Nicht die Dinge beunruhigen uns, sondern unsere Meinung über sie.|Epiktet",
    };

    /** Hintergrundfarbe je Stufe. */
    public static int background(float fraction) {
        // One fixed ARGB color per stage; the default branch covers stage 0.
        switch (level(fraction)) {
            case 3:  return 0xFF2F9E55;
            case 2:  return 0xFFD9412F;
            case 1:  return 0xFFFFD23F;
            default: return 0xFFFFFFFF;
        }
    }
}
