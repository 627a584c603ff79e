/*
 * Mutable holder for a category's id, name, description, image and icon URLs and an int
 * colorDrawable. No SerializedName keys are declared, and every field has a setter.
 */
package com.dalmemex.edge.response;

public class ChannelsCategoryData {
    private String categoryId;
    private String categoryName;
    private String description;
    private String imageUrl;

    private String iconUrl;
    /**
     * Stays 0 until setColorDrawable is called.
     */
    private int colorDrawable;

    public String getCategory_id() {
        return categoryId;
    }

    /**
     * Accessor names differ from field names: Category_id maps to categoryId, ImageURL to imageUrl
     * and IconURL to iconUrl.
     */
    public void setCategory_id(String category_id) {
        this.categoryId = category_id;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String category) {
        this.categoryName = category;
    }

    public int getColorDrawable() {
        return colorDrawable;
    }

    public void setColorDrawable(int colorDrawable) {
        this.colorDrawable = colorDrawable;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getImageURL() {
        return imageUrl;
    }

    public void setImageURL(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getIconURL() {
        return iconUrl;
    }

    public void setIconURL(String iconUrl) {
        this.iconUrl = iconUrl;
    }
}
