/*
 * Checks joining and logging in against the test hub. With preferences and the token cleared,
 * SplashActivity routes to LoginActivity. There, an empty name and a reserved name are stopped on
 * the phone, and a valid name joins and stores code, token, rank and a login hint. A password is
 * then set on the hub, and a fresh LoginActivity, prefilled from the stored hint, must refuse a
 * wrong password and accept the right one with a new token.
 */
package ru.ixdalor.kommunizm;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    @Test public void joinsThenLogsInByPassword() throws Exception {
        TestHub.start();
        SharedPreferences sp = RuntimeEnvironment.getApplication().getSharedPreferences("kommunizm", 0);
        // Clearing the stored prefs and the token is what makes the splash screen route to login
        // rather than home.
        sp.edit().clear().commit();
        Net.setToken("");
        Intent it = shadowOf(Robolectric.buildActivity(SplashActivity.class).setup().get()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), it.getComponent().getClassName());
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class, it).setup().get();
        View root = a.getWindow().getDecorView();

        // an empty name and a reserved one are refused on the phone: nothing goes to the hub
        Tap.click(root, "★ Вступить");
        String empty = a.note.getText().toString();
        assertTrue(empty, empty.startsWith("Назовитесь"));
        a.fName.setText("Марлен");
        Tap.click(root, "★ Вступить");
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        // A reserved name brings up the dialog titled by Ck.reservedTitle. The note keeps its
        // earlier text, which shows no request went out.
        assertEquals(Ck.reservedTitle(), shadowOf(d).getTitle());
        assertEquals(empty, a.note.getText().toString());

        a.fName.setText("Клара Цеткин");
        Tap.click(root, "★ Вступить");
        // The join answer arrives asynchronously, so the test waits for the activity to finish
        // before reading what it stored.
        Tap.until(a::isFinishing);
        assertEquals(HomeActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        String code = sp.getString("code", ""), tok = sp.getString("token", "");
        assertTrue(code, code.matches("kom\\d{4}"));
        assertEquals(tok, Net.token());
        assertFalse(tok.isEmpty());
        assertEquals("Товарищ", sp.getString("stupen", ""));
        // The hint is the name, then @ком, then the code's digits. For example, code kom0007 gives
        // a hint ending in @ком0007.
        assertEquals("Клара Цеткин@ком" + code.substring(3), sp.getString("login_hint", ""));

        // a password set on the hub, as SettingsActivity sets it
        String r = Net.postJson("https://hub.example/hub/password",
                new JSONObject().put("code", code).put("token", tok).put("new_password", "красное знамя").toString());
        assertTrue(r, new JSONObject(r).optBoolean("ok"));

        // A fresh LoginActivity with no intent extras must fill its address field from the stored
        // hint.
        a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        root = a.getWindow().getDecorView();
        assertEquals(sp.getString("login_hint", ""), a.fAddr.getText().toString());
        a.fPass.setText("белое знамя");
        Tap.click(root, "🔑 Войти");
        LoginActivity fa = a;
        Tap.until(() -> fa.note.getText().toString().equals("Пароль не тот"));
        a.fPass.setText("красное знамя");
        Tap.click(root, "🔑 Войти");
        Tap.until(fa::isFinishing);
        assertEquals(HomeActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertEquals(code, sp.getString("code", ""));
        // A successful password login issues a token different from the one given at join, and Net
        // uses the new token.
        assertNotEquals(tok, sp.getString("token", ""));
        assertEquals(sp.getString("token", ""), Net.token());
    }
}
