/*
 * Builds one of three edits to the user's profile canopies, chosen by Params.action: upload or
 * replace an image, reorder them, or delete one. All three start from the /v1/user/profile_canopys
 * path, which newBuilder extends for reorder and delete. Params is also handed to the base
 * constructor.
 */
package com.dalmemex.edge.request;

import android.os.Handler;
import android.text.TextUtils;
import android.util.Pair;

import com.dalmemex.edge.postdata.ReorderData;

import java.io.File;

public class ProfileCanopysRequest extends EdgeRequest {
    public static final int ADD_OR_UPDATE_CANOPY = 0;
    public static final int REORDER_CANOPY = 1;
    public static final int REMOVE_CANOPY = 2;


    private final Params params;

    public ProfileCanopysRequest(Handler handler, int requestCode, Params params) {
        super(handler, requestCode, params);
        this.params = params;
    }

    @Override
    protected Builder newBuilder() {
        Builder builder = new Builder();
        String relativeUrl = "/v1/user/profile_canopys";

        switch (params.action) {
            case ADD_OR_UPDATE_CANOPY:
                // With no key, the file is sent alone. With a key, the file is sent together with
                // a "replace" field that carries that key.
                if (TextUtils.isEmpty(params.key)) {
                    builder.postMultipart(new Pair<>("file", params.file));
                } else {
                    builder.postMultipart(new Pair<>("file", params.file), new Pair<>("replace", params.key));
                }
                break;

            case REORDER_CANOPY:
                relativeUrl += "/_order";
                builder.put(new ReorderData(params.keys));
                break;

            case REMOVE_CANOPY:
                // For example, key abc gives /v1/user/profile_canopys/abc; the key is appended as
                // given.
                relativeUrl += "/" + params.key;
                builder.delete();
                break;
        }
        // An action that matches none of the three constants adds nothing to the builder and keeps
        // the base path.
        return builder.relativeUrl(relativeUrl);
    }

    /**
     * The keys constructor is used for reorders and leaves id, file and key unset. The other
     * constructors fill id, file and key, leaving whichever of file or key is unused as null.
     */
    public static class Params {
        public int action;
        public int id;
        public File file;
        public String key;
        public String[] keys;

        public Params(int action, int id, File file) {
            this(action, id, file, null);
        }

        public Params(int action, int id, String key) {
            this(action, id, null, key);
        }

        public Params(int action, int id, File file, String key) {
            this.action = action;
            this.id = id;
            this.file = file;
            this.key = key;
        }

        public Params(int action, String[] keys) {
            this.action = action;
            this.keys = keys;
        }
    }
}
