/*
 * Sends the display name, status message, language, time zone and country to /v1/user and, on
 * success, copies the values from the response into the stored account. The fields are packed into
 * UserProfileData once, in the constructor. sendResult updates the account only when both the
 * parsed body and the current account exist. It always hands the bundle to the base class
 * afterwards.
 */
package com.dalmemex.edge.request;

import android.os.Bundle;
import android.os.Handler;

import com.dalmemex.client.controller.account.AccountInfo;
import com.dalmemex.client.controller.account.AccountManager;
import com.dalmemex.edge.postdata.UserProfileData;
import com.dalmemex.edge.response.MyUserProfileResponse;
import com.dalmemex.util.GsonHelper;

public class PutMyProfileRequest extends EdgeRequest {

    private final UserProfileData profileData;

    public PutMyProfileRequest(Handler handler, int requestCode, String displayName, String country,
                               String language, int timeZone, String statusMessage) {
        super(handler, requestCode);
        // UserProfileData takes its arguments in a different order from this constructor: name,
        // status, language, time zone, then country.
        profileData = new UserProfileData(displayName, statusMessage, language, timeZone, country);
    }

    @Override
    protected Builder newBuilder() {
        return new Builder().relativeUrl("/v1/user").put(profileData);
    }

    @Override
    protected void sendResult(Bundle bundle) {
        if (bundle != null) {
            boolean isScs = bundle.getBoolean("is_scs");
            if (isScs) {
                MyUserProfileResponse settingDataResponse = GsonHelper.fromJson(bundle.getString("body"),
                        MyUserProfileResponse.class);
                AccountInfo accountInfo = AccountManager.getInstance().getAccountInfo();
                if (accountInfo != null && settingDataResponse != null) {
                    // The values come from the response body, not from profileData, so the account
                    // holds what the server returned.
                    accountInfo.setDisplayName(settingDataResponse.getDisplayName());
                    accountInfo.setStatusMessage(settingDataResponse.getStatusMessage());
                    accountInfo.setLanguage(settingDataResponse.getLanguage());
                    accountInfo.setTimezone(settingDataResponse.getTimezone());
                    accountInfo.setCountry(settingDataResponse.getCountry());
                    AccountManager.getInstance().updateAccountInfo(accountInfo);
                }
            }
        }
        super.sendResult(bundle);
    }

}
