/*
 * Paging cursor read from a list response's next object.
 */
package com.dalmemex.client.forums.data;

import com.google.gson.annotations.SerializedName;

public class ForumNext {
    @SerializedName("start_id")
    public int startId;

    public ForumNext() {}

    public ForumNext(int startId) {
        this.startId = startId;
    }

    /**
     * Accepts 2 up to Integer.MAX_VALUE - 1 only; an absent key leaves 0 and so fails, as does a
     * start id of 1.
     */
    public boolean valid() {
        return startId > 1 && startId < Integer.MAX_VALUE;
    }
}
