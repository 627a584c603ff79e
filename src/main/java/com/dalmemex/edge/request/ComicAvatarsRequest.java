package com.dalmemex.edge.request;

import android.os.Handler;
import android.text.TextUtils;
import android.util.Pair;

import java.io.File;

/**
 * Adds or replaces (multipart POST), lists (GET) or removes (DELETE) the user's comic avatars
 * under /v1/user/comic_avatars, depending on Params.action.
 */
public class ComicAvatarsRequest extends EdgeRequest {
    public static final String RELATIVE_URL = "/v1/user/comic_avatars";
    public static final int ADD_OR_UPDATE_AVATAR = 0;
    public static final int LIST_AVATARS = 1;
    public static final int REMOVE_AVATAR = 2;

    private final Params params;

    public ComicAvatarsRequest(Handler handler, int requestCode, Params params) {
        super(handler, requestCode, params);
        this.params = params;
    }

    @Override
    protected Builder newBuilder() {
        Builder builder = new Builder().relativeUrl(RELATIVE_URL);
        switch (params.action) {
            case ADD_OR_UPDATE_AVATAR:
                if (TextUtils.isEmpty(params.key)) {
                    builder.postMultipart(new Pair<>("file", params.file));
                } else {
                    builder.postMultipart(new Pair<>("file", params.file), new Pair<>("replace", params.key));
                }
                break;
            case REMOVE_AVATAR:
                builder.relativeUrl(RELATIVE_URL + "/" + params.key).delete();
                break;
        }
        return builder;
    }

    public static class Params {
        public int action;
        public File file;
        public String key;

        public Params(int action, File file, String key) {
            this.action = action;
            this.file = file;
            this.key = key;
        }
    }
}
