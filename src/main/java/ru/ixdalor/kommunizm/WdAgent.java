/*
 * Runs one static Wi-Fi Direct presence. start advertises a DNS-SD service whose TXT record holds
 * this phone's code and name, collects peers' records into book through txt, and repeats discovery
 * every 30 seconds. pumpNow connects to one neighbour; a successful connect and each
 * connection-change broadcast both call askInfo, and onInfo, on the side that is not group owner,
 * runs one LanAgent.exchangeWith against the owner and then removes the group. running, busy,
 * state and target are volatile statics, book a concurrent map, and steps is guarded by its own
 * lock.
 */
package ru.ixdalor.kommunizm;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceInfo;
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceRequest;
import android.os.Build;
import android.os.Looper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * ВАЙФАЙ-ПОВОЗКА — соседи по Wi-Fi Direct.
 *
 * Телефон объявляет службу Bonjour «kommunizm._kom._tcp» с кодом и именем в TXT и ищет такие же.
 * «ВЫЗОВ» соединяет с соседом; когда группа собрана, сторона, что не хозяин группы, меняется
 * письмами с хозяином через LanAgent.exchangeWith. Каждый шаг пишется в живой журнал steps.
 */
public final class WdAgent {

    /**
     * Matched with contains against the domain each TXT record arrives with.
     */
    private static final String TYPE = "_kom._tcp";

    /**
     * One heard neighbour, keyed in book by code; addr is the device address pumpNow connects to,
     * and seen the time of its last record.
     */
    public static final class Neigh {
        public String code = "", name = "", addr = "";
        public long seen = 0;
    }

    /**
     * Entries are never removed here; neighbours leaves out those not heard within TTL, 60
     * seconds.
     */
    private static final ConcurrentHashMap<String, Neigh> book = new ConcurrentHashMap<>();
    private static final long TTL = 60_000;

    /** Живой журнал: строки «чч:мм:сс шаг»; читать и писать под synchronized (steps). */
    public static final List<String> steps = new ArrayList<>();

    /**
     * busy stays true while an exchange thread runs, so further group-formed reports start no
     * second one.
     */
    private static volatile boolean running = false, busy = false;
    private static volatile String state = "выкл";
    private static volatile String target = "";          // кого позвали «ВЫЗОВом»
    /**
     * Set by start; kick and pumpNow check running first, so they do nothing before a successful
     * start.
     */
    private static Context appCtx;
    private static String myCode = "", myName = "";
    private static WifiP2pManager mgr;
    private static WifiP2pManager.Channel ch;

    private WdAgent() {}

    public static int count() { return neighbours().size(); }

    public static List<Neigh> neighbours() {
        long now = System.currentTimeMillis();
        List<Neigh> out = new ArrayList<>();
        // A neighbour last heard 61 seconds ago is left out; one heard 59 seconds ago is counted.
        for (Neigh x : book.values()) if (now - x.seen < TTL) out.add(x);
        return out;
    }

    /** Строка для почты; пока повозка выключена — начинается с «выкл». */
    public static String statusLine() {
        if (state.startsWith("выкл")) return state;
        int n = count();
        // For example "повозка ищет · рядом 2"; with no fresh neighbours the state stands alone.
        return n > 0 ? state + " · рядом " + n : state;
    }

