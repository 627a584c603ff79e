/*
 * Builds the paged GET on /v1/explores. It always sends limit and the user's country code and adds
 * an after cursor when one is set.
 */
package com.dalmemex.edge.request.recommended;

import android.os.Handler;
import android.text.TextUtils;

import com.dalmemex.client.controller.account.AccountManager;
import com.dalmemex.edge.request.EdgeRequest;

public class ExploreUserRequest extends EdgeRequest {

    private String after;
    private int limit = 10;

    public ExploreUserRequest(Handler handler, int msgId, int limit, String after) {
        super(handler, msgId);
        this.limit = limit;
        this.after = after;
    }

    public ExploreUserRequest(EdgeRequest.Receiver receiver) {
        super(receiver);
        // The Receiver form asks for 30 per page and leaves after null, so it fetches the first
        // page.
        this.limit = 30;
    }

    public ExploreUserRequest(Handler handler, int msgId, String after) {
        this(handler, msgId, 10, after);
    }

    @Override
    protected Builder newBuilder() {

        // The country code is read from AccountManager each time a builder is made. For example,
        // limit 10, country US and after x give /v1/explores?limit=10&country_code=US&after=x.
        StringBuilder relativeUrl = new StringBuilder("/v1/explores?limit=")
                .append(this.limit).append("&country_code=")
                .append(AccountManager.getInstance().getUserCountry());

        if (!TextUtils.isEmpty(this.after)) {
            relativeUrl.append("&after=").append(this.after);
        }
        return new Builder().relativeUrl(relativeUrl.toString());
    }
}
