package com.dalmemex.client.app.contact;

import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;

import com.dalmemex.R;
import com.dalmemex.client.app.MainApplication;
import com.dalmemex.client.app.base.BaseActivity;
import com.dalmemex.client.app.fragment.invitation.NormalSmsInviteFragment;
import com.dalmemex.client.controller.Invitee;
import com.dalmemex.provider.ProfilesContract.Profiles;
import com.dalmemex.util.ContactsUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Invites the phone's contacts who are not on Dalmemex, by the phone's SMS app. The invitation
 * fragment asks this screen for those contacts.
 */
public class InviteContactActivityNew extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_contact_new);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.invite_container, new NormalSmsInviteFragment()).commit();
        }
    }

    /**
     * Contacts whose number no Dalmemex profile has. For free SMS (sent by the server) a contact
     * needs a number with its country code and is listed by it ("+" and the code, as the fragment
     * reads it); otherwise by the number as stored.
     */
    public List<ContactsUtils.ContactData> queryNonDalmemexUser(boolean freeSms) {
        List<ContactsUtils.ContactData> result = new ArrayList<ContactsUtils.ContactData>();
        List<String> numbers = new ArrayList<String>();
        for (Invitee invitee : MainApplication.getInstance().getProfileManager().getSmsInvitees(this)) {
            String number = freeSms ? (invitee.phoneNumber == null ? null : "+" + invitee.phoneNumber) : invitee.rawNumber;
            if (TextUtils.isEmpty(number) || numbers.contains(number)
                    || (invitee.phoneNumber != null && isDalmemexUser(invitee.phoneNumber))) {
                continue;
            }
            numbers.add(number);
            ContactsUtils.ContactData data = new ContactsUtils.ContactData();
            data.id = result.size();
            data.name = invitee.name;
            data.number = number;
            result.add(data);
        }
        return result;
    }

    private boolean isDalmemexUser(String phoneNumber) {
        Cursor cursor = getContentResolver().query(Profiles.CONTENT_URI, new String[] {Profiles.PHONE_NUMBER},
                Profiles.PHONE_NUMBER + "=?", new String[] {phoneNumber}, null);
        if (cursor == null) {
            return false;
        }
        try {
            return cursor.getCount() > 0;
        } finally {
            cursor.close();
        }
    }
}
