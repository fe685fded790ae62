package ru.ixdalor.kommunizm;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A user's hands in the tests: find a view by its text, tap it, wait for the screen to change. */
final class Tap {
    /** The first visible TextView (Button and EditText included) whose text or hint starts with s. */
    static TextView find(View v, String s) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && (((TextView) v).getText().toString().startsWith(s)
                || String.valueOf(((TextView) v).getHint()).startsWith(s))) return (TextView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = find(((ViewGroup) v).getChildAt(i), s);
                if (t != null) return t;
            }
        return null;
    }

    /** Taps the text s: the tap lands on the nearest clickable view around it, as a finger's would. */
    static void click(View root, String s) {
        View t = find(root, s);
        assertNotNull("no «" + s + "» on screen", t);
        while (!t.isClickable() && t.getParent() instanceof View) t = (View) t.getParent();
        t.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** All text on screen, one view a line. */
    static String text(View v) {
        StringBuilder sb = new StringBuilder();
        if (v.getVisibility() != View.VISIBLE) return "";
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(text(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    /**
     * Lets time pass until the condition holds, at most 30 s: the app's threads post back to the main
     * looper, and its clock moves on so the screens' ticks come round.
     */
    static void until(BooleanSupplier ok) throws InterruptedException {
        for (int i = 0; i < 600 && !ok.getAsBoolean(); i++) { Thread.sleep(50); ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS); }
        assertTrue("timed out", ok.getAsBoolean());
    }

    /** Gives the phone's network the internet, which Robolectric's default network lacks. */
    static void online(Context c) {
        ConnectivityManager cm = c.getSystemService(ConnectivityManager.class);
        NetworkCapabilities nc = ShadowNetworkCapabilities.newInstance();
        shadowOf(nc).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), nc);
    }

    /**
     * Makes the phone another comrade's, as if he picked up his own: his prefs and token, and his own
     * mail database (the one he left is kept under his code for his next turn).
     */
    static void phone(Context c, String code, String name, String token) throws Exception {
        Field one = MailStore.class.getDeclaredField("one");
        one.setAccessible(true);
        if (one.get(null) != null) ((MailStore) one.get(null)).close();
        one.set(null, null);
        SharedPreferences sp = c.getSharedPreferences("kommunizm", 0);
        String was = sp.getString("code", "");
        File db = c.getDatabasePath("kommunizm-mail.db");
        if (was.isEmpty()) c.deleteDatabase(db.getName()); else db.renameTo(c.getDatabasePath(was + ".db"));
        c.getDatabasePath(code + ".db").renameTo(db);
        sp.edit().clear().putString("code", code).putString("name", name).putString("token", token).commit();
        Net.setToken(token);
        truck();
    }

    /** Waits out a running exchange and lifts ServerTruck's 15 s pause, so the next kick drives. */
    static void truck() throws Exception {
        until(() -> !ServerTruck.isBusy());
        Field f = ServerTruck.class.getDeclaredField("lastRun");
        f.setAccessible(true);
        f.set(null, 0L);
    }

    private Tap() {}
}
