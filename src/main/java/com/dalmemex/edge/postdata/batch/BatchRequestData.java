package com.dalmemex.edge.postdata.batch;

import com.dalmemex.util.GsonHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One sub-request of a batch call:
 * {"method":"POST","relative_url":"/v1/contacts","headers":[{"name":..,"value":..}],"body":"<json>",
 * "form_data":{"file":"file1"}}. form_data names the attachment parts sent with the batch.
 */
public class BatchRequestData {
    private Method method;
    private String relativeUrl;
    private List<Header> headers;
    private String body;
    private Map<String, String> formData;
    /** Filled in with the account's Facebook token by the batch request when it is sent. */
    private transient boolean facebookToken;

    public enum Method {
        GET, POST, PUT, DELETE
    }

    public static class Header {
        private String name;
        private String value;

        public Header(String name, String value) {
            this.name = name;
            this.value = value;
        }

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }
    }

    public boolean needsFacebookToken() {
        return facebookToken;
    }

    public void addHeader(String name, String value) {
        if (headers == null) {
            headers = new ArrayList<>();
        }
        headers.add(new Header(name, value));
    }

    public static class Builder {
        private final BatchRequestData data = new BatchRequestData();

        public Builder setMethod(Method method) {
            data.method = method;
            return this;
        }

        public Builder setRelativeUrl(String relativeUrl) {
            data.relativeUrl = relativeUrl;
            return this;
        }

        public Builder setPostBody(Object body) {
            data.body = GsonHelper.toJson(body);
            return this;
        }

        public Builder withFacebookToken() {
            data.facebookToken = true;
            return this;
        }

        public Builder addFromData(String name, String value) {
            if (data.formData == null) {
                data.formData = new HashMap<>();
            }
            data.formData.put(name, value);
            return this;
        }

        public BatchRequestData build() {
            return data;
        }
    }
}
