/*
 * Runs a background peer agent on the local network, using one port number for UDP discovery and
 * for a minimal HTTP/1.0 server, while a loop periodically swaps mail with each discovered
 * neighbour. start reads the device's code and name from preferences, opens the UDP socket and TCP
 * server independently, and launches receive, probe, accept and exchange threads that run while
 * the shared running flag is set. Discovery replies fill the neighbour book keyed by IP.
 * exchangeWith reads that book to pick peers, and handleExchange reads it to decide whether a
 * caller may receive its own letters. The same server relays call signalling through an in-memory
 * queue polled by a local call page, and keeps incoming ring and outgoing call phase in static
 * fields.
 */
package ru.ixdalor.kommunizm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Фоновый обменщик местной сети.
 *
 * Соседи находятся по широковещательному UDP-«зову» (KOM? / KOM!), письма
 * передаются по HTTP на тот же порт. Цикл обмена раз в 15 c обходит видимых соседей.
 */
public final class LanAgent {

    /**
     * Used for the UDP bind, the TCP server, every broadcast, and as the default port in postBase
     * and myBase.
     */
    public static final int PORT = 47654;
    private static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * stop clears it. Every loop re-checks it each pass, so threads end once their blocking call
     * or sleep returns.
     */
    private static volatile boolean running = false;

    /**
     * Set by bindContext. Exchange and asset reading return early or fail while it is null.
     */
    private static Context appCtx;

    /**
     * Each loop also compares Thread.currentThread() with its own field, so a loop from an earlier
     * start exits once a later start stores a new thread there.
     */
    private static volatile Thread thTcp, thUdpRx, thUdpTx, thX;
    private static ServerSocket srv;
    private static DatagramSocket udp;
    private static WifiManager.MulticastLock mcastLock;

    /**
     * One discovered peer: code and name come from its KOM! packet, ip is the datagram's sender
     * address, and seen is the millisecond time of its last hello.
     */
    public static final class Neigh {
        public String code = "", name = "", ip = "";
        public long seen = 0;
    }

    /**
     * Keyed by IP string, so a new hello from the same address replaces the entry. Entries are
     * only removed by stop, and readers skip stale ones by comparing seen with TTL.
     */
    public static final ConcurrentHashMap<String, Neigh> book = new ConcurrentHashMap<>();
    /**
     * 60 s freshness window. Probes go out every 10 s, so a peer stays listed across several
     * missed replies.
     */
    private static final long TTL = 60_000;

    /**
     * Counts entries seen within TTL without removing stale ones.
     */
    public static int count() {
        long now = System.currentTimeMillis();
        int n = 0;
        for (Neigh x : book.values()) if (now - x.seen < TTL) n++;
        return n;
    }

    /**
     * Builds a new list on each call. Receiving stores a fresh Neigh rather than changing an old
     * one, so a returned list does not change as hellos arrive.
     */
    public static List<Neigh> neighbours() {
        long now = System.currentTimeMillis();
        List<Neigh> out = new ArrayList<>();
        for (Neigh x : book.values()) if (now - x.seen < TTL) out.add(x);
        return out;
    }

    // ---------- «печатает…» (сигнал в чат) ----------
    // UDP KOMT код;кому — живёт 4 c; onTypingUi вызывается при каждом сигнале
    private static final ConcurrentHashMap<String, Long> typingBook = new ConcurrentHashMap<>();
    /**
     * Time of the last KOMT sent; typing uses it for throttling.
     */
    private static volatile long lastTypingSent = 0;
    /**
     * Runs on the lan-udp-rx thread each time a matching typing signal arrives.
     */
    public static volatile Runnable onTypingUi = null;

    public static boolean isTyping(String toCode) {
        if (toCode == null) return false;
        // The key is normalised the same way udpRxLoop stores it: anything but letters, digits and
        // hyphen is removed, then lowercased, so "Ab_1" looks up "ab1".
        Long until = typingBook.get(toCode.replaceAll("[^a-zA-Z0-9-]", "").toLowerCase());
        // until is the receive time plus 4000 ms, so a signal counts as typing for 4 s.
        return until != null && System.currentTimeMillis() < until;
    }

    /** Кричим в сеть: я печатаю собеседнику forCode (не чаще раза в 1.5 c). */
    public static void typing(String forCode) {
        long now = System.currentTimeMillis();
        // Throttle example: calls at t=0, 1000 and 1600 ms send only the first and third. Nothing
        // is sent without a UDP socket or an own code.
        if (now - lastTypingSent < 1500 || udp == null || myCode.isEmpty()) return;
        lastTypingSent = now;
        // Packet format is "KOMT sender;recipient". The receiver compares the recipient after
        // MailStore.normCode.
        byte[] b = ("KOMT " + myCode + ";" + forCode).getBytes(UTF8);
        // Sent to both the limited broadcast and the subnet broadcast from broadcastAddrs. A
        // failed send is skipped.
        for (InetAddress a : broadcastAddrs()) {
            try { udp.send(new DatagramPacket(b, b.length, a, PORT)); } catch (Throwable ignored) {}
        }
    }

    /**
     * Static-only holder; no instances.
     */
    private LanAgent() {}

    /** Прервать ожидание цикла обмена, чтобы обмен прошёл сразу. */
    public static void kick() { try { if (thX != null) thX.interrupt(); } catch (Throwable ignored) {} }

    /**
     * Only exchangeWith writes it.
     */
    public static volatile String lastResult = "";  // пояснение результата последнего обмена для UI
    /**
     * Loaded by start. hello, typing, serve and the exchange code all read them.
     */
    private static String myCode = "", myName = "";

