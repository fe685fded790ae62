/*
 * Shows the user's party card as a scrollable paper panel, fills it from the hub's whois reply and
 * lets the user edit the birth year, the city and the photo. onCreate reads the code and name from
 * the "kommunizm" preferences, builds the empty card with buildPaper, then loadProfile fetches on
 * a worker thread and posts the text, the stamp and the photo back on the UI thread. Text edits go
 * editDialog → applyProfile; photos go pickPhoto → onActivityResult → showPhotoPreview →
 * makeOvalBW → uploadPhoto, with pendingPhoto holding the picture in between. Both edit paths end
 * by calling loadProfile, so the card shows what the server returns rather than a local patch.
 */
package ru.ixdalor.kommunizm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONObject;

public class PtbiletActivity extends Activity {
    /**
     * Created anew by each buildPaper call and written by loadProfile's UI callback, so they must
     * exist before that callback runs and are only touched on the UI thread.
     */
    TextView numTx, fioTx, joinedTx, cityTx, birthTx, stampTx;
    LinearLayout paper;
    ImageView photoView;
    String myCode, myName;
    /**
     * Mirrors the server's "soc" flag; true, the default also used when parsing fails, keeps the
     * stamp hidden.
     */
    boolean soc = true;
    /**
     * Request code that onActivityResult checks to tell the photo chooser's result apart from
     * others.
     */
    static final int PICK_PHOTO = 41;
    /**
     * Photo between picking and confirming: each rotation replaces it, and either dialog button
     * clears it.
     */
    Bitmap pendingPhoto = null;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Code and name default to empty strings; an empty code is still put into the request
        // URLs.
        myCode = getSharedPreferences("kommunizm", MODE_PRIVATE).getString("code", "");
        myName = getSharedPreferences("kommunizm", MODE_PRIVATE).getString("name", "");
        // Called before loadProfile starts the requests that use Net.withToken and Net.token.
        Net.loadToken(this);
        LinearLayout root = Ui.col(this);
        ScrollView sc = new ScrollView(this);
        paper = new LinearLayout(this);
        paper.setOrientation(LinearLayout.VERTICAL);
        int pad = Ui.dp(this, 18);
        paper.setPadding(pad, pad, pad, pad);
        GradientDrawable pg = new GradientDrawable();
        pg.setColor(0xFFF5E6C8); pg.setCornerRadius(Ui.dp(this, 8));
        pg.setStroke(Ui.dp(this, 3), Ui.RED);
        paper.setBackground(pg);
        sc.addView(paper);
        // Height 0 with weight 1 gives the scroll area all the height left above the button row.
        root.addView(sc, new LinearLayout.LayoutParams(-1, 0, 1f));

        LinearLayout btns = new LinearLayout(this);   // edit tools
        btns.setOrientation(LinearLayout.HORIZONTAL);
        btns.setPadding(pad, pad, pad, pad);
        Button bPhoto = Ui.button(this, "📷 Фото", false);
        Button bBirth = Ui.button(this, "✏ Год рожд.", false);
        Button bCity = Ui.button(this, "✏ Город", false);
        // Width 0 and weight 1 make the three buttons share the row equally; the same params
        // object is reused for all three.
        LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(
                0, Ui.dp(this, 46), 1);
        blp.rightMargin = Ui.dp(this, 6);
        btns.addView(bPhoto, blp); btns.addView(bBirth, blp); btns.addView(bCity, blp);
        bPhoto.setOnClickListener(v -> pickPhoto());
        bBirth.setOnClickListener(v -> editDialog("Год рождения", "например, 1975", "birth_year"));
        bCity.setOnClickListener(v -> editDialog("Место принятия в партию", "например, Ленинград", "city"));
        root.addView(btns, new LinearLayout.LayoutParams(-1, -2));

