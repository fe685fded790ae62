/*
 * Shows recovery requests from other members that wait for this user's confirmation, plus the
 * state of this user's own open request, and lets the user confirm a listed request or withdraw
 * their own. refresh fetches both on a background thread and rebuilds listBox on the UI thread.
 * paintRequest and paintCancel each add one panel to listBox, and both call refresh again after a
 * successful confirm or any cancel reply. Each network call reads the stored "code" preference,
 * and while it is empty refresh only sets a status message.
 */
package ru.ixdalor.kommunizm;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

// Просьбы товарищей: подтвердить чужую просьбу о восстановлении или отозвать свою, если её подал не я.
public class ComradesActivity extends Activity {
    /**
     * Holds only the panels from paintRequest and paintCancel; refresh clears it before
     * repainting, so the note, status line and back button stay in place.
     */
    private LinearLayout listBox;
    /**
     * Shared by refresh for the progress text, the empty-state text and the summary.
     */
    private TextView status;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        LinearLayout root = Ui.col(this);
        root.addView(Ui.head(this, "Просьбы товарищей", "КТО-ТО ПОТЕРЯЛ ТЕЛЕФОН"));

        ScrollView sc = new ScrollView(this);
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        int pad = Ui.dp(this, 16); box.setPadding(pad, pad, pad, pad);
        sc.addView(box);
        // Height -1 with weight 1 lets the scroll area take the space left below the header.
        root.addView(sc, new LinearLayout.LayoutParams(-1, -1, 1));

        TextView note = Ui.text(this, "Здесь появляются просьбы от тех, с кем вы переписывались. Человек потерял телефон или забыл свой код и просит подтвердить, что это он. Подтверждайте только если уверены.", Ui.GREY, 12);
        box.addView(note);

        status = Ui.text(this, "", Ui.CREAM, 12);
        status.setPadding(0, Ui.dp(this, 10), 0, 0); box.addView(status);

        listBox = new LinearLayout(this);
        listBox.setOrientation(LinearLayout.VERTICAL);
        listBox.setPadding(0, Ui.dp(this, 8), 0, 0);
        box.addView(listBox);

