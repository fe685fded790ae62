/*
 * Runs the phone's mail exchange with the hub and a manual courier bag. Each sync run posts unsent
 * outgoing letters, fetches the inbox, acknowledges received letters, fetches the delivery
 * journal, prunes the store, and builds a one-line summary. A running flag, the last run time and
 * the last message are shared in static fields, and takeBag and handOver also overwrite that
 * message. Every exchange reads the code from the "kommunizm" preferences and the token from Net.
 */
package ru.ixdalor.kommunizm;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Почтовый обмен с пультом: сдать исходящие письма, забрать входящие,
 * подтвердить их получение и подтянуть журнал вручений. Также ручная сумка
 * курьера: набрать письма по маршруту и сдать вручённые.
 */
public final class ServerTruck {
    private ServerTruck() {}

    /** Минимальная пауза между заездами, мс. */
    public static final long COOLDOWN_MS = 15_000;

    /**
     * Zero means no run yet, so the cooldown check is skipped. It is set in sync's finally block,
     * so failed runs also start the cooldown.
     */
    private static volatile long lastRun = 0;
    /**
     * Returned as-is by sync while a run is in progress or during the cooldown.
     */
    private static volatile String lastMsg = "почта ещё не выезжала";
    /**
     * Only syncInner adds to it, and the busy check keeps that to one run at a time.
     */
    private static volatile int newSinceStart = 0;     // сколько писем принято с запуска процесса
    /**
     * Set only inside the class lock in sync and cleared in its finally block.
     */
    private static volatile boolean busy = false;

    /** Итог последнего заезда. */
    public static String lastMessage() { return lastMsg; }

    /** Сколько новых писем принято с запуска процесса. */
    public static int newSinceStart() { return newSinceStart; }

    /** Идёт ли сейчас заезд. */
    public static boolean isBusy() { return busy; }

    /** Есть ли у активной сети выход в интернет. */
    public static boolean online(Context ctx) {
        try {
            ConnectivityManager cm = (ConnectivityManager)
                ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return false;
            Network n = cm.getActiveNetwork();
            if (n == null) return false;
            NetworkCapabilities c = cm.getNetworkCapabilities(n);
            return c != null && c.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        } catch (Exception e) {
            // A failed check does not block the exchange; the network calls that follow decide the
            // outcome.
            return true;   // проверка не удалась — считаем, что связь есть
        }
    }

    /** Запустить заезд в фоне; по окончании вызвать done. */
    public static void kick(Context ctx, Runnable done) {
        // The thread keeps the application context, not the caller's. done runs on this background
        // thread even when sync throws or returns the cached message.
        new Thread(() -> {
            try { sync(ctx.getApplicationContext()); } catch (Exception ignored) {}
            if (done != null) done.run();
        }).start();
    }

    /** Один заезд паровоза; в паузе между заездами возвращает прошлый итог, не гоняя сеть. */
    public static String sync(Context ctx) {
        // Checking busy and setting it under one lock stops two threads from both passing the
        // check.
        synchronized (ServerTruck.class) {   // проверка и busy = true — за один шаг
            if (busy) return lastMsg;   // заезд уже идёт
            long since = System.currentTimeMillis() - lastRun;
            // Example: a run ended 10 000 ms ago, which is under 15 000, so the old message comes
            // back without any network call.
            if (lastRun > 0 && since < COOLDOWN_MS) return lastMsg;
            busy = true;
        }
        // The finally block resets busy and stamps lastRun even if syncInner throws.
        try { return syncInner(ctx); }
        finally { busy = false; lastRun = System.currentTimeMillis(); }
    }

