package ru.ixdalor.kommunizm;

import android.Manifest;
import android.media.MediaPlayer;
import android.view.MotionEvent;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.ixdalor.kommunizm.OnePhone.*;
import static ru.ixdalor.kommunizm.Tap.click;
import static ru.ixdalor.kommunizm.Tap.find;
import static ru.ixdalor.kommunizm.Tap.until;

/**
 * LanAgent between two phones. Only one LanAgent can hold port 47654 in a JVM, so this phone runs the app's
 * agent and the neighbour is played from 127.0.0.2: datagrams and raw /mail/exchange calls carrying the JSON
 * LanAgent sends, and, for the exchanges this phone starts, a small responder answering as handleExchange does.
 */
@RunWith(RobolectricTestRunner.class)
public class LanAgentTest {
    static final String NEIGH = "127.0.0.2";

    @After public void tearDown() { LanAgent.stop(); }

    /** /ping answers with this phone's name: the port is this agent's, not another ЦК process's on the host. */
    static void agentIs(String name) throws Exception {
        assertEquals(name, new JSONObject(String.valueOf(Net.getUrl("http://127.0.0.1:" + LanAgent.PORT + "/ping"))).optString("name"));
    }

    /** The neighbour's UDP socket, on the agent's port at its own loopback address. */
    static DatagramSocket neighbourUdp() throws Exception {
        DatagramSocket s = new DatagramSocket(null);
        s.setReuseAddress(true);
        s.bind(new InetSocketAddress(NEIGH, LanAgent.PORT));
        s.setSoTimeout(5000);
        return s;
    }

    static void send(DatagramSocket s, String msg) throws Exception {
        byte[] b = msg.getBytes(StandardCharsets.UTF_8);
        s.send(new DatagramPacket(b, b.length, InetAddress.getByName("127.0.0.1"), LanAgent.PORT));
    }

    static JSONObject letter(String from, String to, String kind, String text, String place, String attach) {
        MailStore.Letter l = new MailStore.Letter();
        l.id = MailStore.newId(from); l.from = from; l.to = to; l.kind = kind; l.text = text; l.place = place;
        l.attach = attach; l.ts = MailStore.now();
        return l.json();
    }

    /** The neighbour starts an exchange with this phone, as LanAgent.exchangeWith would. */
    static JSONObject exchange(String code, String route, JSONArray letters, JSONArray readIds) throws Exception {
        JSONObject rq = new JSONObject().put("code", code).put("route", route).put("letters", letters).put("read_ids", readIds);
        return new JSONObject(post(NEIGH, "/mail/exchange", rq.toString()));
    }

