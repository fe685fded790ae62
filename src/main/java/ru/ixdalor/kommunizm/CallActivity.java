package ru.ixdalor.kommunizm;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/** Прямой звонок по локальной сети «приложение ↔ приложение».
 *  Медиа (getUserMedia + PeerConnection) живёт в WebView на странице lancall.html;
 *  сигнализация (ring / cancel / bye / busy) идёт через LanAgent. */
public class CallActivity extends Activity {
    static CallActivity active = null;                 // единственный активный экземпляр
    static final long RING_TIMEOUT = 90000;            // авто-отмена исходящего дозвона через 90 с, если нет ответа
    static final int PERM = 51;
    WebView wv;
    String peerBase, peerCode, peerName;
    boolean incoming;

    // ── исходящий дозвон: оверлей «Вызываем…» + опрос исхода звонка ─────────────
    LinearLayout callingOverlay;
    volatile boolean phaseAccepted = false;            // абонент ответил

    // ── удержание выбранного аудиовыхода: раз в секунду сверяем роутинг
    //    с желаемым и при расхождении возвращаем его (см. CallAudio.enforce).
    final Handler guardHandler = new Handler(Looper.getMainLooper());
    final Runnable guard = new Runnable() { @Override public void run() {
      if (isFinishing() || isDestroyed()) return;
      CallAudio.enforce(CallActivity.this);
      // The guard reposts itself every second until the activity is finishing. onDestroy() also
      // removes it.
      guardHandler.postDelayed(this, 1000);
    }};

    // гудок дозвона: тон по 3,2 с каждые 4 с
    ToneGenerator ringback=null; final android.os.Handler rbHandler=new android.os.Handler(android.os.Looper.getMainLooper());
    /**
     * The first burst plays at once, then one every 4000 ms. A 3200 ms tone leaves 800 ms of
     * silence.
     */
    final Runnable rbLoop=new Runnable(){public void run(){playRingbackBurst();rbHandler.postDelayed(this,4000);}};
    void startRingback(){playRingbackBurst();rbHandler.postDelayed(rbLoop,4000);}
    void playRingbackBurst(){ try{ if(ringback==null)ringback=new ToneGenerator(AudioManager.STREAM_VOICE_CALL,50); ringback.startTone(ToneGenerator.TONE_SUP_RINGTONE,3200);}catch(Exception e){} }
    /**
     * rbLoop reposts itself, so it must be removed from the same handler. Setting the generator to
     * null lets repeated calls do nothing.
     */
    void stopRingback(){ rbHandler.removeCallbacks(rbLoop); try{ if(ringback!=null){ringback.stopTone();ringback.release();ringback=null;}}catch(Exception e){} }

    /** Закрыть текущий активный экземпляр (если есть) на UI-потоке. */
    static void finishActive(){
        // Copy to a local so the posted finish() closes the instance seen now, even after
        // onCreate() reassigns active.
        CallActivity a = active;
        if (a != null) a.runOnUiThread(() -> a.finish());
    }

