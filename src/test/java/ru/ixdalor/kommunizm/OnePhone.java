package ru.ixdalor.kommunizm;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;

/** One phone in a test: an account on the hub stand-in, a fresh mail store, HomeActivity and its screen. */
final class OnePhone {
    /** Joins the hub stand-in under this name, as LoginActivity does; {code, name, token}. */
    static JSONObject join(String name) throws Exception {
        TestHub.start();
        return new JSONObject(Net.postJson("https://hub.example/hub/auth/join", new JSONObject().put("name", name).toString()));
    }

    /** This phone is the account acc (token "" = never logged in), with an empty mail store and agents stopped. */
    static void be(JSONObject acc, String token) throws Exception {
        LanAgent.stop();
        portFree();
        java.lang.reflect.Field f = MailStore.class.getDeclaredField("one");
        f.setAccessible(true);
        if (f.get(null) != null) ((MailStore) f.get(null)).close();
        f.set(null, null);
        RuntimeEnvironment.getApplication().deleteDatabase("kommunizm-mail.db");
        RuntimeEnvironment.getApplication().getSharedPreferences("kommunizm", 0).edit().clear()
                .putString("code", acc.getString("code")).putString("name", acc.getString("name"))
                .putString("token", token).putBoolean("duty_on", false).commit();
        Net.setToken(token);
        MailTab.view = MailTab.VIEW_LIST; MailTab.lastSig = ""; MailTab.etherAutoBusy = false;
        MailTab.shelf = 0; MailTab.listFilter = 0; MailTab.draftTo = ""; MailTab.draftText = ""; MailTab.draftPlace = ""; MailTab.routeDraft = "";
    }

    /** Waits (a few seconds at most) for LanAgent's port: a closed ServerSocket lets go of it only once its accept thread wakes. */
    static void portFree() throws InterruptedException {
        for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end; Thread.sleep(50))
            try (java.net.ServerSocket t = new java.net.ServerSocket(LanAgent.PORT)) { return; } catch (java.io.IOException busy) {}
    }

    static HomeActivity home() { return Robolectric.buildActivity(HomeActivity.class).setup().get(); }

    static View top() { return ShadowDialog.getLatestDialog().getWindow().getDecorView(); }

    static View screen(HomeActivity a) { return a.getWindow().getDecorView(); }

    /** The view showing exactly s, else the first one whose text contains s, or null. */
    static View find(View v, String s) {
        View r = find(v, s, true);
        return r != null ? r : find(v, s, false);
    }

    static View find(View v, String s, boolean exact) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View r = find(((ViewGroup) v).getChildAt(i), s, exact);
                if (r != null) return r;
            }
        if (!(v instanceof TextView)) return null;
        String t = ((TextView) v).getText().toString();
        return (exact ? t.equals(s) : t.contains(s)) ? v : null;
    }

    /** The n-th text field under root. */
    static android.widget.EditText field(View root, int n) {
        List<View> out = new ArrayList<>();
        collect(root, out);
        return (android.widget.EditText) out.get(n);
    }

    static void collect(View v, List<View> out) {
        if (v instanceof android.widget.EditText) out.add(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    /** Clicks the view showing s, or the row holding it when the text itself isn't clickable. */
    static void tap(View root, String s) {
        View v = find(root, s);
        assertTrue("нет на экране: " + s, v != null);
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        ShadowLooper.idleMainLooper();
    }

    static void until(String what, BooleanSupplier c) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            ShadowLooper.idleMainLooper();
            if (c.getAsBoolean()) return;
        }
        throw new AssertionError("не дождался: " + what);
    }

    static Dialog latest() { return ShadowDialog.getLatestDialog(); }

    private OnePhone() {}
}
