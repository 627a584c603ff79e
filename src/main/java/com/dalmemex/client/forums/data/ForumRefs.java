/*
 * Side data a list or topic response carries: a referenced topic, the users involved and star
 * records.
 */
package com.dalmemex.client.forums.data;

import com.google.gson.annotations.SerializedName;

public class ForumRefs {
    @SerializedName("topic")
    public ForumTopic topic;

    @SerializedName("users")
    public ForumUser[] users;

    @SerializedName("stars")
    public ForumStar[] stars;
}