    /** A POST to this phone's agent from the device at the address from; the reply's body. */
    static String post(String from, String path, String json) throws Exception {
        try (Socket c = new Socket()) {
            c.bind(new InetSocketAddress(from, 0));
            c.connect(new InetSocketAddress("127.0.0.1", LanAgent.PORT));
            byte[] b = json.getBytes(StandardCharsets.UTF_8);
            c.getOutputStream().write(("POST " + path + " HTTP/1.0\r\nContent-Length: " + b.length + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            c.getOutputStream().write(b);
            String r = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            return r.substring(r.indexOf("\r\n\r\n") + 4);
        }
    }

    /**
     * The neighbour at NEIGH:47654 answering this phone's exchanges as handleExchange does: it takes the letters
     * to it and gives back `give`; each request lands in `got`. The agent must be stopped first (same port).
     */
    static ServerSocket responder(String code, JSONArray give, List<JSONObject> got) throws Exception {
        KampfServiceTest.portFree();
        ServerSocket ss = new ServerSocket();
        ss.setReuseAddress(true);
        ss.bind(new InetSocketAddress(NEIGH, LanAgent.PORT));
        new Thread(() -> {
            while (!ss.isClosed()) try (Socket c = ss.accept()) {
                InputStream in = c.getInputStream();
                StringBuilder head = new StringBuilder();
                while (!head.toString().endsWith("\r\n\r\n")) head.append((char) in.read());
                int n = Integer.parseInt(head.toString().replaceAll("(?s).*Content-Length: (\\d+).*", "$1"));
                JSONObject rq = new JSONObject(new String(in.readNBytes(n), StandardCharsets.UTF_8));
                got.add(rq);
                JSONArray took = new JSONArray(), ls = rq.getJSONArray("letters");
                for (int i = 0; i < ls.length(); i++)
                    if (ls.getJSONObject(i).getString("to").matches(code + "|ether")) took.put(ls.getJSONObject(i).getString("id"));
                JSONObject r = new JSONObject().put("ok", true).put("took_ids", took).put("letters", give);
                c.getOutputStream().write(("HTTP/1.0 200 OK\r\n\r\n" + r).getBytes(StandardCharsets.UTF_8));
            } catch (Exception ignored) {}
        }).start();
        return ss;
    }

    static JSONArray ids(JSONArray letters) {
        JSONArray r = new JSONArray();
        for (int i = 0; i < letters.length(); i++) r.put(letters.optJSONObject(i).optString("id"));
        return r;
    }

    @Test public void neighboursFindEachOtherSwapLettersAndMarks() throws Exception {
        TestHub.start();
        JSONObject me = HomeActivityTest.join("Павел Сетевой"), vera = HomeActivityTest.join("Вера Соседкина");
        be(me, "");
        String ca = me.getString("code"), cb = vera.getString("code");
        HomeActivity a = home();
        MailStore ms = MailStore.get(a);
        MailStore.Letter toB = ms.compose(ca, cb, "", "Вере в руки", "", "");
        MailStore.Letter toVillage = ms.compose(ca, "kom0777", "село Ивановка", "в Ивановку", "", "");

        // discovery: KOM? is answered with KOM!, a KOM! makes a neighbour
        try (DatagramSocket s = neighbourUdp()) {
            send(s, "KOM?");
            DatagramPacket p = new DatagramPacket(new byte[512], 512);
            s.receive(p);
            assertEquals("KOM! " + ca + ";Павел Сетевой;v0.23.0", new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8));
            send(s, "KOM! " + cb + ";Вера Соседкина;v0.23.0");
            until(() -> LanAgent.count() == 1);
        }
        LanAgent.Neigh nb = LanAgent.neighbours().get(0);
        assertEquals(cb + " Вера Соседкина " + NEIGH, nb.code + " " + nb.name + " " + nb.ip);
        // «Рядом» keeps the neighbour's conversation, not the letter waiting for the village
        until(() -> Tap.text(screen(a)).contains("Вера Соседкина") && Tap.text(screen(a)).contains("kom0777"));
        click(screen(a), "Рядом");
        String near = Tap.text(screen(a));
        assertTrue(near, near.contains("● Рядом\n") && near.contains("Вера Соседкина") && !near.contains("kom0777"));
        agentIs("Павел Сетевой");
        assertEquals("{\"code\":\"" + ca + "\",\"name\":\"Павел Сетевой\",\"bag\":0}", Net.getUrl("http://127.0.0.1:" + LanAgent.PORT + "/who"));

        // the neighbour starts: its letter to me is taken, a stranger's is not; mine to it and to its route come back
        JSONObject toA = letter(cb, ca, "letter", "Павлу от Веры", "", ""), toX = letter(cb, "kom0555", "letter", "чужое", "", "");
        JSONObject r = exchange(cb, "село Ивановка", new JSONArray().put(toA).put(toX), new JSONArray());
        assertEquals("[\"" + toA.getString("id") + "\"]", r.getJSONArray("took_ids").toString());
        assertEquals("[\"" + toB.id + "\",\"" + toVillage.id + "\"]", ids(r.getJSONArray("letters")).toString());
        assertEquals(MailStore.S_HANDED, ms.byId(toB.id).status);
        assertEquals(MailStore.S_AT_HUB, ms.byId(toVillage.id).status);
        assertEquals(MailStore.IN, ms.byId(toA.getString("id")).dir);
        assertNull(ms.byId(toX.getString("id")));
        // the chat with the neighbour stays open: its read mark on my letter shows on the tick
        click(screen(a), "● Беседы");
        click(screen(a), "Вера Соседкина");
        assertTrue(Tap.text(screen(a)).contains("Вере в руки  ✓✓ доехало"));
        exchange(cb, "", new JSONArray(), new JSONArray().put(toB.id));
        until(() -> Tap.text(screen(a)).contains("Вере в руки  ✓✓✓ прочитано"));

        // its letter read, «печатает» while it types, a reply written
        try (DatagramSocket s = neighbourUdp()) { send(s, "KOMT " + cb + ";" + ca); }
        until(() -> find(screen(a), "… Вера Соседкина печатает") != null);
        field(screen(a), 0).setText("и тебе, Вера");
        click(screen(a), "→");
        MailStore.Letter reply = ms.outbox(1).get(0);

        // this phone starts: my reply is handed, my read mark goes along; its letters to me and to my route come
        LanAgent.stop();
        List<JSONObject> got = new CopyOnWriteArrayList<>();
        JSONObject toA2 = letter(cb, ca, "letter", "второе от Веры", "", ""), toRoute = letter("kom0555", "kom0888", "letter", "в Петровское", "село Петровское", "");
        try (ServerSocket h = responder(cb, new JSONArray().put(toA2).put(toRoute), got)) { LanAgent.exchangeWith(nb, "село Петровское"); }
        JSONObject rq = null;   // the agent's own exchange, woken by «→», may have reached the responder first
        for (JSONObject q : got) if (ids(q.getJSONArray("letters")).toString().equals("[\"" + reply.id + "\"]")) rq = q;
        assertEquals("[\"" + toA.getString("id") + "\"]", rq.getJSONArray("read_ids").toString());
        assertEquals(MailStore.S_HANDED, ms.byId(reply.id).status);
        assertEquals(MailStore.IN, ms.byId(toA2.getString("id")).dir);
        assertEquals(MailStore.BAG, ms.byId(toRoute.getString("id")).dir);
    }

    /** What MediaRecorder's MPEG_4 output starts with: a box size, then "ftyp"; the rest stands in for the sound. */
    static byte[] clip(int seed) {
        byte[] b = new byte[1200];
        System.arraycopy(new byte[]{0, 0, 0, 0x1c, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'}, 0, b, 0, 12);
        for (int i = 12; i < b.length; i++) b[i] = (byte) (i * seed);
        return b;
    }

    static String b64(byte[] b) { return android.util.Base64.encodeToString(b, android.util.Base64.NO_WRAP); }

    /** The ether letter among these, checked to carry its kind and this clip. */
    static void hasEther(JSONArray letters, String id, byte[] clip) throws Exception {
        for (int i = 0; i < letters.length(); i++)
            if (letters.getJSONObject(i).getString("id").equals(id)) {
                assertEquals("ether", letters.getJSONObject(i).getString("type"));
                assertEquals(b64(clip), letters.getJSONObject(i).getString("attach"));
                return;
            }
        throw new AssertionError("нет эфира " + id + " в " + letters);
    }

    /** The phone's clock runs on (HomeActivity redraws every 4 s) until the n-th clip plays by itself, shown unheard. */
    static void playsUnheard(HomeActivity a, List<MediaPlayer> players, int n, byte[] clip) throws Exception {
        until(() -> players.size() >= n);
        assertTrue(Tap.text(screen(a)).contains("НЕ ПРОСЛУШАНО"));
        assertEquals(n, players.size());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(n - 1)).getState());
        assertArrayEquals(clip, java.nio.file.Files.readAllBytes(new java.io.File(a.getCacheDir(), "etherplay.m4a").toPath()));
    }

    @Test public void etherReachesTheNeighbourAndPlaysWhoeverStarts() throws Exception {
        TestHub.start();
        JSONObject me = HomeActivityTest.join("Павел Эфирный"), vera = HomeActivityTest.join("Вера Эфирная");
        be(me, "");
        String cb = vera.getString("code");
        List<MediaPlayer> players = new CopyOnWriteArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        ShadowMediaPlayer.setCreateListener((mp, sh) -> players.add(mp));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        HomeActivity a = home();
        agentIs("Павел Эфирный");
        click(screen(a), "Эфир");

        // spoken here, the button held over a second; Robolectric's recorder writes nothing, so the clip is put where it records
        View ptt = find(screen(a), "ГОВОРИТЬ");
        ptt.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        java.nio.file.Files.write(new java.io.File(a.getCacheDir(), "ether.m4a").toPath(), clip(3));
        Thread.sleep(1100);
        ptt.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        String mine = MailStore.get(a).etherFeed(1).get(0).id;

        // the neighbour starts: its clip is taken and plays here; mine goes back to it as ether
        JSONObject hers = letter(cb, "ether", "ether", "2 с", "", b64(clip(5)));
        JSONObject r = exchange(cb, "", new JSONArray().put(hers), new JSONArray());
        assertEquals("[\"" + hers.getString("id") + "\"]", r.getJSONArray("took_ids").toString());
        hasEther(r.getJSONArray("letters"), mine, clip(3));
        playsUnheard(a, players, 1, clip(5));

        // this phone starts: mine goes along, the neighbour's next clip comes back and plays after the first
        LanAgent.stop();
        LanAgent.Neigh nb = new LanAgent.Neigh();
        nb.code = cb; nb.ip = NEIGH;
        List<JSONObject> got = new CopyOnWriteArrayList<>();
        JSONObject next = letter(cb, "ether", "ether", "3 с", "", b64(clip(7)));
        try (ServerSocket h = responder(cb, new JSONArray().put(next), got)) { LanAgent.exchangeWith(nb, ""); }
        hasEther(got.get(0).getJSONArray("letters"), mine, clip(3));
        playsUnheard(a, players, 2, clip(7));
        until(() -> !Tap.text(screen(a)).contains("НЕ ПРОСЛУШАНО"));   // played out: heard
    }

    @Test public void lettersGoOnlyToTheirAddresseeAndOnlyOnceTheReplyHasGone() throws Exception {
        TestHub.start();
        JSONObject me = HomeActivityTest.join("Павел Осторожный");
        be(me, "");
        String ca = me.getString("code"), cb = "kom0444";
        HomeActivity a = home();
        MailStore ms = MailStore.get(a);
        MailStore.Letter toB = ms.compose(ca, cb, "", "только Вере", "", "");
        try (DatagramSocket s = neighbourUdp()) { send(s, "KOM! " + cb + ";Вера;v0.23.0"); until(() -> LanAgent.count() == 1); }

        // another device on the line calls itself Вера: it gets none of her letters, and the agent relays nothing for it
        JSONObject r = new JSONObject(post("127.0.0.3", "/mail/exchange", new JSONObject().put("code", cb).put("route", "").toString()));
        assertEquals("[]", r.getJSONArray("letters").toString());
        assertEquals(MailStore.S_WRITTEN, ms.byId(toB.id).status);
        assertEquals("{\"error\":\"нет такого маршрута\"}", post(NEIGH, "/lan/send", "{\"to\":\"http://127.0.0.1:9\",\"type\":\"offer\"}"));

        // Вера's phone drops the line after the first bytes of a long reply: her voice letters stay waiting
        for (int i = 0; i < 12; i++) ms.compose(ca, cb, "", "голос " + i, b64(new byte[500_000]), "voice");
        try (Socket c = new Socket()) {
            c.setReceiveBufferSize(4096);
            c.bind(new InetSocketAddress(NEIGH, 0));
            c.connect(new InetSocketAddress("127.0.0.1", LanAgent.PORT));
            byte[] b = new JSONObject().put("code", cb).put("route", "").toString().getBytes(StandardCharsets.UTF_8);
            c.getOutputStream().write(("POST /mail/exchange HTTP/1.0\r\nContent-Length: " + b.length + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            c.getOutputStream().write(b);
            c.getInputStream().read();
            c.setSoLinger(true, 0);
        }
        assertEquals(13, ms.unsentTo(cb).size());
        // she asks again and reads the whole reply: now they are hers
        assertEquals(13, exchange(cb, "", new JSONArray(), new JSONArray()).getJSONArray("letters").length());
        until(() -> ms.unsentTo(cb).isEmpty());
        assertEquals(MailStore.S_HANDED, ms.byId(toB.id).status);
    }
}
