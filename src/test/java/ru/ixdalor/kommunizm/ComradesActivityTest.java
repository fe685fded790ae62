/*
 * Robolectric tests of ComradesActivity, the screen of comrades' requests pending on the hub. Each
 * test joins this phone with Screen.join, seeds the hub with letters, requests and confirmations
 * through hub(), and opens the activity. Because the screen fills in asynchronously, each test
 * then polls its text with Tap.until and finally asks the hub's friends-status for the outcome.
 */
package ru.ixdalor.kommunizm;

import android.app.AlertDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ComradesActivityTest {
    static final String NONE = "Просьб нет. Если кто-то потеряет телефон — просьба появится здесь.";

    /**
     * Posts the body to the given hub path and parses the reply as a JSONObject, so a reply that
     * is not JSON fails the test at once.
     */
    static JSONObject hub(String path, String body) throws Exception {
        return new JSONObject(Net.postJson("https://hub.example" + path, body));
    }

    /**
     * setup() takes the activity through create, start and resume, so its first load from the hub
     * is already under way when the test gets it.
     */
    ComradesActivity open() { return Robolectric.buildActivity(ComradesActivity.class).setup().get(); }

    @Test public void comradesRequestIsConfirmed() throws Exception {
        // Both arrays are read below as code at [0], token at [1] and the display name at [2].
        String[] me = Screen.join("Павел"), him = Screen.comrade("Семён");
        // Under the other comrade's code and token, a letter to this phone is put on the hub
        // before he files his request, so the two codes already share a letter.
        hub("/hub/mail/put", "{\"code\":\"" + him[0] + "\",\"token\":\"" + him[1] + "\",\"letters\":[{\"id\":\"" + him[0]
                + "-1\",\"from\":\"" + him[0] + "\",\"to\":\"" + me[0] + "\",\"text\":\"привет\"}]}");
        hub("/hub/auth/friends-request", "{\"code\":\"" + him[0] + "\"}");
        ComradesActivity a = open();
        // The count line appears only once the activity's load has come back, hence the poll
        // rather than a direct check.
        Tap.until(() -> Screen.text(a).contains("Просьб: 1."));
        assertTrue(Screen.text(a).contains("Подтвердить, что это " + him[2] + "?"));
        Screen.click(a, "✓ Да, это он");
        Tap.until(() -> Screen.text(a).contains(NONE));
        // After the confirmation, the hub reports one signature on his request.
        assertEquals(1, new JSONObject(Net.getUrl("https://hub.example/hub/auth/friends-status?code=" + him[0])).getInt("signed"));
    }

    /**
     * Here this phone's own request already has one confirmation, so the screen shows 1 of 2
     * answers and the time left before it matures.
     */
    @Test public void ownRequestShowsProgressAndIsWithdrawn() throws Exception {
        String[] me = Screen.join("Павел"), him = Screen.comrade("Семён");
        hub("/hub/mail/put", "{\"code\":\"" + me[0] + "\",\"token\":\"" + me[1] + "\",\"letters\":[{\"id\":\"" + me[0]
                + "-1\",\"from\":\"" + me[0] + "\",\"to\":\"" + him[0] + "\",\"text\":\"привет\"}]}");
        hub("/hub/auth/friends-request", "{\"code\":\"" + me[0] + "\"}");
        hub("/hub/auth/friends-confirm", "{\"code\":\"" + him[0] + "\",\"token\":\"" + him[1] + "\",\"target\":\"" + me[0] + "\"}");
        ComradesActivity a = open();
        Tap.until(() -> Screen.text(a).contains("сказали «да» 1 из 2. Созреет через 23 ч"));
        Screen.click(a, "⚠ Это не я — отозвать");
        // Withdrawal asks again in an alert dialog; idleMainLooper runs the work its positive
        // button posts.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Tap.until(() -> Screen.text(a).contains(NONE));
        // The withdrawn request is no longer live on the hub.
        assertFalse(new JSONObject(Net.getUrl("https://hub.example/hub/auth/friends-status?code=" + me[0])).getBoolean("live"));
    }

    /**
     * With nothing seeded for this phone, the screen must settle on the no-requests line.
     */
    @Test public void noRequestsShowTheEmptyLine() throws Exception {
        Screen.join("Вера");
        ComradesActivity a = open();
        Tap.until(() -> Screen.text(a).contains(NONE));
    }
}
