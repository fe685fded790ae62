/*
 * Exercises ScannerActivity's two inputs: an image picked as a document and a camera preview
 * frame. qr() draws a QrMake.encodeMatrix code into ARGB pixels. pick() saves those pixels as a
 * PNG, hands the file back as the picker's result and waits for the result box. The first test
 * reads a contact code, a timed red code before and after its deadline, a compressed letter, and
 * codes turned in place, which are read by QrScan directly. The second test injects a live
 * surface, grants camera permission and pushes one NV21 frame through the preview callback.
 */
package ru.ixdalor.kommunizm;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.net.Uri;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScannerActivityTest {

    /** The QR of text as pixels, 4 per module, on a white square of side w (the code in its middle). */
    static int[] qr(String text, int w) {
        boolean[][] m = QrMake.encodeMatrix(text);
        // off centers the code: a version 2 code of 25 modules at 4 pixels takes 100 pixels, so in
        // a 200-pixel square off = 50.
        int k = 4, off = (w - m.length * k) / 2;
        int[] px = new int[w * w];
        Arrays.fill(px, 0xFFFFFFFF);
        for (int y = 0; y < m.length * k; y++) for (int x = 0; x < m.length * k; x++)
            if (m[y / k][x / k]) px[(y + off) * w + x + off] = 0xFF000000;
        return px;
    }

    /** A letter whose zlib form reads as UTF-8 text, since QrMake carries text: found by counting. */
    static String[] kz1() throws Exception {
        // Tries "Bratu 0", "Bratu 1" and so on until a level-2 deflate of one of them decodes as
        // UTF-8. The strict decoder throws on any invalid sequence, which moves the loop on to the
        // next number.
        for (int i = 0; i < 10000; i++) {
            String letter = "Bratu " + i;
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            try (DeflaterOutputStream z = new DeflaterOutputStream(bo, new Deflater(2))) { z.write(letter.getBytes(StandardCharsets.UTF_8)); }
            try {
                // The payload is the KZ1| prefix followed by the compressed bytes read as text;
                // the plain letter is returned with it for the check.
                return new String[]{letter, "KZ1|" + StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bo.toByteArray()))};
            } catch (CharacterCodingException notText) { }
        }
        // fail throws, so the null return is never reached.
        fail("нет письма, годного в текст");
        return null;
    }

    /** Picks a photo of the code from the gallery; returns the result box's text. */
    static String pick(ScannerActivity a, String text) throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "code.png");
        try (FileOutputStream o = new FileOutputStream(f)) {
            Bitmap.createBitmap(qr(text, 200), 200, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        Screen.click(a, "⬆ Загрузить красный код");
        // The upload button asks for ACTION_OPEN_DOCUMENT with an image type.
        Intent it = shadowOf(a).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, it.getAction());
        assertEquals("image/*", it.getType());
        shadowOf(a).receiveResult(it, android.app.Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        // Takes the request off the queue, so the next pick() peeks at its own request.
        shadowOf(a).getNextStartedActivityForResult();
        Tap.until(() -> Screen.text(a).contains("Прочитано · версия"));
        return Screen.text(a);
    }

    @Test public void galleryPhotosShowCardRedCodeAndLetter() throws Exception {
        ScannerActivity a = Robolectric.buildActivity(ScannerActivity.class).setup().get();
        String t = pick(a, "kom0001|Имя");
        // 14 bytes: 8 ASCII bytes for "kom0001|" plus 6 UTF-8 bytes for the three Cyrillic
        // letters.
        assertTrue(t, t.contains("Прочитано · версия 2 · 14 байт\n"));
        assertTrue(t, t.contains("🧑 Товарищ: Имя\nkom0001\nПокажи свой код ему — и вы в книжках друг у друга."));

        long now = System.currentTimeMillis();
        // The deadline is a millisecond timestamp two hours and one minute ahead, shown as 2 hours
        // left.
        t = pick(a, "CK1;Явка у клуба;" + (now + 2 * 3_600_000 + 60_000));
        assertTrue(t, t.contains("КРАСНЫЙ КОД · ЖИВЁТ ЕЩЁ 2 Ч\nЯвка у клуба\n"));
        // With the deadline a second past, the content is hidden and a new code is asked for.
        t = pick(a, "CK1;Явка у клуба;" + (now - 1000));
        assertTrue(t, t.contains("КРАСНЫЙ КОД · ИСТЁК\nСрок вышел — содержимое скрыто. Попроси новый.\n"));
        assertFalse(t, t.contains("Явка"));

        String[] kz = kz1();
        t = pick(a, kz[1]);
        assertTrue(t, t.contains("Письмо\n" + kz[0] + "\n"));

        int[] p = qr("kom0001|Имя", 200);                 // photographed upside down, and turned a quarter left
        byte[] up = new byte[200 * 200], left = new byte[200 * 200];
        for (int i = 0; i < up.length; i++) {
            up[i] = (byte) p[199 * 200 + 199 - i];         // low byte: 0 black, 255 white
            // left maps row r = i / 200 and column c = i % 200 to source pixel (row c, column 199
            // - r), which is a quarter turn.
            left[i] = (byte) p[i % 200 * 200 + 199 - i / 200];
        }
        for (byte[] turned : new byte[][]{up, left}) {
            // These arrays go straight to QrScan.decode as 200x200 luma, bypassing the activity.
            QrScan.Result r = QrScan.decode(turned, 200, 200, false);
            assertTrue(r.error, r.ok());
            assertEquals("kom0001|Имя", new String(r.data, StandardCharsets.UTF_8));
        }
    }

    @Test public void cameraFrameDecodes() throws Exception {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        // A back camera mounted at 90 degrees is registered before the activity looks for cameras.
        ShadowCamera.addCameraInfo(0, back);
        ActivityController<ScannerActivity> ac = Robolectric.buildActivity(ScannerActivity.class).setup();
        ScannerActivity a = ac.get();
        Surface live = new Surface(new SurfaceTexture(0));   // Robolectric's holder has no surface; a shown one has
        SurfaceView sv = new SurfaceView(a) {
            final SurfaceHolder h = new ShadowSurfaceView.FakeSurfaceHolder() { @Override public Surface getSurface() { return live; } };
            @Override public SurfaceHolder getHolder() { return h; }
        };
        // The activity's private surface field is replaced by reflection with a SurfaceView whose
        // holder returns the live Surface.
        Field f = ScannerActivity.class.getDeclaredField("surface");
        f.setAccessible(true);
        f.set(a, sv);
        a.surfaceCreated(sv.getHolder());                    // first launch: the camera is asked for
        ac.pause();                                          // under the permission dialog
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Answering the permission request opens the camera; it is then read back from the
        // activity's private camera field.
        a.onRequestPermissionsResult(41, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        Camera cam = (Camera) Screen.peek(a, "camera");
        ac.resume();                                         // the camera it opened stays the one in use
        assertSame(cam, Screen.peek(a, "camera"));
        Tap.until(() -> Screen.text(a).contains("Наведите на красный код"));
        Camera.Size s = cam.getParameters().getPreviewSize();
        // The code fills a square, whose side is the preview's shorter side, in the frame's
        // top-left corner.
        int side = Math.min(s.width, s.height);
        int[] px = qr("kom0002|Вера", side);
        // An NV21 frame is a full luma plane followed by interleaved chroma at a quarter
        // resolution, so width * height * 3 / 2 bytes; 0x80 keeps the chroma neutral.
        byte[] nv21 = new byte[s.width * s.height * 3 / 2];
        Arrays.fill(nv21, (byte) 0x80);
        for (int y = 0; y < s.height; y++) for (int x = 0; x < s.width; x++)
            nv21[y * s.width + x] = (byte) (x < side && y < side && px[y * side + x] == 0xFF000000 ? 16 : 235);
        // The shadow camera passes the frame to the activity's preview callback.
        shadowOf(cam).invokePreviewCallback(nv21);
        Tap.until(() -> Screen.text(a).contains("🧑 Товарищ: Вера\nkom0002\n"));
    }
}
