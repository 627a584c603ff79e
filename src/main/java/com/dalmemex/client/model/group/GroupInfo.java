/*
 * Describes a chat group as returned in JSON: its id, host, admin, creator, subject, images and
 * member ids, plus creation and update times inherited from CommonFields. All values come from
 * Gson deserialization; the class only exposes getters.
 */
package com.dalmemex.client.model.group;

import com.dalmemex.client.model.CommonFields;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class GroupInfo extends CommonFields {

    @SerializedName("group_id")
    private String groupId;
    @SerializedName("host")
    private String host;
    /**
     * Read straight from the "size" key, not computed from members, so it can differ from
     * members.size().
     */
    @SerializedName("size")
    private int size;
    @SerializedName("admin_id")
    private String adminId;
    @SerializedName("subject")
    private String subject;
    @SerializedName("group_image_url")
    private String groupImageUrl;
    @SerializedName("group_thumbnail_url")
    private String groupThumbnailUrl;
    /**
     * Null when the JSON has no "members" key.
     */
    @SerializedName("members")
    private List<String> members;
    /**
     * Filled from "creator_id", holding an id rather than a user object.
     */
    @SerializedName("creator_id")
    private String creator;

    public String getGroupID() {
        return groupId;
    }

    public String getHost() {
        return host;
    }

    public int getSize() {
        return size;
    }

    public String getAdminId() {
        return adminId;
    }

    public String getSubject() {
        return subject;
    }

    public String getGroupImageUrl() {
        return groupImageUrl;
    }

    public String getGroupThumbnailUrl() {
        return groupThumbnailUrl;
    }

    public List<String> getMembers() {
        return members;
    }

    public String getCreator() {
        return creator;
    }

}