    @Override protected void onCreate(Bundle b){
        super.onCreate(b);
        peerBase = getIntent().getStringExtra("peer_base");
        peerCode = getIntent().getStringExtra("peer_code");
        peerName = getIntent().getStringExtra("peer_name");
        incoming = getIntent().getBooleanExtra("incoming", false);
        if (peerName==null||peerName.isEmpty()) peerName = (peerCode!=null? peerCode : "Собеседник");

        // в процессе допускается только один активный звонок
        finishActive();
        // Order matters here. finishActive() reads the previous instance before this line replaces
        // it. If the assignment came first, the new instance would finish itself.
        active = this;

        requestPermissions(new String[]{android.Manifest.permission.RECORD_AUDIO}, PERM);
        // звонок начинается на разговорном динамике; гард удерживает выбор пользователя
        CallAudio.userWantsSpeaker = false;
        guardHandler.postDelayed(guard, 1000);
        // входящий — снимаем отметку о звонке; исходящий — сбрасываем старые сигналы,
        // ставим фазу «ringing», звоним абоненту и включаем гудок
        if (incoming){
            LanAgent.clearRing(peerCode);
        } else {
            // Old signals are cleared before the "ringing" phase is set, so the poller does not
            // act on a phase left over from a previous call.
            LanAgent.clearSignals();
            LanAgent.setOutgoing(peerCode, "ringing");
            ringPeer();
            startRingback();
        }

        FrameLayout root = new FrameLayout(this);
        wv = new WebView(this);
        wv.setBackgroundColor(Ui.BG);
        WebSettings s = wv.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        wv.addJavascriptInterface(new Bridge(), "Dio");
        wv.setWebViewClient(new WebViewClient());
        wv.setWebChromeClient(new WebChromeClient(){
            // странице звонка выдаём все запрошенные ею медиа-ресурсы
            @Override public void onPermissionRequest(PermissionRequest req){
                runOnUiThread(() -> req.grant(req.getResources()));
            }
        });
        root.addView(wv, new FrameLayout.LayoutParams(-1,-1));
        // оверлей «Вызываем…» поверх WebView — только для исходящего звонка
        if (!incoming){
            callingOverlay = buildCallingOverlay();
            root.addView(callingOverlay, new FrameLayout.LayoutParams(-1,-1));
            watchOutgoing();                       // скрытие оверлея при ответе, закрытие при отказе/тайм-ауте
        }
        setContentView(root);

        // передаём странице адрес пира, его имя, роль, свой код и свой LAN-адрес
        String role = incoming ? "callee" : "caller";
        String myCode = getSharedPreferences("kommunizm",0).getString("code","");
        String myIp = ipForPeer(peerBase);
        // A null peer is sent as an empty value. dv changes on each load, so the URL is never the
        // same twice.
        String url = "http://127.0.0.1:" + LanAgent.PORT + "/lancall.html?peer="+Uri.encode(peerBase!=null?peerBase:"")
                   + "&name="+Uri.encode(peerName)+"&role="+role+"&my="+Uri.encode(myCode)+"&myip="+Uri.encode(myIp)+"&dv="+System.currentTimeMillis();
        wv.loadUrl(url);
    }

    /** Мой LAN-IP в той же подсети, что и адрес пира (иначе — первый найденный локальный). */
    String ipForPeer(String base){
        try{
            String prefix = "";
            if (base != null){ String h = base.replaceFirst("^https?://","").split(":")[0];
                if (!h.isEmpty()) prefix = h.substring(0, h.lastIndexOf('.')+1); }
            java.util.List<String> cands = new java.util.ArrayList<>();
            for (java.util.Enumeration<java.net.NetworkInterface> it = java.net.NetworkInterface.getNetworkInterfaces(); it.hasMoreElements();){
                java.net.NetworkInterface ni = it.nextElement(); if (!ni.isUp() || ni.isLoopback()) continue;
                for (java.util.Enumeration<java.net.InetAddress> e = ni.getInetAddresses(); e.hasMoreElements();){
                    // Only site-local addresses are collected.
                    java.net.InetAddress a = e.nextElement(); if (!a.isSiteLocalAddress() || a.isLoopbackAddress()) continue;
                    String ip = a.getHostAddress();
                    if (!prefix.isEmpty() && ip.startsWith(prefix)) return ip;   // та же подсеть, что у пира
                    cands.add(ip);
                }
            }
            // With no candidates, fall back to loopback. Any exception falls back to Net.lanIp().
            return cands.isEmpty() ? "127.0.0.1" : cands.get(0);
        }catch(Exception e){ return Net.lanIp(); }
    }

