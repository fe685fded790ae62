/*
 * Builds the correspondence tab of HomeActivity in code and picks one of four screens from the
 * static `view` field: the conversation list, one conversation, the shared voice channel, or a
 * single letter. build() keeps the last built view tree together with a signature string from
 * sigOf(), so when a redraw finds the same state it re-attaches that tree instead of building a
 * new one. State that must outlive a redraw lives in static fields: the open peer, the compose
 * drafts, the two voice recorders and the wave animation. Letters are read from and written to
 * MailStore, and after a write the code wakes the Lan/Ble/Wd agents and ServerTruck, then redraws
 * through a.showTab(). Composing, the address book, place hints, photo picking and renaming run as
 * dialogs on top of the tab.
 */
package ru.ixdalor.kommunizm;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.media.MediaRecorder;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import static ru.ixdalor.kommunizm.Ui.button;
import static ru.ixdalor.kommunizm.Ui.divider;
import static ru.ixdalor.kommunizm.Ui.dp;
import static ru.ixdalor.kommunizm.Ui.panel;
import static ru.ixdalor.kommunizm.Ui.serif;
import static ru.ixdalor.kommunizm.Ui.text;

/** Вкладка «Переписка»: беседы, эфир, письмо, набор письма и сумка курьера. */
public final class MailTab {
    /**
     * The private constructor keeps the class from being instantiated, since every member is
     * static.
     */
    private MailTab() {}

    /**
     * Request codes for the gallery pick and the microphone permission request; Android delivers
     * both results to the activity, not to this class.
     */
    static final int PICK_PHOTO = 71;
    static final int REQ_AUDIO = 72;
    /**
     * Values of `view`. build() dispatches on them, and any value other than 1 to 3 falls through
     * to the conversation list.
     */
    public static final int VIEW_LIST = 0;
    public static final int VIEW_LETTER = 1;
    public static final int VIEW_CHAT = 2;
    public static final int VIEW_ETHER = 3; // общий эфир
    /**
     * Screen state is static because the tab is rebuilt from scratch on each showTab(), and these
     * fields carry the choice across rebuilds.
     */
    public static int view = VIEW_LIST;
    /**
     * Letter shown by VIEW_LETTER. It is set by a long tap on a chat bubble or a tap on a shelf
     * row, and buildLetter falls back to the list when no letter has this id.
     */
    public static String selId = "";
    /**
     * Set only by openChat. buildChat reads it for the feed, and sigOf puts it into the cache key.
     */
    public static String chatPeer = "";   // код собеседника для открытой беседы
    public static String chatPeerName = "";
    /**
     * Cache used by build(): the signature, the root box and the activity it was built for. All
     * three must match before the old tree is reused.
     */
    static String lastSig = ""; // сигнатура состояния последней сборки
    static android.view.ViewGroup lastRoot = null; // собранное дерево вкладки — повторно не строим если состояние то же
    static ru.ixdalor.kommunizm.HomeActivity lastAct = null;
    // режим списка диалогов: 0 = все, 1 = только кто рядом
    // адресат для набора письма из беседы: если задан — подставляем один раз
    public static int listFilter = 0;
    /**
     * Read once and cleared by composeDialog, so only the compose dialog opened by the chat's "+"
     * button gets the peer filled in.
     */
    public static String composeFor = "";
    // прокрутка беседы «прилипает к низу» — чтобы фон не дёргал ленту во время набора
    static volatile boolean feedAtBottom = true;
    /**
     * Feed size at the last chat build; -1 makes the first chat build count as grown. It is shared
     * across peers, so switching to a peer with a different letter count also counts as growth and
     * scrolls to the bottom.
     */
    static int lastFeedSize = -1;
    /**
     * Read only by buildListOld and shelfBut.
     */
    public static int shelf = 0; // 0 входящие 1 отправленные 2 сумка

    // набранное место маршрута переживает перерисовку
    static String routeDraft = "";

    // черновик набора переживает перерисовку
    static String draftTo = "", draftText = "", draftAttach = "", draftKind = "", draftPlace = "";

    /** пока поле ввода в фокусе — флаг поднят; снимается при потере фокуса. */
    public static volatile boolean editing = false;
    /**
     * Focus listeners in the chat input and in the route field set `editing`, and sigOf includes
     * it in the key, so gaining or losing focus forces a rebuild.
     */
    public static boolean isEditing() { return editing; }

    // единый путь открытия журнала агента — обе кнопки ведут сюда, одним списком
    static void wdWindow(final Activity a) {
        // The live journal is a dialog whose TextView is refilled from WdAgent.steps by a
        // self-rescheduling Runnable for as long as the dialog stays open.
        final android.widget.TextView tv = new android.widget.TextView(a);
        tv.setTextSize(12); tv.setPadding(dp(a, 16), dp(a, 10), dp(a, 16), dp(a, 10));
        // The neutral button sends the journal through WdAgent.pushJournal with a fixed tag. Like
        // the positive button, it dismisses the dialog, and that ends the polling.
        final android.app.AlertDialog d = new android.app.AlertDialog.Builder(a,
                android.R.style.Theme_Holo_Dialog_NoActionBar)
                .setTitle("\uD83E\uDEB5 вайфай-повозка — живой журнал")
                .setView(tv)
                .setPositiveButton("закрыть", null)
                .setNeutralButton("📨 мастеру", (dd, w) -> {
                    android.widget.Toast.makeText(a, "журнал уплыл мастеру", android.widget.Toast.LENGTH_SHORT).show();
                    WdAgent.pushJournal("кнопка-шеф");
                }).show();
        // A Handler built with no Looper argument binds to the calling thread's Looper, so
        // wdWindow must be called on the UI thread.
        final android.os.Handler hh = new android.os.Handler();
        final Runnable tick = new Runnable() { @Override public void run() {
            // Once the dialog is closed the tick returns without posting again, which is what ends
            // the loop.
            if (!d.isShowing()) return;
            StringBuilder sb = new StringBuilder();
            List<String> cp;
            // The list is copied while holding its own monitor, so the text is built from a stable
            // snapshot outside the lock.
            synchronized (WdAgent.steps) { cp = new ArrayList<>(WdAgent.steps); }
            if (cp.isEmpty()) sb.append("(пока тихо — шагов нет)");
            else for (String ln : cp) sb.append(ln).append('\n');
            tv.setText(sb.toString());
            hh.postDelayed(this, 500);
        }};
        // First refresh after 300 ms, then every 500 ms from inside tick.
        hh.postDelayed(tick, 300);
    }
    // журнал шагов одним сообщением
    static void wdJournal(final Activity a, String title) {
        // One-time snapshot of the same step list, with no refresh. The placeholder line goes into
        // the local copy, never into WdAgent.steps.
        StringBuilder sb = new StringBuilder();
        List<String> cp;
        synchronized (WdAgent.steps) { cp = new ArrayList<>(WdAgent.steps); }
        if (cp.isEmpty()) cp.add("(журнал пуст — шагов ещё не было)");
        for (String ln : cp) sb.append(ln).append('\n');
        new android.app.AlertDialog.Builder(a, android.R.style.Theme_Holo_Dialog_NoActionBar)
                .setTitle("\uD83E\uDEB5 " + title + " — журнал")
                .setMessage(sb.toString())
                .setPositiveButton("понятно", null).show();
    }

    /**
     * A rank's index in this array is the level that indexes VOICE_MAX and PHOTO_MAX.
     */
    static final String[] STUPENI = {"Товарищ", "Партиец", "Член Политбюро"};
    // потолок вложения по ступеням, в знаках base64
    static final int[] VOICE_MAX = {0, 262144, 262144};
    /**
     * Caps are counted in base64 characters, and 4 characters carry 3 bytes. Level 1 may attach
     * voice up to 262144 characters (196608 bytes) and no photo. Level 2 also allows a photo up to
     * 409600 characters (307200 bytes). Level 0 allows neither.
     */
    static final int[] PHOTO_MAX = {0, 0, 409600};

    /**
     * The match is exact and case-sensitive after trimming. For example, "  Партиец " gives 1,
     * while null, an empty string or an unknown rank give 0, the most limited level.
     */
    static int stupenLevel(String s) {
        if (s == null) return 0;
        for (int i = 0; i < STUPENI.length; i++)
            if (STUPENI[i].equals(s.trim())) return i;
        return 0;
    }

    /**
     * Reads the "stupen" preference on every call, so a rank change applies the next time a limit
     * is checked.
     */
    static int myLevel(Activity a) {
        return stupenLevel(a.getSharedPreferences("kommunizm", 0).getString("stupen", ""));
    }

    /** Полная отрисовка вкладки. */
    public static void build(final HomeActivity a, final LinearLayout list) {
        // если состояние не изменилось с последней сборки — переиспользуем
        // собранную иерархию. Ключ — сигнатура состояния: письма, счётчики агентов,
        // текущий вид/выбранное письмо.
        String sig = sigOf(a);
        // Reuse needs the same signature, a non-empty cached tree and the same activity instance.
        // A recreated activity therefore gets new views rather than views tied to the old Context.
        if (sig.equals(lastSig) && lastRoot != null && lastAct == a && lastRoot.getChildCount() > 0) {
            // переиспользуем — но убираем из прошлого родителя если он был
            if (lastRoot.getParent() instanceof android.view.ViewGroup)
                ((android.view.ViewGroup) lastRoot.getParent()).removeView(lastRoot);
            // A View can have only one parent, so the cached tree has to be detached from its
            // previous container before this addView, or Android throws.
            list.addView(lastRoot, new LinearLayout.LayoutParams(-1, -2));
            return;
        }
        // New state: build into a fresh box, choosing the screen by `view`.
        LinearLayout box = new LinearLayout(a); box.setOrientation(LinearLayout.VERTICAL);
        if (view == VIEW_LETTER) buildLetter(a, box);
        else if (view == VIEW_CHAT) buildChat(a, box);
        else if (view == VIEW_ETHER) buildEther(a, box);
        else buildList(a, box);
        list.addView(box, new LinearLayout.LayoutParams(-1, -2));
        // The cache is updated only after a build finishes, so an exception while building keeps
        // the previous entry.
        lastSig = sig; lastRoot = box; lastAct = a;
    }

    /** Считаем «сигнатуру» отображаемого состояния. Если не поменялась — вид идёт
     *  из кэша. Для беседы в неё входит и «печатает» у собеседника. */
    static String sigOf(HomeActivity a) {
        // On any failure the key becomes "err" plus the current time, which will not match the
        // cached signature, so build() rebuilds rather than reusing a stale tree.
        try {
            MailStore ms = MailStore.get(a);
            StringBuilder sb = new StringBuilder();
            // The editing flag is part of the key, so gaining or losing focus in an input field
            // gives a new signature even when no data changed. So are the user's own names, which
            // every view shows.
            sb.append(view).append("/").append(chatPeer).append("/").append(editing).append("/").append(a.aliases).append("/");
            // In chat view the key gets the peer's typing flag, then the letter count and the last
            // two letters, so the "печатает" line and fresh status ticks each trigger a rebuild.
            if (view == VIEW_CHAT) {
                sb.append("ty").append(LanAgent.isTyping(chatPeer));
                // сигнал изменения беседы — число писем + id и статусы последних
                java.util.List<MailStore.Letter> f = ms.convWith(chatPeer);
                // Only the count and the last two letters go into the key. With 5 letters, indices
                // 3 and 4 add "/id:status:readPeer" each, so a status change on older letters does
                // not trigger a rebuild.
                sb.append(f.size());
                // статусы последних 2 писем — они меняются чаще всего
                for (int i = Math.max(0, f.size() - 2); i < f.size(); i++)
                    sb.append("/").append(f.get(i).id).append(":").append(f.get(i).status).append(":").append(f.get(i).readPeer);
            } else if (view == VIEW_LIST) {
                // для списка — верх диалогов + счётчики агентов + строки состояния
                int[] c = ms.counts();
                // The three MailStore counters go in; buildList shows c[1] as the number of
                // letters waiting for a route.
                sb.append(c[0]).append("/").append(c[1]).append("/").append(c[2]);
                // Ids and statuses of the three newest conversations come next, then neighbour
                // counts for each channel, the Wd status line and LanAgent.lastResult. A change in
                // any of these rebuilds the list.
                List<MailStore.Letter> top = ms.convAll(3);
                for (MailStore.Letter l : top) sb.append("/").append(l.id).append(":").append(l.status);
                sb.append("/L").append(LanAgent.count()).append("/B").append(BleAgent.count()).append("/W")
                  .append(WdAgent.count()).append("/").append(WdAgent.statusLine()).append("/").append(LanAgent.lastResult);
            } else if (view == VIEW_ETHER) {
                // эфир меняется когда прилетит новая реплика — по количеству и первым id
                java.util.List<MailStore.Letter> f = ms.etherFeed(30);
                // The channel key holds only the feed size and the ids of its first two entries.
                // Marking a card read changes neither.
                sb.append(f.size());
                for (int i = 0; i < Math.min(2, f.size()); i++)
                    sb.append("/").append(f.get(i).id);
            } else {
                // The letter view depends on the selected id and its status; a missing letter
                // counts as status 0.
                MailStore.Letter one = ms.byId(selId);
                sb.append(selId).append(":").append(one == null ? 0 : one.status);
            }
            return sb.toString();
        } catch (Throwable e) { return "err" + System.currentTimeMillis(); }
    }

