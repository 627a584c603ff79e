/*
 * One page of blocking list entries: limit, total and count numbers, a next cursor and a data list
 * of BlockingListData. Every field has a setter, so callers can change or build one after parsing.
 */
package com.dalmemex.edge.response;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class BlockingListResponse {
    @SerializedName("limit")
    private int limit;

    @SerializedName("total")
    private int total;

    @SerializedName("count")
    private int count;

    /**
     * Stays null when the response has no next key.
     */
    @SerializedName("next")
    private NextResponse next;

    @SerializedName("data")
    private List<BlockingListData> data;

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public NextResponse getNext() {
        return next;
    }

    public void setNext(NextResponse next) {
        this.next = next;
    }

    public List<BlockingListData> getData() {
        return data;
    }

    public void setData(List<BlockingListData> data) {
        this.data = data;
    }
}
