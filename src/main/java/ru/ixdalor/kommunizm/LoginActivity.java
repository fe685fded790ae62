/*
 * Builds the party-card screen in code: one card joins by name, the other logs in by address and
 * password, and both post a small JSON body through send. send calls Net.postJson on a worker
 * thread and comes back to the UI thread. There a reply without ok puts its error in note. An ok
 * reply is saved to the "kommunizm" preferences, handed to Net.setToken and followed by
 * HomeActivity before this screen finishes. The login_hint saved there prefills the address field
 * on the next visit.
 */
package ru.ixdalor.kommunizm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONObject;

/** Партбилет: вступить по имени или войти по адресу и паролю. */
public class LoginActivity extends Activity {
    /**
     * Assigned once in onCreate; the click handlers, join and send read them later.
     */
    EditText fName, fAddr, fPass; TextView note;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        LinearLayout root = Ui.col(this);
        root.addView(Ui.head(this, "Партбилет", "ЦИФРОВОЙ КОММУНИЗМ"));
        ScrollView sc = new ScrollView(this);
        LinearLayout box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL);
        int p = Ui.dp(this, 16); box.setPadding(p, p, p, p); sc.addView(box);
        // ответ пульта — под шапкой, над прокруткой: виден, куда ни прокрути
        note = Ui.text(this, "", 0xFFFF9A7A, 12);
        note.setPadding(p, 0, p, 0);
        root.addView(note);
        // Width and height -1 (MATCH_PARENT) with weight 1 give the scroll view all the height
        // left under the header and note.
        root.addView(sc, new LinearLayout.LayoutParams(-1, -1, 1));

        // вступить
        LinearLayout pj = Ui.card(this, Ui.RED);
        pj.addView(Ui.label(this, "ВСТУПИТЬ В ПАРТИЮ"));
        pj.addView(Ui.text(this, "Назовитесь — пульт выпишет партбилет с номером.", Ui.GREY, 12));
        fName = field("имя или позывной", false);
        pj.addView(fName, new LinearLayout.LayoutParams(-1, -2));
        Button join = Ui.button(this, "★ Вступить", true);
        LinearLayout.LayoutParams jl = new LinearLayout.LayoutParams(-1, Ui.dp(this, 48)); jl.topMargin = Ui.dp(this, 10);
        pj.addView(join, jl);
        join.setOnClickListener(v -> join());
        box.addView(pj);

        // войти
        LinearLayout pl = Ui.card(this, Ui.CREAM);
        pl.addView(Ui.label(this, "ВОЙТИ ПО ПАРОЛЮ"));
        pl.addView(Ui.text(this, "Уже в партии и задали пароль — войдите по адресу вида Павел@ком0001.", Ui.GREY, 12));
        fAddr = field("адрес: Имя@ком0001", false);
        // Empty on a first visit; after a successful send it holds what HomeActivity.loginHint
        // built from the returned name and code.
        fAddr.setText(getSharedPreferences("kommunizm", MODE_PRIVATE).getString("login_hint", ""));
        pl.addView(fAddr, new LinearLayout.LayoutParams(-1, -2));
        fPass = field("пароль", true);
        pl.addView(fPass, new LinearLayout.LayoutParams(-1, -2));
        Button login = Ui.button(this, "🔑 Войти", false);
        LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(-1, Ui.dp(this, 48)); ll.topMargin = Ui.dp(this, 10);
        pl.addView(login, ll);
        // The address is trimmed and the password is not, so spaces in a password are sent as
        // typed; esc keeps quotes and backslashes from ending the JSON string early.
        login.setOnClickListener(v -> send("https://hub.example/hub/auth/login",
                "{\"address\":\"" + esc(fAddr.getText().toString().trim()) + "\",\"password\":\"" + esc(fPass.getText().toString()) + "\"}"));
        box.addView(pl);
        setContentView(root);
    }

    void join() {
        String name = fName.getText().toString().trim();
        // An empty name stops before the reserved-name check and before any request.
        if (name.isEmpty()) { note.setText("Назовитесь — без имени партбилет не выписать."); return; }
        if (Ck.isReserved(name)) {
            new AlertDialog.Builder(this).setTitle(Ck.reservedTitle()).setMessage(Ck.reservedText())
                    .setPositiveButton("Понял", null).show();
            return;
        }
        send("https://hub.example/hub/auth/join", "{\"name\":\"" + esc(name) + "\"}");
    }

    /** Вступление и вход отвечают одинаково: {ok, code, name, token, stupen} или {error}. */
    void send(String url, String body) {
        note.setText("Спрашиваем пульт…");
        new Thread(() -> {
            String resp = Net.postJson(url, body);
            JSONObject o;
            // A null reply from Net or a body that is not JSON becomes an empty object, whose
            // missing ok sends the flow to the error branch.
            try { o = new JSONObject(resp == null ? "{}" : resp); } catch (Exception e) { o = new JSONObject(); }
            final JSONObject fo = o;
            runOnUiThread(() -> {
                // Without an error field the fallback text is shown, which covers both a failed
                // parse and a reply lacking one.
                if (!fo.optBoolean("ok")) { note.setText(fo.optString("error", "Пульт не отвечает")); return; }
                String code = fo.optString("code", ""), name = fo.optString("name", ""), tok = fo.optString("token", "");
                // apply saves in the background; the token also goes to Net at once, so requests
                // made right after carry it.
                getSharedPreferences("kommunizm", MODE_PRIVATE).edit().putString("code", code).putString("name", name)
                        .putString("token", tok).putString("login_hint", HomeActivity.loginHint(name, code))
                        .putString("stupen", fo.optString("stupen", "")).apply();
                Net.setToken(tok);
                // CLEAR_TOP: пришли сюда из лица — старое лицо уступает новому
                startActivity(new Intent(this, HomeActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
            });
        }).start();
    }

    EditText field(String hint, boolean secret) {
        EditText e = new EditText(this);
        e.setHint(hint);
        e.setTextColor(Ui.INK); e.setHintTextColor(0x80E8C9A0);
        // The password variation masks typed characters; the name and address fields stay plain
        // text.
        e.setInputType(secret ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD : InputType.TYPE_CLASS_TEXT);
        return e;
    }

    /** Строка, годная внутрь JSON-строки: кавычки, обратная черта и управляющие знаки экранированы. */
    static String esc(String s) {
        // JSONObject.quote wraps the string in double quotes with specials escaped; dropping the
        // first and last characters keeps the escaped inside, so a"b becomes a\"b, ready to sit
        // between quotes.
        String q = JSONObject.quote(s);
        return q.substring(1, q.length() - 1);
    }
}
