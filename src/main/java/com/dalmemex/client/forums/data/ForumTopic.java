/*
 * Forum topic as parsed from the server and as sent back to it. Only the @Expose fields
 * (categories, title, description, contents, and each content's type and url) are written by
 * toServerJson, so they form the outgoing body, while id, userId, status, counts and dates arrive
 * only in responses. Content holds one media item, and getResourcesByType filters the contents by
 * type.
 */
package com.dalmemex.client.forums.data;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class ForumTopic {
    @SerializedName("id")
    public int id;

    @SerializedName("category_ids")
    @Expose
    public int[] categoryIds;

    @SerializedName("user_id")
    public int userId;

    @SerializedName("title")
    @Expose
    public String title;

    @SerializedName("description")
    @Expose
    public String description;

    @SerializedName("contents")
    @Expose
    public Content[] contents;

    @SerializedName("status")
    public String status;

    @SerializedName("latest_comment")
    public ForumComment latestComment;

    @SerializedName("comments_count")
    public int commentCount;

    @SerializedName("stars_count")
    public int starCount;

    @SerializedName("created_at")
    public String createdAt;


    /**
     * One attached media item; its source lives in src but is read and written under the JSON key
     * "url".
     */
    public static class Content {
        public static final String TYPE_IMAGE = "img";
        public static final String TYPE_VIDEO = "video";
        public static final String TYPE_YOUTUBE = "youtube";
        public static final String TYPE_URL = "url";
        public static final String TYPE_THUMBNAIL = "thumbnail";

        @SerializedName("type")
        @Expose
        public String type;

        @SerializedName("url")
        @Expose
        public String src;

        public Content(String type, String src) {
            this.type = type;
            this.src = src;
        }

        /**
         * Both type and src must be non-empty; null counts as empty.
         */
        public boolean valid() {
            return !TextUtils.isEmpty(src) && !TextUtils.isEmpty(type);
        }
    }

    public ForumTopic() {}

    /**
     * Copies every field; PosterTopic uses it to clone a parsed topic.
     */
    public ForumTopic(int id, int[] categoryIds, int userId, String title, String description, Content[] contents, String status, ForumComment latestComment, int commentCount, int starCount, String createdAt) {
        this.id = id;
        this.categoryIds = categoryIds;
        this.userId = userId;
        this.title = title;
        this.description = description;
        this.contents = contents;
        this.status = status;
        this.latestComment = latestComment;
        this.commentCount = commentCount;
        this.starCount = starCount;
        this.createdAt = createdAt;
    }

    /**
     * Sets only the exposed fields; id, userId and the counts stay 0, and status, latestComment
     * and createdAt stay null.
     */
    public ForumTopic(String title, String description, int[] categoryIds, Content[] contents) {
        this.title = title;
        this.description = description;
        this.categoryIds = categoryIds;
        this.categoryIds = categoryIds;
        this.contents = contents;
    }

    /**
     * Fills the same fields as the other four-argument constructor, taking categoryIds first.
     */
    public ForumTopic(int[] categoryIds,String title,String description,Content[] contents) {
        this.categoryIds = categoryIds;
        this.title = title;
        this.description = description;
        this.contents = contents;
    }

    /**
     * Returns matches in their original order, or an empty list if none match; contents and every
     * entry's type must be non-null or the loop throws NullPointerException. The comparison is
     * exact and case-sensitive, so pass a TYPE_ constant such as TYPE_YOUTUBE.
     */
    public ArrayList<Content> getResourcesByType(String type) {
        ArrayList<Content> result = new ArrayList<Content>();
        for(Content content : contents) {
            if(content.type.equals(type)) {
                result.add(content);
            }
        }
        return result;
    }

    /**
     * Writes every non-null field through a default Gson, unlike toServerJson, which writes only
     * the exposed ones.
     */
    public String toJson(){
        return new Gson().toJson(this);
    }

    public String toServerJson() {
        return new GsonBuilder().
                excludeFieldsWithoutExposeAnnotation().
                create().
                toJson(this, getClass());
    }
}