    // ── оверлей исходящего дозвона: аватар, имя, «ожидание ответа…» и кнопка отмены.
    //    Отмена закрывает окно; onDestroy() сообщит абоненту /lan/cancel.
    LinearLayout buildCallingOverlay(){
        LinearLayout ov = new LinearLayout(this);
        ov.setOrientation(LinearLayout.VERTICAL);
        ov.setGravity(Gravity.CENTER);
        ov.setBackgroundColor(Ui.BG);
        ov.setPadding(Ui.dp(this,24), 0, Ui.dp(this,24), Ui.dp(this,30));

        TextView lbl = new TextView(this);
        lbl.setText("ВЫЗЫВАЕМ · ПРЯМАЯ ЛИНИЯ"); lbl.setGravity(Gravity.CENTER); lbl.setTextSize(12);
        lbl.setLetterSpacing(0.2f); lbl.setTextColor(Ui.GREY);
        ov.addView(lbl);

        TextView av = new TextView(this);
        av.setText(initialOf(peerName)); av.setGravity(Gravity.CENTER);
        av.setTextSize(40); av.setTypeface(Ui.serif(true)); av.setTextColor(Ui.CREAM);
        android.graphics.drawable.GradientDrawable ava = new android.graphics.drawable.GradientDrawable();
        ava.setShape(android.graphics.drawable.GradientDrawable.OVAL); ava.setColor(Ui.PANEL);
        ava.setStroke(Ui.dp(this,3), Ui.RED); av.setBackground(ava);
        LinearLayout.LayoutParams alp = new LinearLayout.LayoutParams(Ui.dp(this,112), Ui.dp(this,112));
        alp.topMargin = Ui.dp(this,20); alp.bottomMargin = Ui.dp(this,14);
        ov.addView(av, alp);

        TextView nm = new TextView(this);
        nm.setText(peerName); nm.setGravity(Gravity.CENTER); nm.setTextSize(25);
        nm.setTypeface(Ui.serif(true)); nm.setTextColor(Ui.CREAM);
        ov.addView(nm);

        TextView st = new TextView(this);
        st.setText("ожидание ответа…"); st.setGravity(Gravity.CENTER); st.setTextSize(13);
        st.setTextColor(Ui.GREY);
        ov.addView(st);

        // A spacer with weight 1 pushes the cancel button to the bottom.
        View sp = new View(this); ov.addView(sp, new LinearLayout.LayoutParams(1,0,1));
        Button cancel = new Button(this);
        cancel.setText("ОТМЕНИТЬ ВЫЗОВ"); cancel.setAllCaps(true); cancel.setLetterSpacing(0.12f);
        cancel.setTextColor(Ui.GREY); cancel.setTextSize(13);
        android.graphics.drawable.GradientDrawable b = new android.graphics.drawable.GradientDrawable();
        b.setCornerRadius(Ui.dp(this,9)); b.setStroke(Ui.dp(this,1), Ui.STROKE); b.setColor(Ui.PANEL);
        cancel.setBackground(b);
        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(-1, Ui.dp(this,52));
        // finish() leads to onDestroy(). If the phase is not yet accepted, that sends /lan/cancel.
        cancel.setOnClickListener(x -> finish());
        ov.addView(cancel, clp);
        return ov;
    }
    /**
     * A null, empty or blank name falls back to a fixed letter.
     */
    static String initialOf(String name){ try{ String n=name.trim(); return n.isEmpty()?"Т":n.substring(0,1).toUpperCase(); }catch(Exception e){ return "Т"; } }

    /** Отправить абоненту /lan/ring. Ответ «busy» — абонент занят; нет ответа — сосед недоступен. */
    void ringPeer(){
        String myCode = getSharedPreferences("kommunizm",0).getString("code","");
        String myName = getSharedPreferences("kommunizm",0).getString("name","");
        // Trailing slashes are stripped so the endpoint path joins with a single slash.
        String pb = peerBase != null ? peerBase.replaceAll("/+$","") : "";
        // Without a peer address or our own code, nothing is sent. The phase stays "ringing", so
        // the timeout still applies.
        if (pb.isEmpty() || myCode.isEmpty()) return;
        new Thread(() -> {
            // from_base — свой адрес, по которому абонент ответит
            String resp = LanAgent.postBase(pb, "/lan/ring",
                    "{\"from\":\""+myCode+"\",\"from_name\":\""+myName.replace("\"","'")+"\",\"from_base\":\""+LanAgent.myBase()+"\"}");
            // The "busy" phase is set on the UI thread. The poller then sees it and closes the
            // window with its own message.
            if (resp != null && resp.contains("busy")) runOnUiThread(() -> { Toast.makeText(this,"Абонент занят",Toast.LENGTH_LONG).show(); LanAgent.setOutgoing(peerCode,"busy"); });
            else if (resp == null) runOnUiThread(() -> Toast.makeText(this,"Сосед не отвечает — он ещё в сети?",Toast.LENGTH_LONG).show());
        }).start();
    }

