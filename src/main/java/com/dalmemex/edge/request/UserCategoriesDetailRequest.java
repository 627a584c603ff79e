/*
 * Pages through /v1/channel_users with a page size and an after cursor, optionally filtered by a
 * category id. The Receiver constructors leave the category null and keep the default limit of 50.
 * The Handler constructors set all three values, using 50 when no limit is given.
 */
package com.dalmemex.edge.request;

import android.os.Handler;
import android.text.TextUtils;

public class UserCategoriesDetailRequest extends EdgeRequest {
    public static final String MAX_LIMIT = "?limit=50";
    public static final String CATEGORY_ID = "?category_id=";
    public static final String RELATIVE_URL = "/v1/channel_users";

    private String categoryId;
    private String after;
    private int limit = 50;

    public UserCategoriesDetailRequest(Receiver receiver) {
        super(receiver);
        this.categoryId = null;
    }

    public UserCategoriesDetailRequest(Receiver receiver, String after) {
        this(receiver);
        this.after = after;
    }

    public UserCategoriesDetailRequest(Handler handler, int requestCode, String after, String categoryId) {
        this(handler, requestCode, 50, after, categoryId);
    }

    public UserCategoriesDetailRequest(Handler handler, int requestCode, int limit, String after, String categoryId) {
        super(handler, requestCode);
        this.limit = limit;
        this.after = after;
        this.categoryId = categoryId;
    }

    @Override
    protected Builder newBuilder() {
        StringBuilder builder;

        // For example, category 7, limit 50 and after x give
        // /v1/channel_users?category_id=7&limit=50&after=x. Without a category, the limit starts
        // the query string. The limit is sent even when it is 0 or negative.
        if (TextUtils.isEmpty(categoryId)) {
            builder = new StringBuilder(RELATIVE_URL)
                    .append("?limit=" + limit);
        } else {
            builder = new StringBuilder(RELATIVE_URL)
                    .append(CATEGORY_ID).append(categoryId).append("&limit=" + limit);
        }
        if (!TextUtils.isEmpty(after)) {
            builder.append("&after=").append(after);
        }
        return new Builder().relativeUrl(builder.toString());
    }
}
