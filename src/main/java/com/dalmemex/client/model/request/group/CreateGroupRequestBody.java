package com.dalmemex.client.model.request.group;

import com.google.gson.annotations.SerializedName;

/**
 * Body of POST /v1/chat/groups, keyed as the group info the server returns.
 */
public class CreateGroupRequestBody {
    @SerializedName("subject")
    private final String subject;
    @SerializedName("group_image_url")
    private final String groupImageUrl;
    @SerializedName("group_thumbnail_url")
    private final String groupThumbnailUrl;

    public CreateGroupRequestBody(String subject, String groupImageUrl, String groupThumbnailUrl) {
        this.subject = subject;
        this.groupImageUrl = groupImageUrl;
        this.groupThumbnailUrl = groupThumbnailUrl;
    }
}
