/*
 * Runs a Bluetooth LE beacon that advertises this phone's code, name and route, and scans for the
 * same beacons from others, keeping each one heard in a shared map. start reads the code and name
 * from prefs and checks the adapter and permissions. It then starts advertising and scanning, plus
 * a daemon thread that calls kick every five minutes. kick re-advertises only when the payload has
 * changed, then restarts the scan. Scan callbacks feed heard, which joins the two service-data
 * parts and updates book; neighbours and count read it back, keeping only entries heard within
 * TTL.
 */
package ru.ixdalor.kommunizm;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.ParcelUuid;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * РАДИО — маяк по Bluetooth LE.
 *
 * Телефон объявляет «код|имя|маршрут» в данных службы и слушает такие же маяки.
 * Обычная посылка вмещает 24 байта (служба AD), остаток — до 27 байт — идёт в
 * ответе на скан (служба RD); приёмник склеивает обе части.
 */
public final class BleAgent {

    private static final Charset UTF8 = Charset.forName("UTF-8");
    /**
     * Service-data UUIDs: AD carries the first part of the payload in the advertisement and RD the
     * remainder in the scan response; heard ignores any record without AD.
     */
    static final ParcelUuid AD = ParcelUuid.fromString("00001917-0000-1000-8000-00805f9b34fb");
    static final ParcelUuid RD = ParcelUuid.fromString("00001918-0000-1000-8000-00805f9b34fb");
    /**
     * Byte limits for each part; together they cap the whole payload at 51 UTF-8 bytes.
     */
    private static final int AD_MAX = 24, RD_MAX = 27;

    /**
     * One heard beacon; seen is the wall-clock time of its last hearing, and it stays 0 until the
     * first one.
     */
    public static final class Neigh {
        public String code = "", name = "", route = "";
        public long seen = 0;
    }

    /**
     * Keyed by the sender's code as received. It is written from scan callbacks and read from
     * other threads, so it is a concurrent map. Entries are never removed here; stale ones are
     * only filtered out when read.
     */
    private static final ConcurrentHashMap<String, Neigh> book = new ConcurrentHashMap<>();
    /**
     * Milliseconds a neighbour stays listed after its last beacon.
     */
    private static final long TTL = 60_000;

    /** Короткое слово о радио; "выкл: …" — выключено и почему. */
    public static volatile String state = "выкл";

    private static volatile boolean running = false;
    private static Context appCtx;
    private static String myCode = "", myName = "", adPayload = "";
    private static BluetoothLeScanner scanner;
    private static BluetoothLeAdvertiser adv;

    private BleAgent() {}

    public static int count() { return neighbours().size(); }

    /**
     * Returns the live Neigh objects heard within TTL; e.g. one seen 59 000 ms ago is kept, and
     * one seen 60 000 ms ago is dropped.
     */
    public static List<Neigh> neighbours() {
        long now = System.currentTimeMillis();
        List<Neigh> out = new ArrayList<>();
        for (Neigh x : book.values()) if (now - x.seen < TTL) out.add(x);
        return out;
    }

    /** Строка для почты: выключено и почему; ищу; сколько рядом. */
    public static String statusLine() {
        // While off, the reason wins over any count. When on with nobody near, the current word
        // (ищу or an error) is shown instead.
        if (state.startsWith("выкл")) return state;
        int n = count();
        return n > 0 ? "рядом: " + n : state;
    }

    // ---------- жизненный цикл ----------
    public static synchronized void start(Context ctx) {
        // Each early return below leaves running false, so a later call from the activity or the
        // service can try again once the code, adapter or permission is there.
        if (running) return;
        SharedPreferences sp = ctx.getSharedPreferences("kommunizm", Context.MODE_PRIVATE);
        myCode = sp.getString("code", "");
        myName = sp.getString("name", "");
        if (myCode.isEmpty()) { state = "выкл: нет партбилета"; return; }
        appCtx = ctx.getApplicationContext();
        BluetoothManager bm = (BluetoothManager) appCtx.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter ba = bm == null ? null : bm.getAdapter();
        if (ba == null) { state = "выкл: нет блютуса"; return; }
        // From API 31, scanning and advertising need their own permissions; earlier versions need
        // fine location for BLE scanning.
        if (!granted()) { state = "выкл: нет разрешения"; return; }
        scanner = ba.getBluetoothLeScanner();
        adv = ba.getBluetoothLeAdvertiser();
        // A missing advertiser is tolerated and the phone only scans; a missing scanner is not
        // tolerated.
        if (scanner == null) { state = "выкл: блютус выключен"; return; }
        running = true;
        state = adv == null ? "ищу (без маяка)" : "ищу";
        advertise();
        scan();
        Thread t = new Thread(() -> {           // Android глушит скан через полчаса — перезапускаем
            // Every 300 000 ms, i.e. five minutes, the scan is restarted and the beacon refreshed.
            while (running) { sleep(300_000); kick(); }
        }, "ble-rescan");
        t.setDaemon(true); t.start();
    }

