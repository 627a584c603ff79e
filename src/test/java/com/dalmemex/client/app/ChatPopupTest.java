package com.dalmemex.client.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.view.WindowManager;
import android.widget.EditText;

import com.dalmemex.ChatUsers;
import com.dalmemex.R;
import com.dalmemex.xmpp.extension.DalmemexPacketExtension;

import org.jivesoftware.smack.packet.Message;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** A message while the screen is off: the launcher badge counts it and the popup's quick reply answers it. */
@RunWith(RobolectricTestRunner.class)
public class ChatPopupTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ChatUsers.Peer peer;

    @After
    public void close() throws Exception {
        peer.close();
    }

    @Test
    public void messageWithTheScreenOffIsBadgedAndPopsUpAQuickReply() throws Exception {
        String me = ChatUsers.signInApp();
        peer = ChatUsers.newPeer();
        // Mode 2, pop up while the screen is off or locked: no screen or setting in this version sets it.
        MainApplication.getInstance().getConfig().oneToOnePopup = 2;
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);

        Message m = new Message(me + "@dalmemex.com", Message.Type.chat);
        m.setBody("are you there?");
        m.addExtension(new DalmemexPacketExtension("cz", "cz:ext", "text"));
        peer.send(m);
        Intent[] popup = new Intent[1];
        assertTrue(ChatUsers.await(15, () -> (popup[0] = shadowOf(app).getNextStartedActivity()) != null));
        assertEquals(PopupActivity.class.getName(), popup[0].getComponent().getClassName());
        Intent badge = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "android.intent.action.BADGE_COUNT_UPDATE".equals(i.getAction())).reduce((a, b) -> b).get();
        assertEquals(1, badge.getIntExtra("badge_count", -1));

        PopupActivity quick = Robolectric.buildActivity(PopupActivity.class, popup[0]).setup().get();
        assertTrue(ChatRoomCase.shownTexts(quick.getWindow().getDecorView()).contains("are you there?"));
        ((EditText) quick.findViewById(R.id.et_reply)).setText("on my way");
        quick.findViewById(R.id.send).performClick();
        Intent reply = shadowOf(quick).getNextStartedActivity();
        assertEquals("on my way", reply.getStringExtra("send_message"));
        Robolectric.buildActivity(ChatActivity.class, reply).setup();
        assertEquals("on my way", peer.nextBody(10).getBody());
    }

    @Test
    public void messageWithTheScreenOffPopsUpAWindowThatTurnsTheScreenOn() throws Exception {
        String me = ChatUsers.signInApp();
        peer = ChatUsers.newPeer();
        MainApplication.getInstance().getConfig().oneToOnePopup = 2;
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);

        Message m = new Message(me + "@dalmemex.com", Message.Type.chat);
        m.setBody("wake up");
        m.addExtension(new DalmemexPacketExtension("cz", "cz:ext", "text"));
        peer.send(m);
        Intent[] popup = new Intent[1];
        assertTrue(ChatUsers.await(15, () -> (popup[0] = shadowOf(app).getNextStartedActivity()) != null));

        ActivityController<PopupActivity> shown = Robolectric.buildActivity(PopupActivity.class, popup[0]).setup();
        int flags = shown.get().getWindow().getAttributes().flags;
        // Closed before asserting: a popup left running is process-wide state the other case would see.
        shown.pause().stop().destroy();
        assertNotEquals("the popup shown with the screen off should turn the screen on", 0,
                flags & WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    }
}