    private static String syncInner(Context ctx) {
        MailStore ms = MailStore.get(ctx);
        String code = ctx.getSharedPreferences("kommunizm", 0).getString("code", "");
        String tok = Net.token();
        // The checks run in order: code, then token, then connectivity. Each early return also
        // stores its message in lastMsg.
        if (code == null || code.isEmpty())
            return lastMsg = "нет партбилета — почта не поедет";
        if (tok == null || tok.isEmpty())
            return lastMsg = "нет жетона: войдите по паролю — тогда почта поедет из любой сети";
        if (!online(ctx)) return lastMsg = "нет связи с пультом — письма ждут оказии";

        int sent = 0, got = 0, acked = 0;
        // 1) сдать исходящие
        List<MailStore.Letter> out = ms.unsentOut(100);
        // At most 100 letters go per run; the rest wait for later runs.
        if (!out.isEmpty()) {
            try {
                JSONObject body = new JSONObject();
                body.put("code", code);
                body.put("token", tok);
                JSONArray arr = new JSONArray();
                for (MailStore.Letter l : out) arr.put(l.json());
                body.put("letters", arr);
                String r = Net.postJson("https://hub.example/hub/mail/put", body.toString());
                // The reply reaches markAccepted before errOf inspects it. An error or null reply
                // then ends the run before the inbox, ack and journal steps and before prune.
                sent = ms.markAccepted(r);
                String err = errOf(r);
                if (err != null) return lastMsg = "пульт не принял: " + err;
            } catch (Exception e) {
                return lastMsg = "письма не сдались: " + safe(e.getMessage());
            }
        }
        // 2) забрать входящие
        try {
            // Inbox failures are swallowed so the ack and journal steps still run.
            String r = Net.getUrl(Net.withToken("https://hub.example/hub/mail/inbox?code="
                + code + "&limit=50"));
            if (r != null) got = ms.mergeIncoming(r);
        } catch (Exception ignored) { /* подвезут в другой раз */ }
        // 2б) подтвердить получение принятых писем
        List<String> pending = ms.undeliveredIn();
        // A letter is marked delivered only if the ack reply parses and has no error. A null reply
        // counts as a failure, so those ids are sent again next run.
        if (!pending.isEmpty()) {
            try {
                JSONObject ack = new JSONObject();
                ack.put("code", code);
                ack.put("token", tok);
                JSONArray ids = new JSONArray();
                for (String id : pending) ids.put(id);
                ack.put("ids", ids);
                // отмечаем, только когда пульт принял подтверждение; иначе — в следующий заезд
                if (errOf(Net.postJson("https://hub.example/hub/mail/ack", ack.toString())) == null)
                    for (String id : pending) ms.markDelivered(id);
            } catch (Exception ignored) {}
        }
        // 3) журнал вручений отправленных писем
        try {
            String r = Net.getUrl(Net.withToken("https://hub.example/hub/mail/journal?code="
                + code + "&limit=100"));
            if (r != null) acked = ms.mergeJournal(r);
        } catch (Exception ignored) { /* пульт не ответил — в следующий заезд */ }
        // Reached only when the outgoing step did not return early.
        ms.prune();

        newSinceStart += got;
        StringBuilder sb = new StringBuilder();
        // Example: sent 3, got 1, acked 0 gives "сдано 3 письма, принято 1 новое" followed by the
        // time.
        if (sent > 0) sb.append("сдано ").append(sent).append(plural(sent, "письмо", "письма", "писем"));
        if (got > 0) {
            if (sb.length() > 0) sb.append(", ");
            sb.append("принято ").append(got).append(plural(got, "новое", "новых", "новых"));
        }
        if (acked > 0) {
            if (sb.length() > 0) sb.append(", ");
            sb.append("вручено ").append(acked);
        }
        if (sb.length() == 0) sb.append("обмен чист: новых писем нет");
        lastMsg = sb.append(" · ").append(now()).toString();
        return lastMsg;
    }

    // ─── СУМКА КУРЬЕРА: взять письма по маршруту, затем сдать вручённые ───

