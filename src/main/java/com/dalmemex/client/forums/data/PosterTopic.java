/*
 * Topic extended with a user profile, a like flag and a list of comments, plus a lookup for its
 * first YouTube item.
 */
package com.dalmemex.client.forums.data;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class PosterTopic extends ForumTopic {
    public ForumUser usrInfo;
    public boolean bLike;
    public List<PosterComment> listComment;

    /**
     * Copies all topic fields and starts with an empty comment list, so listComment is never null
     * after construction.
     */
    public PosterTopic(ForumTopic topic) {
        super(topic.id, topic.categoryIds, topic.userId, topic.title, topic.description, topic.contents, topic.status, topic.latestComment, topic.commentCount, topic.starCount, topic.createdAt);
        listComment = new ArrayList<>();
    }

    /**
     * Skips YouTube entries with an empty src and returns "" when none qualifies; contents must be
     * non-null.
     */
    public String getFirstYoutube() {
        String res = "";

        for (ForumTopic.Content content : contents) {
            if(ForumTopic.Content.TYPE_YOUTUBE.equals(content.type) && !TextUtils.isEmpty(content.src)) {
                res = content.src;
                break;
            }
        }

        return res;
    }
}
