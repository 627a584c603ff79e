/*
 * Hosts the capture fragment and registers itself as its callback. It writes a captured bitmap to
 * a new JPEG file in the cache directory and returns that file's Uri as the activity result. On
 * exit, or when the write fails, it finishes without setting a result, so the caller receives the
 * default canceled result with no data.
 */
package com.dalmemex.client.image;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.dalmemex.R;
import com.dalmemex.SharedConsts;
import com.dalmemex.client.app.base.BaseActivity;
import com.dalmemex.util.FileUtils;

import java.io.File;
import java.io.FileOutputStream;

public class CameraCaptureActivity extends BaseActivity implements CameraCaptureFragment.Callback {

    public static String EXTRA_SHOW_CLOSE_BUTTON = "extra_show_close_btn";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_capture_v2);

        // Defaults to true, so the close button is hidden only when the caller passes false
        // explicitly.
        boolean showCloseBtn = getIntent().getBooleanExtra(EXTRA_SHOW_CLOSE_BUTTON, true);
        if (!showCloseBtn) {
            findViewById(R.id.close_camera).setVisibility(View.GONE);
        }

        // The fragment is declared in the layout, so it exists after setContentView; its callback
        // must be set before any capture or exit can reach this activity.
        CameraCaptureFragment fragment = (CameraCaptureFragment) getSupportFragmentManager().findFragmentById(R.id.camera_capture_fragment);

        fragment.setCallback(this);

    }

    @Override
    public void onCaptureExit() {
        finish();
    }

    @Override
    public void onImageCaptured(Bitmap bitmap) {
        // The file is created before writing; if compressing or closing fails, no Uri is
        // returned.
        File file = null;
        if (bitmap != null && bitmap.getWidth() > 0 && bitmap.getWidth() > 0) {
            file = FileUtils.newJpegFile(this, new File(SharedConsts.DEFAULT_CACHE_DIRECTORY));
            try {
                FileOutputStream fileOutputStream = new FileOutputStream(file);
                // Quality 70 on the 0 to 100 scale; a false return means the bitmap was not
                // written, which drops the file from the result.
                boolean written = bitmap.compress(Bitmap.CompressFormat.JPEG, 70, fileOutputStream);
                fileOutputStream.close();
                if (!written) {
                    file = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
                file = null;
            }
        }
        if (file != null) {
            Intent intent = new Intent();
            intent.setData(Uri.fromFile(file));
            setResult(Activity.RESULT_OK, intent);
        }
        // Reached with or without setResult; without it the caller gets RESULT_CANCELED.
        finish();
    }
}
