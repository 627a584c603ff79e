package com.dalmemex.service.xmpp;

import static com.dalmemex.service.xmpp.ChatUsers.await;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.util.Xml;

import com.dalmemex.client.controller.ServiceManager;
import com.dalmemex.provider.ChatsContract.Chats;
import com.dalmemex.provider.ChatsContract.Messages;
import com.dalmemex.provider.util.ChatsUtils;
import com.dalmemex.provider.util.DictionaryUtils;
import com.dalmemex.provider.util.GroupsUtils;
import com.dalmemex.provider.util.MessagesUtils;
import com.dalmemex.provider.util.ProfilesUtils;
import com.dalmemex.service.xmpp.iq.group.CreateGroupIQ;
import com.dalmemex.service.xmpp.iq.response.group.CreateGroupResponse;
import com.dalmemex.service.xmpp.iq.response.group.GroupInfoResponse;
import com.dalmemex.service.xmpp.iq.response.group.InviteMembersResponse;
import com.dalmemex.service.xmpp.iq.response.group.KickMemberResponse;
import com.dalmemex.service.xmpp.iq.response.group.LeaveGroupResponse;
import com.dalmemex.service.xmpp.iq.response.group.SetGroupIconResponse;
import com.dalmemex.service.xmpp.iq.response.group.SetGroupNameResponse;
import com.dalmemex.xmpp.extension.DalmemexPacketExtension;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

/** Group messages and group notices reach every member; the app keeps its group in step. */
@RunWith(RobolectricTestRunner.class)
public class GroupChatTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void messagesAndNoticesReachEveryMember() throws Exception {
        ServiceManager app = ChatUsers.signInApp();
        String me = ChatUsers.appId();
        AtomicReference<GroupInfoResponse> info = new AtomicReference<>();
        app.registerGroupEventlistener(new ServiceManager.GroupChatEventListener() {
            public void onGetGroupInfoResult(GroupInfoResponse response) {
                info.set(response);
            }

            public void onLeaveGroupResult(LeaveGroupResponse response) {
            }

            public void onKickMemberResult(KickMemberResponse response) {
            }

            public void onSetGroupIconResult(SetGroupIconResponse response) {
            }

            public void onSetGroupNameResult(SetGroupNameResponse response) {
            }

            public void onInviteMemberResult(InviteMembersResponse response) {
            }

            public void onGroupInfoChange(String room) {
            }

            public void onCreateGroupResult(CreateGroupResponse response) {
            }
        });
        ChatUsers.Peer admin = new ChatUsers.Peer();
        ChatUsers.Peer other = new ChatUsers.Peer();
        String group = (String) ChatUsers.call("POST", "/v1/chat/groups", admin.token, "{\"subject\":\"Team\"}").get("group_id");
        String groupJid = group + "@g." + ChatUsers.DOMAIN;

        // joining: the app fetches the group it does not know yet, then adds the next member
        admin.query(groupJid, IQ.Type.SET, "cz_group#invite", "{\"user_ids\":[\"" + me + "\"]}");
        await(() -> info.get() != null && info.get().getResultCode() == 200 && "Team".equals(ProfilesUtils.getGroupName(context, group)));
        admin.query(groupJid, IQ.Type.SET, "cz_group#invite", "{\"user_ids\":[\"" + other.id + "\"]}");
        await(() -> GroupsUtils.getMembers(context, group).containsAll(Arrays.asList(admin.id, me, other.id)));

        // a member's message reaches the others from the group JID, with its sender
        Message hello = new Message(groupJid, Message.Type.chat);
        hello.setBody("hello team");
        hello.addExtension(new DalmemexPacketExtension("cz", "cz:ext", Messages.TYPE_TEXT));
        admin.send(hello);
        assertEquals(admin.id, other.nextText().getSender());
        await(() -> ChatUsers.received(context, "hello team"));

        // the app's own group message, saved and sent as ChatActivity does
        long chatId = ChatsUtils.getIdOrCreate(context, group, Chats.TYPE_MULTIPLE_USERS_CHAT);
        long row = MessagesUtils.saveOutgoingMessage(context, chatId, DictionaryUtils.getIdOrCreate(context, group),
                DictionaryUtils.getIdOrCreate(context, "g." + ChatUsers.DOMAIN), Chats.TYPE_MULTIPLE_USERS_CHAT,
                Messages.TYPE_TEXT, "hi all", -1, -1, Messages.STATUS_PENDING, null, -1, null);
        app.mAdapter.sendChatMessage(row);
        for (ChatUsers.Peer peer : Arrays.asList(admin, other)) {
            Message got = peer.nextText();
            assertEquals(groupJid, got.getFrom());
            assertEquals(me, got.getSender());
            assertEquals("hi all", got.getBody());
        }
        await(() -> MessagesUtils.getStatus(context, row) == Messages.STATUS_SENT);

        // renaming and leaving reach the app
        admin.query(groupJid, IQ.Type.SET, "cz_group#subject", "{\"subject\":\"Renamed\"}");
        other.query(groupJid, IQ.Type.SET, "cz_group#leave", "");
        await(() -> "Renamed".equals(ProfilesUtils.getGroupName(context, group))
                && !GroupsUtils.getMembers(context, group).contains(other.id));

        // when the admin leaves, the member the group names becomes the admin
        admin.query(groupJid, IQ.Type.SET, "cz_group#leave", "");
        await(() -> me.equals(GroupsUtils.getAdmin(context, group)) && !GroupsUtils.getMembers(context, group).contains(admin.id));
    }

    @Test
    public void aCreateGroupReplyIsReadUpToItsResult() throws Exception {
        CreateGroupIQ reply = new CreateGroupIQ();
        reply.setType(IQ.Type.RESULT);
        reply.setResultCode(409);
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader("<iq>" + reply.getChildElementXML() + "</iq>"));
        parser.next();
        parser.next();
        assertEquals(409, ((CreateGroupIQ) new CreateGroupIQ.Provider().parseIQ(parser)).getResultCode());
    }
}
