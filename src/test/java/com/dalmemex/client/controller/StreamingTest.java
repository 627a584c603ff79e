package com.dalmemex.client.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalmemex.ChatUsers;
import com.dalmemex.client.app.MainApplication;
import com.dalmemex.service.xmpp.IMessage;
import com.dalmemex.service.xmpp.message.StartStramingMessage;
import com.dalmemex.service.xmpp.message.StreamInterActMsg;
import com.dalmemex.xmpp.extension.DalmemexPacketExtension;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Live-stream signalling between the app's chat service and a peer. */
@RunWith(RobolectricTestRunner.class)
public class StreamingTest {
    @Test
    public void streamStartAndWatchingTravelBothWays() throws Exception {
        String me = ChatUsers.signInApp();
        ChatUsers.Peer peer = ChatUsers.newPeer();
        List<Packet> toPeer = new CopyOnWriteArrayList<>();
        peer.connection.addPacketListener(toPeer::add, p -> p instanceof Message && ((Message) p).getExtension("cz", "cz:ext") != null);
        ServiceManager app = MainApplication.getInstance().getServiceManager();
        List<IMessage> special = new CopyOnWriteArrayList<>();
        app.registerSpecialMessagelistener(special::add);

        app.mAdapter.sendStreamingMessage(peer.id + "@dalmemex.com", "rtmp", "localhost", "1935", "live", "s-1", null);
        assertTrue(ChatUsers.await(10, () -> !toPeer.isEmpty()));
        DalmemexPacketExtension start = ((Message) toPeer.get(0)).getExtension("cz", "cz:ext");
        assertEquals("stream", start.getMsgType());
        assertEquals("s-1", start.getValue("streamid"));
        assertEquals("1935", start.getValue("port"));

        Message watching = new Message(me + "@dalmemex.com");
        watching.addExtension(new DalmemexPacketExtension("cz", "cz:ext", "watching"));
        peer.send(watching);
        Message stream = new Message(me + "@dalmemex.com");
        DalmemexPacketExtension cz = new DalmemexPacketExtension("cz", "cz:ext", "stream");
        cz.setValue("protocol", "rtmp");
        cz.setValue("host", "localhost");
        cz.setValue("streamid", "s-2");
        stream.addExtension(cz);
        peer.send(stream);
        assertTrue(ChatUsers.await(10, () -> special.size() == 2));
        assertTrue(special.get(0) instanceof StreamInterActMsg);
        assertEquals("s-2", ((StartStramingMessage) special.get(1)).getStreamId());
        peer.close();
    }
}
