package ru.ixdalor.kommunizm;

import android.app.Activity;
import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;

/**
 * Удержание аудиовыхода во время прямого звонка: громкая связь или разговорный динамик
 * по выбору пользователя. enforce() вызывается периодически и возвращает роутинг к желаемому.
 */
public class CallAudio {

    /** Выбор пользователя: true — громкая связь, false — разговорный динамик. */
    static volatile boolean userWantsSpeaker = false;

    /** Переключатель громкой связи: запоминаем выбор и сразу применяем его. */
    static void speaker(Activity ctx, boolean on){
        // Store the choice first so the next guard tick keeps it, then apply it at once.
        userWantsSpeaker = on; enforce(ctx);
    }

    /** Привести режим, громкую связь и (API 31+) устройство связи к выбору пользователя. */
    static void enforce(Activity ctx){
        try {
            AudioManager am = (AudioManager)ctx.getSystemService(Context.AUDIO_SERVICE);
            // Read the volatile once so every branch below acts on the same choice.
            final boolean want = userWantsSpeaker;
            if (want) { am.setMode(AudioManager.MODE_IN_COMMUNICATION); am.setSpeakerphoneOn(true); am.setSpeakerphoneOn(true); }
            else      { if (am.getMode()!=AudioManager.MODE_IN_COMMUNICATION) am.setMode(AudioManager.MODE_IN_COMMUNICATION); if (am.isSpeakerphoneOn()) am.setSpeakerphoneOn(false); }
            // на Android 12+ дополнительно выбираем устройство связи по типу
            if (Build.VERSION.SDK_INT >= 31){
                int wantType = want ? AudioDeviceInfo.TYPE_BUILTIN_SPEAKER : AudioDeviceInfo.TYPE_BUILTIN_EARPIECE;
                AudioDeviceInfo cur = am.getCommunicationDevice();
                // Switch only when the device differs. If no device of that type is available,
                // nothing changes.
                if (cur == null || cur.getType() != wantType)
                    for (AudioDeviceInfo d : am.getAvailableCommunicationDevices())
                        if (d.getType() == wantType){ am.setCommunicationDevice(d); break; }
            }
        } catch (Exception ignored) {}
    }

    /** Сбросить выбор и вернуть аудио в обычный режим после звонка. */
    static void restore(Activity ctx){
        userWantsSpeaker = false;
        try {
            AudioManager am = (AudioManager)ctx.getSystemService(Context.AUDIO_SERVICE);
            if (Build.VERSION.SDK_INT >= 31){
                // A separate catch keeps a failure here from skipping the speaker and mode reset
                // below.
                try { am.clearCommunicationDevice(); } catch (Exception ignored) {}
            }
            am.setSpeakerphoneOn(false);
            am.setMode(AudioManager.MODE_NORMAL);
        } catch (Exception ignored) {}
    }
}
