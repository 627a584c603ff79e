/*
 * Builds the paged GET on /v1/youtubers. Limit is always in the query, and after is added only
 * when it is non-empty.
 */
package com.dalmemex.edge.request.recommended;

import android.os.Handler;
import android.text.TextUtils;

import com.dalmemex.edge.request.EdgeRequest;

@Deprecated
public class RecommendedChannelRequest extends EdgeRequest {

    public static final String RELATIVE_URL = "/v1/youtubers";
    public static final String MAX_LIMIT = "?limit=50";
    private String after;
    private int limit = 50;

    public RecommendedChannelRequest(Handler handler, int msgId, int limit, String after) {
        super(handler, msgId);
        this.limit = limit;
        this.after = after;
    }

    /**
     * The Receiver form keeps the field default of 50 and a null after, so it fetches the first
     * page.
     */
    public RecommendedChannelRequest(EdgeRequest.Receiver receiver) {
        super(receiver);
    }

    public RecommendedChannelRequest(Handler handler, int msgId, String after) {
        this(handler, msgId, 50, after);
    }

    @Override
    protected Builder newBuilder() {

        // For limit 20 and after abc the URL is /v1/youtubers?limit=20&after=abc. A null or empty
        // after drops the second parameter.
        StringBuilder relativeUrl = new StringBuilder(RELATIVE_URL).
                append("?limit=" + this.limit);

        if (!TextUtils.isEmpty(this.after)) {

            relativeUrl.append("&after=").append(this.after);
        }
        return new Builder().relativeUrl(relativeUrl.toString());
    }
}
