package com.dalmemex.client.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;

import com.dalmemex.ChatUsers;
import com.dalmemex.R;
import com.dalmemex.client.app.contact.SelectContactActivity;
import com.dalmemex.provider.ChatsContract.Messages;
import com.dalmemex.xmpp.extension.DalmemexPacketExtension;

import org.jivesoftware.smack.packet.Message;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

/** A message forwarded from the chat room to a friend picked in the contact list. */
public class ChatForwardTest extends ChatRoomCase {
    @Test
    public void longPressedMessageIsForwardedToThePickedFriend() throws Exception {
        Map<String, Object> fran = MainScreen.otherUser("Fran Forward");
        MainScreen.addressBook("Fran", "+" + fran.get("phone"));
        Message m = new Message(me + "@dalmemex.com", Message.Type.chat);
        m.setBody("pass it on");
        m.addExtension(new DalmemexPacketExtension("cz", "cz:ext", "text"));
        peer.send(m);
        assertTrue(ChatUsers.await(10, () -> shownTexts(room.mRecycleView).contains("pass it on")));

        room.mRecycleView.getChildAt(room.mRecycleView.getChildCount() - 1).findViewById(R.id.backdrop).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        menu.getListView().performItemClick(null, 1, 1);
        Intent select = shadowOf(room).getNextStartedActivity();
        assertEquals(SelectContactActivity.ACTION_FORWARD, select.getIntExtra(SelectContactActivity.ACTION, -1));
        SelectContactActivity contacts = Robolectric.buildActivity(SelectContactActivity.class, select).setup().get();
        ListView list = contacts.findViewById(android.R.id.list);
        assertTrue(ChatUsers.await(30, () -> list.getAdapter().getCount() > 1 && shownTexts(list).contains("Fran Forward")));
        list.performItemClick(list.getChildAt(0), 0, 0);

        Intent chat = shadowOf(contacts).getNextStartedActivity();
        String franId = chat.getStringExtra("jid");
        Robolectric.buildActivity(ChatActivity.class, chat).setup();
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(ChatUsers.await(10, () -> {
            try (Cursor c = context.getContentResolver().query(Messages.CONTENT_URI, null,
                    "origin=" + Messages.ORIGIN_LOCAL + " AND body_text=? AND status=" + Messages.STATUS_SENT, new String[] {"pass it on"}, null)) {
                return c.getCount() == 1;
            }
        }));
        assertTrue(franId, !franId.equals(peer.id));
    }
}
