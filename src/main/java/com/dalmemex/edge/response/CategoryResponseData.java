/*
 * One category as parsed from JSON: id, cover and icon image URLs, name, description and an
 * integer position. Some getters keep the snake-case JSON names, such as getCategory_id and
 * getCover_image_url, while the fields use camel case.
 */
package com.dalmemex.edge.response;

import com.google.gson.annotations.SerializedName;

public class CategoryResponseData {
    @SerializedName("category_id")
    private String categoryId;

    @SerializedName("cover_image_url")
    private String coverImageUrl;

    @SerializedName("icon_image_url")
    private String iconImageUrl;

    @SerializedName("description")
    private String description;

    @SerializedName("name")
    private String name;

    /**
     * Stays 0 when position is absent.
     */
    @SerializedName("position")
    private int position;

    public String getCategory_id() {
        return categoryId;
    }

    public String getCover_image_url() {
        return coverImageUrl;
    }

    public String getDescription() {
        return description;
    }

    public String getName() {
        return name;
    }

    public int getPosition() {
        return position;
    }

    public String getIcon_image_url() {
        return iconImageUrl;
    }
}
