/*
 * Downloads one URL on a background thread into a fixed cached_canopy.gif under a folder on
 * external storage, with a horizontal ProgressDialog shown meanwhile. onPreExecute creates the
 * dialog. doInBackground streams the response to disk and publishes percentages, which
 * onProgressUpdate feeds to the dialog. onPostExecute then dismisses the dialog and shows a toast
 * if the downloaded flag was set. The byte[] result is null on every path, so success is carried
 * only by that flag.
 */
package com.dalmemex.client.app.canopy.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.Toast;

import com.dalmemex.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

@Deprecated
public class GifImageDownloader extends AsyncTask<String, Integer, byte[]> {

    private ProgressDialog progressDialog;

    private Context context;

    /**
     * Written on the worker thread and read in onPostExecute. It stays false for a null URL, a
     * non-2xx response, a cancel or any caught error.
     */
    private boolean downloaded;

    public GifImageDownloader(Context c) {
        this.context = c;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("Downloading profile covers");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCancelable(true);
        progressDialog.show();
    }

    @Override
    protected byte[] doInBackground(String... params) {
        // Only the first argument is used; any further URLs passed to execute are ignored.
        String url = params[0];

        OutputStream output = null;
        HttpURLConnection connection = null;
        InputStream stream = null;
        String extPath = Environment.getExternalStorageDirectory().getPath() + "/Dalmemex/Media/Canopy/cached/";

        // mkdirs creates every missing parent folder, so the first run builds the whole path.
        File file = new File(extPath);
        if(!file.exists())
            file.mkdirs();

        try {
            if(url != null) {
                URL downloadUrl = new URL(url);
                connection = (HttpURLConnection) downloadUrl.openConnection();
                connection.connect();

                // Any 2xx response counts as success and is streamed to disk.
                if (connection.getResponseCode() >= HttpURLConnection.HTTP_OK && connection.getResponseCode() < HttpURLConnection.HTTP_MULT_CHOICE){
                    int contentLength = connection.getContentLength();

                    stream = connection.getInputStream();
                    // The same file name is reused on every run, so each successful download
                    // overwrites the previous one.
                    output = new FileOutputStream(extPath + "cached_canopy.gif");

                    int read = 0;
                    long totalRead = 0l;
                    // Content length is unknown (-1) or zero for some responses
                    byte[] data = new byte[contentLength > 0 ? contentLength : 4096];
                    while((read = stream.read(data)) != -1) {
                        // Cancellation is checked once per chunk read. A cancelled run returns
                        // before the downloaded flag is set, and the finally block still closes
                        // the output and disconnects.
                        if (isCancelled()) {
                            stream.close();
                            return null;
                        }

                        totalRead = totalRead + read;
                        // For example, a 2,000-byte body with 500 bytes read so far publishes 25.
                        // With an unknown length nothing is published and the dialog keeps its
                        // initial state.
                        if(contentLength > 0)
                            publishProgress((int) ((totalRead * 100) / contentLength));

                        output.write(data, 0, read);
                    }
                    downloaded = true;
                } else {
                    Log.d("GifImageDownloader", "Server returned HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
                    return null;
                }
            } else {
                return null;
            }
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            // The partial file is removed only when the output stream was opened; failures before
            // that leave nothing on disk.
            if (output != null)
                new File(extPath + "cached_canopy.gif").delete();
            return null;
        } finally {
            // Runs on every exit, including the early returns inside the loop and the error
            // branches, so streams and the connection are released once.
            try {
                if (output != null)
                    output.close();
                if (stream != null)
                    stream.close();
            } catch (IOException ignored) {
            }

            if (connection != null)
                connection.disconnect();
        }

        return null;
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        progressDialog.setIndeterminate(false);
        progressDialog.setMax(100);
        progressDialog.setProgress(progress[0]);
    }

    @Override
    protected void onPostExecute(byte[] bytes) {
        super.onPostExecute(bytes);

        // This runs only after doInBackground finished without cancellation, so a cancelled task
        // leaves the dialog to its own cancel handling.
        progressDialog.dismiss();
        if (downloaded)
            Toast.makeText(context, "File Downloaded", Toast.LENGTH_SHORT).show();
    }
}
