package com.dalmemex.client.model.request.invation;

import com.google.gson.annotations.SerializedName;

/**
 * A contact invited by SMS; number is digits only, with the country calling code.
 */
public class Invitee {
    @SerializedName("name")
    private String name;
    @SerializedName("number")
    private String number;

    public void setName(String name) {
        this.name = name;
    }

    public void setNumber(String number) {
        this.number = number;
    }
}
