/*
 * Parsed list of games, with public count, limit and total fields and an array of Data entries.
 */
package com.dalmemex.edge.response;

import com.google.gson.annotations.SerializedName;

public class GamesResponse {

    @SerializedName("count")
    public int count;

    @SerializedName("data")
    public Data[] data;

    @SerializedName("limit")
    public int limit;

    @SerializedName("total")
    public int total;

    /**
     * One game, with ids, name, type, orientation, icon and URL. The created_at and updated_at
     * timestamps stay raw strings, not parsed dates.
     */
    public static class Data {

        @SerializedName("created_at")
        public String createdAt;

        @SerializedName("icon_url")
        public String iconUrl;

        @SerializedName("id")
        public String id;

        @SerializedName("name")
        public String name;

        @SerializedName("orientation")
        public String orientation;

        @SerializedName("reference_id")
        public String referenceId;

        @SerializedName("type")
        public String type;

        @SerializedName("updated_at")
        public String updatedAt;

        @SerializedName("url")
        public String url;

    }
}
