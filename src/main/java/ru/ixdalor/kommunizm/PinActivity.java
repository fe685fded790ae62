/*
 * Shows a full-screen PIN pad that either sets a new code or unlocks the app with the stored one,
 * depending on the mode extra or on whether Pin.has reports a saved code. Key presses build the
 * `typed` string, `paint` redraws the dots and button, and `submit` routes to `setPin` or
 * `unlockPin`. Setting asks for the code twice, with `first` holding the first entry, plus an
 * optional question and answer. Both paths then post to the server on a background thread and
 * return to the UI thread with `runOnUiThread`, while `busy` blocks further digits and submits
 * until the reply arrives.
 */
package ru.ixdalor.kommunizm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

/*
 * Шестизначный код: задание нового кода и ввод при входе.
 * Пять неверных — замок на 15 минут.
 */
public class PinActivity extends Activity {

    /**
     * Intent extra key; when it is absent, onCreate picks set mode if no PIN is stored and unlock
     * mode otherwise.
     */
    public static final String MODE = "mode";          // "unlock" | "set"
    public static final String MODE_SET = "set";
    public static final String MODE_UNLOCK = "unlock";

    /**
     * Drives every branch in applyMode, paint, press and submit; a successful pushPin switches it
     * to unlock mode, so the new code must then be entered.
     */
    private String mode = MODE_UNLOCK;
    /**
     * Empty means the first entry of a new code is pending; otherwise it holds the normalized
     * first entry. It is cleared again when the two entries do not match.
     */
    private String first = "";     // первый ввод при задании кода
    /**
     * Digits entered so far; press caps its length at Pin.MAX, and it is cleared after a failed
     * check or a rejected code.
     */
    private String typed = "";

