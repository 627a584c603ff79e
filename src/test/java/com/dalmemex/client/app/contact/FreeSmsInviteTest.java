package com.dalmemex.client.app.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;
import android.widget.ListView;

import com.dalmemex.AppHost;
import com.dalmemex.OldUsers;
import com.dalmemex.R;
import com.dalmemex.TestDriver;
import com.dalmemex.client.app.fragment.dialog.InvitationGetUserNameDialog;
import com.dalmemex.client.app.fragment.invitation.FreeSmsInviteFragment;
import com.dalmemex.provider.ProfilesContract.Profiles;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

/** Free-SMS invitations: the server is asked to invite the phone's contacts not on Dalmemex. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the JVM's TLS, which trusts the stub's certificate
public class FreeSmsInviteTest {
    @Test
    public void theSelectedContactsAreInvitedByTheServerUnderTheNameGiven() throws Exception {
        stubserver.StubServer.ensureRunning();
        AppHost.bindChatService();
        OldUsers ann = OldUsers.create("Ann Free", "hi").goSession();
        SmsInviteTest.phoneBook();
        ContentValues bob = new ContentValues();
        bob.put(Profiles.JID, "bob");
        bob.put(Profiles.TYPE, Profiles.TYPE_PHONE_NUMBER);
        bob.put(Profiles.PHONE_NUMBER, "85291230002");
        RuntimeEnvironment.getApplication().getContentResolver().insert(Profiles.CONTENT_URI, bob);

        // Nothing in the app picks the free-SMS fragment: hosted where the screen hosts its SMS one.
        InviteContactActivityNew screen = Robolectric.buildActivity(InviteContactActivityNew.class).setup().get();
        FreeSmsInviteFragment fragment = new FreeSmsInviteFragment();
        screen.getSupportFragmentManager().beginTransaction().replace(R.id.invite_container, fragment).commitNow();
        ListView list = screen.findViewById(android.R.id.list);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(2, fragment.mAdapter.getSelectedList().size());

        fragment.mBtnSendInvitation.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog ask = ((DialogFragment) fragment.getChildFragmentManager()
                .findFragmentByTag(InvitationGetUserNameDialog.class.getName())).getDialog();
        ((EditText) ask.findViewById(R.id.edit_text)).setText("Ann");
        ask.findViewById(R.id.submit_butt).performClick();
        TestDriver.await(() -> TestDriver.shown() != null, 20);
        assertEquals(screen.getString(R.string.success_count, 2), TestDriver.message(TestDriver.shown()));

        JsonObject invited = TestDriver.call("GET", "/v1/invitations", ann.token, null);
        assertEquals(2, invited.get("total").getAsInt());
        assertEquals("85291230001", invited.getAsJsonArray("data").get(0).getAsJsonObject().get("phone_number").getAsString());
        assertEquals("85291230003", invited.getAsJsonArray("data").get(1).getAsJsonObject().get("phone_number").getAsString());
        TestDriver.shown().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
    }
}
