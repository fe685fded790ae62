/*
 * Checks the messages that ServerTruck.sync, takeBag and handOver return when mail cannot move. It
 * also checks that a read acknowledgement made after a failed drive goes to the hub on the next
 * drive. Tap.phone sets up the account on the phone, and Tap.truck is called before each sync. A
 * silent hub is made by pointing kommunizm.hub at a closed local port, and the property is
 * restored afterwards.
 */
package ru.ixdalor.kommunizm;

import android.app.Application;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** Why the truck stays put. Its drive between two phones and the courier's bag run in HomeActivityTest. */
@RunWith(RobolectricTestRunner.class)
public class ServerTruckTest {
    @Test public void saysWhyTheMailCannotGo() throws Exception {
        String hub = TestHub.start();
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences sp = app.getSharedPreferences("kommunizm", 0);
        // An empty token means the phone never logged in.
        Tap.phone(app, "kom0999", "Тарас", "");
        // With both code and token missing, sync reports the missing code, so that check comes
        // first.
        sp.edit().remove("code").commit();
        assertEquals("нет партбилета — почта не поедет", ServerTruck.sync(app));
        sp.edit().putString("code", "kom0999").commit();
        Tap.truck();
        assertEquals("нет жетона: войдите по паролю — тогда почта поедет из любой сети", ServerTruck.sync(app));
        assertEquals("нет жетона: войдите по паролю — тогда сумка наберётся", ServerTruck.takeBag(app, "село Ивановка"));
        assertEquals("сумка пуста", ServerTruck.handOver(app));
        Net.setToken("жетон");
        Tap.truck();
        assertEquals("нет связи с пультом — письма ждут оказии", ServerTruck.sync(app));   // no internet on the phone

        // the phone is online but the hub is not there: the letter stays waiting
        Tap.online(app);
        Tap.truck();
        MailStore.Letter l = MailStore.get(app).compose("kom0999", "kom0998", "", "дойдёт ли?", "", "");
        int port;
        // A port bound and closed at once has no listener, so the hub is silent rather than
        // missing from the address.
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        System.setProperty("kommunizm.hub", "http://127.0.0.1:" + port);
        try {
            // Net.getUrl returns null when the request fails.
            assertNull(Net.getUrl("https://hub.example/hub/update"));
            assertEquals("пульт не принял: пульт молчит", ServerTruck.sync(app));
        } finally { System.setProperty("kommunizm.hub", hub); }
        // The failed push leaves the letter in the written state, waiting for a later drive.
        assertEquals(MailStore.S_WRITTEN, MailStore.get(app).byId(l.id).status);
    }

    @Test public void anAckTheHubMissedGoesOnTheNextDrive() throws Exception {
        String hub = TestHub.start();
        Application app = RuntimeEnvironment.getApplication();
        Tap.online(app);
        // HomeActivityTest.join returns the joined account's JSON, including its code and token.
        JSONObject a = HomeActivityTest.join("Аня"), b = HomeActivityTest.join("Боря");
        String ac = a.getString("code"), inbox = "https://hub.example/hub/mail/inbox?code=" + ac + "&limit=50";
        JSONObject l = new JSONObject().put("id", "bo-1").put("from", b.getString("code")).put("to", ac).put("text", "Аня, ответь").put("ts", MailStore.now());
        // The second account posts a letter to the first through the hub, so it sits in the first
        // account's hub inbox.
        Net.postJson("https://hub.example/hub/mail/put", new JSONObject().put("code", b.getString("code")).put("token", b.getString("token"))
                .put("letters", new JSONArray().put(l)).toString());
        Tap.phone(app, ac, "Аня", a.getString("token"));
        // the letter came by the local line; the hub is out of reach for the first drive, and Аня reads it before the next
        MailStore.get(app).mergeIncoming(new JSONObject().put("letters", new JSONArray().put(l)).toString());
        int port;
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        System.setProperty("kommunizm.hub", "http://127.0.0.1:" + port);
        // The first drive fails against the closed port.
        try { ServerTruck.sync(app); } finally { System.setProperty("kommunizm.hub", hub); }
        MailStore.get(app).markRead("bo-1");
        // The letter is marked read after that failed drive, so the hub still lists it.
        assertEquals(1, new JSONObject(Net.getUrl(Net.withToken(inbox))).getJSONArray("letters").length());
        Tap.truck();
        ServerTruck.sync(app);
        // The next drive carries the read acknowledgement, and the hub's inbox for the account is
        // empty.
        assertEquals(0, new JSONObject(Net.getUrl(Net.withToken(inbox))).getJSONArray("letters").length());
    }
}