    // Опрос фазы исходящего звонка каждые 0,5 с:
    //   • фазы нет → прекращаем опрос
    //   • `accepted` → глушим гудок и убираем оверлей
    //   • `declined`/`busy` → сообщение и finish()
    //   • дольше RING_TIMEOUT без ответа → фаза `cancelled`, «Нет ответа», finish()
    void watchOutgoing(){
        new Thread(() -> {
            long t0 = System.currentTimeMillis();
            // The loop also ends once the activity is finishing, so a cancelled call does not keep
            // polling.
            while (!isFinishing()){
                try{ Thread.sleep(500); }catch(InterruptedException e){ return; }
                String p = LanAgent.outgoingPhase(peerCode);
                // After onDestroy() clears the outgoing state, the phase reads null, so polling
                // stops here.
                if (p == null){
                    return;
                }
                if ("accepted".equals(p)){
                    phaseAccepted = true;
                    runOnUiThread(() -> { stopRingback(); if (callingOverlay != null) callingOverlay.setVisibility(View.GONE); });
                    return;
                }
                if ("declined".equals(p) || "busy".equals(p)){
                    runOnUiThread(() -> { stopRingback(); Toast.makeText(this, "busy".equals(p)?"Абонент занят":"Звонок отклонён",Toast.LENGTH_LONG).show(); finish(); });
                    return;
                }
                // The timeout counts from when polling starts. With 90000 ms and a 500 ms sleep,
                // that is about 180 polls.
                if (System.currentTimeMillis() - t0 > RING_TIMEOUT){
                    // Set "cancelled" before finish() so onDestroy() sees a phase that is set but
                    // not accepted, and sends /lan/cancel.
                    LanAgent.setOutgoing(peerCode, "cancelled");
                    runOnUiThread(() -> { stopRingback(); Toast.makeText(this, "Нет ответа",Toast.LENGTH_LONG).show(); finish(); });
                    return;
                }
            }
        }).start();
    }

    @Override protected void onDestroy(){
        stopRingback();
        guardHandler.removeCallbacks(guard);
        // Clear only if no newer instance has taken the slot. A newer instance sets active in its
        // onCreate() before this one is destroyed. A newer outgoing one has also replaced the
        // outgoing state with its own, so this one then neither reads nor clears it.
        boolean own = active == this || active == null || active.incoming;
        if (active == this) active = null;
        CallAudio.restore(this);
        // исходящий звонок, закрытый до ответа → /lan/cancel; во всех остальных случаях → /lan/bye
        String phase = own ? LanAgent.outgoingPhase(peerCode) : (phaseAccepted ? "accepted" : "");
        if (!incoming && phase != null && !"accepted".equals(phase)) notifyPeer("/lan/cancel");
        else notifyPeer("/lan/bye");
        if (own) LanAgent.clearOutgoing();
        // Load an empty page before destroying the WebView so the page's media stops.
        if (wv != null){ wv.loadUrl("about:blank"); wv.destroy(); wv = null; }   // останавливаем медиа страницы
        super.onDestroy();
    }

    void notifyPeer(String ep){
        String myCode = getSharedPreferences("kommunizm",0).getString("code","");
        String pb = peerBase != null ? peerBase.replaceAll("/+$","") : "";
        if (pb.isEmpty()) return;
        // The send is kept off the main thread because onDestroy() runs there.
        new Thread(() -> LanAgent.postBase(pb, ep, "{\"from\":\""+myCode+"\"}")).start();
    }

    @Override public void onRequestPermissionsResult(int req, String[] perms, int[] res){
        super.onRequestPermissionsResult(req, perms, res);
        // An empty result array means the request was interrupted, and it is treated as a denial.
        if (req == PERM && (res.length == 0 || res[0] != PackageManager.PERMISSION_GRANTED))
            Toast.makeText(this, "Без микрофона вас не услышат", Toast.LENGTH_LONG).show();
    }

    /** JS-интерфейс «Dio» для страницы звонка. */
    class Bridge {
        /** Страница завершила звонок — закрываем активити. */
        @JavascriptInterface public void finishCall(){
            runOnUiThread(() -> finish());
        }
        /** Переключатель громкой связи на странице. */
        @JavascriptInterface public void speaker(boolean on){
            runOnUiThread(() -> CallAudio.speaker(CallActivity.this, on));
        }
        /** Абонент подключился: глушим гудок и убираем оверлей дозвона. */
        @JavascriptInterface public void peerJoined(){
            // The poller and the page can both mark the call as answered. Doing it twice is
            // harmless.
            runOnUiThread(() -> { phaseAccepted = true; stopRingback();
                if (callingOverlay != null) callingOverlay.setVisibility(View.GONE); });
        }
    }
}
