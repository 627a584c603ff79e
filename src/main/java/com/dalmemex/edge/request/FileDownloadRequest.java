package com.dalmemex.edge.request;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.dalmemex.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Downloads a URL into a new file with the given extension in the app's cache folder. The handler
 * gets a message whose what is the request code and whose obj is the file's path, or null when
 * the download failed.
 */
public class FileDownloadRequest implements Callback {
    private static final String TAG = "FileDownloadRequest";
    private static final OkHttpClient CLIENT = new OkHttpClient();

    private final Context context;
    private final Handler handler;
    private final int requestCode;
    private final String url;
    private final String extension;

    public FileDownloadRequest(Context context, Handler handler, int requestCode, String url, String extension) {
        this.context = context.getApplicationContext();
        this.handler = handler;
        this.requestCode = requestCode;
        this.url = url;
        this.extension = extension;
    }

    public void sendRequest() {
        CLIENT.newCall(new Request.Builder().url(url).build()).enqueue(this);
    }

    @Override
    public void onFailure(Call call, IOException e) {
        Log.e(TAG, "failed ", url, " ", e);
        Message.obtain(handler, requestCode, null).sendToTarget();
    }

    @Override
    public void onResponse(Call call, Response response) {
        String path = null;
        try {
            if (response.isSuccessful() && response.body() != null) {
                File file = File.createTempFile("download", "." + extension, context.getCacheDir());
                try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                } catch (IOException e) {
                    file.delete();
                    throw e;
                }
                path = file.getPath();
            }
        } catch (IOException e) {
            Log.e(TAG, "failed ", url, " ", e);
        } finally {
            response.close();
        }
        Message.obtain(handler, requestCode, path).sendToTarget();
    }
}
