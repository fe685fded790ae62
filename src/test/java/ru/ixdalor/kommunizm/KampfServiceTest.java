/*
 * Robolectric test of duty: the SettingsActivity button that stops and starts KampfService, what
 * the running service brings up, and whether a boot broadcast starts it again depending on
 * duty_on. phone() prepares a stored code and name, grants the radio permissions, stops LanAgent
 * and waits for its port, then uses reflection to set BleAgent's and WdAgent's static running and
 * state back to off.
 */
package ru.ixdalor.kommunizm;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class KampfServiceTest {
    /** A phone with a code and the radio permissions; the agents are off, as on a fresh start of the app. */
    static Application phone() throws Exception {
        TestHub.start();
        Application app = RuntimeEnvironment.getApplication();
        // The code stored here is what the service's LAN agent later answers /ping with.
        app.getSharedPreferences("kommunizm", 0).edit().putString("code", "kom0001").putString("name", "Павел").commit();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE,
                Manifest.permission.NEARBY_WIFI_DEVICES);
        LanAgent.stop();
        portFree();
        // The fields are static, so set(null, …) changes them for the whole process; setAccessible
        // opens them to the test.
        for (Class<?> c : new Class<?>[]{BleAgent.class, WdAgent.class}) {
            Field f = c.getDeclaredField("running"); f.setAccessible(true); f.set(null, false);
            f = c.getDeclaredField("state"); f.setAccessible(true); f.set(null, "выкл");
        }
        return app;
    }

    /** Waits until the agent's port can be bound again: a listener closed under a blocked accept() lets go late. */
    static void portFree() throws InterruptedException {
        // Up to 50 tries 100 ms apart, about 5 s, after which it returns even if the port is still
        // busy.
        for (int i = 0; i < 50; i++) {
            // Binding succeeds only when the port is free; try-with-resources closes the probe
            // socket at once so the agent can bind it next.
            try (ServerSocket s = new ServerSocket(LanAgent.PORT)) { return; } catch (IOException busy) { Thread.sleep(100); }
        }
    }

    @Test public void dutyOffOnAndAfterBoot() throws Exception {
        Application app = phone();
        SharedPreferences sp = app.getSharedPreferences("kommunizm", 0);
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // With no duty_on stored, the button already offers to stop duty, so duty starts out on.
        assertEquals("Снять дежурство", s.dutyBtn.getText().toString());
        s.dutyBtn.performClick();
        // Stopping duty stops KampfService and flips the button to offer taking duty up again.
        assertEquals(KampfService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(s.dutyTx.getText().toString().startsWith("Дежурство снято"));
        assertEquals("Заступить на дежурство", s.dutyBtn.getText().toString());

        s.dutyBtn.performClick();
        Intent it = shadowOf(app).getNextStartedService();
        assertEquals(KampfService.class.getName(), it.getComponent().getClassName());
        assertTrue(s.dutyTx.getText().toString().startsWith("Дежурство несётся"));
        // The service is built from the very intent the button started and given one start
        // command, flags 0 and start id 1.
        ServiceController<KampfService> svc = Robolectric.buildService(KampfService.class, it).create().startCommand(0, 1);
        // Starting puts the service in the foreground with a notification.
        assertNotNull(shadowOf(svc.get()).getLastForegroundNotification());
        // The running service's LAN agent answers /ping on its port with this phone's code.
        assertTrue(Net.getUrl("http://127.0.0.1:" + LanAgent.PORT + "/ping").contains("kom0001"));
        // BleAgent reports ищу and WdAgent's line starts with повозка ищет, so both were started
        // from off.
        assertEquals("ищу", BleAgent.statusLine());
        assertTrue(WdAgent.statusLine(), WdAgent.statusLine().startsWith("повозка ищет"));
        svc.destroy();

        // A boot broadcast starts KampfService again while duty_on is not false; idling delivers
        // it to the receiver.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        assertEquals(KampfService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // With duty_on false, the same broadcast starts no service.
        sp.edit().putBoolean("duty_on", false).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(app).getNextStartedService());
    }
}
