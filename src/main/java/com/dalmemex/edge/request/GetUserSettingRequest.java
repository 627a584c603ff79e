package com.dalmemex.edge.request;

/**
 * Fetches the user's privacy settings: GET /v1/user/settings.
 */
public class GetUserSettingRequest extends EdgeRequest {

    public GetUserSettingRequest(Receiver receiver) {
        super(receiver);
    }

    @Override
    protected Builder newBuilder() {
        return new Builder().relativeUrl("/v1/user/settings").get();
    }
}
