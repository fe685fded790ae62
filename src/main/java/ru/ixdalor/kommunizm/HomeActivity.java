/*
 * Main screen: a fixed header with a login button, a link-status line and three tab buttons, above
 * a scrolling list that is emptied and rebuilt for the selected tab. onCreate also starts the LAN,
 * BLE and Wi-Fi agents and, unless duty is off, the foreground service. While the activity is
 * resumed, a tick on the main looper redraws, refreshes the status line and kicks the truck and
 * sensor agents every 4 s; onPause stops it. The correspondence tab hands its content to MailTab,
 * which keeps its own view state and signature cache. The personal tab can be locked behind a PIN.
 */
package ru.ixdalor.kommunizm;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

/** Лицо сотни: шапка, строка связи, вкладки «Переписка» и «Личное»; будит всех агентов. */
public class HomeActivity extends Activity {
    int tab = 0;   // 0 переписка, 1 личное
    int sub = 0;   // в переписке: 0 беседы, 1 эфир, 2 сумка
    /**
     * Read from prefs in onCreate; Book reads it through list and resolve. Book.setAlias only
     * writes prefs, so this copy must be reread by the caller after a change.
     */
    JSONObject aliases = new JSONObject();
    LinearLayout list; TextView status; Button login, bMail, bMine;
    final Handler hand = new Handler(Looper.getMainLooper());
    /**
     * Skips rebuilding while MailTab reports an edit in progress, so typed text isn't lost to a
     * rebuilt tree; status and agent kicks still run. It reposts itself, so only one chain may be
     * queued, as onResume and onPause ensure.
     */
    final Runnable tick = new Runnable() { @Override public void run() {
        if (!MailTab.isEditing()) redraw();
        refreshStatus();
        ServerTruck.kick(HomeActivity.this, null);
        SensorAgent.kick(HomeActivity.this);
        hand.postDelayed(this, 4000);
    }};

    /** Код, как его читает человек: kom0001 → ком0001. */
    static String display(String code) {
        // Only the prefix is swapped; codes that don't start with kom come back unchanged.
        return code.startsWith("kom") ? "ком" + code.substring(3) : code;
    }

    /** Адрес для входа по паролю: Имя@ком0001. */
    static String loginHint(String name, String code) { return name + "@" + display(code); }

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        SensorAgent.installCrashCatcher(this);
        SharedPreferences sp = getSharedPreferences("kommunizm", MODE_PRIVATE);
        // Malformed JSON leaves the empty map from the field initializer.
        try { aliases = new JSONObject(sp.getString("aliases", "{}")); } catch (Exception ignored) {}
        LanAgent.start(this); BleAgent.start(this); WdAgent.start(this);
        // A missing duty_on key counts as on.
        if (sp.getBoolean("duty_on", true)) KampfService.start(this);

        LinearLayout root = Ui.col(this);
        root.addView(Ui.head(this, sp.getString("name", ""), display(sp.getString("code", ""))));
        LinearLayout top = new LinearLayout(this); top.setOrientation(LinearLayout.VERTICAL);
        int p = Ui.dp(this, 16); top.setPadding(p, 0, p, 0);
        login = Ui.button(this, "🔑 Войти", true);
        login.setOnClickListener(v -> startActivity(new Intent(this, LoginActivity.class)));
        // -1 is MATCH_PARENT here and below, and -2 is WRAP_CONTENT.
        top.addView(login, new LinearLayout.LayoutParams(-1, Ui.dp(this, 44)));
        status = Ui.text(this, "", Ui.GREY, 11);
        status.setPadding(0, Ui.dp(this, 6), 0, Ui.dp(this, 6));
        top.addView(status);
        LinearLayout tabs = new LinearLayout(this); tabs.setOrientation(LinearLayout.HORIZONTAL);
        bMail = Ui.button(this, "", false);
        bMail.setOnClickListener(v -> { tab = 0; showTab(); });
        bMine = Ui.button(this, "", false);
        bMine.setOnClickListener(v -> openMine());
        Button bSet = Ui.button(this, "⚙ Устав", false);
        bSet.setOnClickListener(v -> startActivity(new Intent(this, SettingsActivity.class)));
        // Width 0 with weight 1 splits the row equally between the three buttons.
        tabs.addView(bMail, new LinearLayout.LayoutParams(0, Ui.dp(this, 44), 1));
        LinearLayout.LayoutParams tl = new LinearLayout.LayoutParams(0, Ui.dp(this, 44), 1); tl.leftMargin = Ui.dp(this, 6);
        tabs.addView(bMine, tl);
        tabs.addView(bSet, tl);
        top.addView(tabs);
        root.addView(top);

