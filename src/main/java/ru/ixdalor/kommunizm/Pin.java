package ru.ixdalor.kommunizm;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.MessageDigest;

/**
 * Local access code for the app: a 6–12 digit numeric code, 5 attempts, then a
 * 15-minute block, and a single in-memory "unlocked" flag so the lock screen
 * disappears for the whole session once the code is typed and reappears
 * whenever the app restarts.
 *
 * The code itself is never stored — only a SHA-256 fingerprint (with a salt).
 */
public final class Pin {

    public final static int MIN = 6;
    public final static int MAX = 12;
    public final static int TRIES = 5;
    public final static long LOCK_MS = 15 * 60 * 1000L;

    private final static String PREFS = "kommunizm";
    private final static String SALT = "kz-pin-local:";

    /** In-memory only: reset on every process start -> relock on restart. */
    private static volatile boolean unlocked = false;

    private Pin() {}

    private static SharedPreferences sp(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static boolean has(Context c) {
        return !sp(c).getString("pin_fp", "").isEmpty();
    }

    public static boolean isUnlocked() { return unlocked; }

    public static void markUnlocked() { unlocked = true; }

    public static void lock() { unlocked = false; }

    /* ---------- pure helpers ---------- */

    /** Digits only — drops spaces/letters/symbols. */
    public static String norm(String s) {
        if (s == null) return "";
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c >= '0' && c <= '9') out.append(c);
        }
        return out.toString();
    }

    /** Why a code is unusable, or null if it is fine. */
    public static String why(String raw) {
        // The length limits count digits only, after dropping every other character.
        String p = norm(raw);
        if (p.isEmpty()) return "Код — это цифры";
        if (p.length() < MIN) return "Код короче " + MIN + " цифр";
        if (p.length() > MAX) return "Код длиннее " + MAX + " цифр";
        boolean same = true;
        for (int i = 1; i < p.length(); i++) if (p.charAt(i) != p.charAt(0)) { same = false; break; }
        if (same) return "Одинаковые цифры перебирают первыми — возьмите другой код";
        if (p.equals("123456") || p.equals("654321") || p.equals("123123"))
            return "Этот код перебирают первым — возьмите другой";
        return null; // valid
    }

    /** SHA-256( prefix + salt : pin ) as hex — the fingerprint we store. */
    public static String fp(String pin, String salt) {
        try {
            MessageDigest d = MessageDigest.getInstance("SHA-256");
            // The input is reduced to digits first, so "123 456" and "123456" give the same
            // fingerprint.
            byte[] h = d.digest((SALT + salt + ":" + norm(pin)).getBytes("UTF-8"));
            StringBuilder b = new StringBuilder();
            for (byte x : h) b.append(String.format("%02x", x));
            return b.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /* ---------- store ---------- */

    public static void save(Context c, String pin) {
        // Each save makes a new 16-hex-char salt from the clock, so saving the same code again
        // gives a different fingerprint.
        String salt = fp(String.valueOf(System.nanoTime()), "salt").substring(0, 16);
        sp(c).edit()
                .putString("pin_salt", salt)
                .putString("pin_fp", fp(pin, salt))
                .putLong("pin_fails", 0)
                .putLong("pin_locked_until", 0)
                .apply();
    }

    public static void forget(Context c) {
        sp(c).edit().remove("pin_salt").remove("pin_fp").remove("pin_fails").remove("pin_locked_until").apply();
        // Forgetting the code also locks the current session.
        unlocked = false;
    }

    public static long lockedLeft(Context c) {
        long until = sp(c).getLong("pin_locked_until", 0);
        // Nothing is stored until a block is set (0), so this gives 0.
        long left = until - System.currentTimeMillis();
        return left > 0 ? left : 0;
    }

    public static String leftWord(long ms) {
        long s = ms / 1000;
        if (s < 0) s = 0;
        // Minutes and zero-padded seconds, rounded down. For example, 61500 ms gives "1:01" and
        // LOCK_MS gives "15:00".
        return String.format("%d:%02d", s / 60, s % 60);
    }

    /* ---------- check ---------- */

    public static final class Verdict {
        public final boolean ok;
        public final boolean locked;
        public final String message;
        Verdict(boolean ok, boolean locked, String message) {
            this.ok = ok; this.locked = locked; this.message = message;
        }
    }

    /** Accepts the typed code; counts a wrong one; blocks after 5. */
    public static Verdict check(Context c, String raw) {
        // The block is checked before the code is compared, so even the right code is refused
        // until the block ends.
        long left = lockedLeft(c);
        if (left > 0) {
            return new Verdict(false, true,
                    "Слишком много неверных кодов. Попробуйте через " + leftWord(left));
        }
        String mine = sp(c).getString("pin_fp", "");
        String salt = sp(c).getString("pin_salt", "");
        // With no fingerprint stored, any input unlocks the session.
        if (mine.isEmpty()) {
            // no code set -> let them in
            unlocked = true;
            return new Verdict(true, false, "");
        }
        String p = norm(raw);
        // Empty input never matches, but it still falls through and counts as a wrong try.
        if (!p.isEmpty() && fp(p, salt).equals(mine)) {
            sp(c).edit().putLong("pin_fails", 0).putLong("pin_locked_until", 0).apply();
            unlocked = true;
            return new Verdict(true, false, "");
        }
        // On the fifth wrong code in a row the counter goes back to 0 and the 15-minute block
        // starts. For example, a stored 4 plus 1 leaves 0 tries. Once the block ends, five fresh
        // tries are allowed.
        long fails = sp(c).getLong("pin_fails", 0) + 1;
        long triesLeft = TRIES - fails;
        if (triesLeft <= 0) {
            sp(c).edit().putLong("pin_fails", 0)
                    .putLong("pin_locked_until", System.currentTimeMillis() + LOCK_MS).apply();
            return new Verdict(false, true,
                    "Слишком много неверных кодов. Попробуйте через " + leftWord(LOCK_MS));
        }
        sp(c).edit().putLong("pin_fails", fails).apply();
        return new Verdict(false, false,
                "Код неверный. Осталось " + triesLeft + " " + triesWord((int) triesLeft));
    }

    static String triesWord(int n) {
        // In Russian, 11–14 take "попыток" whatever the last digit is. For example, 21 gives
        // "попытка" but 12 gives "попыток".
        int m = n % 100;
        if (m >= 11 && m <= 14) return "попыток";
        switch (n % 10) {
            case 1: return "попытка";
            case 2: case 3: case 4: return "попытки";
            default: return "попыток";
        }
    }
}
