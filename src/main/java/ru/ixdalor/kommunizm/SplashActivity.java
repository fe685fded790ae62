package ru.ixdalor.kommunizm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/** ВХОД: уже запаян → сразу лицо сотни (с засовом, если поставлен); нет → партбилет. */
public class SplashActivity extends Activity {
    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        String code = getSharedPreferences("kommunizm", 0).getString("code", "");
        // The token is loaded here, before the next screen starts, so screens that read
        // Net.token() see the stored value.
        Net.loadToken(this); // подтянуть сохранённый жетон
        Class<?> dest;
        if (code.isEmpty()) dest = LoginActivity.class;               // не запаян — в пароль
        else if (Pin.has(this) && !Pin.isUnlocked()) dest = PinActivity.class; // засов поставлен и не снят
        else dest = HomeActivity.class;                               // вошла и открыта — сразу в лицо
        Intent it = new Intent(this, dest);
        // Only the unlock path gets a mode.
        if (dest == PinActivity.class) it.putExtra("mode", "unlock");
        startActivity(it);
        // finish() keeps this screen off the back stack.
        finish();
    }
}
