package com.dalmemex.service.xmpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dalmemex.service.xmpp.iq.DalmemexConnectIQ;
import com.dalmemex.service.xmpp.iq.DalmemexConnectTotalIQ;
import com.dalmemex.util.CCBreakdownHelper;
import com.dalmemex.util.CCBreakdownHelper.DalmemexConnectUuid;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.ProviderManager;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Connect (jobs.md J71): the cc_overview and cc_breakdown IQs over prosody, read by CCBreakdownHelper. */
@RunWith(RobolectricTestRunner.class)
public class ConnectIqTest {

    private static ChatUsers.Peer peerIn(String country, String name) throws Exception {
        ChatUsers.Peer peer = new ChatUsers.Peer();
        ChatUsers.call("PUT", "/v1/user", peer.token, "{\"display_name\":\"" + name + "\",\"country_code\":\"" + country + "\"}");
        return peer;
    }

    private static String ask(ChatUsers.Peer peer, IQ iq) throws Exception {
        IQ reply = (IQ) peer.connection.createPacketCollectorAndSend(iq).nextResultOrThrow();
        return reply instanceof DalmemexConnectIQ ? ((DalmemexConnectIQ) reply).getResult() : ((DalmemexConnectTotalIQ) reply).getResult();
    }

    @Test
    public void countriesThenUsersOfOneCountryWithoutOwnAccountAndOneDigestOnly() throws Exception {
        ProviderManager.addIQProvider("query", DalmemexConnectIQ.NAME_SPACE, new DalmemexConnectIQ.Provider());
        ProviderManager.addIQProvider("query", DalmemexConnectTotalIQ.NAME_SPACE, new DalmemexConnectTotalIQ.Provider());
        ChatUsers.Peer me = peerIn("SG", "Me");
        peerIn("SG", "Ann");
        peerIn("IN", "Ravi");

        JSONObject totals = new JSONObject(ask(me, new DalmemexConnectTotalIQ()));
        assertEquals(2, totals.getInt("SG"));
        assertEquals(1, totals.getInt("IN"));

        CCBreakdownHelper helper = new CCBreakdownHelper();
        helper.setFilterOutAccountUuid(new ArrayList<>(Collections.singletonList(me.id)));
        assertTrue(helper.needRequest());
        List<DalmemexConnectUuid> users = helper.processResult(ask(me, new DalmemexConnectIQ("SG", "1")));
        assertEquals(1, users.size());
        assertEquals("Ann", users.get(0).profileName);
        assertTrue(!helper.needRequest());

        // The same page again adds nobody twice; a list changed since (a new user) has another digest.
        assertEquals(1, helper.processResult(ask(me, new DalmemexConnectIQ("SG", "1"))).size());
        peerIn("SG", "Late");
        assertNull(helper.processResult(ask(me, new DalmemexConnectIQ("SG", "1"))));
        assertEquals(1, helper.getCachedData().size());
    }
}
