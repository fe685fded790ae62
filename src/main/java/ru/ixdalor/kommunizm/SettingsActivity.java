/*
 * Builds the settings screen as one scrolling column of cards and wires each card to its action:
 * background beacon duty, profile password, access PIN, a lock on the personal tab, app update,
 * support and a full wipe. Most state lives in the "kommunizm" shared preferences, and the refresh
 * methods read it again whenever a card is redrawn. Network work (password status, password
 * change, update check and download) runs on plain threads and hands results back through
 * runOnUiThread. An update goes from checkUpdate to download, which retries itself on a checksum
 * mismatch, and then to install; onResume picks up after the install-permission settings screen.
 */
package ru.ixdalor.kommunizm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

import org.json.JSONObject;

public class SettingsActivity extends Activity {
    /**
     * Several of these are read after onCreate returns, by refreshDuty, the update methods and
     * onResume, so they must be assigned before those can run.
     */
    TextView stTx, starsTx, dutyTx, pinSt; Button btn, dutyBtn, pinBtn; LinearLayout box;
    @Override protected void onCreate(Bundle b){
        super.onCreate(b);
        LinearLayout root = Ui.col(this);
        root.addView(Ui.head(this, "Настройки", "ЦИФРОВОЙ КОММУНИЗМ"));
        ScrollView sc = new ScrollView(this);
        box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL);
        int p=Ui.dp(this,16); box.setPadding(p,p,p,p); sc.addView(box);
        // Width and height of -1 are MATCH_PARENT, and weight 1 lets the scroll view take all the
        // height left under the header in the vertical root.
        root.addView(sc, new LinearLayout.LayoutParams(-1,-1,1));

        // о программе
        LinearLayout pAbout = Ui.card(this, Ui.CREAM);
        pAbout.addView(Ui.label(this, "О ПРОГРАММЕ"));
        TextView verTx = Ui.text(this, "ЦК · 0.23.0", Ui.CREAM, 19);
        verTx.setTypeface(Ui.serif(true)); pAbout.addView(verTx);
        pAbout.addView(Ui.text(this, "Связь работает без интернета, без вышек и без чужих серверов. Товарищи находят друг друга сами — по блютузу и вайфаю.\n\nИнтернет нужен только для обновления программы.", Ui.GREY, 12));
        box.addView(pAbout);


        // дежурство — маяки
        LinearLayout pS = Ui.card(this, Ui.RED);
        pS.addView(Ui.label(this, "ДЕЖУРСТВО"));
        pS.addView(Ui.text(this, "Маяки продолжают искать товарищей, даже когда приложение закрыто и экран погас. После перезагрузки телефона ЦК поднимается сам.\n\nЕсли выключить — товарищей будет видно только при открытом ЦК.", Ui.GREY, 12));
        // dutyTx and dutyBtn start empty, and refreshDuty fills both from the stored flag.
        dutyTx = Ui.text(this, "", Ui.GREY, 12); pS.addView(dutyTx);
        dutyBtn = Ui.button(this, "", false);
        pS.addView(dutyBtn, new LinearLayout.LayoutParams(-1, -2));
        dutyBtn.setOnClickListener(v -> toggleDuty());
        // refreshDuty has to come after both fields above are assigned, since it writes to each of
        // them.
        box.addView(pS); refreshDuty();

        // пароль профиля
        LinearLayout pw = Ui.card(this, Ui.RED);
        pw.addView(Ui.label(this, "ПАРОЛЬ"));
        // The "…" stays if no member code is stored, because refreshPwStatus then returns without
        // a request.
        final TextView pwSt = Ui.text(this, "…", Ui.GREY, 11);
        pw.addView(pwSt);
        Button pwBtn = Ui.button(this, "Задать пароль", false);
        LinearLayout.LayoutParams pl=new LinearLayout.LayoutParams(-1,Ui.dp(this,46)); pl.topMargin=Ui.dp(this,10);
        pw.addView(pwBtn, pl);
        pwBtn.setOnClickListener(v -> passwordDialog(pwSt));
        box.addView(pw);
        // Starts a background whois lookup that later replaces the placeholder text.
        refreshPwStatus(pwSt);

