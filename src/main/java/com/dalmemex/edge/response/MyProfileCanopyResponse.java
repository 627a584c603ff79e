/*
 * One key and URL pair from the profile_canopys list of MyUserProfileResponse. It has setters so
 * it can be changed after parsing.
 */
package com.dalmemex.edge.response;

import com.google.gson.annotations.SerializedName;

public class MyProfileCanopyResponse {

    @SerializedName("key")
    private String key;

    @SerializedName("url")
    private String url;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
