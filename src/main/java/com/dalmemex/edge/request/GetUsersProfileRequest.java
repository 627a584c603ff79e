/*
 * Builds a request that looks up several user profiles at once by one kind of key, chosen by
 * LookUpMethod. The values are joined into a single query parameter on the /v1/users path. The two
 * Handler constructors route through a private constructor that also keeps optional Params, while
 * the Receiver constructor leaves params null. newBuilder assembles the URL from the stored list
 * and method when the request is built. getMaxOfQueryByMethod gives a batch cap for each method
 * that callers can use to split their lists; nothing in this class enforces those caps.
 */
package com.dalmemex.edge.request;

import android.os.Handler;

import java.util.List;

public class GetUsersProfileRequest extends EdgeRequest {
    public static final int MAX_OF_QUERY_JID = 20;
    public static final int MAX_OF_QUERY_PHONE = 40;
    public static final int MAX_OF_QUERY_FACEBOOK = 40;
    public static final int MAX_OF_QUERY_USER_ID = 40;
    /**
     * Every public constructor sets this to true. When it is false, newBuilder turns off the
     * access-token header through disableXAccessToken.
     */
    private boolean useAccessToken = true;
    private List<String> lookUpValues;
    private LookUpMethod lookUpMethod;
    /**
     * Optional extra data that is also handed to the base constructor. It is null for the Receiver
     * constructor and for the four-argument Handler constructor.
     */
    private final Params params;

    public GetUsersProfileRequest(Handler handler, int requestCode, List<String> values, LookUpMethod method,
                                  Params params) {
        this(handler, requestCode, true, values, method, params);
    }

    public GetUsersProfileRequest(Handler handler, int requestCode, List<String> values, LookUpMethod method) {
        this(handler, requestCode, true, values, method, null);
    }

    public GetUsersProfileRequest(Receiver receiver, List<String> values, LookUpMethod method) {
        super(receiver);
        useAccessToken = true;
        lookUpValues = values;
        lookUpMethod = method;
        params = null;
    }

    private GetUsersProfileRequest(Handler handler, int requestCode, boolean use, List<String> values,
                                   LookUpMethod method, Params params) {
        super(handler, requestCode, params);
        useAccessToken = use;
        lookUpValues = values;
        lookUpMethod = method;
        this.params = params;
    }

    @Override
    protected Builder newBuilder() {
        Builder builder = new Builder().relativeUrl(buildRelativeUrl());
        if (!useAccessToken) {
            builder.disableXAccessToken();
        }
        return builder.get();
    }

    /**
     * Joins the values with commas and adds no trailing comma. For example, method jid with
     * ["a","b"] gives /v1/users?chat_ids=a,b. Values are appended without encoding, and an empty
     * list leaves only the parameter name, as in /v1/users?ids=.
     */
    private String buildRelativeUrl() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("/v1/users");

        switch (lookUpMethod) {
            case phone:
                buffer.append("?phone_numbers=");
                break;
            case jid:
                buffer.append("?chat_ids=");
                break;
            case facebook:
                buffer.append("?facebook_ids=");
                break;
            case userId:
                buffer.append("?ids=");
                break;
        }
        int size = lookUpValues.size();
        int comma = size - 1;
        for (int i = 0; i < size; i++) {
            buffer.append(lookUpValues.get(i));
            if (i != comma) {
                buffer.append(",");
            }
        }
        return buffer.toString();
    }

    /**
     * The default of 20 applies only if no case matches. With the current constants, phone,
     * facebook and userId give 40, and jid gives 20.
     */
    public static int getMaxOfQueryByMethod(LookUpMethod method) {
        int max = 20;
        switch (method) {
            case phone:
                max = MAX_OF_QUERY_PHONE;
                break;
            case jid:
                max = MAX_OF_QUERY_JID;
                break;
            case facebook:
                max = MAX_OF_QUERY_FACEBOOK;
                break;
            case userId:
                max = MAX_OF_QUERY_USER_ID;
                break;
        }
        return max;
    }

    public enum LookUpMethod {
        phone,
        jid,
        facebook,
        userId
    }

    public static class Params {
        public String openChatRoomSource;

        public Params(String openChatRoomSource) {
            this.openChatRoomSource = openChatRoomSource;
        }
    }
}
