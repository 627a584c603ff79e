package com.dalmemex.edge.postdata;

import com.dalmemex.edge.request.contact.AddMayKnowListRequest.Source;

/**
 * Body of POST /v1/may_know_users/{id}: where the user was found, e.g. {"source":"explore"}.
 */
public class AddMayKnowListData {
    private final Source source;

    public AddMayKnowListData(Source source) {
        this.source = source;
    }
}
