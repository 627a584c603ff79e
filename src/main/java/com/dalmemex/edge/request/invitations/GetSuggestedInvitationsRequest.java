/*
 * Builds the GET for suggested invitations, with optional after and limit query parameters and an
 * optional response cache. The public constructors always start at after 0 with limit 100, and the
 * private ones hold the general form. newBuilder builds the query from whichever values are
 * positive and turns caching on only when useCache was set.
 */
package com.dalmemex.edge.request.invitations;

import android.os.Handler;
import android.text.TextUtils;

import com.dalmemex.edge.request.EdgeRequest;
import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.List;

public class GetSuggestedInvitationsRequest extends EdgeRequest {

    private final boolean useCache;

    /**
     * Numeric offset, sent only when above zero.
     */
    private final int after;
    private final int limit;

    public GetSuggestedInvitationsRequest(Receiver receiver, boolean useCache) {
        this(receiver, useCache, 0, 100);
    }

    public GetSuggestedInvitationsRequest(Handler handler, int msgId, boolean useCache) {
        this(handler, msgId, useCache, 0, 100);
    }

    private GetSuggestedInvitationsRequest(Handler handler, int msgId, boolean useCache, int after,
            int limit) {
        super(handler, msgId);
        this.useCache = useCache;
        this.after = after;
        this.limit = limit;
    }

    private GetSuggestedInvitationsRequest(Receiver receiver, boolean useCache, int after,
            int limit) {
        super(receiver);

        this.useCache = useCache;
        this.after = after;
        this.limit = limit;
    }

    @Override
    protected Builder newBuilder() {
        StringBuilder builder = new StringBuilder("/v1/suggested_invitations");

        // Each parameter is added only when it is positive. With the defaults the URL is
        // /v1/suggested_invitations?limit=100, and with both values at zero or below no question
        // mark is appended.
        List<String> params = new ArrayList<>();
        if (after > 0) {
            params.add("after=" + after);
        }
        if (limit > 0) {
            params.add("limit=" + limit);
        }

        String query = Joiner.on("&").join(params);
        if (!TextUtils.isEmpty(query)) {
            builder.append("?").append(query);
        }

        Builder requestBuilder = new Builder().relativeUrl(builder.toString()).get();
        // When useCache is false the builder is returned with no cache settings.
        if (useCache) {
            requestBuilder.tryCache(true)
                    .keepCacheFor(7 * 24 * 60 * 60);     // cache this request for 1 week
        }

        return requestBuilder;
    }
}