    // ---------- жизненный цикл ----------
    public static synchronized void start(Context ctx) {
        // Repeated starts are ignored while the agent runs.
        if (running) return;
        SharedPreferences sp = ctx.getSharedPreferences("kommunizm", Context.MODE_PRIVATE);
        myCode = sp.getString("code", "");
        myName = sp.getString("name", "");
        // Without a stored code the agent stays stopped and running stays false.
        if (myCode.isEmpty()) return;
        // The context is bound before any thread starts, so the exchange thread finds it set.
        bindContext(ctx);
        running = true;
        // multicast должен быть ВКЛЮЧЁН и УДЕРЖАН — иначе широковещание молчит
        try {
            // Per the comment above, broadcasts need a held multicast lock. The lock is taken once
            // per start and given back by releaseLock.
            WifiManager wm = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wm != null) {
                mcastLock = wm.createMulticastLock("kommunizm-lan");
                // Reference-counted, so the single release in releaseLock balances this acquire.
                mcastLock.setReferenceCounted(true);
                mcastLock.acquire();
            }
        } catch (Throwable ignored) {}
        // слушателей поднимаем НЕЗАВИСИМО: если один занят — второй всё равно работает
        try { udp = new DatagramSocket(null); udp.setReuseAddress(true);
              // The socket is created unbound so SO_REUSEADDR can be set before binding. A failure
              // at any step leaves udp null.
              udp.bind(new InetSocketAddress(PORT)); udp.setBroadcast(true); } catch (Throwable e) { udp = null; }
        // A failure leaves srv null. tcpLoop then ends at its first check while UDP discovery
        // keeps working.
        try { srv = new ServerSocket(PORT); } catch (Throwable e) { srv = null; }
        // start is undone only when both sockets failed: running is cleared and the lock released.
        if (udp == null && srv == null) { running = false; releaseLock(); return; }
        // All three threads start even if one socket is null, because each loop's condition makes
        // it exit at once in that case.
        thUdpRx = new Thread(LanAgent::udpRxLoop, "lan-udp-rx");
        thUdpTx = new Thread(LanAgent::udpTxLoop, "lan-udp-tx");
        thTcp   = new Thread(LanAgent::tcpLoop, "lan-tcp");
        // Daemon threads do not keep the process alive.
        thUdpRx.setDaemon(true); thUdpTx.setDaemon(true); thTcp.setDaemon(true);
        thUdpRx.start(); thUdpTx.start(); thTcp.start();
        // The exchange thread is kept in thX so kick can interrupt its sleep.
        thX = new Thread(LanAgent::exchangeLoop, "lan-xchg");
        thX.setDaemon(true); thX.start();
    }

    /**
     * Closing the sockets makes blocked receive and accept calls throw; their loops then see
     * running false and exit. Sleeping threads finish their sleep first. Only the neighbour book
     * is cleared; typing, signal and call state stay.
     */
    public static synchronized void stop() {
        if (!running) return;
        running = false;
        try { if (udp != null) udp.close(); } catch (Throwable ignored) {}
        try { if (srv != null) srv.close(); } catch (Throwable ignored) {}
        releaseLock();
        book.clear();
    }

    private static void releaseLock() {
        // Releases only while held, so a repeated call does nothing.
        try { if (mcastLock != null && mcastLock.isHeld()) mcastLock.release(); } catch (Throwable ignored) {}
    }

    // ---------- UDP: широковещательный зов ----------
    private static byte[] hello() {
        // Semicolons and newlines in the name become spaces, so the receiver's split on ';' keeps
        // code and name in their fields.
        String nm = myName.replace(';', ' ').replace('\n', ' ');
        // Format is "KOM! code;name;tag". The receiver reads only the first two fields.
        return ("KOM! " + myCode + ";" + nm + ";v0.23.0").getBytes(UTF8);
    }

    /** Только частные IPv4-адреса: 10/8, 172.16/12, 192.168/16, 169.254/16. */
    private static boolean isPrivate(byte[] a) {
        // Masking gives unsigned octets, so byte -64 becomes 192. Only the first two octets
        // decide.
        int x = a[0] & 0xff, y = a[1] & 0xff;
        if (x == 10) return true;
        if (x == 192 && y == 168) return true;
        // 172.16 through 172.31 is the /12 block.
        if (x == 172 && y >= 16 && y <= 31) return true;
        if (x == 169 && y == 254) return true;
        return false;                     // внешнее/чужое — не наша сеть
    }

    private static void udpRxLoop() {
        // One buffer is reused for every packet. DatagramPacket truncates datagrams longer than
        // 512 bytes.
        byte[] buf = new byte[512];
        while (running && udp != null && Thread.currentThread() == thUdpRx) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            // On a receive error it waits 1 s only while running. After stop closes the socket,
            // the loop check ends it.
            try { udp.receive(p); } catch (Throwable e) { if (running) sleep(1000); continue; }
            InetAddress from = p.getAddress();
            // фильтр 0: не частный IPv4-адрес и не петля 127/8 (сам телефон, как у TCP) — мимо
            byte[] fa = from.getAddress();
            // 16-byte IPv6 senders are dropped as well. Loopback passes; the device's own hellos
            // are then removed by the code check below.
            if (fa.length != 4 || !(isPrivate(fa) || fa[0] == 127)) continue;
            String s = new String(p.getData(), p.getOffset(), p.getLength(), UTF8).trim();
            if (s.startsWith("KOM!")) {
                // split with limit -1 keeps empty fields, so "abc;" gives code "abc" and an empty
                // name.
                String[] f = s.substring(4).trim().split(";", -1);
                Neigh n = new Neigh();
                n.ip = from.getHostAddress();
                n.code = f.length > 0 ? f[0].trim() : "";
                n.name = f.length > 1 ? f[1].trim() : "";
                // Case-insensitive match against the own code drops the device's own hello
                // returning through broadcast.
                if (n.code.isEmpty() || n.code.equalsIgnoreCase(myCode)) continue;   // не я сам
                n.seen = System.currentTimeMillis();
                // Storing a new object under the sender IP refreshes seen and replaces any code
                // previously heard from that address.
                book.put(n.ip, n);
            } else if (s.startsWith("KOMT")) {
                // «печатает…»: свой код фильтруем, чужому адресату — мимо
                try {
                    String[] f = s.substring(4).trim().split(";", -1);
                    // Field 0 is the sender and field 1 the recipient. Only signals from another
                    // code addressed to this device, after normCode on both sides, are recorded.
                    if (f.length > 1 && !f[0].isEmpty() && !f[0].equalsIgnoreCase(myCode)
                            && MailStore.normCode(f[1]).equals(MailStore.normCode(myCode))) {   // печатает мне
                        // Same key normalisation as isTyping, with an expiry 4 s from now.
                        typingBook.put(f[0].replaceAll("[^a-zA-Z0-9-]", "").toLowerCase(),
                                System.currentTimeMillis() + 4000);
                        // The callback is read into a local once, so a concurrent reset to null
                        // cannot make the run call fail.
                        Runnable r = onTypingUi; if (r != null) r.run();
                    }
                } catch (Throwable ignored) {}   // чужой пинг не роняет слушателя
            } else if (s.startsWith("KOM?")) {
                // кто-то ищет — ответим ему сами
                try { byte[] h = hello(); udp.send(new DatagramPacket(h, h.length, from, PORT)); } catch (Throwable ignored) {}
            }
        }
    }

    private static void udpTxLoop() {
        while (running && udp != null && Thread.currentThread() == thUdpTx) {
            // Probes every 10 s. Peers answer with KOM! directly to this address, and udpRxLoop
            // also answers other devices' probes. This device announces itself only in those
            // replies.
            byte[] q = "KOM?".getBytes(UTF8);
            for (InetAddress a : broadcastAddrs()) {
                try { udp.send(new DatagramPacket(q, q.length, a, PORT)); } catch (Throwable ignored) {}
            }
            // stop does not interrupt this sleep, so the thread can take up to 10 s to exit.
            sleep(10_000);
        }
    }

    private static List<InetAddress> broadcastAddrs() {
        List<InetAddress> out = new ArrayList<>();
        try { out.add(InetAddress.getByName("255.255.255.255")); } catch (Throwable ignored) {}
        String ip = Net.lanIp();
        // A null or non-dotted address yields only the limited broadcast.
        if (ip != null && ip.contains(".")) {
            try {
                String[] o = ip.split("\\.");
                if (o.length == 4)
                    out.add(InetAddress.getByName(o[0] + "." + o[1] + "." + o[2] + ".255"));
            } catch (Throwable ignored) {}
        }
        return out;
    }

    // ---------- цикл обмена ----------
    private static void exchangeLoop() {
        // The first round waits 5 s so probe replies can fill the book.
        sleep(5000);   // дать соседям успеть отозваться
        while (running && Thread.currentThread() == thX) {
            // The route is read once per round and shared by every neighbour in it.
            String route = myRoute();
            for (Neigh nb : neighbours()) {
                if (nb.code.isEmpty()) continue;
                // A failing neighbour does not end the round for the others.
                try { exchangeWith(nb, route); } catch (Throwable ignored) {}
            }
            // kick's interrupt makes this sleep return at once. The helper swallows the exception,
            // so an interrupt that arrives mid-round makes the next sleep return immediately.
            sleep(15_000);
        }
    }

    /**
     * A non-empty MailTab.routeDraft (trimmed) wins. Otherwise the saved "mail_route" preference
     * is used as stored, untrimmed.
     */
    static String myRoute() {
        String r = "";
        try { r = MailTab.routeDraft == null ? "" : MailTab.routeDraft.trim(); } catch (Throwable ignored) {}
        if (r.isEmpty() && appCtx != null)
            r = appCtx.getSharedPreferences("kommunizm", Context.MODE_PRIVATE).getString("mail_route", "");
        return r == null ? "" : r;
    }

    /** Один обмен с соседом: отдаём свои письма и сумку, забираем письма ко мне и в сумку. */
    public static void exchangeWith(Neigh nb, String route) { exchangeWith(nb, route, false); }

    /** pull=true — обменяться, даже если отдавать нечего и маршрут пуст. */
    public static void exchangeWith(Neigh nb, String route, boolean pull) {
        // Without a context it returns silently, leaving lastResult unchanged.
        if (appCtx == null) return;
        MailStore ms = MailStore.get(appCtx);
        // Letters addressed to this neighbour: own unsent ones and ones carried in the bag for it.
        List<MailStore.Letter> mine = ms.unsentTo(nb.code);
        List<MailStore.Letter> mineBag = ms.bagTo(nb.code);
        JSONArray arr = new JSONArray();
        // конверт + флаг: из сумки или с руки (чтобы с обоих концов корректно обновилось)
        java.util.HashMap<String, Boolean> wasBag = new java.util.HashMap<>();
        // wasBag remembers the source of each id so the reply is marked through the right store
        // call. An id in both lists is recorded as bag, since the second put wins.
        for (MailStore.Letter l : mine) { arr.put(l.json()); wasBag.put(l.id, false); }
        for (MailStore.Letter l : mineBag) { arr.put(l.json()); wasBag.put(l.id, true); }
        // эфирные письма: отдаём, но по ответу не отмечаем
        java.util.HashSet<String> etherIds = new java.util.HashSet<>();
        // Letters from unsentEther(5) are sent too, but their ids are kept apart so a reply never
        // marks them handed.
        for (MailStore.Letter l : ms.unsentEther(5)) { arr.put(l.json()); etherIds.add(l.id); }
        // With pull false, a round with nothing to send and no route skips the request.
        if (arr.length() == 0 && route.isEmpty() && !pull) return;
        JSONObject req = new JSONObject();
        try {
            // Request body: own code, route, letters and read_ids.
            req.put("code", myCode); req.put("route", route);
            req.put("letters", arr);
            // id прочитанных писем — сообщить соседу
            JSONArray rids = new JSONArray();
            // Read receipts for letters from this neighbour, taken from readIdsFor(nb.code, 25).
            for (String rid : ms.readIdsFor(nb.code, 25)) rids.put(rid);
            req.put("read_ids", rids);
        } catch (Exception e) { return; }
        // Blocks for up to 5 s to connect and 15 s per read.
        String resp = httpPost(nb.ip, PORT, "/mail/exchange", req.toString());
        // Null means the connection, write or read failed, or the reply had no header terminator.
        if (resp == null) { lastResult = "сбой POST к " + nb.ip + ":" + PORT; return; }
        try {
            JSONObject ro = new JSONObject(resp);
            JSONArray took = ro.optJSONArray("took_ids");
            int tookN = 0;
            // Only ids the peer reports in took_ids are marked. An id this side did not send has
            // no wasBag entry and is passed to handToLocal.
            if (took != null) for (int i = 0; i < took.length(); i++) {
                String id = took.optString(i, ""); if (!id.isEmpty()) {
                    tookN++;
                    // эфирные не отмечаем; остальные — переданы соседу
                    if (!etherIds.contains(id)) {
                        if (Boolean.TRUE.equals(wasBag.get(id))) ms.handBagLocal(id, nb.code);
                        else ms.handToLocal(id, nb.code);
                    }
                }
            }
            JSONArray back = ro.optJSONArray("letters");
            int forMe = 0, forRoute = 0;
            // Returned letters are split by normalised recipient: own code or "ether" go to the
            // inbox through mergeIncoming, any other go to the bag through mergeBag to be carried
            // on.
            if (back != null && back.length() > 0) {
                String myCodeN = MailStore.normCode(myCode);
                JSONArray toMe = new JSONArray(), toBag = new JSONArray();
                for (int i = 0; i < back.length(); i++) {
                    JSONObject o = back.optJSONObject(i); if (o == null) continue;
                    String to = MailStore.normCode(o.optString("to", ""));
                    if (myCodeN.equals(to) || "ether".equals(to)) {          // ко мне и эфир, как в handleExchange
                        toMe.put(o); forMe++;
                    } else { toBag.put(o); forRoute++; }
                }
                if (toMe.length() > 0) { JSONObject pack = new JSONObject(); pack.put("letters", toMe); ms.mergeIncoming(pack.toString()); }
                if (toBag.length() > 0) { JSONObject pack = new JSONObject(); pack.put("letters", toBag); ms.mergeBag(pack.toString()); }
            }
            // The "gave" count is arr.length(), so ether letters are included even though they are
            // never marked.
            lastResult = "обмен ок: отдал " + arr.length() + " (взяли " + tookN + "), получил " + (forMe + forRoute) + " (мне " + forMe + ", в сумку " + forRoute + ")";
        } catch (Throwable e) { lastResult = "ответ не разобран"; }
    }

    // ---------- звонки: очередь сигналов и соединения ----------
    public static final class Ring {
        /**
         * base is the caller's reply address, as built by its myBase.
         */
        public final String code, name, base;     // base — куда ответить (моя http://ip:47654)
        /**
         * Package-private constructor; only this class creates rings, in POST /lan/ring.
         */
        Ring(String c, String n, String b) { code = c; name = n; base = b; }
    }
    /**
     * Holds at most one incoming ring. A ring from another code while one is pending is answered
     * busy.
     */
    static volatile Ring pendingRing = null;          // входящий звонок, ждёт UI
    static volatile String outPeer = "";              // кому я звоню
    /**
     * Read only together with outPeer, so a phase belongs to one peer.
     */
    static volatile String outPhase = null;           // фаза исходящего звонка (null, accepted, declined или заданная setOutgoing)
    /**
     * Entries are {Long id, JSON string}. All access synchronizes on the list itself.
     */
    static final java.util.List<Object[]> sigQ = new java.util.ArrayList<>(); // {id, JSON-строка}
    /**
     * Incremented only inside the sigQ lock, so ids rise strictly.
     */
    static long sigId = 0;

    /**
     * Ids only grow, so a poller passing its last seen id as after gets just the newer signals.
     * Beyond 200 entries the oldest are dropped, and a poller more than 200 behind misses them.
     */
    static void pushSignal(JSONObject o) {
        synchronized (sigQ) {
            sigQ.add(new Object[]{ ++sigId, o.toString() });
            while (sigQ.size() > 200) sigQ.remove(0);
        }
    }

    /**
     * sigId is not reset, so later signals still have ids above any after a poller already holds.
     */
    public static void clearSignals() { synchronized (sigQ) { sigQ.clear(); } }

    /**
     * A null peer is stored as "".
     */
    public static void setOutgoing(String peer, String phase) { outPeer = peer == null ? "" : peer; outPhase = phase; }

    public static String outgoingPhase(String peer) {
        // Only the peer being called gets a phase. Any other code, or null, gets null.
        return peer != null && peer.equals(outPeer) ? outPhase : null;
    }

    /**
     * Resets both fields, so outgoingPhase returns null for every peer.
     */
    public static void clearOutgoing() { outPeer = ""; outPhase = null; }

    public static void clearRing(String code) {
        // Cleared only when the code matches, so an accept or decline from another code leaves the
        // current ring pending.
        Ring r = pendingRing; if (r != null && r.code.equals(code)) pendingRing = null;
    }

    /** Моя база для звонка (адрес телефона + единый порт агента). */
    public static String myBase() {
        // Returns empty when Net.lanIp gives an empty string.
        String ip = Net.lanIp();
        return ip.isEmpty() ? "" : "http://" + ip + ":" + PORT;
    }

    /** POST по базе вида http://ip[:порт]; без порта — порт агента. */
    public static String postBase(String base, String path, String json) {
        try {
            String noPre = base.replaceFirst("^https?://", "").replaceAll("/+$", "");
            String[] hp = noPre.split(":");
            String ip = hp[0];
            int port = hp.length > 1 ? Integer.parseInt(hp[1]) : PORT;
            return httpPost(ip, port, path, json);
        } catch (Throwable e) { return null; }
    }

    // ---------- TCP: принимаем обмен ----------
    private static void tcpLoop() {
        // Each accepted connection gets its own non-daemon thread. A slow client therefore never
        // blocks the accept loop.
        while (running && srv != null && Thread.currentThread() == thTcp) {
            Socket c;
            // An accept error waits 1 s while running. After stop closes srv, the loop check ends
            // it.
            try { c = srv.accept(); } catch (Throwable e) { if (running) sleep(1000); continue; }
            new Thread(() -> serve(c), "lan-http").start();
        }
    }

    private static void serve(Socket c) {
        // Filled only by handleExchange and run only after the response is flushed, so letters are
        // marked handed only when the reply was written.
        List<Runnable> marks = new ArrayList<>();   // отметки обмена — когда ответ ушёл
        try {
            // фильтр 0: слушаем всю сеть, но принимаем только частные адреса (см. isPrivate)
            // и петлю 127/8 — сам телефон: WebView звонка грузит страницу с 127.0.0.1
            byte[] pa = c.getInetAddress().getAddress();
            // Same address filter as udpRxLoop: private IPv4 or 127/8. Others are closed with no
            // reply.
            if (pa.length != 4 || !(isPrivate(pa) || pa[0] == 127)) { try{ c.close(); }catch(Throwable ig){} return; }
            // Reads block at most 8 s. A silent client makes read throw, and the catch closes the
            // connection.
            c.setSoTimeout(8000);
            InputStream in = c.getInputStream();
            // читаем байт-в-байт до конца заголовков: BufferedReader на
            // InputStreamReader жрёт буфер вперёд и теряет начало тела POST
            StringBuilder hs = new StringBuilder();
            // Bytes are appended as chars until the blank CRLFCRLF line, up to 8192 bytes. If the
            // budget runs out first, processing continues with the partial head.
            int ch = 0, budget = 8192;
            while (budget-- > 0 && (ch = in.read()) >= 0) {
                hs.append((char) ch);
                int L = hs.length();
                if (L >= 4 && hs.charAt(L-1) == '\n' && hs.charAt(L-2) == '\r'
                        && hs.charAt(L-3) == '\n' && hs.charAt(L-4) == '\r') break;
            }
            // Stream end before the head was complete closes without a reply.
            if (ch < 0) { c.close(); return; }
            String head = hs.toString();
            String first = head.split("\\r?\\n")[0].trim();
            int clen = 0;
            // Header names are matched case-insensitively and the last parseable Content-Length
            // wins. 15 is the length of "content-length:".
            for (String ln : head.split("\\r?\\n"))
                if (ln.toLowerCase(java.util.Locale.US).startsWith("content-length:")) {
                    try { clen = Integer.parseInt(ln.substring(15).trim()); } catch (Exception ig) {}
                }
            byte[] body = new byte[0];
            // A zero, negative or 3,000,000-plus length leaves the body empty. Early EOF leaves
            // the rest of the array zero-filled.
            if (clen > 0 && clen < 3000000) {
                body = new byte[clen]; int off = 0, r;
                while (off < clen && (r = in.read(body, off, clen - off)) > 0) off += r;
            }
            String resp;
            // /lancall — страница звонка и её скрипт отдаются из ассетов
            boolean lanCall = first.startsWith("GET /lancall.html") || first.startsWith("GET /lancall.js");
            if (lanCall) {
                // ".js" anywhere in the request line selects the script. A missing asset closes
                // the connection with no reply.
                byte[] ab = readAsset(first.contains(".js") ? "lancall.js" : "lancall.html");
                if (ab == null) { c.close(); return; }
                OutputStream os = c.getOutputStream();
                String ct = first.contains(".js") ? "application/javascript; charset=utf-8" : "text/html; charset=utf-8";
                // Assets write their own header and return before the JSON writer below.
                os.write(("HTTP/1.0 200 OK\r\nContent-Type: " + ct + "\r\nCache-Control: no-store\r\nContent-Length: " + ab.length + "\r\n\r\n").getBytes(UTF8));
                os.write(ab); os.flush(); c.close(); return;
            } else if (first.startsWith("GET /ping")) {
                // проба: жив ли агент и чей он
                resp = "{\"code\":\"" + esc(myCode) + "\",\"name\":\"" + esc(myName) + "\",\"ver\":\"" + esc("0.23.0") + "\",\"line\":\"местная\"}";
            } else if (first.startsWith("GET /who")) {
                // кто я и сколько писем в сумке
                int bag = 0;
                // Any failure to count leaves the bag at 0.
                try { if (appCtx != null) bag = MailStore.get(appCtx).bagIds().size(); } catch (Throwable ignored) {}
                resp = "{\"code\":\"" + esc(myCode) + "\",\"name\":\"" + esc(myName) + "\",\"bag\":" + bag + "}";
            } else if (first.startsWith("POST /mail/exchange")) {
                // The client IP lets handleExchange check this address's book entry.
                resp = handleExchange(new String(body, UTF8), c.getInetAddress().getHostAddress(), marks);
            } else if (first.startsWith("GET /lan/queue")) {
                // отдаём все сигналы с id больше after
                long after = 0;
                // Example: "GET /lan/queue?after=12&x=1 HTTP/1.0" gives 12. A missing or bad value
                // leaves 0, returning the whole queue.
                try { int ai = first.indexOf("after="); if (ai >= 0)
                    after = Long.parseLong(first.substring(ai + 6).split("&")[0].split(" ")[0]); } catch (Exception ig) {}
                StringBuilder sb = new StringBuilder("{\"signals\":[");
                synchronized (sigQ) {
                    boolean firstSig = true;
                    for (Object[] sg : sigQ) if ((Long) sg[0] > after) {
                        if (!firstSig) sb.append(','); firstSig = false;
                        // The stored JSON starts with "{". Dropping it splices the id in front, so
                        // {"type":"go"} with id 7 becomes {"id":7,"type":"go"}.
                        sb.append("{\"id\":").append(sg[0]).append(',').append(((String) sg[1]).substring(1)); // id — для after
                    }
                }
                sb.append("]}"); resp = sb.toString();
            } else if (first.startsWith("GET /lan/state")) {
                // Phase is reported only for the peer being called. null becomes the JSON literal
                // null.
                String code = qParam(first, "code");
                String ph = (outPeer != null && outPeer.equals(code)) ? outPhase : null;
                resp = "{\"phase\":" + (ph == null ? "null" : "\"" + ph + "\"") + "}";
            } else if (first.startsWith("POST /lan/ring")) {
                JSONObject j = new JSONObject(new String(body, UTF8));
                String fcode = j.optString("from", "");
                Ring cur = pendingRing;
                // Only a ring from a different code is busy. The same code ringing again replaces
                // the ring and raises the screen again.
                if (cur != null && !cur.code.equals(fcode)) {
                    resp = "{\"error\":\"busy\"}"; // на линии другой — не трогаем
                } else {
                    // from_name defaults to the caller's code, from_base to empty.
                    pendingRing = new Ring(fcode, j.optString("from_name", fcode), j.optString("from_base", ""));
                    resp = "{\"ok\":true}";
                    // поднять экран входящего звонка
                    final Ring rr = pendingRing;
                    Context cx = appCtx;
                    if (cx != null) {
                        Intent it = new Intent(cx, IncomingActivity.class);
                        // NEW_TASK is required to start an activity from a non-activity context.
                        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        it.putExtra("from", rr.code); it.putExtra("from_name", rr.name); it.putExtra("from_base", rr.base);
                        try { cx.startActivity(it); } catch (Throwable ignored) {}
                    }
                }
            } else if (first.startsWith("POST /lan/accept")) {
                JSONObject j = new JSONObject(new String(body, UTF8));
                String fcode = j.optString("from", "");
                // Only the peer being called can move the phase to accepted. The "go" signal tells
                // the polling call page to continue.
                if (outPeer != null && outPeer.equals(fcode)) {
                    outPhase = "accepted";
                    try { pushSignal(new JSONObject().put("type", "go")); } catch (Throwable ignored) {}
                }
                // Any pending ring from this code is cleared whether or not it matched.
                clearRing(fcode);
                resp = "{\"ok\":true}";
            } else if (first.startsWith("POST /lan/decline")) {
                String fcode = new JSONObject(new String(body, UTF8)).optString("from", "");
                // As with accept, the phase changes only for the current outgoing peer.
                if (outPeer != null && outPeer.equals(fcode)) outPhase = "declined";
                clearRing(fcode); resp = "{\"ok\":true}";
            } else if (first.startsWith("POST /lan/cancel")) {
                JSONObject j = new JSONObject(new String(body, UTF8));
                clearRing(j.optString("from", ""));
                // Also closes the incoming-call screen.
                try { IncomingActivity.finishActive(); } catch (Throwable ignored) {} // закрыть экран входящего
                resp = "{\"ok\":true}";
            } else if (first.startsWith("POST /lan/bye")) {
                JSONObject j = new JSONObject(new String(body, UTF8));
                // The bye goes into the queue for the call page, tagged with the sender's code.
                try { pushSignal(new JSONObject().put("type", "bye").put("from", j.optString("from", ""))); } catch (Throwable ignored) {}
                resp = "{\"ok\":true}";
            } else if (first.startsWith("POST /lan/signal")) {
                // сигнал кладём в очередь: type, sdp, candidate, from
                JSONObject j = new JSONObject(new String(body, UTF8));
                // Only type, sdp, candidate and from are copied. Any other field in the body is
                // dropped.
                JSONObject sig = new JSONObject();
                sig.put("type", j.optString("type", ""));
                if (j.has("sdp")) sig.put("sdp", j.get("sdp"));
                if (j.has("candidate")) sig.put("candidate", j.get("candidate"));
                sig.put("from", j.optString("from", ""));
                pushSignal(sig);
                resp = "{\"ok\":true}";
            } else if (first.startsWith("POST /lan/send") && "127.0.0.1".equals(c.getInetAddress().getHostAddress())) {
                // пересылаю сигнал на базу to от своего имени — только своей странице звонка (она с 127.0.0.1)
                JSONObject j = new JSONObject(new String(body, UTF8));
                // to is a base address in the form postBase parses.
                String to = j.optString("to", "");
                if (to.isEmpty()) { resp = "{\"error\":\"no to\"}"; }
                else {
                    JSONObject out = new JSONObject();
                    // from is always replaced by the own code, so the receiving peer sees this
                    // device as sender.
                    out.put("from", myCode); out.put("type", j.optString("type", ""));
                    if (j.has("sdp")) out.put("sdp", j.get("sdp"));
                    if (j.has("candidate")) out.put("candidate", j.get("candidate"));
                    String relayed = postBase(to, "/lan/signal", out.toString());
                    // Success means the peer's reply text contains "ok". A null or other reply is
                    // reported as a relay error.
                    resp = (relayed != null && relayed.contains("\"ok\"")) ? "{\"ok\":true}" : "{\"error\":\"relay failed\"}";
                }
            } else {
                // Unknown routes still get status 200, with an error object.
                resp = "{\"error\":\"нет такого маршрута\"}";
            }

            // Content-Length is the UTF-8 byte count, not the character count.
            byte[] rb = resp.getBytes(UTF8);
            OutputStream out = c.getOutputStream();
            out.write(("HTTP/1.0 200 OK\r\nContent-Type: application/json; charset=utf-8\r\n"
                    + "Content-Length: " + rb.length + "\r\nCache-Control: no-store\r\n\r\n").getBytes(UTF8));
            out.write(rb);
            out.flush();
            // Exchange marks run only here, after the flush. Any exception before this skips them.
            for (Runnable r : marks) r.run();
            c.close();
        } catch (Throwable e) {
            // Any failure, including invalid JSON bodies, just closes the connection with no
            // reply.
            try { c.close(); } catch (Throwable ig) {}
        }
    }

    /**
     * Принимающая сторона обмена: письма ко мне и в эфир — в ящик, в ответ — письма для звонящего, по его маршруту и эфирные.
     * Письма ему самому — только если с адреса ip звался этот код (KOM!); отметки об отданном — в marks, на после ответа.
     */
    private static String handleExchange(String body, String ip, List<Runnable> marks) {
        try {
            // Without a context or own code it answers ok false and accepts nothing.
            if (appCtx == null || myCode.isEmpty()) return "{\"ok\":false}";
            MailStore ms = MailStore.get(appCtx);
            JSONObject rq = new JSONObject(body);
            String caller = MailStore.normCode(rq.optString("code", ""));
            String route = rq.optString("route", "").trim();
            Neigh seen = book.get(ip);
            boolean his = seen != null && System.currentTimeMillis() - seen.seen < TTL && caller.equals(MailStore.normCode(seen.code));

            JSONArray in = rq.optJSONArray("letters");
            JSONArray took = new JSONArray();
            JSONArray accepted = new JSONArray();
            String mine = MailStore.normCode(myCode);
            // Letters are accepted only from a caller with a code, and only those to this device
            // or "ether". Each accepted id is listed in took so the caller can mark it.
            if (in != null && !caller.isEmpty()) {
                for (int i = 0; i < in.length(); i++) {
                    JSONObject o = in.optJSONObject(i);
                    if (o == null) continue;
                    String to = MailStore.normCode(o.optString("to", ""));
                    if (mine.equals(to)) { took.put(o.optString("id", "")); accepted.put(o); }   // ко мне
                    else if ("ether".equals(to)) { took.put(o.optString("id", "")); accepted.put(o); } // эфир
                    // остальные не берём
                }
            }
            // All accepted letters are merged in one call.
            if (accepted.length() > 0) { JSONObject pack = new JSONObject(); pack.put("letters", accepted); ms.mergeIncoming(pack.toString()); }

            // отметки о прочтении от соседа
            JSONArray rids = rq.optJSONArray("read_ids");
            if (rids != null) for (int i = 0; i < rids.length(); i++) {
                // Empty ids are skipped.
                String rid = rids.optString(i, ""); if (!rid.isEmpty()) ms.markReadPeer(rid);
            }

            // обратно: письма звонящему — исходящие и из сумки
            JSONArray give = new JSONArray();
            // gaveIds keeps one copy of each letter across the sources. The first source that
            // yields an id sets its kind.
            ArrayList<String[]> gave = new ArrayList<>();
            java.util.HashSet<String> gaveIds = new java.util.HashSet<>();
            // A caller gets letters addressed to itself only when his holds, that is, when it
            // announced that code from this IP.
            if (!caller.isEmpty() && his) {
                for (MailStore.Letter l : ms.unsentTo(caller)) {
                    if (gaveIds.contains(l.id)) continue; gaveIds.add(l.id);
                    give.put(l.json()); gave.add(new String[]{l.id, "h"});      // исходящее — вручаю ему самому
                }
                for (MailStore.Letter l : ms.bagTo(caller)) {
                    if (gaveIds.contains(l.id)) continue; gaveIds.add(l.id);
                    give.put(l.json()); gave.add(new String[]{l.id, "b"});      // из сумки
                }
            }
            // письма по маршруту звонящего
            if (!route.isEmpty() && !caller.isEmpty()) {
                // Any caller with a route also gets letters for that place and bag letters to it,
                // which it carries as a courier.
                for (MailStore.Letter l : ms.unsentForPlace(route)) {
                    if (gaveIds.contains(l.id)) continue; gaveIds.add(l.id);
                    give.put(l.json()); gave.add(new String[]{l.id, "o"});
                }
                for (MailStore.Letter l : ms.bagTo(route)) {
                    if (gaveIds.contains(l.id)) continue; gaveIds.add(l.id);
                    give.put(l.json()); gave.add(new String[]{l.id, "b"});
                }
            }
            // эфирные письма
            for (MailStore.Letter l : ms.unsentEther(5)) {
                // Ether letters go to every caller and are never marked, so they can go out again.
                if (gaveIds.contains(l.id)) continue; gaveIds.add(l.id);
                give.put(l.json()); gave.add(new String[]{l.id, "e"});          // "e": не отмечаю
            }

            JSONObject resp = new JSONObject();
            resp.put("ok", true); resp.put("took_ids", took); resp.put("letters", give);
            // The reply is serialised before any marks exist, so the marks cannot change what was
            // sent.
            String out = resp.toString();
            // отданное отмечаем только после того, как ответ ушёл (serve)
            for (String[] g : gave) {
                if ("e".equals(g[1])) continue;                                  // эфир НЕ помечаю
                // Marks run later in serve. Kind h goes through handToLocal, o through
                // handedToCourier, and b through handBagLocal.
                marks.add(() -> {
                    if ("h".equals(g[1])) ms.handToLocal(g[0], caller);      // как в exchangeWith
                    else if ("o".equals(g[1])) ms.handedToCourier(g[0], caller);
                    else ms.handBagLocal(g[0], caller);
                });
            }
            return out;
        } catch (Throwable e) { return "{\"ok\":false}"; }
    }

    // ---------- клиент: POST по голому HTTP/1.0 ----------
    private static String httpPost(String ip, int port, String path, String json) {
        // Kept outside try so the catch can close a half-open socket.
        Socket c = null;
        try {
            byte[] b = json.getBytes(UTF8);
            c = new Socket();
            // Connect waits at most 5 s, then each read at most 15 s.
            c.connect(new InetSocketAddress(ip, port), 5000);
            c.setSoTimeout(15000);
            OutputStream out = c.getOutputStream();
            // HTTP/1.0 with Connection: close makes the server end the stream, so reading until
            // EOF collects the whole reply.
            out.write(("POST " + path + " HTTP/1.0\r\nHost: " + ip + "\r\n"
                    + "Content-Type: application/json\r\nContent-Length: " + b.length + "\r\n"
                    + "Connection: close\r\n\r\n").getBytes(UTF8));
            out.write(b);
            out.flush();
            InputStream in = c.getInputStream();
            java.io.ByteArrayOutputStream all = new java.io.ByteArrayOutputStream();
            byte[] buf = new byte[8192]; int r;
            // Stops reading once more than 4,000,000 bytes are buffered.
            while ((r = in.read(buf)) > 0) { all.write(buf, 0, r); if (all.size() > 4000000) break; }
            try { c.close(); } catch (Throwable ig) {}
            String raw = new String(all.toByteArray(), UTF8);
            int i = raw.indexOf("\r\n\r\n");
            // Returns everything after the first blank line. The status line is not checked, so an
            // error status body is returned as is.
            return i >= 0 ? raw.substring(i + 4) : null;
        } catch (Throwable e) {
            try { if (c != null) c.close(); } catch (Throwable ig) {}
            return null;
        }
    }

    // ---------- помощники ----------
    /** Читает сырые байты ассета (для /lancall — страница отдаётся агентом). */
    static byte[] readAsset(String name) {
        try {
            java.io.ByteArrayOutputStream bo = new java.io.ByteArrayOutputStream();
            // With no bound context this throws, and the catch returns null.
            java.io.InputStream is = appCtx.getAssets().open(name);
            byte[] buf = new byte[8192]; int n;
            while ((n = is.read(buf)) > 0) bo.write(buf, 0, n);
            is.close(); return bo.toByteArray();
        } catch (Throwable e) { return null; }
    }

    static String qParam(String line, String key) {
        try {
            // Example: "GET /lan/state?code=ab-1 HTTP/1.0" with key "code" gives "ab-1". The value
            // is not URL-decoded.
            int ai = line.indexOf(key + "=");
            if (ai < 0) return "";
            return line.substring(ai + key.length() + 1).split("&")[0].split(" ")[0];
        } catch (Exception e) { return ""; }
    }

    /**
     * Returns empty for null.
     */
    private static String esc(String s) {
        if (s == null) return "";
        // Backslashes are doubled first, so the quote escapes added next are not doubled again.
        // Newlines become spaces.
        return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", " ");
    }

    /**
     * Keeps the application context, so no activity is held by the static field.
     */
    public static void bindContext(Context ctx) { appCtx = ctx.getApplicationContext(); }
    private static Context nullSafeCtx() { return appCtx; }
    /**
     * Swallows the interrupt and returns early, which is how kick cuts the exchange loop's wait
     * short.
     */
    private static void sleep(long ms) { try { Thread.sleep(ms); } catch (InterruptedException ig) {} }
}
