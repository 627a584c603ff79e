package com.dalmemex.client.model.response.batch;

import com.google.gson.annotations.SerializedName;

/**
 * One sub-response of a Go batch call, in the order of the requests; response is the JSON text.
 */
public class GoResponse {
    @SerializedName("status_code")
    private int statusCode;
    @SerializedName("response")
    private String response;

    public int getStatusCode() {
        return statusCode;
    }

    public String getResponse() {
        return response;
    }
}
