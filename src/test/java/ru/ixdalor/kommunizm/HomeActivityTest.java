package ru.ixdalor.kommunizm;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    Application app;

    @Before public void setUp() {
        TestHub.start();
        app = RuntimeEnvironment.getApplication();
        Tap.online(app);
        MailTab.view = MailTab.VIEW_LIST; MailTab.chatPeer = ""; MailTab.listFilter = 0; MailTab.shelf = 0;
        MailTab.editing = false; MailTab.lastSig = "";
    }

    static JSONObject join(String name) throws Exception {
        return new JSONObject(Net.postJson("https://hub.example/hub/auth/join", new JSONObject().put("name", name).toString()));
    }

    static String screen(ActivityController<HomeActivity> h) { return Tap.text(h.get().getWindow().getDecorView()); }

    @Test public void chatLetterReachesTheOtherPhoneAndComesBackDelivered() throws Exception {
        long n = System.nanoTime() % 100000;
        JSONObject a = join("Роза " + n), b = join("Карл " + n);
        String ac = a.getString("code"), bc = b.getString("code");
        // Karl's greeting is on the hub (put there as his phone puts it); Rosa's phone fetches it on its first run
        Net.postJson("https://hub.example/hub/mail/put", new JSONObject().put("code", bc).put("token", b.getString("token"))
                .put("letters", new JSONArray().put(new JSONObject().put("id", bc + "-hi" + n).put("from", bc).put("to", ac)
                        .put("text", "Здравствуй, Роза").put("ts", MailStore.now()))).toString());

        Tap.phone(app, ac, "Роза " + n, a.getString("token"));
        ActivityController<HomeActivity> h = Robolectric.buildActivity(HomeActivity.class).setup();
        View root = h.get().getWindow().getDecorView();
        Tap.until(() -> screen(h).contains(bc + "  ●1"));
        Tap.click(root, bc);
        assertTrue(screen(h).contains("Здравствуй, Роза"));
        Tap.truck();
        Tap.find(root, "реплика для").setText("Привет, Карл");
        Tap.click(root, "→");
        Tap.until(() -> screen(h).contains("Привет, Карл  ✓ ушла") && screen(h).contains("грузовик: сдано 1 письмо"));
        Tap.click(root, "← к беседам");
        h.pause().stop().destroy();

        // Karl's phone: its first exchange brings Rosa's letter and acknowledges it
        Tap.phone(app, bc, "Карл " + n, b.getString("token"));
        ActivityController<HomeActivity> h2 = Robolectric.buildActivity(HomeActivity.class).setup();
        Tap.until(() -> screen(h2).contains(ac + ": Привет, Карл"));
        Tap.until(() -> screen(h2).contains("грузовик: принято 1 новое"));
        h2.pause().stop().destroy();

        // Rosa's phone again: the hub's journal turns her letter ✓✓
        Tap.phone(app, ac, "Роза " + n, a.getString("token"));
        ActivityController<HomeActivity> h3 = Robolectric.buildActivity(HomeActivity.class).setup();
        Tap.until(() -> screen(h3).contains(bc + "  ✓✓") && screen(h3).contains("грузовик: вручено 1"));
        Tap.click(h3.get().getWindow().getDecorView(), bc);
        assertTrue(screen(h3).contains("Привет, Карл  ✓✓ доехало"));
    }

    @Test public void etherBagAndPersonalTabs() throws Exception {
        long n = System.nanoTime() % 100000;
        JSONObject x = join("Вера " + n), y = join("Фёдор " + n), c = join("Курьер " + n);
        String xc = x.getString("code");
        // Vera's letter for Fyodor waits on the hub for whoever goes to his village
        Net.postJson("https://hub.example/hub/mail/put", new JSONObject().put("code", xc).put("token", x.getString("token"))
                .put("letters", new JSONArray().put(new JSONObject().put("id", xc + "-v" + n).put("from", xc)
                        .put("to", y.getString("code")).put("place", "село Ивановка").put("text", "Фёдор, жди к обеду")
                        .put("ts", MailStore.now()))).toString());
        Tap.phone(app, c.getString("code"), "Курьер " + n, c.getString("token"));
        app.getSharedPreferences("kommunizm", 0).edit().putBoolean("lock_delo", true).commit();
        Pin.save(app, "4827");
        ActivityController<HomeActivity> h = Robolectric.buildActivity(HomeActivity.class).setup();
        View root = h.get().getWindow().getDecorView();

        Tap.click(root, "Эфир");
        assertTrue(screen(h).contains("ЭФИР · ОБЩИЙ КАНАЛ · РАЦИЯ"));

        // the courier takes the bag for his route and hands it over
        Tap.click(root, "Сумка");
        assertTrue(screen(h).contains("Входящих пока нет"));
        Tap.click(root, "🎒");
        Tap.find(root, "куда едете").setText("село Ивановка");
        Tap.click(root, "🎒 Набрать сумку");
        Tap.until(() -> screen(h).contains("взял 1 · передал 0 · везу сейчас 1"));
        assertTrue(screen(h).contains("Фёдор, жди к обеду"));
        Tap.click(root, "✓ Вручить");
        Tap.until(() -> screen(h).contains("взял 1 · передал 1 · везу сейчас 0"));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("вручено 1 письмо"));
        String j = Net.getUrl("https://hub.example/hub/mail/journal?code=" + xc + "&token=" + x.getString("token"));
        assertTrue(j, j.contains("\"action\":\"bag\"") && j.contains("\"action\":\"ack\""));

        // «Личное» is locked: a wrong PIN keeps it shut, the right one opens it
        Tap.click(root, "Личное");
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        Tap.find(d.getWindow().getDecorView(), "код доступа").setText("1111");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Код неверный"));
        assertFalse(screen(h).contains("МОЙ КРАСНЫЙ КОД"));
        Tap.click(root, "Личное");
        d = (AlertDialog) ShadowDialog.getLatestDialog();
        Tap.find(d.getWindow().getDecorView(), "код доступа").setText("4827");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(screen(h).contains("ШАГИ ЗА СЕГОДНЯ\nещё считаю…"));
        assertEquals(Manifest.permission.ACTIVITY_RECOGNITION,
                shadowOf(h.get()).getLastRequestedPermission().requestedPermissions[0]);

        // the QR card reads back as the comrade's code and name
        ImageView iv = (ImageView) ((ViewGroup) Tap.find(root, "МОЙ КРАСНЫЙ КОД").getParent()).getChildAt(1);
        Bitmap qr = ((BitmapDrawable) iv.getDrawable()).getBitmap();
        byte[] luma = new byte[qr.getWidth() * qr.getHeight()];
        for (int i = 0; i < luma.length; i++) luma[i] = (byte) (qr.getPixel(i % qr.getWidth(), i / qr.getWidth()) & 0xFF);
        assertEquals(c.getString("code") + "|Курьер " + n,
                new String(QrScan.decode(luma, qr.getWidth(), qr.getHeight(), false).data, StandardCharsets.UTF_8));

        // with the permission and a step counter, today's steps show on the next tick
        shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION);
        SensorManager sm = app.getSystemService(SensorManager.class);
        Sensor s = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);
        shadowOf(sm).addSensor(s);
        StepAgent.lst = null;
        Tap.until(() -> shadowOf(sm).hasListener(StepAgent.lst));
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(s, new float[]{1000}).build());
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(s, new float[]{1250}).build());
        Tap.until(() -> screen(h).contains("ШАГИ ЗА СЕГОДНЯ\n250"));
        Tap.click(root, "★ Партбилет");
        assertEquals(PtbiletActivity.class.getName(), shadowOf(h.get()).getNextStartedActivity().getComponent().getClassName());
    }
}
