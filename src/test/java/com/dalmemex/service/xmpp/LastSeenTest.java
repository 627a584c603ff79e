package com.dalmemex.service.xmpp;

import static com.dalmemex.service.xmpp.ChatUsers.await;

import com.dalmemex.client.controller.LastSeenManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
}