    // ── Список диалогов ───────────────────────────────────────────────
    // Не ящики «Входящие/Отправленные», а люди. Кто есть поблизости — сверху.
    // Вверху переключатель «все/рядом».
    static void buildList(final HomeActivity a, LinearLayout list) {
        // The own code comes from preferences and is empty until one is stored. Letters to or from
        // it are not listed as a conversation.
        final MailStore ms = MailStore.get(a);
        SharedPreferences sp = a.getSharedPreferences("kommunizm", 0);
        final String myC = sp.getString("code", "");

        // ── связь вверху, живо ───────────────────────────────────
        int[] c = ms.counts(); // 1 — ждут дороги
        final String line;
        int col;
        // The header has three states. With no token from Net the line asks for a login. When
        // ServerTruck reports online it shows the link as up. Otherwise it shows how many letters
        // are waiting (c[1]).
        if (Net.token().isEmpty()) {
            line = "⚠ Нет жетона — реплики копятся и ждут. Жми «🔑 Войти» наверху.";
            col = 0xFFFFD98A;
        } else if (ServerTruck.online(a)) {
            line = "● на связи · ⟳ передать сейчас";
            col = 0xFF3FBF5F;
        } else {
            line = "○ связи нет — ждут дороги: " + c[1] + " (радио, роутер, курьер)";
            col = 0xFFFFD98A;
        }
        final android.widget.TextView stat = text(a, line, col, 11);
        stat.setPadding(0, dp(a, 4), 0, dp(a, 6));
        // тап по этой надписи — сразу попробовать передать письма
        stat.setOnClickListener(vv -> {
            android.widget.Toast.makeText(a, "пробуем передать…", android.widget.Toast.LENGTH_SHORT).show();
            // ServerTruck.kick takes a callback that may run off the UI thread, so the redraw and
            // status refresh are posted with runOnUiThread.
            ServerTruck.kick(a, () -> a.runOnUiThread(() -> { a.showTab(); a.refreshStatus(); }));
        });
        list.addView(stat);

        // ── соседи поблизости — три канала сразу, единым рядом ──
        final int nw = WdAgent.count(), nl = LanAgent.count(), nb = BleAgent.count();
        // WdAgent's status line is shown unless it is null or starts with "выкл"; in that case
        // BleAgent's line is used instead.
        String st = WdAgent.statusLine();
        if (st == null || st.startsWith("выкл")) st = BleAgent.statusLine();
        android.widget.TextView mk = text(a, "МАЯКИ · ВАЙФАЙ " + nw + " · СЕТЬ " + nl + " · РАДИО " + nb
                + (st != null && !st.isEmpty() ? " · " + st : "") + "  (тап — журнал)", Ui.GREY, 10);
        mk.setPadding(0, 0, 0, dp(a, 4));
        // Tapping the neighbour line opens the same live journal window as the ВЫЗОВ button.
        mk.setOnClickListener(v -> wdWindow(a));
        list.addView(mk);

        LinearLayout flt = new LinearLayout(a); flt.setOrientation(LinearLayout.HORIZONTAL);
        flt.setGravity(Gravity.CENTER_VERTICAL);
        // The selected filter is marked with a dot prefix. Tapping sets listFilter and redraws.
        Button bAll = button(a, listFilter == 0 ? "● Все" : "Все", false);
        bAll.setOnClickListener(v -> { listFilter = 0; a.showTab(); });
        flt.addView(bAll, new LinearLayout.LayoutParams(0, dp(a, 40), 1));
        Button bNear = button(a, listFilter == 1 ? "● Рядом" : "Рядом", false);
        bNear.setOnClickListener(v -> { listFilter = 1; a.showTab(); });
        LinearLayout.LayoutParams nlp = new LinearLayout.LayoutParams(0, dp(a, 40), 1);
        nlp.leftMargin = dp(a, 6);
        flt.addView(bNear, nlp);
        Button bNew = button(a, "QR", false);
        // QR scanning runs in a separate activity; the list only starts it.
        bNew.setOnClickListener(v -> a.startActivity(new Intent(a, ScannerActivity.class)));
        LinearLayout.LayoutParams nlp2 = new LinearLayout.LayoutParams(dp(a, 48), dp(a, 40));
        nlp2.leftMargin = dp(a, 6); flt.addView(bNew, nlp2);
        list.addView(flt);

        // последнее письмо в каждом диалоге (первое встреченное в convAll)
        final LinkedHashMap<String, MailStore.Letter> lastByPeer = new LinkedHashMap<>();
        // Up to 300 letters are walked. Letters without a resolvable peer, or addressed to the own
        // code, are skipped, so notes to oneself do not form a conversation.
        List<MailStore.Letter> all = ms.convAll(300);
        for (MailStore.Letter l : all) {
            String peer = peerOf(a, l, myC);
            if (peer.isEmpty() || peer.equalsIgnoreCase(myC)) continue;
            if (!lastByPeer.containsKey(peer)) lastByPeer.put(peer, l); // первое встреченное = самое свежее
        }

        // кто рядом сейчас — из всех трёх каналов сразу, одним списком
        final LinkedHashMap<String, String> kinds = new LinkedHashMap<>();
        // Channels are merged in LAN, BLE, Wd order, and a later put overwrites the kind and name.
        // A code seen on both LAN and Wd ends up as "вайфай" with the Wd name, but keeps its first
        // position in the LinkedHashMap.
        final LinkedHashMap<String, String> names = new LinkedHashMap<>();
        final LinkedHashMap<String, String> notes = new LinkedHashMap<>();
        // Only LAN neighbours get an address here, and a later overwrite of the kind does not
        // remove it. A code heard on both LAN and Wd therefore gets both the ВЫЗОВ and the call
        // button.
        final HashMap<String, String> lanIps = new HashMap<>();   // сосед по местной сети → его адрес, для звонка
        for (ru.ixdalor.kommunizm.LanAgent.Neigh n : LanAgent.neighbours()) {
            // A neighbour without a code cannot be keyed or opened as a conversation, so it is
            // dropped.
            if (n.code.isEmpty()) continue;
            kinds.put(n.code, "сеть"); names.put(n.code, n.name); lanIps.put(n.code, n.ip);
        }
        for (ru.ixdalor.kommunizm.BleAgent.Neigh n : BleAgent.neighbours()) {
            if (n.code.isEmpty()) continue;
            kinds.put(n.code, "радио"); names.put(n.code, n.name);
        }
        for (ru.ixdalor.kommunizm.WdAgent.Neigh n : WdAgent.neighbours()) {
            if (n.code.isEmpty()) continue;
            kinds.put(n.code, "вайфай"); names.put(n.code, n.name);
        }
        // собеседники, с кем есть переписка, но кто сейчас не рядом — тоже внизу
        java.util.ArrayList<String> codes = new java.util.ArrayList<>();
        // Neighbours come first in discovery order, then peers with past letters who are not near.
        codes.addAll(kinds.keySet());
        for (String p : lastByPeer.keySet()) if (!codes.contains(p)) codes.add(p);
        // порядок: соседи сверху, дальше по свежести переписки
        java.util.Collections.sort(codes, (x, y) -> {
            // Near peers sort before far ones. Within each group, peers are ordered by their last
            // letter's fs, descending, and a peer with no letter counts as 0. For example, near A
            // (no letters), near B (fs 500) and far C (fs 900) sort as B, A, C.
            boolean nx = kinds.containsKey(x), ny = kinds.containsKey(y);
            if (nx != ny) return nx ? -1 : 1;
            long fx = lastByPeer.containsKey(x) ? lastByPeer.get(x).fs : 0;
            long fy = lastByPeer.containsKey(y) ? lastByPeer.get(y).fs : 0;
            return Long.compare(fy, fx);
        });

        int shown = 0;
        for (String peer : codes) {
            boolean near = kinds.containsKey(peer);
            // With the "Рядом" filter, peers known only from past letters are skipped before any
            // row is built.
            if (listFilter == 1 && !near) continue;
            // A name of the user's own goes before the one the neighbour calls itself.
            String nm = names.containsKey(peer) && !names.get(peer).isEmpty() && Book.alias(a, peer).isEmpty()
                    ? names.get(peer) : nameByCode(a, peer);
            // With neither a neighbour name nor an address-book name, the raw code is shown.
            String who = nm.isEmpty() ? peer : nm;
            MailStore.Letter l = lastByPeer.get(peer);
            int unread = ms.unreadBy(peer);
            // Title example: a near LAN peer with two unread letters reads "Name  ●2  · рядом ·
            // сеть".
            String title = who + (unread > 0 ? "  ●" + unread : "") + (near ? "  · рядом · " + kinds.get(peer) : "");
            String sub;
            if (l != null) {
                String time = l.ts == null ? "" : l.ts;
                // A timestamp of 16 or more characters is cut to its characters 5 to 15; a shorter
                // one is shown whole.
                if (time.length() >= 16) time = time.substring(5, 16);
                sub = (l.dir == MailStore.OUT ? "Я: " : who + ": ") + oneLine(l) + (time.isEmpty() ? "" : " · " + time);
            } else if (notes.containsKey(peer) && !notes.get(peer).isEmpty()) {
                sub = notes.get(peer) + " · жми — заговорим";
            } else {
                sub = "рядом · жми — заговорим";
            }
            // A row is highlighted when the peer is near or has unread letters. The status mark
            // appears only when the peer's last letter is outgoing.
            LinearLayout row = convRow(a, title, sub, l == null ? null : statusMark(l), near || unread > 0);
            // Opening a chat passes the name as displayed here, which becomes the chat header.
            row.setOnClickListener(v -> openChat(a, peer, who));

            // кто рядом по вайфаю — рядом с именем кнопка «вызов одним нажатием»; сосед по сети — кнопка звонка
            if (near && ("вайфай".equals(kinds.get(peer)) || lanIps.containsKey(peer))) {
                // The row gets weight 1 inside a horizontal wrapper, so the fixed-width buttons
                // fit beside it.
                LinearLayout wrap = new LinearLayout(a);
                wrap.setOrientation(LinearLayout.HORIZONTAL);
                wrap.setGravity(Gravity.CENTER_VERTICAL);
                row.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1));
                wrap.addView(row);
                Button pump = button(a, "ВЫЗОВ", false);
                pump.setOnClickListener(v -> {
                    android.widget.Toast.makeText(a, "зовём пару с " + who + "…", android.widget.Toast.LENGTH_SHORT).show();
                    // Asks WdAgent to contact this peer now, then opens the journal so the attempt
                    // can be watched.
                    ru.ixdalor.kommunizm.WdAgent.pumpNow(peer);
                    wdWindow(a);
                });
                LinearLayout.LayoutParams plp = new LinearLayout.LayoutParams(dp(a, 52), dp(a, 44));
                plp.leftMargin = dp(a, 6);
                wrap.addView(pump, plp);
                // The ВЫЗОВ button is built for LAN-only peers too, but is hidden (GONE) unless
                // the peer's kind is "вайфай".
                if (!"вайфай".equals(kinds.get(peer))) pump.setVisibility(View.GONE);
                if (lanIps.containsKey(peer)) {
                    Button call = button(a, "📞", false);
                    call.setOnClickListener(v -> a.startActivity(new Intent(a, CallActivity.class).putExtra("incoming", false)
                            .putExtra("peer_base", "http://" + lanIps.get(peer) + ":" + LanAgent.PORT)
                            .putExtra("peer_code", peer).putExtra("peer_name", who)));
                    LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(dp(a, 52), dp(a, 44));
                    clp.leftMargin = dp(a, 6);
                    wrap.addView(call, clp);
                }
                wrap.setPadding(0, 0, 0, dp(a, 6));
                list.addView(wrap);
            } else {
                list.addView(row);
            }
            shown++;
        }
        // `shown` counts only rows that passed the filter, so the empty hint also appears when
        // conversations exist but none is near under "Рядом".
        if (shown == 0) {
            String hint = listFilter == 1
                    ? "Рядом никого. Включи вайфай (подключаться не надо) — товарищи найдутся."
                    : "Пока никого: включи вайфай или найди товарища сканером («QR»).";
            android.widget.TextView emp = text(a, hint, Ui.GREY, 12);
            emp.setPadding(0, dp(a, 14), 0, dp(a, 10));
            list.addView(emp);
        }
    }

    /** Эфир тикает каждые 90 мс, пока волна на экране: при записи столбики
     *  следуют амплитуде микрофона, при воспроизведении — случайная рябь. */
    static LinearLayout etherWaveBox = null;
    /**
     * buildEther assigns these. etherTick nulls the box and bars once the box is detached, and
     * that ends the animation loop.
     */
    static android.view.View[] etherBars = null;
    static android.widget.TextView etherAir = null;
    static float[] etherAmp = null; // текущие высоты столбиков
    static volatile boolean etherAutoBusy = false; // уже проигрываем входящие по очереди

    /**
     * The handler is bound to the main Looper, so the tick can touch views wherever it was posted
     * from. Being static, it runs one loop across rebuilds.
     */
    static final android.os.Handler etherH = new android.os.Handler(android.os.Looper.getMainLooper());
    static volatile long etherWaveUntil = 0L; // эфир «играет» до этой метки — рябь дышит
    /**
     * Each tick sets a target height, then moves every bar part of the way toward a randomised
     * share of it.
     */
    static final Runnable etherTick = new Runnable() { @Override public void run() {
        try {
            // Without a wave on screen the tick returns without rescheduling.
            if (etherWaveBox == null || etherBars == null) return;
            // A box with no parent means the tab was rebuilt or left. The references are dropped
            // and the loop stops.
            if (etherWaveBox.getParent() == null) { etherWaveBox = null; etherBars = null; return; }
            // амплитуда от записи, если идёт наша запись
            float target = 0.0f;
            // While a channel recording is in progress, the target is the microphone peak divided
            // by 20000, capped at 1. A peak of 8000 gives 0.4, and any peak of 20000 or more gives
            // 1.
            if (eRec != null) {
                int amp = eRec.getMaxAmplitude();
                target = Math.min(1.0f, amp / 20000.0f);
            } else if (etherAutoBusy || System.currentTimeMillis() < etherWaveUntil) {
                // идёт воспроизведение — покажем рябь
                target = 0.25f + (float) Math.random() * 0.65f;
            }
            for (int i = 0; i < etherBars.length; i++) {
                // каждый столбик плавно тянется к цели со своим случайным разбросом
                float cur = etherAmp[i];
                // Each bar aims at target × (0.45 to 1.0). A target of 0.01 or less aims at 0, so
                // the bars decay.
                float jt = target <= 0.01f ? 0f : target * (0.45f + (float) Math.random() * 0.55f);
                // Smoothing keeps 55% of the old height and adds 45% of the aim. Rising toward a
                // steady 0.6 from 0 gives 0.27, then about 0.42. At rest a height shrinks by ×0.55
                // per tick: 1 → 0.55 → 0.30.
                float nx = cur * 0.55f + jt * 0.45f;
                etherAmp[i] = nx;
                android.view.View b = etherBars[i];
                LinearLayout.LayoutParams bp = (LinearLayout.LayoutParams) b.getLayoutParams();
                // The height is the larger of dp(3) and dp(30) × nx, so a bar never fully
                // disappears.
                bp.height = Math.max(dp(etherWaveBox.getContext(), 3),
                                     (int) (dp(etherWaveBox.getContext(), 30) * nx));
                b.setLayoutParams(bp);
            }
            // The next tick is 90 ms away. An exception before this line skips the repost and
            // stops the loop silently.
            etherH.postDelayed(this, 90);
        } catch (Throwable ignored) {}
    }};

    /**
     * Builds the shared voice channel: a scrollable list of recent clips, a push-to-talk button,
     * the animated wave, and an automatic play queue for unheard incoming clips.
     */
    static void buildEther(final HomeActivity a, LinearLayout list) {
        final MailStore ms = MailStore.get(a);
        final String myC = a.getSharedPreferences("kommunizm", 0).getString("code", "");

        // заголовок
        android.widget.TextView h = text(a, "ЭФИР · ОБЩИЙ КАНАЛ · РАЦИЯ", Ui.CREAM, 14);
        h.setPadding(dp(a, 4), dp(a, 2), dp(a, 4), dp(a, 6));
        h.setTypeface(serif(true));
        list.addView(h);

        // сколько рядом ловит
        int nw = WdAgent.count(), nl = LanAgent.count();
        // The listener count adds Wd and LAN neighbours only; BLE neighbours are not counted.
        android.widget.TextView st = text(a, "СЛУШАЮТ: " + (nw+nl) + " СОСЕДЕЙ · КАНАЛ 1", Ui.GREY, 10);
        st.setPadding(0, dp(a, 4), 0, dp(a, 8));
        list.addView(st);

        // живой эфир — последние 30 реплик общего канала
        List<MailStore.Letter> feed = ms.etherFeed(30);
        // The feed scrolls inside a fixed 240-high box, so the controls below it stay in place.
        android.widget.ScrollView sc = new android.widget.ScrollView(a);
        LinearLayout box = new LinearLayout(a); box.setOrientation(LinearLayout.VERTICAL);
        sc.addView(box);
        if (feed.isEmpty()) {
            box.addView(text(a, "Эфир чист. Держи кнопку — скажи соседям.", Ui.GREY, 12));
        }
        for (int i = 0; i < feed.size(); i++) {
            final MailStore.Letter l = feed.get(i);
            boolean mine = l.dir == MailStore.OUT;
            // Own clips are labelled "Я"; others show an address-book name or fall back to the raw
            // code.
            String who = mine ? "Я" : nameByCode(a, l.from).isEmpty() ? l.from : nameByCode(a, l.from);
            String time = l.ts == null ? "" : l.ts;
            if (time.length() >= 16) time = time.substring(5, 16);
            // карточка — нажал, товарищ слушает
            LinearLayout card = new LinearLayout(a); card.setOrientation(LinearLayout.VERTICAL);
            card.setPadding(dp(a, 12), dp(a, 10), dp(a, 12), dp(a, 10));
            // Own cards and unheard incoming cards use the red background. Incoming cards already
            // heard turn grey.
            final boolean fresh = !mine && l.read == 0;
            card.setBackground(new Ui.CardBg(!mine && !fresh ? 0xFF5A5A62 : Ui.RED, dp(a, 8), dp(a, 3), dp(a, 1)));
            LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(-1, -2);
            clp.bottomMargin = dp(a, 8);
            card.setLayoutParams(clp);
            android.widget.TextView cap = text(a, who + " · " + time + (fresh ? " · НЕ ПРОСЛУШАНО" : ""),
                    Ui.CREAM, 12.5f);
            cap.setTypeface(serif(false));
            card.addView(cap);
            // A tap marks the clip read (errors are ignored), keeps the wave moving for 9 s and
            // plays the attachment through playVoice.
            card.setOnClickListener(v -> {
                try { MailStore.get(a).markRead(l.id); } catch (Throwable ignored) {}
                // тап — реплика играет, волна дышит
                etherWaveUntil = System.currentTimeMillis() + 9000;
                playVoice(a, l.attach);
            });
            box.addView(card);
        }
        list.addView(sc, new LinearLayout.LayoutParams(-1, dp(a, 240)));

        // кнопка рации: держишь — пишет, отпустил — отправил
        final Button ptt = button(a, eRec == null
                ? "ГОВОРИТЬ\nДЕРЖИ КНОПКУ"
                : "ПИШУ… ОТПУСТИ — ОТПРАВИТЬ", true);
        // The label is chosen from eRec at build time, so a rebuild during a recording keeps the
        // recording label.
        ptt.setTextSize(17);
        // Returning true on ACTION_DOWN is what makes the view receive the later UP or CANCEL.
        // Either of those sends the clip, so a gesture cut short by the system still ends the
        // recording. Other actions return false.
        ptt.setOnTouchListener((v, ev) -> {
            if (ev.getAction() == android.view.MotionEvent.ACTION_DOWN) {
                etherRec(a, ptt); return true;
            } else if (ev.getAction() == android.view.MotionEvent.ACTION_UP
                    || ev.getAction() == android.view.MotionEvent.ACTION_CANCEL) {
                etherSend(a, myC, ptt); return true;
            }
            return false;
        });
        LinearLayout.LayoutParams plp = new LinearLayout.LayoutParams(-1, dp(a, 92));
        plp.topMargin = dp(a, 12);
        list.addView(ptt, plp);

        // ── ВОЛНА под кнопкой: 22 столбика высотой 3..30dp
        LinearLayout wave = new LinearLayout(a); wave.setOrientation(LinearLayout.HORIZONTAL);
        wave.setGravity(Gravity.CENTER);
        // The static references let etherTick reach the 22 bars built below.
        etherWaveBox = wave;
        etherBars = new android.view.View[22];
        etherAmp = new float[etherBars.length];
        for (int i = 0; i < etherBars.length; i++) {
            android.view.View b = new android.view.View(a);
            android.graphics.drawable.GradientDrawable wb = new android.graphics.drawable.GradientDrawable();
            wb.setColor(Ui.RED); wb.setCornerRadius(dp(a, 2));
            b.setBackground(wb);
            LinearLayout.LayoutParams wlp = new LinearLayout.LayoutParams(dp(a, 4), dp(a, 3));
            wlp.rightMargin = dp(a, 3);
            wave.addView(b, wlp);
            etherBars[i] = b;
            etherAmp[i] = 0f;
        }
        LinearLayout.LayoutParams wlp2 = new LinearLayout.LayoutParams(-1, dp(a, 34));
        wlp2.topMargin = dp(a, 10);
        list.addView(wave, wlp2);
        // The pending tick is removed before a new one is posted, so repeated rebuilds do not
        // stack several loops that would speed up the animation.
        etherH.removeCallbacks(etherTick);
        etherH.postDelayed(etherTick, 90);

        // подпись «в эфире» — меняется при авто-воспроизведении
        etherAir = text(a, "В ЭФИРЕ · РЕПЛИКИ ИГРАЮТ САМИ", Ui.GREY, 9.5f);
        // etherAutoPlay rewrites this caption with the current speaker and restores it when the
        // queue ends.
        etherAir.setAllCaps(true); etherAir.setLetterSpacing(0.14f);
        etherAir.setGravity(Gravity.CENTER);
        etherAir.setPadding(0, dp(a, 8), 0, 0);
        list.addView(etherAir);

        // подсказка
        android.widget.TextView hint = text(a,
                "Отпустил — реплика улетела всем соседям. 30 секунд максимум.",
                Ui.GREY, 10);
        hint.setPadding(0, dp(a, 8), 0, dp(a, 6));
        list.addView(hint);

        // где искать звонок один на один
        android.widget.TextView soon = text(a,
                "ЗВОНОК ОДИН НА ОДИН — У СОСЕДА, В «РЯДОМ»",
                Ui.GREY, 9.5f);
        soon.setAllCaps(true); soon.setLetterSpacing(0.14f);
        list.addView(soon);

        // АВТО-ПРОИГРЫВАНИЕ — новые голосовые реплики эфира играют сами по очереди
        boolean autoable = !etherAutoBusy && eRec == null && CallActivity.active == null;
        // Automatic playback starts only when no queue is already running, nothing is being
        // recorded and no call is active.
        if (autoable) {
            java.util.List<MailStore.Letter> fresh = new java.util.ArrayList<>();
            for (MailStore.Letter l : feed) {
                // Only incoming, unread clips with a non-empty voice attachment join the queue, in
                // feed order.
                if (l.dir == MailStore.IN && l.read == 0 && !l.attach.isEmpty() && "voice".equals(l.attachKind))
                    fresh.add(l);
            }
            // Each queued clip is marked read when it starts, so later rebuilds do not queue it
            // again.
            if (!fresh.isEmpty()) etherAutoPlay(a, fresh);
        }
    }

    /** По очереди играем озвученные новые реплики. Когда все прослушаны, тумблер снимается. */
    static void etherAutoPlay(final HomeActivity a, final java.util.List<MailStore.Letter> ls) {
        // The busy flag is set before the first clip, so rebuilds that happen during playback skip
        // autoplay.
        etherAutoBusy = true;
        // The index and the step live in one-element arrays so the lambdas can change them, and so
        // the Runnable can post itself again through step[0].
        final int[] ix = {0};
        final Runnable[] step = new Runnable[1];
        step[0] = new Runnable() { @Override public void run() {
            try {
                // The queue advances only while clips remain and the activity is not finishing.
                // Otherwise it ends below.
                if (ix[0] < ls.size() && !a.isFinishing()) {
                    MailStore.Letter l = ls.get(ix[0]++);
                    // The clip is marked read before it plays, so a clip that fails to play is not
                    // retried on the next rebuild.
                    try { MailStore.get(a).markRead(l.id); } catch (Throwable ignored) {}
                    // подпись: чья реплика играет
                    String who = nameByCode(a, l.from);
                    if (who.isEmpty()) who = ru.ixdalor.kommunizm.HomeActivity.display(l.from);
                    if (etherAir != null) etherAir.setText("В ЭФИРЕ: " + who.toUpperCase());
                    // Every clip is written to the same cache file, etherplay.m4a, and overwrites
                    // the previous one. This file is separate from playVoice's voice.m4a.
                    byte[] raw = android.util.Base64.decode(l.attach, android.util.Base64.DEFAULT);
                    File f = new File(a.getCacheDir(), "etherplay.m4a");
                    java.io.FileOutputStream os = new java.io.FileOutputStream(f);
                    try { os.write(raw); } finally { os.close(); }
                    android.media.MediaPlayer mp = new android.media.MediaPlayer();
                    // If prepare or start fails, the player is released and the error rethrown.
                    // The outer catch then moves straight to the next clip.
                    try { mp.setDataSource(f.getAbsolutePath()); mp.prepare(); mp.start(); }
                    catch (Exception e) { mp.release(); throw e; }
                    // 35 s keeps the wave moving for at most one 30 s clip. Completion and error
                    // both reset it to 0 and advance the queue.
                    etherWaveUntil = System.currentTimeMillis() + 35000;
                    mp.setOnCompletionListener(m -> { try { m.release(); } catch (Throwable ignored) {} etherWaveUntil = 0; step[0].run(); });
                    mp.setOnErrorListener((m, w, e) -> { try { m.release(); } catch (Throwable ignored) {} etherWaveUntil = 0; step[0].run(); return true; });
                    return;
                }
                // With the queue finished, the busy flag is cleared and the caption is restored.
                etherAutoBusy = false;
                if (etherAir != null) etherAir.setText("В ЭФИРЕ · РЕПЛИКИ ИГРАЮТ САМИ");
            } catch (Throwable e) { step[0].run(); return; }
            // This runs only after the queue ends. The tab is redrawn when a.tab is 0 and a.sub is
            // 1, so the cards show their new read state.
            try { if (a.tab == 0 && a.sub == 1 && !a.isFinishing()) a.showTab(); } catch (Throwable ignored) {}
        }};
        step[0].run();
    }

    // запись эфира — отдельно от записи голосового письма
    static MediaRecorder eRec = null;
    /**
     * eRec is non-null only while a channel recording is in progress; etherTick, buildEther and
     * etherSend all test it. The file is one fixed cache file, overwritten on each recording.
     */
    static File eFile = null;
    static long eStart = 0;

    static void etherRec(Activity a, Button b) {
        // Repeated touch-down events during a recording are ignored.
        if (eRec != null) return;
        // Without the permission, the request is made and the user has to hold the button again
        // after granting. REQ_AUDIO is shared with the voice-letter recorder.
        if (a.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            a.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQ_AUDIO);
            Toast.makeText(a, "разреши запись — и держи кнопку снова", Toast.LENGTH_LONG).show();
            return;
        }
        try {
            eFile = new File(a.getCacheDir(), "ether.m4a");
            eRec = new MediaRecorder(a);
            eRec.setAudioSource(MediaRecorder.AudioSource.MIC);
            eRec.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            eRec.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            // 22050 Hz AAC at 24 kbit/s in MP4. A full 30 s clip is about 90000 bytes, which is
            // roughly 120000 base64 characters.
            eRec.setAudioSamplingRate(22050);
            eRec.setAudioEncodingBitRate(24000);
            eRec.setOutputFile(eFile.getAbsolutePath());
            // The recorder stops writing at 30 s; release still waits for the button to be lifted.
            eRec.setMaxDuration(30000);
            eRec.prepare();
            eRec.start();
            eStart = System.currentTimeMillis();
            b.setText("ПИШУ… ОТПУСТИ — ОТПРАВИТЬ");
        } catch (Exception e) {
            // A half-built recorder is released and eRec cleared, so the next press starts over.
            if (eRec != null) eRec.release();
            eRec = null;
            Toast.makeText(a, "запись не началась", Toast.LENGTH_SHORT).show();
        }
    }

    static void etherSend(final HomeActivity a, String myC, Button b) {
        // Lifting the button with no recording running (for example after the permission prompt)
        // only resets the label.
        if (eRec == null) { b.setText("ГОВОРИТЬ\nДЕРЖИ КНОПКУ"); return; }
        // Duration is in whole seconds, truncated: 1.9 s gives 1, 0.8 s gives 0.
        long dur = (System.currentTimeMillis() - eStart) / 1000;
        // stop() can throw when almost nothing was recorded. Errors from stop and release are
        // swallowed so eRec is cleared in every case.
        try { eRec.stop(); } catch (Exception e) {}
        try { eRec.release(); } catch (Exception e) {}
        eRec = null;
        b.setText("ГОВОРИТЬ\nДЕРЖИ КНОПКУ");
        try {
            byte[] raw = readFile(eFile);
            // Clips under 800 bytes or under one second are dropped without being stored.
            if (raw == null || raw.length < 800 || dur < 1) {
                Toast.makeText(a, "слишком коротко — держи кнопку дольше", Toast.LENGTH_SHORT).show();
                return;
            }
            String b64 = android.util.Base64.encodeToString(raw, android.util.Base64.NO_WRAP);
            // The letter is addressed to "ether" with no place. Its text is the duration, for
            // example "3 с", and the voice bytes travel as base64.
            MailStore.Letter l = MailStore.get(a).compose(myC, "ether", "",
                    dur + " с", b64, "voice");
            // пометка: общая реплика эфира, не личное письмо
            l.kind = "ether";
            // The kind is set on the returned letter and then written back with upsert.
            MailStore.get(a).upsert(l);
            // Local channels are woken at once, then the server route, which redraws the tab when
            // its callback arrives.
            LanAgent.kick(); WdAgent.kick(); // разослали сразу всем рядом
            ServerTruck.kick(a, () -> a.runOnUiThread(a::showTab));
            a.showTab();
        } catch (Exception e) {
            // Exception messages pass through ServerTruck.safe before they are shown.
            Toast.makeText(a, "не вышло: " + ru.ixdalor.kommunizm.ServerTruck.safe(e.getMessage()),
                    Toast.LENGTH_SHORT).show();
        }
    }

    static LinearLayout convRow(final HomeActivity a, String title, String sub, String mark, boolean hot) {
        // One conversation card: a serif title with an optional mark and a grey subtitle. `hot`
        // picks the red colour argument, otherwise grey.
        LinearLayout row = new LinearLayout(a); row.setOrientation(LinearLayout.VERTICAL);
        row.setPadding(dp(a, 12), dp(a, 10), dp(a, 12), dp(a, 10));
        row.setBackground(new Ui.CardBg(hot ? Ui.RED : 0xFF5A5A62, dp(a, 8), dp(a, 3), dp(a, 1)));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.setMargins(0, 0, 0, dp(a, 8));
        row.setLayoutParams(lp);
        android.widget.TextView h = text(a, mark == null ? title : title + "  " + mark, Ui.CREAM, 13.5f);
        h.setTypeface(serif(true)); row.addView(h);
        row.addView(text(a, sub, Ui.GREY, 11));
        return row;
    }

    /** Собеседник, с кем диалог. Пусто — если адреса нет. */
    static String peerOf(HomeActivity a, MailStore.Letter l, String myC) {
        // Outgoing letters use `to`, incoming ones use `from`. Addresses that start with kom or
        // selo are used as extracted by addrOf; anything else goes through Book.resolve on the
        // trimmed raw text. Blank or null gives "".
        String raw = (l.dir == MailStore.OUT) ? l.to : l.from;
        if (raw == null || raw.trim().isEmpty()) return "";
        String r = raw.trim();
        String direct = MailStore.addrOf(r);
        // код из адреса вида kom…/selo… берём как есть, остальное разбирает книжка
        if (!direct.startsWith("kom") && !direct.startsWith("selo")) return Book.resolve(a, r);
        return direct;
    }

    /** Имя по коду — у себя в адресной книге и в справочнике. */
    static String nameByCode(HomeActivity a, String code) {
        // An alias of the user's own wins. Otherwise the first Book entry whose normalised code
        // matches, ignoring case, supplies the name. Errors and no match both give "".
        String al = Book.alias(a, code);
        if (!al.isEmpty()) return al;
        try {
            for (int i = 0; i < Book.list(a).size(); i++) {
                Book.Entry e = Book.list(a).get(i);
                if (MailStore.normCode(e.code).equalsIgnoreCase(code)) return e.name;
            }
        } catch (Throwable ignored) {}
        return "";
    }

    /** Одна строка — для списка бесед. */
    static String oneLine(MailStore.Letter l) {
        // Newlines become spaces and the text is trimmed. An empty text with an attachment shows
        // "голосовое". A 75-character text becomes its first 60 characters plus "…".
        String t = (l.text == null) ? "" : l.text.replace('\n', ' ').trim();
        if (t.isEmpty() && !l.attach.isEmpty()) t = "голосовое";
        return t.length() > 60 ? t.substring(0, 60) + "…" : t;
    }

    /** Метка статуса последнего письма — только для наших: ушло или дошло. */
    static String statusMark(MailStore.Letter l) {
        // Incoming letters get null, so convRow adds no mark.
        if (l.dir != MailStore.OUT) return null;
        if (l.status == MailStore.S_HANDED) return "✓✓";
        if (l.status == MailStore.S_AT_HUB) return "✓";
        return "·";
    }

    /** Открыть беседу. */
    static void openChat(final HomeActivity a, String code, String name) {
        // The static state is set before showTab(), so the next build() dispatches to the chat for
        // this peer.
        view = VIEW_CHAT;
        chatPeer = code;
        chatPeerName = name;
        // у открытого диалога прочитанное — сразу прочитанное
        try { MailStore.get(a).markReadAllFrom(code); } catch (Throwable ignored) {}
        // будим все три канала
        BleAgent.kick(); LanAgent.kick(); WdAgent.kick();
        // Marking everything from this code as read and waking all three channels come before the
        // redraw, so the list shows the new unread count on return.
        a.showTab();
    }

    /** ── Окно беседы ── как диалог в телефоне. Лента, поле ввода, скрепка. */
    static void buildChat(final HomeActivity a, LinearLayout list) {
        // Builds the chat screen: a header with back and name, an optional typing line, a bubble
        // feed that scrolls on its own, and an input row that stores plain text directly or opens
        // the full compose dialog.
        final MailStore ms = MailStore.get(a);
        String myC = a.getSharedPreferences("kommunizm", 0).getString("code", "");
        // The peer is captured once, so listeners made here still target this peer even if
        // chatPeer changes later.
        final String peer = chatPeer;
        String pname = chatPeerName.isEmpty() ? chatPeer : chatPeerName;

        // ── шапка: назад + имя ────────────────────────────────────
        LinearLayout head = new LinearLayout(a); head.setOrientation(LinearLayout.HORIZONTAL);
        head.setGravity(Gravity.CENTER_VERTICAL);
        Button back = button(a, "← к беседам", false);
        back.setOnClickListener(v -> { view = VIEW_LIST; a.showTab(); });
        head.addView(back, new LinearLayout.LayoutParams(dp(a, 110), dp(a, 40)));
        TextView h = text(a, "  " + pname, Ui.CREAM, 15);
        head.addView(h, new LinearLayout.LayoutParams(-1, -2, 1));
        list.addView(head);

        // The typing line comes from LanAgent. sigOf includes the same flag, so it appears and
        // disappears through rebuilds.
        if (LanAgent.isTyping(peer)) {
            TextView ty = text(a, "… " + pname + " печатает", 0xFF3FBF5F, 10.5f);
            ty.setPadding(dp(a, 4), 0, dp(a, 4), dp(a, 4));
            list.addView(ty);
        }

        // ── лента — прокручиваемая, последнее внизу ──────────────
        ScrollView feedScroll = new ScrollView(a);
        LinearLayout feedBox = new LinearLayout(a); feedBox.setOrientation(LinearLayout.VERTICAL);
        feedScroll.addView(feedBox);
        // жест в ленте принадлежит ленте — родитель не перехватывает прокрутку
        feedScroll.setOnTouchListener((v, ev) -> {
            // On down and move, the parent is told not to intercept, so an outer scrolling
            // container does not steal the gesture. Returning false leaves the actual scrolling to
            // the ScrollView.
            if (ev.getAction() == android.view.MotionEvent.ACTION_DOWN
                    || ev.getAction() == android.view.MotionEvent.ACTION_MOVE)
                v.getParent().requestDisallowInterceptTouchEvent(true);
            return false;
        });
        // The feed takes 52% of the screen height in pixels; a 2000 px screen gives 1040.
        int fh = (int) (a.getResources().getDisplayMetrics().heightPixels * 0.52f);
        list.addView(feedScroll, new LinearLayout.LayoutParams(-1, fh));
        // заметить, прокрутил ли пользователь наверх — тогда не дёргаем ленту в самый низ
        feedScroll.setOnScrollChangeListener((v, ll, t, ol, ot) -> {
            View ch = feedScroll.getChildAt(0); int sh = feedScroll.getHeight();
            // "At bottom" means the visible bottom is within dp(48) of the content's end. With
            // height 1000 and content ending at 3000, an offset of 1960 reaches 2960, which passes
            // the 2952 threshold.
            feedAtBottom = ch == null || (sh + t) >= ch.getBottom() - dp(a, 48);
        });

        // Letters appear top to bottom in the order convWith returns them.
        List<MailStore.Letter> feed = ms.convWith(peer);
        if (feed.isEmpty()) {
            TextView emp = text(a, "Пока пусто. Напиши первым — реплика доедет по радио, роутеру или почтальоном.", Ui.GREY, 12);
            emp.setPadding(0, dp(a, 10), 0, dp(a, 10));
            feedBox.addView(emp);
        }
        for (final MailStore.Letter l : feed) {
            boolean mine = l.dir == MailStore.OUT;
            String time = l.ts == null ? "" : l.ts;
            // Same rule as the list: timestamps of 16 or more characters show characters 5 to 15.
            if (time.length() >= 16) time = time.substring(5, 16);
            // значок статуса — только на своих: ✓ ушло, ✓✓ доехало, ✓✓✓ прочитано
            String mark = mine ? ("  " + statWord(l)) : "";
            // A bubble counts as photo or voice only when the attachment is non-empty as well.
            boolean isPhoto = "photo".equals(l.attachKind) && !l.attach.isEmpty();
            boolean isVoice = "voice".equals(l.attachKind) && !l.attach.isEmpty();

            // пузырь
            LinearLayout bub = new LinearLayout(a); bub.setOrientation(LinearLayout.VERTICAL);
            // Own bubbles get a red vertical gradient; others get a dark fill with a border.
            android.graphics.drawable.GradientDrawable bg = new android.graphics.drawable.GradientDrawable();
            if (mine) {
                // свои — градиентом
                bg.setColors(new int[] { Ui.RED, 0xFF96131B });
                bg.setOrientation(android.graphics.drawable.GradientDrawable.Orientation.TOP_BOTTOM);
            } else {
                bg.setColor(0xFF1A1A1F); bg.setStroke(dp(a, 1), Ui.STROKE);
            }
            bg.setCornerRadius(dp(a, 10));
            bub.setBackground(bg);
            // уменьшенный кадр — над подписью текста
            if (isPhoto) {
                // A thumbnail is decoded on every build, aiming at about 420 pixels; a failed
                // decode leaves the bubble with text only.
                android.graphics.Bitmap th = decodeThumb(l.attach, 420);
                if (th != null) {
                    android.widget.ImageView iv = new android.widget.ImageView(a);
                    iv.setImageBitmap(th);
                    iv.setAdjustViewBounds(true);
                    iv.setMaxHeight(dp(a, 240));
                    iv.setScaleType(android.widget.ImageView.ScaleType.FIT_CENTER);
                    iv.setPadding(dp(a, 5), dp(a, 5), dp(a, 5), 0);
                    bub.addView(iv, new LinearLayout.LayoutParams(-1, -2));
                }
            }
            // An empty text is replaced by a voice or photo label. The status word and the time go
            // under the text.
            String body = l.text;
            if (body.isEmpty() && isVoice) body = "▶ ГОЛОС · жми, слушай";
            if (body.isEmpty() && isPhoto) body = "кадр";
            TextView msg = text(a, body + mark + "\n" + time, mine ? Ui.CREAM : Ui.INK, 13);
            if (mine) msg.setTypeface(serif(false));
            msg.setPadding(dp(a, 11), dp(a, 8), dp(a, 11), dp(a, 8));
            msg.setGravity(mine ? Gravity.RIGHT : Gravity.LEFT);
            bub.addView(msg, new LinearLayout.LayoutParams(-1, -2));

            LinearLayout.LayoutParams mlp = new LinearLayout.LayoutParams(-1, -2);
            // A 60 margin on the opposite side pushes own bubbles right and others left.
            mlp.setMargins(mine ? dp(a, 60) : 0, 0, mine ? 0 : dp(a, 60), dp(a, 5));
            bub.setLayoutParams(mlp);
            // A tap plays voice or opens the photo; bubbles with neither ignore taps.
            bub.setOnClickListener(v -> {
                if (isVoice) playVoice(a, l.attach);
                else if (isPhoto) viewPhoto(a, l.attach);
            });
            // A long tap opens the single-letter view with its route and actions.
            bub.setOnLongClickListener(v -> { selId = l.id; view = VIEW_LETTER; a.showTab(); return true; });
            feedBox.addView(bub);
        }
        // автоматом в самый низ — только если было на дне, или появилось новое сообщение
        boolean grew = feed.size() != lastFeedSize;
        // The size is stored before the test, so the next build compares against this one.
        lastFeedSize = feed.size();
        // The scroll is posted so it runs after layout has measured the new bubbles. It happens
        // only when the user was at the bottom or the feed grew, which keeps a scrolled-up reader
        // in place.
        if (feedAtBottom || grew) feedScroll.post(() -> feedScroll.fullScroll(View.FOCUS_DOWN));

        // ── панель ввода внизу ───────────────────────────────────
        LinearLayout inp = new LinearLayout(a); inp.setOrientation(LinearLayout.HORIZONTAL);
        inp.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams ilp = new LinearLayout.LayoutParams(-1, -2);
        ilp.topMargin = dp(a, 8);

        final EditText fTx = new EditText(a); fTx.setHint("реплика для " + pname + "…");
        fTx.setTextColor(Ui.INK); fTx.setHintTextColor(0x80E8C9A0);
        // Focus drives the `editing` flag in sigOf's key.
        fTx.setOnFocusChangeListener((v, has) -> editing = has);
        // любое изменение текста — сигнал «печатает» собеседнику
        fTx.addTextChangedListener(new android.text.TextWatcher() {
            @Override public void beforeTextChanged(CharSequence c, int s, int n, int x) {}
            @Override public void onTextChanged(CharSequence c, int s, int n, int x) {}
            @Override public void afterTextChanged(android.text.Editable e) {
                // Every change, including the clear after sending, notifies LanAgent that this
                // peer is being typed to.
                LanAgent.typing(peer);
            }
        });
        inp.addView(fTx, new LinearLayout.LayoutParams(-1, dp(a, 46), 1));

        Button plus = button(a, "＋", false);
        // The "+" button hands the peer to composeDialog through composeFor, which that dialog
        // reads once.
        plus.setOnClickListener(v -> { composeFor = peer; composeDialog(a); });
        LinearLayout.LayoutParams plp3 = new LinearLayout.LayoutParams(dp(a, 46), dp(a, 46));
        plp3.leftMargin = dp(a, 6);
        inp.addView(plus, plp3);

        Button send = button(a, "→", true);
        send.setOnClickListener(v -> {
            String tx = fTx.getText().toString().trim();
            // The text is trimmed; an empty or blank input sends nothing.
            if (tx.isEmpty()) return;
            // A chat reply is stored as plain text with no place and no attachment, from the own
            // code to this peer.
            ms.compose(myC, peer, "", tx, "", "");
            fTx.setText("");
            // сразу будим все каналы
            BleAgent.kick(); LanAgent.kick(); WdAgent.kick();
            // The tab is redrawn now to show the new bubble, and again when ServerTruck reports
            // back.
            ServerTruck.kick(a, () -> a.runOnUiThread(() -> { a.showTab(); a.refreshStatus(); }));
            a.showTab();
        });
        LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(dp(a, 52), dp(a, 46));
        slp.leftMargin = dp(a, 6);
        inp.addView(send, slp);

        list.addView(inp, ilp);

        TextView hint = text(a, "Длинный тап по реплике — подробности пути.", Ui.GREY, 10);
        hint.setPadding(0, dp(a, 6), 0, 0);
        list.addView(hint);
    }

    /** Уменьшенная картинка из base64 — сторона не больше maxSide примерно. */
    static android.graphics.Bitmap decodeThumb(String b64, int maxSide) {
        // Decodes in two passes: first bounds only, then with inSampleSize = longer side / maxSide
        // in integer division. BitmapFactory rounds that down to a power of two: 3000×2000 with
        // maxSide 420 gives 7, used as 4, so the result is 750×500. Any failure, including bad
        // base64, returns null.
        try {
            byte[] raw = android.util.Base64.decode(b64, android.util.Base64.DEFAULT);
            android.graphics.BitmapFactory.Options o = new android.graphics.BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            android.graphics.BitmapFactory.decodeByteArray(raw, 0, raw.length, o);
            android.graphics.BitmapFactory.Options o2 = new android.graphics.BitmapFactory.Options();
            o2.inSampleSize = Math.max(1, Math.max(o.outWidth, o.outHeight) / maxSide);
            return android.graphics.BitmapFactory.decodeByteArray(raw, 0, raw.length, o2);
        } catch (Throwable e) { return null; }
    }

    /** Полный кадр — тап по уменьшенному. */
    static void viewPhoto(Activity a, String b64) {
        // Reuses decodeThumb with a 1600 limit, so large photos stay within memory. The image
        // fills the space above a close button.
        android.graphics.Bitmap bm = decodeThumb(b64, 1600);
        if (bm == null) { Toast.makeText(a, "Кадр не читается", Toast.LENGTH_SHORT).show(); return; }
        android.app.Dialog d = new android.app.Dialog(a);
        android.widget.LinearLayout v = new android.widget.LinearLayout(a);
        v.setOrientation(android.widget.LinearLayout.VERTICAL);
        v.setBackgroundColor(Ui.BG);
        v.setPadding(dp(a, 8), dp(a, 10), dp(a, 8), dp(a, 8));
        android.widget.ImageView im = new android.widget.ImageView(a);
        im.setImageBitmap(bm);
        im.setScaleType(android.widget.ImageView.ScaleType.FIT_CENTER);
        v.addView(im, new android.widget.LinearLayout.LayoutParams(-1, 0, 1));
        android.widget.Button cl = button(a, "ЗАКРЫТЬ", true);
        cl.setOnClickListener(x -> d.dismiss());
        v.addView(cl, new android.widget.LinearLayout.LayoutParams(-1, dp(a, 46)));
        d.setContentView(v);
        d.show();
        // The window size is set after show(), so the full-screen layout replaces the dialog's
        // default size.
        d.getWindow().setLayout(-1, -1);
    }

    /** Короткое человеческое слово статуса — для строки в беседе, лаконичное. */
    static String statWord(MailStore.Letter l) {
        // The order matters: a handed letter the peer has read is tested before a plain handed
        // one, giving ✓✓✓, then ✓✓, then ✓ for a letter at the hub.
        if (l.status == MailStore.S_HANDED && l.readPeer > 0) return "✓✓✓ прочитано";
        if (l.status == MailStore.S_HANDED) return "✓✓ доехало";
        if (l.status == MailStore.S_AT_HUB) return "✓ ушла";
        return "· ждёт";
    }

    /** Прежний список с полками «входящие/отправленные/сумка». */
    static void buildListOld(final HomeActivity a, LinearLayout list) {
        // Shelf-style list: a status header, a write button, three shelf tabs, neighbour lines for
        // BLE and LAN, then the contents of the selected shelf.
        MailStore ms = MailStore.get(a);
        int[] c = ms.counts();
        final SharedPreferences sp = a.getSharedPreferences("kommunizm", 0);
        String line;
        int col;
        if (Net.token().isEmpty()) {
            line = "⚠ Жетона нет — письма копятся и не ездят. Жми «🔑 Войти по паролю» наверху.";
            col = 0xFFFFD98A;
        } else if (ServerTruck.online(a)) {
            // When online, this version also shows ServerTruck's last message in the header.
            line = "● на связи · грузовик: " + ServerTruck.lastMessage() + "  ·  ⟳ сейчас";
            col = 0xFF3FBF5F;
        } else {
            line = "○ связи нет — ждут дороги: " + c[1] + " · при связи уедут сами";
            col = 0xFFFFD98A;
        }
        final android.widget.TextView stat = text(a, line, col, 11);
        stat.setPadding(0, dp(a, 4), 0, dp(a, 8));
        stat.setOnClickListener(v -> {
            android.widget.Toast.makeText(a, "грузовик выехал…", android.widget.Toast.LENGTH_SHORT).show();
            ServerTruck.kick(a, () -> a.runOnUiThread(() -> { a.showTab(); a.refreshStatus(); }));
        });
        list.addView(stat);

        // главная кнопка — написать
        Button w = button(a, "✍ Написать письмо", true);
        w.setTextSize(16);
        w.setOnClickListener(v -> composeDialog(a));
        list.addView(w, new LinearLayout.LayoutParams(-1, dp(a, 52)));

        // три полки
        LinearLayout tabs = new LinearLayout(a); tabs.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(-1, dp(a, 40), 1);
        tlp.setMargins(0, dp(a, 10), 0, dp(a, 8));
        // The first two shelf buttons share one LayoutParams object; the bag button has its own
        // with the same values.
        tabs.addView(shelfBut(a, "✉", "Входящие" + (c[0] > 0 ? " (" + c[0] + ")" : ""), 0), tlp);
        tabs.addView(shelfBut(a, "📤", "Отправл.", 1), tlp);
        // The bag count comes from bagIds and labels the tab. It is also passed to shelfBag for
        // the courier tally.
        int bagN = ms.bagIds().size();
        LinearLayout.LayoutParams tlp3 = new LinearLayout.LayoutParams(-1, dp(a, 40), 1);
        tlp3.setMargins(0, dp(a, 10), 0, dp(a, 8));
        tabs.addView(shelfBut(a, "🎒", "Сумка" + (bagN > 0 ? " (" + bagN + ")" : ""), 2), tlp3);
        list.addView(tabs);

        // соседи поблизости по радио и по сети
        final List<LanAgent.Neigh> ns = LanAgent.neighbours();
        final List<BleAgent.Neigh> bs = BleAgent.neighbours();
        // Each BLE neighbour shows its name, else its code, else "маяк", followed by its route
        // when one is announced.
        if (!bs.isEmpty()) {
            StringBuilder sb2 = new StringBuilder("📻 По радио рядом: ");
            for (int i = 0; i < bs.size(); i++) {
                if (i > 0) sb2.append(", ");
                String nm = bs.get(i).name.isEmpty() ? bs.get(i).code : bs.get(i).name;
                if (nm.isEmpty()) nm = "маяк";
                sb2.append(nm);
                if (!bs.get(i).route.isEmpty()) sb2.append(" (едет в ").append(bs.get(i).route).append(")");
            }
            android.widget.TextView bn = text(a, sb2.toString(), 0xFF9FE08F, 12);
            bn.setPadding(0, 0, 0, dp(a, 4));
            list.addView(bn);
        } else if (!"выкл: нет партбилета".equals(BleAgent.state)) {
            // соседей по радио нет — показываем состояние радио
            android.widget.TextView bn = text(a, "📻 Радио: " + BleAgent.statusLine(), Ui.GREY, 11);
            // With no BLE neighbours, the radio status is shown unless BleAgent.state is exactly
            // the no-party-card string.
            bn.setPadding(0, 0, 0, dp(a, 2));
            list.addView(bn);
        }
        if (!ns.isEmpty()) {
            StringBuilder sb = new StringBuilder("📡 В зоне: ");
            for (int i = 0; i < ns.size(); i++) {
                if (i > 0) sb.append(", ");
                sb.append(ns.get(i).name.isEmpty() ? ns.get(i).code : ns.get(i).name);
            }
            android.widget.TextView ln = text(a, sb.toString(), 0xFF3FBF5F, 12);
            ln.setPadding(0, 0, 0, dp(a, 4));
            list.addView(ln);
        }

        // Any shelf value other than 1 or 2 shows the inbox.
        if (shelf == 2) {
            shelfBag(a, list, ms, sp, bagN);
        } else if (shelf == 1) {
            shelfOut(a, list, ms);
        } else {
            shelfIn(a, list, ms);
        }
    }

    /**
     * The selected shelf gets a cream fill, dark bold text and no border; the others get a panel
     * fill with a thin border. A tap stores the shelf and redraws.
     */
    static android.widget.TextView shelfBut(final HomeActivity a, String icon, String name, final int num) {
        android.widget.TextView b = new android.widget.TextView(a);
        b.setText(icon + "\n" + name);
        b.setGravity(Gravity.CENTER); b.setTextSize(11);
        android.graphics.drawable.GradientDrawable g = new android.graphics.drawable.GradientDrawable();
        g.setCornerRadius(dp(a, 10));
        if (shelf == num) { g.setColor(Ui.CREAM); b.setTextColor(0xFF5C0F14); b.setTypeface(null, Typeface.BOLD); }
        else { g.setColor(Ui.PANEL); g.setStroke(dp(a, 1), 0x66F2C94C); b.setTextColor(Ui.INK); }
        b.setBackground(g);
        b.setOnClickListener(v -> { shelf = num; a.showTab(); });
        return b;
    }

    /** Человеческие слова о статусе. */
    static String statusLine(MailStore.Letter l) {
        // Statuses not listed fall to the default line about waiting for a route.
        switch (l.status) {
            case MailStore.S_IN_BAG: return "🎒 В СУМКЕ — везёт курьер";
            case MailStore.S_AT_HUB: return "🚂 В ПУТИ — на пульте, ждёт адресата";
            case MailStore.S_DELIVERED: return "✓ ВРУЧЕНО МНЕ · " + l.ts;
            case MailStore.S_HANDED: return "✓ ДОСТАВЛЕНО" + (l.deliveredTs.isEmpty() ? "" : " · " + l.deliveredTs);
            default: return "🕰 ЖДЁТ ОКАЗИИ — полетит само, как связь";
        }
    }

    static int statusColor(MailStore.Letter l) {
        // Handed and delivered show green. Other statuses at or above S_IN_BAG show cream and
        // lower ones grey, so this depends on the numeric order of MailStore's constants.
        if (l.status == MailStore.S_HANDED || l.status == MailStore.S_DELIVERED) return 0xFF9FE08F;
        return l.status >= MailStore.S_IN_BAG ? Ui.CREAM : Ui.GREY;
    }

    static void shelfIn(final HomeActivity a, LinearLayout list, MailStore ms) {
        // At most 50 letters; an empty inbox gets an explanation and returns before the tap hint.
        List<MailStore.Letter> inbox = ms.inbox(50);
        if (inbox.isEmpty()) {
            list.addView(text(a, "Входящих пока нет. Письма придут, когда вас найдёт почтальон —\n"
                    + "без интернета подвезёт курьер, со связью — грузовик пульта.", Ui.GREY, 12));
            return;
        }
        for (MailStore.Letter l : inbox) list.addView(row(a, l, true));
        list.addView(text(a, "тап — читать · долгий тап — убрать", Ui.GREY, 10));
    }

    static void shelfOut(final HomeActivity a, LinearLayout list, MailStore ms) {
        // At most 50 sent letters, with an explanation when there are none.
        List<MailStore.Letter> outbox = ms.outbox(50);
        if (outbox.isEmpty()) {
            list.addView(text(a, "Отправленных нет. Напишите первое — кнопка сверху.", Ui.GREY, 12));
            return;
        }
        for (MailStore.Letter l : outbox) list.addView(row(a, l, false));
    }

    /**
     * Courier screen: a tally from preferences, a destination field with server suggestions,
     * buttons to take and hand over the bag, the bag's letters and a button that empties the bag.
     */
    static void shelfBag(final HomeActivity a, LinearLayout list, MailStore ms,
                         final SharedPreferences sp, int bagN) {
        // ── счёт курьера ───────────
        list.addView(text(a,
                "взял " + sp.getInt("bag_taken", 0) + " · передал " + sp.getInt("bag_given", 0)
                + " · везу сейчас " + bagN,
                Ui.CREAM, 12));
        list.addView(text(a, "Едете в село — возьмите чужие письма, вручите на месте. "
                 + "За врученное — трудодень.", Ui.GREY, 11));

        // куда едете — поле с подсказками мест с сервера
        final HashMap<String, String> labelToName = new HashMap<>();
        // The threshold of 2 matches the two-character minimum inside the filter, so suggestions
        // only start at two characters.
        final AutoCompleteTextView f = new AutoCompleteTextView(a);
        f.setHint("куда едете: начните писать — подброшу сам");
        f.setSingleLine(true);
        f.setThreshold(2); // от 2-х букв уже подбрасывает
        f.setTextSize(17);
        f.setTextColor(Ui.INK); f.setHintTextColor(0x80E8C9A0);
        // восстановить место, пока пишешь
        if (routeDraft.isEmpty()) routeDraft = sp.getString("mail_route", "");
        // The preference is used only while the draft is empty, so the text typed before a redraw
        // wins over the saved route.
        f.setText(routeDraft);
        f.setSelection(routeDraft.length());
        // сохраняем каждый символ, чтобы перерисовка экрана не вернула старое
        f.addTextChangedListener(new android.text.TextWatcher() {
            @Override public void beforeTextChanged(CharSequence c, int s, int n, int x) {}
            @Override public void onTextChanged(CharSequence c, int s, int n, int x) { routeDraft = c.toString(); }
            @Override public void afterTextChanged(android.text.Editable e) {}
        });
        // пока печатаешь — флаг ввода поднят
        f.setOnFocusChangeListener((v, has) -> editing = has);

        // адаптер: подсказки мест с сервера по мере набора
        final ArrayAdapter<String> ad = new ArrayAdapter<String>(a, android.R.layout.simple_dropdown_item_1line, new ArrayList<String>()) {
            // The adapter's default filter would only match local items, so it is replaced by a
            // server search. Android runs performFiltering on a worker thread and publishResults
            // on the UI thread.
            @Override public android.widget.Filter getFilter() {
                return new android.widget.Filter() {
                    @Override protected FilterResults performFiltering(CharSequence q) {
                        FilterResults fr = new FilterResults();
                        // Labels and their plain names, in order. publishResults puts them into the
                        // label map on the UI thread, so labels from an earlier query are no longer
                        // mapped back to plain names.
                        LinkedHashMap<String, String> found = new LinkedHashMap<>();
                        // Queries shorter than two characters after trimming return an empty
                        // result.
                        if (q != null && q.toString().trim().length() >= 2) {
                            try {
                                // The query is URL-encoded as UTF-8, carries the token and asks
                                // for at most 8 places; any network or JSON error gives an empty
                                // list.
                                String body = Net.getUrl(Net.withToken("https://hub.example/hub/places/search?q="
                                        + java.net.URLEncoder.encode(q.toString().trim(), "UTF-8") + "&limit=8"));
                                org.json.JSONArray arr = new org.json.JSONObject(body).optJSONArray("places");
                                if (arr != null) for (int i = 0; i < arr.length(); i++) {
                                    org.json.JSONObject o = arr.getJSONObject(i);
                                    String nm = o.optString("name", "");
                                    String rg = o.optString("region", "");
                                    if (nm.isEmpty()) continue;
                                    // Labels read "name · region", or just the name. Two results
                                    // with the same label collapse into one entry.
                                    String label = nm + (rg.isEmpty() ? "" : " · " + rg);
                                    found.put(label, nm);
                                }
                            } catch (Throwable ignored) {}
                        }
                        fr.values = found; fr.count = found.size();
                        return fr;
                    }
                    @Override protected void publishResults(CharSequence q, FilterResults fr) {
                        // The adapter items and the label map are replaced together on the UI
                        // thread, so the map only covers the suggestions on screen.
                        clear(); labelToName.clear();
                        if (fr != null && fr.values != null) {
                            labelToName.putAll((LinkedHashMap<String, String>) fr.values);
                            addAll(((LinkedHashMap<String, String>) fr.values).keySet());
                        }
                        notifyDataSetChanged();
                    }
                    @Override public CharSequence convertResultToString(Object v) {
                        // When a suggestion is picked, the field receives the plain name mapped
                        // from its label; a label not in the map is used as it is.
                        String nm = labelToName.get(v); return nm != null ? nm : String.valueOf(v);
                    }
                };
            }
        };
        f.setAdapter(ad);
        f.setOnItemClickListener((parent, vv, pos, id) -> {
            // выбрал — фиксируем как маршрут (только название, без региона)
            routeDraft = f.getText().toString();
            // A picked suggestion is saved as the route right away, not only when the bag is
            // taken.
            sp.edit().putString("mail_route", routeDraft).apply();
        });
        list.addView(f, new LinearLayout.LayoutParams(-1, -2));

        LinearLayout but = new LinearLayout(a); but.setOrientation(LinearLayout.HORIZONTAL);
        Button take = button(a, "🎒 Набрать сумку", false);
        take.setOnClickListener(v -> {
            String route = f.getText().toString().trim();
            // The route is saved first. takeBag then runs on a new thread, and its result message
            // is shown on the UI thread before the tab redraws.
            sp.edit().putString("mail_route", route).apply();
            Toast.makeText(a, "смотрим, что везти…", Toast.LENGTH_SHORT).show();
            new Thread(() -> {
                final String msg = ServerTruck.takeBag(a, route);
                a.runOnUiThread(() -> { Toast.makeText(a, msg, Toast.LENGTH_LONG).show(); a.showTab(); });
            }).start();
        });
        but.addView(take, new LinearLayout.LayoutParams(-1, dp(a, 44), 1));

        Button give = button(a, "✓ Вручить", true);
        // Hand-over also runs off the UI thread and reports through a toast and a redraw.
        give.setOnClickListener(v -> new Thread(() -> {
            final String msg = ServerTruck.handOver(a);
            a.runOnUiThread(() -> { Toast.makeText(a, msg, Toast.LENGTH_LONG).show(); a.showTab(); });
        }).start());
        LinearLayout.LayoutParams glp = new LinearLayout.LayoutParams(-1, dp(a, 44), 1);
        glp.leftMargin = dp(a, 8); but.addView(give, glp);
        list.addView(but);

        // At most 50 bag letters are listed.
        List<MailStore.Letter> bag = ms.bag(50);
        if (bag.isEmpty()) {
            list.addView(text(a, "сумка пуста", Ui.GREY, 11));
        } else {
            for (MailStore.Letter l : bag) list.addView(row(a, l, false));
        }

        // ── ВЫТРЯХНУТЬ СУМКУ — стереть всё чужое разом ──────────────────
        Button drop = button(a, "🗑 Вытряхнуть сумку", false);
        LinearLayout.LayoutParams dlp = new LinearLayout.LayoutParams(-1, dp(a, 42));
        dlp.topMargin = dp(a, 10);
        drop.setOnClickListener(v -> {
            // clearBag runs with no confirmation, and its return value picks the toast: the number
            // erased, or a note that the bag was already empty.
            int n = ms.clearBag();
            Toast.makeText(a, n > 0 ? "сумка вытряхнута: стёрто " + n : "сумка и так пуста",
                    Toast.LENGTH_SHORT).show();
            a.showTab();
        });
        list.addView(drop, dlp);
        list.addView(text(a, "вытряхнуть = всё чужое стирается мгновенно, без вопросов",
                Ui.GREY, 10));
    }

    static LinearLayout row(final HomeActivity a, final MailStore.Letter l, boolean isIn) {
        // Shelf row: who with an unread dot, the raw code, a 70-character excerpt, a meta line and
        // a bold status line.
        LinearLayout r = new LinearLayout(a); r.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(a, 8); r.setPadding(pad, pad, pad, pad);
        android.graphics.drawable.GradientDrawable g = new android.graphics.drawable.GradientDrawable();
        g.setColor(0x8C121518);
        g.setCornerRadius(dp(a, 8)); r.setBackground(g);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = dp(a, 6); r.setLayoutParams(lp);

        // Incoming rows name the sender, all others the recipient. show() supplies an alias, a
        // book name or the formatted code.
        String who = isIn ? ("от " + show(a, l.from)) : ("кому " + show(a, l.to));
        android.widget.TextView t1 = text(a, (l.read == 0 && isIn ? "● " : "") + who,
                (l.read == 0 && isIn) ? Ui.CREAM : Ui.INK, 14);
        r.addView(t1);
        String codeLine = isIn ? l.from : l.to;
        // The raw code line goes through HomeActivity.display, with null turned into an empty
        // string.
        r.addView(text(a, HomeActivity.display(codeLine == null ? "" : codeLine), Ui.GREY, 10));

        String body = (l.text == null) ? "" : l.text.replace("\n", " ");
        // Bodies longer than 70 characters are cut and end with "…".
        if (body.length() > 70) body = body.substring(0, 70) + "…";
        r.addView(text(a, body, Ui.INK, 12));

        String st = l.ts;
        // Place and attachment kind are appended only when present; any attachment that is not a
        // photo is labelled voice.
        if (l.place != null && !l.place.isEmpty()) st = st + " · → " + l.place;
        if (l.hasAttach()) st = st + " · " + ("photo".equals(l.attachKind) ? "фото" : "голос");
        r.addView(text(a, st, Ui.GREY, 10));

        android.widget.TextView sl = text(a, statusLine(l), statusColor(l), 11);
        sl.setTypeface(null, Typeface.BOLD);
        r.addView(sl);

        // A tap opens the letter view. A long tap asks for confirmation, then deletes from the
        // local store and redraws.
        r.setOnClickListener(v -> { selId = l.id; view = VIEW_LETTER; a.showTab(); });
        // долгий тап — убрать письмо из списка
        r.setOnLongClickListener(v -> {
            new android.app.AlertDialog.Builder(a)
                    .setMessage("Убрать это письмо из списка?")
                    .setPositiveButton("Убрать", (d, w) -> {
                        MailStore.get(a).delete(l.id);
                        Toast.makeText(a, "убрано", Toast.LENGTH_SHORT).show();
                        a.showTab();
                    })
                    .setNegativeButton("Оставить", null).show();
            return true;
        });
        return r;
    }

    /** Просмотр одного письма: кто, когда, текст, вложение, путь и действия. */
    static void buildLetter(final HomeActivity a, LinearLayout list) {
        // A missing letter resets the view to the list and builds it into the same container, so
        // the screen is never left empty.
        final MailStore ms = MailStore.get(a);
        final MailStore.Letter l = ms.byId(selId);
        if (l == null) { view = VIEW_LIST; buildList(a, list); return; }

        // входящее открыли — отмечаем прочитанным и доставленным
        if (l.dir == MailStore.IN && l.read == 0) { ms.markRead(l.id); ms.markDelivered(l.id); }

        // Shows who, when and where, the status, the text, the attachment, the route marks, and
        // actions that depend on direction.
        LinearLayout back = new LinearLayout(a);
        Button b = button(a, "← К списку писем", false);
        b.setOnClickListener(v -> { view = VIEW_LIST; a.showTab(); });
        back.addView(b, new LinearLayout.LayoutParams(-1, dp(a, 52)));
        list.addView(back);

        LinearLayout p = panel(a);
        p.addView(text(a, l.dir == MailStore.IN ? "ОТ КОГО" : "КОМУ", Ui.GREY, 10));
        TextView who2 = text(a, show(a, l.dir == MailStore.IN ? l.from : l.to), Ui.INK, 17);
        who2.setTypeface(null, Typeface.BOLD);
        p.addView(who2);
        p.addView(text(a, "КОГДА: " + l.ts, Ui.GREY, 11));
        // The place block appears only for letters that carry one.
        if (l.place != null && !l.place.isEmpty()) {
            p.addView(text(a, "КУДА (место, куда везти)", Ui.GREY, 10));
            TextView wp = text(a, l.place, Ui.CREAM, 14); wp.setTypeface(null, Typeface.BOLD);
            p.addView(wp);
        }
        // статус человеческими словами
        TextView stt = text(a, statusLine(l), statusColor(l), 12); stt.setTypeface(null, Typeface.BOLD);
        // Status uses the same wording and colours as the shelf rows.
        p.addView(stt);
        p.addView(divider(a));
        p.addView(text(a, "ТЕКСТ ПИСЬМА", Ui.GREY, 10));
        // длинный текст переносится на всю ширину, шрифт покрупнее
        TextView body = text(a,
                (l.text == null || l.text.isEmpty()) ? "(без текста)" : l.text, Ui.INK, 15);
        body.setLineSpacing(2, 1.18f); p.addView(body);

        // вложение — покажем как есть
        if (l.hasAttach()) {
            // Photos are decoded at full size here, unlike the chat thumbnails; a decode failure
            // just leaves the image out. Any attachment that is not a photo gets a play button.
            p.addView(divider(a));
            p.addView(text(a, "ВЛОЖЕНИЕ: " + ("photo".equals(l.attachKind) ? "ФОТО" : "ГОЛОС"), Ui.GREY, 10));
            if ("photo".equals(l.attachKind)) {
                try {
                    byte[] raw = android.util.Base64.decode(l.attach, android.util.Base64.DEFAULT);
                    android.graphics.Bitmap bm = android.graphics.BitmapFactory
                            .decodeByteArray(raw, 0, raw.length);
                    if (bm != null) {
                        ImageView iv = new ImageView(a);
                        iv.setImageBitmap(bm); iv.setAdjustViewBounds(true);
                        p.addView(iv, new LinearLayout.LayoutParams(-1, -2));
                    }
                } catch (Exception e) {}
            } else {
                Button play = button(a, "▶ Прослушать голос", false);
                final String b64 = l.attach;
                play.setOnClickListener(v -> playVoice(a, b64));
                p.addView(play, new LinearLayout.LayoutParams(-1, dp(a, 44)));
            }
        }

        // ── МАРШРУТ — отметки по дороге ───────────────────────────────
        final String tr = ms.transitText(l.id);
        p.addView(divider(a));
        p.addView(text(a, "ПУТЬ ПИСЬМА", Ui.GREY, 10));
        // The route block shows transitText, or a placeholder when it is empty.
        TextView routeRow = text(a, tr.isEmpty() ? "(пока нет отметок)" : tr, Ui.GREY, 11);
        p.addView(routeRow);
        list.addView(p);

        // ── действия ─────────────────────────────────────────────────
        LinearLayout act = new LinearLayout(a); act.setOrientation(LinearLayout.VERTICAL);
        LinearLayout act1 = new LinearLayout(a); act1.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout act2 = new LinearLayout(a); act2.setOrientation(LinearLayout.HORIZONTAL);
        int bh = dp(a, 54);
        // только для своих отправленных — повторная отправка
        if (l.dir == MailStore.OUT) {
            // The resend button exists only for outgoing letters. It records a transit note, sets
            // the row's status column to 0 directly in SQL and wakes the server route.
            Button rs = button(a, "↻ Отправить ещё раз", false);
            rs.setOnClickListener(v -> {
                ms.transit(l.id, "", "повторная отправка");
                android.database.sqlite.SQLiteDatabase d = ms.getWritableDatabase();
                d.execSQL("UPDATE letters SET status=0 WHERE id=?",
                        new Object[]{ l.id });
                android.widget.Toast.makeText(a, "реплика снова ждёт дороги", android.widget.Toast.LENGTH_SHORT).show();
                ServerTruck.kick(a, () -> a.runOnUiThread(a::showTab));
            });
            act1.addView(rs, new LinearLayout.LayoutParams(-1, bh, 1));
        }
        Button rn = button(a, "✎ Переименовать", false);
        // Rename targets the other party: the sender of an incoming letter, the recipient of an
        // outgoing one.
        rn.setOnClickListener(v -> renameDialog(a, l.dir == MailStore.IN ? l.from : l.to));
        LinearLayout.LayoutParams rnlp = new LinearLayout.LayoutParams(-1, bh, 1);
        rnlp.leftMargin = dp(a, 8);
        act2.addView(rn, rnlp);
        // удалить — только из ящика этого телефона
        Button del = button(a, "🗑 Удалить", false);
        // The letter is deleted from the local store only, after confirmation; the view then
        // returns to the list.
        del.setOnClickListener(v -> new android.app.AlertDialog.Builder(a)
                .setTitle("Удалить письмо?")
                .setMessage("Удалится из ящика этого телефона. Если письмо уже уехало "
                    + "на пульт — там оно останется (срок хранения 6 месяцев).")
                .setPositiveButton("Удалить", (d, w) -> {
                    MailStore.get(a).delete(l.id);
                    view = VIEW_LIST; a.showTab();
                })
                .setNegativeButton("Оставить", null).show());
        LinearLayout.LayoutParams dllp = new LinearLayout.LayoutParams(-1, bh, 1);
        dllp.leftMargin = dp(a, 8);
        act2.addView(del, dllp);

        Button reply = button(a, "↩ Ответить", true);
        reply.setOnClickListener(v -> {
            // A reply goes to the other party. It clears the text and attachment drafts but keeps
            // draftPlace.
            draftTo = (l.dir == MailStore.IN) ? l.from : l.to;
            draftText = ""; draftAttach = ""; draftKind = "";
            composeDialog(a);
        });
        LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(-1, bh, 1);
        rlp.leftMargin = dp(a, 8);
        act1.addView(reply, rlp);

        // ── КНОПКИ ─────────────────────────────────────────────────
        LinearLayout.LayoutParams a2lp = new LinearLayout.LayoutParams(-1, -2);
        // Row one holds resend (outgoing only) and reply; row two holds rename and delete, set a
        // little apart.
        a2lp.topMargin = dp(a, 8);
        act.addView(act1);
        act.addView(act2, a2lp);
        list.addView(act);
    }

    /** Проиграть голосовое вложение. */
    static void playVoice(final Activity a, String b64) {
        // The base64 audio is written to the fixed cache file voice.m4a, overwriting the previous
        // clip, and played by a new MediaPlayer. Any failure ends in a toast.
        try {
            byte[] raw = android.util.Base64.decode(b64, android.util.Base64.DEFAULT);
            File f = new File(a.getCacheDir(), "voice.m4a");
            java.io.FileOutputStream os = new java.io.FileOutputStream(f);
            try { os.write(raw); } finally { os.close(); }
            android.media.MediaPlayer mp = new android.media.MediaPlayer();
            // The player is released when the clip ends, or when it fails to start.
            mp.setOnCompletionListener(android.media.MediaPlayer::release);
            try { mp.setDataSource(f.getAbsolutePath()); mp.prepare(); mp.start(); }
            catch (Exception e) { mp.release(); throw e; }
        } catch (Exception e) {
            Toast.makeText(a, "голос не играет: " + ServerTruck.safe(e.getMessage()), Toast.LENGTH_SHORT).show();
        }
    }

    /** Подсказки мест под полем «куда» — короткий список по набранным буквам. */
    static void attachPlaceHints(final HomeActivity a, final EditText field,
                                 final LinearLayout hints, final PickCb onPick) {
        // seq drops server answers for text that has since changed. picked swallows the change
        // event caused by filling in a suggestion. lastRun holds the pending delayed search so it
        // can be cancelled.
        final int[] seq = {0}; // отсечь запоздалые ответы сервера
        final boolean[] picked = {false}; // только что подставили — искать дальше не надо
        final android.os.Handler hh = new android.os.Handler(android.os.Looper.getMainLooper());
        final Runnable[] lastRun = {null};
        field.addTextChangedListener(new android.text.TextWatcher() {
            @Override public void beforeTextChanged(CharSequence c, int s, int n, int x) {}
            @Override public void onTextChanged(CharSequence c, int s, int n, int x) {}
            // A suggestion click fills the field with setText, which fires this watcher; the flag
            // turns that one event into a clear and nothing more.
            @Override public void afterTextChanged(android.text.Editable e) {
                // при клике мы только что подставили название — к поиску не возвращаемся
                if (picked[0]) { picked[0] = false; hints.removeAllViews(); return; }
                String t = (e == null) ? "" : e.toString().trim();
                // The sequence advances on every change, even one that starts no search, so an
                // answer still in flight for older text is thrown away.
                final int my = ++seq[0];
                // A pending search for the previous text is cancelled before a new one is
                // considered.
                if (lastRun[0] != null) hh.removeCallbacks(lastRun[0]);
                // ищем только по буквам; похожее на код товарища («ком…» или цифры) не ищем
                boolean letters = t.matches(".*\\p{L}.*");
                // Search needs at least one letter and must not look like a code. "ком0003" and
                // "12-4" are skipped, while "Ту" is searched.
                boolean looksCode = t.toLowerCase(java.util.Locale.US).startsWith("ком")
                        || t.matches("^[0-9\\-]+$");
                if (t.length() < 2 || !letters || looksCode) {
                    hints.removeAllViews(); return;
                }
                // не шлём каждый символ, а по паузе 350 мс — так
                // быстрый набор не дёргает сервер
                // After the delay, the request runs on a new thread and results return through
                // runOnUiThread.
                Runnable r = () -> new Thread(() -> {
                    // Each row holds a name and a region; names that are empty are dropped. A
                    // failed request yields no rows, which clears the hints.
                    final java.util.ArrayList<String[]> rows = new java.util.ArrayList<>();
                    try {
                        String body = Net.getUrl(Net.withToken(
                                "https://hub.example/hub/places/search?q="
                                + java.net.URLEncoder.encode(t, "UTF-8") + "&limit=6"));
                        org.json.JSONArray arr = new org.json.JSONObject(body).optJSONArray("places");
                        if (arr != null) for (int i = 0; i < arr.length(); i++) {
                            org.json.JSONObject o = arr.getJSONObject(i);
                            String nm = o.optString("name", "");
                            String rg = o.optString("region", "");
                            if (!nm.isEmpty()) rows.add(new String[] { nm, rg });
                        }
                    } catch (Throwable ignored) {}
                    a.runOnUiThread(() -> {
                        // Only the answer for the latest text is shown.
                        if (my != seq[0]) return; // уже новый набор, старое не показываем
                        hints.removeAllViews();
                        for (final String[] row : rows) {
                            android.widget.TextView h = new android.widget.TextView(a);
                            final String nm = row[0];
                            h.setText(nm + (row[1].isEmpty() ? "" : "  ·  " + row[1]));
                            h.setTextColor(Ui.INK); h.setTextSize(16);
                            int pad = dp(a, 12); h.setPadding(pad, pad, pad, pad);
                            h.setBackgroundColor(0xFF3A2A1E);
                            // подставили выбранное — дальше за ним искать не надо
                            h.setOnClickListener(v -> {
                                // picked is set before setText, because setText fires the watcher
                                // synchronously.
                                picked[0] = true;
                                field.setText(nm);
                                field.setSelection(nm.length());
                                if (onPick != null) onPick.on(nm);
                                hints.removeAllViews();
                            });
                            LinearLayout.LayoutParams hlp = new LinearLayout.LayoutParams(-1, -2);
                            hlp.topMargin = 1;
                            hints.addView(h, hlp);
                        }
                    });
                }).start();
                lastRun[0] = r;
                // The search waits 350 ms after the last change, so fast typing sends one request.
                hh.postDelayed(r, 350);
            }
        });
    }

    /** ── НАБОР ПИСЬМА ── */
    public static void composeDialog(final HomeActivity a) {
        // The level is read once, so the photo button works with the rank held when the dialog
        // opened.
        final MailStore ms = MailStore.get(a);
        final int lvl = myLevel(a);

        final LinearLayout box = new LinearLayout(a); box.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(a, 18); box.setPadding(pad, pad / 2, pad, 0);

        // кому + адресная книга
        LinearLayout toRow = new LinearLayout(a); toRow.setOrientation(LinearLayout.HORIZONTAL);
        toRow.setGravity(Gravity.CENTER_VERTICAL);
        final EditText fTo = new EditText(a);
        // адресат из беседы — подставляем один раз
        if (!composeFor.isEmpty()) { fTo.setText(composeFor); composeFor = ""; }
        fTo.setHint("кому: Вакх или ком0003 — человек");
        // The saved recipient draft fills the field only when the chat left it empty.
        if (fTo.getText().length() == 0) fTo.setText(draftTo);
        fTo.setTextColor(Ui.INK); fTo.setHintTextColor(0x80E8C9A0);
        toRow.addView(fTo, new LinearLayout.LayoutParams(-1, -2, 1));
        // fWho explains the recipient, and the watcher below updates it as the text changes.
        final TextView fWho = text(a, Book.explain(a, fTo.getText().toString()), 0xFF3FBF5F, 11);
        Button pick = button(a, "📖 Адресаты", false);
        // A book pick fills the field and refreshes the explanation right away.
        pick.setOnClickListener(v -> openBook(a, code -> { // выбор — подставили и сразу показали
            fTo.setText(code);
            fWho.setText(Book.explain(a, fTo.getText().toString()));
        }));
        LinearLayout.LayoutParams plp2 = new LinearLayout.LayoutParams(dp(a, 52), dp(a, 46));
        plp2.leftMargin = dp(a, 6);
        toRow.addView(pick, plp2);
        box.addView(toRow);
        box.addView(fWho); // поясняет по ходу набора
        fTo.addTextChangedListener(new android.text.TextWatcher() {
            @Override public void beforeTextChanged(CharSequence c, int s, int n, int x) {}
            @Override public void onTextChanged(CharSequence c, int s, int n, int x) {}
            @Override public void afterTextChanged(android.text.Editable e) {
                String s = e.toString().trim();
                // Every change resolves the address. Text that does not resolve turns the line
                // amber with "не разобрал адрес"; an empty field gets a neutral prompt.
                String addr = Book.resolve(a, s);
                fWho.setText(s.isEmpty() ? "кому пишу — пока не указано"
                        : addr.isEmpty() ? "не разобрал адрес" : Book.explain(a, s));
                fWho.setTextColor(addr.isEmpty() && !s.isEmpty() ? 0xFFFFD98A : 0xFF3FBF5F);
            }
        });

        // ── место ──
        box.addView(text(a, "КУДА (место, куда везти) — можно не указывать", Ui.GREY, 10));
        final EditText fPl = new EditText(a);
        fPl.setHint("место: начните писать — подброшу");
        fPl.setSingleLine(true);
        // The place draft is restored, and a suggestion pick writes straight back to draftPlace.
        fPl.setText(draftPlace);
        fPl.setTextColor(Ui.INK); fPl.setHintTextColor(0x80E8C9A0);
        box.addView(fPl, new LinearLayout.LayoutParams(-1, -2));
        final LinearLayout plHints = new LinearLayout(a); plHints.setOrientation(LinearLayout.VERTICAL);
        box.addView(plHints);
        attachPlaceHints(a, fPl, plHints, v -> draftPlace = v);

        // текст
        final EditText fTx = new EditText(a); fTx.setHint("текст письма");
        // The text draft is restored; it is saved again only when "В ящик" is pressed.
        fTx.setText(draftText); fTx.setMinLines(3); fTx.setGravity(Gravity.TOP);
        fTx.setTextColor(Ui.INK); fTx.setHintTextColor(0x80E8C9A0);
        box.addView(fTx, new LinearLayout.LayoutParams(-1, -2));

        // вложение (голос/фото) по ступени
        final TextView att = text(a, attachLine(a), Ui.GREY, 11);
        // The attachment line reflects draftAttach, so an attachment made earlier survives
        // reopening the dialog.
        box.addView(att);
        LinearLayout but = new LinearLayout(a); but.setOrientation(LinearLayout.HORIZONTAL);
        Button voice = button(a, "ГОЛОС", false);
        // One button toggles recording; startStopVoice checks the rank and the permission itself.
        voice.setOnClickListener(v -> startStopVoice(a, att));
        but.addView(voice, new LinearLayout.LayoutParams(-1, dp(a, 42), 1));
        Button photo = button(a, "📷 Фото", false);
        // A picked photo comes back through the activity to onPhotoPicked, which writes
        // draftAttach.
        photo.setOnClickListener(v -> pickPhoto(a, lvl));
        LinearLayout.LayoutParams plp = new LinearLayout.LayoutParams(-1, dp(a, 42), 1);
        plp.leftMargin = dp(a, 6); but.addView(photo, plp);
        Button drop = button(a, "✕ Убрать", false);
        // Removing the attachment clears both draft fields and refreshes the line.
        drop.setOnClickListener(v -> { draftAttach = ""; draftKind = ""; att.setText(attachLine(a)); });
        LinearLayout.LayoutParams dlp = new LinearLayout.LayoutParams(dp(a, 46), dp(a, 42));
        dlp.leftMargin = dp(a, 6); but.addView(drop, dlp);
        box.addView(but);

        // The limits line is chosen from the level read when the dialog opened.
        TextView warn = text(a, limitsLine(lvl), Ui.GREY, 10);
        box.addView(warn);

        new AlertDialog.Builder(a).setTitle("Написать письмо")
            .setMessage("Письмо уйдёт, как только появится связь. Связи нет — поедет с курьером.")
            .setView(box)
            .setPositiveButton("В ящик", (d, w) -> {
                String to = fTo.getText().toString().trim();
                String place = fPl.getText().toString().trim();
                String tx = fTx.getText().toString();
                // the dialog closes whatever the checks say: what was typed waits in the drafts
                draftTo = to; draftPlace = place; draftText = tx;
                // An address that does not resolve keeps the drafts and shows a toast; the text
                // comes back when the dialog is reopened.
                String addr = Book.resolve(a, to);
                if (addr.isEmpty()) { // не разобрал — сказать честно
                    Toast.makeText(a, "не разобрал, кому писать. Нажмите 📖 и выберите товарища из книжки", Toast.LENGTH_LONG).show();
                    return;
                }
                // A letter with blank text and no attachment is refused.
                if (tx.trim().isEmpty() && draftAttach.isEmpty()) {
                    Toast.makeText(a, "пустое письмо не везём", Toast.LENGTH_SHORT).show(); return;
                }
                // The limit of 60000 characters is checked on the untrimmed text.
                if (tx.length() > 60000) {
                    Toast.makeText(a, "письмо длиннее 60 тысяч знаков — пульт не примет", Toast.LENGTH_LONG).show(); return;
                }
                // The letter is stored from the own code with the resolved address and the current
                // attachment. All drafts are then cleared and the view returns to the list.
                ms.compose(myCode(a), addr, place, tx, draftAttach, draftKind);
                draftTo = ""; draftPlace = ""; draftText = ""; draftAttach = ""; draftKind = ""; view = VIEW_LIST;
                Toast.makeText(a, "реплика в ящике, ждёт дороги", Toast.LENGTH_SHORT).show();
                ServerTruck.kick(a, () -> a.runOnUiThread(() -> { a.showTab(); a.refreshStatus(); }));
            })
            .setNegativeButton("Отмена", (d, w) -> {})
            .show();
    }

    static String attachLine(Activity a) {
        if (draftAttach == null || draftAttach.isEmpty()) return "вложение: нет";
        // Size in KB is base64 length × 3/4 / 1024 in integer division: 262144 characters show as
        // 192 КБ.
        int kb = draftAttach.length() * 3 / 4 / 1024;
        return "вложение: " + ("photo".equals(draftKind) ? "фото" : "голос") + " · " + kb + " КБ";
    }

    static String limitsLine(int lvl) {
        // Level 0 or below gets the text-only notice, level 1 the voice notice, and anything
        // higher the photo notice.
        if (lvl <= 0) return "Ступень «Товарищ»: только текст. Голос — у партийца, фото — у члена Политбюро.";
        if (lvl == 1) return "Ступень «Партиец»: текст + голос до 256 КБ.";
        return "Ступень «Член Политбюро»: текст + голос + фото до 1 МБ.";
    }

    /**
     * A recorder separate from the channel's eRec, so a letter recording and a channel clip do not
     * share state. `recording` makes the button a toggle.
     */
    static android.media.MediaRecorder rec = null;
    static File recFile = null;
    static boolean recording = false;

    static void startStopVoice(Activity a, TextView att) {
        int lvl = myLevel(a);
        // VOICE_MAX is indexed by a level from stupenLevel, which only returns a valid index, and
        // level 0 has a cap of 0.
        if (VOICE_MAX[lvl] <= 0) {
            Toast.makeText(a, "голосовые письма — со ступени «Партиец»", Toast.LENGTH_LONG).show();
            return;
        }
        // First press: check permission, then record to rec.m4a in the cache. The second press
        // takes the other branch.
        if (!recording) {
            if (a.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                    != PackageManager.PERMISSION_GRANTED) {
                a.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQ_AUDIO);
                Toast.makeText(a, "разрешите запись — и нажмите «Голос» ещё раз", Toast.LENGTH_LONG).show();
                return;
            }
            try {
                recFile = new File(a.getCacheDir(), "rec.m4a");
                rec = new MediaRecorder(a);
                rec.setAudioSource(MediaRecorder.AudioSource.MIC);
                rec.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                rec.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                // Same codec settings as the channel: about 90000 bytes for a full 30 s.
                rec.setAudioSamplingRate(22050);
                rec.setAudioEncodingBitRate(24000);
                rec.setOutputFile(recFile.getAbsolutePath());
                rec.setMaxDuration(30000); // не дольше 30 с
                rec.prepare();
                rec.start();
                recording = true;
                att.setText("идёт запись… нажмите «Голос» ещё раз, чтобы закончить");
            } catch (Exception e) {
                if (rec != null) rec.release();
                rec = null; recording = false;
                Toast.makeText(a, "запись не началась: " + ServerTruck.safe(e.getMessage()), Toast.LENGTH_LONG).show();
            }
        } else {
            // stop and release errors are swallowed, so the recorder is always cleared before the
            // file is read.
            try { rec.stop(); } catch (Exception e) {}
            try { rec.release(); } catch (Exception e) {}
            rec = null; recording = false;
            try {
                byte[] raw = readFile(recFile);
                // Fewer than 300 bytes counts as no recording. A missing file makes readFile
                // throw, which the catch below turns into a status line.
                if (raw.length < 300) { att.setText("вложение: нет (слишком коротко)"); return; }
                String b64 = android.util.Base64.encodeToString(raw, android.util.Base64.NO_WRAP);
                // The cap is checked on the base64 length. A full 30 s clip of about 120000
                // characters fits level 1's 262144.
                if (b64.length() > VOICE_MAX[lvl]) {
                    att.setText("вложение: нет — голос тяжелее " + (VOICE_MAX[lvl] / 1024) + " КБ");
                    Toast.makeText(a, "голос тяжелее положенного по ступени", Toast.LENGTH_LONG).show();
                    return;
                }
                // Only a clip that passes every check replaces the attachment draft.
                draftAttach = b64; draftKind = "voice";
                att.setText(attachLine(a));
            } catch (Exception e) {
                att.setText("вложение: нет (" + ServerTruck.safe(e.getMessage()) + ")");
            }
        }
    }

    static void pickPhoto(Activity a, int lvl) {
        // Ranks without a photo cap stop here, before the gallery opens.
        if (PHOTO_MAX[lvl] <= 0) {
            Toast.makeText(a, "фото в письме — со ступени «Член Политбюро»", Toast.LENGTH_LONG).show();
            return;
        }
        try {
            // The system picker's result comes back to the activity under PICK_PHOTO.
            Intent i = new Intent(Intent.ACTION_PICK);
            i.setType("image/*");
            a.startActivityForResult(i, PICK_PHOTO);
        } catch (Exception e) {
            Toast.makeText(a, "галерея не открылась: " + ServerTruck.safe(e.getMessage()), Toast.LENGTH_LONG).show();
        }
    }

    /** Результат выбора фото из галереи. */
    public static void onPhotoPicked(Activity a, Intent data) {
        // The rank is checked again when the result arrives, and a missing Intent or Uri is
        // ignored silently.
        int lvl = myLevel(a);
        if (PHOTO_MAX[lvl] <= 0 || data == null || data.getData() == null) return;
        try {
            android.net.Uri u = data.getData();
            java.io.InputStream is = a.getContentResolver().openInputStream(u);
            // The whole image is decoded first; an unreadable stream yields null and a toast.
            android.graphics.Bitmap bm = android.graphics.BitmapFactory.decodeStream(is);
            if (is != null) is.close();
            if (bm == null) { Toast.makeText(a, "снимок не читается", Toast.LENGTH_SHORT).show(); return; }

            // ── повернуть по EXIF-ориентации снимка ─────────────────────────
            try {
                // EXIF is read from a second stream. Only the 90, 180 and 270 rotation tags turn
                // the image; other orientations, flips included, are left as they are.
                java.io.InputStream ex = a.getContentResolver().openInputStream(u);
                android.media.ExifInterface ei = new android.media.ExifInterface(ex);
                if (ex != null) ex.close();
                int o = ei.getAttributeInt(android.media.ExifInterface.TAG_ORIENTATION, 1);
                int deg = o == android.media.ExifInterface.ORIENTATION_ROTATE_90 ? 90
                        : o == android.media.ExifInterface.ORIENTATION_ROTATE_180 ? 180
                        : o == android.media.ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
                if (deg != 0) {
                    android.graphics.Matrix rot = new android.graphics.Matrix();
                    rot.postRotate(deg);
                    android.graphics.Bitmap rb = android.graphics.Bitmap.createBitmap(
                            bm, 0, 0, bm.getWidth(), bm.getHeight(), rot, true);
                    // The source bitmap is recycled only when createBitmap returned a new object.
                    if (rb != bm) bm.recycle();
                    bm = rb;
                }
            } catch (Throwable ignored) {}

            // ── сжать под потолок ступени: сторона 1024/800/640,
            // качество JPEG от 80 до 25 шагом 5 — до первого, что влезет
            String s = null;
            // Tries longer sides of 1024, 800 and 640 pixels, and at each size JPEG quality from
            // 80 down to 25 in steps of 5. That is up to 12 attempts per size, and the first
            // result within the rank's cap is kept.
            int[] sizes = { 1024, 800, 640 };
            for (int side : sizes) {
                int w = bm.getWidth(), h = bm.getHeight();
                int mx = Math.max(w, h);
                android.graphics.Bitmap scaled = bm;
                // Scaling happens only when the image is larger. 4000×3000 at side 1024 becomes
                // 1024×768, and the max(1, …) guard keeps very thin images at least one pixel
                // wide.
                if (mx > side) {
                    scaled = android.graphics.Bitmap.createScaledBitmap(bm,
                            Math.max(1, w * side / mx), Math.max(1, h * side / mx), true);
                }
                for (int q = 80; q >= 25; q -= 5) {
                    java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
                    scaled.compress(android.graphics.Bitmap.CompressFormat.JPEG, q, bos);
                    byte[] buf = bos.toByteArray();
                    s = android.util.Base64.encodeToString(buf, android.util.Base64.NO_WRAP);
                    if (s.length() <= PHOTO_MAX[lvl]) break;
                    s = null;
                }
                // A scaled copy is freed before the next size; the source is kept for the next
                // attempt.
                if (scaled != bm) scaled.recycle();
                if (s != null) break;
            }
            // When nothing fits at 640 px and quality 25, no attachment is set.
            if (s == null) {
                Toast.makeText(a, "снимок не влезает в письмо даже крошечным", Toast.LENGTH_LONG).show();
                return;
            }
            draftAttach = s; draftKind = "photo";
            // The toast uses the same ×3/4/1024 estimate as attachLine.
            Toast.makeText(a, "фото приложено: " + (s.length() * 3 / 4 / 1024) + " КБ", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(a, "фото не приложилось: " + ServerTruck.safe(e.getMessage()), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Callback for openBook; it receives a code, or a contact name when there is no code.
     */
    interface Picked { void on(String code); }

    /** Адресная книга: соседи в зоне, справочник и контакты телефона. */
    public static void openBook(final HomeActivity a, final Picked picked) {
        // Book.load runs first, so the lists below read fresh data. The dialog body is filled by a
        // Runnable that can run again after a filter switch, a binding or a refresh.
        Book.load(a);
        final SharedPreferences sp = a.getSharedPreferences("kommunizm", 0);
        LinearLayout box = new LinearLayout(a); box.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(a, 16); box.setPadding(pad, pad / 2, pad, pad / 2);

        // тело книжки перерисовываем целиком — переключатель
        // «все/товарищи» сразу перестраивает список ниже
        final LinearLayout body = new LinearLayout(a); body.setOrientation(LinearLayout.VERTICAL);
        box.addView(body, new LinearLayout.LayoutParams(-1, -2));
        // The one-element array lets the fill Runnable refer to itself from its own buttons.
        final Runnable[] fillRef = new Runnable[1];
        fillRef[0] = () -> {
            body.removeAllViews();
            // The filter is stored in the "book_show" preference and defaults to showing everyone.
            boolean comradesOnly = "comrades".equals(sp.getString("book_show", "all"));
            // переключатель: все / только товарищи
            LinearLayout swrow = new LinearLayout(a); swrow.setOrientation(LinearLayout.HORIZONTAL);
            Button swAll = button(a, "📖 Все", !comradesOnly);
            swAll.setOnClickListener(v -> { sp.edit().putString("book_show", "all").apply(); fillRef[0].run(); });
            swrow.addView(swAll, new LinearLayout.LayoutParams(-1, dp(a, 44), 1));
            Button swCom = button(a, "★ Товарищи", comradesOnly);
            swCom.setOnClickListener(v -> { sp.edit().putString("book_show", "comrades").apply(); fillRef[0].run(); });
            LinearLayout.LayoutParams sclp = new LinearLayout.LayoutParams(-1, dp(a, 44), 1);
            sclp.leftMargin = dp(a, 6);
            swrow.addView(swCom, sclp);
            body.addView(swrow);
            // статус
            int nCom = Book.list(a).size();
            int nZone = LanAgent.neighbours().size();
            // The status line counts book entries and LAN neighbours only.
            body.addView(text(a, "справочник: " + nCom + " " + Book.pluralComrade(nCom)
                    + (nZone > 0 ? " · в зоне: " + nZone : "") + "  ·  v" + "0.23.0",
                    Ui.GREY, 10));
            // соседи — блоком с пометкой «рядом»
            List<LanAgent.Neigh> zone = LanAgent.neighbours();
            if (!zone.isEmpty()) {
                body.addView(text(a, "📡 В ЗОНЕ СЕЙЧАС — " + zone.size() + " " + Book.pluralComrade(zone.size()), Ui.CREAM, 12));
                for (final LanAgent.Neigh n : zone) {
                    // A zone neighbour is picked by code, or by name when it has no code.
                    LinearLayout r = rowBook(a, n.name.isEmpty() ? n.code : n.name,
                            "рядом · по местной линии, без интернета");
                    r.setOnClickListener(v -> picked.on(n.code.isEmpty() ? n.name : n.code));
                    body.addView(r); body.addView(divider(a));
                }
            }
            // справочник — у кого уже стоит приложение
            List<Book.Entry> es = Book.list(a);
            body.addView(text(a, "У КОГО УЖЕ ЕСТЬ ПРИЛОЖЕНИЕ (" + es.size() + ")",
                    Ui.CREAM, 12));
            if (es.isEmpty()) {
                body.addView(text(a, "Справочник пуст — нажмите «⟳ Обновить справочник». "
                        + "Нужен жетон: войдите по паролю.", Ui.GREY, 11));
            }
            for (final Book.Entry e : es) {
                LinearLayout r = rowBook(a, e.display(), e.sub());
                // Book entries are always picked by code.
                r.setOnClickListener(v -> picked.on(e.code));
                body.addView(r); body.addView(divider(a));
            }

            // ── КОНТАКТЫ ТЕЛЕФОНА — если показываем всех ──────────────────
            if (!comradesOnly) {
            // Phone contacts appear only in "all" mode. Without contacts permission, a button asks
            // for it instead.
            body.addView(text(a, "ИЗ ЗАПИСНОЙ КНИЖКИ ТЕЛЕФОНА", Ui.CREAM, 12));
            if (!Book.contactsAllowed(a)) {
                Button ask = button(a, "Показать контакты телефона", false);
                ask.setOnClickListener(v -> Book.askContacts(a));
                body.addView(ask, new LinearLayout.LayoutParams(-1, dp(a, 42)));
            } else {
                List<Book.Phone> ps = Book.phones(a);
                if (ps.isEmpty()) {
                    body.addView(text(a, "контактов нет", Ui.GREY, 11));
                }
                for (final Book.Phone ph : ps) {
                    // Contacts already matched to a comrade are skipped, since the list above
                    // already shows them.
                    if (ph.comrade != null) continue; // этот в первом списке уже
                    final Book.Entry m = ph.maybe;
                    final String nm = ph.display();
                    LinearLayout r = rowBook(a, nm,
                            m != null
                             ? "похож на товарища «" + m.display()
                                + "» (" + HomeActivity.display(m.code) + ") — нажмите, привяжем"
                             : "приложения пока не видно — письмо будет ждать его");
                    r.setOnClickListener(v -> {
                        // A contact with no possible match is picked by name. A possible match
                        // first asks whether to bind.
                        if (m == null) { picked.on(nm); return; }
                        new android.app.AlertDialog.Builder(a)
                            .setTitle("Это он?")
                            .setMessage("Контакт «" + nm + "» похож на товарища " + m.display()
                                + " (" + HomeActivity.display(m.code) + "). "
                                + "Привязать — и дальше книжка сама будет показывать его как товарища?")
                            .setPositiveButton("Да, это он", (d, w) -> {
                                // Binding stores the contact name as the alias for the matched
                                // code, reloads the activity's alias JSON (part of sigOf's key)
                                // and refills the book.
                                Book.setAlias(a, MailStore.normCode(m.code), nm);
                                try {
                                    a.aliases = new org.json.JSONObject(
                                        a.getSharedPreferences("kommunizm", 0).getString("aliases", "{}"));
                                } catch (Exception ignored) {}
                                fillRef[0].run();
                            })
                            .setNegativeButton("Нет, другой человек", (d, w) -> picked.on(nm))
                            .show();
                    });
                    body.addView(r);
                }
                body.addView(text(a,
                    "Знаете наверняка, что у человека уже стоит приложение, а его не видно? "
                    + "Обновите справочник ⟳ или откройте его строку и привяжите.", Ui.GREY, 10));
            }
            } // if !comradesOnly
        }; // fillRef[0]

        fillRef[0].run();

        Button up = button(a, "⟳ Обновить справочник", false);
        up.setOnClickListener(v -> {
            up.setText("⟳ Загружаем…");
            // The book refresh runs asynchronously; its callback restores the label and refills on
            // the UI thread.
            Book.kick(a, () -> a.runOnUiThread(() -> { up.setText("⟳ Обновить справочник"); fillRef[0].run(); }));
        });
        LinearLayout.LayoutParams ulp = new LinearLayout.LayoutParams(-1, dp(a, 42));
        ulp.topMargin = dp(a, 8);
        box.addView(up, ulp);

        ScrollView sc = new ScrollView(a); sc.addView(box);
        // Picking an entry calls the callback; the dialog itself has only a cancel button.
        new AlertDialog.Builder(a).setTitle("Кому писать").setView(sc)
                .setNegativeButton("Отмена", null).show();
    }

    static LinearLayout rowBook(HomeActivity a, String title, String sub) {
        // Book row: a title and an optional grey subtitle, skipped when null or empty.
        LinearLayout r = new LinearLayout(a); r.setOrientation(LinearLayout.VERTICAL);
        r.setPadding(0, dp(a, 6), 0, dp(a, 6));
        r.addView(text(a, title, Ui.INK, 14));
        if (sub != null && !sub.isEmpty()) r.addView(text(a, sub, Ui.GREY, 10));
        return r;
    }

    /** Переименовать собеседника — только у себя. */
    public static void renameDialog(final HomeActivity a, String code) {
        // The alias is stored under the normalised code, and the field shows the current alias.
        // Saving reloads the activity's alias JSON and redraws only the letter and list views.
        final String c = MailStore.normCode(code);
        final EditText f = new EditText(a);
        f.setText(Book.alias(a, c));
        f.setHint("как его звать у вас");
        f.setTextColor(Ui.INK); f.setHintTextColor(0x80E8C9A0);
        int pad = dp(a, 18);
        LinearLayout wrap = new LinearLayout(a); wrap.setPadding(pad, pad / 2, pad, 0);
        wrap.addView(f, new LinearLayout.LayoutParams(-1, -2));
        new AlertDialog.Builder(a).setTitle("Имя для себя")
                .setMessage("Только у вас. Для остальных он останется тем, кем был.\nПартбилет: "
                        + HomeActivity.display(c))
                .setView(wrap)
                .setPositiveButton("Записать", (d, w) -> {
                    Book.setAlias(a, c, f.getText().toString());
                    try { a.aliases = new org.json.JSONObject(
                            a.getSharedPreferences("kommunizm", 0).getString("aliases", "{}")); }
                    catch (Exception ignored) {}
                    if (view == VIEW_LETTER || view == VIEW_LIST) a.showTab();
                })
                .setNegativeButton("Отмена", null).show();
    }

    /**
     * Same shape as Picked; attachPlaceHints uses it to report a chosen place name.
     */
    interface PickCb { void on(String code); }

    static String myCode(Activity a) { return myCodeC(a); }
    static String myCodeC(Context c) {
            // The own code from preferences; empty until one is stored.
            return c.getSharedPreferences("kommunizm", 0).getString("code", ""); }

    /** Имя по коду: своё прозвище, затем справочник, иначе код. */
    static String show(HomeActivity a, String code) {
        // Null or empty gives "?". An alias comes first, then the name of the first book entry
        // with an equal normalised code (case-sensitive here). Otherwise the formatted code from
        // HomeActivity.display is used.
        if (code == null || code.isEmpty()) return "?";
        try {
            String mine = Book.alias(a, MailStore.normCode(code));
            if (!mine.isEmpty()) return mine;
            for (Book.Entry e : Book.list(a))
                if (MailStore.normCode(e.code).equals(MailStore.normCode(code))) {
                    // The loop stops at the first matching entry even when its name is empty, and
                    // then falls through to the formatted code.
                    if (!e.name.isEmpty()) return e.name;
                    break;
                }
        } catch (Exception ignored) {}
        return HomeActivity.display(code);
    }

    static byte[] readFile(File f) throws IOException {
        // Reads the whole file in 8 KB chunks. The loop ends when read returns -1, and the stream
        // is closed in finally. A missing file throws.
        java.io.FileInputStream is = new java.io.FileInputStream(f);
        try {
            java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
            byte[] buf = new byte[8192]; int n;
            while ((n = is.read(buf)) > 0) bos.write(buf, 0, n);
            return bos.toByteArray();
        } finally { is.close(); }
    }
}
