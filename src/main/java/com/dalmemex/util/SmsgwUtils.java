package com.dalmemex.util;

import com.dalmemex.request.Token;

import org.json.JSONException;
import org.json.JSONObject;

/** The body of the Go server's /smsgw call: the phone (country code and national number), signed with the server time. */
public class SmsgwUtils {
    private final String uuid;
    private final String servertime;

    private SmsgwUtils(String uuid, String servertime) {
        this.uuid = uuid;
        this.servertime = servertime;
    }

    public static SmsgwUtils getInstance(String uuid, String servertime) {
        return new SmsgwUtils(uuid, servertime);
    }

    public String getDataString() {
        try {
            return new JSONObject().put("uuid", uuid).put("servertime", servertime)
                    .put("secret", Token.getToken(servertime + uuid)).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
