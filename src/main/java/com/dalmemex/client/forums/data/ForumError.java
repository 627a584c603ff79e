/*
 * Gson model of a server error body, holding a numeric error code and its message.
 */
package com.dalmemex.client.forums.data;

import com.google.gson.annotations.SerializedName;

public class ForumError {
    @SerializedName("error_code")
    public int code;

    @SerializedName("message")
    public String message;
}
