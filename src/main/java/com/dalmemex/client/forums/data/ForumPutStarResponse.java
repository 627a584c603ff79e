/*
 * Gson model of the reply to starring a topic: the topic id and its star count.
 */
package com.dalmemex.client.forums.data;

import com.google.gson.annotations.SerializedName;

public class ForumPutStarResponse {
    @SerializedName("forum_topic_id")
    public int forumTopicId;

    @SerializedName("stars_count")
    public int stars_count;
}
