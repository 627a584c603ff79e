/*
 * Sends the given UserSettings object as the body of a put() to /v1/user/settings. The object is
 * stored as passed and read only when newBuilder runs.
 */
package com.dalmemex.edge.request;

import android.os.Handler;

import com.dalmemex.edge.postdata.UserSettings;

public class PutUserSettingRequest extends EdgeRequest {
    private UserSettings settings;

    public PutUserSettingRequest(Handler handler, int requestCode, UserSettings settings) {
        super(handler, requestCode);
        this.settings = settings;
    }

    @Override
    protected Builder newBuilder() {
        Builder builder = new Builder();
        String relativeUrl = "/v1/user/settings";
        return builder.relativeUrl(relativeUrl).put(settings);
    }
}
