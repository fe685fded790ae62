/*
 * Runs a scanner screen that reads codes either from live camera preview frames or from a picked
 * image, then shows what the decoded bytes contain. open() sets up the legacy Camera, resizes the
 * preview box to the frame's aspect and registers onFrame. onFrame hands each frame to one
 * background thread at a time. A picked photo goes through decodeBitmapUri on its own thread as
 * 8-bit luma. showResult sorts the bytes into a compressed letter, an expiring code, a contact
 * card or plain text. The shared busy and stopped flags gate decoding, and the camera is opened
 * and released from the surface, permission and pause/resume callbacks.
 */
package ru.ixdalor.kommunizm;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Paint;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Сканер красного кода: кадры с камеры (NV21) или фото из галереи.
 * Пробуем оба порядка разбора и четыре поворота кадра.
 */
public class ScannerActivity extends Activity implements SurfaceHolder.Callback {
    /**
     * Request code for the camera permission; onRequestPermissionsResult ignores any other code.
     */
    private static final int REQ_CAMERA = 41;

    private SurfaceView surface;
    private TextView status;
    private TextView result;
    private Button secretBtn;
    private LinearLayout resultBox;
    private FrameLayout viewBox;              // рамка предпросмотра — подгоняем под пропорции камеры
    /**
     * Degrees the sensor image must turn to look upright, set in open(). It is passed to the
     * decoder and decides the width/height swap in fitWindowToCamera.
     */
    private int rotation;
    private int camW, camH;                   // реальный размер превью

    private Camera camera;
    /**
     * Written on the frame callback and cleared by the worker thread, hence volatile. Frames
     * arriving while it is true are dropped, so at most one decode thread runs at a time.
     */
    private volatile boolean busy;
    /**
     * True after close() or a successful decode, and it blocks onFrame. Only open() and the "scan
     * again" button clear it.
     */
    private volatile boolean stopped;
    /**
     * Only sets which parse order is tried first. onFrame and onActivityResult copy it once and
     * then try both orders.
     */
    private boolean wantSecret = false;       // порядок разбора: сначала обычный

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Vertical layout: header, then the preview frame, then a scrollable body with status,
        // result and buttons.
        LinearLayout root = Ui.col(this);
        root.addView(Ui.head(this, "Сканер", "НАВЕДИТЕ НА КРАСНЫЙ КОД"));

        // предпросмотр камеры + визирная рамка
        FrameLayout frame = new FrameLayout(this);
        frame.setBackgroundColor(Ui.PANEL);
        viewBox = frame;
        surface = new SurfaceView(this);
        frame.addView(surface, new FrameLayout.LayoutParams(-1, -1));
        frame.addView(crosshair(), new FrameLayout.LayoutParams(-1, -1));
        // -1 is MATCH_PARENT. The 360dp height is only a starting value that fitWindowToCamera
        // replaces once the preview size is known.
        LinearLayout.LayoutParams fl = new LinearLayout.LayoutParams(-1, Ui.dp(this, 360));
        fl.gravity = android.view.Gravity.CENTER_HORIZONTAL;
        int m = Ui.dp(this, 10);
        fl.setMargins(m, m, m, 0);
        root.addView(frame, fl);
        // Registering here is what later fires surfaceCreated, which checks the permission and
        // opens the camera.
        surface.getHolder().addCallback(this);

        LinearLayout body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        int p = Ui.dp(this, 14);
        body.setPadding(p, p, p, p);

        status = Ui.text(this, "Открываем камеру…", Ui.CREAM, 13);
        status.setGravity(android.view.Gravity.CENTER);
        body.addView(status);

        // блок с прочитанным содержимым
        resultBox = Ui.panel(this);
        LinearLayout.LayoutParams rb = new LinearLayout.LayoutParams(-1, -2);
        rb.topMargin = Ui.dp(this, 12);
        // Stays hidden until showResult fills it.
        resultBox.setVisibility(android.view.View.GONE);
        body.addView(resultBox, rb);
        result = Ui.text(this, "", Ui.INK, 13);
        resultBox.addView(result);

