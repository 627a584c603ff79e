package com.dalmemex.edge.request;

import android.os.Handler;
import android.util.Pair;

import com.dalmemex.client.controller.account.AccountManager;
import com.dalmemex.edge.postdata.batch.BatchRequestData;
import com.dalmemex.util.GsonHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Sends several edge calls in one POST to /v1/batch_requests. The reply body is a JSON array of
 * {code, headers, body}, one per sub-request in order. With attachments the list goes as the
 * multipart field "batch", beside one file part per attachment key named in form_data.
 */
public class BatchRequest extends EdgeRequest {
    public static final String RELATIVE_URL = "/v1/batch_requests";

    private final List<BatchRequestData> requests;
    private final Map<String, File> attachments;

    public BatchRequest(Handler handler, int requestCode, List<BatchRequestData> requests) {
        super(handler, requestCode);
        this.requests = requests;
        this.attachments = null;
    }

    public BatchRequest(Receiver receiver, List<BatchRequestData> requests) {
        this(receiver, requests, null);
    }

    public BatchRequest(Receiver receiver, List<BatchRequestData> requests, Map<String, File> attachments) {
        super(receiver);
        this.requests = requests;
        this.attachments = attachments;
    }

    @Override
    protected Builder newBuilder() {
        for (BatchRequestData request : requests) {
            if (request.needsFacebookToken()) {
                request.addHeader("X-Facebook-Access-Token",
                        AccountManager.getInstance().getAccountInfo().getFacebookToken());
            }
        }
        Builder builder = new Builder().relativeUrl(RELATIVE_URL);
        if (attachments == null || attachments.isEmpty()) {
            return builder.post(requests);
        }
        List<Pair<String, ?>> parts = new ArrayList<>();
        parts.add(new Pair<>("batch", GsonHelper.toJson(requests)));
        for (Map.Entry<String, File> attachment : attachments.entrySet()) {
            parts.add(new Pair<>(attachment.getKey(), attachment.getValue()));
        }
        return builder.postMultipart(parts.toArray(new Pair[0]));
    }
}
