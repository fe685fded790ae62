/*
 * Covers SettingsActivity: the account password on the test hub, the update check with its install
 * permission and checksum, closing the code, the delo lock, the donate link, and handing over,
 * which wipes the phone. Every test starts with the code locked. Dialog fields are found by their
 * hints, the positive button confirms, and the main looper is then run so posted work happens.
 * Hub-bound steps finish asynchronously and are awaited with Tap.until.
 */
package ru.ixdalor.kommunizm;

import android.widget.EditText;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    Context ctx;
    SharedPreferences sp;

    @Before public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        sp = ctx.getSharedPreferences("kommunizm", Context.MODE_PRIVATE);
        // Pin.lock resets the unlocked state before each test.
        Pin.lock();
    }

    SettingsActivity open() { return Robolectric.buildActivity(SettingsActivity.class).setup().get(); }

    /** Stars painted gold on the progress line. */
    static int gold(TextView stars) {
        // Finds the first foreground span in the color 0xFFF2C94C and returns how many characters
        // it covers, or -1 if there is none.
        Spanned s = (Spanned) stars.getText();
        for (ForegroundColorSpan c : s.getSpans(0, s.length(), ForegroundColorSpan.class))
            if (c.getForegroundColor() == 0xFFF2C94C) return s.getSpanEnd(c) - s.getSpanStart(c);
        return -1;
    }

    /**
     * Opens the password dialog, fills the current password and the new one twice, confirms, and
     * runs the main looper.
     */
    void password(SettingsActivity a, String old, String nw, String nw2) {
        Screen.click(a, "Задать пароль");
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        View v = d.getWindow().getDecorView();
        ((EditText) Tap.find(v, "действующий")).setText(old);
        ((EditText) Tap.find(v, "новый пароль (")).setText(nw);
        ((EditText) Tap.find(v, "новый пароль ещё")).setText(nw2);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test public void passwordSetChangedAndRemoved() throws Exception {
        String[] me = Screen.join("Павел");
        SettingsActivity a = open();
        Tap.until(() -> Screen.text(a).contains("Пароль не задан"));

        // Mismatched new passwords are refused on the phone with a toast, before anything goes to
        // the hub.
        password(a, "", "серп", "молот");
        assertEquals("Новые пароли не совпали", ShadowToast.getTextOfLatestToast());
        password(a, "", "серп и молот", "серп и молот");
        Tap.until(() -> Screen.text(a).contains("Пароль задан."));
        assertEquals("серп и молот", Screen.peek(Screen.account(me[0]), "password"));
        // Setting a password issues a new token.
        assertNotEquals(me[1], sp.getString("token", ""));

        // a login on another phone takes the token away: the old password still lets it be changed
        JSONObject o = new JSONObject(Net.postJson("https://hub.example/hub/auth/login",
                "{\"address\":\"@" + me[0] + "\",\"password\":\"серп и молот\"}"));
        // The login elsewhere succeeds, leaving the phone with a token the hub no longer holds for
        // the account.
        assertTrue(o.optBoolean("ok"));
        // The current password is given here, so the change goes through, and afterwards the phone
        // holds the hub's current token.
        password(a, "серп и молот", "молот", "молот");
        Tap.until(() -> Screen.text(a).contains("Пароль задан."));
        assertEquals("молот", Screen.peek(Screen.account(me[0]), "password"));
        assertEquals(Screen.peek(Screen.account(me[0]), "token"), Net.token());
        assertEquals(Net.token(), sp.getString("token", ""));

        // Empty fields remove the password.
        password(a, "", "", "");
        Tap.until(() -> Screen.text(a).contains("Пароль не задан"));
        assertEquals("", Screen.peek(Screen.account(me[0]), "password"));
    }

    @Test public void updateIsCheckedAndOpenedThroughFileProvider() throws Exception {
        TestHub.start();
        ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity a = c.get();
        File apk = new File(ctx.getFilesDir(), "updates/kommunizm-update.apk");
        // Installs from unknown sources start as not allowed.
        shadowOf(ctx.getPackageManager()).setCanRequestPackageInstalls(false);
        Screen.click(a, "Проверить обновление");
        // Without the permission, the update is downloaded first and then the system screen for
        // allowing installs from this package is opened.
        Tap.until(() -> a.stTx.getText().toString().startsWith("Нужно один раз разрешить установку"));
        // After the download, 20 characters of the star line are gold.
        assertEquals(20, gold(a.starsTx));
        // The saved file matches the test hub's apk bytes exactly.
        assertArrayEquals((byte[]) Screen.peek(TestHub.hub, "apk"), Files.readAllBytes(apk.toPath()));
        Intent ask = shadowOf(a).getNextStartedActivity();
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", ask.getAction());
        assertEquals("package:ru.ixdalor.kommunizm", ask.getDataString());
        // Coming back from that screen changes the status to ask whether permission was given.
        c.pause().resume();
        assertTrue(a.stTx.getText().toString().startsWith("Разрешение получено?"));

        shadowOf(ctx.getPackageManager()).setCanRequestPackageInstalls(true);
        Screen.click(a, "Проверить обновление");
        // With the permission granted, the same button leads straight to the installer.
        Tap.until(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent it = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, it.getAction());
        // The file is handed over through the FileProvider's content URI with a read grant, not as
        // a file path.
        assertEquals("content://ru.ixdalor.kommunizm.fileprovider/updates/kommunizm-update.apk", it.getDataString());
        assertEquals("application/vnd.android.package-archive", it.getType());
        assertTrue((it.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("Скачано! Открываем установщик…", a.stTx.getText().toString());
    }

    @Test public void corruptUpdateIsFetchedThreeTimesThenGivenUp() throws Exception {
        TestHub.start();                                          // its checksum, for a file that isn't it
        AtomicInteger fetched = new AtomicInteger();
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String base = "http://127.0.0.1:" + s.getAddress().getPort();
        // The metadata carries the test hub's apk checksum but points at a file with other bytes,
        // so every download fails the check.
        String meta = "{\"version\":\"0.24.0\",\"url\":\"" + base + "/bad.apk\",\"sha256\":\"" + Screen.peek(TestHub.hub, "apkSha") + "\"}";
        s.createContext("/hub/update", ex -> reply(ex, meta.getBytes(StandardCharsets.UTF_8)));
        // Counts how many times the bad file is fetched.
        s.createContext("/bad.apk", ex -> { fetched.incrementAndGet(); reply(ex, "битый файл".getBytes(StandardCharsets.UTF_8)); });
        s.start();
        System.setProperty("kommunizm.hub", base);
        try {
            SettingsActivity a = open();
            Screen.click(a, "Проверить обновление");
            Tap.until(() -> a.stTx.getText().toString().startsWith("Не получилось"));
            assertEquals("Не получилось: файл снова битый — проверьте сеть и попробуйте позже", a.stTx.getText().toString());
            // Three fetches, then the activity gives up with that message.
            assertEquals(3, fetched.get());
            assertEquals(0, gold(a.starsTx));
            // The bad download is not left on disk, and no installer is started.
            assertFalse(new File(ctx.getFilesDir(), "updates/kommunizm-update.apk").exists());
            assertNull(shadowOf(a).getNextStartedActivity());
        } finally { s.stop(0); TestHub.start(); }
    }

    /**
     * Writes b as a 200 response with its exact length and closes the body.
     */
    static void reply(com.sun.net.httpserver.HttpExchange ex, byte[] b) throws java.io.IOException {
        ex.sendResponseHeaders(200, b.length);
        try (OutputStream o = ex.getResponseBody()) { o.write(b); }
    }

    @Test public void closeCodeLockDeloAndDonate() {
        Pin.save(ctx, "482915");
        // The test starts with a saved code and the phone unlocked.
        Pin.markUnlocked();
        SettingsActivity a = open();
        Screen.click(a, "Закрыть код сейчас");
        // Closing the code locks at once, starts PinActivity in unlock mode and finishes settings.
        assertFalse(Pin.isUnlocked());
        Intent pin = shadowOf(a).getNextStartedActivity();
        assertEquals(PinActivity.class.getName(), pin.getComponent().getClassName());
        assertEquals("unlock", pin.getStringExtra("mode"));
        assertTrue(a.isFinishing());

        Pin.forget(ctx);
        SettingsActivity b = open();
        Screen.click(b, "Поставить замок");
        // Without a saved code the delo lock is refused with a toast, and lock_delo stays false.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Сначала задайте код доступа"));
        assertFalse(sp.getBoolean("lock_delo", false));
        Pin.save(ctx, "482915");
        // Once a code is saved the same button sets lock_delo, and the relabelled button clears it
        // again.
        Screen.click(b, "Поставить замок");
        assertTrue(sp.getBoolean("lock_delo", false));
        Screen.click(b, "Замок стоит — снять");
        assertFalse(sp.getBoolean("lock_delo", false));

        Screen.click(b, "Поддержать");
        Intent don = shadowOf(b).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, don.getAction());
        assertEquals("https://donate-site.example/donate", don.getDataString());
    }

    @Test public void handingOverWipesEverythingAndGoesToLogin() throws Exception {
        // MailStore's private static field one is set to null by reflection before the store is
        // used, so the instance held from an earlier test is dropped.
        java.lang.reflect.Field one = MailStore.class.getDeclaredField("one");
        one.setAccessible(true);
        one.set(null, null);
        String[] me = Screen.join("Павел");
        Pin.save(ctx, "482915");
        MailStore.get(ctx).compose(me[0], "kom0002", "", "последнее письмо", "", "");
        SettingsActivity a = open();
        Screen.click(a, "Сдать дела и выйти");
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Confirming the dialog runs the hand-over.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The preferences, the saved code, the token and both mail tables all end up empty.
        assertTrue(sp.getAll().isEmpty());
        assertFalse(Pin.has(ctx));
        assertEquals("", Net.token());
        android.database.sqlite.SQLiteDatabase db = MailStore.get(ctx).getReadableDatabase();
        assertEquals(0, android.database.DatabaseUtils.queryNumEntries(db, "letters"));
        assertEquals(0, android.database.DatabaseUtils.queryNumEntries(db, "transit"));
        Intent it = shadowOf(a).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), it.getComponent().getClassName());
        // Login starts as a new task with everything above it cleared, and settings finishes.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, it.getFlags());
        assertTrue(a.isFinishing());
    }
}
