/*
 * Shows an incoming direct call with the caller's initial and name, loops the default ringtone and
 * offers answer or decline. The caller's code, name and base address come from the intent extras.
 * A static field holds the one open screen, so LanAgent can close it through finishActive and a
 * newer screen closes the previous one. Answer and decline post their reply to the caller's base
 * on a background thread, then hand over to the call screen or close.
 */
package ru.ixdalor.kommunizm;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Входящий прямой звонок по местной сети: кто звонит, звонок телефона, «Ответить» / «Отклонить».
 *  Открывает его LanAgent по /lan/ring, закрывает по /lan/cancel (finishActive). */
public class IncomingActivity extends Activity {
    /**
     * finishActive copies this into a local once, so a reset to null between the check and the use
     * can't break it.
     */
    static IncomingActivity active = null;             // единственный открытый экран входящего
    String from, fromName, fromBase;
    Ringtone ring;

    /** Закрыть текущий экран входящего (если есть) на UI-потоке. */
    static void finishActive(){
        IncomingActivity a = active;
        if (a != null) a.runOnUiThread(() -> a.finish());
    }

    @Override protected void onCreate(Bundle b){
        super.onCreate(b);
        from = getIntent().getStringExtra("from");
        fromName = getIntent().getStringExtra("from_name");
        fromBase = getIntent().getStringExtra("from_base");
        // The name falls back to the caller's code, and to Товарищ only when the code is missing
        // too.
        if (fromName == null || fromName.isEmpty()) fromName = from != null ? from : "Товарищ";
        // как в CallActivity: прежний экран закрываем до того, как займём его место
        finishActive();
        // Set only after the old screen is closed, so finishActive doesn't close this one.
        active = this;

        LinearLayout root = Ui.col(this);
        root.setGravity(Gravity.CENTER);
        root.setPadding(Ui.dp(this,24), Ui.dp(this,30), Ui.dp(this,24), Ui.dp(this,30));
        TextView lbl = Ui.text(this, "ВХОДЯЩИЙ · ПРЯМАЯ ЛИНИЯ", Ui.GREY, 12);
        lbl.setLetterSpacing(0.2f); lbl.setGravity(Gravity.CENTER);
        root.addView(lbl);
        TextView av = Ui.text(this, CallActivity.initialOf(fromName), Ui.CREAM, 40);
        av.setGravity(Gravity.CENTER); av.setTypeface(Ui.serif(true));
        GradientDrawable ava = new GradientDrawable(); ava.setShape(GradientDrawable.OVAL);
        ava.setColor(Ui.PANEL); ava.setStroke(Ui.dp(this,3), Ui.RED); av.setBackground(ava);
        LinearLayout.LayoutParams alp = new LinearLayout.LayoutParams(Ui.dp(this,112), Ui.dp(this,112));
        alp.topMargin = Ui.dp(this,20); alp.bottomMargin = Ui.dp(this,14);
        root.addView(av, alp);
        TextView nm = Ui.text(this, fromName, Ui.CREAM, 25);
        nm.setTypeface(Ui.serif(true)); nm.setGravity(Gravity.CENTER);
        root.addView(nm);
        TextView st = Ui.text(this, "звонит по местной сети…", Ui.GREY, 13);
        st.setGravity(Gravity.CENTER);
        root.addView(st);
        // A zero-height view with weight 1 pushes the button row to the bottom.
        root.addView(new View(this), new LinearLayout.LayoutParams(1, 0, 1));
        LinearLayout row = new LinearLayout(this);
        Button no = Ui.button(this, "Отклонить", false), yes = Ui.button(this, "Ответить", true);
        row.addView(no, new LinearLayout.LayoutParams(0, Ui.dp(this,52), 1));
        LinearLayout.LayoutParams ylp = new LinearLayout.LayoutParams(0, Ui.dp(this,52), 1);
        ylp.leftMargin = Ui.dp(this,10);
        row.addView(yes, ylp);
        root.addView(row, new LinearLayout.LayoutParams(-1, -2));
        no.setOnClickListener(v -> decline());
        yes.setOnClickListener(v -> answer());
        setContentView(root);

        // звонит системная мелодия, пока экран открыт
        ring = RingtoneManager.getRingtone(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
        // Looping needs API 28; on older systems the ringtone plays once.
        if (ring != null) { if (Build.VERSION.SDK_INT >= 28) ring.setLooping(true); ring.play(); }
    }

    /** Ответить: /lan/accept звонящему, затем экран разговора. */
    void answer(){
        stopRing();
        String myCode = getSharedPreferences("kommunizm",0).getString("code","");
        // сигналы прошлого звонка (bye, offer) не должны достаться странице нового
        LanAgent.clearSignals();
        // The post runs off the UI thread. CallActivity starts only after the accept post returns,
        // and this screen finishes right after.
        new Thread(() -> {
            // The body is built by hand as {"from":"<my code>"}.
            LanAgent.postBase(fromBase, "/lan/accept", "{\"from\":\""+myCode+"\"}");
            runOnUiThread(() -> {
                startActivity(new Intent(this, CallActivity.class).putExtra("incoming", true)
                        .putExtra("peer_base", fromBase).putExtra("peer_code", from).putExtra("peer_name", fromName));
                finish();
            });
        }).start();
    }

    /** Отклонить: /lan/decline звонящему, снять отметку о звонке и закрыться. */
    void decline(){
        String myCode = getSharedPreferences("kommunizm",0).getString("code","");
        // Decline doesn't wait for the post: the ring mark is cleared and the screen closes at
        // once.
        new Thread(() -> LanAgent.postBase(fromBase, "/lan/decline", "{\"from\":\""+myCode+"\"}")).start();
        LanAgent.clearRing(from);
        finish();
    }

    void stopRing(){ if (ring != null) ring.stop(); }

    @Override protected void onDestroy(){
        stopRing();
        // When a newer screen has replaced this one, its onCreate has already set active to
        // itself, and this later onDestroy must not clear it.
        if (active == this) active = null;
        super.onDestroy();
    }
}
