/*
 * Builds the GET for one page of chat groups, 50 per page, continuing after a cursor when one is
 * given.
 */
package com.dalmemex.edge.request.group;

import android.text.TextUtils;

import com.dalmemex.edge.request.EdgeRequest;

public class GetGroupListRequest extends EdgeRequest {
    private String cursor = null;
    private final int limit = 50;

    public GetGroupListRequest(Receiver receiver, String cursor) {
        super(receiver);
        this.cursor = cursor;
    }

    @Override
    protected Builder newBuilder() {
        String url;

        // A null or empty cursor asks for the first page; for cursor abc the URL is
        // /v1/chat/groups?limit=50&after=abc, otherwise /v1/chat/groups?limit=50.
        if (this.cursor != null && !TextUtils.isEmpty(this.cursor)) {
            url = "/v1/chat/groups" + "?" + "limit" + "=" + this.limit + "&" + "after" + "=" + this.cursor;
        } else {
            url = "/v1/chat/groups" + "?" + "limit" + "=" + this.limit;
        }

        return new Builder().relativeUrl(url);
    }
}