        // код допуска
        LinearLayout pc = Ui.card(this, Ui.RED);
        pc.addView(Ui.label(this, "БЕЗОПАСНОСТЬ"));
        pinSt = Ui.text(this, "…", Ui.GREY, 11);
        pc.addView(pinSt);
        pinBtn = Ui.button(this, "", false);
        LinearLayout.LayoutParams pcl=new LinearLayout.LayoutParams(-1,Ui.dp(this,46)); pcl.topMargin=Ui.dp(this,10);
        pc.addView(pinBtn, pcl);
        // PinActivity opens in "set" mode; when it closes, onResume redraws the PIN status so the
        // button switches between set and change.
        pinBtn.setOnClickListener(v -> { Intent it=new Intent(this,PinActivity.class); it.putExtra("mode","set"); startActivity(it); });
        Button frBtn = Ui.button(this, "Просьбы товарищей", false);
        LinearLayout.LayoutParams fcl=new LinearLayout.LayoutParams(-1,Ui.dp(this,46)); fcl.topMargin=Ui.dp(this,8);
        pc.addView(frBtn, fcl);
        frBtn.setOnClickListener(v -> startActivity(new Intent(this, ComradesActivity.class)));
        Button lockBtn = Ui.button(this, "Закрыть код сейчас", false);
        LinearLayout.LayoutParams lcl=new LinearLayout.LayoutParams(-1,Ui.dp(this,46)); lcl.topMargin=Ui.dp(this,8);
        pc.addView(lockBtn, lcl);
        // The PIN is locked first, then the unlock screen opens and this activity finishes, so
        // settings do not stay open beneath the lock.
        lockBtn.setOnClickListener(v -> { Pin.lock(); Intent it=new Intent(this,PinActivity.class); it.putExtra("mode","unlock"); startActivity(it); finish(); });
        box.addView(pc);
        refreshPinStatus(pinSt, pinBtn);

        // обновление
        LinearLayout pUpdate = Ui.card(this, Ui.CREAM);
        pUpdate.addView(Ui.label(this, "ОБНОВЛЕНИЕ"));
        pUpdate.addView(Ui.text(this, "Единственное, для чего нужен интернет. Приходит по вайфаю и ставится в одно нажатие.", Ui.GREY, 12));
        stTx = Ui.text(this, "", Ui.INK, 12); stTx.setPadding(0,Ui.dp(this,6),0,0); pUpdate.addView(stTx);
        starsTx = new TextView(this); starsTx.setTextSize(20); starsTx.setLetterSpacing(0.12f);
        // paintStars(0) draws all 20 stars dim before any update check.
        starsTx.setPadding(0, Ui.dp(this,8), 0, 0); pUpdate.addView(starsTx); paintStars(0);
        btn = Ui.button(this, "Проверить обновление", true);
        LinearLayout.LayoutParams bl=new LinearLayout.LayoutParams(-1,Ui.dp(this,48)); bl.topMargin=Ui.dp(this,10);
        pUpdate.addView(btn, bl);
        btn.setOnClickListener(v -> checkUpdate());
        box.addView(pUpdate);

        // ── ЗАМОК НА ЛИЧНОЕ ДЕЛО ──
        LinearLayout pLock = Ui.card(this, Ui.RED);
        pLock.addView(Ui.label(this, "ЗАМОК НА ЛИЧНОЕ ДЕЛО"));
        pLock.addView(Ui.text(this, "Если включить — вкладка «Личное» будет спрашивать код доступа (тот же, что при входе). Сведения о товарище, документ и приёмы чужому не откроются. По умолчанию замок снят.", Ui.GREY, 11));
        final Button lockDelo = Ui.button(this, "", false);
        LinearLayout.LayoutParams ldl = new LinearLayout.LayoutParams(-1, Ui.dp(this,44));
        ldl.topMargin = Ui.dp(this,10);
        pLock.addView(lockDelo, ldl);
        refreshDeloLock(lockDelo);
        lockDelo.setOnClickListener(v -> {
            // Without a PIN the lock would have nothing to open it with, so the toggle refuses and
            // leaves the flag alone.
            if (!Pin.has(this)) { Toast.makeText(this, "Сначала задайте код доступа — иначе замку нечем открываться", Toast.LENGTH_LONG).show(); return; }
            boolean now = getSharedPreferences("kommunizm", MODE_PRIVATE).getBoolean("lock_delo", false);
            // Flips the stored lock_delo flag, which defaults to false, and the button is then
            // redrawn from the new value.
            getSharedPreferences("kommunizm", MODE_PRIVATE).edit().putBoolean("lock_delo", !now).apply();
            refreshDeloLock(lockDelo);
            Toast.makeText(this, (!now ? "Личное дело закрыто на код" : "Замок снят — дело открыто"), Toast.LENGTH_SHORT).show();
        });
        box.addView(pLock);

