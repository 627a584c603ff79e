package com.dalmemex.client.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalmemex.ChatUsers;
import com.dalmemex.provider.ChatsContract.Messages;
import com.dalmemex.xmpp.extension.DalmemexPacketExtension;

import org.jivesoftware.smack.packet.Message;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** A chat room open between the signed-in app and a second user over prosody; one test class a job (the app keeps process-wide state). */
@RunWith(RobolectricTestRunner.class)
public abstract class ChatRoomCase {
    protected String me;
    protected ChatUsers.Peer peer;
    protected ChatActivity room;
    protected ActivityController<ChatActivity> roomController;

    @Before
    public void twoUsers() throws Exception {
        me = ChatUsers.signInApp();
        peer = ChatUsers.newPeer();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
                .putExtra("jid", peer.id).putExtra("domain", "dalmemex.com");
        roomController = Robolectric.buildActivity(ChatActivity.class, intent).setup();
        room = roomController.get();
    }

    @After
    public void close() throws Exception {
        peer.close();
    }

    protected void assertImageReachesPeer() {
        Message sent = peer.next(20, m -> m.getExtension("cz", "cz:ext") != null);
        assertNotNull(sent);
        DalmemexPacketExtension cz = sent.getExtension("cz", "cz:ext");
        assertEquals(Messages.TYPE_IMAGE, cz.getType());
        assertTrue(cz.getValue("url").startsWith("http://localhost:18080/v1/medias/"));
    }

    protected int statusOfLast() {
        Cursor c = room.mChatadapter.getCursor();
        if (c == null || !c.moveToLast()) return -1;
        return c.getInt(c.getColumnIndexOrThrow("status"));
    }

    static String shownTexts(View view) {
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.append(shownTexts(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }
}
