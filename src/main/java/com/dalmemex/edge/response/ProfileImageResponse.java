/*
 * Holds the profile image and thumbnail URLs in public fields.
 */
package com.dalmemex.edge.response;

import com.google.gson.annotations.SerializedName;

public class ProfileImageResponse {

    @SerializedName("profile_image_url")
    public String profileImageUrl;

    @SerializedName("thumbnail_url")
    public String thumbnailUrl;
}
