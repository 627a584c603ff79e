/*
 * Wraps a single text message for sending to the server.
 */
package com.dalmemex.client.forums.data;

import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ForumMessage {
    @Expose
    @SerializedName("message")
    private String message;

    public ForumMessage(String message) {
        this.message = message;
    }

    public String toServerJson() {
        return new GsonBuilder().
                excludeFieldsWithoutExposeAnnotation().
                create().
                toJson(this, getClass());
    }
}
