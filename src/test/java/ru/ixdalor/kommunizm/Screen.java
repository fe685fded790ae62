package ru.ixdalor.kommunizm;

import android.app.Activity;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

/** What the screen tests share: a comrade on the stand-in, the text on a screen, taps, and waiting for threads. */
final class Screen {
    private Screen() {}

    /** A comrade joined on the stand-in under a fresh name: {code, token, name}. */
    static String[] comrade(String name) throws Exception {
        TestHub.start();
        String n = name + " " + System.nanoTime() % 100000;
        JSONObject o = new JSONObject(Net.postJson("https://hub.example/hub/auth/join", "{\"name\":\"" + n + "\"}"));
        return new String[]{o.getString("code"), o.getString("token"), n};
    }

    /** Joins the stand-in and stores code, name and token on this phone as LoginActivity does. */
    static String[] join(String name) throws Exception {
        String[] me = comrade(name);
        RuntimeEnvironment.getApplication().getSharedPreferences("kommunizm", Context.MODE_PRIVATE).edit()
                .putString("code", me[0]).putString("name", me[2]).putString("token", me[1]).commit();
        Net.setToken(me[1]);
        return me;
    }

    /** A field of an object that keeps it to itself: the stand-in's accounts, say. */
    static Object peek(Object o, String f) {
        try {
            Field x = o.getClass().getDeclaredField(f);
            x.setAccessible(true);
            return x.get(o);
        } catch (ReflectiveOperationException e) { throw new RuntimeException(e); }
    }

    /** The stand-in's record of an account. */
    static Object account(String code) {
        return ((Map<?, ?>) peek(TestHub.hub, "accounts")).get(code);
    }

    /** Runs the main looper (its clock moving on) until the condition holds; 15 s at most. */
    static void until(BooleanSupplier c) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            if (c.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("не дождались");
            try { Thread.sleep(20); } catch (InterruptedException ignored) {}
        }
    }

    /** Every visible text of a view tree, one per line. */
    static String text(View v) {
        StringBuilder sb = new StringBuilder();
        collect(v, sb);
        return sb.toString();
    }

    static String text(Activity a) { return text(a.getWindow().getDecorView()); }

    private static void collect(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), sb);
    }

    /** The first visible view of class c under v that p accepts. */
    static <T extends View> T find(View v, Class<T> c, Predicate<T> p) {
        T t = seek(v, c, p);
        assertNotNull("нет на экране: " + c.getSimpleName(), t);
        return t;
    }

    private static <T extends View> T seek(View v, Class<T> c, Predicate<T> p) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (c.isInstance(v) && p.test(c.cast(v))) return c.cast(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            T t = seek(((ViewGroup) v).getChildAt(i), c, p);
            if (t != null) return t;
        }
        return null;
    }

    /** The first visible text (or button) that starts with s. */
    static TextView find(View v, String s) { return find(v, TextView.class, t -> t.getText().toString().startsWith(s)); }

    static TextView find(Activity a, String s) { return find(a.getWindow().getDecorView(), s); }

    /** The visible field whose hint starts with h. */
    static EditText field(View v, String h) { return find(v, EditText.class, e -> String.valueOf(e.getHint()).startsWith(h)); }

    /** A finger down and up on the view, as on a key that listens to touches. */
    static void touch(View v) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
    }
}
