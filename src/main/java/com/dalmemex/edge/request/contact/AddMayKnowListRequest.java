/*
 * Adds a user to the "may know" list at /v1/may_know_users/{id}, or removes one from it. The
 * delete flag chosen at construction decides whether newBuilder issues a DELETE or a POST carrying
 * the Source. sendResult stamps the user id and source onto the result Bundle, so a handler can
 * tell which user the answer concerns.
 */
package com.dalmemex.edge.request.contact;

import android.os.Bundle;
import android.os.Handler;

import com.dalmemex.edge.postdata.AddMayKnowListData;
import com.dalmemex.edge.request.EdgeRequest;

public class AddMayKnowListRequest extends EdgeRequest {
    public static final String RELATIVE_URL = "/v1/may_know_users/";

    public String mUserID;

    /**
     * Defaults to false, so the constructors without the flag always add the user.
     */
    private boolean delete = false;

    /**
     * Sent in the POST body through AddMayKnowListData; the DELETE path does not send it.
     */
    public enum Source {
        recommended, direct_message, explore, name_search, youtuber
    }

    public Source mSource;

    public AddMayKnowListRequest(Receiver receiver, String userId, Source source) {
        super(receiver);
        mUserID = userId;
        mSource = source;
    }


    /**
     * delete true removes the user instead of adding them.
     */
    public AddMayKnowListRequest(Receiver receiver, String userId, Source source, boolean delete) {
        super(receiver);
        mUserID = userId;
        mSource = source;
        this.delete = delete;
    }

    public AddMayKnowListRequest(Handler target, int msgId, String userId, Source source) {
        this(target, msgId, userId, source, false);
    }

    public AddMayKnowListRequest(Handler target, int msgId, String userId, Source source,  boolean delete) {
        super(target, msgId);

        this.mUserID = userId;
        this.mSource = source;
        this.delete = delete;
    }


    @Override
    protected Builder newBuilder() {
        // RELATIVE_URL ends in "/", so a user id "42" yields "/v1/may_know_users/42".
        String url = RELATIVE_URL + mUserID;
        return delete ?
                new Builder().relativeUrl(url).delete()
                : new Builder().relativeUrl(url).post(new AddMayKnowListData(mSource));
    }

    @Override
    protected void sendResult(Bundle bundle) {
        // The result carries "id" and "source" on the delete path as well, even though the source
        // was not sent there.
        bundle.putString("id", mUserID);
        bundle.putSerializable("source", mSource);
        super.sendResult(bundle);
    }

}
