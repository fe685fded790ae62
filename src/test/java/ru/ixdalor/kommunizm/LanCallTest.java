package ru.ixdalor.kommunizm;

import android.app.Application;
import android.content.Intent;
import android.media.AudioManager;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.ixdalor.kommunizm.NearbyAgentsTest.await;
import static ru.ixdalor.kommunizm.NearbyAgentsTest.find;

@RunWith(RobolectricTestRunner.class)
public class LanCallTest {
    /**
     * This phone's agent at its fixed port. The outgoing test expects the same string as
     * peer_base, because its neighbour's ip is 127.0.0.1.
     */
    static final String AGENT = "http://127.0.0.1:" + LanAgent.PORT;

    /** Вера (kom0002) rings this phone's agent as a peer would; returns the screen the agent opens. */
    static IncomingActivity ring(Application app, String base) throws Exception {
        // from_base tells the agent where to send the later accept or decline. Here it is the stub
        // server, so the test can observe those replies.
        LanAgent.postBase(AGENT, "/lan/ring", "{\"from\":\"kom0002\",\"from_name\":\"Вера\",\"from_base\":\"" + base + "\"}");
        Intent[] it = new Intent[1];
        // The agent opens the screen only after it handles the request, so the test polls for the
        // started intent rather than reading it once.
        await(() -> (it[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(IncomingActivity.class.getName(), it[0].getComponent().getClassName());
        // The activity is built from the agent's own intent, so it shows exactly the extras the
        // agent put there.
        return Robolectric.buildActivity(IncomingActivity.class, it[0]).setup().get();
    }

    @Test public void incomingAnswerDeclineCancel() throws Exception {
        Application app = KampfServiceTest.phone();
        LanAgent.start(app);
        // pendingRing is static and may hold a ring from an earlier test. The decline step below
        // expects it to be null afterwards.
        LanAgent.pendingRing = null;
        // The server's handler adds entries on the server's dispatcher thread while the test
        // thread reads them, hence a concurrent list.
        List<String> got = new CopyOnWriteArrayList<>();      // what reaches the caller's base
        // Port 0 lets the system pick a free port, which is read back for base.
        HttpServer caller = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        caller.createContext("/", ex -> {
            got.add(ex.getRequestURI().getPath() + " " + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] b = "{\"ok\":true}".getBytes(StandardCharsets.UTF_8);
            // The stub answers every path with 200 and {"ok":true}, sending the exact body length
            // before closing the exchange.
            ex.sendResponseHeaders(200, b.length); ex.getResponseBody().write(b); ex.close();
        });
        caller.start();
        String base = "http://127.0.0.1:" + caller.getAddress().getPort();
        try {
            IncomingActivity in = ring(app, base);
            View root = in.getWindow().getDecorView();
            assertNotNull(find(root, "Вера"));
            // Answering must start CallActivity marked incoming with the peer's base, code and
            // name, finish this screen, and post accept carrying this phone's code to the caller.
            find(root, "Ответить").performClick();
            Intent[] call = new Intent[1];
            await(() -> (call[0] = shadowOf(in).getNextStartedActivity()) != null);
            assertEquals(CallActivity.class.getName(), call[0].getComponent().getClassName());
            assertTrue(call[0].getBooleanExtra("incoming", false));
            assertEquals(base, call[0].getStringExtra("peer_base"));
            assertEquals("kom0002", call[0].getStringExtra("peer_code"));
            assertEquals("Вера", call[0].getStringExtra("peer_name"));
            assertTrue(in.isFinishing());
            assertTrue(got.contains("/lan/accept {\"from\":\"kom0001\"}"));

            IncomingActivity in2 = ring(app, base);
            find(in2.getWindow().getDecorView(), "Отклонить").performClick();
            // The decline reaches the caller after the click, so it is awaited before the screen
            // and pendingRing are checked.
            await(() -> got.contains("/lan/decline {\"from\":\"kom0001\"}"));
            assertTrue(in2.isFinishing());
            assertNull(LanAgent.pendingRing);

            IncomingActivity in3 = ring(app, base);
            // The caller withdraws the ring by posting cancel to this phone's agent, and the
            // ringing screen is expected to close with no tap.
            LanAgent.postBase(AGENT, "/lan/cancel", "{\"from\":\"kom0002\"}");
            await(in3::isFinishing);
        } finally { caller.stop(0); }
    }

    @Test public void outgoingFromNearby() throws Exception {
        Application app = KampfServiceTest.phone();
        LanAgent.pendingRing = null;
        // Resetting the static tab state makes HomeActivity open on the plain list, independent of
        // earlier tests.
        MailTab.view = MailTab.VIEW_LIST; MailTab.listFilter = 0;
        HomeActivity h = Robolectric.buildActivity(HomeActivity.class).setup().get();
        LanAgent.Neigh n = new LanAgent.Neigh();       // Вера, as her KOM! makes her: here at this phone's own address
        n.code = "kom0002"; n.name = "Вера"; n.ip = "127.0.0.1"; n.seen = System.currentTimeMillis();
        // The book is keyed by ip, and seen is set to now for this entry.
        LanAgent.book.put(n.ip, n);
        View root = h.getWindow().getDecorView();
        find(root, "Рядом").performClick();
        View row = find(root, "Вера  · рядом · сеть");
        while (find(row, "📞") == null) row = (View) row.getParent();   // her row's call button
        find(row, "📞").performClick();
        Intent it = shadowOf(h).getNextStartedActivity();
        assertEquals(CallActivity.class.getName(), it.getComponent().getClassName());
        assertFalse(it.getBooleanExtra("incoming", true));
        // The peer's base is built from its ip and the agent port, which gives back AGENT.
        assertEquals(AGENT, it.getStringExtra("peer_base"));
        assertEquals("kom0002", it.getStringExtra("peer_code"));

        ActivityController<CallActivity> cc = Robolectric.buildActivity(CallActivity.class, it).setup();
        CallActivity c = cc.get();
        String page = shadowOf(c.wv).getLastLoadedUrl();
        assertTrue(page, page.contains("role=caller"));
        assertTrue(Net.getUrl(page).contains("lancall.js"));           // the agent serves the page to 127.0.0.1
        // Because the peer is this phone, the outgoing ring arrives at its own agent, and
        // pendingRing shows kom0001 as the ringer.
        await(() -> LanAgent.pendingRing != null && "kom0001".equals(LanAgent.pendingRing.code));   // the ring reached the peer's agent
        // Posting accept as kom0002 plays the peer answering, after which the calling overlay must
        // hide.
        LanAgent.postBase(AGENT, "/lan/accept", "{\"from\":\"kom0002\"}");
        await(() -> c.callingOverlay.getVisibility() == View.GONE);
        String q = Net.getUrl(AGENT + "/lan/queue?after=0");
        // Exactly one "go" signal is queued. For example, {"signals":[{"id":7,"type":"go"}]}
        // passes, and stripping non-digits on the next line leaves "7".
        assertTrue(q, q.matches("\\{\"signals\":\\[\\{\"id\":\\d+,\"type\":\"go\"}]}"));
        String id = q.replaceAll("\\D+", "");
        // Asking again after that id must return an empty list, so the queue hands out signals
        // only past the given id.
        assertEquals("{\"signals\":[]}", Net.getUrl(AGENT + "/lan/queue?after=" + id));
        AudioManager am = app.getSystemService(AudioManager.class);
        c.new Bridge().speaker(true);
        c.new Bridge().speaker(false);                      // loudspeaker off: the earpiece, in call mode
        // Turning the loudspeaker off must still leave the audio in communication mode.
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.getMode());
        assertFalse(am.isSpeakerphoneOn());

        CallActivity c2 = Robolectric.buildActivity(CallActivity.class, it).setup().get();
        // The first call window is destroyed only after a second one from the same intent has set
        // up, so its teardown must not end the newer call.
        cc.pause().stop().destroy();                        // the old window goes after the new one rang
        LanAgent.postBase(AGENT, "/lan/decline", "{\"from\":\"kom0002\"}");
        await(c2::isFinishing);
        assertEquals("Звонок отклонён", ShadowToast.getTextOfLatestToast());
    }
}
