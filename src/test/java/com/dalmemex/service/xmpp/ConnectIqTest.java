package com.dalmemex.service.xmpp;

import static com.dalmemex.service.xmpp.ChatUsers.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.os.Parcel;
import android.util.Xml;

import com.dalmemex.client.controller.ServiceManager;
import com.dalmemex.service.xmpp.iq.DalmemexConnectIQ;
import com.dalmemex.service.xmpp.iq.DalmemexConnectTotalIQ;
import com.dalmemex.service.xmpp.iq.response.DalmemexConnectResponse;
import com.dalmemex.service.xmpp.iq.response.ModifyCnFriendListResponse;
import com.dalmemex.service.xmpp.iq.response.QueryCnFriendResponse;
import com.dalmemex.util.CCBreakdownHelper;
import com.dalmemex.util.CCBreakdownHelper.DalmemexConnectUuid;

import org.jivesoftware.smack.packet.IQ;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Connect: the app's service asks for the users per country (cc_overview) and a page of
 * users (cc_breakdown) over XMPP; CCBreakdownHelper keeps the page without the own account.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectIqTest {
    private final List<DalmemexConnectResponse> replies = Collections.synchronizedList(new ArrayList<>());

    private static void peerIn(String country, String name) throws Exception {
        ChatUsers.Peer peer = new ChatUsers.Peer();
        ChatUsers.call("PUT", "/v1/user", peer.token, "{\"display_name\":\"" + name + "\",\"country_code\":\"" + country + "\"}");
    }

    private String next(String nameSpace) {
        await(() -> !replies.isEmpty());
        DalmemexConnectResponse reply = replies.remove(0);
        assertEquals(nameSpace, reply.getNameSpace());
        return reply.getResult();
    }

    @Test
    public void countriesThenUsersWithoutOwnAccountFromOneListOnly() throws Exception {
        ServiceManager serviceManager = ChatUsers.signInApp();
        serviceManager.registerIQCallback(response -> {
            if (response instanceof DalmemexConnectResponse) {
                replies.add((DalmemexConnectResponse) response);
            }
        });
        peerIn("SG", "Ann");
        peerIn("SG", "Bo");
        peerIn("IN", "Ravi");

        serviceManager.mAdapter.sendDalmemexConnectTotalRequest();
        JSONObject totals = new JSONObject(next(DalmemexConnectTotalIQ.NAME_SPACE));
        assertEquals(2, totals.getInt("SG"));
        assertEquals(1, totals.getInt("IN"));
        assertEquals(4, totals.getInt("ALL"));

        CCBreakdownHelper helper = new CCBreakdownHelper();
        helper.setFilterOutAccountUuid(new ArrayList<>(Collections.singletonList(ChatUsers.appId())));
        serviceManager.mAdapter.sendDalmemexConnectUserListRequest("ALL", 1);
        List<DalmemexConnectUuid> users = helper.processResult(next(DalmemexConnectIQ.NAME_SPACE));
        assertEquals(3, users.size());
        assertFalse(helper.needRequest());
        // The same page again adds nobody twice.
        serviceManager.mAdapter.sendDalmemexConnectUserListRequest("ALL", 1);
        assertEquals(3, helper.processResult(next(DalmemexConnectIQ.NAME_SPACE)).size());

        // A list that changed since the first page (a new user) has another digest: nothing is mixed in.
        peerIn("IN", "Late");
        serviceManager.mAdapter.sendDalmemexConnectUserListRequest("ALL", 1);
        assertNull(helper.processResult(next(DalmemexConnectIQ.NAME_SPACE)));
        assertEquals(3, helper.getCachedData().size());
    }

    @Test
    public void aTotalsReplyWithoutResultEndsWithTheDocument() throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader("<query xmlns=\"" + DalmemexConnectTotalIQ.NAME_SPACE + "\"/>"));
        parser.next();
        IQ parsed = ChatUsers.parseWithin(() -> new DalmemexConnectTotalIQ.Provider().parseIQ(parser));
        assertEquals("", ((DalmemexConnectTotalIQ) parsed).getResult());
    }

    @Test
    public void aFriendListReplyComesBackWholeFromAParcel() {
        Parcel parcel = Parcel.obtain();
        new ModifyCnFriendListResponse(200, "saved").writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        ModifyCnFriendListResponse copy = new ModifyCnFriendListResponse(parcel);
        assertEquals(200, copy.getResultCode());
        assertEquals("saved", copy.getResultString());
    }

    @Test
    public void aFriendQueryReplyComesBackWholeFromAParcel() {
        Parcel parcel = Parcel.obtain();
        new QueryCnFriendResponse("[\"u1\"]", 200, "found").writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        QueryCnFriendResponse copy = new QueryCnFriendResponse(parcel);
        assertEquals("[\"u1\"]", copy.getResultString());
        assertEquals(200, copy.getResultCode());
    }
}
