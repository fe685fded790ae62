/*
 * Shared helpers find, await and field, which LanCallTest also imports, plus one test of neighbour
 * discovery and a letter exchange. The test queues a letter for kom0002, feeds a fake BLE scan
 * result and a Wi-Fi Direct TXT record, and opens the call journal. It then reports a formed group
 * whose owner is 127.0.0.1. A one-shot raw socket server on LanAgent.PORT plays the owner's agent,
 * taking letters addressed to kom0002, and the letter's status, the journal lines and a log upload
 * to the hub are then checked.
 */
package ru.ixdalor.kommunizm;

import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NearbyAgentsTest {
    /** The first visible TextView (or Button) under v whose text contains s, or null. */
    static TextView find(View v, String s) {
        // Any view that is not VISIBLE prunes its whole subtree, so hidden matches are never
        // returned.
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(s)) return (TextView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = find(((ViewGroup) v).getChildAt(i), s);
                if (t != null) return t;
            }
        return null;
    }

    /** Runs the main looper (its clock too) and waits until ok holds (at most 10 s); ok is asked once a round. */
    static void await(BooleanSupplier ok) throws InterruptedException {
        boolean done = false;
        // ok is checked before each round, so a condition that is already true returns at once.
        // Each round advances the main looper clock by 100 ms and sleeps 100 ms, so 100 rounds is
        // about 10 s.
        for (int i = 0; i < 100 && !(done = ok.getAsBoolean()); i++) { ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); Thread.sleep(100); }
        assertTrue(done);
    }

    static Object field(Class<?> c, Object o, String name) throws Exception {
        // Pass o as null to read a static field, as is done for WdAgent's channel.
        Field f = c.getDeclaredField(name); f.setAccessible(true); return f.get(o);
    }

    @Test public void neighboursByRadioAndWifiAndTheCartExchange() throws Exception {
        Application app = KampfServiceTest.phone();
        MailTab.view = MailTab.VIEW_LIST; MailTab.listFilter = 0;
        MailStore.Letter waiting = MailStore.get(app).compose("kom0001", "kom0002", "", "Вера, привет", "", "");
        HomeActivity h = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertEquals("ищу", BleAgent.statusLine());
        assertTrue(WdAgent.statusLine().startsWith("повозка ищет"));
        View root = h.getWindow().getDecorView();
        assertTrue(find(root, "МАЯКИ · ").getText().toString().contains("· повозка ищет"));

        // the neighbour kom0002 behind the group owner's address: it takes the letters addressed to it
        LanAgent.stop();
        KampfServiceTest.portFree();
        // The agent is stopped first so this socket can bind its port on loopback and receive the
        // exchange.
        ServerSocket owner = new ServerSocket(LanAgent.PORT, 50, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try (Socket c = owner.accept()) {
                DataInputStream rd = new DataInputStream(c.getInputStream());
                int len = 0;
                // Header lines are read up to the blank line. "content-length:" is 15 characters
                // long, so substring(15) leaves the number.
                for (String ln; !(ln = rd.readLine()).isEmpty(); )
                    if (ln.toLowerCase().startsWith("content-length:")) len = Integer.parseInt(ln.substring(15).trim());
                byte[] body = new byte[len];
                rd.readFully(body);
                // Only ids of letters addressed to kom0002 go into took_ids. The reply sends no
                // letters back.
                JSONArray ls = new JSONObject(new String(body, StandardCharsets.UTF_8)).getJSONArray("letters"), took = new JSONArray();
                for (int i = 0; i < ls.length(); i++)
                    if ("kom0002".equals(ls.getJSONObject(i).getString("to"))) took.put(ls.getJSONObject(i).getString("id"));
                // The server accepts one connection only, and any error just ends the thread,
                // which leaves the later await to fail.
                c.getOutputStream().write(("HTTP/1.0 200 OK\r\n\r\n{\"ok\":true,\"took_ids\":" + took + ",\"letters\":[]}").getBytes(StandardCharsets.UTF_8));
            } catch (Exception ignored) {}
        }).start();
        try {
            // Роза's radio beacon and Вера's Wi-Fi Direct service
            BluetoothAdapter ba = app.getSystemService(BluetoothManager.class).getAdapter();
            // The payload length is counted in UTF-8 bytes, not characters, since Cyrillic letters
            // take two bytes each.
            byte[] p = "kom0003|Роза|".getBytes(StandardCharsets.UTF_8), rec = new byte[p.length + 4];
            // The first byte holds p.length + 3, the count of bytes that follow it in rec.
            rec[0] = (byte) (p.length + 3); rec[1] = 0x16; rec[2] = 0x17; rec[3] = 0x19;
            System.arraycopy(p, 0, rec, 4, p.length);
            BluetoothLeScanner scanner = ba.getBluetoothLeScanner();
            shadowOf(scanner).addScanResult(new ScanResult(ba.getRemoteDevice("00:11:22:33:44:55"), ScanRecord.parseFromBytes(rec), -60, 0));
            BleAgent.kick();
            WifiP2pManager.Channel ch = (WifiP2pManager.Channel) field(WdAgent.class, null, "ch");
            WifiP2pDevice dev = new WifiP2pDevice(); dev.deviceAddress = "02:00:00:00:00:02";
            ((WifiP2pManager.DnsSdTxtRecordListener) field(WifiP2pManager.Channel.class, ch, "mDnsSdTxtListener"))
                    .onDnsSdTxtRecordAvailable("kommunizm._kom._tcp.local.", Map.of("code", "kom0002", "name", "Вера"), dev);

            find(root, "Рядом").performClick();
            // Each neighbour row names the source it was found by.
            assertNotNull(find(root, "Роза  · рядом · радио"));
            assertNotNull(find(root, "Вера  · рядом · вайфай"));
            find(root, "ВЫЗОВ").performClick();
            // Idling the looper lets the journal dialog show before it is fetched.
            ShadowLooper.idleMainLooper();
            AlertDialog journal = ShadowAlertDialog.getLatestAlertDialog();

            WifiP2pInfo info = new WifiP2pInfo();
            // A formed group where this phone is not the owner makes the agent contact the owner
            // address, which is the socket server above.
            info.groupFormed = true; info.isGroupOwner = false; info.groupOwnerAddress = InetAddress.getByName("127.0.0.1");
            shadowOf(app.getSystemService(WifiP2pManager.class)).setConnectionInfo(ch, info);
            app.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION));
            // The letter counts as handed only after the owner returned its id in took_ids.
            await(() -> MailStore.get(app).byId(waiting.id).status == MailStore.S_HANDED);
            await(() -> find(journal.getWindow().getDecorView(), "обмен: обмен ок: отдал 1 (взяли 1)") != null);
            String steps = find(journal.getWindow().getDecorView(), "группа собрана, хозяин 127.0.0.1").getText().toString();
            assertTrue(steps, steps.contains("вызов Вера") && steps.contains("соединение с Вера: ок"));

            // The neutral button sends the journal to the hub. The hub's private wlogs map must
            // then hold the exchange result under a name key.
            journal.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
            Map<?, ?> wlogs = (Map<?, ?>) field(TestHub.hub.getClass(), TestHub.hub, "wlogs");
            await(() -> String.valueOf(wlogs.get("Павел")).contains("обмен ок"));
        } finally { owner.close(); }
    }
}
