/*
 * Reports a user by posting a report type to /v1/users/{chatId}/reports and, on success, logs a
 * Report analytics event carrying that type. Params holds the chat id and the type and is also
 * handed to the base constructor.
 */
package com.dalmemex.edge.request;

import android.os.Bundle;
import android.os.Handler;
import android.util.Pair;

import com.dalmemex.client.app.MainApplication;
import com.dalmemex.edge.postdata.ReportData;
import com.dalmemex.util.statics.StaticTracker;
import com.google.gson.annotations.SerializedName;

public class ReportsRequest extends EdgeRequest {
    private Params params;

    public ReportsRequest(Handler handler, int requestCode, Params params) {
        super(handler, requestCode, params);
        this.params = params;
    }

    @Override
    protected Builder newBuilder() {
        Builder builder = new Builder();
        // For example, chatId 42 gives /v1/users/42/reports; the id is inserted as given.
        String relativeUrl = String.format("/v1/users/" + params.chatId + "/reports");

        builder.post(new ReportData(params.type));
        builder.relativeUrl(relativeUrl);
        return builder;
    }

    @Override
    protected void sendResult(Bundle bundle) {
        if (bundle != null) {
            // A missing flag counts as a failure, so no event is logged.
            boolean isScs = bundle.getBoolean("is_scs", false);
            if (isScs) {
                StaticTracker.trackEventWithBasicInfo(MainApplication.getInstance(), "Report", new Pair("type", params.type));
            }
        }
        super.sendResult(bundle);
    }

    public static class Params {
        @SerializedName("chatId")
        String chatId;
        @SerializedName("type")
        String type;

        public Params(String _chatId, String _type) {
            chatId = _chatId;
            type = _type;

        }
    }
}
