/*
 * Holds the app configuration that Gson reads from JSON: the invite credit settings under
 * "event_credits" and the recharge operator list under "recharge_operators".
 */
package com.dalmemex.client.model.response.config;

import com.dalmemex.util.TelecomUtils.TelecomData;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class AppConfig {

    @SerializedName("event_credits")
    private EventCredit eventCredit;

    /**
     * Starts as an empty list, so when the key is missing from the JSON, the getter still returns
     * an empty list rather than null.
     */
    @SerializedName("recharge_operators")
    private List<TelecomData> avaliableOperators = new ArrayList<>();

    public EventCredit getEventCredit() {
        return eventCredit;
    }

    public void setEventCredit(EventCredit eventCredit) {
        this.eventCredit = eventCredit;
    }

    public List<TelecomData> getAvaliableOperators() {
        return avaliableOperators;
    }

    public void setAvaliableOperators(List<TelecomData> avaliableOperators) {
        this.avaliableOperators = avaliableOperators;
    }
}
