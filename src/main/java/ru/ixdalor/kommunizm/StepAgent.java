package ru.ixdalor.kommunizm;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * БРИГАДИР ШАГА — счётчик шагов через TYPE_STEP_COUNTER. Сенсор даёт
 * НАКОПЛЕННОЕ число шагов с загрузки телефона, не дневное. Днём копим
 * baseline, потом выводим за день разницу.
 */
public final class StepAgent {

    private StepAgent() { }

    static SensorManager sm;
    static SensorEventListener lst;

    /** Последнее сырое накопительное значение счётчика. */
    static volatile long lastRaw = -1;

    /** Есть ли на телефоне шагомер вообще (быстрая проверка без регистрации). */
    public static boolean supported(Context ctx) {
        try {
            SensorManager m = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
            return m != null && m.getDefaultSensor(Sensor.TYPE_STEP_COUNTER) != null;
        } catch (Throwable t) { return false; }
    }

    public static boolean granted(Context ctx) {
        // Below API 29, ACTIVITY_RECOGNITION is not a runtime permission, so the check is treated
        // as passed.
        if (Build.VERSION.SDK_INT < 29) return true;
        return ctx.checkSelfPermission(Manifest.permission.ACTIVITY_RECOGNITION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Завести учёт, если есть сенсор и он ещё не заведён. Идемпотентна —
     * дёргаться может хоть каждый заход на страницу, дубли слушателей не плодит.
     */
    public static void start(Context ctx) {
        try {
            if (!granted(ctx) || !supported(ctx)) return;
            if (lst != null) return;          // уже на посту
            sm = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
            Sensor s = sm.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
            lst = new SensorEventListener() {
                @Override public void onSensorChanged(SensorEvent e) {
                    // The sensor reports a float, which is truncated to long. The listener keeps
                    // the ctx from the first start call.
                    if (e.values.length > 0) note(ctx, (long) e.values[0]);
                }
                @Override public void onAccuracyChanged(Sensor sensor, int acc) { }
            };
            sm.registerListener(lst, s, SensorManager.SENSOR_DELAY_UI);
        } catch (Throwable t) { /* учёт шагов недоступен — не падаем */ }
    }

    /** Записать сырое значение; baseline — с начала дня. */
    static void note(Context ctx, long raw) {
        lastRaw = raw;
        SharedPreferences p = ctx.getSharedPreferences("kommunizm", 0);
        String day = day();
        long base = p.getLong("step_base", -1);
        // The first reading of a day becomes the base, so steps taken before that reading are not
        // counted. After a reboot mid-day, say base 5000 and then raw 120, the base moves to 120
        // and today restarts from 0.
        if (!day.equals(p.getString("step_day", "")) || base < 0 || raw < base) {
            // новый день (или счётчик сброшен загрузкой телефона, raw < base):
            // передвигаем baseline на нынешнее значение
            p.edit().putString("step_day", day).putLong("step_base", raw).putLong("step_last", raw).apply();
        } else {
            p.edit().putLong("step_last", raw).apply();
        }
    }

    static String day() {
        // This is the local calendar day. Locale.US keeps the digits ASCII so the stored day
        // compares equal across locales.
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
    }

    /** Есть ли уже данные счётчика (для UI: "ещё считаю…" vs реальное число). */
    public static boolean known(Context ctx) {
        SharedPreferences p = ctx.getSharedPreferences("kommunizm", 0);
        // step_day appears after the first reading ever and is never removed here.
        return granted(ctx) && p.contains("step_day");
    }

    /** Шагов за сегодня. 0, пока нет разрешения, данных или данных за сегодня. */
    public static int today(Context ctx) {
        try {
            SharedPreferences p = ctx.getSharedPreferences("kommunizm", 0);
            if (!known(ctx)) return 0;
            // A day left over from before reads as 0 until today's first sensor event arrives.
            if (!day().equals(p.getString("step_day", ""))) return 0;
            // For example, base 10200 and last 13650 give 3450. The result is clamped at 0.
            return (int) Math.max(0, p.getLong("step_last", 0) - p.getLong("step_base", 0));
        } catch (Throwable t) { return 0; }
    }
}