        // ── ПОДДЕРЖКА АВТОРА ──
        LinearLayout pd = Ui.card(this, Ui.CREAM);
        pd.addView(Ui.label(this, "ПОДДЕРЖАТЬ ТОВАРИЩА NIKOLAS"));
        pd.addView(Ui.text(this,
            "ЦК бесплатен и всегда таким останется. Ни рекламы, ни платных возможностей, ни слежки — ничего этого здесь нет и не будет.\n\n" +
            "Приложение делает один товарищ. Если оно вам пригодилось — можно поддержать работу. Это добровольно и ни на что не влияет: у поддержавших ровно те же возможности, что у всех остальных.",
            Ui.GREY, 11));
        Button don = Ui.button(this, "Поддержать", true);
        LinearLayout.LayoutParams dl = new LinearLayout.LayoutParams(-1, Ui.dp(this,46));
        dl.topMargin = Ui.dp(this,10);
        pd.addView(don, dl);
        don.setOnClickListener(v -> {
            // If no app can handle the link, startActivity throws and the fallback toast shows the
            // address as text instead.
            try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://donate-site.example/donate"))); }
            catch (Throwable t) { Toast.makeText(this, "Откройте https://donate-site.example", Toast.LENGTH_LONG).show(); }
        });
        box.addView(pd);

