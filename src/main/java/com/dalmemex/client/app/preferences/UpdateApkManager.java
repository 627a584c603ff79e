/*
 * Downloads an update APK through the system DownloadManager and launches the package installer
 * when the matching completion broadcast arrives. downloadUpdateFile wipes the previous file and
 * the APK directory, builds a destination name from the URL, registers the completion receiver and
 * enqueues the request. The receiver compares the broadcast id with downloadId, records the
 * destination path and then calls checkForApkToInstall. A static downloading flag, shared by every
 * instance, blocks a new request until a completion broadcast is received.
 */
package com.dalmemex.client.app.preferences;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;

import com.dalmemex.R;
import com.dalmemex.SharedConsts;
import com.dalmemex.util.Log;

import java.io.File;

public class UpdateApkManager {
    private final String logTag = "UpdateApkManager";
    private static final String defaultApkFilePath = SharedConsts.DEFAULT_APK_DIRECTORY + "/dalmemex.apk";
    /**
     * Static, so one flag covers every manager instance. It is set after enqueue and cleared by
     * any completion broadcast the receiver gets, whether or not it matches.
     */
    private static boolean downloading = false;
    /**
     * Starts at the default path and becomes the download destination after a matching completion.
     * removeApkFile deletes whatever path is current.
     */
    private String apkFilePath = defaultApkFilePath;
    private Context context = null;
    private DownloadManager downloadManager = null;
    private long downloadId = -1;
    private Uri destUri = null;
    private String apkSuffix = "";

    public UpdateApkManager(Context ctx) {
        this.context = ctx;
        this.downloadManager = (DownloadManager) ctx.getSystemService(Context.DOWNLOAD_SERVICE);
        // The receiver is registered here and again in downloadUpdateFile. It unregisters itself
        // once after the first completion broadcast it gets.
        ctx.registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    public boolean downloadUpdateFile(String apkUrl) {
        // The sense is inverted: true means the call was skipped because a download was running,
        // and false means a request was enqueued.
        boolean isFail = true;
        Log.d(logTag, "downloadUpdateFile:", apkUrl);

        if (!downloading) {
            // The old file and the whole directory are deleted before the directory is recreated,
            // so only the new download ends up there.
            removeApkFile();
            removeApkDirectory();

            File dirFile = new File(SharedConsts.DEFAULT_APK_DIRECTORY);
            try {
                dirFile.mkdirs();
            } catch (Exception e) {
                e.printStackTrace();
            }

            Uri downloadUri = Uri.parse(apkUrl);

            // the version part of the file name sits between "dalmemex_" and ".apk"
            String lowerUrl = apkUrl.toLowerCase();
            final String apkPrefix = "dalmemex_";
            final int apkPreIndex = lowerUrl.indexOf(apkPrefix);
            final int apkVersionIndex = apkPreIndex + apkPrefix.length();
            int apkSuffixIndex = lowerUrl.indexOf(".apk");
            int versionDigitLength = apkSuffixIndex - (apkPreIndex + apkPrefix.length());
            // The version is taken from the lower-cased URL. For example, ".../Dalmemex_2.5.1.apk"
            // gives apkSuffix "2.5.1", and the destination becomes "dalmemex2.5.1.apk".
            apkSuffix = lowerUrl.substring(apkPreIndex + apkPrefix.length(), apkSuffixIndex);
            DownloadManager.Request request = new DownloadManager.Request(downloadUri);

            destUri = Uri.parse("file://" + SharedConsts.DEFAULT_APK_DIRECTORY
                    + "/" + "dalmemex" + apkSuffix + ".apk");
            Log.d(logTag, "dest apk:", destUri);

            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE)
                    .setAllowedOverRoaming(false)
                    .setTitle(context.getString(R.string.update_notification_title, "dalmemex"))
                    .setDescription(context.getString(R.string.update_notification_message, "dalmemex"))
                    .setShowRunningNotification(true)
                    .setVisibleInDownloadsUi(true)
                    .setDestinationUri(destUri);

            IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
            context.registerReceiver(downloadReceiver, filter);
            // Drops the DownloadManager entry for the previous id, if DownloadManager still has
            // it, before downloadId is overwritten by the new enqueue.
            removeOldRefId(downloadId);
            downloadId = downloadManager.enqueue(request);

            // The flag is set only after enqueue succeeds, so an exception above leaves it false.
            downloading = true;
            isFail = false;
        }

        return isFail;
    }

    protected void removeOldRefId(long oldDownloadId) {
        // Queries first, so remove is only called for an id that DownloadManager still knows. The
        // cursor is closed in finally even if remove throws.
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(oldDownloadId);
        Cursor c = downloadManager.query(query);
        try {
            if (c.getCount() > 0) {
                downloadManager.remove(oldDownloadId);
            }
        } finally {
            c.close();
        }
    }

    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            long downloadCompleteId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            // Only the completion of this manager's own download sets the path and starts the
            // install. Completions of other downloads fall through.
            if (downloadId == downloadCompleteId && DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
                setApkFilePath(destUri.getPath());
                checkForApkToInstall();
            }
            // Any completion broadcast resets the flag and unregisters the receiver. Later
            // completions go unheard until downloadUpdateFile registers again.
            downloading = false;
            UpdateApkManager.this.context.unregisterReceiver(downloadReceiver);
        }
    };

    public void checkForApkToInstall() {
        File apkFile = new File(apkFilePath);
        // If the file is missing at the current path, nothing happens.
        if (apkFile.exists()) {
            installApk(apkFile);
        }
    }

    private void installApk(File apkFile) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK lets the install screen start from a context that may not be an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(Uri.fromFile(apkFile),"application/vnd.android.package-archive");
        context.startActivity(intent);
    }

    public void setApkFilePath(String apkFilePath) {
        this.apkFilePath = apkFilePath;
    }

    public void removeApkFile() {
        (new File(apkFilePath)).delete();
    }

    public void removeApkDirectory() {
        deleteRecursive(new File(SharedConsts.DEFAULT_APK_DIRECTORY));
    }

    private void deleteRecursive(File fileOrDirectory) {
        // Children are deleted first, depth-first, because deleting a non-empty directory fails.
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                deleteRecursive(child);

        fileOrDirectory.delete();
    }

    public boolean isDownloading() {
        return downloading;
    }
}
