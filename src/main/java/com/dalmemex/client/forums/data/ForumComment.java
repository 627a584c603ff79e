/*
 * Gson model for one forum comment, mapping snake_case JSON keys onto public fields that
 * PosterComment extends.
 */
package com.dalmemex.client.forums.data;

import com.google.gson.annotations.SerializedName;

public class ForumComment {
    @SerializedName("id")
    public int id;

    @SerializedName("forum_id")
    public int forumId;

    @SerializedName("user_id")
    public int userId;

    @SerializedName("body")
    public String body;

    @SerializedName("status")
    public String status;

    @SerializedName("created_at")
    public String createdAt;

    public ForumComment() {}

    /**
     * Copies every field as given; PosterComment's copy constructor relies on it to clone a parsed
     * comment.
     */
    public ForumComment(int id, int forumId, int userId, String body, String status, String createdAt) {
        this.id = id;
        this.forumId = forumId;
        this.userId = userId;
        this.body = body;
        this.status = status;
        this.createdAt = createdAt;
    }
}
