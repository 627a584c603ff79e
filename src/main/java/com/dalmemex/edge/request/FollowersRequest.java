package com.dalmemex.edge.request;

import android.os.Handler;
import android.text.TextUtils;

/**
 * Fetches the followers of a channel user: GET /v1/users/{id}/followers[?after=cursor].
 */
public class FollowersRequest extends EdgeRequest {
    private final Params params;

    public FollowersRequest(Handler handler, int requestCode, Params params) {
        super(handler, requestCode, params);
        this.params = params;
    }

    @Override
    protected Builder newBuilder() {
        String url = "/v1/users/" + params.dalmemexId + "/followers";
        if (!TextUtils.isEmpty(params.after)) {
            url += "?after=" + params.after;
        }
        return new Builder().relativeUrl(url).get();
    }

    public static class Params {
        public String dalmemexId;
        public String after;

        public Params(String dalmemexId) {
            this.dalmemexId = dalmemexId;
        }

        public Params(String dalmemexId, String after) {
            this.dalmemexId = dalmemexId;
            this.after = after;
        }
    }
}
