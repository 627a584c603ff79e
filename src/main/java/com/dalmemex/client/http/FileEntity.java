/*
 * Apache HttpClient file entity that streams through this package's OutputStream wrapper so a
 * listener can follow upload progress, and reports how many bytes that wrapper has written.
 */
package com.dalmemex.client.http;

import java.io.File;
import java.io.IOException;

public class FileEntity extends org.apache.http.entity.FileEntity {
    private OutputStream.OnProgressListener progressListener;
    private OutputStream out;

    public FileEntity(File file, String contentType, OutputStream.OnProgressListener listener) {
        super(file, contentType);
        progressListener = listener;
    }

    @Override
    public void writeTo(java.io.OutputStream outputStream) throws IOException {
        // Each write builds a new wrapper, so getWrittenLength reports only the most recent write.
        this.out = new OutputStream(outputStream, progressListener);
        super.writeTo(out);
    }

    /**
     * Returns 0 before the first writeTo.
     */
    public long getWrittenLength() {
        return (out == null) ? 0 : out.getWrittenLength();
    }
}
