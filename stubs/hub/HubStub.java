/*
 * Serves an in-memory imitation of the hub, so its replies prove nothing about how the real hub
 * answers the same calls. handle reads each request body, serves the update file and the journal
 * uploads without parsing them, parses everything else as JSON and dispatches it by path in route.
 * Most calls check a code against that account's current token through auth. join, login,
 * password, pin and unlock each issue a fresh token, so any older token stops working. Letters are
 * stored by id and then feed inbox, ack and bag, and put records who exchanged letters in the
 * talked map, which the lost-phone confirmations check.
 */
package hub;

/*
 * HubStub: a stand-in for the ЦК hub server, which can't be had here.
 * One small HTTP server on 127.0.0.1 (port from its argument, 0 = any free one), state kept in
 * memory only, every reply worked out from what it was sent. It answers the calls the app makes
 * (accounts, mail, courier bags, places, sensor, update, /wlog/upload); point the app at it with
 * the system property kommunizm.hub=http://127.0.0.1:<port>.
 * Run: mvn -q exec:java -Dexec.mainClass=hub.HubStub -Dexec.classpathScope=test -Dexec.args="8089 kom0002=Партиец"
 * Arguments after the port grant ranks, code=rank: an account gets its rank when it is made, others are «Товарищ».
 * In a test: HubStub h = HubStub.start(0, "kom0001=Член Политбюро"); ... h.port() ... h.stop();
 * Ether clips (to "ether") go to every comrade's inbox but their sender's, until that comrade acks them.
 * Refusals come back as HTTP 200 with {"error": "..."}, as the app's callers read them.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class HubStub {
    static final String VERSION = "0.24.0";
    static final String APK = "/files/kommunizm-update.apk";
    static final int NEED = 2;                            // confirmations a lost-phone request needs
    static final long RIPEN_MS = 24 * 3600_000L;          // and the time it takes to ripen
    static final String[][] PLACES = {
        {"село Ивановка", "Тамбовская обл."}, {"село Ивановка", "Самарская обл."},
        {"село Петровское", "Ярославская обл."}, {"село Берёзовка", "Пермский край"},
        {"село Никольское", "Ленинградская обл."}, {"село Покровское", "Свердловская обл."},
        {"село Красное", "Липецкая обл."}, {"село Михайловка", "Волгоградская обл."},
        {"село Сосновка", "Пензенская обл."}, {"деревня Васильево", "Тверская обл."},
        {"посёлок Заречный", "Рязанская обл."}, {"город Ряжск", "Рязанская обл."},
    };

    static final class Account {
        String code, name, token, joined, password = "", pin = "", question = "", answer = "";
        String city = "", birthYear = "", photo = "", stupen = "Товарищ";
    }

    final HttpServer http;
    final SecureRandom rnd = new SecureRandom();
    final Map<String, Account> accounts = new LinkedHashMap<>();
    final Map<String, JSONObject> letters = new LinkedHashMap<>();   // id → letter as put
    final Set<String> acked = new HashSet<>();                       // letter ids; an ether clip's as "id code"
    final Map<String, String> ranks = new HashMap<>();               // code → rank granted at start
    final Map<String, String> bagOf = new HashMap<>();               // id → courier's code
    final Map<String, List<JSONObject>> journals = new HashMap<>();  // sender's code → entries
    final Map<String, Set<String>> talked = new HashMap<>();         // code → codes it exchanged letters with
    final Map<String, Long> requests = new HashMap<>();              // code → when its request opened
    final Map<String, Set<String>> signers = new HashMap<>();        // code → who confirmed its request
    final Map<String, JSONObject> sensors = new HashMap<>();         // code → last report
    final Map<String, String> wlogs = new HashMap<>();               // name → last journal uploaded
    final byte[] apk;
    final String apkSha;

    private HubStub(int port) throws Exception {
        StringBuilder sb = new StringBuilder("ЦК stand-in update " + VERSION + "\n");
        for (int i = 0; i < 2000; i++) sb.append("строка ").append(i).append(" обновления\n");
        apk = sb.toString().getBytes(StandardCharsets.UTF_8);
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(apk)) hex.append(String.format("%02x", b));
        apkSha = hex.toString();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);   // the default executor: one thread, so no locking
        http.start();
    }

    public static HubStub start(int port, String... grants) {
        HubStub h;
        try { h = new HubStub(port); } catch (Exception e) { throw new RuntimeException(e); }
        for (String g : grants) h.ranks.put(code(g.substring(0, g.indexOf('='))), g.substring(g.indexOf('=') + 1).trim());
        return h;
    }

    public int port() { return http.getAddress().getPort(); }

    public void stop() { http.stop(0); }

    public static void main(String[] args) {
        HubStub h = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089,
                args.length > 1 ? java.util.Arrays.copyOfRange(args, 1, args.length) : new String[0]);
        System.out.println("hub stand-in on http://127.0.0.1:" + h.port());
    }

    // ─── HTTP ───

    void handle(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            byte[] raw = readAll(ex.getRequestBody());
            if (path.equals(APK)) { send(ex, 200, "application/vnd.android.package-archive", apk); return; }
            if (path.equals("/wlog/upload")) {
                wlogs.put(q.getOrDefault("name", ""), new String(raw, StandardCharsets.UTF_8));
                reply(ex, new JSONObject().put("ok", true));
                return;
            }
            String text = new String(raw, StandardCharsets.UTF_8).trim();
            JSONObject b;
            try { b = new JSONObject(text.isEmpty() ? "{}" : text); }
            catch (Exception e) { reply(ex, err("тело не JSON")); return; }
            JSONObject r = route(path, q, b);
            if (r == null) send(ex, 404, "application/json; charset=utf-8",
                    err("нет такого вызова: " + path).toString().getBytes(StandardCharsets.UTF_8));
            else reply(ex, r);
        } catch (Exception e) {
            try { reply(ex, err("сбой пульта: " + e)); } catch (Exception ignored) {}
        } finally { ex.close(); }
    }

    JSONObject route(String path, Map<String, String> q, JSONObject b) throws Exception {
        switch (path) {
            case "/hub/auth/join": return join(b.optString("name", "").trim());
            case "/hub/auth/login": return login(b.optString("address", ""), b.optString("password", ""));
            case "/hub/whois": return whois(q.get("code"), q.get("token"));
            case "/hub/profile": return profile(b);
            case "/hub/photo": return photo(b.optString("code"), b.optString("token"));
            case "/hub/password": return password(b);
            case "/hub/auth/pin": return pin(b);
            case "/hub/auth/unlock": return unlock(b);
            case "/hub/auth/friends-request": return friendsRequest(b.optString("code"));
            case "/hub/auth/friends-pending": return friendsPending(q.get("code"), q.get("token"));
            case "/hub/auth/friends-status": return friendsStatus(q.get("code"));
            case "/hub/auth/friends-confirm": return friendsConfirm(b);
            case "/hub/auth/friends-cancel": return friendsCancel(b.optString("code"), b.optString("token"));
            case "/hub/book": return book(q.get("token"));
            case "/hub/mail/put": return put(b);
            case "/hub/mail/inbox": return inbox(q.get("code"), q.get("token"), num(q.get("limit"), 50));
            case "/hub/mail/ack": return ack(b);
            case "/hub/mail/journal": return journal(q.get("code"), q.get("token"), num(q.get("limit"), 100));
            case "/hub/mail/bag": return bag(b);
            case "/hub/places/search": return places(q.get("q"), q.get("token"), num(q.get("limit"), 10));
            case "/hub/sensor": sensors.put(b.optString("code"), b); return new JSONObject().put("ok", true);
            case "/hub/update": return new JSONObject().put("version", VERSION)
                    .put("url", "http://127.0.0.1:" + port() + APK).put("sha256", apkSha);
            default: return null;
        }
    }

    // ─── accounts ───

    JSONObject join(String name) throws Exception {
        if (name.isEmpty()) return err("Назовитесь: без имени в партию не принимают");
        Account a = null;
        for (Account x : accounts.values()) if (x.name.equalsIgnoreCase(name)) a = x;
        if (a != null && !a.password.isEmpty())
            return err("Это имя под паролем: войдите по адресу " + a.name + "@ком" + a.code.substring(3) + " и паролю");
        if (a == null) {
            a = new Account();
            a.code = String.format(Locale.US, "kom%04d", accounts.size() + 1);
            a.name = name;
            a.stupen = ranks.getOrDefault(a.code, a.stupen);
            a.joined = new SimpleDateFormat("dd.MM.yyyy", Locale.US).format(new Date());
            accounts.put(a.code, a);
        }
        return entered(a);
    }

    JSONObject login(String address, String password) throws Exception {
        int at = address.lastIndexOf('@');
        if (at < 0) return err("Адрес пишется так: Имя@ком0001");
        String name = address.substring(0, at).trim();
        Account a = accounts.get(code(address.substring(at + 1)));
        if (a == null || (!name.isEmpty() && !a.name.equalsIgnoreCase(name))) return err("Такого адреса на пульте нет");
        if (a.password.isEmpty()) return err("Пароль у этого партбилета не задан");
        if (!a.password.equals(password)) return err("Пароль не тот");
        return entered(a);
    }

    JSONObject entered(Account a) throws Exception {
        a.token = token();
        return new JSONObject().put("ok", true).put("code", a.code).put("name", a.name)
                .put("token", a.token).put("stupen", a.stupen);
    }

    JSONObject whois(String code, String token) throws Exception {
        Account a = auth(code, token);
        if (a == null) return err("Жетон не тот");
        return new JSONObject().put("name", a.name).put("joined", a.joined).put("city", a.city)
                .put("birth_year", a.birthYear).put("soc", true).put("has_photo", !a.photo.isEmpty())
                .put("stupen", a.stupen).put("has_password", !a.password.isEmpty());
    }

    JSONObject profile(JSONObject b) throws Exception {
        Account a = accounts.get(b.optString("code"));
        if (a == null) return err("Нет такого партбилета");
        if (b.has("city")) a.city = b.optString("city");
        if (b.has("birth_year")) a.birthYear = b.optString("birth_year");
        if (b.has("photo")) a.photo = b.optString("photo");
        return new JSONObject().put("ok", true);
    }

    JSONObject photo(String code, String token) throws Exception {
        Account a = auth(code, token);
        return a == null ? err("Жетон не тот") : new JSONObject().put("photo", a.photo);
    }

    JSONObject password(JSONObject b) throws Exception {
        Account a = accounts.get(b.optString("code"));
        if (a == null) return err("Нет такого партбилета");
        String old = b.optString("old_password"), nw = b.optString("new_password");
        boolean byToken = a.token != null && a.token.equals(b.optString("token"));
        boolean byOld = !a.password.isEmpty() && a.password.equals(old);
        if (!byToken && !byOld) return err("Нужен свой жетон или действующий пароль");
        a.password = nw;
        a.token = token();
        return new JSONObject().put("ok", true).put("msg", nw.isEmpty() ? "пароль снят" : "пароль записан")
                .put("token", a.token);
    }

    JSONObject pin(JSONObject b) throws Exception {
        Account a = auth(b.optString("code"), b.optString("token"));
        if (a == null) return err("Жетон не тот: войдите заново");
        String pin = b.optString("pin", "");
        if (pin.isEmpty()) return err("Код пустой");
        a.pin = pin;
        if (b.has("question")) { a.question = b.optString("question"); a.answer = b.optString("answer"); }
        a.token = token();
        return new JSONObject().put("ok", true).put("token", a.token);
    }

    JSONObject unlock(JSONObject b) throws Exception {
        Account a = auth(b.optString("code"), b.optString("token"));
        if (a == null) return err("Жетон не тот: войдите заново");
        if (a.pin.isEmpty()) return err("Код на пульте не задан");
        if (!a.pin.equals(b.optString("pin"))) return err("Код не тот");
        a.token = token();
        return new JSONObject().put("ok", true).put("token", a.token);
    }

    // ─── a lost phone: comrades confirm ───

    JSONObject friendsRequest(String code) throws Exception {
        if (!accounts.containsKey(code)) return err("Нет такого партбилета");
        if (!requests.containsKey(code)) { requests.put(code, System.currentTimeMillis()); signers.put(code, new LinkedHashSet<>()); }
        return new JSONObject().put("ok", true).put("note", "Просьба открыта: нужно " + NEED + " подтверждения товарищей");
    }

    JSONObject friendsPending(String code, String token) throws Exception {
        if (auth(code, token) == null) return err("Жетон не тот");
        JSONArray a = new JSONArray();
        for (String c : requests.keySet())
            if (!c.equals(code) && talkedOf(code).contains(c) && !signers.get(c).contains(code))
                a.put(new JSONObject().put("code", c).put("name", accounts.get(c).name));
        return new JSONObject().put("requests", a);
    }

    JSONObject friendsStatus(String code) throws Exception {
        Long opened = requests.get(code);
        if (opened == null) return new JSONObject().put("live", false).put("signed", 0).put("need", NEED).put("left_text", "");
        long m = Math.max(0, opened + RIPEN_MS - System.currentTimeMillis()) / 60_000;
        return new JSONObject().put("live", true).put("signed", signers.get(code).size()).put("need", NEED)
                .put("left_text", m / 60 + " ч " + m % 60 + " мин");
    }

    JSONObject friendsConfirm(JSONObject b) throws Exception {
        String code = b.optString("code"), target = b.optString("target");
        if (auth(code, b.optString("token")) == null) return err("Жетон не тот");
        if (!requests.containsKey(target)) return err("Просьбы нет: её отозвали или не открывали");
        if (target.equals(code) || !talkedOf(code).contains(target)) return err("Подтверждают только те, с кем была переписка");
        if (!signers.get(target).add(code)) return err("Вы уже подтвердили");
        return new JSONObject().put("ok", true).put("note", "Подтверждено: " + signers.get(target).size() + " из " + NEED);
    }

    JSONObject friendsCancel(String code, String token) throws Exception {
        if (auth(code, token) == null) return err("Жетон не тот");
        boolean had = requests.remove(code) != null;
        signers.remove(code);
        return new JSONObject().put("ok", true).put("note", had ? "Просьба отозвана" : "Просьбы и не было");
    }

    JSONObject book(String token) throws Exception {
        if (byToken(token) == null) return err("Жетон не тот");
        JSONArray a = new JSONArray();
        for (Account x : accounts.values())
            a.put(new JSONObject().put("code", x.code).put("name", x.name).put("city", x.city));
        return new JSONObject().put("comrades", a);
    }

    // ─── mail ───

    JSONObject put(JSONObject b) throws Exception {
        String code = b.optString("code");
        if (auth(code, b.optString("token")) == null) return err("Жетон не тот: войдите по паролю");
        JSONArray in = b.optJSONArray("letters"), ok = new JSONArray(), dup = new JSONArray();
        for (int i = 0; in != null && i < in.length(); i++) {
            JSONObject l = new JSONObject(in.getJSONObject(i).toString());
            String id = l.optString("id", "").trim();
            if (id.isEmpty()) continue;
            if (letters.containsKey(id)) { dup.put(id); continue; }
            l.put("type", l.optString("type", l.optString("kind", "letter")));   // the kind is answered as "type"
            l.remove("kind");
            letters.put(id, l);
            ok.put(id);
            String to = l.optString("to");
            if (accounts.containsKey(to) && !to.equals(code)) { talkedOf(code).add(to); talkedOf(to).add(code); }
        }
        return new JSONObject().put("accepted", ok).put("dup", dup);
    }

    JSONObject inbox(String code, String token, int limit) throws Exception {
        if (auth(code, token) == null) return err("Жетон не тот");
        JSONArray a = new JSONArray();
        for (JSONObject l : letters.values())
            if (a.length() < limit && (code.equals(l.optString("to")) && !acked.contains(l.optString("id"))
                    || ether(l, code) && !acked.contains(l.optString("id") + " " + code))) a.put(l);
        return new JSONObject().put("letters", a);
    }

    JSONObject ack(JSONObject b) throws Exception {
        String code = b.optString("code");
        if (auth(code, b.optString("token")) == null) return err("Жетон не тот");
        JSONArray ids = b.optJSONArray("ids"), out = new JSONArray();
        for (int i = 0; ids != null && i < ids.length(); i++) {
            String id = ids.optString(i, "");
            JSONObject l = letters.get(id);
            if (l != null && ether(l, code)) { acked.add(id + " " + code); out.put(id); continue; }
            if (l == null || !(code.equals(l.optString("to")) || code.equals(bagOf.get(id)))) continue;
            if (acked.add(id)) note(l, "ack", code);
            out.put(id);
        }
        return new JSONObject().put("acked", out);
    }

    JSONObject journal(String code, String token, int limit) throws Exception {
        if (auth(code, token) == null) return err("Жетон не тот");
        List<JSONObject> j = journals.getOrDefault(code, new ArrayList<>());
        return new JSONObject().put("journal", new JSONArray(j.subList(Math.max(0, j.size() - limit), j.size())));
    }

    JSONObject bag(JSONObject b) throws Exception {
        String code = b.optString("code");
        if (auth(code, b.optString("token")) == null) return err("Жетон не тот");
        JSONArray route = b.optJSONArray("route"), out = new JSONArray();
        int limit = b.optInt("limit", 100);
        JSONObject waiting = new JSONObject();
        for (JSONObject l : letters.values()) {
            String id = l.optString("id"), place = l.optString("place", "").trim(), holder = bagOf.get(id);
            if (place.isEmpty() || acked.contains(id) || (holder != null && !holder.equals(code))) continue;
            if (route != null && !onRoute(route, place)) continue;
            if (out.length() >= limit) { waiting.put(place, waiting.optInt(place, 0) + 1); continue; }
            if (holder == null) { bagOf.put(id, code); note(l, "bag", code); }
            out.put(l);
        }
        return new JSONObject().put("letters", out).put("waiting", waiting);
    }

    /** An ether clip, heard by everyone but its sender. */
    static boolean ether(JSONObject l, String code) {
        return "ether".equals(l.optString("to")) && !code.equals(l.optString("from"));
    }

    static boolean onRoute(JSONArray route, String place) {
        for (int i = 0; i < route.length(); i++) if (route.optString(i, "").trim().equalsIgnoreCase(place)) return true;
        return false;
    }

    void note(JSONObject l, String action, String courier) throws Exception {
        journals.computeIfAbsent(l.optString("from"), k -> new ArrayList<>()).add(new JSONObject()
                .put("action", action).put("lid", l.optString("id")).put("courier", courier)
                .put("ts", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date())));
    }

    JSONObject places(String q, String token, int limit) throws Exception {
        if (byToken(token) == null) return err("Жетон не тот");
        String s = q == null ? "" : q.trim().toLowerCase(Locale.ROOT).replace('ё', 'е');
        JSONArray a = new JSONArray();
        for (String[] p : PLACES)
            if (a.length() < limit && p[0].toLowerCase(Locale.ROOT).replace('ё', 'е').contains(s))
                a.put(new JSONObject().put("name", p[0]).put("region", p[1]));
        return new JSONObject().put("places", a);
    }

    // ─── helpers ───

    Account auth(String code, String token) {
        Account a = code == null ? null : accounts.get(code);
        return a != null && a.token != null && a.token.equals(token) ? a : null;
    }

    Account byToken(String token) {
        for (Account a : accounts.values()) if (a.token != null && a.token.equals(token)) return a;
        return null;
    }

    Set<String> talkedOf(String code) { return talked.computeIfAbsent(code, k -> new HashSet<>()); }

    String token() {
        byte[] b = new byte[16];
        rnd.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    /** "ком0001", "КОМ-0001", "kom0001" → "kom0001". */
    static String code(String s) {
        String t = s.trim().toLowerCase(Locale.ROOT).replace('ё', 'е');
        if (t.startsWith("ком")) t = "kom" + t.substring(3);
        return t.replaceAll("[^a-z0-9]", "");
    }

    static JSONObject err(String msg) {
        try { return new JSONObject().put("error", msg); } catch (Exception e) { throw new RuntimeException(e); }
    }

    static int num(String s, int dflt) {
        try { return Integer.parseInt(s); } catch (Exception e) { return dflt; }
    }

    static Map<String, String> query(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw != null) for (String kv : raw.split("&")) {
            int eq = kv.indexOf('=');
            if (eq > 0) m.put(URLDecoder.decode(kv.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    static byte[] readAll(InputStream in) throws Exception {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
        return bo.toByteArray();
    }

    static void reply(HttpExchange ex, JSONObject o) throws Exception {
        send(ex, 200, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws Exception {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream o = ex.getResponseBody()) { o.write(body); }
    }
}
