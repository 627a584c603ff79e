package com.dalmemex.client.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.support.v4.app.DialogFragment;

import com.dalmemex.ChatUsers;
import com.dalmemex.R;
import com.dalmemex.provider.ChatsContract.Messages;
import com.dalmemex.provider.util.MessagesUtils;
import com.dalmemex.xmpp.extension.DalmemexPacketExtension;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.receipts.DeliveryReceipt;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Secret messages in the chat room: read once against a countdown, or recalled unread. */
public class ChatSecretTest extends ChatRoomCase {
    private final Context context = RuntimeEnvironment.getApplication();

    /** A secret message from the peer, stored directly: nothing in this version sends one, and the chat service stores
     * received messages without a remaining time (SmackableImp passes 0). */
    private long secret(String packetId, String text) {
        return MessagesUtils.saveIncomingMessage(context, peer.id + "@dalmemex.com", null, null, 0, System.currentTimeMillis(),
                packetId, Messages.TYPE_TEXT, text, 0, null, null, null, 5, null);
    }

    private boolean exists(long id, String where) {
        try (Cursor c = context.getContentResolver().query(Messages.CONTENT_URI, null, "_id=" + id + where, null, null)) {
            return c.getCount() == 1;
        }
    }

    @Test
    public void openedSecretIsReportedReadAndGoesWhenItsTimeIsUpAnUnreadOneIsRecalled() throws Exception {
        long id = secret("snap-1", "for your eyes only");
        assertTrue(ChatUsers.await(10, () -> shownTexts(room.mRecycleView).contains("for your eyes only")));
        View row = room.mRecycleView.getChildAt(room.mRecycleView.getChildCount() - 1);
        row.findViewById(R.id.backdrop).performClick();
        room.getSupportFragmentManager().executePendingTransactions();
        DialogFragment dialog = (DialogFragment) room.getSupportFragmentManager().findFragmentByTag("snap_chat");
        assertTrue(shownTexts(dialog.getDialog().getWindow().getDecorView()).contains("for your eyes only"));

        Message read = peer.next(10, m -> m.getExtension("received", "urn:xmpp:receipts") != null);
        assertNotNull(read);
        assertEquals("snap-1", ((DeliveryReceipt) read.getExtension("received", "urn:xmpp:receipts")).getId());
        assertTrue(ChatUsers.await(15, () -> !exists(id, "")));
        assertTrue(ChatUsers.await(5, () -> room.getSupportFragmentManager().findFragmentByTag("snap_chat") == null));

        // One not yet opened is recalled by its sender.
        long unread = secret("snap-2", "never mind");
        Message recall = new Message(me + "@dalmemex.com", Message.Type.chat);
        DalmemexPacketExtension cz = new DalmemexPacketExtension("cz", "cz:ext", Messages.TYPE_SECRET_EXPIRED);
        cz.setValue("type", "77");
        cz.setValue("mid", "snap-2");
        recall.addExtension(cz);
        peer.send(recall);
        assertTrue(ChatUsers.await(10, () -> exists(unread, " AND recycled=1")));
    }
}
