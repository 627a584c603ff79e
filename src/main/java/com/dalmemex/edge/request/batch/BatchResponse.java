/*
 * Holds one response entry from a batch call, with the status code, headers and body filled by
 * Gson from the JSON keys named in the SerializedName annotations. The headers use
 * BatchRequestData.Header, not the nested Header class declared below.
 */
package com.dalmemex.edge.request.batch;

import com.dalmemex.edge.postdata.batch.BatchRequestData;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class BatchResponse {

    @SerializedName("code")
    private int code;

    @SerializedName("headers")
    List<BatchRequestData.Header> headers;

    @SerializedName("body")
    String body;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public List<BatchRequestData.Header> getHeaders() {
        return headers;
    }

    public void setHeaders(List<BatchRequestData.Header> headers) {
        this.headers = headers;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public static class Header {
        @SerializedName("name")
        String name;
        @SerializedName("value")
        String value;

        public Header(String name, String value) {
            this.name = name;
            this.value = value;
        }
    }
}
