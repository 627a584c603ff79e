package com.dalmemex.client.app.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmemex.AppHost;
import com.dalmemex.R;
import com.dalmemex.client.app.fragment.invitation.NormalSmsInviteFragment;
import com.dalmemex.provider.ProfilesContract.Profiles;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** SMS invitations (jobs.md J78): the phone's contacts not on Dalmemex, invited through the SMS app. */
@RunWith(RobolectricTestRunner.class)
public class SmsInviteTest {
    /** The phone's contacts: Ann, Bob (on Dalmemex) and Cat. */
    public static class PhoneBook extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {ContactsContract.CommonDataKinds.Phone.NUMBER,
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME});
            cursor.addRow(new Object[] {"+852 9123 0001", "Ann"});
            cursor.addRow(new Object[] {"+852 9123 0002", "Bob"});
            cursor.addRow(new Object[] {"+852 9123 0003", "Cat"});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void contactsNotOnDalmemexAreInvitedBySms() {
        AppHost.bindChatService();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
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
