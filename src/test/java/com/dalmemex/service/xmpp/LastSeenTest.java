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
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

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
        // On a daemon thread: an endless parse ignores interrupts, so a JUnit timeout could not end it.
        FutureTask<Object> parse = new FutureTask<>(() -> new DalmemexLastOnlineIQ.Provider().parseIQ(parser));
        Thread thread = new Thread(parse);
        thread.setDaemon(true);
        thread.start();
        parse.get(5, TimeUnit.SECONDS);
        parser.next();
        assertEquals("iq", parser.getName());
    }
}
