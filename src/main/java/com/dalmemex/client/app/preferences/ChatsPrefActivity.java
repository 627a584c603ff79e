/*
 * Offers chat-wallpaper settings: one entry to choose a new wallpaper and one to reset it, each
 * handing its WallpaperAction to a WallpaperOptionListener. startImageSource launches the chosen
 * source: the gallery picker (request 101), the camera (102) or the built-in library. Gallery and
 * camera results come back to onActivityResult, which resolves a file path and sends it to
 * ImageFilterActivity (103); the filtered file then opens in SelectImagePreviewActivity.
 * pendingCameraPath links a camera launch to its result, and it is kept across recreation through
 * the saved-instance bundle.
 */
package com.dalmemex.client.app.preferences;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.TypedValue;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.dalmemex.R;
import com.dalmemex.client.app.MainApplication;
import com.dalmemex.client.image.ImageFilterActivity;
import com.dalmemex.client.widget.IconMenuAdapter;
import com.dalmemex.client.widget.IconMenuItem;
import com.dalmemex.provider.ChatsContract;
import com.dalmemex.provider.util.MessageMediaUtils;
import com.dalmemex.util.FileUtils;
import com.dalmemex.util.ImageSourceUtils;
import com.dalmemex.util.ImageSourceUtils.Item;
import com.dalmemex.util.Log;
import com.dalmemex.util.WallpaperLibraryUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import unnamed.ResetWallpaperListener;
import unnamed.WallpaperAction;
import unnamed.WallpaperOptionListener;
import unnamed.WallpaperSelectListener;

public class ChatsPrefActivity extends SherlockPreferenceActivity {
    /**
     * Set to this activity itself in the constructor; used as the context for the reset dialog and
     * the library launch.
     */
    private Activity hostActivity;
    /**
     * Absolute path the camera was told to write to. It is read back when the camera result
     * arrives, which may be in a recreated instance of this activity.
     */
    String pendingCameraPath;
    private PreferenceCategory wallpaperCategory;
    private int paddingPx;

    public ChatsPrefActivity() {
        this.hostActivity = this;
    }

    /**
     * Gives code outside the class a way to call the private startImageSource on an instance.
     */
    public static boolean startImageSourceFor(ChatsPrefActivity chatsPrefActivity, int item) {
        return chatsPrefActivity.startImageSource(item);
    }

