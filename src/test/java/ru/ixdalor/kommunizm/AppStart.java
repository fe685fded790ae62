package ru.ixdalor.kommunizm;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start, with Robolectric as its host: launches SplashActivity as Android would,
 * follows each activity a screen starts, prints each screen's text and saves a PNG of it.
 * Run: mvn -q test -Dtest=AppStart [-Dkommunizm.hub=http://127.0.0.1:8089]
 * Without kommunizm.hub it starts the hub stand-in itself.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        if (System.getProperty("kommunizm.hub", "").isEmpty()) TestHub.start();
        System.out.println("hub: " + System.getProperty("kommunizm.hub"));
        Tap.online(org.robolectric.RuntimeEnvironment.getApplication()); // the phone's network reaches the internet
        Intent next = new Intent(Intent.ACTION_MAIN);
        Class<? extends Activity> cls = SplashActivity.class;
        File dir = new File("target/screens");
        dir.mkdirs();
        for (int step = 1; cls != null && step <= 8; step++) {
            Activity a = Robolectric.buildActivity(cls, next).setup().get();
            ShadowLooper.idleMainLooper();
            System.out.println("\n== " + step + ". " + cls.getSimpleName());
            View root = a.getWindow().getDecorView();
            StringBuilder sb = new StringBuilder();
            dump(root, sb);
            System.out.print(sb);
            if (!a.isFinishing() && root.getWidth() > 0) {
                Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                root.draw(new android.graphics.Canvas(b));
                File png = new File(dir, step + "-" + cls.getSimpleName() + ".png");
                try (FileOutputStream o = new FileOutputStream(png)) { b.compress(Bitmap.CompressFormat.PNG, 100, o); }
                System.out.println("   [png: " + png.getPath() + "]");
            }
            next = shadowOf(a).getNextStartedActivity();
            cls = null;
            if (next != null && next.getComponent() != null)
                cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        }
    }

    static void dump(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof EditText) sb.append("   [поле: ").append(((EditText) v).getHint()).append("] ").append(((EditText) v).getText()).append('\n');
        else if (v instanceof Button) sb.append("   [").append(((Button) v).getText()).append("]\n");
        else if (v instanceof TextView && ((TextView) v).getText().length() > 0) sb.append("   ").append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), sb);
    }
}
