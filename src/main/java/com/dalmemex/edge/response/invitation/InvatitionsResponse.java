/*
 * Paged Gson model whose "data" key holds a single invitation object, not an array, with public
 * fields for user, phone number, status and raw timestamps.
 */
package com.dalmemex.edge.response.invitation;

import com.dalmemex.edge.response.PagerResponseTemplate;
import com.google.gson.annotations.SerializedName;

public class InvatitionsResponse extends PagerResponseTemplate {
    @SerializedName("data")
    public Data data;

    public static class Data {
        @SerializedName("user_id")
        public String userId;

        @SerializedName("phone_number")
        public String phoneNumber;

        @SerializedName("created_at")
        public String createdAt;

        @SerializedName("updated_at")
        public String updatedAt;

        /**
         * Status is kept as the raw JSON string.
         */
        @SerializedName("status")
        public String status;

    }
}
