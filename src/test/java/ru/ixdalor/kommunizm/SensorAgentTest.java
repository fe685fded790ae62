/*
 * Checks that SensorAgent's crash catcher records an uncaught exception, and that the next report
 * sends that crash to the hub before the regular report. A local HttpServer at /hub/sensor
 * collects the request bodies, and the kommunizm.hub property points the app at it. The finally
 * block restores the default exception handler and the property, and stops the server.
 */
package ru.ixdalor.kommunizm;

import android.app.Application;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SensorAgentTest {
    /** The crash the last run left goes to the hub before the report, as one JSON string with no raw control characters. */
    @Test public void lastCrashGoesFirstAsPlainJson() throws Exception {
        List<String> got = new CopyOnWriteArrayList<>();
        HttpServer h = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        h.createContext("/hub/sensor", ex -> {
            // A CopyOnWriteArrayList, because the server's handler thread adds entries while the
            // test thread reads them.
            got.add(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // A content length of 2 matches the "{}" body.
            ex.sendResponseHeaders(200, 2); ex.getResponseBody().write("{}".getBytes()); ex.close();
        });
        h.start();
        String hub = System.getProperty("kommunizm.hub", "");
        Thread.UncaughtExceptionHandler was = Thread.getDefaultUncaughtExceptionHandler();
        System.setProperty("kommunizm.hub", "http://127.0.0.1:" + h.getAddress().getPort());
        try {
            Application app = RuntimeEnvironment.getApplication();
            app.getSharedPreferences("kommunizm", 0).edit().putString("code", "kom0042").commit();
            SensorAgent.installCrashCatcher(app);
            // The message contains double quotes, to check that they cannot break the JSON sent.
            Thread t = new Thread(() -> { throw new IllegalStateException("сбой \"в\" пути"); });
            t.start(); t.join();
            SensorAgent.last.set(0);
            SensorAgent.kick(app);
            Tap.until(() -> got.size() == 2);
        } finally { Thread.setDefaultUncaughtExceptionHandler(was); System.setProperty("kommunizm.hub", hub); h.stop(0); }
        // No control character may appear in the raw body, so the stack trace's line breaks must
        // have been replaced.
        assertFalse(got.get(0), got.get(0).matches("(?s).*\\p{Cntrl}.*"));
        String data = new JSONObject(got.get(0)).getString("data");
        // The double quotes arrive as single quotes, and the first stack frame follows after " |
        // ".
        assertTrue(data, data.startsWith("КРАШ: java.lang.IllegalStateException: сбой 'в' пути |  at ru.ixdalor.kommunizm.SensorAgentTest"));
        assertTrue(got.get(1), new JSONObject(got.get(1)).getString("data").startsWith("на линии"));
    }
}