        // переключатель порядка разбора
        secretBtn = Ui.button(this, "Режим: сначала обычный (нажми — сначала секретный)", false);
        LinearLayout.LayoutParams sb = new LinearLayout.LayoutParams(-1, Ui.dp(this, 46));
        sb.topMargin = Ui.dp(this, 12);
        body.addView(secretBtn, sb);
        // The toggle only affects frames or photos picked afterwards, because each decode copies
        // the flag when it starts.
        secretBtn.setOnClickListener(v -> {
            wantSecret = !wantSecret;
            secretBtn.setText(wantSecret
                    ? "Режим: сначала секретный (нажми — сначала обычный)"
                    : "Режим: сначала обычный (нажми — сначала секретный)");
            say("Порядок разбора поменян — читаем оба кода в любом разе");
        });

        // загрузить красный код с фото
        Button gal = Ui.button(this, "⬆ Загрузить красный код", false);
        LinearLayout.LayoutParams gp = new LinearLayout.LayoutParams(-1, Ui.dp(this, 46));
        gp.topMargin = Ui.dp(this, 8);
        body.addView(gal, gp);
        gal.setOnClickListener(v -> {
            android.content.Intent pick = new android.content.Intent(android.content.Intent.ACTION_OPEN_DOCUMENT);
            pick.addCategory(android.content.Intent.CATEGORY_OPENABLE);
            pick.setType("image/*");
            // Request code 42 is the one onActivityResult waits for. The catch covers a device
            // where no activity can handle the picker intent.
            try { startActivityForResult(pick, 42); }
            catch (Throwable t) { say("Не открылся выбор фото"); }
        });

        Button back = Ui.button(this, "◁ Назад", false);
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(-1, Ui.dp(this, 48));
        bp.topMargin = Ui.dp(this, 14);
        body.addView(back, bp);
        back.setOnClickListener(v -> finish());

