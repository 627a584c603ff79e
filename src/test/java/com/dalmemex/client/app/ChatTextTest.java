package com.dalmemex.client.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import com.dalmemex.ChatUsers;
import com.dalmemex.R;
import com.dalmemex.client.controller.ServiceManager;
import com.dalmemex.provider.ChatsContract.Messages;
import com.dalmemex.xmpp.extension.DalmemexPacketExtension;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.jivesoftware.smackx.chatstates.packet.ChatStateExtension;

import org.junit.Test;

/** Text, typing and receipts in the chat room. */
public class ChatTextTest extends ChatRoomCase {
    @Test
    public void typedTextIsSentWithTypingStateAndTheReplyShows() throws Exception {
        EditText input = room.findViewById(R.id.chat_text);
        input.setText("hello there");
        Message typing = peer.next(10, m -> m.getExtension("http://jabber.org/protocol/chatstates") != null);
        assertNotNull(typing);
        assertEquals("composing", typing.getExtension("http://jabber.org/protocol/chatstates").getElementName());

        room.findViewById(R.id.chat_send).performClick();
        assertEquals("", input.getText().toString());
        Message sent = peer.nextBody(10);
        assertEquals("hello there", sent.getBody());
        assertEquals(me + "@dalmemex.com", sent.getFrom().split("/")[0]);
        assertNull("no avatar chosen, none sent", ((DalmemexPacketExtension) sent.getExtension("cz", "cz:ext")).getValue("avatar"));
        assertTrue(ChatUsers.await(10, () -> statusOfLast() == Messages.STATUS_SENT));

        // The peer's typing shows under the title while it lasts.
        for (ChatState state : new ChatState[] {ChatState.composing, ChatState.paused}) {
            Message peerState = new Message(me + "@dalmemex.com", Message.Type.chat);
            peerState.addExtension(new ChatStateExtension(state));
            peer.send(peerState);
            String shown = String.valueOf(state == ChatState.composing ? room.getString(R.string.chat_room_typing) : null);
            assertTrue(ChatUsers.await(10, () -> shown.equals(String.valueOf(room.getSupportActionBar().getSubtitle()))));
        }

        Message reply = new Message(me + "@dalmemex.com", Message.Type.chat);
        reply.setBody("hi back");
        reply.addExtension(new DalmemexPacketExtension("cz", "cz:ext", "text"));
        peer.send(reply);
        assertTrue(ChatUsers.await(10, () -> shownTexts(room.mRecycleView).contains("hi back")));
        assertTrue(shownTexts(room.mRecycleView).contains("hello there"));

        // Offline, texts fail; the comic theme draws the one at an odd row on the left, with its retry icon.
        ServiceManager sm = MainApplication.getInstance().getServiceManager();
        sm.mAdapter.disconnect();
        assertTrue(ChatUsers.await(10, () -> !sm.mAdapter.isServiceAuthenticated()));
        for (String text : new String[] {"one", "two"}) {
            input.setText(text);
            room.findViewById(R.id.chat_send).performClick();
        }
        assertTrue(ChatUsers.await(10, () -> statusOfLast() == Messages.STATUS_SEND_FAILED));
        View retry = room.mRecycleView.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.status_icon);
        assertTrue(ChatUsers.await(10, () -> retry.getVisibility() == View.VISIBLE));
        assertTrue(retry.performClick());
    }
}
