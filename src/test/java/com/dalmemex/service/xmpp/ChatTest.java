package com.dalmemex.service.xmpp;

import static com.dalmemex.service.xmpp.ChatUsers.await;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.dalmemex.client.controller.ServiceManager;
import com.dalmemex.client.controller.account.AccountInfo;
import com.dalmemex.client.controller.account.AccountManager;
import com.dalmemex.provider.ChatsContract.Chats;
import com.dalmemex.provider.ChatsContract.Messages;
import com.dalmemex.provider.util.ChatsUtils;
import com.dalmemex.provider.util.DictionaryUtils;
import com.dalmemex.provider.util.MessagesUtils;
import com.dalmemex.xmpp.extension.DalmemexPacketExtension;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.jivesoftware.smackx.chatstates.packet.ChatStateExtension;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

/** One-to-one chat between the app's signed-in user and a peer, through ServiceManager and ChatService. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private ServiceManager app;
    private ChatUsers.Peer peer;

    @Before
    public void signIn() throws Exception {
        app = ChatUsers.signInApp();
        peer = new ChatUsers.Peer();
    }

    @After
    public void signOut() throws Exception {
        app.mAdapter.disconnect();
        peer.close();
        AccountManager.getInstance().updateAccountInfo(new AccountInfo());
    }

    /** A text row saved and sent as ChatActivity does. */
    private long sendText(String text) {
        long chatId = ChatsUtils.getIdOrCreate(context, peer.id, Chats.TYPE_SINGLE_USER_CHAT);
        long row = MessagesUtils.saveOutgoingMessage(context, chatId, DictionaryUtils.getIdOrCreate(context, peer.id),
                DictionaryUtils.getIdOrCreate(context, ChatUsers.DOMAIN), Chats.TYPE_SINGLE_USER_CHAT, Messages.TYPE_TEXT,
                text, -1, -1, Messages.STATUS_PENDING, null, -1, null);
        app.mAdapter.sendChatMessage(row);
        return row;
    }

    @Test
    public void textIsAckedReadAndTypingGoesBothWays() throws Exception {
        long row = sendText("hello");
        Message got = peer.nextText();
        assertEquals("hello", got.getBody());
        await(() -> MessagesUtils.getStatus(context, row) == Messages.STATUS_SENT);

        Message read = new Message(got.getFrom(), Message.Type.read);
        read.setPacketID(got.getPacketID());
        peer.send(read);
        await(() -> MessagesUtils.getStatus(context, row) == Messages.STATUS_ACKED);

        app.mAdapter.sendChatState(peer.jid(), ChatState.composing.name());
        assertEquals(ChatState.composing.name(),
                peer.next(Message.Type.chat).getExtension("http://jabber.org/protocol/chatstates").getElementName());

        AtomicReference<String> seen = new AtomicReference<>();
        app.registerCallback(new ServiceManager.Callback() {
            public void onConnectionStatusChanged(int connectionStatus) {
            }

            public void onChatStateChange(String chatId, String status) {
                seen.set(chatId + " " + status);
            }

            public void connectionStatusChanged(boolean connected, boolean willReconnect) {
            }
        });
        Message state = new Message(got.getFrom(), Message.Type.chat);
        state.addExtension(new ChatStateExtension(ChatState.paused));
        peer.send(state);
        await(() -> (peer.jid() + " paused").equals(seen.get()));
    }

    @Test
    public void messagesSentWhileOfflineArriveOnReconnect() throws Exception {
        String appId = ChatUsers.appId();
        app.mAdapter.disconnect();
        await(() -> !app.mAdapter.isServiceAuthenticated());
        await(() -> {
            try {
                return !peer.sees(appId);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        long row = sendText("while away");
        assertEquals(Messages.STATUS_SEND_FAILED, MessagesUtils.getStatus(context, row));
        Message missed = new Message(appId + "@" + ChatUsers.DOMAIN, Message.Type.chat);
        missed.setBody("missed you");
        missed.addExtension(new DalmemexPacketExtension("cz", "cz:ext", Messages.TYPE_TEXT));
        peer.send(missed);
        peer.next(Message.Type.serverReply);

        app.mAdapter.connect();
        assertEquals("while away", peer.nextText().getBody());
        await(() -> ChatUsers.received(context, "missed you"));
        await(() -> MessagesUtils.getStatus(context, row) == Messages.STATUS_SENT);
    }
}
