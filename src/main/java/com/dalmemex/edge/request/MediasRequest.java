/*
 * Uploads one file as a multipart form field named "file" to /v1/medias. The file is also handed
 * to the base constructor along with the handler and request code.
 */
package com.dalmemex.edge.request;

import android.os.Handler;
import android.util.Pair;

import java.io.File;

public class MediasRequest extends EdgeRequest {
    public static final String RELATIVE_PATH = "/v1/medias";

    private File file;

    public MediasRequest(Handler handler, int requestCode, File file) {
        super(handler, requestCode, file);
        this.file = file;
    }

    @Override
    protected Builder newBuilder() {
        return new Builder().postMultipart(new Pair<>("file", file))
                .relativeUrl(RELATIVE_PATH);
    }
}