    @Override
    @SuppressLint({"NewApi"})
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the path saved in onSaveInstanceState, so a camera result delivered to a
        // recreated activity still knows where the photo was written.
        if (savedInstanceState != null) {
            this.pendingCameraPath = savedInstanceState.getString("pendingCameraPath");
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        PreferenceManager preferenceManager = getPreferenceManager();
        PreferenceScreen preferenceScreen = preferenceManager.createPreferenceScreen(this);
        setPreferenceScreen(preferenceScreen);
        // 3dp becomes, for example, 6px at density 2.0.
        this.paddingPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3.0f, getResources().getDisplayMetrics());
        this.wallpaperCategory = new PreferenceCategory(this);
        this.wallpaperCategory.setTitle(R.string.wallpaper_category);
        preferenceScreen.addPreference(this.wallpaperCategory);
        this.wallpaperCategory.removeAll();
        PreferenceScreen selectWallpaperPrefScrn = preferenceManager.createPreferenceScreen(this);
        selectWallpaperPrefScrn.setTitle(getString(R.string.wallpaper_select));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            selectWallpaperPrefScrn.setIcon(R.drawable.ic_pref_add);
        }
        // The two entries differ only in their title, their icon and the WallpaperAction they hand
        // to the listener.
        selectWallpaperPrefScrn.setOnPreferenceClickListener(new WallpaperOptionListener(this, WallpaperAction.SELECT_WALLPAPER));
        this.wallpaperCategory.addPreference(selectWallpaperPrefScrn);
        PreferenceScreen resetWallpaperPrefScrn = preferenceManager.createPreferenceScreen(this);
        resetWallpaperPrefScrn.setTitle(getString(R.string.wallpaper_reset));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            resetWallpaperPrefScrn.setIcon(R.drawable.ic_pref_reset);
        }
        resetWallpaperPrefScrn.setOnPreferenceClickListener(new WallpaperOptionListener(this, WallpaperAction.RESET_WALLPAPER));
        this.wallpaperCategory.addPreference(resetWallpaperPrefScrn);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the same key that onCreate reads.
        outState.putString("pendingCameraPath", this.pendingCameraPath);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case android.R.id.home:
            case R.id.action_bar_home:
                // There is no break here: after going back, control falls into the default branch,
                // so the superclass still gets the item.
                onBackPressed();
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Any other id returns null.
        Dialog dialog = null;
        switch (id) {
            // Builds a list dialog with one row per wallpaper source from ImageSourceUtils, each
            // with its name and icon; a tap goes to WallpaperSelectListener.
            case 1001:
                List<IconMenuItem> dataList = new ArrayList<IconMenuItem>();
                Resources res = getResources();
                for (Item item : ImageSourceUtils.getSelectableWallpaperArray()) {
                    dataList.add(new IconMenuItem(res, item.name, item.icon));
                }
                IconMenuAdapter adpt = new IconMenuAdapter(this);
                adpt.setContextListItems(dataList);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.wallpaper_select_source).setAdapter(adpt, new WallpaperSelectListener(this)).create();
                break;
            case 1002:
                // The stored wallpaper is set to an empty string when this dialog is built. The
                // dialog cannot be cancelled and offers only an OK button, which
                // ResetWallpaperListener handles.
                MainApplication.getConfig(getBaseContext()).setGlobalChatWallpaper("", this);
                dialog = new AlertDialog.Builder(this.hostActivity).setTitle(R.string.wallpaper_reset_confirm).setPositiveButton(R.string.dialog_button_ok, new ResetWallpaperListener(this)).setCancelable(false).create();
                break;
            default:
                break;
        }
        return dialog;
    }

    /**
     * Maps a source choice to its activity: the gallery, the camera or the built-in library. Any
     * other value starts nothing and returns false.
     */
    private boolean startImageSource(int which) {
        boolean success = true;
        switch (which) {
            case ImageSourceUtils.SOURCE_GALLERY:
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(intent, 101);
                break;
            case ImageSourceUtils.SOURCE_CAMERA:
                // The target directory comes from the image media type and the current time.
                String dir = MessageMediaUtils.getMediaDir(ChatsContract.Messages.TYPE_IMAGE, System.currentTimeMillis());
                File tempFile;
                // Each pass asks for a name built from a fresh timestamp, and the loop repeats
                // until no file of that name exists.
                do {
                    String fileName = MessageMediaUtils.getMediaName(this, ChatsContract.Messages.TYPE_IMAGE, System.currentTimeMillis(), ".jpg");
                    tempFile = new File(dir, fileName);
                } while (tempFile.exists());
                // Parent directories are created so the camera app has somewhere to write the
                // file.
                tempFile.getParentFile().mkdirs();
                // Recorded before launch, so onActivityResult can fall back to this path when the
                // camera returns no URI.
                this.pendingCameraPath = tempFile.getAbsolutePath();
                Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // EXTRA_OUTPUT tells the camera app where to save the photo.
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempFile));
                startActivityForResult(cameraIntent, 102);
                break;
            case ImageSourceUtils.SOURCE_WALLPAPER_LIBRARY:
                // Started without a request code here, so its result does not come back to
                // onActivityResult.
                WallpaperLibraryUtils.startSelectWallpaperFromLibraryActivity(this.hostActivity);
                break;
            default:
                success = false;
                break;
        }
        return success;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        String filePath;
        super.onActivityResult(requestCode, resultCode, data);
        Cursor cursor;
        File imageFile;
        switch (requestCode) {
            case 101:
                Log.d("ChatsPrefActivity", "ACTION_SELECT_IMAGE");
                // A cancelled pick does nothing.
                if (RESULT_OK == resultCode) {
                    // The DATA column gives the file path behind the content URI. An empty
                    // cursor or an empty path ends the flow here.
                    cursor = getContentResolver().query(data.getData(), new String[]{MediaStore.Images.Media.DATA}, null, null, null);
                    if (cursor != null) {
                        filePath = null;
                        if (cursor.moveToFirst()) {
                            filePath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                        }
                        cursor.close();
                        if (!TextUtils.isEmpty(filePath)) {
                            openImageFilter(filePath);
                        }
                    }
                }
                break;
            case 102:
                Log.d("ChatsPrefActivity", "ACTION_CAPTURE_IMAGE", this.pendingCameraPath);
                if (RESULT_OK == resultCode) {
                    // The camera path is resolved in order. First comes the URI in the returned
                    // intent, when it maps to a non-empty real path. Otherwise the path saved in
                    // pendingCameraPath is used. Whichever file is chosen goes to the media
                    // scanner, and only a file that exists goes on to the filter.
                    imageFile = null;
                    String pictureFilePath = null;
                    if (!(data == null || TextUtils.isEmpty(pictureFilePath = FileUtils.getRealPathFromURI(this, data.getData())))) {
                        imageFile = new File(pictureFilePath);
                        Log.d("ChatsPrefActivity", "returned file:", imageFile.getAbsolutePath());
                        FileUtils.scanMediaFile(this, imageFile);
                    }
                    if (imageFile == null) {
                        Log.d("ChatsPrefActivity", "no data from camera");
                        if (!TextUtils.isEmpty(this.pendingCameraPath)) {
                            imageFile = new File(this.pendingCameraPath);
                            Log.d("ChatsPrefActivity", "previous saved file:", imageFile.getAbsolutePath());
                            FileUtils.scanMediaFile(this, imageFile);
                        }
                    }
                    if (imageFile == null || !imageFile.exists()) {
                        Log.e("ChatsPrefActivity", "file not exists");
                    } else {
                        openImageFilter(imageFile.getAbsolutePath());
                    }
                }
                break;
            case 103:
                Log.d("ChatsPrefActivity", "ACTION_FILTERED_IMAGE");
                if (RESULT_OK == resultCode && data != null) {
                    // The "output" extra carries the path of the filtered image.
                    filePath = data.getStringExtra("output");
                    Log.d("ChatsPrefActivity", filePath);
                    // With ACTION_SHOW_PERVIEW_FROM_EXTERNAL, wallpaper_id carries the filtered
                    // file path, not a library index.
                    Intent previewIntent = new Intent(this, SelectImagePreviewActivity.class);
                    previewIntent.putExtra("action", SelectImagePreviewActivity.ACTION_SHOW_PERVIEW_FROM_EXTERNAL);
                    previewIntent.putExtra("wallpaper_id", filePath);
                    previewIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(previewIntent);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Opens ImageFilterActivity on the given path with request code 103; onActivityResult turns
     * its result into a wallpaper preview.
     */
    private void openImageFilter(String imagePath) {
        Intent intent = new Intent(getBaseContext(), ImageFilterActivity.class);
        // REORDER_TO_FRONT brings an existing filter activity in the task forward instead of
        // stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra(ImageFilterActivity.IMAGE_NAME, imagePath);
        startActivityForResult(intent, 103);
    }
}
