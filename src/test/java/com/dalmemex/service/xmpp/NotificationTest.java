package com.dalmemex.service.xmpp;

import static com.dalmemex.service.xmpp.ChatUsers.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.dalmemex.client.app.ChatActivity;
import com.dalmemex.client.controller.ServiceManager;
import com.dalmemex.provider.ChatsContract.Chats;
import com.dalmemex.provider.ChatsContract.Messages;
import com.dalmemex.provider.util.ChatsUtils;
import com.dalmemex.xmpp.extension.DalmemexPacketExtension;

import org.jivesoftware.smack.packet.Message;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/** A message from a chat that is not open raises the notification that opens it. */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

    private static void send(ChatUsers.Peer peer, String text) throws Exception {
        Message m = new Message(ChatUsers.appId() + "@" + ChatUsers.DOMAIN, Message.Type.chat);
        m.setBody(text);
        m.addExtension(new DalmemexPacketExtension("cz", "cz:ext", Messages.TYPE_TEXT));
        peer.send(m);
    }

    private String shown() {
        Notification n = shadowOf(notifications).getNotification(4097);
        if (n == null) {
            return "";
        }
        CharSequence[] lines = n.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
        return n.extras.getCharSequence(Notification.EXTRA_TEXT) + (lines == null ? "" : Arrays.toString(lines));
    }

    @Test
    public void incomingMessageNotifiesUnlessItsChatIsOpen() throws Exception {
        ServiceManager app = ChatUsers.signInApp();
        ChatUsers.Peer peer = new ChatUsers.Peer();
        send(peer, "first");
        await(() -> shown().contains("first"));
        Intent open = shadowOf(shadowOf(notifications).getNotification(4097).contentIntent).getSavedIntent();
        assertEquals(ChatActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(peer.id, open.getStringExtra("jid"));

        app.setActiveChatRoom(peer.jid(), Chats.TYPE_SINGLE_USER_CHAT, ChatsUtils.getId(context, peer.id));
        send(peer, "while open");
        await(() -> ChatUsers.received(context, "while open"));
        send(new ChatUsers.Peer(), "other chat");
        await(() -> shown().contains("other chat"));
        assertFalse(shown().contains("while open"));
    }
}
