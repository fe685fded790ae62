package ru.ixdalor.kommunizm;

import android.app.Activity;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Map;

/** What the screen tests add to Tap: comrades on the stand-in, its records, whole screens, keys and pictures. */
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

    static String text(Activity a) { return Tap.text(a.getWindow().getDecorView()); }

    static void click(Activity a, String s) { Tap.click(a.getWindow().getDecorView(), s); }

    /** A finger down and up on the view, as on a key that listens to touches. */
    static void touch(View v) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /** The first picture under v. */
    static ImageView image(View v) {
        if (v instanceof ImageView) return (ImageView) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            ImageView iv = image(((ViewGroup) v).getChildAt(i));
            if (iv != null) return iv;
        }
        return null;
    }
}
