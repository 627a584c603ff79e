package com.dalmemex.util;

import android.content.Context;
import android.text.TextUtils;

import com.dalmemex.client.controller.account.AccountManager;
import com.dalmemex.service.xmpp.ChatServer;

import io.branch.indexing.BranchUniversalObject;
import io.branch.referral.Branch;
import io.branch.referral.BranchError;
import io.branch.referral.util.ContentMetadata;
import io.branch.referral.util.LinkProperties;

/**
 * Deep links of the Branch SDK that carry the inviting user's id ("userID", read back by
 * SplashActivity).
 */
public class BranchHelper {

    private static final String TAG = "BranchHelper";

    public interface CreateDeepLinkCallBack {
        void onLinkReady(String url);
    }

    /**
     * Makes the invitation link for an SMS; when Branch fails, the plain invitation url.
     */
    public static void getSmsInvitationUrl(Context context, final CreateDeepLinkCallBack callBack) {
        String userId = AccountManager.getInstance().getAccountInfo().getUserId();
        new BranchUniversalObject()
                .setCanonicalIdentifier("invite/" + userId)
                .setContentMetadata(new ContentMetadata().addCustomMetadata("userID", userId))
                .generateShortUrl(context, new LinkProperties().setChannel("sms").setFeature("invite"),
                        new Branch.BranchLinkCreateListener() {
                            @Override
                            public void onLinkCreate(String url, BranchError error) {
                                if (error != null || TextUtils.isEmpty(url)) {
                                    Log.w(TAG, "no deep link: ", error == null ? null : error.getMessage());
                                    url = ChatServer.SMS_INVITE_URL;
                                }
                                callBack.onLinkReady(url);
                            }
                        });
    }
}
