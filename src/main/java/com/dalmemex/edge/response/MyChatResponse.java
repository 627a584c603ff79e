/*
 * Chat login data: host, user name and password, read through getters.
 */
package com.dalmemex.edge.response;

import com.google.gson.annotations.SerializedName;

public class MyChatResponse {
    @SerializedName("host")
    private String host;

    /**
     * The JSON key is id, so getUsername returns the id value.
     */
    @SerializedName("id")
    private String username;

    @SerializedName("password")
    private String password;

    public String getHost() {
        return host;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
