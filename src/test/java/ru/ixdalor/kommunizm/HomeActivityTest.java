/*
 * End-to-end Robolectric tests of HomeActivity against a hub reached through Net. setUp starts
 * TestHub, marks the app online and resets MailTab's static view state, so every test begins on
 * the letter list. A test plays several phones in turn: Tap.phone stores another identity, a fresh
 * HomeActivity is built, and the previous one is destroyed first. Screen text is polled with
 * Tap.until because letters arrive asynchronously. Tests that need a rank call anna(), which
 * starts a HubStub of their own and points the kommunizm.hub property at it; tearDown stops it.
 */
package ru.ixdalor.kommunizm;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.view.View;

import hub.HubStub;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    Application app;

    /**
     * The MailTab fields are statics, so without this reset a chat, filter or edit left open by
     * one test would be what the next test's activity shows.
     */
    @Before public void setUp() {
        TestHub.start();
        app = RuntimeEnvironment.getApplication();
        Tap.online(app);
        MailTab.view = MailTab.VIEW_LIST; MailTab.chatPeer = ""; MailTab.listFilter = 0; MailTab.shelf = 0;
        MailTab.editing = false; MailTab.lastSig = "";
    }

    /**
     * The reply's code and token are what every later call on behalf of this comrade needs.
     */
    static JSONObject join(String name) throws Exception {
        return new JSONObject(Net.postJson("https://hub.example/hub/auth/join", new JSONObject().put("name", name).toString()));
    }

    /**
     * Only the activity window's text is read; dialogs are separate windows, which is why they are
     * reached through OnePhone.
     */
    static String screen(ActivityController<HomeActivity> h) { return Tap.text(h.get().getWindow().getDecorView()); }

    @Test public void chatLetterReachesTheOtherPhoneAndComesBackDelivered() throws Exception {
        // The suffix gives names unique to this run, so letters and names from earlier tests on
        // the same hub do not match the assertions.
        long n = System.nanoTime() % 100000;
        JSONObject a = join("Роза " + n), b = join("Карл " + n);
        String ac = a.getString("code"), bc = b.getString("code");
        // Karl's greeting is on the hub (put there as his phone puts it); Rosa's phone fetches it on its first run
        Net.postJson("https://hub.example/hub/mail/put", new JSONObject().put("code", bc).put("token", b.getString("token"))
                .put("letters", new JSONArray().put(new JSONObject().put("id", bc + "-hi" + n).put("from", bc).put("to", ac)
                        .put("text", "Здравствуй, Роза").put("ts", MailStore.now()))).toString());

        // The first phone is the recipient's; its first run fetches the greeting, shown as a row
        // for the sender's code marked ●1.
        Tap.phone(app, ac, "Роза " + n, a.getString("token"));
        ActivityController<HomeActivity> h = Robolectric.buildActivity(HomeActivity.class).setup();
        View root = h.get().getWindow().getDecorView();
        Tap.until(() -> screen(h).contains(bc + "  ●1"));
        Tap.click(root, bc);
        assertTrue(screen(h).contains("Здравствуй, Роза"));
        Tap.truck();
        // Tap.truck is called before the reply is sent; the poll below then waits for both the
        // chat mark and the truck's report of one letter handed over.
        Tap.find(root, "реплика для").setText("Привет, Карл");
        Tap.click(root, "→");
        Tap.until(() -> screen(h).contains("Привет, Карл  ✓ ушла") && screen(h).contains("грузовик: сдано 1 письмо"));
        Tap.click(root, "← к беседам");
        // The first activity is destroyed before the stored identity changes, so only one phone's
        // activity runs at a time.
        h.pause().stop().destroy();

        // Karl's phone: its first exchange brings Rosa's letter and acknowledges it
        Tap.phone(app, bc, "Карл " + n, b.getString("token"));
        // The second phone's list shows the letter under its sender's code, and the truck reports
        // one new letter taken in.
        ActivityController<HomeActivity> h2 = Robolectric.buildActivity(HomeActivity.class).setup();
        Tap.until(() -> screen(h2).contains(ac + ": Привет, Карл"));
        Tap.until(() -> screen(h2).contains("грузовик: принято 1 новое"));
        h2.pause().stop().destroy();

        // Rosa's phone again: the hub's journal turns her letter ✓✓
        Tap.phone(app, ac, "Роза " + n, a.getString("token"));
        ActivityController<HomeActivity> h3 = Robolectric.buildActivity(HomeActivity.class).setup();
        // The third run reads the hub's journal: the list row turns ✓✓ and the truck counts one
        // letter handed over.
        Tap.until(() -> screen(h3).contains(bc + "  ✓✓") && screen(h3).contains("грузовик: вручено 1"));
        View root3 = h3.get().getWindow().getDecorView();
        Tap.click(root3, bc);
        assertTrue(screen(h3).contains("Привет, Карл  ✓✓ доехало"));

        // a long tap opens the letter; its addressee renamed there shows under the new name at once
        ((View) Tap.find(root3, "Привет, Карл").getParent()).performLongClick();
        Tap.click(root3, "✎ Переименовать");
        Tap.find(OnePhone.top(), "как его звать").setText("Карлуша");
        ((AlertDialog) OnePhone.latest()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The whole screen is the failure message, so a mismatch shows what was drawn instead.
        assertTrue(screen(h3), screen(h3).contains("КОМУ\nКарлуша\n"));

        // near by, calling himself «Карл», he stays Карлуша in the list
        LanAgent.Neigh nb = new LanAgent.Neigh(); nb.code = bc; nb.name = "Карл " + n; nb.ip = "192.0.2.7"; nb.seen = System.currentTimeMillis();
        LanAgent.book.put(nb.ip, nb);
        Tap.click(root3, "← К списку писем");
        // The saved rename wins over the name the neighbour announces, and the row is marked as
        // near by.
        assertTrue(screen(h3), screen(h3).contains("Карлуша  · рядом"));
        // The entry is removed so later tests do not see a neighbour.
        LanAgent.book.remove(nb.ip);

        // tied to a phone contact from the book behind «↩ Ответить», the open letter takes the contact's name
        Tap.click(root3, "Карлуша");
        ((View) Tap.find(root3, "Привет, Карл").getParent()).performLongClick();
        Tap.click(root3, "↩ Ответить");
        // The reply dialog is kept so it can be dismissed once the contact is tied.
        Dialog c = OnePhone.latest();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        // BookTest.Contacts is registered under the contacts authority with one contact whose name
        // matches the comrade's hub name.
        Robolectric.setupContentProvider(BookTest.Contacts.class, ContactsContract.AUTHORITY).names.add("Карл " + n);
        Tap.click(OnePhone.top(), "📖 Адресаты");
        Dialog book = OnePhone.latest();
        Tap.click(OnePhone.top(), "⟳ Обновить справочник");
        // Refreshing reads the contacts in the background; the book dialog is polled until it
        // offers the match.
        Tap.until(() -> Tap.find(book.getWindow().getDecorView(), "похож на товарища") != null);
        Tap.click(book.getWindow().getDecorView(), "Карл " + n);
        Tap.click(OnePhone.top(), "Да, это он");
        book.dismiss(); c.dismiss();
        // Once both dialogs are closed, the open letter's addressee line takes the contact's name.
        Tap.until(() -> screen(h3).contains("КОМУ\nКарл " + n + "\n"));
        // The stored book is cleared and reloaded so the tie made here does not carry into later
        // tests.
        app.getSharedPreferences("kommunizm", 0).edit().remove("book").commit(); Book.load(h3.get());   // Book keeps it in a static
    }

    HubStub own;   // a stand-in of a test's own, started with ranks

    /**
     * own is set only by anna(); TestHub is started again after the stop.
     */
    @After public void tearDown() { if (own != null) { own.stop(); TestHub.start(); } }

    /**
     * Анна (kom0001, granted this rank at the start of a stand-in of their own) and Борис, both joined;
     * this phone is Анна's, online, with the microphone allowed and MediaPlayers kept in players.
     */
    JSONObject[] anna(String rank, List<MediaPlayer> players) throws Exception {
        // Port 0 lets the system pick a free port; the rank is granted to kom0001, which the
        // Javadoc above expects the first joined comrade to get.
        own = HubStub.start(0, "kom0001=" + rank);
        System.setProperty("kommunizm.hub", "http://127.0.0.1:" + own.port());
        JSONObject a = join("Анна"), b = join("Борис");
        Tap.phone(app, a.getString("code"), "Анна", a.getString("token"));
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Every shadow MediaPlayer reports a 3000 ms clip with no preparation delay, so playback
        // starts as soon as it is asked.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // Each player the app creates is collected, which lets tests find the one that started and
        // count plays.
        ShadowMediaPlayer.setCreateListener((mp, sh) -> players.add(mp));
        return new JSONObject[]{a, b};
    }

    /** Анна, who knows her rank from her party card, writes Борису from «Сумка»: the compose dialog. */
    static View compose(ActivityController<HomeActivity> h, String rank, String to) throws Exception {
        // The rank is awaited on the party card before the compose dialog is opened from «Сумка».
        PtbiletActivity card = Robolectric.buildActivity(PtbiletActivity.class).setup().get();
        Tap.until(() -> Screen.text(card).contains("Ступень: " + rank));
        Tap.click(h.get().getWindow().getDecorView(), "Сумка");
        Tap.click(h.get().getWindow().getDecorView(), "✍ Написать письмо");
        Tap.find(OnePhone.top(), "кому").setText(to);
        return OnePhone.top();
    }

    /** «В ящик», and the truck takes the letter to the hub; then the phone is Борис's, his list open. */
    ActivityController<HomeActivity> sendToBoris(ActivityController<HomeActivity> h, JSONObject b) throws Exception {
        Tap.truck();
        ((AlertDialog) OnePhone.latest()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Tap.until(() -> screen(h).contains("грузовик: сдано 1 письмо"));
        h.pause().stop().destroy();
        Tap.phone(app, b.getString("code"), "Борис", b.getString("token"));
        // Борис's activity is returned freshly set up; his list then fills in asynchronously.
        return Robolectric.buildActivity(HomeActivity.class).setup();
    }

    @Test public void etherClipGoesThroughTheHub() throws Exception {
        List<MediaPlayer> players = new CopyOnWriteArrayList<>();
        JSONObject[] ab = anna("Товарищ", players);
        // The flag is cleared before the activity is built.
        MailTab.etherAutoBusy = false;
        ActivityController<HomeActivity> h = Robolectric.buildActivity(HomeActivity.class).setup();
        Tap.click(h.get().getWindow().getDecorView(), "Эфир");
        View ptt = Tap.find(h.get().getWindow().getDecorView(), "ГОВОРИТЬ");
        // Pressing ГОВОРИТЬ starts the recording; the clip is then written to the file the
        // recording goes to, and the button is held 1100 ms, over a second.
        ptt.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        Files.write(new File(app.getCacheDir(), "ether.m4a").toPath(), LanAgentTest.clip(3));
        Thread.sleep(1100);
        // Tap.truck is called before the button is released.
        Tap.truck();
        ptt.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        Tap.until(() -> screen(h).contains("грузовик: сдано 1 письмо"));
        h.pause().stop().destroy();

        // Борис, on the hub alone, hears it in «Эфир» by itself
        LanAgent.stop();
        Tap.phone(app, ab[1].getString("code"), "Борис", ab[1].getString("token"));
        ActivityController<HomeActivity> h2 = Robolectric.buildActivity(HomeActivity.class).setup();
        Tap.click(h2.get().getWindow().getDecorView(), "Эфир");
        // Opening «Эфир» plays the clip by itself: exactly one player, in the started state.
        Tap.until(() -> players.size() == 1 && shadowOf(players.get(0)).getState() == ShadowMediaPlayer.State.STARTED);
        // The bytes handed to the player match what was recorded.
        assertArrayEquals(LanAgentTest.clip(3), Files.readAllBytes(new File(app.getCacheDir(), "etherplay.m4a").toPath()));
    }

    @Test public void partyMemberSendsAVoiceLetter() throws Exception {
        List<MediaPlayer> players = new CopyOnWriteArrayList<>();
        JSONObject[] ab = anna("Партиец", players);
        ActivityController<HomeActivity> h = Robolectric.buildActivity(HomeActivity.class).setup();
        View d = compose(h, "Партиец", ab[1].getString("code"));
        // The first tap starts the voice recording, the second stops it after the clip file is
        // written.
        Tap.click(d, "ГОЛОС");
        Files.write(new File(app.getCacheDir(), "rec.m4a").toPath(), LanAgentTest.clip(4));
        Tap.click(d, "ГОЛОС");
        // The 1200-byte clip shows as 1 КБ: 1200 / 1024 is about 1.17, shown whole.
        assertTrue(Tap.text(d), Tap.text(d).contains("вложение: голос · 1 КБ"));
        ActivityController<HomeActivity> h2 = sendToBoris(h, ab[1]);

        String ac = ab[0].getString("code");
        // A voice letter's list preview reads голосовое.
        Tap.until(() -> screen(h2).contains(ac + ": голосовое"));
        Tap.click(h2.get().getWindow().getDecorView(), ac);
        Tap.click(h2.get().getWindow().getDecorView(), "▶ ГОЛОС");
        // The newest player is the one ▶ ГОЛОС started.
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(players.size() - 1)).getState());
        assertArrayEquals(LanAgentTest.clip(4), Files.readAllBytes(new File(app.getCacheDir(), "voice.m4a").toPath()));
    }

    @Test public void politburoMemberSendsAPhotoLetter() throws Exception {
        JSONObject[] ab = anna("Член Политбюро", new ArrayList<>());
        ActivityController<HomeActivity> h = Robolectric.buildActivity(HomeActivity.class).setup();
        View d = compose(h, "Член Политбюро", ab[1].getString("code"));
        Tap.find(d, "текст письма").setText("Вот наше село");
        Tap.click(d, "📷 Фото");
        // «📷 Фото» starts a picker for a result; the test answers it below instead of a gallery.
        Intent pick = shadowOf(h.get()).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        int[] px = new int[300 * 200];
        // i % 300 is the x coordinate: columns 0 to 149 get one colour and 150 to 299 another, so
        // the picture is 300 by 200 with two halves.
        for (int i = 0; i < px.length; i++) px[i] = i % 300 < 150 ? 0xFFD0202A : 0xFF2040C0;
        File f = new File(app.getCacheDir(), "village.png");
        try (FileOutputStream o = new FileOutputStream(f)) {
            Bitmap.createBitmap(px, 300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        // The picked file's Uri comes back as a successful result, and a toast confirms the photo
        // is attached.
        shadowOf(h.get()).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("фото приложено"));
        ActivityController<HomeActivity> h2 = sendToBoris(h, ab[1]);

        String ac = ab[0].getString("code");
        Tap.until(() -> screen(h2).contains(ac + ": Вот наше село"));
        Tap.click(h2.get().getWindow().getDecorView(), ac);
        // Screen.image finds the picture in the row that holds the letter's text.
        ImageView iv = Screen.image((View) Tap.find(h2.get().getWindow().getDecorView(), "Вот наше село").getParent());
        Bitmap shown = ((BitmapDrawable) iv.getDrawable()).getBitmap();
        // The shown bitmap keeps the picked size, 300 by 200.
        assertEquals(300, shown.getWidth());
        assertEquals(200, shown.getHeight());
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
        // This phone belongs to the third comrade, the courier.
        Tap.phone(app, c.getString("code"), "Курьер " + n, c.getString("token"));
        // lock_delo with the saved PIN 4827 makes «Личное» ask for a code.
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
        // Filling the bag for the village takes the waiting letter: took 1, handed 0, carrying 1.
        Tap.until(() -> screen(h).contains("взял 1 · передал 0 · везу сейчас 1"));
        assertTrue(screen(h).contains("Фёдор, жди к обеду"));
        Tap.click(root, "✓ Вручить");
        // Handing it over moves the counters to handed 1, carrying 0.
        Tap.until(() -> screen(h).contains("взял 1 · передал 1 · везу сейчас 0"));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("вручено 1 письмо"));
        // The sender's journal records both the bag pickup and the acknowledgement.
        String j = Net.getUrl("https://hub.example/hub/mail/journal?code=" + xc + "&token=" + x.getString("token"));
        assertTrue(j, j.contains("\"action\":\"bag\"") && j.contains("\"action\":\"ack\""));

        // «Личное» is locked: a wrong PIN keeps it shut, the right one opens it
        Tap.click(root, "Личное");
        // Tapping the locked tab opens a PIN dialog; the wrong code 1111 leaves the tab shut with
        // a toast.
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
        // Opened with 4827, the tab shows the steps line still counting and asks for
        // ACTIVITY_RECOGNITION.
        assertTrue(screen(h).contains("ШАГИ ЗА СЕГОДНЯ\nещё считаю…"));
        assertEquals(Manifest.permission.ACTIVITY_RECOGNITION,
                shadowOf(h.get()).getLastRequestedPermission().requestedPermissions[0]);

        // the QR card reads back as the comrade's code and name
        ImageView iv = (ImageView) ((ViewGroup) Tap.find(root, "МОЙ КРАСНЫЙ КОД").getParent()).getChildAt(1);
        Bitmap qr = ((BitmapDrawable) iv.getDrawable()).getBitmap();
        byte[] luma = new byte[qr.getWidth() * qr.getHeight()];
        // Index i maps to x = i % width and y = i / width; the low byte of each pixel, its blue
        // channel, serves as brightness for the decoder.
        for (int i = 0; i < luma.length; i++) luma[i] = (byte) (qr.getPixel(i % qr.getWidth(), i / qr.getWidth()) & 0xFF);
        // The card encodes the code and the name joined by a bar.
        assertEquals(c.getString("code") + "|Курьер " + n,
                new String(QrScan.decode(luma, qr.getWidth(), qr.getHeight(), false).data, StandardCharsets.UTF_8));

        // with the permission and a step counter, today's steps show on the next tick
        shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION);
        SensorManager sm = app.getSystemService(SensorManager.class);
        Sensor s = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);
        shadowOf(sm).addSensor(s);
        // lst is cleared first so the poll sees the listener registered now that the permission
        // and the sensor exist.
        StepAgent.lst = null;
        Tap.until(() -> shadowOf(sm).hasListener(StepAgent.lst));
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(s, new float[]{1000}).build());
        // Readings of 1000 and then 1250 show as 250 steps today, the rise since the first
        // reading.
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(s, new float[]{1250}).build());
        Tap.until(() -> screen(h).contains("ШАГИ ЗА СЕГОДНЯ\n250"));
        Tap.click(root, "★ Партбилет");
        // «★ Партбилет» starts PtbiletActivity.
        assertEquals(PtbiletActivity.class.getName(), shadowOf(h.get()).getNextStartedActivity().getComponent().getClassName());
    }
}
