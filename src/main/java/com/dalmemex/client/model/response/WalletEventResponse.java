package com.dalmemex.client.model.response;

import com.dalmemex.client.model.WallertEvent;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * GET /v1/wallet/events: the events, newest first, and their refs.
 */
public class WalletEventResponse {
    @SerializedName("data")
    private ArrayList<WallertEvent> wallertEvents = new ArrayList<>();
    @SerializedName("refs")
    private WalletEventRefs refs;

    public ArrayList<WallertEvent> getWallertEvents() {
        return wallertEvents;
    }

    public WalletEventRefs getRefs() {
        return refs;
    }
}
