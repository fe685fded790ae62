package ru.ixdalor.kommunizm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/** Дежурство: служба переднего плана держит маяки (сеть, радио, вайфай) при закрытом ЦК
 *  и погасшем экране, а раз в 45 с гоняет почту на пульт и отчёт телефона. */
public class KampfService extends Service {
    static final String CHANNEL = "duty";
    static final int NOTE_ID = 1917;
    static final long TICK = 45_000;

    final Handler h = new Handler(Looper.getMainLooper());
    final Runnable tick = new Runnable() { @Override public void run() {
        ServerTruck.kick(KampfService.this, null);
        SensorAgent.kick(KampfService.this);
        h.postDelayed(this, TICK);
    }};

    /** Заступить на дежурство: служба поднимается на передний план. */
    public static void start(Context ctx) {
        Intent it = new Intent(ctx, KampfService.class);
        if (Build.VERSION.SDK_INT >= 26) ctx.startForegroundService(it); else ctx.startService(it);
    }

    /** Снять дежурство: служба останавливается, выбор запоминается (его читают настройки и загрузка). */
    public static void stop(Context ctx) {
        ctx.stopService(new Intent(ctx, KampfService.class));
        ctx.getSharedPreferences("kommunizm", 0).edit().putBoolean("duty_on", false).apply();
    }

    @Override public void onCreate() {
        super.onCreate();
        h.post(tick);
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        Notification.Builder nb;
        if (Build.VERSION.SDK_INT >= 26) {
            getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel(CHANNEL, "Дежурство", NotificationManager.IMPORTANCE_LOW));
            nb = new Notification.Builder(this, CHANNEL);
        } else nb = new Notification.Builder(this);
        startForeground(NOTE_ID, nb.setSmallIcon(R.mipmap.ic_launcher).setContentTitle("ЦК на дежурстве")
                .setContentText("Маяки ищут товарищей").setOngoing(true).build());
        LanAgent.start(this); BleAgent.start(this); WdAgent.start(this);
        return START_STICKY;
    }

    @Override public void onDestroy() {
        h.removeCallbacks(tick);
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    /** После перезагрузки: дежурство не снято и телефон запаян — заступаем снова. */
    public static class Boot extends BroadcastReceiver {
        @Override public void onReceive(Context ctx, Intent it) {
            SharedPreferences sp = ctx.getSharedPreferences("kommunizm", 0);
            if (sp.getBoolean("duty_on", true) && !sp.getString("code", "").isEmpty()) start(ctx);
        }
    }
}