    private TextView title, dots, note, action;
    private EditText fQuestion, fAnswer;
    private LinearLayout questionBox;
    /**
     * Bound to the main looper so the delayed auto-submit runs on the UI thread, where the views
     * may be touched.
     */
    private final Handler hand = new Handler(Looper.getMainLooper());
    /**
     * True only while a server request is in flight; press ignores digits and submit returns
     * early, but backspace and the recovery key still work.
     */
    private boolean busy = false;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        mode = getIntent().getStringExtra(MODE);
        // Without an explicit mode, a device with a stored PIN is asked to unlock and one without
        // is asked to set a code.
        if (mode == null) mode = Pin.has(this) ? MODE_UNLOCK : MODE_SET;

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xD91015FC);

        ScrollView sc = new ScrollView(this);
        sc.setFillViewport(true);
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER);
        int pad = Ui.dp(this, 18);
        col.setPadding(pad, pad, pad, pad);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT; fillViewport lets the centered column
        // stretch to full height when it is shorter than the screen.
        sc.addView(col, new FrameLayout.LayoutParams(-1, -1));
        root.addView(sc);

        LinearLayout card = Ui.panel(this);
        card.setPadding(Ui.dp(this, 16), Ui.dp(this, 18), Ui.dp(this, 16), Ui.dp(this, 14));

        TextView star = Ui.text(this, "★", Ui.CREAM, 20f);
        star.setGravity(Gravity.CENTER); card.addView(star);

        title = Ui.text(this, "", 0xFFFFFFFF, 18f);
        title.setTypeface(null, android.graphics.Typeface.BOLD);
        title.setLetterSpacing(0.08f);
        title.setGravity(Gravity.CENTER);
        title.setPadding(0, Ui.dp(this, 4), 0, 0);
        card.addView(title);

        dots = Ui.text(this, "", Ui.CREAM, 22f);
        dots.setGravity(Gravity.CENTER); dots.setLetterSpacing(0.28f);
        dots.setPadding(0, Ui.dp(this, 12), 0, Ui.dp(this, 2));
        card.addView(dots);

        note = Ui.text(this, "", Ui.GREY, 11.5f);
        note.setGravity(Gravity.CENTER);
        note.setPadding(Ui.dp(this, 4), Ui.dp(this, 6), Ui.dp(this, 4), 0);
        card.addView(note);

        // при задании кода — контрольный вопрос для восстановления доступа
        questionBox = new LinearLayout(this);
        // Made visible only in set mode by applyMode, so the unlock screen shows just title, dots
        // and note.
        questionBox.setOrientation(LinearLayout.VERTICAL);
        questionBox.setPadding(0, Ui.dp(this, 12), 0, 0);
        TextView ql = Ui.text(this, "СВОЙ ВОПРОС — ПО НЕМУ ВЕРНЁТЕ ДОСТУП", Ui.CREAM, 10.5f);
        ql.setLetterSpacing(0.1f);
        questionBox.addView(ql);
        questionBox.addView(Ui.text(this,
                "Задайте вопрос, ответ на который знаете только вы. По нему вы подтвердите, что это вы, если телефон украдут.",
                Ui.GREY, 11f));
        fQuestion = field("например: кличка первой собаки");
        questionBox.addView(fQuestion, lp());
        fAnswer = field("ваш ответ");
        questionBox.addView(fAnswer, lp());
        card.addView(questionBox);
        col.addView(card, new LinearLayout.LayoutParams(-1, -2));

        // клавиатура
        col.addView(keypad(), keypadLp());

        action = new TextView(this);
        action.setGravity(Gravity.CENTER);
        action.setTextSize(15);
        action.setTypeface(null, android.graphics.Typeface.BOLD);
        action.setLetterSpacing(0.14f);
        action.setTextColor(Ui.BG);
        action.setPadding(0, Ui.dp(this, 15), 0, Ui.dp(this, 15));
        GradientDrawable ag = new GradientDrawable();
        ag.setColor(Ui.CREAM); ag.setCornerRadius(Ui.dp(this, 13));
        ag.setStroke(Ui.dp(this, 2), Ui.INK); action.setBackground(ag);
        // Same entry point as the auto-submit in press, so busy and the length check protect both
        // paths.
        action.setOnClickListener(v -> submit());
        LinearLayout.LayoutParams alp = new LinearLayout.LayoutParams(-1, -2);
        alp.topMargin = Ui.dp(this, 12);
        col.addView(action, alp);

        TextView lost = Ui.text(this,
                "Забыли код — открыть страницу восстановления", Ui.CREAM, 12f);
        lost.setGravity(Gravity.CENTER);
        lost.setPadding(0, Ui.dp(this, 14), 0, Ui.dp(this, 4));
        lost.setOnClickListener(v -> openRecovery());
        col.addView(lost);

        setContentView(root);
        // Must run after all views exist, since it writes into title, note, questionBox, dots and
        // action.
        applyMode();
    }

    // ---------- клавиатура ----------
    View keypad() {
        LinearLayout kb = new LinearLayout(this);
        kb.setOrientation(LinearLayout.VERTICAL);
        kb.setPadding(0, Ui.dp(this, 16), 0, 0);
        // The bottom row's labels are matched by exact string in press, so renaming a key here
        // without changing press would break backspace or recovery.
        String[][] rows = {{"1", "2", "3"}, {"4", "5", "6"}, {"7", "8", "9"},
                {"забыл код", "0", "⌫"}};
        for (String[] row : rows) {
            LinearLayout line = new LinearLayout(this);
            line.setOrientation(LinearLayout.HORIZONTAL);
            line.setPadding(Ui.dp(this, 22), 0, Ui.dp(this, 22), 0);
            for (String k : row) {
                line.addView(key(k));
            }
            kb.addView(line, new LinearLayout.LayoutParams(-1, -2));
        }
        return kb;
    }

    View key(String k) {
        TextView t = new TextView(this);
        t.setText(k);
        t.setGravity(Gravity.CENTER);
        // Only single characters '0' to '9' count as digits; the two word keys get smaller grey
        // text.
        boolean digit = k.length() == 1 && k.charAt(0) >= '0' && k.charAt(0) <= '9';
        t.setTextSize(digit ? 24 : 12);
        t.setTextColor(digit ? Ui.CREAM : Ui.GREY);
        if (!digit) t.setLetterSpacing(0.04f);
        GradientDrawable g = new GradientDrawable();
        g.setColor(0xEE121518);
        g.setCornerRadius(Ui.dp(this, 12));
        g.setStroke(Ui.dp(this, 1), 0x55F2C94C);
        t.setBackground(g);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, Ui.dp(this, 58), 1);
        int m = Ui.dp(this, 4);
        p.setMargins(m, m, m, m);
        t.setLayoutParams(p);
        // A touch listener is used instead of a click so the key highlights on press. Returning
        // true on ACTION_DOWN is required to receive the later UP; CANCEL (finger dragged off)
        // restores the color without entering the key.
        t.setOnTouchListener((v, e) -> {
            if (e.getAction() == MotionEvent.ACTION_DOWN) {
                g.setColor(0xFF3A2F14); return true;
            } else if (e.getAction() == MotionEvent.ACTION_UP
                    || e.getAction() == MotionEvent.ACTION_CANCEL) {
                g.setColor(0xEE121518);
                if (e.getAction() == MotionEvent.ACTION_UP) press(k);
                return true;
            }
            return false;
        });
        return t;
    }

    /**
     * Backspace and recovery are handled before the busy check on purpose, so they stay usable
     * during a request; digits are refused while busy.
     */
    void press(String k) {
        if ("⌫".equals(k)) {
            if (!typed.isEmpty()) typed = typed.substring(0, typed.length() - 1);
            paint();
            return;
        }
        if ("забыл код".equals(k)) { openRecovery(); return; }
        if (busy) return;
        if (typed.length() >= Pin.MAX) return;               // не бесконечная простыня
        typed += k;
        paint();
        // шесть цифр при входе — сам отправляю. При задании — только повторный
        // ввод; первый подтверждается кнопкой.
        if (mode == null || MODE_UNLOCK.equals(mode)) {
            // In unlock mode, reaching Pin.MIN digits submits on its own. In set mode this only
            // happens on the repeat entry, because the first entry still needs the question fields
            // and the button. The 180 ms delay lets the last filled dot show before checking.
            if (typed.length() == Pin.MIN) hand.postDelayed(this::submit, 180);
        } else if (!first.isEmpty() && typed.length() == Pin.MIN) {
            hand.postDelayed(this::submit, 180);
        }
    }

    /**
     * The note depends on mode and on `first`. In unlock mode a positive Pin.lockedLeft means a
     * lockout is running, and its remaining time is shown in a warning color instead of the usual
     * hint.
     */
    void applyMode() {
        boolean setting = MODE_SET.equals(mode);
        title.setText(setting ? "Задайте свой код" : "Введите свой код");
        questionBox.setVisibility(setting ? View.VISIBLE : View.GONE);
        if (setting) {
            note.setText(first.isEmpty()
                    ? "Шесть цифр. Задаёте вы сами — система не предлагает. Код мы не храним: ни здесь, ни на пульте лежит только его отпечаток."
                    : "Повторите код, чтобы не ошибиться");
            note.setTextColor(Ui.GREY);
        } else {
            long left = Pin.lockedLeft(this);
            if (left > 0) {
                note.setText("Слишком много неверных кодов. Попробуйте через "
                        + Pin.leftWord(left));
                note.setTextColor(0xFFFF9A7A);
            } else {
                note.setText("Код открывает письма. Пять неверных — и вход закроется на 15 минут.");
                note.setTextColor(Ui.GREY);
            }
        }
        paint();
    }

    /**
     * Always draws six circles, filled for positions below the typed length; for example, two
     * digits give "● ● ○ ○ ○ ○".
     */
    void paint() {
        int n = typed.length();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            if (i > 0) sb.append(' ');
            sb.append(i < n ? '●' : '○');
        }
        dots.setText(sb.toString());
        boolean setting = MODE_SET.equals(mode);
        // Set mode shows ДАЛЕЕ before the first entry and ЗАДАТЬ КОД on the repeat; unlock mode
        // shows ВОЙТИ.
        action.setText(setting ? (first.isEmpty() ? "ДАЛЕЕ" : "ЗАДАТЬ КОД") : "ВОЙТИ");
        boolean ready = n >= Pin.MIN;
        // Dimming is only visual; the button stays clickable, and submit reports how many digits
        // are entered.
        action.setAlpha(ready ? 1f : 0.35f);
    }

    // ---------- отправка ----------
    void submit() {
        if (busy) return;
        // Short input is rejected with a count message, for example "набрано 4", and `typed` is
        // kept so the user can continue.
        if (typed.length() < Pin.MIN) {
            note.setText("Код — шесть цифр, набрано " + typed.length());
            note.setTextColor(0xFFFFD98A); return;
        }
        if (MODE_SET.equals(mode)) setPin(); else unlockPin();
    }

    void unlockPin() {
        String raw = typed;
        // The code is checked locally first; the server is contacted only after a local match.
        Pin.Verdict v = Pin.check(this, raw);
        if (!v.ok) {
            // A wrong code clears the dots; Verdict.locked switches the note to the stronger
            // warning color used for lockouts.
            typed = ""; paint();
            note.setText(v.message);
            note.setTextColor(v.locked ? 0xFFFF9A7A : 0xFFFFD98A);
            return;
        }
        // код верен на телефоне — сообщаем пульту и берём у него новый токен
        tellServer(raw);
    }

    /**
     * Code and token are read from the "kommunizm" preferences on the UI thread before the worker
     * thread starts. Home is entered whatever the server answers: a null, unparsable or not-ok
     * reply only means the old token stays in use.
     */
    void tellServer(String raw) {
        busy = true;
        note.setText("Проверяем на пульте…");
        note.setTextColor(Ui.GREY);
        String code = getSharedPreferences("kommunizm", MODE_PRIVATE).getString("code", "");
        String tok = getSharedPreferences("kommunizm", MODE_PRIVATE).getString("token", "");
        new Thread(() -> {
            // The JSON is built by hand with every value passed through LoginActivity.esc. The PIN
            // is sent through Pin.norm, while the local check received the raw string.
            String resp = Net.postJson("https://app-server.example/hub/auth/unlock",
                    "{\"code\":\"" + LoginActivity.esc(code) + "\",\"token\":\""
                    + LoginActivity.esc(tok) + "\",\"pin\":\""
                    + LoginActivity.esc(Pin.norm(raw)) + "\"}");
            String newTok = "";
            try {
                JSONObject o = new JSONObject(resp == null ? "{}" : resp);
                // A new token is taken only when the reply has ok true and contains a token field;
                // otherwise newTok stays empty.
                if (o.optBoolean("ok") && o.has("token")) newTok = o.optString("token", "");
            } catch (Exception ignored) {}
            final String ft = newTok;
            // busy, the preferences, Net's token and navigation are updated on the UI thread, and
            // busy is cleared before enter.
            runOnUiThread(() -> {
                busy = false;
                if (!ft.isEmpty()) {
                    getSharedPreferences("kommunizm", MODE_PRIVATE).edit().putString("token", ft).apply();
                    Net.setToken(ft);
                }
                enter();
            });
        }).start();
    }

    void setPin() {
        // Validation order: Pin.why rules on the normalized code, then the question and answer,
        // which must both be filled or both empty. Then comes the first-or-repeat step, so the
        // fields are checked on both entries.
        String raw = Pin.norm(typed);
        String why = Pin.why(raw);
        if (why != null) {
            note.setText(why);
            note.setTextColor(0xFFFF9A7A);
            typed = ""; paint();
            return;
        }
        String q = fQuestion.getText().toString().trim();
        String a = fAnswer.getText().toString().trim();
        // The typed code is kept here, so after filling in the missing field the user can press
        // the button again without retyping.
        if (!q.isEmpty() && a.isEmpty()) {
            note.setText("Задали вопрос — напишите и ответ на него");
            note.setTextColor(0xFFFFD98A);
            return;
        }
        if (q.isEmpty() && !a.isEmpty()) {
            note.setText("Напишите свой вопрос, иначе ответ не о чем");
            note.setTextColor(0xFFFFD98A);
            return;
        }
        if (first.isEmpty()) {
            // The normalized first entry is kept and the dots are cleared for the repeat; the next
            // Pin.MIN digits will auto-submit via press.
            first = raw; typed = ""; paint();
            note.setText("Повторите код, чтобы не ошибиться");
            note.setTextColor(Ui.GREY);
            action.setText("ЗАДАТЬ КОД");
            return;
        }
        if (!first.equals(raw)) {
            // A mismatch discards both entries and returns to the first stage, with the button
            // reset to ДАЛЕЕ.
            first = ""; typed = ""; paint();
            note.setText("Коды не совпали — задайте заново");
            note.setTextColor(0xFFFF9A7A); action.setText("ДАЛЕЕ");
            return;
        }
        pushPin(raw, q, a);
    }

    /**
     * Question and answer are sent only when a question exists; setPin has already ensured the
     * answer is then non-empty.
     */
    void pushPin(String raw, String q, String a) {
        busy = true;
        note.setText("Записываем код…");
        note.setTextColor(Ui.GREY);
        String code = getSharedPreferences("kommunizm", MODE_PRIVATE).getString("code", "");
        String tok = getSharedPreferences("kommunizm", MODE_PRIVATE).getString("token", "");
        new Thread(() -> {
            StringBuilder body = new StringBuilder();
            body.append("{\"code\":\"").append(LoginActivity.esc(code)).append("\",\"token\":\"")
                .append(LoginActivity.esc(tok)).append("\",\"pin\":\"").append(LoginActivity.esc(raw)).append("\"");
            if (!q.isEmpty()) {
                body.append(",\"question\":\"").append(LoginActivity.esc(q))
                    .append("\",\"answer\":\"").append(LoginActivity.esc(a)).append("\"");
            }
            body.append("}");
            String resp = Net.postJson("https://app-server.example/hub/auth/pin", body.toString());
            // Three outcomes follow: a server error text, no usable reply, or ok. A parse failure
            // leaves ok false and err empty, which lands in the no-reply case.
            String newTok = ""; String err = ""; boolean ok = false;
            try {
                JSONObject o = new JSONObject(resp == null ? "{}" : resp);
                ok = o.optBoolean("ok");
                if (ok) newTok = o.optString("token", "");
                else err = o.optString("error", "");
            } catch (Exception ignored) {}
            final String ft = newTok, fe = err; final boolean fok = ok;
            runOnUiThread(() -> {
                busy = false;
                // On a server error nothing is saved locally, and `first` and `typed` stay as they
                // are, so pressing the button resends the same code.
                if (!fok && !fe.isEmpty()) {
                    note.setText(fe);
                    note.setTextColor(0xFFFF9A7A);
                    return;
                }
                if (!fok) {
                    // Пульт не ответил: код сохраняется только на телефоне.
                    Pin.save(this, raw); Pin.markUnlocked();
                    note.setText("Связи с пультом нет. Код записан на телефон и будет спрашиваться, но на пульт он ещё не ушёл — значит, восстановить доступ по вопросу пока не выйдет. Как появится связь, зайдите в ⚙ Устав → Безопасность и задайте код ещё раз.");
                    note.setTextColor(0xFFFFD98A);
                    Toast.makeText(this, "Код на телефоне. На пульт не ушёл — нет связи", Toast.LENGTH_LONG).show();
                    return;
                }
                // On success the code is saved and Pin.lock is called; the token is replaced only
                // if the server returned a non-empty one.
                Pin.save(this, raw);
                Pin.lock();
                if (!ft.isEmpty()) {
                    getSharedPreferences("kommunizm", MODE_PRIVATE).edit().putString("token", ft).apply();
                    Net.setToken(ft);
                }
                // The activity then switches to unlock mode with cleared state, so the user next
                // enters the new code on this same screen.
                mode = MODE_UNLOCK; first = ""; typed = "";
                applyMode();
                Toast.makeText(this, "Код задан", Toast.LENGTH_SHORT).show();
            });
        }).start();
    }

    // ---------- helpers ----------
    EditText field(String hint) {
        EditText e = new EditText(this);
        e.setHint(hint);
        e.setTextColor(Ui.INK);
        e.setHintTextColor(0x80E8C9A0);
        e.setTextSize(14);
        // Plain text input, so the question and answer accept any characters rather than digits
        // only.
        e.setInputType(android.text.InputType.TYPE_CLASS_TEXT);
        return e;
    }

    /**
     * Full width and wrap-content height, used for both question fields.
     */
    LinearLayout.LayoutParams lp() { return new LinearLayout.LayoutParams(-1, -2); }
    LinearLayout.LayoutParams keypadLp() {
        return new LinearLayout.LayoutParams(-1, -2);
    }

    void enter() {
        // finish removes this screen from the back stack, so going back from Home does not return
        // to the PIN pad.
        startActivity(new Intent(this, HomeActivity.class));
        finish();
    }

    void openRecovery() {
        // восстановление доступа идёт через страницу в браузере
        new AlertDialog.Builder(this)
                .setTitle("Восстановление доступа")
                .setMessage("С любого устройства с интернетом откройте страницу:\n\n"
                        + "    app-server.example/доступ\n\n"
                        + "Там понадобится имя и номер телефона, потом ваш ответ на свой вопрос. "
                        + "Писем страница не показывает никому — там только доступ: "
                        + "заблокировать телефон, сменить код.")
                .setPositiveButton("Понял", null)
                .show();
    }

    @Override public void onBackPressed() {
        // с экрана разблокировки назад не выпускаем, пока код не введён
        if (MODE_UNLOCK.equals(mode) && Pin.has(this) && !Pin.isUnlocked()) return;
        super.onBackPressed();
    }
}
