package com.dalmemex.client.model.request.invation;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Body of POST /v1/invitations on the Go server: the inviter's name and the contacts to invite.
 */
public class WalletSMSInvitationRequest {
    @SerializedName("inviter_name")
    private String inviterName;
    @SerializedName("invitees")
    private ArrayList<Invitee> invitees;

    public void setInviterName(String inviterName) {
        this.inviterName = inviterName;
    }

    public ArrayList<Invitee> getInvitees() {
        return invitees;
    }

    public void setInvitees(ArrayList<Invitee> invitees) {
        this.invitees = invitees;
    }
}
