package com.dalmemex.util;

import android.text.TextUtils;

import com.dalmemex.client.controller.ProfileItem;

import java.text.Collator;
import java.util.Comparator;

/**
 * Orders profiles by name in the rules of the device language; profiles without a name go last.
 */
public class ContactComparator implements Comparator<ProfileItem> {

    private final Collator collator = Collator.getInstance();

    @Override
    public int compare(ProfileItem a, ProfileItem b) {
        String nameA = a.getProfileName();
        String nameB = b.getProfileName();
        if (TextUtils.isEmpty(nameA) || TextUtils.isEmpty(nameB))
            return TextUtils.isEmpty(nameA) ? (TextUtils.isEmpty(nameB) ? 0 : 1) : -1;
        return collator.compare(nameA, nameB);
    }
}
