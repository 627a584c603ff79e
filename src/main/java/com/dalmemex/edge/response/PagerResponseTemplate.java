/*
 * Base class with the shared paging fields limit, count, total and next. Subclasses add their own
 * data list.
 */
package com.dalmemex.edge.response;

import com.google.gson.annotations.SerializedName;

public class PagerResponseTemplate {

    @SerializedName("limit")
    private int limit;

    @SerializedName("count")
    private int count;

    @SerializedName("total")
    private int total;

    /**
     * Stays null when the next key is absent.
     */
    @SerializedName("next")
    private NextResponse next;

    public int getLimit() {
        return limit;
    }

    public int getCount() {
        return count;
    }

    public int getTotal() {
        return total;
    }

    public NextResponse getNext() {
        return next;
    }

}
