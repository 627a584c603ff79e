/*
 * Builds the relative URL for the channel user categories endpoint, with a fixed page size of 50
 * and an optional paging cursor. The constructors only record the Receiver or Handler target plus
 * the cursor, and newBuilder turns that stored state into the path and query string.
 */
package com.dalmemex.edge.request;

import android.os.Handler;
import android.text.TextUtils;

public class UserCategoriesRequest extends EdgeRequest {
    public static final String MAX_LIMIT = "?limit=50";

    public static final String RELATIVE_URL = "/v1/channel_user_categories";

    /**
     * Paging cursor; when it is null or empty, no after parameter is added.
     */
    private String after;

    public UserCategoriesRequest(Receiver receiver) {
        super(receiver);
    }

    public UserCategoriesRequest(Receiver receiver,  String after) {
        super(receiver);

        this.after = after;
    }

    public UserCategoriesRequest(Handler target, int msgId) {
        this(target, msgId, null);
    }

    public UserCategoriesRequest(Handler target, int msgId, String after) {
        super(target, msgId);

        // Empty strings are dropped here and the field stays null; newBuilder would skip them
        // anyway through TextUtils.isEmpty.
        if (after != null && !after.isEmpty())
            this.after = after;
    }

    @Override
    protected Builder newBuilder() {
        StringBuilder relativeUrl = new StringBuilder(RELATIVE_URL);

        // MAX_LIMIT already opens the query string with "?", so the cursor is joined with "&",
        // e.g. "/v1/channel_user_categories?limit=50&after=abc".
        relativeUrl.append(MAX_LIMIT);
        if (!TextUtils.isEmpty(this.after)) {
            relativeUrl.append("&after=").append(this.after);
        }

        return new Builder()
                .relativeUrl(relativeUrl.toString());
    }
}
