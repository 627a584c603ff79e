package com.dalmemex.client.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * A partner game of the game centre (GET /v1/game_center): one entry of its "data".
 */
public class GameCentreModel {
    @SerializedName("game_name")
    private String gameName;
    @SerializedName("game_desc")
    private String gameDesc;
    @SerializedName("game_company")
    private String gameCompany;
    @SerializedName("game_icon")
    private String gameIcon;
    @SerializedName("game_url")
    private String gameUrl;
    @SerializedName("package_name")
    private String packageName;
    @SerializedName("snapshots")
    private List<String> mySnapshots = new ArrayList<>();

    public String getGameName() {
        return gameName;
    }

    public String getGameDesc() {
        return gameDesc;
    }

    public String getgameCompany() {
        return gameCompany;
    }

    public String getGameIcon() {
        return gameIcon;
    }

    public String getGameUrl() {
        return gameUrl;
    }

    public String getPackageName() {
        return packageName;
    }

    public List<String> getMySnapshots() {
        return mySnapshots;
    }
}
