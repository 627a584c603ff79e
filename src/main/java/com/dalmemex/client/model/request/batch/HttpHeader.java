package com.dalmemex.client.model.request.batch;

import com.google.gson.annotations.SerializedName;

/**
 * One header of a GoRequest.
 */
public class HttpHeader {
    @SerializedName("name")
    private String name;
    @SerializedName("value")
    private String value;

    public void setName(String name) {
        this.name = name;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