    // ---------- жизненный цикл ----------
    public static synchronized void start(Context ctx) {
        // Once running, later calls return here; a start that stopped early leaves running false,
        // so a later call tries again.
        if (running) return;
        SharedPreferences sp = ctx.getSharedPreferences("kommunizm", Context.MODE_PRIVATE);
        myCode = sp.getString("code", "");
        myName = sp.getString("name", "");
        if (myCode.isEmpty()) { state = "выкл: нет партбилета"; return; }
        appCtx = ctx.getApplicationContext();
        mgr = (WifiP2pManager) appCtx.getSystemService(Context.WIFI_P2P_SERVICE);
        if (mgr == null) { off("выкл: нет вайфай-директа"); return; }
        // The permission checked depends on API level: NEARBY_WIFI_DEVICES from 33, fine location
        // below.
        String perm = Build.VERSION.SDK_INT >= 33 ? Manifest.permission.NEARBY_WIFI_DEVICES
                : Manifest.permission.ACCESS_FINE_LOCATION;
        if (appCtx.checkSelfPermission(perm) != PackageManager.PERMISSION_GRANTED) { off("выкл: нет разрешения"); return; }
        // Channel callbacks, the act listeners among them, are delivered on the main looper.
        ch = mgr.initialize(appCtx, Looper.getMainLooper(), () -> step("канал повозки потерян"));
        if (ch == null) { off("выкл: вайфай-директ не отвечает"); return; }
        running = true;
        state = "повозка ищет";
        step("повозка на посту: " + myCode);
        mgr.setDnsSdResponseListeners(ch, null, WdAgent::txt);
        // группа собралась или распалась — спросим, кто в ней хозяин
        BroadcastReceiver r = new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) { askInfo(); }
        };
        IntentFilter f = new IntentFilter(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        if (Build.VERSION.SDK_INT >= 33) appCtx.registerReceiver(r, f, Context.RECEIVER_NOT_EXPORTED);
        else appCtx.registerReceiver(r, f);
        Map<String, String> txt = new HashMap<>();
        txt.put("code", myCode);
        txt.put("name", myName);
        WifiP2pDnsSdServiceInfo info = WifiP2pDnsSdServiceInfo.newInstance("kommunizm", TYPE, txt);
        // Each act only logs its outcome, so a refused advertisement or request still leaves
        // running true.
        act("служба объявлена", l -> mgr.addLocalService(ch, info, l), null);
        act("запрос служб", l -> mgr.addServiceRequest(ch, WifiP2pDnsSdServiceRequest.newInstance(), l), null);
        kick();
        Thread t = new Thread(() -> {           // поиск служб стихает сам — повторяем
            // Sleeps first, so the kick above covers the first search and the next comes 30
            // seconds later.
            while (running) { sleep(30_000); kick(); }
        }, "wd-look");
        t.setDaemon(true); t.start();
    }

    /** Поискать соседей заново. */
    public static void kick() {
        if (!running) return;
        act("поиск соседей", l -> mgr.discoverServices(ch, l), null);
    }

    /** «ВЫЗОВ»: соединиться с соседом по коду; обмен — когда соберётся группа. */
    public static void pumpNow(String code) {
        // book is read directly, without the TTL filter, so a neighbour heard long ago can still
        // be called.
        Neigh n = code == null ? null : book.get(code);
        if (!running || n == null) {
            step("вызов " + code + ": " + (running ? "не вижу рядом" : "повозка выключена"));
            return;
        }
        target = n.code;
        state = "повозка: зову " + nm(n);
        step("вызов " + nm(n) + " · " + n.addr);
        WifiP2pConfig cfg = new WifiP2pConfig();
        cfg.deviceAddress = n.addr;
        cfg.groupOwnerIntent = 0;              // хозяин — сосед: письма везёт тот, кто знает, кого звал
        // onSuccess only means the request was accepted; askInfo then checks whether a group has
        // formed.
        act("соединение с " + nm(n), l -> mgr.connect(ch, cfg, l), WdAgent::askInfo);
    }

    // ---------- находки и группа ----------
    private static void txt(String domain, Map<String, String> rec, WifiP2pDevice dev) {
        if (domain == null || !domain.contains(TYPE)) return;
        String code = rec.get("code") == null ? "" : rec.get("code").trim();
        // Records without a code, or with this phone's own code in any letter case, are dropped.
        if (code.isEmpty() || code.equalsIgnoreCase(myCode)) return;      // не я сам
        long now = System.currentTimeMillis();
        Neigh n = book.get(code);
        // fresh marks a new or stale entry, so «рядом» is logged once per reappearance: records at
        // 0 s and 30 s log once, and one 70 s after the last logs again.
        boolean fresh = n == null || now - n.seen >= TTL;
        if (n == null) { n = new Neigh(); n.code = code; }
        n.name = rec.get("name") == null ? "" : rec.get("name").trim();
        n.addr = dev.deviceAddress;
        n.seen = now;
        book.put(code, n);
        if (fresh) step("рядом " + nm(n) + " · " + n.addr);
    }

    private static void askInfo() {
        try { mgr.requestConnectionInfo(ch, WdAgent::onInfo); } catch (Throwable e) { step("сведения о связи: сбой " + e); }
    }

    private static void onInfo(WifiP2pInfo info) {
        // Reports with no formed group end here.
        if (info == null || !info.groupFormed) return;
        // The group owner only waits; the other side starts the exchange.
        if (info.isGroupOwner) { step("группа собрана, я хозяин — жду обмена"); return; }
        if (busy || info.groupOwnerAddress == null) return;
        busy = true;
        LanAgent.Neigh nb = new LanAgent.Neigh();
        nb.ip = info.groupOwnerAddress.getHostAddress();
        // target is empty when this phone did not call; book holds no empty code, so the name then
        // stays empty.
        nb.code = target;
        Neigh t = book.get(target);
        nb.name = t == null ? "" : t.name;
        nb.seen = System.currentTimeMillis();
        state = "повозка: обмен";
        step("группа собрана, хозяин " + nb.ip + " — меняюсь письмами");
        new Thread(() -> {
            LanAgent.exchangeWith(nb, LanAgent.myRoute(), true);
            step("обмен: " + LanAgent.lastResult);
            state = "повозка ищет";
            target = "";
            // busy clears only after the exchange returns, just before the group is removed.
            busy = false;
            act("разъединение", l -> mgr.removeGroup(ch, l), null);
        }, "wd-xchg").start();
    }

    // ---------- журнал ----------
    /** «📨 мастеру»: журнал целиком — на пульт, под именем телефона. */
    public static void pushJournal(String reason) {
        List<String> cp;
        // Copied under the lock so the network thread sends a snapshot without holding it.
        synchronized (steps) { cp = new ArrayList<>(steps); }
        String url = Ck.WLOG_UPLOAD + Uri.encode(myName);
        new Thread(() -> {
            JSONObject o = new JSONObject();
            try { o.put("reason", reason); o.put("code", myCode); o.put("steps", new JSONArray(cp)); } catch (Exception ignored) {}
            String r = Net.postJson(url, o.toString());
            // Any non-null reply counts as sent, error bodies included, since Net returns those
            // too.
            step("журнал мастеру (" + reason + "): " + (r == null ? "не дошёл" : "ушёл"));
        }, "wd-wlog").start();
    }

    static void step(String s) {
        // step runs on several threads; a new SimpleDateFormat each call shares no formatter
        // between them.
        String t = new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date());
        synchronized (steps) {
            // Past 300 lines the oldest are dropped from the front.
            steps.add(t + " " + s);
            while (steps.size() > 300) steps.remove(0);
        }
    }

    // ---------- помощники ----------
    /** Действие повозки: успех и отказ — в журнал; onOk — после успеха. */
    private static void act(String what, Consumer<WifiP2pManager.ActionListener> call, Runnable onOk) {
        try {
            call.accept(new WifiP2pManager.ActionListener() {
                @Override public void onSuccess() { step(what + ": ок"); if (onOk != null) onOk.run(); }
                @Override public void onFailure(int r) { step(what + ": отказ " + r); }
            });
        } catch (Throwable e) { step(what + ": сбой " + e); }
    }

    /**
     * Leaves running false, so kick and pumpNow stay inert.
     */
    private static void off(String why) { state = why; step(why); }

    private static String nm(Neigh n) { return n.name.isEmpty() ? n.code : n.name; }

    /**
     * An interrupt is ignored and the loop goes on.
     */
    private static void sleep(long ms) { try { Thread.sleep(ms); } catch (InterruptedException ig) {} }
}
