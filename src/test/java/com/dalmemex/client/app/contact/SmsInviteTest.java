package com.dalmemex.client.app.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmemex.AppHost;
import com.dalmemex.R;
import com.dalmemex.client.app.MainScreen;
import com.dalmemex.client.app.fragment.invitation.NormalSmsInviteFragment;
import com.dalmemex.provider.ProfilesContract.Profiles;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** SMS invitations: the phone's contacts not on Dalmemex, invited through the SMS app. */
@RunWith(RobolectricTestRunner.class)
public class SmsInviteTest {
    /** The phone's contacts: Ann, Bob (on Dalmemex) and Cat. */
    static void phoneBook() {
        MainScreen.addressBook("Ann", "+852 9123 0001", "Bob", "+852 9123 0002", "Cat", "+852 9123 0003");
    }

    @Test
    public void contactsNotOnDalmemexAreInvitedBySms() {
        AppHost.bindChatService();
        phoneBook();
        ContentValues bob = new ContentValues();
        bob.put(Profiles.JID, "bob");
        bob.put(Profiles.TYPE, Profiles.TYPE_PHONE_NUMBER);
        bob.put(Profiles.PHONE_NUMBER, "85291230002");
        RuntimeEnvironment.getApplication().getContentResolver().insert(Profiles.CONTENT_URI, bob);

        InviteContactActivityNew screen = Robolectric.buildActivity(InviteContactActivityNew.class).setup().get();
        ListView list = screen.findViewById(android.R.id.list);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("2 friends", ((TextView) screen.findViewById(R.id.dalmemex_num_view)).getText().toString());
        assertFalse(screen.findViewById(R.id.btn_send_invitation).isEnabled());

        list.performItemClick(null, 1, 1);
        assertTrue(screen.findViewById(R.id.btn_send_invitation).isEnabled());
        screen.findViewById(R.id.btn_send_invitation).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent sms = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        assertEquals("sms:+85291230003", sms.getDataString());
        assertEquals(screen.getString(R.string.invite_sms_new), sms.getStringExtra("sms_body"));

        shadowOf(screen).receiveResult(sms, Activity.RESULT_OK, null);
        NormalSmsInviteFragment fragment = (NormalSmsInviteFragment) screen.getSupportFragmentManager().findFragmentById(R.id.invite_container);
        assertTrue(fragment.mAdapter.getSelectedList().isEmpty());
    }
}
