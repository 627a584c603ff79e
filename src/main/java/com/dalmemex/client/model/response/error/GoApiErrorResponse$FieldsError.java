package com.dalmemex.client.model.response.error;

import com.google.gson.annotations.SerializedName;

public class GoApiErrorResponse$FieldsError {
    @SerializedName("message")
    public String message;
    @SerializedName("field")
    public String field;
    @SerializedName("error_code")
    public int erorCode;

    final GoApiErrorResponse response;

    /**
     * Gson builds instances without this constructor, so deserialized entries leave response null.
     */
    public GoApiErrorResponse$FieldsError(GoApiErrorResponse response) {
        this.response = response;
    }
}
