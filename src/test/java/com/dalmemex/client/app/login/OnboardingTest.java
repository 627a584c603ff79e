package com.dalmemex.client.app.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.dalmemex.ChatUsers;
import com.dalmemex.R;
import com.dalmemex.TestDriver;
import com.dalmemex.client.app.ChatActivity;
import com.dalmemex.client.app.MainApplication;
import com.dalmemex.client.app.TabFragmentActivity;
import com.dalmemex.client.app.onboarding.OnboardingStep1Fragment;
import com.dalmemex.client.app.onboarding.OnboardingStep3Fragment;
import com.dalmemex.provider.ChatsContract.Messages;
import com.dalmemex.provider.util.ProfilesUtils;
import com.dalmemex.xmpp.extension.DalmemexPacketExtension;

import org.jivesoftware.smack.packet.Message;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/** The onboarding chat with the team account after sign-up. */
@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {
    @After
    public void signOut() {
        TestDriver.signOut();
    }

    private static boolean teamKnown() {
        Cursor c = ProfilesUtils.getDalmemexTeamUserCursor(RuntimeEnvironment.getApplication());
        try {
            return c != null && c.getCount() > 0;
        } finally {
            if (c != null) c.close();
        }
    }

    @Test
    public void aNewUserMakesAFaceSeesTheTeamsMessagesAndWinks() throws Exception {
        String me = ChatUsers.signInApp();
        try (ChatUsers.Peer team = ChatUsers.team(TestDriver.token())) {
            for (String text : new String[]{"Welcome to Dalmemex", "Make a face and wink"}) {
                Message hello = new Message(me + "@dalmemex.com", Message.Type.chat);
                hello.setBody(text);
                hello.addExtension(new DalmemexPacketExtension("cz", "cz:ext", Messages.TYPE_TEXT));
                team.send(hello);
            }
            TestDriver.await(OnboardingTest::teamKnown, 20);
        }
        RegistrationActivity reg = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        reg.gotoPage(4, null);
        shadowOf(Looper.getMainLooper()).idle();
        reg.findViewById(R.id.tv_stay_alone).performClick();
        TestDriver.await(() -> shadowOf(reg).peekNextStartedActivity() != null, 10);
        Intent open = shadowOf(reg).getNextStartedActivity();
        assertEquals(1109, open.getIntExtra("additional_action", 0));

        ChatActivity room = Robolectric.buildActivity(ChatActivity.class, open).setup().get();
        TestDriver.await(() -> room.getSupportFragmentManager().findFragmentByTag(OnboardingStep1Fragment.TAG) != null, 20);
        assertFalse(room.findViewById(R.id.wink).isEnabled());
        assertEquals(0, room.mChatadapter.getItemCount());
        room.onBackPressed();
        assertFalse(room.isFinishing());

        RecyclerView faces = room.findViewById(R.id.avatar_list);
        faces.measure(0, 0);
        faces.layout(0, 0, 1000, 200);
        faces.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent pick = shadowOf(room).getNextStartedActivity();
        File face = new File(room.getCacheDir(), "face.jpg");
        try (FileOutputStream out = new FileOutputStream(face)) {
            Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
        shadowOf(room).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(face)));
        TestDriver.await(() -> room.getSupportFragmentManager().findFragmentByTag(OnboardingStep3Fragment.TAG) != null, 20);
        assertEquals(1, TestDriver.call("GET", "/v1/user/comic_avatars", TestDriver.token(), null).get("total").getAsInt());

        room.getSupportFragmentManager().findFragmentByTag(OnboardingStep3Fragment.TAG).getView().performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, room.mChatadapter.getItemCount());
        // The team's messages (after the chat's first row) come one every 3 s; then the wink button is open.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(3, room.mChatadapter.getItemCount());
        assertTrue(room.findViewById(R.id.wink).isEnabled());

        room.findViewById(R.id.wink).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(MainApplication.getInstance().getConfig().getBooleanPrefs("com.dalmemex.onboarding.show", true));
        room.onBackPressed();
        assertEquals(TabFragmentActivity.class.getName(), shadowOf(room).getNextStartedActivity().getComponent().getClassName());
    }
}
