/*
 * Checks under Robolectric which screen the splash activity starts for each step of login state:
 * no saved code, a saved code, a saved PIN that is still locked, and then an unlocked PIN. Each
 * route() call builds a fresh activity over the same shared preferences and Pin state, so every
 * step builds on the one before and the order matters.
 */
package ru.ixdalor.kommunizm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    SharedPreferences sp;

    @Before public void setUp() {
        sp = RuntimeEnvironment.getApplication().getSharedPreferences("kommunizm", Context.MODE_PRIVATE);
        Pin.lock();
    }

    Intent route() {
        SplashActivity a = Robolectric.buildActivity(SplashActivity.class).setup().get();
        return shadowOf(a).getNextStartedActivity();
    }

    @Test public void routesByCodeAndPin() {
        assertEquals(LoginActivity.class.getName(), route().getComponent().getClassName());

        // commit() writes before it returns, so the next activity built already reads the code.
        sp.edit().putString("code", "kom0001").commit();
        assertEquals(HomeActivity.class.getName(), route().getComponent().getClassName());

        Pin.save(RuntimeEnvironment.getApplication(), "4827");
        Intent it = route();
        assertEquals(PinActivity.class.getName(), it.getComponent().getClassName());
        assertEquals("unlock", it.getStringExtra("mode"));

        Pin.markUnlocked();
        assertEquals(HomeActivity.class.getName(), route().getComponent().getClassName());
    }
}