        Button back = Ui.button(this, "◁ Назад", false);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, Ui.dp(this, 48)); lp.topMargin = Ui.dp(this, 16);
        box.addView(back, lp);
        back.setOnClickListener(v -> finish());
        setContentView(root);
        // onResume also calls refresh, so the first start runs two loads; each clears listBox
        // before painting, so their panels are not doubled.
        refresh();
    }

    @Override
    protected void onResume() { super.onResume(); refresh(); }

    void refresh() {
        String code = getSharedPreferences("kommunizm", MODE_PRIVATE).getString("code", "");
        Net.loadToken(this);
        // Without a stored code no thread is started.
        if (code.isEmpty()) { status.setText("Сначала вступите в партию."); return; }
        status.setText("Смотрим…");
        new Thread(() -> {
            // просьбы других, ждущие моего подтверждения
            String resp = Net.getUrl(Net.withToken("https://party-server.example/hub/auth/friends-pending?code=" + code));
            // Each row is {requester code, name}; missing fields become empty strings.
            List<String[]> rows = new ArrayList<>();
            try {
                // A null reply is parsed as "{}", giving no requests; a parse error keeps whatever
                // rows were added before it.
                JSONObject o = new JSONObject(resp == null ? "{}" : resp);
                JSONArray a = o.optJSONArray("requests");
                if (a != null) for (int i = 0; i < a.length(); i++) {
                    JSONObject r = a.getJSONObject(i);
                    rows.add(new String[]{ r.optString("code",""), r.optString("name","") });
                }
            } catch (Exception e) { /* пусто */ }
            // состояние моей собственной просьбы
            String mine = Net.getUrl("https://party-server.example/hub/auth/friends-status?code=" + code);
            // Defaults for a missing or unreadable status reply: not live, 0 signed out of 3
            // needed, no time text.
            boolean live = false; int signed = 0, need = 3; String leftText = "";
            try {
                JSONObject o = new JSONObject(mine == null ? "{}" : mine);
                live = o.optBoolean("live");
                signed = o.optInt("signed", 0);
                need = o.optInt("need", 3);
                leftText = o.optString("left_text", "");
            } catch (Exception e) { }

            // Final copies so the UI-thread lambda can capture them.
            final boolean flive = live; final int fsigned = signed, fneed = need; final String fleft = leftText;
            final List<String[]> frows = rows;
            runOnUiThread(() -> {
                listBox.removeAllViews();
                // The empty message appears only when there is no live own request and no rows; no
                // panels are added then.
                if (!flive && frows.isEmpty()) {
                    status.setText("Просьб нет. Если кто-то потеряет телефон — просьба появится здесь.");
                    return;
                }
                StringBuilder sb = new StringBuilder();
                // When the own request is live, the summary replaces the request count; e.g.
                // signed 1, need 3, empty left_text gives "…«да» 1 из 3. " with no maturity
                // sentence.
                if (flive) {
                    sb.append("Вас самих просят подтвердить: сказали «да» ")
                      .append(fsigned).append(" из ").append(fneed).append(". ");
                    if (!fleft.isEmpty()) sb.append("Созреет через ").append(fleft).append(".");
                } else sb.append("Просьб: ").append(frows.size()).append(".");
                status.setText(sb.toString());

                for (String[] r : frows) paintRequest(r[0], r[1]);
                // The withdraw panel goes after the request panels, and only while the own request
                // is live.
                if (flive) paintCancel();
            });
        }).start();
    }

    // панель чужой просьбы с кнопкой подтверждения
    void paintRequest(String target, String name) {
        // target is the requester's code sent to the server; name is only displayed.
        LinearLayout p = Ui.panel(this);
        TextView t = Ui.text(this, "Подтвердить, что это " + name + "?", Ui.INK, 14);
        p.addView(t);
        p.addView(Ui.text(this, "Нажимайте, только если уверены. Не уверены — не нажимайте вовсе: от вас не убудет, а человеку поможет правда.", Ui.GREY, 11));
        Button yes = Ui.button(this, "✓ Да, это он", true);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, Ui.dp(this, 46)); lp.topMargin = Ui.dp(this, 8);
        p.addView(yes, lp);
        TextView st = Ui.text(this, "", Ui.CREAM, 12); p.addView(st);
        yes.setOnClickListener(v -> {
            // Disabling blocks repeat sends while the post is running; the button is enabled again
            // only on failure.
            yes.setEnabled(false); st.setText("Передаём…");
            new Thread(() -> {
                String code = getSharedPreferences("kommunizm", MODE_PRIVATE).getString("code", "");
                String tok = getSharedPreferences("kommunizm", MODE_PRIVATE).getString("token", "");
                // The JSON body is built by string concatenation, with each value passed through
                // LoginActivity.esc.
                String resp = Net.postJson("https://party-server.example/hub/auth/friends-confirm",
                    "{\"code\":\"" + LoginActivity.esc(code) + "\",\"token\":\"" + LoginActivity.esc(tok) + "\",\"target\":\"" + LoginActivity.esc(target) + "\"}");
                String msg = "Не вышло"; boolean good = false;
                // The reply's ok flag chooses the message field, note on success and error
                // otherwise; "Не вышло" stays when the field is absent or the reply is unreadable.
                try { JSONObject o = new JSONObject(resp == null ? "{}" : resp); good = o.optBoolean("ok"); msg = o.optString(good ? "note" : "error", msg); } catch (Exception e) { }
                final String fmsg = msg; final boolean fgood = good;
                runOnUiThread(() -> { st.setText(fmsg); st.setTextColor(fgood ? 0xFF3FBF5F : 0xFFFF9A7A);
                    // On success refresh rebuilds the whole list, which removes this panel if the
                    // server no longer lists the request.
                    if (fgood) { yes.setText("✓ Подтвердили"); refresh(); } else yes.setEnabled(true); });
            }).start();
        });
        listBox.addView(p);
    }

    // моя просьба активна — панель для её отзыва
    void paintCancel() {
        LinearLayout p = Ui.panel(this);
        p.addView(Ui.text(this, "Это не я", Ui.CREAM, 12));
        p.addView(Ui.text(this, "Если вас просят подтвердить, а вы живы и при телефоне — кто-то выдаёт себя за вас. Отзовите просьбу.", Ui.GREY, 11));
        Button no = Ui.button(this, "⚠ Это не я — отозвать", false);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, Ui.dp(this, 46)); lp.topMargin = Ui.dp(this, 8);
        p.addView(no, lp);
        TextView st = Ui.text(this, "", Ui.CREAM, 12); p.addView(st);
        no.setOnClickListener(v -> new AlertDialog.Builder(this)
            .setTitle("Отозвать просьбу?")
            .setMessage("Товарищи больше не смогут подтвердить. Если это были не вы — правильно делаете. Если вы действительно теряли телефон — позовите товарищей ещё раз.")
            .setPositiveButton("Отозвать", (dd, w) -> {
                // Preferences are read in the dialog callback before the background thread starts.
                String code = getSharedPreferences("kommunizm", MODE_PRIVATE).getString("code", "");
                String tok = getSharedPreferences("kommunizm", MODE_PRIVATE).getString("token", "");
                new Thread(() -> {
                    String resp = Net.postJson("https://party-server.example/hub/auth/friends-cancel",
                        "{\"code\":\"" + LoginActivity.esc(code) + "\",\"token\":\"" + LoginActivity.esc(tok) + "\"}");
                    String msg = "Не вышло";
                    // Only note is read, so the text gets the same colour whatever the outcome,
                    // and refresh runs either way, dropping this panel once the status reply is no
                    // longer live.
                    try { msg = new JSONObject(resp == null ? "{}" : resp).optString("note", msg); } catch (Exception e) { }
                    final String fmsg = msg;
                    runOnUiThread(() -> { st.setText(fmsg); st.setTextColor(0xFF3FBF5F); refresh(); });
                }).start();
            })
            .setNegativeButton("Оставить", null).show());
        // The "Оставить" button has no listener, so it only closes the dialog.
        listBox.addView(p);
    }
}
