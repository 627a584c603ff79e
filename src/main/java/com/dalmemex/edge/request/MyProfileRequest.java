/*
 * Fetches the current user's profile from /v1/user and, when asked, copies it into the locally
 * stored account before the result goes on to the caller. Only the three-argument Handler
 * constructor can set updateAccount, so results from the other two pass through untouched. On
 * success, sendResult parses the body, rebuilds the canopy list, and copies the display name,
 * phone numbers, image URLs and status message. It then stores the chat config and saves the
 * account, all before super.sendResult runs.
 */
package com.dalmemex.edge.request;

import android.os.Bundle;
import android.os.Handler;

import com.dalmemex.client.controller.account.AccountInfo;
import com.dalmemex.client.controller.account.AccountManager;
import com.dalmemex.client.controller.account.CanopyInfo;
import com.dalmemex.edge.response.MyProfileCanopyResponse;
import com.dalmemex.edge.response.MyUserProfileResponse;
import com.dalmemex.service.xmpp.ChatServer;
import com.dalmemex.util.GsonHelper;

import java.util.ArrayList;
import java.util.List;

public class MyProfileRequest extends EdgeRequest {
    /**
     * Defaults to false; only the three-argument constructor changes it.
     */
    private boolean updateAccount = false;

    public MyProfileRequest(Handler handler, int requestCode, boolean updateAccount) {
        super(handler, requestCode);
        this.updateAccount = updateAccount;
    }

    public MyProfileRequest(Handler handler, int requestCode) {
        super(handler, requestCode);
    }

    public MyProfileRequest(Receiver receiver) {
        super(receiver);
    }

    @Override
    protected Builder newBuilder() {
        return new Builder().relativeUrl("/v1/user");
    }

    @Override
    protected void sendResult(Bundle bundle) {
        if (bundle != null) {
            boolean isScs = bundle.getBoolean("is_scs");
            if (isScs && updateAccount) {
                MyUserProfileResponse settingDataResponse = GsonHelper.fromJson(bundle.getString("body"),
                        MyUserProfileResponse.class);
                if (settingDataResponse != null) {
                    AccountInfo accountInfo = AccountManager.getInstance().getAccountInfo();
                    List<MyProfileCanopyResponse> canopyList = settingDataResponse.getProfileCanopys();
                    // A missing canopy list leaves the stored canopies as they were rather than
                    // clearing them.
                    if (canopyList != null) {
                        List<CanopyInfo> canopyInfos = new ArrayList<CanopyInfo>();
                        for (MyProfileCanopyResponse canopy : canopyList) {
                            String url = canopy.getUrl();
                            canopyInfos.add(new CanopyInfo(canopy.getKey(), url));
                        }
                        accountInfo.setCanopyInfos(canopyInfos);
                    }
                    accountInfo.setDisplayName(settingDataResponse.getDisplayName());
                    accountInfo.setPhoneNumber(settingDataResponse.getPhoneNumbers());
                    accountInfo.setProfileImageUrl(settingDataResponse.getProfileImageUrl());
                    accountInfo.setThumbnailUrl(settingDataResponse.getThumbnailUrl());
                    accountInfo.setStatusMessage(settingDataResponse.getStatusMessage());
                    ChatServer.storeXmppConfig(settingDataResponse.getChat());
                    AccountManager.getInstance().updateAccountInfo(accountInfo);
                }
            }
        }
        // Runs in every case, including a null bundle or a failed call, so the caller always gets
        // the result. On success the account has already been updated by this point.
        super.sendResult(bundle);
    }

}
