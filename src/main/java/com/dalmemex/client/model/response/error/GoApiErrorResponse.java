package com.dalmemex.client.model.response.error;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class GoApiErrorResponse {
    @SerializedName("message")
    public String message;
    @SerializedName("error_code")
    public int erorCode;

    /**
     * Per-field errors; null when the response has no errors key.
     */
    @SerializedName("errors")
    public ArrayList<GoApiErrorResponse$FieldsError> fieldsErrors;

}
