/*
 * Gson model of a single topic plus the topic, users and stars it references.
 */
package com.dalmemex.client.forums.data;

import com.google.gson.annotations.SerializedName;

public class ForumGetTopicResponse {
    @SerializedName("data")
    public ForumTopic data;

    @SerializedName("refs")
    public ForumRefs refs;
}
