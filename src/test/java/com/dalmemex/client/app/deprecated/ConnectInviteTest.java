package com.dalmemex.client.app.deprecated;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import com.dalmemex.ChatUsers;
import com.dalmemex.OldUsers;
import com.dalmemex.client.R;
import com.dalmemex.request.AsyncRequest;
import com.dalmemex.request.CreateDalmemexIdRequest;
import com.dalmemex.request.SubmitDalmemexConnectRequest;
import com.dalmemex.service.xmpp.ChatServer;
import com.dalmemex.util.CCBreakdownHelper.DalmemexConnectUuid;

import org.jivesoftware.smack.packet.Message;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

/** Connect: an invitation sent from DalmemexConnectInviteActivity, opened with the extras its code reads. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the JVM's TLS, which trusts the stub's certificate
public class ConnectInviteTest {
    private static AsyncRequest.Payload done(AsyncRequest.Payload payload) {
        assertTrue(OldUsers.await(20, () -> payload.bundle != null));
        return payload;
    }

    @Test
    public void invitationFromANumberWithConnectOnReachesTheUser() throws Exception {
        String appId = ChatUsers.signInApp();
        ChatUsers.Peer bo = ChatUsers.newPeer();
        String number = "*" + OldUsers.newNumber();
        AsyncRequest.Payload payload = new AsyncRequest.Payload();
        CreateDalmemexIdRequest.start(payload, 1, appId, number, appId + "@" + ChatServer.DOMAIN);
        assertEquals(201, done(payload).resultCode);
        payload = new AsyncRequest.Payload();
        SubmitDalmemexConnectRequest.start(RuntimeEnvironment.getApplication(), payload, 2, number, "Y");
        assertTrue(done(payload).bundle.getBoolean("success"));

        DalmemexConnectUuid user = new DalmemexConnectUuid();
        user.profileUuid = bo.id;
        user.profileName = "Bo";
        user.profileCountry = "SG";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DalmemexConnectInviteActivity.class)
                .putExtra("dalmemex_number", number).putExtra("result", user);
        DalmemexConnectInviteActivity activity = Robolectric.buildActivity(DalmemexConnectInviteActivity.class, intent).setup().get();
        ((EditText) activity.findViewById(R.id.message_input_invite)).setText("Hi Bo, let's talk");
        // The app does not know the number's owner yet: it asks the server whether the number has connect on, then sends.
        activity.findViewById(R.id.button_introduct).performClick();

        Message invitation = bo.nextBody(20);
        assertNotNull(invitation);
        assertEquals("Hi Bo, let's talk", invitation.getBody());
        assertTrue(invitation.toXML().toString().contains("131"));
        assertTrue(activity.isFinishing());
        bo.close();
    }
}
