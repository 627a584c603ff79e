package com.dalmemex.edge.request;

import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;

/**
 * Searches users by display name, with cursor paging through "after".
 */
public final class SearchRequest extends EdgeRequest {
    private final String displayName;
    private final String countryCode;
    private final int limit;
    private final String after;

    /**
     * @param displayName 查询字符串
     * @param countryCode 国家码
     * @param limit       最大数量
     * @param after       使用游标分页
     */
    public SearchRequest(Handler handler, int requestCode, String displayName, String countryCode, int limit, String
            after) {
        // displayName is also passed to the base class as its params.
        super(handler, requestCode, displayName);
        this.displayName = displayName;
        this.countryCode = countryCode;
        this.limit = limit;
        this.after = after;
    }

    public SearchRequest(Receiver receiver, String displayName, String countryCode, int limit, String after) {
        super(receiver);
        this.displayName = displayName;
        this.countryCode = countryCode;
        this.limit = limit;
        this.after = after;
    }

    @Override
    protected Builder newBuilder() {
        // display_name is always sent, even when empty. The optional parts are left out when
        // empty, or when limit is 0 or below. Example:
        // "/v1/users/_search?display_name=ann&limit=20". The display name is percent-encoded;
        // other values are appended as given.
        StringBuilder builder = new StringBuilder("/v1/users/_search?");
        builder.append("display_name=").append(Uri.encode(displayName));
        if (!TextUtils.isEmpty(countryCode)) {
            builder.append("&country_code=").append(countryCode);
        }
        if (limit > 0) {
            builder.append("&limit=").append(limit);
        }
        if (!TextUtils.isEmpty(after)) {
            builder.append("&after=").append(after);
        }
        return new Builder().get().relativeUrl(builder.toString());
    }


}
