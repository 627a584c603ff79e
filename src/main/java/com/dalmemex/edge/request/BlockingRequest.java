package com.dalmemex.edge.request;

import android.os.Bundle;
import android.os.Handler;

import java.util.Collections;

/**
 * Blocks (POST) or unblocks (DELETE) a user by JID under /v1/blocked_users, or lists the blocked
 * JIDs (GET). The result carries the JID under "jid" and the source under "source".
 */
public class BlockingRequest extends EdgeRequest {
    public static final String RELATIVE_URL = "/v1/blocked_users";
    public static final int BLOCK = 0;
    public static final int UNBLOCK = 1;
    public static final int LIST = 2;

    public enum Source {
        direct_message, setting, contact_info, report, search_name, explore, recommended
    }

    private final Params params;
    private final Source source;

    public BlockingRequest(Handler handler, int requestCode, Params params, Source source) {
        super(handler, requestCode, params);
        this.params = params;
        this.source = source;
    }

    @Override
    protected Builder newBuilder() {
        switch (params.action) {
            case BLOCK:
                return new Builder().relativeUrl(RELATIVE_URL + "/" + params.jid)
                        .post(source == null ? null : Collections.singletonMap("source", source.name()));
            case UNBLOCK:
                return new Builder().relativeUrl(RELATIVE_URL + "/" + params.jid).delete();
            default:
                return new Builder().relativeUrl(RELATIVE_URL).get();
        }
    }

    @Override
    protected void sendResult(Bundle bundle) {
        bundle.putString("jid", params.jid);
        bundle.putString("source", source == null ? null : source.name());
        super.sendResult(bundle);
    }

    public static class Params {
        public int action;
        public String jid;

        public Params(int action, String jid) {
            this.action = action;
            this.jid = jid;
        }
    }
}
