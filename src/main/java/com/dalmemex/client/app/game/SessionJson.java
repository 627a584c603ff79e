/*
 * Session payload that Gson maps to and from JSON keys given by the SerializedName annotations.
 * platform always starts as "android". The constructor fills eight of the fields and leaves
 * iconUrl, notification and startNotification null until they are set or parsed. Profile holds one
 * player's uid, name, image, color, location and score, keyed by string in profile.
 */
package com.dalmemex.client.app.game;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

public class SessionJson {
    @SerializedName("platform")
    public String platform = "android";
    @SerializedName("game")
    public String game;
    @SerializedName("gid")
    public String gid;
    @SerializedName("type")
    public String type;
    @SerializedName("icon_url")
    public String iconUrl;
    @SerializedName("notification")
    public String notification;
    @SerializedName("start_notification")
    public String startNotification;
    @SerializedName("state")
    public String state;
    @SerializedName("turn")
    public String turn;
    /**
     * A raw Map, so Gson builds its nested values with its default types.
     */
    @SerializedName("data")
    public Map data;
    @SerializedName("profile")
    public Map<String, Profile> profile;
    @SerializedName("game_update_at")
    public String gameUpdateAt;

    public SessionJson(String game, String gid, String type, String state, String turn, Map data, Map<String, Profile> profile, String gameUpdateAt) {
        this.game = game;
        this.gid = gid;
        this.type = type;
        this.state = state;
        this.turn = turn;
        this.data = data;
        this.profile = profile;
        this.gameUpdateAt = gameUpdateAt;
    }

    /**
     * location and score are final and private; they are written only by the constructor or by
     * Gson, and are serialized as loc and score.
     */
    public static class Profile {
        @SerializedName("uid")
        public String uid;
        @SerializedName("name")
        public String name;
        @SerializedName("img")
        public String img;
        @SerializedName("color")
        public String color;
        @SerializedName("loc")
        private final String location;
        @SerializedName("score")
        private final String score;

        /**
         * New profiles always start with an empty location and score "0". yoPhoto is stored as img
         * and yoGender as color.
         */
        public Profile(String uid, String yoName, String yoPhoto, String yoGender) {
            this.location = "";
            this.score = "0";
            this.uid = uid;
            name = yoName;
            img = yoPhoto;
            color = yoGender;
        }
    }
}
