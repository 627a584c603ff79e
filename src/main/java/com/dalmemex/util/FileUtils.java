/*
 * Helpers for files on device storage: creating directories with a .nomedia marker, resolving a
 * content Uri to a file path, asking the media scanner to index a file, sharing files through a
 * FileProvider and creating uniquely named temporary media files. The creation helpers print I/O
 * errors instead of throwing them, so callers see failures as null results or missing files.
 */
package com.dalmemex.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.util.List;

public final class FileUtils {

    public static void createDirsAndNoMedia(String path) {
        File directory = new File(path);
        // The mkdirs result is not checked; if the directory cannot be made, createNewFile below
        // throws and the exception is only printed.
        directory.mkdirs();
        File noMedia = new File(path, ".nomedia");
        try {
            // createNewFile returns false without error when .nomedia already exists, so repeated
            // calls change nothing.
            noMedia.createNewFile();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Create ".nomedia" file in specified path.
     * Only if specified directory exist
     */
    public static void createNoMedia(String path) {
        File directory = new File(path);
        if (directory.exists()) {
            File noMedia = new File(path, ".nomedia");
            try {
                noMedia.createNewFile();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Find real file path by Uri through the "_data" column.
     */
    public static String getRealPathFromURI(Context context, Uri contentUri) {
        String realPath = null;
        String[] projection = {MediaStore.Images.Media.DATA};
        if (contentUri != null) {
            // Only the first row is read; the result stays null for a null Uri, a null cursor or
            // no rows. getColumnIndexOrThrow throws when the provider has no _data column, and
            // that exception leaves the method after the finally closes the cursor.
            Cursor cursor = context.getContentResolver().query(contentUri, projection, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        int idx = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                        realPath = cursor.getString(idx);
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        return realPath;
    }

    /**
     * Ask the media scanner to index the file
     */
    public static void scanMediaFile(Context context, File file)
    {
        if (file != null)
        {
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri contentUri = Uri.fromFile(file);
            mediaScanIntent.setData(contentUri);
            context.sendBroadcast(mediaScanIntent);
        }
    }

    public static boolean isExist(String path)
    {
        File file = new File(path);
        return file.exists();
    }

    public static String getFileProvideAuthority(Context context) {
        // The package name plus ".provider"; it has to match the FileProvider authority declared
        // in the manifest, or getUriForFile fails.
        return context.getPackageName() + ".provider";
    }

    public static Uri getFileUriFromFileProvider(Context context, File file) {
        // getUriForFile throws IllegalArgumentException when the file lies outside the paths the
        // provider is configured to share.
        Uri uri = FileProvider.getUriForFile(
                context,
                getFileProvideAuthority(context),
                file
        );
        return uri;
    }

    /**
     * Добавление прав доступа на взаимодействие с файлом в FileProvider
     */
    public static void grantFileUriPermission(Context context, Intent intent, Uri uri) {
        // Every activity that can handle the intent, across all packages returned for MATCH_ALL,
        // gets read and write access to the Uri, so the intent must be fully set up before this
        // call.
        List<ResolveInfo> resInfoList = context.getPackageManager()
                .queryIntentActivities(intent, PackageManager.MATCH_ALL);

        for (ResolveInfo resolveInfo : resInfoList) {
            // для чтения и для записи
            int mode = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
            context.grantUriPermission(resolveInfo.activityInfo.packageName, uri, mode);
        }
    }


    /**
     * Создание нового img файла
     */
    public static File newJpegFile(Context context, File rootDir) {
        return newTempFile(context, rootDir, "IMG_", ".jpg");
    }


    /**
     * Создание нового gif файла
     */
    public static File newGifFile(Context context, File rootDir) {
        return newTempFile(context, rootDir, "ANI_", ".gif");
    }


    /**
     * Создание нового mp4 файла
     */
    public static File newMp4File(Context context, File rootDir) {
        return newTempFile(context, rootDir, "VID_", ".mp4");
    }


    /**
     * Создание нового временного файла
     *
     * @param context - контекст
     * @param rootDir - нужная директория под файл
     * @param prefix  - префикс
     * @param suffix  - расширение нового файла
     */
    public static File newTempFile(Context context, File rootDir, String prefix, String suffix) {
        File newTemp = null;

        try {
            // A null rootDir falls back to the app's cache directory, which is created if missing.
            if (rootDir == null)
                rootDir = context.getCacheDir();

            if (!rootDir.exists())
                rootDir.mkdirs();

            // createTempFile puts a generated number between prefix and suffix, such as
            // IMG_123456.jpg, and creates the empty file so each call gets a new name; on
            // IOException the result is null.
            newTemp = File.createTempFile(prefix, suffix, rootDir);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return newTemp;
    }
}