        ScrollView sc = new ScrollView(this);
        sc.addView(body);
        // Weight 1 gives the scroll view all the height left below the preview.
        root.addView(sc, new LinearLayout.LayoutParams(-1, -1, 1));
        setContentView(root);
    }

    /** Визирная рамка с уголками, чтобы нацелиться на код. */
    private View crosshair() {
        final Paint pLine = new Paint();
        pLine.setColor(Ui.CREAM);
        pLine.setStyle(Paint.Style.FILL);
        final Paint pRe = new Paint();
        pRe.setColor(Ui.CREAM);
        pRe.setAlpha(90);
        pRe.setStyle(Paint.Style.STROKE);
        pRe.setStrokeWidth(Ui.dp(this, 1));
        // Draws a faint full outline inset by m, then two filled bars per corner, each arm long
        // and t thick. arm is the larger of Ui.dp(40) and 14% of the shorter side: in a 1000x800
        // view where Ui.dp(40) is 100, 800*0.14 = 112, so arm = 112.
        return new View(this) {
            @Override protected void onDraw(Canvas c) {
                int w = getWidth(), h = getHeight();
                // Before layout the size is zero, so nothing is drawn.
                if (w <= 0 || h <= 0) return;
                int m = Ui.dp(ScannerActivity.this, 6);
                int arm = Math.max(Ui.dp(ScannerActivity.this, 40), (int)(Math.min(w, h) * 0.14f));
                int t = Ui.dp(ScannerActivity.this, 5);
                c.drawRect(m, m, w - m, h - m, pRe);
                // четыре угловых уголка
                c.drawRect(m, m, m + arm, m + t, pLine);     c.drawRect(m, m, m + t, m + arm, pLine);
                c.drawRect(w - m - arm, m, w - m, m + t, pLine); c.drawRect(w - m - t, m, w - m, m + arm, pLine);
                c.drawRect(m, h - m - t, m + arm, h - m, pLine); c.drawRect(m, h - m - arm, m + t, h - m, pLine);
                c.drawRect(w - m - arm, h - m - t, w - m, h - m, pLine); c.drawRect(w - m - t, h - m - arm, w - m, h - m, pLine);
            }
        };
    }

    /**
     * Worker threads and camera callbacks call this, so the text update is posted to the UI
     * thread.
     */
    private void say(String s) { runOnUiThread(() -> status.setText(s)); }

    // ===== камера =====

    @Override public void surfaceCreated(SurfaceHolder holder) {
        // On first launch the surface appears before the permission exists. The camera is then
        // opened from onRequestPermissionsResult instead.
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            say("Нужно разрешение на камеру");
            requestPermissions(new String[]{Manifest.permission.CAMERA}, REQ_CAMERA);
            return;
        }
        open();
    }
    /**
     * Surface size changes do not reconfigure the camera; the preview size is fixed in open().
     */
    @Override public void surfaceChanged(SurfaceHolder holder, int f, int w, int h) { }
    /**
     * The preview is bound to this holder, so the camera is released when the surface goes away.
     */
    @Override public void surfaceDestroyed(SurfaceHolder holder) { close(); }

    @SuppressWarnings("deprecation")
    @Override public void onRequestPermissionsResult(int code, String[] perms, int[] res) {
        if (code != REQ_CAMERA) return;
        // Only one permission is requested, so only the first result is checked.
        if (res.length > 0 && res[0] == PackageManager.PERMISSION_GRANTED) open();
        else say("Без разрешения камера не откроется");
    }

    @SuppressWarnings("deprecation")
    private void open() {
        // surfaceCreated, the permission result and onResume can each reach open(), and this guard
        // keeps it to one camera.
        if (camera != null) return;   // уже открыта — например, onResume сразу после выдачи разрешения
        try { camera = Camera.open(); } catch (Throwable t) {
            camera = null; say("Камера занята — закройте другое приложение"); return;
        }
        try {
            Camera.Parameters p = camera.getParameters();
            // непрерывная фокусировка, иначе обычный автофокус
            java.util.List<String> fm = p.getSupportedFocusModes();
            // Prefers continuous focus, falls back to auto focus, and otherwise keeps the driver's
            // default mode.
            if (fm != null && fm.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
                p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            else if (fm != null && fm.contains(Camera.Parameters.FOCUS_MODE_AUTO))
                p.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            Camera.Size best = pickSize(p);
            // A null from pickSize leaves the driver's default preview size in place.
            if (best != null) p.setPreviewSize(best.width, best.height);
            p.setPreviewFormat(ImageFormat.NV21);
            camera.setParameters(p);
            // The size is read back from the camera because camW/camH must describe the buffers
            // actually delivered to onFrame.
            Camera.Size ps = camera.getParameters().getPreviewSize();
            camW = ps.width; camH = ps.height;
            camera.setPreviewDisplay(surface.getHolder());

            // ориентация — чтобы камера шла прямо, а не лежала набок
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(Camera.CameraInfo.CAMERA_FACING_BACK, info);
            int rot = getWindowManager().getDefaultDisplay().getRotation();
            // Maps display rotation 0..3 to degrees. Example, back camera with orientation 90:
            // portrait (0) gives (90-0+360)%360 = 90, and landscape (1) gives 0.
            int deg = rot == 1 ? 90 : rot == 2 ? 180 : rot == 3 ? 270 : 0;
            // The front camera adds the display angle instead of subtracting it. Its display
            // orientation below is additionally mirrored as (360 - x) % 360.
            rotation = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
                    ? (info.orientation + deg) % 360
                    : (info.orientation - deg + 360) % 360;
            camera.setDisplayOrientation(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
                    ? (360 - (info.orientation + deg) % 360) % 360
                    : (info.orientation - deg + 360) % 360);
            // рамку подгоняем под реальные пропорции камеры
            fitWindowToCamera();

            // Cleared before the callback is attached so the first frames are decoded, since
            // close() may have left it true.
            stopped = false;
            camera.setPreviewCallback((data, cam) -> onFrame(data));
            camera.startPreview();
            say("Наведите на красный код");
        } catch (Throwable t) {
            // Releases a camera that opened but failed during setup, so a later open() can retry.
            close();
            say("Камера не открылась: " + t.getClass().getSimpleName());
        }
    }

    /** Растягиваем рамку предпросмотра под пропорцию кадра камеры. */
    private void fitWindowToCamera() {
        // Does nothing until open() has stored a preview size.
        if (viewBox == null || camW <= 0 || camH <= 0) return;
        // после поворота кадра с учётом ориентации: ландшафтный сенсор на портретном экране —
        // буфер повёрнут на 90°, его ширина становится высотой на экране
        boolean swap = rotation == 90 || rotation == 270;
        final float bufW = swap ? camH : camW, bufH = swap ? camW : camH; // «ширина» буфера на экране
        // Posted so the frame's width is measured before the height is computed.
        viewBox.post(() -> {
            int w = viewBox.getWidth();
            if (w <= 0) return;
            // Example: a 1280x960 preview at rotation 90 gives bufW 960 and bufH 1280. A 1080-wide
            // box gives 1080*1280/960 = 1440, which a 2400 px screen caps at 1344.
            int target = Math.round(w * bufH / bufW);
            int maxH = (int)(getResources().getDisplayMetrics().heightPixels * 0.56f);
            if (target > maxH) target = maxH; // не выше 56% высоты экрана
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) viewBox.getLayoutParams();
            // Re-layout happens only when the height really changes.
            if (lp.height != target) { lp.height = target; viewBox.setLayoutParams(lp); }
        });
    }

    /** Самое крупное превью 4:3 не длиннее 1280 px, иначе самое крупное из не длиннее 1280 px. */
    @SuppressWarnings("deprecation")
    private Camera.Size pickSize(Camera.Parameters p) {
        Camera.Size bestSmall = null, best43 = null;
        if (p.getSupportedPreviewSizes() == null) return null;
        for (Camera.Size s : p.getSupportedPreviewSizes()) {
            int longSide = Math.max(s.width, s.height), shortSide = Math.min(s.width, s.height); // длинная/короткая сторона
            // Also rejects a zero side, which would otherwise divide by zero in the ratio test.
            if (longSide > 1280 || shortSide <= 0) continue; // больше 1280 на длинной — пропускаем
            // Ratio within 0.05 of 4:3: 1280x960 (1.333) passes, 1280x720 (1.778) does not. Sizes
            // are ranked by pixel area.
            if (Math.abs((double) longSide / shortSide - 4.0 / 3.0) < 0.05)
                if (best43 == null || s.width * s.height > best43.width * best43.height) best43 = s;
            if (bestSmall == null || s.width * s.height > bestSmall.width * bestSmall.height) bestSmall = s;
        }
        // Returns null when no supported size has a long side of 1280 or less.
        return best43 != null ? best43 : bestSmall;
    }

    private void onFrame(byte[] data) {
        // Drops the frame if a decode is running, scanning is paused or no buffer was delivered.
        if (busy || stopped || data == null) return;
        busy = true;
        final boolean secret = wantSecret;
        // Width, height and rotation are copied so a reopened camera cannot change them
        // mid-decode.
        final int w = camW, h = camH, rot = rotation;
        new Thread(() -> {
            try {
                // сначала с выбранным порядком разбора, при неудаче — с обратным
                QrScan.Result r = QrScan.decodeNv21(data, w, h, rot, secret);
                // First try: the current rotation, in the chosen order and then the reverse order.
                if (!r.ok()) r = QrScan.decodeNv21(data, w, h, rot, !secret);
                // не вышло — пробуем остальные повороты кадра
                for (int rr : new int[]{0, 90, 180, 270}) {
                    if (r.ok()) break;
                    // Normalizes rot into 0..359 so the already-tried angle is skipped.
                    if (rr != ((rot % 360) + 360) % 360) {
                        r = QrScan.decodeNv21(data, w, h, rr, secret);
                        if (!r.ok()) r = QrScan.decodeNv21(data, w, h, rr, !secret);
                    }
                }
                final QrScan.Result fr = r;
                if (fr.ok()) {
                    // Set on the worker thread before posting, so frames arriving before
                    // showResult runs are already dropped.
                    stopped = true;
                    runOnUiThread(() -> showResult(fr));
                }
            } catch (Throwable ignored) { }
            // Reached on every path because the catch swallows all errors. A decoder failure just
            // counts as no match.
            busy = false;
        }).start();
    }

    /** Выбрали фото — достаём из него красный код. */
    @Override protected void onActivityResult(int req, int res, android.content.Intent data) {
        super.onActivityResult(req, res, data);
        // 42 is the request code used by the photo picker button.
        if (req != 42) return;
        if (res != android.app.Activity.RESULT_OK || data == null || data.getData() == null) {
            say("Фото не выбрали"); return;
        }
        android.net.Uri uri = data.getData();
        final boolean secret = wantSecret;
        say("Разбираем фото…");
        new Thread(() -> {
            QrScan.Result r = null;
            // Any failure, such as an unreadable URI or running out of memory, becomes null and
            // the "no code visible" message.
            try { r = decodeBitmapUri(uri, secret); } catch (Throwable th) { r = null; }
            final QrScan.Result fr = r;
            runOnUiThread(() -> {
                // Setting stopped also pauses live scanning while the result is shown.
                if (fr != null && fr.ok()) { stopped = true; showResult(fr); }
                else say("Красного кода на фото не видно");
            });
        }).start();
    }

    /** Чужое фото бывает огромным — в память грузим с прореживанием (inSampleSize). */
    private QrScan.Result decodeBitmapUri(android.net.Uri uri, boolean secret) throws Exception {
        android.graphics.BitmapFactory.Options probe = new android.graphics.BitmapFactory.Options();
        // The first pass reads only the dimensions, without allocating pixels.
        probe.inJustDecodeBounds = true;
        java.io.InputStream in = getContentResolver().openInputStream(uri);
        android.graphics.BitmapFactory.decodeStream(in, null, probe);
        if (in != null) in.close();
        if (probe.outWidth <= 0 || probe.outHeight <= 0) return null;
        int sample = 1, big = Math.max(probe.outWidth, probe.outHeight);
        while (big / (sample * 2) >= 1280) sample *= 2; // длинная сторона остаётся не меньше 1280 px
        android.graphics.BitmapFactory.Options load = new android.graphics.BitmapFactory.Options();
        load.inSampleSize = sample;
        in = getContentResolver().openInputStream(uri);
        android.graphics.Bitmap bmp = android.graphics.BitmapFactory.decodeStream(in, null, load);
        if (in != null) in.close();
        if (bmp == null) return null;
        int bw = bmp.getWidth(), bh = bmp.getHeight();
        // Copies the pixels out so the bitmap can be recycled before the gray conversion.
        int[] px = new int[bw * bh];
        bmp.getPixels(px, 0, bw, 0, 0, bw, bh);
        bmp.recycle();
        byte[] gray = new byte[bw * bh];
        for (int i = 0; i < px.length; i++) {
            int c = px[i];
            // The weights sum to 256, so the shift yields luma in 0..255. For white, 255*256 >> 8
            // = 255.
            int l = (77 * ((c >> 16) & 0xff) + 150 * ((c >> 8) & 0xff) + 29 * (c & 0xff)) >> 8;
            gray[i] = (byte) l;
        }
        // Photos are tried with both parse orders but no extra rotations.
        QrScan.Result r = QrScan.decode(gray, bw, bh, secret);
        if (r == null || !r.ok()) r = QrScan.decode(gray, bw, bh, !secret);
        return r;
    }

    private void showResult(QrScan.Result r) {
        say("Прочитано · версия " + r.version + " · " + r.data.length + " байт");
        byte[] d = r.data;
        String kind, body;
        // The length must exceed 4 so there is at least one byte after the header.
        if (d.length > 4 && d[0] == 'K' && d[1] == 'Z' && d[2] == '1' && d[3] == '|') {
            // после шапки «KZ1|» идёт сжатый (zlib) текст
            kind = "Письмо";
            try {
                // InflaterInputStream expects zlib-wrapped data. If inflating fails, the
                // compressed size is shown instead.
                java.io.ByteArrayInputStream bin = new java.io.ByteArrayInputStream(d, 4, d.length - 4);
                java.util.zip.InflaterInputStream z = new java.util.zip.InflaterInputStream(bin);
                java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                int n;
                while ((n = z.read(buf)) > 0) bos.write(buf, 0, n);
                body = new String(bos.toByteArray(), "UTF-8");
            } catch (Throwable t) { kind = "Письмо (не разжалось)"; body = (d.length - 4) + " байт"; }
        } else {
            // Bytes that are not valid UTF-8 become replacement characters rather than an error.
            String txt = new String(d, java.nio.charset.Charset.forName("UTF-8"));
            if (txt.startsWith("CK1;")) {
                // красный код со сроком: «CK1;содержимое;время окончания в мс»
                String[] p = txt.split(";", 3);
                kind = "Красный код";
                if (p.length >= 3) {
                    try {
                        long end = Long.parseLong(p[2].trim());
                        long left = end - System.currentTimeMillis();
                        if (left > 0) {
                            // Whole hours if at least one, otherwise minutes. 5,400,000 ms shows 1
                            // Ч, 1,800,000 shows 30 МИН, and under a minute shows 0 МИН.
                            String when = left / 3_600_000 > 0
                                    ? (left / 3_600_000) + " Ч" : (left / 60_000) + " МИН";
                            kind = "КРАСНЫЙ КОД · ЖИВЁТ ЕЩЁ " + when;
                            body = p[1];
                        } else {
                            body = "Срок вышел — содержимое скрыто. Попроси новый.";
                            kind = "КРАСНЫЙ КОД · ИСТЁК";
                        }
                    } catch (Throwable t) { body = p[1]; }
                } else body = txt;
            } else if (txt.matches("(?s)^[кKkК][оOoО][мMmМ]-?\\d*\\|.*")) {
                // визитка «код|имя»
                String[] p = txt.split("\\|", 2);
                kind = "🧑 Товарищ: " + (p.length > 1 ? p[1] : "?");
                body = p[0] + "\nПокажи свой код ему — и вы в книжках друг у друга.";
            } else {
                kind = "Красный код";
                body = txt;
            }
        }
        // Cleared first so repeated scans do not stack old headers and buttons.
        resultBox.removeAllViews();
        TextView head = Ui.text(this, kind, Ui.CREAM, 14);
        head.setTypeface(null, android.graphics.Typeface.BOLD);
        resultBox.addView(head);
        resultBox.addView(Ui.divider(this));
        TextView tv = Ui.text(this, body, Ui.INK, 13);
        resultBox.addView(tv);
        result = tv;
        resultBox.setVisibility(android.view.View.VISIBLE);
        // переход в книжку товарищей
        Button toBook = Ui.button(this, "📖 Открыть книжку товарищей", true);
        LinearLayout.LayoutParams tb = new LinearLayout.LayoutParams(-1, Ui.dp(this, 46));
        tb.topMargin = Ui.dp(this, 10);
        resultBox.addView(toBook, tb);
        toBook.setOnClickListener(v -> {
            android.content.Intent it = new android.content.Intent(this, HomeActivity.class);
            // REORDER_TO_FRONT reuses an existing HomeActivity in the task instead of stacking a
            // new one.
            it.addFlags(android.content.Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(it);
            finish();
        });
        Button again = Ui.button(this, "Сканировать ещё", false);
        LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(-1, Ui.dp(this, 44));
        ap.topMargin = Ui.dp(this, 10);
        resultBox.addView(again, ap);
        // The camera kept running while the result was shown, so clearing stopped is enough to
        // resume decoding frames.
        again.setOnClickListener(v -> {
            resultBox.setVisibility(android.view.View.GONE);
            stopped = false;
            say("Наведите на красный код");
        });
    }

    @SuppressWarnings("deprecation")
    private void close() {
        // Set first so a frame callback that is still running ignores new data.
        stopped = true;
        if (camera != null) {
            // Errors during teardown are ignored. camera is nulled either way, so open() can start
            // again.
            try { camera.setPreviewCallback(null); camera.stopPreview(); camera.release(); }
            catch (Throwable ignored) { }
            camera = null;
        }
    }

    /**
     * Releasing on pause frees the camera for other apps. onResume or surfaceCreated reopens it.
     */
    @Override protected void onPause() { super.onPause(); close(); }
    @Override protected void onResume() {
        super.onResume();
        // Reopens only if the surface is still valid and permission is held. Otherwise
        // surfaceCreated handles it once the surface exists.
        if (surface != null && surface.getHolder().getSurface() != null
                && surface.getHolder().getSurface().isValid()
                && checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
            open();
    }
}