        setContentView(root);
        // Must run before loadProfile, because the background callback writes into the TextViews
        // that buildPaper creates.
        buildPaper();
        loadProfile();
    }

    void buildPaper() {
        // Clearing first lets the card be rebuilt without duplicating views; field() appends in
        // call order, which fixes the vertical order below.
        paper.removeAllViews();
        TextView star = Ui.text(this, "★", Ui.RED, 30);
        star.setGravity(Gravity.CENTER); paper.addView(star);
        TextView title = Ui.text(this, "ПАРТБИЛЕТ", 0xFF7A141B, 24);
        title.setGravity(Gravity.CENTER);
        title.setTypeface(null, Typeface.BOLD);
        title.setLetterSpacing(0.2f);
        paper.addView(title);
        numTx = Ui.text(this, "№ —", 0xFF7A141B, 14);
        numTx.setGravity(Gravity.CENTER); paper.addView(numTx);
        View line = new View(this); line.setBackgroundColor(0xFF7A141B);
        paper.addView(line, new LinearLayout.LayoutParams(-1, Ui.dp(this, 1)));
        photoView = new ImageView(this);
        LinearLayout.LayoutParams plp = new LinearLayout.LayoutParams(
                Ui.dp(this, 120), Ui.dp(this, 150));
        plp.gravity = Gravity.CENTER_HORIZONTAL; plp.topMargin = Ui.dp(this, 14);
        photoView.setLayoutParams(plp);
        photoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        paper.addView(photoView);
        TextView noPhoto = Ui.text(this, "фото не вложено\n(📷 внизу)", 0xFF8A7F63, 11);
        noPhoto.setGravity(Gravity.CENTER);
        paper.addView(noPhoto);
        // The stored name is a placeholder until the server sends a non-empty one.
        fioTx = field("Тов. " + (myName == null ? "" : myName), 19, true);
        joinedTx = field("Принят в партию: —", 13, false);
        cityTx = field("Место принятия: —", 13, false);
        birthTx = field("Год рождения: —", 13, false);
        // "sympathizer" stamp, shown when soc is false
        stampTx = Ui.text(this, "СОЧУВСТВУЮЩИЙ", 0xFFB41921, 20);
        stampTx.setTypeface(null, Typeface.BOLD);
        stampTx.setLetterSpacing(0.1f); stampTx.setGravity(Gravity.CENTER);
        GradientDrawable sg = new GradientDrawable();
        sg.setColor(0x00FFFFFF); sg.setStroke(Ui.dp(this, 2), 0xFFB41921);
        stampTx.setBackground(sg);
        stampTx.setPadding(Ui.dp(this, 10), Ui.dp(this, 6), Ui.dp(this, 10), Ui.dp(this, 6));
        stampTx.setRotation(-12f); stampTx.setAlpha(0.85f);
        // Stays hidden until loadProfile applies the server's soc value.
        stampTx.setVisibility(View.GONE);
        LinearLayout sWrap = new LinearLayout(this);
        sWrap.setGravity(Gravity.CENTER);
        sWrap.setPadding(0, Ui.dp(this, 10), 0, 0);
        sWrap.addView(stampTx);
        paper.addView(sWrap);
    }

    /**
     * Appends a styled line to paper and returns it so the caller can keep it for later updates;
     * bold lines are centred with more space above.
     */
    TextView field(String text, float size, boolean bold) {
        TextView t = Ui.text(this, text, 0xFF3B2F1E, size);
        if (bold) { t.setTypeface(null, Typeface.BOLD); t.setGravity(Gravity.CENTER);
            t.setPadding(0, Ui.dp(this, 12), 0, Ui.dp(this, 2)); }
        else t.setPadding(0, Ui.dp(this, 6), 0, 0);
        paper.addView(t); return t;
    }

    /**
     * Runs both requests off the UI thread, then applies every result in one runOnUiThread block;
     * it can run many times, since edits and uploads call it again.
     */
    void loadProfile() {
        new Thread(() -> {
            String resp = Net.getUrl(Net.withToken("https://party-hub.example/hub/whois?code=" + myCode));
            String name = null, joined = null, city = null, birth = null, photo = null;
              String stup = ""; boolean srvSoc = true, hasPhoto = false;
            try {
                // A null response is parsed as "{}", giving empty strings, soc true and no photo;
                // a parse error instead leaves the text values null, which the UI also shows as
                // "—".
                JSONObject o = new JSONObject(resp == null ? "{}" : resp);
                name = o.optString("name", ""); joined = o.optString("joined", "");
                city = o.optString("city", ""); birth = o.optString("birth_year", "");
                srvSoc = o.optBoolean("soc", true);
                hasPhoto = o.optBoolean("has_photo", false); stup = o.optString("stupen", "");
            } catch (Exception ignored) {}
            // The photo is fetched in a second request only when the profile says one exists.
            if (hasPhoto) {
                photo = Net.postJson("https://party-hub.example/hub/photo",
                    "{\"code\":\"" + myCode + "\",\"token\":\"" + Net.token() + "\"}");
            }
            // The lambda needs effectively final copies of the values filled in above.
            final String fname = name, fjoined = joined, fcity = city, fbirth = birth;
            final String fphoto = photo; final String fstup = stup;
            final boolean fsoc = srvSoc;
            runOnUiThread(() -> {
                // Strips a leading "kom", so "kom123" shows as "№ 123"; a code without that prefix
                // is shown unchanged.
                numTx.setText("№ " + myCode.replaceFirst("^kom", ""));
                // An empty server name keeps the name text from buildPaper.
                if (fname != null && !fname.isEmpty()) fioTx.setText("Тов. " + fname);
                joinedTx.setText("Принят в партию: " + ((fjoined == null || fjoined.isEmpty()) ? "—" : fjoined));
                // cityTx carries two lines, the rank then the city; an empty rank is shown as
                // "Товарищ".
                cityTx.setText("Ступень: " + (fstup.isEmpty() ? "Товарищ" : fstup)
                    + "\nМесто принятия: " + ((fcity == null || fcity.isEmpty()) ? "—" : fcity));
                // The rank decides attachments (MailTab.myLevel); an empty one keeps the stored rank.
                if (!fstup.isEmpty()) getSharedPreferences("kommunizm", MODE_PRIVATE).edit().putString("stupen", fstup).apply();
                birthTx.setText("Год рождения: " + ((fbirth == null || fbirth.isEmpty()) ? "—" : fbirth));
                soc = fsoc;
                // soc false shows the rotated stamp; true hides it.
                stampTx.setVisibility(fsoc ? View.GONE : View.VISIBLE);
                // The photo reply is read as JSON with a base64 "photo" string, which is cached
                // under "photo_b64" whenever it is non-empty, even if the bitmap cannot be
                // decoded.
                if (fphoto != null) {
                    try {
                        String b64 = new JSONObject(fphoto).optString("photo", "");
                        if (!b64.isEmpty()) {
                            byte[] raw = android.util.Base64.decode(b64, android.util.Base64.NO_WRAP);
                            Bitmap bm = BitmapFactory.decodeByteArray(raw, 0, raw.length);
                            if (bm != null) photoView.setImageBitmap(bm);
                            getSharedPreferences("kommunizm", MODE_PRIVATE).edit()
                                .putString("photo_b64", b64).apply();
                        }
                    } catch (Exception ignored) {}
                }
            });
        }).start();
    }

    /**
     * The field argument becomes the JSON key sent by applyProfile; the entered text is trimmed,
     * and an empty value is still sent.
     */
    void editDialog(String title, String hint, String field) {
        EditText f = new EditText(this); f.setHint(hint);
        f.setTextColor(Ui.CREAM); f.setHintTextColor(0x80E8C9A0);
        int pad = Ui.dp(this, 18);
        LinearLayout wrap = new LinearLayout(this);
        wrap.setPadding(pad, pad / 2, pad, 0); wrap.addView(f, new LinearLayout.LayoutParams(-1, -2));
        new AlertDialog.Builder(this).setTitle(title).setView(wrap)
            .setPositiveButton("Записать", (d, w) -> {
                String v = f.getText().toString().trim();
                applyProfile(field, v);
            }).setNegativeButton("Отмена", null).show();
    }

    void applyProfile(String field, String value) {
        new Thread(() -> {
            // Double quotes in the value become single quotes before JSONObject.quote, e.g. Дом
            // "Б" is sent as "Дом 'Б'".
            String body = "{\"code\":\"" + myCode + "\",\"" + field + "\":"
                + JSONObject.quote(value.replace("\"", "'")) + "}";
            Net.postJson("https://party-hub.example/hub/profile", body);
            // Reloads whatever the post returned, so the card shows the server's stored values.
            runOnUiThread(this::loadProfile);
        }).start();
    }

    // photo: pick, preview, then put it into the party card in black and white
    void pickPhoto() {
        // Any app that returns an image can answer; the result arrives in onActivityResult under
        // PICK_PHOTO.
        Intent it = new Intent(Intent.ACTION_GET_CONTENT); it.setType("image/*");
        startActivityForResult(Intent.createChooser(it, "Выбрать фото для партбилета"), PICK_PHOTO);
    }
    @Override protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // Ignores other request codes, a cancelled chooser and a result without a URI.
        if (req != PICK_PHOTO || res != RESULT_OK || data == null || data.getData() == null) return;
        try {
            // Decoding at a reduced size keeps large camera images from being loaded at full
            // resolution.
            Bitmap src = decodeScaled(data.getData(), 640);
            if (src == null) { toast("Не удалось прочитать фото"); return; }
            pendingPhoto = src; showPhotoPreview();
        } catch (Exception e) { toast("Ошибка фото: " + e.getMessage()); }
    }
    void showPhotoPreview() {
        LinearLayout box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL);
        int pad = Ui.dp(this, 18); box.setPadding(pad, pad, pad, pad);
        ImageView iv = new ImageView(this);
        LinearLayout.LayoutParams ilp = new LinearLayout.LayoutParams(Ui.dp(this, 220), Ui.dp(this, 275));
        ilp.gravity = Gravity.CENTER_HORIZONTAL; iv.setLayoutParams(ilp);
        iv.setScaleType(ImageView.ScaleType.FIT_CENTER); iv.setImageBitmap(previewOf(pendingPhoto));
        box.addView(iv);
        LinearLayout rot = new LinearLayout(this); rot.setOrientation(LinearLayout.HORIZONTAL);
        rot.setGravity(Gravity.CENTER_HORIZONTAL); rot.setPadding(0, Ui.dp(this, 12), 0, 0);
        Button left = Ui.button(this, "↺ влево", false); Button right = Ui.button(this, "↻ вправо", false);
        LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(-2, Ui.dp(this, 44));
        rlp.rightMargin = Ui.dp(this, 8); rot.addView(left, rlp); rot.addView(right, rlp);
        box.addView(rot);
        TextView hint = Ui.text(this, "Поверните как надо — потом вкладывайте", Ui.GREY, 11);
        hint.setGravity(Gravity.CENTER); hint.setPadding(0, Ui.dp(this, 8), 0, 0); box.addView(hint);
        new AlertDialog.Builder(this).setTitle("Фото в партбилет").setView(box)
            .setPositiveButton("Вложить", (d, w) -> {
                // Guards against a confirm after the photo was already cleared.
                if (pendingPhoto == null) return;
                Bitmap doc = makeOvalBW(pendingPhoto);
                // The card shows the processed photo at once, before the upload answers.
                photoView.setImageBitmap(doc); uploadPhoto(doc); pendingPhoto = null;
            })
            .setNegativeButton("Отмена", (d, w) -> pendingPhoto = null).show();
        // Listeners are set after show(); each turn makes a new bitmap and refreshes the preview
        // from it.
        left.setOnClickListener(v -> { pendingPhoto = rotateB(pendingPhoto, -90); iv.setImageBitmap(previewOf(pendingPhoto)); });
        right.setOnClickListener(v -> { pendingPhoto = rotateB(pendingPhoto, 90); iv.setImageBitmap(previewOf(pendingPhoto)); });
    }
    Bitmap previewOf(Bitmap b) {
        // Fixed height 550 with proportional width: 640x480 gives 733x550; max(1, …) keeps the
        // width positive for very tall images.
        int h = 550, w = Math.max(1, b.getWidth() * h / b.getHeight());
        return Bitmap.createScaledBitmap(b, w, h, true);
    }
    Bitmap rotateB(Bitmap b, int deg) {
        Matrix m = new Matrix(); m.postRotate(deg);
        return Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
    }
    /**
     * Two passes: the first reads only the bounds, then the power-of-two sample size grows until
     * both sides are within 2*max. With 4000x3000 and max 640 the limit is 1280, so s goes 1, 2, 4
     * and the decode is 1000x750. The stream is reopened because the first pass consumed it.
     */
    Bitmap decodeScaled(Uri uri, int max) throws Exception {
        java.io.InputStream in = getContentResolver().openInputStream(uri);
        BitmapFactory.Options o = new BitmapFactory.Options(); o.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(in, null, o); in.close();
        int s = 1;
        while (o.outWidth / s > max * 2 || o.outHeight / s > max * 2) s *= 2;
        in = getContentResolver().openInputStream(uri);
        o = new BitmapFactory.Options(); o.inSampleSize = s;
        Bitmap b = BitmapFactory.decodeStream(in, null, o); in.close();
        // EXIF rotation is applied after scaling, so it works on the smaller bitmap.
        return rotateByExif(uri, b);
    }
    Bitmap rotateByExif(Uri uri, Bitmap b) {
        try { java.io.InputStream ei = getContentResolver().openInputStream(uri);
            android.media.ExifInterface ex = new android.media.ExifInterface(ei); ei.close();
            // EXIF orientations 6, 3 and 8 map to 90, 180 and 270 degrees; any other value, or any
            // failure reading the metadata, returns the bitmap unrotated.
            int o = ex.getAttributeInt("Orientation", 1); int deg = 0;
            if (o == 6) deg = 90; else if (o == 3) deg = 180; else if (o == 8) deg = 270;
            if (deg != 0 && b != null) { Matrix m = new Matrix(); m.postRotate(deg);
                b = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true); }
        } catch (Exception ignored) {} return b;
    }
    // document-style photo: oval, black and white, framed
    Bitmap makeOvalBW(Bitmap src) {
        // Centre 4:5 crop, e.g. 1000x750 gives 600x750 at x=200, y=0.
        int cw = Math.max(1, Math.min(src.getWidth(), src.getHeight() * 4 / 5)), ch = cw * 5 / 4;
        // Centres the crop; a tall 600x1000 source gives cw=600, ch=750, x=0, y=125.
        int x = (src.getWidth() - cw) / 2, y = (src.getHeight() - ch) / 2;
        Bitmap crop = Bitmap.createBitmap(src, x, y, cw, ch);
        int W = 400, H = 500;   // 4:5 portrait
        // The crop is 4:5 already, so scaling it to 400x500 keeps its proportions.
        Bitmap scaled = Bitmap.createScaledBitmap(crop, W, H, true);
        // black and white with raised contrast
        Bitmap out = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(out); c.drawColor(0xFFF5E6C8);   // paper outside the oval
        // Saturation 0 turns the image grey; postConcat then applies the contrast matrix, which
        // scales each channel by 1.14 and subtracts 20, so 200 becomes 208, 128 about 126 and 50
        // becomes 37.
        ColorMatrix cm = new ColorMatrix(); cm.setSaturation(0f);
        ColorMatrix con = new ColorMatrix(new float[]{
            1.14f,0,0,0,-20, 0,1.14f,0,0,-20, 0,0,1.14f,0,-20, 0,0,0,1,0});
        cm.postConcat(con);
        android.graphics.Paint p = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        p.setColorFilter(new ColorMatrixColorFilter(cm));
        // portrait clipped to an oval
        float pad = 10f;
        android.graphics.Path ovalPath = new android.graphics.Path();
        ovalPath.addOval(pad, pad, W - pad, H - pad, android.graphics.Path.Direction.CW);
        // save/restore keeps the oval clip from also cutting the frame that is drawn afterwards.
        c.save(); c.clipPath(ovalPath);
        // The portrait is drawn into the rectangle inset by pad, the same bounds as the oval, so
        // paper colour shows only outside it.
        c.drawBitmap(scaled, null, new android.graphics.RectF(pad, pad, W - pad, H - pad), p);
        c.restore();
        // oval frame
        android.graphics.Paint frame = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        frame.setStyle(android.graphics.Paint.Style.STROKE); frame.setStrokeWidth(6f);
        frame.setColor(0xFF7A141B);
        // The frame traces the same oval bounds as the clip, covering its anti-aliased edge.
        c.drawOval(pad, pad, W - pad, H - pad, frame);
        return out;
    }
    void uploadPhoto(Bitmap bm) {
        toast("Фото вкладываем в партбилет…");
        new Thread(() -> {
            String err = "пульт не отвечает";
            try {
                java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
                // JPEG at quality 72; NO_WRAP keeps line breaks out of the base64 placed inside
                // the JSON string.
                bm.compress(Bitmap.CompressFormat.JPEG, 72, bos);
                String b64 = android.util.Base64.encodeToString(bos.toByteArray(), android.util.Base64.NO_WRAP);
                JSONObject o = new JSONObject(Net.postJson("https://party-hub.example/hub/profile", "{\"code\":\"" + myCode + "\",\"photo\":\"" + b64 + "\"}"));
                // ok true gives null and the success toast; otherwise the server's error text is
                // used, or the default if it has none; an exception keeps the initial "no answer"
                // message.
                err = o.optBoolean("ok") ? null : o.optString("error", "пульт не принял фото");
            } catch (Exception ignored) {}
            // Runs even when the upload failed, so the card then shows whatever the server has.
            final String ferr = err;
            runOnUiThread(() -> { loadProfile(); toast(ferr == null ? "Фото в деле ✓" : "Фото не вложено: " + ferr); });
        }).start();
    }
    /**
     * Every caller reaches this on the UI thread, directly or through runOnUiThread.
     */
    void toast(String s) { android.widget.Toast.makeText(this, s, android.widget.Toast.LENGTH_SHORT).show(); }
}
