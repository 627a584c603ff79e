/*
 * Carries the credit amount for inviting a user, read from "invite_user" and left at
 * SharedConsts.DEFAULT_CREDIT_PER_USER when that key is absent.
 */
package com.dalmemex.client.model.response.config;

import com.dalmemex.SharedConsts;
import com.google.gson.annotations.SerializedName;

public class EventCredit {

    @SerializedName("invite_user")
    private int amountPerUser = SharedConsts.DEFAULT_CREDIT_PER_USER;


    public int getAmountPerUser() {
        return amountPerUser;
    }

    public void setAmountPerUser(int amountPerUser) {
        this.amountPerUser = amountPerUser;
    }
}
