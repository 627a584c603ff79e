package com.dalmemex.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.List;

/**
 * A multipart/form-data POST over HttpURLConnection, streamed in chunks: the connection opens
 * in the constructor, each part is written as it is added, finish() sends the end and reads the
 * reply.
 */
public class MultipartUtility {

    private static final String LINE = "\r\n";
    private static final int CHUNK = 8192;

    private final String boundary;
    private final String charset;
    private final HttpURLConnection connection;
    private final OutputStream out;

    public interface ProgressListener {
        void onRequestProgressUpdate(long uploadedBytes, long totalBytes);
    }

    public static class UploadResult {
        private final String response;

        UploadResult(String response) {
            this.response = response;
        }

        public String getResponse() {
            return response;
        }
    }

    /**
     * @param boundary the part boundary, null for a new one
     */
    public MultipartUtility(String requestURL, String charset, String boundary) throws IOException {
        this.charset = charset;
        this.boundary = boundary != null ? boundary : "----" + Long.toHexString(System.nanoTime());
        connection = (HttpURLConnection) new URL(requestURL).openConnection();
        connection.setUseCaches(false);
        connection.setDoOutput(true);
        connection.setDoInput(true);
        connection.setRequestMethod("POST");
        connection.setChunkedStreamingMode(CHUNK);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + this.boundary);
        out = connection.getOutputStream();
    }

    /**
     * Sends the file as the part fieldName; the listener hears of each chunk written.
     */
    public void addFilePart(String fieldName, File file, ProgressListener listener) throws IOException {
        String type = URLConnection.guessContentTypeFromName(file.getName());
        writeText("--" + boundary + LINE
                + "Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + file.getName() + "\"" + LINE
                + "Content-Type: " + (type == null ? "application/octet-stream" : type) + LINE
                + "Content-Transfer-Encoding: binary" + LINE + LINE);
        long totalBytes = file.length();
        long uploadedBytes = 0;
        InputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[CHUNK];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                uploadedBytes += read;
                if (listener != null) {
                    listener.onRequestProgressUpdate(uploadedBytes, totalBytes);
                }
            }
        } finally {
            in.close();
        }
        writeText(LINE);
    }

    /**
     * Ends the request and returns the reply (the error body for an error status).
     */
    public List<UploadResult> finish() throws IOException {
        writeText("--" + boundary + "--" + LINE);
        out.close();
        try {
            int status = connection.getResponseCode();
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buffer = new byte[CHUNK];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    body.write(buffer, 0, read);
                }
                in.close();
            }
            return Collections.singletonList(new UploadResult(body.toString(charset)));
        } finally {
            connection.disconnect();
        }
    }

    private void writeText(String text) throws IOException {
        out.write(text.getBytes(charset));
    }
}
