/*
 * Drives PinActivity through Robolectric by touching its digit keys, then checks the result in
 * three places: the test hub's account record, the shared preferences and Pin's static state.
 * Every test starts locked, because setUp calls Pin.lock. Steps that wait on the hub are awaited
 * with Tap.until. The tests cover setting a code with a recovery question and then unlocking, the
 * lockout after five wrong codes, and setting a code while the hub cannot be reached.
 */
package ru.ixdalor.kommunizm;

import android.widget.EditText;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PinActivityTest {
    Context ctx;
    SharedPreferences sp;

    /**
     * Pin.lock clears any unlocked state an earlier test left, so each test starts from a locked
     * phone.
     */
    @Before public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        sp = ctx.getSharedPreferences("kommunizm", Context.MODE_PRIVATE);
        Pin.lock();
    }

    /**
     * Builds and shows the activity with the mode as an intent extra; the tests pass "set" and
     * "unlock".
     */
    PinActivity open(String mode) {
        return Robolectric.buildActivity(PinActivity.class, new Intent().putExtra("mode", mode)).setup().get();
    }

    /**
     * The keys react to touches rather than clicks, so each digit is sent as a down/up pair to the
     * view whose text is that digit.
     */
    static void type(PinActivity a, String digits) {
        for (char c : digits.toCharArray()) Screen.touch(Tap.find(a.getWindow().getDecorView(), String.valueOf(c)));
    }

    @Test public void setsCodeOnHubThenUnlocksWithNewToken() throws Exception {
        String[] me = Screen.join("Павел");
        PinActivity a = open("set");
        type(a, "123456");
        Screen.click(a, "ДАЛЕЕ");
        // The first code is refused: the screen shows the reason Pin.why gives for 123456, and the
        // flow asks for a code again.
        assertTrue(Screen.text(a).contains(Pin.why("123456")));

        // The accepted code comes with a recovery question and answer, typed into fields found by
        // their hints.
        type(a, "482915");
        ((EditText) Tap.find(a.getWindow().getDecorView(), "например")).setText("кличка первой собаки");
        ((EditText) Tap.find(a.getWindow().getDecorView(), "ваш ответ")).setText("Шарик");
        Screen.click(a, "ДАЛЕЕ");
        assertTrue(Screen.text(a).contains("Повторите код"));
        type(a, "482915");                                     // the repeat goes by itself
        // The code is saved to the hub asynchronously, and the screen switches to the unlock
        // prompt only once that has finished.
        Tap.until(() -> Screen.text(a).contains("Введите свой код"));
        assertEquals("Код задан", ShadowToast.getTextOfLatestToast());
        Object acc = Screen.account(me[0]);
        assertEquals("482915", Screen.peek(acc, "pin"));
        assertEquals("кличка первой собаки", Screen.peek(acc, "question"));
        assertEquals("Шарик", Screen.peek(acc, "answer"));
        String tok = sp.getString("token", "");
        // Setting the code replaces the token from joining with a new one.
        assertNotEquals(me[1], tok);
        assertTrue(Pin.has(ctx));
        assertFalse(Pin.isUnlocked());

        PinActivity u = open("unlock");
        type(u, "482915");
        // A correct code finishes the activity and starts HomeActivity; unlocking also brings a
        // fresh token that Net and the preferences must both hold.
        Tap.until(u::isFinishing);
        assertEquals(HomeActivity.class.getName(), shadowOf(u).getNextStartedActivity().getComponent().getClassName());
        assertTrue(Pin.isUnlocked());
        assertNotEquals(tok, sp.getString("token", ""));
        assertEquals(sp.getString("token", ""), Net.token());
    }

    @Test public void fiveWrongCodesLockForFifteenMinutes() throws Exception {
        Pin.save(ctx, "482915");
        PinActivity a = open("unlock");
        for (int i = 1; i <= 5; i++) {
            type(a, "000000");
            // After each wrong code the six dots go back to empty, which shows the attempt has
            // been handled.
            Tap.until(() -> Screen.text(a).contains("○ ○ ○ ○ ○ ○"));
        }
        assertTrue(Screen.text(a).contains("Слишком много неверных кодов. Попробуйте через 15:00"));
        type(a, "482915");                                     // the right code waits out the lock too
        Tap.until(() -> Screen.text(a).contains("○ ○ ○ ○ ○ ○"));
        // The lock is still running, now under 15 minutes, so the correct code was not let
        // through.
        assertTrue(Screen.text(a).contains("Попробуйте через 14:"));
        assertFalse(Pin.isUnlocked());
        assertNull(shadowOf(a).getNextStartedActivity());
        // The lock outlives the activity: a newly opened unlock screen shows it at once.
        assertTrue(Screen.text(open("unlock")).contains("Слишком много неверных кодов"));
    }

    @Test public void silentHubKeepsCodeOnPhoneOnly() throws Exception {
        Screen.join("Вера");
        int closed;
        // Binding port 0 and closing the socket leaves a local port with no listener, so hub
        // requests fail quickly.
        try (ServerSocket s = new ServerSocket(0)) { closed = s.getLocalPort(); }
        // kommunizm.hub redirects the hub address; TestHub.start in the finally block restores it
        // for the tests that follow.
        System.setProperty("kommunizm.hub", "http://127.0.0.1:" + closed);
        try {
            PinActivity a = open("set");
            type(a, "739251");
            Screen.click(a, "ДАЛЕЕ");
            type(a, "739251");
            // Without the hub the code is still saved on the phone and the phone counts as
            // unlocked; the screen reports the missing link and goes back to its first step.
            Tap.until(() -> Screen.text(a).contains("Связи с пультом нет"));
            assertTrue(Screen.text(a).contains("Задайте свой код"));
            assertTrue(Pin.has(ctx));
            assertTrue(Pin.isUnlocked());
            assertTrue(Pin.check(ctx, "739251").ok);
        } finally { TestHub.start(); }
    }
}