    /** Набрать в сумку письма по маршруту (пункты через запятую, точку с запятой или строку). */
    public static String takeBag(Context ctx, String route) {
        MailStore ms = MailStore.get(ctx);
        String code = ctx.getSharedPreferences("kommunizm", 0).getString("code", "");
        String tok = Net.token();
        // Unlike sync, this checks only the token, not the code or connectivity.
        if (tok == null || tok.isEmpty())
            return lastMsg = "нет жетона: войдите по паролю — тогда сумка наберётся";
        try {
            JSONObject body = new JSONObject();
            body.put("code", code); body.put("token", tok);
            JSONArray arr = new JSONArray();
            // Example: "A, B;;C" gives ["A","B","C"]. Empty pieces are dropped, and with none left
            // the route key is omitted.
            for (String s : route.split("[,;\n]")) { String t = s.trim(); if (!t.isEmpty()) arr.put(t); }
            if (arr.length() > 0) body.put("route", arr);
            body.put("limit", MailStore.CAP_BAG);
            // The bag size is taken before the request. The increase, clamped at zero, is added to
            // the bag_taken counter.
            int had = ms.bagIds().size();
            String r = Net.postJson("https://hub.example/hub/mail/bag", body.toString());
            String err = errOf(r);
            if (err != null) return lastMsg = "сумку не набрали: " + err;
            // n, as returned by mergeBag, goes into the message; grew only feeds the counter.
            int n = ms.mergeBag(r);
            int grew = Math.max(0, ms.bagIds().size() - had);   // сколько писем прибавилось в сумке
            if (grew > 0) {
                SharedPreferences sp = ctx.getSharedPreferences("kommunizm", 0);
                sp.edit().putInt("bag_taken", sp.getInt("bag_taken", 0) + grew).apply();
            }
            int waiting = 0;                                 // сколько писем ещё ждёт на маршруте
            // Sums the integer values of the "waiting" object, e.g. {"A":2,"B":3} gives 5. Parse
            // failures leave it at 0.
            try { JSONObject w = new JSONObject(r).optJSONObject("waiting");
                  if (w != null) { Iterator<String> it = w.keys();
                      while (it.hasNext()) waiting += w.optInt(it.next(), 0); } } catch (Exception ignored) {}
            return lastMsg = "в сумке " + n + plural(n, "письмо", "письма", "писем")
                + " · на маршруте ждёт ещё " + waiting + " · " + now();
        } catch (Exception e) {
            return lastMsg = "сумка не набралась: " + safe(e.getMessage());
        }
    }

    /** Сдать пульту вручение всех писем из сумки. */
    public static String handOver(Context ctx) {
        MailStore ms = MailStore.get(ctx);
        String code = ctx.getSharedPreferences("kommunizm", 0).getString("code", "");
        String tok = Net.token();
        // No token check here. All bag ids go to the same ack endpoint that sync uses.
        List<String> ids = ms.bagIds();
        if (ids.isEmpty()) return lastMsg = "сумка пуста";
        try {
            JSONObject body = new JSONObject();
            body.put("code", code); body.put("token", tok);
            JSONArray arr = new JSONArray(); for (String id : ids) arr.put(id);
            body.put("ids", arr);
            String r = Net.postJson("https://hub.example/hub/mail/ack", body.toString());
            String err = errOf(r);
            if (err != null) return lastMsg = "пульт не принял вручение: " + err;
            // Whatever mergeAcked reports is added to the bag_given counter and shown in the
            // message.
            int n = ms.mergeAcked(r);
            if (n > 0) {
                SharedPreferences sp = ctx.getSharedPreferences("kommunizm", 0);
                sp.edit().putInt("bag_given", sp.getInt("bag_given", 0) + n).apply();
            }
            return lastMsg = "вручено " + n + plural(n, "письмо", "письма", "писем") + " · " + now();
        } catch (Exception e) {
            return lastMsg = "вручение не прошло: " + safe(e.getMessage());
        }
    }

    static String now() { return MailStore.now(); }
    /**
     * Returns null only when the body parses as a JSON object with no non-empty "error". A null or
     * unparsable body yields a message, so callers treat it as a failure.
     */
    static String errOf(String body) {
        if (body == null) return "пульт молчит";
        try { String e = new JSONObject(body).optString("error", ""); return e.isEmpty() ? null : e; }
        catch (Exception e) { return "пульт ответил не по-нашему"; }
    }
    /**
     * Trims exception text to 90 characters for the status line.
     */
    static String safe(String s) {
        if (s == null || s.isEmpty()) return "обрыв связи";
        return s.length() > 90 ? s.substring(0, 90) : s;
    }
    /**
     * Picks the Russian noun form, with a leading space. Examples: 1 and 21 give one; 2, 3, 4 and
     * 22 give few; 0, 5, 11–14 and 25 give many.
     */
    static String plural(int n, String one, String few, String many) {
        int m10 = n % 10, m100 = n % 100;
        if (m10 == 1 && m100 != 11) return " " + one;
        if (m10 >= 2 && m10 <= 4 && (m100 < 10 || m100 >= 20)) return " " + few;
        return " " + many;
    }
}
