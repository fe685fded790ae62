package ru.ixdalor.kommunizm;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Отчёт телефона на пульт (/hub/sensor): не чаще раза в 3 минуты сообщает,
 * что телефон на линии, его адрес в локальной сети и, если был, прошлый крах.
 */
public final class SensorAgent {
    static final AtomicLong last = new AtomicLong(0);

    private SensorAgent() {}

    /** Отправить отчёт, если телефон запаян и с прошлого отчёта прошло 3 минуты. */
    public static void kick(Context ctx) {
        String code = ctx.getSharedPreferences("kommunizm", 0).getString("code", "");
        if (code.isEmpty()) return;                       // не запаян — не поём
        long now = System.currentTimeMillis();
        // The first kick after process start always passes because last starts at 0. The time is
        // stored before anything is sent, so a report that fails still waits out the 3 minutes.
        if (now - last.get() < 180_000) return;            // не чаще раз в 3 минуты
        last.set(now);
        new Thread(() -> {   // исповедь, адрес и отчёт — в фоне
        // прошлый упавший процесс оставил исповедь — отнесём её первой
        String crash = readCrash(ctx);
        if (crash != null) {
            // The crash text is escaped by hand so it stays inside one JSON string: backslashes
            // are doubled, double quotes become single quotes, newlines become " | ", and the other
            // control characters (the tabs before each frame, carriage returns) become spaces.
            Net.postJson("https://hub.example/hub/sensor",
                "{\"code\":\"" + code + "\",\"data\":\"КРАШ: "
                    + crash.replace("\\", "\\\\").replace("\"", "'").replace("\n", " | ")
                        .replaceAll("\\p{Cntrl}", " ") + "\"}");
        }
            String ip = Net.lanIp();
            String body = "{\"code\":\"" + code + "\",\"lan_ip\":\"" + ip
                + "\",\"data\":\"на линии · экран: народный телефон · v0.23.0\"}";
            Net.postJson("https://hub.example/hub/sensor", body);
        }, "sensor-report").start();
    }

    /** Поймать необработанное падение, записать причину в файл и уронить дальше. */
    public static void installCrashCatcher(Context ctx) {
        // The previous handler is captured so the crash still reaches it after the file is
        // written.
        Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            try {
                StringWriter sw = new StringWriter();
                e.printStackTrace(new PrintWriter(sw));
                String s = sw.toString();
                // The file holds at most 900 characters, and readCrash trims that to 500 on the
                // way out.
                if (s.length() > 900) s = s.substring(0, 900);
                File f = new File(ctx.getFilesDir(), "crash.txt");
                // The file is overwritten, so only the latest crash is kept.
                FileOutputStream os = new FileOutputStream(f);
                os.write(s.getBytes("UTF-8"));
                os.close();
            } catch (Exception ignore) {}
            // This runs even if writing the file failed.
            if (old != null) old.uncaughtException(t, e);
        });
    }

    /** Забрать прошлую исповедь (и стереть файл, чтобы не слать дважды). */
    static String readCrash(Context ctx) {
        try {
            File f = new File(ctx.getFilesDir(), "crash.txt");
            if (!f.exists()) return null;
            byte[] b = new byte[(int) f.length()];
            FileInputStream in = new FileInputStream(f);
            // This is a single read of a small file. Math.max turns the -1 from an empty file into
            // 0.
            int n = in.read(b); in.close();
            String s = new String(b, 0, Math.max(n, 0), "UTF-8");
            // The file is deleted once it has been read, so each crash is picked up at most once.
            f.delete();
            return s.length() > 500 ? s.substring(0, 500) : s;
        } catch (Exception e) { return null; }
    }

}
