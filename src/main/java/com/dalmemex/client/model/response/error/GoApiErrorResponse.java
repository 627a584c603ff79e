/*
 * Models an API error body as Gson reads it. It has a top-level message and numeric code, plus a
 * list of per-field errors. Each field error names the field and carries its own message and code.
 */
package com.dalmemex.client.model.response.error;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class GoApiErrorResponse {
    @SerializedName("message")
    public String message;
    @SerializedName("error_code")
    public int erorCode;

    @SerializedName("errors")
    public ArrayList<FieldsError> fieldsErrors;

    public static class FieldsError {
        @SerializedName("message")
        public String message;
        @SerializedName("field")
        public String field;
        @SerializedName("error_code")
        public int erorCode;

        final GoApiErrorResponse response;

        public FieldsError(GoApiErrorResponse response) {
            this.response = response;
        }
    }
}
