package com.dalmemex.util;

import android.content.Context;
import android.os.Handler;

import com.dalmemex.request.SubmitVoiceIntroRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** File steps of the voice introduction. */
public class FileUtil {

    /**
     * Copies the recorded voice to its upload name and uploads it; the result reaches the handler
     * as requestCode with the status in arg1 and the URL in obj (504 when the copy fails).
     */
    public static void copyTempVoice(final String tempPath, final String destPath, final Handler handler,
            final int requestCode, final Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                File dest = new File(destPath);
                try (InputStream in = new FileInputStream(tempPath); OutputStream out = new FileOutputStream(dest)) {
                    byte[] buf = new byte[8192];
                    for (int n; (n = in.read(buf)) > 0; ) {
                        out.write(buf, 0, n);
                    }
                } catch (IOException e) {
                    Log.w("FileUtil", "copyTempVoice: " + e);
                    handler.obtainMessage(requestCode, 504, 0, null).sendToTarget();
                    return;
                }
                SubmitVoiceIntroRequest.start(context, handler, requestCode, dest);
            }
        }).start();
    }
}
