package com.dalmemex.crossover.deprecated;

import android.content.Context;

import com.dalmemex.client.controller.ProfileItem;

/**
 * Base class for a crossover company that fills profile data.
 */
public abstract class CrossoverCompany {
    public static final String ACCOUNT_UUID = "user";

    /**
     * Returns a ProfileItem; CrossoverHelper.fillData ignores the returned value.
     */
    public abstract ProfileItem fillProfileData(Context context, ProfileItem profileItem);
}
