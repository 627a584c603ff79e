/*
 * Fetches one page of "may know" users, up to 100 per call, continuing from an optional cursor
 * passed to either constructor.
 */
package com.dalmemex.edge.request.contact;

import android.os.Handler;
import android.text.TextUtils;

import com.dalmemex.edge.request.EdgeRequest;

public class MayKnowListRequest extends EdgeRequest {

    public static final String RELATIVE_URL = "/v1/may_know_users";

    private final int limit = 100;

    private String after = null;

    public MayKnowListRequest(Handler target, int msgId, String after) {
        super(target, msgId);
        this.after = after;
    }

    public MayKnowListRequest(Receiver receiver, String after) {
        super(receiver);
        this.after = after;
    }

    @Override
    protected Builder newBuilder() {
        // With after "xyz" this gives "/v1/may_know_users?limit=100&after=xyz"; a null or empty
        // cursor leaves only the limit.
        String url = RELATIVE_URL + "?limit=" + limit;
        if (!TextUtils.isEmpty(after)) {
            url += "&after=" + after;
        }
        return new Builder().relativeUrl(url);
    }

}