    /** Скан заново — сразу; если маршрут сменился, маяк объявляет новый. */
    public static synchronized void kick() {
        if (!running) return;
        // The route comes from LanAgent, so the payload can change without any call here.
        // Comparing with the last advertised string avoids restarting the advertiser when nothing
        // changed.
        if (!payload().equals(adPayload)) advertise();
        try { scanner.stopScan(scanCb); } catch (Throwable ignored) {}
        scan();
    }

    private static boolean granted() {
        if (Build.VERSION.SDK_INT >= 31)
            return has(Manifest.permission.BLUETOOTH_SCAN) && has(Manifest.permission.BLUETOOTH_ADVERTISE);
        return has(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private static boolean has(String p) { return appCtx.checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED; }

    // ---------- маяк ----------
    private static String payload() {
        // Newlines are replaced so the payload stays on one line; heard splits it on '|' in the
        // order code|name|route.
        String s = (myCode + "|" + myName + "|" + LanAgent.myRoute()).replace('\n', ' ');
        while (s.getBytes(UTF8).length > AD_MAX + RD_MAX) s = s.substring(0, s.length() - 1);
        return s;
    }

    private static void advertise() {
        if (adv == null) return;
        // Any earlier advertising on advCb is stopped first, so a new payload replaces the old one
        // instead of being refused as already started.
        try { adv.stopAdvertising(advCb); } catch (Throwable ignored) {}
        adPayload = payload();
        byte[] b = adPayload.getBytes(UTF8);
        // Splits the bytes: a 30-byte payload gives a 24-byte head and a 6-byte tail; a 10-byte
        // one gives a 10-byte head and an empty tail, which is still sent under RD.
        int n = Math.min(b.length, AD_MAX);
        byte[] head = new byte[n], tail = new byte[b.length - n];
        System.arraycopy(b, 0, head, 0, n);
        System.arraycopy(b, n, tail, 0, tail.length);
        AdvertiseSettings st = new AdvertiseSettings.Builder()
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_POWER)
                .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM)
                .setConnectable(false).build();
        AdvertiseData ad = new AdvertiseData.Builder().addServiceData(AD, head).build();
        AdvertiseData rd = new AdvertiseData.Builder().addServiceData(RD, tail).build();
        try { adv.startAdvertising(st, ad, rd, advCb); } catch (Throwable e) { state = "ищу (маяк: " + e.getMessage() + ")"; }
    }

    private static final AdvertiseCallback advCb = new AdvertiseCallback() {
        @Override public void onStartFailure(int err) { state = "ищу (маяк не встал: " + err + ")"; }
    };

    // ---------- приём ----------
    private static void scan() {
        // Filters on the AD UUID with empty data, so any beacon carrying AD service data matches
        // whatever its bytes are.
        List<ScanFilter> f = Collections.singletonList(new ScanFilter.Builder().setServiceData(AD, new byte[0]).build());
        ScanSettings st = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_BALANCED).build();
        try { scanner.startScan(f, st, scanCb); } catch (Throwable e) { state = "сбой поиска: " + e.getMessage(); }
    }

    private static final ScanCallback scanCb = new ScanCallback() {
        @Override public void onScanResult(int type, ScanResult r) { heard(r); }
        @Override public void onBatchScanResults(List<ScanResult> rs) { for (ScanResult r : rs) heard(r); }
        @Override public void onScanFailed(int err) { state = "сбой поиска: " + err; }
    };

    private static void heard(ScanResult r) {
        ScanRecord rec = r == null ? null : r.getScanRecord();
        byte[] a = rec == null ? null : rec.getServiceData(AD);
        if (a == null) return;
        byte[] b = rec.getServiceData(RD);
        // Joins head then tail. The split in advertise may fall inside a multi-byte character,
        // which is whole again once the parts are joined.
        byte[] all = new byte[a.length + (b == null ? 0 : b.length)];
        System.arraycopy(a, 0, all, 0, a.length);
        if (b != null) System.arraycopy(b, 0, all, a.length, b.length);
        // The -1 limit keeps empty fields, so "kom0002||" yields three fields.
        String[] f = new String(all, UTF8).split("\\|", -1);
        String code = f[0].trim();
        if (code.isEmpty() || code.equalsIgnoreCase(myCode)) return;      // не я сам
        Neigh n = book.get(code);
        if (n == null) { n = new Neigh(); n.code = code; }
        // A result without a scan response carries only the first 24 bytes, where the name may be
        // cut off. It overwrites name and route only if the head already holds both separators or
        // this code was never heard. E.g. head "kom0002|Na" alone keeps the earlier full name and
        // route.
        if (b != null || f.length > 2 || n.seen == 0) {                    // без ответа на скан — имя и маршрут прежние
            n.name = f.length > 1 ? f[1].trim() : "";
            n.route = f.length > 2 ? f[2].trim() : "";
        }
        n.seen = System.currentTimeMillis();
        // Put even when n came from the map; for a new code this is what adds it.
        book.put(code, n);
    }

    // ---------- помощники ----------
    private static void sleep(long ms) { try { Thread.sleep(ms); } catch (InterruptedException ig) {} }
}