        // сдать дела — стереть всё с телефона
        LinearLayout pQuit = Ui.card(this, Ui.GREY);
        pQuit.addView(Ui.label(this, "СДАТЬ ДЕЛА"));
        pQuit.addView(Ui.text(this, "Стирает всё в этом телефоне: позывной, переписку, имена товарищей. Отменить будет нельзя.", Ui.GREY, 12));
        Button out = Ui.button(this, "Сдать дела и выйти", false);
        LinearLayout.LayoutParams ol=new LinearLayout.LayoutParams(-1,Ui.dp(this,46)); ol.topMargin=Ui.dp(this,10);
        pQuit.addView(out, ol);
        out.setOnClickListener(v -> new AlertDialog.Builder(this)
            .setTitle("Выйти из приложения?")
            .setMessage("Будут стёрты позывной, вся переписка и имена товарищей. Отменить нельзя.")
            .setPositiveButton("Выйти", (d,w) -> {
                // Clears every key in the preferences, including code, token, name and the duty
                // and lock flags.
                getSharedPreferences("kommunizm",MODE_PRIVATE).edit().clear().apply();
                Pin.forget(this);
                Net.setToken("");
                // A failure to delete letters or their path journal is ignored so logout still
                // reaches the login screen.
                try { MailStore.get(this).getWritableDatabase().execSQL("DELETE FROM letters"); MailStore.get(this).getWritableDatabase().execSQL("DELETE FROM transit"); } catch (Exception e) {}
                // Login starts with NEW_TASK and CLEAR_TOP and this screen finishes, so going back
                // does not return to settings after the wipe.
                startActivity(new Intent(this, LoginActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
            })
            .setNegativeButton("Остаться", null).show());
        box.addView(pQuit);

        setContentView(root);
    }

    // ── полоса прогресса из 20 звёзд ──
    static final int STARS = 20;
    /**
     * Maps a percentage onto 20 stars by rounding: 47% gives 9.4, so 9 stars, 100% gives 20, and
     * anything above 100 is clamped to 20. The filled stars get the opaque colour and the rest the
     * same colour with a low alpha, and the text is set through runOnUiThread so download can call
     * this from its worker thread.
     */
    void paintStars(int percents){
        int filled = (int)Math.round(percents/100.0*STARS);
        if (filled > STARS) filled = STARS;
        SpannableString str = new SpannableString(repeat("★", STARS));
        str.setSpan(new ForegroundColorSpan(0xFFF2C94C), 0, filled, 0);
        str.setSpan(new ForegroundColorSpan(0x2EF2C94C), filled, STARS, 0);
        runOnUiThread(() -> starsTx.setText(str));
    }
    /**
     * Builds n copies of s; an n of zero or less gives an empty string.
     */
    static String repeat(String s, int n){ StringBuilder sb=new StringBuilder(); for(int i=0;i<n;i++) sb.append(s); return sb.toString(); }

    /**
     * Shows one of three states: a PIN exists, so the button offers to change it; a member code
     * exists but no PIN, so a warning is shown; or there is no code at all, so the user is told to
     * join first.
     */
    void refreshPinStatus(TextView st, Button btn){
        boolean has = Pin.has(this); String code=getSharedPreferences("kommunizm",MODE_PRIVATE).getString("code","");
        btn.setText(has ? "🔐 Сменить код" : "🔐 Задать свой код");
        if (!code.isEmpty() && !has) st.setText("Код не задан. Пока его нет, доступ держится на одном жетоне: кто возьмёт телефон — возьмёт и письма. Задайте шесть цифр.");
        else st.setText(has ? "Код задан. Спрашиваем при каждом запуске, и без интернета тоже. На один телефон одна установка: войдёте на новом — этот перестанет работать. Потеряете телефон — восстановите доступ на странице hub-server.example/доступ по своему вопросу." : "Сначала вступите в партию — потом зададите код.");
    }

    void refreshPwStatus(TextView st){
        String code=getSharedPreferences("kommunizm",MODE_PRIVATE).getString("code","");
        // The token is loaded before withToken builds the request URL.
        Net.loadToken(this);
        // Without a code there is no profile to ask about, so the placeholder text stays.
        if (code.isEmpty()) return;
        new Thread(() -> {
            String resp = Net.getUrl(Net.withToken("https://hub-server.example/hub/whois?code=" + code));
            boolean has = false;
            // A null, non-JSON or fieldless response all count as no password set.
            try { has = new JSONObject(resp==null?"{}":resp).optBoolean("has_password"); } catch (Exception e) {}
            final boolean fhas = has;
            runOnUiThread(() -> st.setText(fhas
                ? "Пароль задан. Вход со нового телефона: ваш адрес + пароль."
                : "Пароль не задан — со старого телефона можно только пересоздать партбилет (то же имя вернёт номер). Задайте, чтобы входить с любого телефона."));
        }).start();
    }

    /**
     * Builds the current, new and repeated password fields; the hint says an empty new password
     * removes it, and the empty value is sent to the server as it is.
     */
    void passwordDialog(TextView st){
        LinearLayout box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL);
        int p = Ui.dp(this,18); box.setPadding(p,p/2,p,0);
        final EditText fOld = new EditText(this);
        fOld.setHint("действующий пароль (со своим жетоном можно не вводить)");
        fOld.setInputType(android.text.InputType.TYPE_CLASS_TEXT|android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
        fOld.setTextColor(Ui.INK); fOld.setHintTextColor(0x80E8C9A0);
        box.addView(fOld, new LinearLayout.LayoutParams(-1,-2));
        final EditText fNew = new EditText(this);
        fNew.setHint("новый пароль (пусто = снять пароль)");
        fNew.setInputType(android.text.InputType.TYPE_CLASS_TEXT|android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
        fNew.setTextColor(Ui.INK); fNew.setHintTextColor(0x80E8C9A0);
        box.addView(fNew, new LinearLayout.LayoutParams(-1,-2));
        final EditText fNew2 = new EditText(this);
        fNew2.setHint("новый пароль ещё раз");
        fNew2.setInputType(android.text.InputType.TYPE_CLASS_TEXT|android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
        fNew2.setTextColor(Ui.INK); fNew2.setHintTextColor(0x80E8C9A0);
        box.addView(fNew2, new LinearLayout.LayoutParams(-1,-2));
        new AlertDialog.Builder(this)
            .setTitle("Пароль партбилета")
            .setMessage("С этим паролем вы войдёте со нового телефона по адресу вида Павел@ком0001. Кириллица разрешена везде: и в имени, и в приставке.")
            .setView(box)
            .setPositiveButton("Записать", (d,w)-> {
                String old = fOld.getText().toString(), nw = fNew.getText().toString(), nw2 = fNew2.getText().toString();
                // On a mismatch the dialog stops with a toast and sends nothing. Matching values,
                // including both empty, go on to applyPassword.
                if (!nw.equals(nw2)) { Toast.makeText(this,"Новые пароли не совпали", Toast.LENGTH_LONG).show(); return; }
                applyPassword(old, nw, st);
            })
            .setNegativeButton("Отмена", null).show();
    }

    /**
     * Posts the code, the old and new passwords and the current token as JSON. On success the
     * status line shows the server message, and a returned token replaces the old one both in Net
     * and in preferences, together with a login hint rebuilt from the stored name and code.
     */
    void applyPassword(String old, String nw, TextView st){
        String code=getSharedPreferences("kommunizm",MODE_PRIVATE).getString("code","");
        if (code.isEmpty()) return;
        Net.loadToken(this);
        // Set on the calling thread before the worker starts, so progress shows even if the server
        // never answers.
        st.setText("Записываем на пульт…");
        new Thread(() -> {
            // The passwords go through esc so that quotes and backslashes in them do not break the
            // JSON string.
            String resp = Net.postJson("https://hub-server.example/hub/password",
                "{\"code\":\""+code+"\",\"old_password\":\""+esc(old)+"\",\"new_password\":\""+esc(nw)+"\",\"token\":\""+Net.token()+"\"}");
            // These defaults cover a null or unparsable reply: ok stays false and the message says
            // the server is not answering.
            boolean ok = false; String msg = "Пульт не отвечает", tok = "";
            try { JSONObject o = new JSONObject(resp==null?"{}":resp);
                ok = o.optBoolean("ok"); if (!ok && o.has("error")) msg = o.optString("error");
                // On success a missing msg falls back to a default text; the token is read either
                // way but is only used below when ok is true.
                if (ok) msg = o.optString("msg","готово"); tok = o.optString("token",""); } catch (Exception e) {}
            final boolean fok = ok; final String fmsg = msg, ftok = tok;
            runOnUiThread(() -> {
                st.setText(fok ? "✓ " + fmsg : fmsg);
                if (fok) {
                    // пульт выдал новый жетон — запоминаем его
                    if (ftok != null && !ftok.isEmpty()) {
                        Net.setToken(ftok);
                        String nm = getSharedPreferences("kommunizm",MODE_PRIVATE).getString("name","");
                        getSharedPreferences("kommunizm",MODE_PRIVATE).edit().putString("token", ftok)
                            .putString("login_hint", HomeActivity.loginHint(nm, code)).apply();
                    }
                    // Queries whois again so the line settles on whether a password is now set.
                    refreshPwStatus(st);
                }
            });
        }).start();
    }
    /**
     * Backslashes are doubled before quotes are escaped, so the backslashes added for quotes are
     * not doubled again: a"b\ becomes a\"b\\.
     */
    static String esc(String s){ return s.replace("\\","\\\\").replace("\"","\\\""); }

    /**
     * lock_delo defaults to false, so a fresh install offers to set the lock.
     */
    void refreshDeloLock(Button b){
        boolean on = getSharedPreferences("kommunizm", MODE_PRIVATE).getBoolean("lock_delo", false);
        b.setText(on ? "Замок стоит — снять" : "Поставить замок");
    }
    /**
     * duty_on defaults to true, so duty counts as on until something stores false.
     */
    void refreshDuty(){
        boolean on = getSharedPreferences("kommunizm",MODE_PRIVATE).getBoolean("duty_on", true);
        dutyTx.setText(on ? "Дежурство несётся — маяки ищут товарищей постоянно." : "Дежурство снято — товарищи видны только при открытом ЦК.");
        dutyBtn.setText(on ? "Снять дежурство" : "Заступить на дежурство");
    }
    /**
     * Turning duty off only calls KampfService.stop. Turning it on stores duty_on as true first,
     * then starts the service and ignores a failed start. Either way refreshDuty redraws from
     * whatever duty_on holds afterwards.
     */
    void toggleDuty(){
        boolean on = getSharedPreferences("kommunizm",MODE_PRIVATE).getBoolean("duty_on", true);
        if (on) { KampfService.stop(this); Toast.makeText(this, "Дежурство снято. Вернуть — кнопкой ниже.", Toast.LENGTH_SHORT).show(); }
        else { getSharedPreferences("kommunizm",MODE_PRIVATE).edit().putBoolean("duty_on", true).apply();
               try { KampfService.start(this); } catch (Exception e) {}
               Toast.makeText(this, "Товарищ снова на линии.", Toast.LENGTH_SHORT).show(); }
        refreshDuty();
    }

    /**
     * Fetches the update manifest off the UI thread and sorts the reply into four outcomes. A null
     * or blank reply means no answer. Bad JSON, or a missing version or url, is unreadable;
     * versionName is used when version is absent. The build's own version or "0.0.0" means nothing
     * to do, and any other version starts download at attempt 1.
     */
    void checkUpdate(){
        stTx.setText("Спрашиваем пульт…"); paintStars(0);
        new Thread(() -> {
            String resp = Net.getUrl("https://hub-server.example/hub/update");
            String ver=null,url=null,sha=null; boolean silent=false,garbled=false;
            if (resp==null || resp.trim().isEmpty()) { silent = true; }
            else {
                try { JSONObject o = new JSONObject(resp); ver=o.optString("version",""); if (ver.isEmpty()) ver=o.optString("versionName",""); url=o.optString("url",""); sha=o.optString("sha256",""); if (ver.isEmpty()||url.isEmpty()) garbled=true; } catch (Exception pe) { garbled=true; }
            }
            final boolean fsilent = silent, fgarbled=garbled; final String fver=ver,furl=url,fsha=sha;
            runOnUiThread(() -> {
                if (fsilent) stTx.setText("Нет ответа. Проверьте интернет — обновление приходит только по сети.");
                else if (fgarbled) stTx.setText("Ответ получен, но непонятный. Это не ваш телефон — неполадка на стороне ЦК, скоро починят.");
                else if (fver==null||fver.isEmpty()) stTx.setText("Ответ без номера редакции. Попробуйте позже.");
                else if (fver.equals("0.23.0")||"0.0.0".equals(fver)) stTx.setText("У вас новейшая редакция (0.23.0).");
                else { stTx.setText("Есть новая редакция: "+fver+". Качаем — следите за звёздами!"); download(furl, fsha, fver, 1); }
            });
        }).start();
    }

    /**
     * Downloads the APK into files/updates and hashes it with SHA-256 while writing, then compares
     * the lowercase hex digest with sha by exact string match. An empty url or sha stops the
     * download before any file is touched.
     */
    void download(String url, String sha, String ver, int attempt){
        if (url==null || url.isEmpty()) { stTx.setText("Пульт не дал ссылку на обновление."); return; }
        if (sha==null || sha.isEmpty()) { stTx.setText("Пульт не дал контрольную сумму обновления. Попробуйте позже."); return; }
        new Thread(() -> {
            File f=null; HttpURLConnection c=null; InputStream in=null; FileOutputStream out=null;
            String err=null;
            try {
                // Every download writes to the same file name, so a new file overwrites the
                // previous one.
                File dir = new File(getFilesDir(), "updates"); dir.mkdirs(); f=new File(dir,"kommunizm-update.apk");
                c=(HttpURLConnection)new URL(url).openConnection();
                c.setConnectTimeout(15000);
                // getContentLength returns -1 when the length is unknown; no progress is shown
                // then, but the download still completes.
                c.setReadTimeout(30000); int total=c.getContentLength();
                in=c.getInputStream(); out=new FileOutputStream(f);
                byte[] buf=new byte[16384]; int n; long done=0L; MessageDigest md=MessageDigest.getInstance("SHA-256");
                while ((n=in.read(buf))>0) { out.write(buf,0,n); md.update(buf,0,n); done+=n;
                    // The percentage uses long arithmetic: 5,000,000 of 20,000,000 bytes gives
                    // 25%, which paintStars turns into 5 stars.
                    if (total>0) { final int pct=(int)(done*100/total); paintStars(pct); runOnUiThread(()->stTx.setText("Качаем "+ver+"… "+pct+"%")); } }
                out.flush(); out.close(); in.close();
                // Each byte becomes two lowercase hex digits, so the digest becomes 64 characters.
                StringBuilder hex=new StringBuilder(); for (byte x: md.digest()) hex.append(String.format("%02x",x));
                boolean okSha = sha.equals(hex.toString());
                // On a mismatch the file is deleted and download is called again with attempt+1,
                // which starts a fresh thread while this one returns without touching the UI.
                // Attempts 1 and 2 retry, and a mismatch on attempt 3 sets the error instead.
                if (!okSha){ f.delete(); if (attempt<3){ final int na=attempt+1; runOnUiThread(()->stTx.setText("Файл пришёл битый — качаю заново ("+na+"/3)…")); download(url,sha,ver,na); return; } err="файл снова битый — проверьте сеть и попробуйте позже"; }
            } catch (Exception e){ err="ошибка скачивания: "+e.getMessage();
                // потоки и соединение закрываем и на обрыве
                try { if (out!=null) out.close(); if (in!=null) in.close(); } catch (Exception ig) {}
                if (c!=null) c.disconnect();
                // The partial file is deleted so install is never handed an incomplete download.
                if (f!=null) f.delete(); }
            final File ff=f; final String ferr=err;
            runOnUiThread(() -> {
                // An error resets the stars and is shown in the status line; otherwise the bar
                // fills and the installer opens from the UI thread.
                if (ferr!=null) { paintStars(0); stTx.setText("Не получилось: "+ferr); return; }
                paintStars(100); stTx.setText("Скачано! Открываем установщик…"); install(ff);
            });
        }).start();
    }

    void install(File f){
        try {
            // Without permission to install unknown apps, the system settings page for this
            // package opens and install returns; onResume then changes the status message so the
            // user checks again.
            if (!getPackageManager().canRequestPackageInstalls()) {
                stTx.setText("Нужно один раз разрешить установку. Сейчас откроются настройки — включите «Разрешить установку приложений» и вернитесь.");
                Toast.makeText(this, "Включите переключатель и вернитесь — я подожду", Toast.LENGTH_LONG).show();
                startActivity(new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES", Uri.parse("package:"+getPackageName())));
                return;
            }
            // The authority must match the FileProvider declared for this package, and the read
            // grant lets the installer open the content URI.
            Uri uri = FileProvider.getUriForFile(this, getPackageName()+".fileprovider", f);
            Intent it=new Intent(Intent.ACTION_VIEW); it.setDataAndType(uri,"application/vnd.android.package-archive"); it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); startActivity(it);
        } catch (Exception e){ stTx.setText("Не удалось открыть установщик: "+e.getMessage()); }
    }
    /**
     * This runs when the user comes back, from the PIN screen or from the unknown-sources settings
     * opened by install. The PIN status is redrawn; the update status only changes if it still
     * holds that permission message.
     */
    @Override protected void onResume(){ super.onResume(); refreshPinStatus(pinSt, pinBtn); if (stTx!=null && stTx.getText().toString().contains("Разрешить установку")) stTx.setText("Разрешение получено? Жмите «★ Проверить ★» ещё раз."); }
}
