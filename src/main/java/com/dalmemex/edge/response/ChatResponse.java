package com.dalmemex.edge.response;

import com.google.gson.annotations.SerializedName;

/**
 * Chat identity with id, dalmemex_id and host. Each is null when its key is absent.
 */
public class ChatResponse {
    @SerializedName("id")
    private String id;

    @SerializedName("dalmemex_id")
    private String dalmemexId;

    @SerializedName("host")
    private String host;

    public String getId() {
        return id;
    }

    public String getDalmemexId() {
        return dalmemexId;
    }

    public String getHost() {
        return host;
    }
}
