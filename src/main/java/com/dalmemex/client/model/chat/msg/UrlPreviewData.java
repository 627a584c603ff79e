/*
 * Carries a link preview's title, image, site, url, icon and description, plus an int status
 * telling how far fetching the preview got. Gson maps the fields by their JSON keys; the
 * one-argument constructor makes a placeholder with only a status, and the full constructor fills
 * everything at once.
 */
package com.dalmemex.client.model.chat.msg;

import com.google.gson.annotations.SerializedName;

public class UrlPreviewData {

    @SerializedName("title")
    private String title;
    @SerializedName("image")
    private String image;
    @SerializedName("website")
    private String website;
    /**
     * Expected to hold one of the Status values; a JSON object without "status" leaves it 0, which
     * equals PENDING.
     */
    @SerializedName("status")
    private int status;
    @SerializedName("url")
    private String url;
    @SerializedName("favico")
    private String favico;
    @SerializedName("description")
    private String description;

    /**
     * Leaves all text fields null, so readers must handle null title, image and url.
     */
    public UrlPreviewData(int status) {
        this.status = status;
    }

    /**
     * Argument order differs from field order: status comes last here.
     */
    public UrlPreviewData(String title, String image, String website, String url, String favico, String description, int status) {
        this.title = title;
        this.image = image;
        this.website = website;
        this.status = status;
        this.url = url;
        this.favico = favico;
        this.description = description;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getWebsite() {
        return website;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getUrl() {
        return url;
    }

    public String getFavico() {
        return favico;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Numeric codes for the status field, such as SUCCESS 200 or NO_DATA 502, compared as ints.
     */
    public static class Status {
        public static int PENDING = 0;
        public static int SUCCESS = 200;
        public static int FAIL = 500;
        public static int FAIL_NO_IMAGE = 501;
        public static int NO_DATA = 502;

    }
}
