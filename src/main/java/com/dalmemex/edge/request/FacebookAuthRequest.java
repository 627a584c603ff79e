package com.dalmemex.edge.request;

import com.google.gson.annotations.SerializedName;

/**
 * Signs in with a Facebook access token, sent as X-Facebook-Access-Token, and registers the push
 * token. The reply is an AuthResponse, as for the phone sign-in.
 */
public class FacebookAuthRequest extends EdgeRequest {
    private final String facebookToken;
    private final String pushToken;

    public FacebookAuthRequest(Receiver receiver, String facebookToken, String pushToken) {
        super(receiver);
        this.facebookToken = facebookToken;
        this.pushToken = pushToken;
    }

    @Override
    protected Builder newBuilder() {
        return new Builder().addHeader("X-Facebook-Access-Token", facebookToken)
                .relativeUrl("/v1/auth/facebook")
                .post(new PushTokenBody(pushToken));
    }

    static class PushTokenBody {
        @SerializedName("push_token")
        String pushToken;

        PushTokenBody(String pushToken) {
            this.pushToken = pushToken;
        }
    }
}
