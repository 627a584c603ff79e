package com.dalmemex.edge.request;

import android.os.Handler;

/**
 * Fetches the followers of a channel user: GET /v1/users/{id}/followers.
 */
public class FollowersRequest extends EdgeRequest {
    private final Params params;

    public FollowersRequest(Handler handler, int requestCode, Params params) {
        super(handler, requestCode, params);
        this.params = params;
    }

    @Override
    protected Builder newBuilder() {
        return new Builder().relativeUrl("/v1/users/" + params.dalmemexId + "/followers").get();
    }

    public static class Params {
        public String dalmemexId;

        public Params(String dalmemexId) {
            this.dalmemexId = dalmemexId;
        }
    }
}
