package com.dalmemex.service.xmpp;

import static com.dalmemex.service.xmpp.ChatUsers.await;
import static org.junit.Assert.assertEquals;

import android.util.Xml;

import com.dalmemex.client.controller.LastSeenManager;
import com.dalmemex.service.xmpp.iq.DalmemexLastOnlineIQ;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.util.Collections;

/** Online dots and last seen, polled as the main tabs do: cz_last through ServiceManager's IQ callbacks. */
@RunWith(RobolectricTestRunner.class)
public class LastSeenTest {

    @Test
    public void peerShowsOnlineThenLastSeen() throws Exception {
        ChatUsers.signInApp();
        ChatUsers.Peer peer = new ChatUsers.Peer();
        LastSeenManager lastSeen = new LastSeenManager(true);
        lastSeen.registerCallback(() -> { });
        lastSeen.schedule(Collections.singletonList(peer.id), 0, 200);
        await(() -> lastSeen.getOnlineList().contains(peer.id));

        long before = System.currentTimeMillis() / 1000 * 1000;
        peer.close();
        await(() -> !lastSeen.getOnlineList().contains(peer.id) && lastSeen.getLastOnlineTime(peer.id) >= before);
        lastSeen.cancel();
    }

    @Test
    public void anErrorReplyEndsItsParseWithinTheStanza() throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader("<iq type=\"error\"><query xmlns=\"cz_last\"/><error type=\"cancel\"/></iq>"));
        parser.next();
        parser.next();
        ChatUsers.parseWithin(() -> new DalmemexLastOnlineIQ.Provider().parseIQ(parser));
        parser.next();
        assertEquals("iq", parser.getName());
    }
}
