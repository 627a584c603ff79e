/*
 * A key and URL pair, filled by Gson or built directly in code.
 */
package com.dalmemex.edge.response;

import com.google.gson.annotations.SerializedName;

public class KeyUrlPair {

    @SerializedName("key")
    public String key;

    @SerializedName("url")
    public String url;

    // For Gson
    public KeyUrlPair() {

    }

    /**
     * Builds a pair from the given values.
     */
    public KeyUrlPair(String key, String url) {
        this.key = key;
        this.url = url;
    }

}
