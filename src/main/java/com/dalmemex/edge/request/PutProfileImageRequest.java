/*
 * Uploads a new profile image as a multipart "file" field to /v1/user/profile_image and, on
 * success, stores the returned image and thumbnail URLs on the account. The file is also handed to
 * the base constructor. sendResult checks the bundle, body, parsed response and account in turn
 * and skips the update at the first one that is missing. The bundle is passed on in every case.
 */
package com.dalmemex.edge.request;

import android.os.Bundle;
import android.os.Handler;
import android.util.Pair;

import com.dalmemex.client.controller.account.AccountInfo;
import com.dalmemex.client.controller.account.AccountManager;
import com.dalmemex.edge.response.ProfileImageResponse;
import com.dalmemex.util.GsonHelper;

import java.io.File;

public class PutProfileImageRequest extends EdgeRequest {

    private final File imageFile;

    public PutProfileImageRequest(Handler handler, int requestCode, File imageFile) {
        super(handler, requestCode, imageFile);
        this.imageFile = imageFile;
    }

    @Override
    protected Builder newBuilder() {
        return new Builder().relativeUrl("/v1/user/profile_image").putMultipart(new Pair<>("file", imageFile));
    }

    @Override
    protected void sendResult(Bundle bundle) {
        if (bundle != null) {
            boolean isScs = bundle.getBoolean("is_scs");
            if (isScs) {
                String body = bundle.getString("body");
                if (body != null) {
                    ProfileImageResponse response = GsonHelper.fromJson(body, ProfileImageResponse.class);
                    if (response != null) {
                        AccountInfo accountInfo = AccountManager.getInstance().getAccountInfo();
                        if (accountInfo != null) {
                            // Both URLs are replaced together, so the thumbnail stays paired with
                            // the full image.
                            accountInfo.setProfileImageUrl(response.profileImageUrl);
                            accountInfo.setThumbnailUrl(response.thumbnailUrl);
                            AccountManager.getInstance().updateAccountInfo(accountInfo);
                        }
                    }
                }
            }
        }
        super.sendResult(bundle);
    }

}
