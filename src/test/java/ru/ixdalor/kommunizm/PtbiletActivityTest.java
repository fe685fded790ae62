/*
 * Checks PtbiletActivity, the card screen, in four steps. It loads the account from the test hub,
 * lets the year of birth and the city be edited through dialogs, and takes a portrait from a
 * picker through a preview dialog that can turn it. The confirmed portrait becomes a 400x500
 * bitmap, is sent to the hub as base64 JPEG and is kept in the preferences. When the hub does not
 * answer, a toast says the photo was not put in. Posted work is run with
 * ShadowLooper.idleMainLooper, and hub results are awaited with Tap.until.
 */
package ru.ixdalor.kommunizm;

import android.widget.EditText;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PtbiletActivityTest {
    Context ctx;
    SharedPreferences sp;

    @Before public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        sp = ctx.getSharedPreferences("kommunizm", Context.MODE_PRIVATE);
    }

    /**
     * Returns the bitmap an ImageView shows, or null when it has no drawable; any drawable it does
     * have is cast to BitmapDrawable.
     */
    static Bitmap shown(ImageView iv) { return iv.getDrawable() == null ? null : ((BitmapDrawable) iv.getDrawable()).getBitmap(); }

    /**
     * Opens a field's edit dialog by its button, fills the text field whose hint contains
     * "например", confirms, and runs the main looper so the save starts.
     */
    void edit(PtbiletActivity a, String button, String value) {
        Screen.click(a, button);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) Tap.find(d.getWindow().getDecorView(), "например")).setText(value);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test public void cardEditedAndPortraitPutIn() throws Exception {
        String[] me = Screen.join("Павел");
        PtbiletActivity a = Robolectric.buildActivity(PtbiletActivity.class).setup().get();
        // The card fills in asynchronously, so the test waits for the join date the test hub
        // recorded for this account.
        Tap.until(() -> Screen.text(a).contains("Принят в партию: " + Screen.peek(Screen.account(me[0]), "joined")));
        String t = Screen.text(a);
        // The card number is the account code without its first three characters, e.g. kom0001
        // shows as № 0001.
        assertTrue(t, t.contains("№ " + me[0].substring(3)));
        assertTrue(t, t.contains("Тов. " + sp.getString("name", "")));
        assertTrue(t, t.contains("Ступень: Товарищ\nМесто принятия: —"));
        assertTrue(t, t.contains("Год рождения: —"));
        assertEquals("Товарищ", sp.getString("stupen", ""));

        edit(a, "✏ Год рожд.", "1961");
        Tap.until(() -> Screen.text(a).contains("Год рождения: 1961"));
        edit(a, "✏ Город", "Ленинград");
        Tap.until(() -> Screen.text(a).contains("Место принятия: Ленинград"));

        Screen.click(a, "📷 Фото");
        // The photo button opens a chooser that wraps an ACTION_GET_CONTENT request for any image
        // type.
        Intent pick = shadowOf(a).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, pick.getAction());
        Intent inner = pick.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, inner.getAction());
        assertEquals("image/*", inner.getType());

        int[] px = new int[300 * 200];
        // Builds a 300x200 image with a red left half and a blue right half, so the turn and the
        // drawing can be traced in the result.
        for (int i = 0; i < px.length; i++) px[i] = i % 300 < 150 ? 0xFFD0202A : 0xFF2040C0;
        File f = new File(ctx.getCacheDir(), "face.png");
        try (FileOutputStream o = new FileOutputStream(f)) {
            Bitmap.createBitmap(px, 300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        shadowOf(a).receiveResult(pick, android.app.Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ImageView preview = Screen.image(shadowOf(d).getView());
        // The preview is scaled to 550 pixels high: 300 * 550 / 200 = 825 wide.
        assertEquals(825, shown(preview).getWidth());                 // 300x200 shown 550 high
        Tap.click(shadowOf(d).getView(), "↻ вправо");
        // After a quarter turn right the image is 200x300, so 200 * 550 / 300 = 366.67, truncated
        // to 366.
        assertEquals(366, shown(preview).getWidth());                 // turned: 200x300
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Whatever the source size, the card's photo is a 400x500 bitmap.
        Bitmap doc = shown(a.photoView);
        assertEquals(400, doc.getWidth());
        assertEquals(500, doc.getHeight());
        // Robolectric records canvas calls as text rather than pixels. Here the record shows the
        // 90 degree turn, a color-matrix filter, and the picture drawn 380x480 at a 10-pixel inset
        // inside 400x500.
        String how = shadowOf(doc).getDescription();                  // Robolectric's record of the drawing
        assertTrue(how, how.contains("rotate 90.0") && how.contains("ColorMatrixColorFilter")
                && how.contains("at (10.0,10.0) with height=480.0 and width=380.0"));
        // Once the hub accepts the photo, a toast confirms it and the card's bitmap is replaced by
        // another object.
        Tap.until(() -> "Фото в деле ✓".equals(ShadowToast.getTextOfLatestToast()) && shown(a.photoView) != doc);
        String b64 = (String) Screen.peek(Screen.account(me[0]), "photo");
        assertEquals(b64, sp.getString("photo_b64", ""));
        // The value sent is base64 without line breaks, and it decodes to bytes starting FF D8,
        // the JPEG start marker.
        byte[] jpeg = android.util.Base64.decode(b64, android.util.Base64.NO_WRAP);
        assertEquals(0xFF, jpeg[0] & 0xFF);
        assertEquals(0xD8, jpeg[1] & 0xFF);
        assertEquals(400, shown(a.photoView).getWidth());
        assertEquals(500, shown(a.photoView).getHeight());

        // with the hub out of reach the photo is not put in, and the card says so
        System.setProperty("kommunizm.hub", "http://127.0.0.1:9");
        // Nothing is expected to answer on loopback port 9, so this time the same file, confirmed
        // again, fails to upload.
        shadowOf(a).receiveResult(pick, android.app.Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Tap.until(() -> "Фото не вложено: пульт не отвечает".equals(ShadowToast.getTextOfLatestToast()));
        // TestHub.start restores the hub address for later tests.
        TestHub.start();
    }
}
