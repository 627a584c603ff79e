/*
 * Holds the creation and update timestamps that Gson fills from "created_at" and "updated_at";
 * subclasses such as GroupInfo inherit them as read-only getters.
 */
package com.dalmemex.client.model;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class CommonFields {

    @SerializedName("created_at")
    private Date createdAt;
    @SerializedName("updated_at")
    private Date updatedAt;

    public Date getCreatedAt() {
        return createdAt;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

}
