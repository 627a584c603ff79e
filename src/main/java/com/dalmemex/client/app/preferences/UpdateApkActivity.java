/*
 * Starts an update download for the APK URL passed in the launching intent and shows a spinner
 * that the user cannot cancel while this activity is open. The download itself is handed to the
 * application's UpdateApkManager, which keeps running in the system DownloadManager after this
 * activity goes away. The activity finishes as soon as it is paused or the dialog is dismissed,
 * and onDestroy dismisses the dialog so it never outlives the window.
 */
package com.dalmemex.client.app.preferences;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.WindowManager;

import com.dalmemex.R;
import com.dalmemex.client.app.MainApplication;

public class UpdateApkActivity extends Activity {

    public static final String INTENT_APK_URL = "apk_url";
    private String apkUrl = "";
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        Intent intent = getIntent();
        // This local shadows the field, so the field is only set once the extra is known to be
        // non-empty.
        String apkUrl = "";
        if (intent.hasExtra(INTENT_APK_URL)) {
            apkUrl = intent.getStringExtra(INTENT_APK_URL);
        }
        if (TextUtils.isEmpty(apkUrl)) {
            // A missing or empty URL closes the activity without starting a download or showing
            // the dialog.
            finish();
        } else {
            this.apkUrl = apkUrl;
            startDownload();
        }
    }

    private void startDownload() {
        UpdateApkManager updateApkManager = MainApplication.getUpdateApkManager(this);
        // The boolean result is ignored, so if a download is already running nothing new is queued
        // but the spinner is still shown.
        updateApkManager.downloadUpdateFile(apkUrl);
        progressDialog = new ProgressDialog(this);
        // Back cannot dismiss the spinner, so it only goes away through the dismiss in onDestroy.
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.update_appname_is_downloading, "Dalmemex"));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Clearing the reference stops onDestroy from dismissing the same dialog a second
                // time.
                if (progressDialog != null) {
                    progressDialog = null;
                }
                finish();
            }
        });
        progressDialog.show();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the foreground ends the activity, and its onDestroy then tears down the spinner.
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

}
