package com.dalmemex.client.forums.data;

/**
 * Comment extended with a poster profile, a like flag, and like and comment counters.
 */
public class PosterComment extends ForumComment{
    public ForumUser poster;
    public boolean bLike;
    public int countLike;
    public int countComment;
    public int forumId;

    public PosterComment() {}

    /**
     * Sets forumId both in this class's field and in the inherited one, so reads through either
     * type see the same value.
     */
    public PosterComment(ForumComment comment) {
        super(comment.id, comment.forumId, comment.userId, comment.body, comment.status, comment.createdAt);
        this.forumId = comment.forumId;
    }
}
