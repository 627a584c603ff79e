package com.dalmemex.client.model.request.batch;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * One sub-request of a Go batch call (POST /v1/batch_requests); body is the JSON text to send.
 */
public class GoRequest {
    @SerializedName("headers")
    private ArrayList<HttpHeader> headers;
    @SerializedName("method")
    private String method;
    @SerializedName("relative_url")
    private String relativeUrl;
    @SerializedName("body")
    private String body;

    public void setHeaders(ArrayList<HttpHeader> headers) {
        this.headers = headers;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public void setRelativeUrl(String relativeUrl) {
        this.relativeUrl = relativeUrl;
    }

    public void setBody(String body) {
        this.body = body;
    }
}
