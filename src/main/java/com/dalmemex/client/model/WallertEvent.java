package com.dalmemex.client.model;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * One wallet event (GET /v1/wallet/events): an invitation's credit or a redeem, with its change.
 */
public class WallertEvent {
    @SerializedName("event_type")
    private String eventType;
    @SerializedName("event_status")
    private String eventStatus;
    @SerializedName("change")
    private double change;
    @SerializedName("updated_at")
    private Date updatedAt;
    @SerializedName("refs")
    private Refs refs;

    /** Who was invited, or which number was recharged. */
    public static class Refs {
        @SerializedName("invitee_name")
        private String inviteeName;
        @SerializedName("recharge_number")
        private String rechargeNumber;

        public String getInviteeName() {
            return inviteeName;
        }

        public String getRechargeNumber() {
            return rechargeNumber;
        }
    }

    public String getEventType() {
        return eventType;
    }

    public String getEventStatus() {
        return eventStatus;
    }

    public double getChange() {
        return change;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public Refs getRefs() {
        return refs;
    }
}
