package com.dalmemex.util;

import com.dalmemex.request.Token;

import org.json.JSONException;
import org.json.JSONObject;

/** The body of the Go server's /smsverify call: the phone, the code it received and its country, signed with the server time. */
public class SmsVerifyUtils {
    private final String uuid;
    private final String servertime;
    private final String code;
    private final String country;

    private SmsVerifyUtils(String uuid, String servertime, String code, String country) {
        this.uuid = uuid;
        this.servertime = servertime;
        this.code = code;
        this.country = country;
    }

    public static SmsVerifyUtils getInstance(String uuid, String servertime, String code, String country) {
        return new SmsVerifyUtils(uuid, servertime, code, country);
    }

    public String getDataString() {
        try {
            return new JSONObject().put("uuid", uuid).put("code", code).put("country", country).put("servertime", servertime)
                    .put("secret", Token.getToken(servertime + uuid + code)).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