        ScrollView sc = new ScrollView(this);
        list = new LinearLayout(this); list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(p, Ui.dp(this, 10), p, p); sc.addView(list);
        // Weight 1 lets the scroll area take all the height left below the header.
        root.addView(sc, new LinearLayout.LayoutParams(-1, -1, 1));
        setContentView(root);
    }

    @Override protected void onResume() {
        super.onResume();
        // «печатает» у собеседника — перерисовать открытую беседу
        LanAgent.onTypingUi = () -> runOnUiThread(() -> {
            if (tab == 0 && MailTab.view == MailTab.VIEW_CHAT && !MailTab.isEditing()) showTab();
        });
        // Remove before run: tick reposts itself, so without the removal each resume would add
        // another 4-second chain.
        hand.removeCallbacks(tick);
        tick.run();
    }

    @Override protected void onPause() {
        super.onPause();
        LanAgent.onTypingUi = null;
        hand.removeCallbacks(tick);
    }

    /** Перерисовать текущую вкладку заново: её собственные нажатия меняют то, чего нет в сигнатуре MailTab. */
    void showTab() {
        // Clearing the signature forces MailTab to rebuild even if its data looks unchanged.
        MailTab.lastSig = "";
        redraw();
    }

    /** Перерисовать через кэш MailTab: дерево строится заново, только если сигнатура сменилась. */
    void redraw() {
        // Rebuilds from scratch on each call; a dot on a tab button marks the selected tab.
        list.removeAllViews();
        bMail.setText(tab == 0 ? "● Переписка" : "Переписка");
        bMine.setText(tab == 1 ? "● Личное" : "Личное");
        if (tab == 1) { buildMine(); return; }
        LinearLayout subs = new LinearLayout(this); subs.setOrientation(LinearLayout.HORIZONTAL);
        String[] names = {"Беседы", "Эфир", "Сумка"};
        for (int i = 0; i < names.length; i++) {
            final int n = i;
            Button sb = Ui.button(this, (sub == n ? "● " : "") + names[n], false);
            // Switching sub-tab resets MailTab to its list view, so an open chat or letter doesn't
            // carry over.
            sb.setOnClickListener(v -> { sub = n; MailTab.view = MailTab.VIEW_LIST; showTab(); });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, Ui.dp(this, 40), 1);
            if (n > 0) lp.leftMargin = Ui.dp(this, 6);
            subs.addView(sb, lp);
        }
        LinearLayout.LayoutParams sl = new LinearLayout.LayoutParams(-1, -2); sl.bottomMargin = Ui.dp(this, 8);
        list.addView(subs, sl);
        // Эфир has no list of its own: MailTab.view is forced to the ether view on each redraw.
        if (sub == 1) MailTab.view = MailTab.VIEW_ETHER;
        // в сумке открытое письмо рисует MailTab.build, его «назад» возвращает к полкам
        if (sub == 2 && MailTab.view != MailTab.VIEW_LETTER) MailTab.buildListOld(this, list);
        else MailTab.build(this, list);
    }

    /** Строка связи: итог грузовика и соседи по трём каналам. */
    void refreshStatus() {
        // The login button shows only while there is no token.
        login.setVisibility(Net.token().isEmpty() ? View.VISIBLE : View.GONE);
        status.setText("грузовик: " + ServerTruck.lastMessage() + " · сеть " + LanAgent.count()
                + " · радио " + BleAgent.count() + " · вайфай " + WdAgent.count());
    }

    /** «Личное»: под замком — сперва код допуска. */
    void openMine() {
        // Without the lock_delo flag the tab opens directly. Otherwise a numeric PIN goes to
        // Pin.check, and a rejected one only shows the verdict's message.
        if (!getSharedPreferences("kommunizm", MODE_PRIVATE).getBoolean("lock_delo", false)) { showMine(); return; }
        EditText f = new EditText(this);
        f.setHint("код доступа");
        f.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        f.setTextColor(Ui.INK); f.setHintTextColor(0x80E8C9A0);
        LinearLayout wrap = new LinearLayout(this);
        int pad = Ui.dp(this, 18); wrap.setPadding(pad, pad / 2, pad, 0);
        wrap.addView(f, new LinearLayout.LayoutParams(-1, -2));
        new AlertDialog.Builder(this).setTitle("Личное дело под замком").setView(wrap)
                .setPositiveButton("Открыть", (d, w) -> {
                    Pin.Verdict v = Pin.check(this, f.getText().toString());
                    if (v.ok) showMine(); else Toast.makeText(this, v.message, Toast.LENGTH_LONG).show();
                })
                .setNegativeButton("Отмена", null).show();
    }

    void showMine() {
        tab = 1;
        // Step counting needs ACTIVITY_RECOGNITION. The tab opens whether or not it is granted,
        // and shows a placeholder until StepAgent reports a known count.
        if (!StepAgent.granted(this)) requestPermissions(new String[]{Manifest.permission.ACTIVITY_RECOGNITION}, 73);
        showTab();
    }

    void buildMine() {
        SharedPreferences sp = getSharedPreferences("kommunizm", MODE_PRIVATE);
        Button card = Ui.button(this, "★ Партбилет", true);
        card.setOnClickListener(v -> startActivity(new Intent(this, PtbiletActivity.class)));
        LinearLayout.LayoutParams cl = new LinearLayout.LayoutParams(-1, Ui.dp(this, 48)); cl.bottomMargin = Ui.dp(this, 12);
        list.addView(card, cl);

        LinearLayout pq = Ui.card(this, Ui.RED);
        pq.addView(Ui.label(this, "МОЙ КРАСНЫЙ КОД"));
        ImageView iv = new ImageView(this);
        // The QR encodes "code|name" read from prefs.
        iv.setImageBitmap(qr(sp.getString("code", "") + "|" + sp.getString("name", "")));
        pq.addView(iv, new LinearLayout.LayoutParams(-1, Ui.dp(this, 240)));
        pq.addView(Ui.text(this, "Покажи товарищу: наведёт сканер «QR» — и вы в книжках друг у друга.", Ui.GREY, 11));
        list.addView(pq);

        StepAgent.start(this);
        LinearLayout ps = Ui.card(this, Ui.CREAM);
        ps.addView(Ui.label(this, "ШАГИ ЗА СЕГОДНЯ"));
        ps.addView(Ui.text(this, StepAgent.known(this) ? String.valueOf(StepAgent.today(this)) : "ещё считаю…", Ui.CREAM, 22));
        list.addView(ps);
    }

    /** Матрица QrMake в картинку: 8 точек на модуль, белая кайма в 4 модуля. */
    static Bitmap qr(String s) {
        boolean[][] m = QrMake.encodeMatrix(s);
        // Size in pixels: 8 per module plus a 4-module margin on each side; a 21×21 matrix gives
        // (21+8)×8 = 232 px square.
        int k = 8, w = (m.length + 8) * k;
        int[] px = new int[w * w];
        for (int y = 0; y < w; y++) for (int x = 0; x < w; x++) {
            // Pixel to module: y = 40 gives 40/8 − 4 = 1, module row 1. Any y below 32 gives a
            // negative row and stays white margin.
            int my = y / k - 4, mx = x / k - 4;
            boolean dark = my >= 0 && mx >= 0 && my < m.length && mx < m.length && m[my][mx];
            px[y * w + x] = dark ? 0xFF000000 : 0xFFFFFFFF;
        }
        return Bitmap.createBitmap(px, w, w, Bitmap.Config.ARGB_8888);
    }

    @Override protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // Only a successful photo pick is passed to MailTab; other results are ignored.
        if (req == MailTab.PICK_PHOTO && res == RESULT_OK) MailTab.onPhotoPicked(this, data);
    }
}
