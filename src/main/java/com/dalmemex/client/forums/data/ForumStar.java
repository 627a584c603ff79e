/*
 * Gson model of one star record, pairing a topic id with the id of the user who starred it.
 */
package com.dalmemex.client.forums.data;

import com.google.gson.annotations.SerializedName;

public class ForumStar {
    @SerializedName("forum_topic_id")
    public int forumTopicId;

    @SerializedName("user_id")
    public int userId;
}
