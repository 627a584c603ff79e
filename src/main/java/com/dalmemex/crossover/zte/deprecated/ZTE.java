package com.dalmemex.crossover.zte.deprecated;

import android.content.Context;
import android.text.TextUtils;

import com.dalmemex.client.controller.ProfileItem;
import com.dalmemex.crossover.deprecated.CrossoverCompany;
import com.dalmemex.util.MyPhoneUtils;

/**
 * The ZTE crossover: a profile without a country takes the phone's operator country.
 */
public class ZTE extends CrossoverCompany {

    @Override
    public ProfileItem fillProfileData(Context context, ProfileItem profileItem) {
        if (profileItem != null && TextUtils.isEmpty(profileItem.getProfileCountry())) {
            profileItem.setProfileCountry(MyPhoneUtils.getOpCountry(context));
        }
        return profileItem;
    }
}
