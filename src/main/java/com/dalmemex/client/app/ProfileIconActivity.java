/*
 * Base activity for choosing a profile icon; subclasses start it with doSelectIcon or
 * doSelectDalmemexIcon, which open list dialogs. A camera capture or a gallery pick is passed to
 * doCropIconImage, which launches a square 256 by 256 crop into a temp file in the profile picture
 * cache. Results of the camera, gallery and crop activities come back through onActivityResult and
 * are routed by request code. The image that comes out is handed to the subclass's
 * onSelectIconCompleted. The pending capture path survives instance state, while the crop source,
 * output and start time are fields shared between doCropIconImage and the crop result.
 */
package com.dalmemex.client.app;

import com.dalmemex.client.R;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Images.Media;
import android.text.TextUtils;

import com.actionbarsherlock.app.SherlockActivity;
import com.dalmemex.client.image.ImageActivity;
import com.dalmemex.client.widget.IconMenuAdapter;
import com.dalmemex.client.widget.IconMenuItem;
import com.dalmemex.provider.ChatsContract.Messages;
import com.dalmemex.provider.util.MessageMediaUtils;
import com.dalmemex.provider.util.ProfileMediaUtils;
import com.dalmemex.util.DalmemexIconUtils;
import com.dalmemex.util.DalmemexIconUtils.DalmemexIcon;
import com.dalmemex.util.FileUtils;
import com.dalmemex.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import unnamed.ChaatzIconDialogListener;
import unnamed.ImageSourceDialogListener;
import unnamed.ImageSourceWithRemoveDialogListener;

public abstract class ProfileIconActivity extends SherlockActivity
{
    /**
     * Title of both image source dialogs. It is public and non-final, so a subclass can set its
     * own string resource before the dialog is first created.
     */
    public int EDIT_ICON_DIALOG_TITLE = R.string.edit_picture;

    /**
     * Projection for the gallery query; it asks only for the file path column.
     */
    protected static final String SELECTION_ARG[] = { Media.DATA };

    /**
     * Request codes for startActivityForResult; onActivityResult dispatches on these three values.
     */
    protected static final int EVENT_CAPTURE_IMAGE_WITH_CAMERA = 200;

    protected static final int EVENT_SELECT_IMAGE_FROM_DEVICE = 201;

    protected static final int EVENT_CROP_IMAGE = 202;

    /**
     * Ids for showDialog; onCreateDialog builds a different item list for each.
     */
    protected static final int DIALOG_ID_IMAGE_SOURCE = 2000;

    protected static final int DIALOG_ID_IMAGE_SOURCE_WITH_REMOVE = 2001;


    protected static final int DIALOG_ID_DALMEMEX_ICON = 2002;

    /**
     * Absolute path the camera was told to write to. It is saved in onSaveInstanceState, so the
     * capture result can still find the file if the activity is recreated while the camera is
     * open.
     */
    protected String mCapturedFilename;

    /**
     * Starts empty and is replaced only by a non-empty marker passed to doSelectIcon. A leading
     * '*' adds the view item to both source dialogs.
     */
    private String iconMarker = "";

    /**
     * Set only when doSelectIcon is told an icon exists; a non-empty value adds the remove item.
     */
    private String iconPath;


    /**
     * Crop state set by doCropIconImage and read by onCropIconImageCompleted to choose which file
     * to report.
     */
    private String cropSourcePath;

    private String cropOutputPath;

    /**
     * Zero until a crop starts, so a cancel that arrives with no crop started fails the one-second
     * test and selects nothing.
     */
    private long cropStartTime = 0;


    /**
     * Static accessors that give code outside the class, holding the activity, access to the
     * private marker and path.
     */
    public static String getIconMarker(ProfileIconActivity activity)
    {
        return activity.iconMarker;
    }


    public static String getIconPath(ProfileIconActivity activity)
    {
        return activity.iconPath;
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        mCapturedFilename = savedInstanceState.getString("CAPTURED_FILENAME");
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putString("CAPTURED_FILENAME", mCapturedFilename);
    }

    /**
     * Receives the final image path: the cropped file, or the source image when cropping cannot
     * start or is cancelled at once.
     */
    public abstract void onSelectIconCompleted(String imagePath);

    public abstract void SubmitThumbnailRequest(String imagePath);

    public abstract void doRemoveIcon();

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Request codes not listed here are ignored after the superclass has seen them.
        switch (requestCode)
        {
        case EVENT_CAPTURE_IMAGE_WITH_CAMERA:
            onCaptureIconWithCameraCompleted(requestCode, resultCode, data);
            break;
        case EVENT_SELECT_IMAGE_FROM_DEVICE:
            onSelectIconFromDeviceCompleted(requestCode, resultCode, data);
            break;
        case EVENT_CROP_IMAGE:
            onCropIconImageCompleted(requestCode, resultCode, data);
            break;
        default:
            break;
        }
    }

    /**
     * Managed dialogs are built once per id and then reused by showDialog. Their items therefore
     * reflect iconMarker and iconPath as they stood at the first showDialog for that id.
     */
    @Override
    public Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
        case DIALOG_ID_IMAGE_SOURCE:
        {
            ArrayList<IconMenuItem> menuItems = new ArrayList<IconMenuItem>();
            Resources resources = getResources();

            // Item order, and so each item's position in the list, depends on the marker: view
            // comes first if present, then take and select.
            if (this.iconMarker.startsWith("*"))
            {
                menuItems.add(new IconMenuItem(resources,
                        R.string.view_icon_menu_item));
            }

            menuItems.add(new IconMenuItem(resources,
                    R.string.take_icon_menu_item));

            menuItems.add(new IconMenuItem(resources,
                    R.string.select_icon_menu_item));

            IconMenuAdapter adapter = new IconMenuAdapter(this);
            adapter.setContextListItems(menuItems);
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle(EDIT_ICON_DIALOG_TITLE).setAdapter(adapter,
                            new ImageSourceDialogListener(this));

            dialog = builder.create();
            break;
        }
        case DIALOG_ID_IMAGE_SOURCE_WITH_REMOVE:
        {
            ArrayList<IconMenuItem> menuItems = new ArrayList<IconMenuItem>();
            Resources resources = getResources();

            if (this.iconMarker.startsWith("*"))
            {
                menuItems.add(new IconMenuItem(resources,
                        R.string.view_icon_menu_item));
            }

            menuItems.add(new IconMenuItem(resources,
                    R.string.take_icon_menu_item));
            menuItems.add(new IconMenuItem(resources,
                    R.string.select_icon_menu_item));

            // Remove is offered only when a path was recorded; the built-in icon item always
            // follows, last.
            if (!TextUtils.isEmpty(this.iconPath))
            {
                menuItems.add(new IconMenuItem(resources,
                        R.string.remove_icon_menu_item));

            }

            menuItems.add(new IconMenuItem(resources,
                    R.string.dalmemex_icon_menu_item));


            IconMenuAdapter adapter = new IconMenuAdapter(this);
            adapter.setContextListItems(menuItems);
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle(EDIT_ICON_DIALOG_TITLE).setAdapter(adapter,
                            new ImageSourceWithRemoveDialogListener(this));

            dialog = builder.create();
            break;
        }

        case DIALOG_ID_DALMEMEX_ICON:
        {
            List<IconMenuItem> menuItems = new ArrayList<IconMenuItem>();
            Resources resources = getResources();
            // Adds one item per selectable built-in icon, using its display name and tag image
            // resource.
            for (DalmemexIcon dalmemexIcon : DalmemexIconUtils.getSelectableArray())
            {
                menuItems.add(new IconMenuItem(resources,
                        dalmemexIcon.displayName, dalmemexIcon.tag_resId));
            }

            IconMenuAdapter adapter = new IconMenuAdapter(this);
            adapter.setContextListItems(menuItems);
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle(R.string.select_dalmemex_icon).setAdapter(adapter,
                            new ChaatzIconDialogListener(this));

            dialog = builder.create();
            break;
        }

        default:
            dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;

    }

    /**
     * dismissDialog throws IllegalArgumentException when no dialog was ever shown for the id. That
     * case is ignored, so callers need not track whether the dialog exists.
     */
    public void tryDismissDialog(int id)
    {
        try
        {
            dismissDialog(id);
        } catch (IllegalArgumentException iae)
        {
        }
    }

    /**
     * Records the marker and, when an icon exists, its path. Then it shows the source dialog with
     * or without the remove and built-in icon items.
     */
    public void doSelectIcon(boolean hasIcon, String iconPath, String iconMarker)
    {
        if (!TextUtils.isEmpty(iconMarker))
        {
            this.iconMarker = iconMarker;
        }

        if (hasIcon)
        {
            this.iconPath = iconPath;
            showDialog(DIALOG_ID_IMAGE_SOURCE_WITH_REMOVE);
        } else
        {
            showDialog(DIALOG_ID_IMAGE_SOURCE);
        }
    }

    public final void doSelectDalmemexIcon()
    {

        showDialog(DIALOG_ID_DALMEMEX_ICON);
    }

    public final void doCaptureIconWithCamera()
    {
        // The timestamp picks the media directory and feeds each candidate name; the loop asks for
        // names until it gets one whose file does not exist yet.
        long timestamp = System.currentTimeMillis();

        File file = null;
        String directory = MessageMediaUtils.getMediaDir(
                Messages.TYPE_IMAGE, timestamp);
        String filename;
        do
        {
            filename = MessageMediaUtils.getMediaName(this,
                    Messages.TYPE_IMAGE, timestamp,
                    ".jpg");
            file = new File(directory, filename);
        } while (file.exists());

        // Creates the directory chain so the camera app can write to the chosen file.
        File parent = file.getParentFile();
        parent.mkdirs();

        // Recorded before launching so onCaptureIconWithCameraCompleted has a fallback when the
        // camera returns no data.
        mCapturedFilename = file.getAbsolutePath();

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // EXTRA_OUTPUT tells the camera where to save the full-size photo.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
        startActivityForResult(intent, EVENT_CAPTURE_IMAGE_WITH_CAMERA);

    }

    protected final void onCaptureIconWithCameraCompleted(int requestCode,
            int resultCode, Intent data)
    {
        // Any result other than OK, including cancel, ends the flow without a callback.
        if (Activity.RESULT_OK == resultCode)
        {

            File file = null;
            // Use the path returned by the camera, if any
            if (data != null)
            {
                String filename = FileUtils.getRealPathFromURI(this,
                        data.getData());

                if (!TextUtils.isEmpty(filename))
                {
                    file = new File(filename);
                    Log.d("ProfileIconActivity",
                            "returned file:", file.getAbsolutePath());

                    // Scanning adds the photo to the media store so it shows up in galleries.
                    FileUtils.scanMediaFile(this, file);
                }
            }

            // Try to use previous saved file name
            if (file == null)
            {
                Log.d("ProfileIconActivity",
                        "no data from camera");

                if (!TextUtils.isEmpty(this.mCapturedFilename))
                {
                    file = new File(this.mCapturedFilename);
                    Log.d("ProfileIconActivity",
                            "previous saved file:", file.getAbsolutePath());
                }

                FileUtils.scanMediaFile(this, file);
            }

            // An existing file goes on to cropping; a missing one is only logged.
            if (!file.exists())
            {
                Log.e("ProfileIconActivity",
                        "file not exists");
            } else
            {
                doCropIconImage(file.getAbsolutePath());
            }
        }
    }

    public final void doSelectIconFromDevice()
    {

        // ACTION_PICK on the external images URI lets the user choose a gallery image. The content
        // URI it returns is resolved to a file path in onSelectIconFromDeviceCompleted.
        Intent intent = new Intent(Intent.ACTION_PICK, Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, EVENT_SELECT_IMAGE_FROM_DEVICE);

    }

    protected final void onSelectIconFromDeviceCompleted(int requestCode,
            int resultCode, Intent data)
    {
        if (Activity.RESULT_OK == resultCode)
        {
            Uri contentUri = data.getData();
            Cursor cursor = getContentResolver().query(contentUri,
                    SELECTION_ARG, null, null, null);

            // Only the DATA column of the first row is used. A null cursor, an empty cursor or an
            // empty path leaves imagePath empty, and nothing further happens.
            String imagePath = null;
            if (cursor != null)
            {
                if (cursor.moveToFirst())
                {
                    int columnIndex = cursor.getColumnIndexOrThrow(Media.DATA);
                    imagePath = cursor.getString(columnIndex);
                }

                // The cursor is closed whenever it is non-null, before the path is used.
                cursor.close();

            }

            if (!TextUtils.isEmpty(imagePath))
            {
                doCropIconImage(imagePath);
            }
        }
    }


    /**
     * Launches the system crop action on an existing file. It does nothing for an empty path or a
     * missing file.
     */
    protected void doCropIconImage(String filepath)
    {
        File file = null;

        if (!TextUtils.isEmpty(filepath))
        {
            file = new File(filepath);

            if (file.exists())
            {

            } else
            {
                file = null;
            }
        }

        // Only crop an existing file
        if (file != null)
        {
            Intent intent = new Intent("com.android.camera.action.CROP");
            intent.setDataAndType(Uri.fromFile(new File(filepath)), "image/*");
            // These extras ask for a 1:1 crop scaled to 256 by 256 pixels, written to a file
            // rather than returned as bitmap data in the result.
            intent.putExtra("crop", "true");
            intent.putExtra("aspectX", 1);
            intent.putExtra("aspectY", 1);
            intent.putExtra("outputX", 256);
            intent.putExtra("outputY", 256);
            intent.putExtra("return-data", false);

            try
            {

                // Output goes to an Upload folder under the profile picture cache, marked with a
                // .nomedia file to keep it out of media scans. The file is always temp.jpg, so
                // each crop overwrites the previous one.
                String cacheDir = ProfileMediaUtils.getProfilePicCacheDir() + "Upload/";

                File cacheDirFile = new File(cacheDir);
                cacheDirFile.mkdirs();

                FileUtils.createNoMedia(cacheDir);

                String outputFilename = "temp.jpg";
                File outputFile = new File(cacheDir, outputFilename);

                Uri outputUri = Uri.fromFile(outputFile);

                intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);

                // The start time and source are recorded before launching, because the one-second
                // cancel test and the fallback in onCropIconImageCompleted rely on them.
                cropStartTime = System.currentTimeMillis();
                cropSourcePath = filepath;

                startActivityForResult(intent, EVENT_CROP_IMAGE);

                // Set after the launch call returns; if the launch throws, this keeps its previous
                // value.
                cropOutputPath = outputFile.getAbsolutePath();
            } catch (Exception e)
            {
                // If the crop cannot be started, for example because no activity handles the crop
                // action, the uncropped image is used instead.
                onSelectIconCompleted(filepath);
            }
        }
    }

    protected void onCropIconImageCompleted(int requestCode, int resultCode,
            Intent data)
    {
        // A cancel within 1000 ms (for example, launched at 10000, returned at 10600) uses the
        // uncropped source. A later cancel is treated as the user backing out, and nothing is
        // selected.
        if (Activity.RESULT_CANCELED == resultCode)
        {
            // cancelled, use original icon
            Log.d("ProfileIconActivity",
                    System.currentTimeMillis(), "," , cropStartTime);

            if (System.currentTimeMillis() - cropStartTime < 1000)
            {
                if (!TextUtils.isEmpty(cropSourcePath))
                {
                    onSelectIconCompleted(cropSourcePath);
                }
            }
        } else if (Activity.RESULT_OK == resultCode)
        {
            // Prefers the path of a URI returned by the crop app, then falls back to the temp file
            // recorded at launch. The icon is reported only if that file exists.
            String iconPath = null;

            if (data != null)
            {
                Uri outputUri = data.getData();
                if (outputUri != null)
                {
                    iconPath = outputUri.getPath();
                }
            }

            if (TextUtils.isEmpty(iconPath))
            {
                iconPath = this.cropOutputPath;
            }

            if (!TextUtils.isEmpty(iconPath))
            {
                File file = new File(iconPath);
                if (file.exists())
                {
                    onSelectIconCompleted(iconPath);
                }
            }
        }

    }

    /**
     * Maps the given path to the stored icon file through ProfileMediaUtils. It opens that file
     * full screen in ImageActivity only when the file exists.
     */
    public final void doViewIcon(String iconPath)
    {
        String originVcfIconPath = ProfileMediaUtils
                .getIconFilename(iconPath);

        File file = new File(originVcfIconPath);
        if (file.exists())
        {
            showImage(originVcfIconPath);
        }
    }

    private void showImage(String iconPath)
    {
        Intent intent = new Intent(this, ImageActivity.class);
        intent.putExtra(ImageActivity.INTENT_EXTRA_IMAGE_PATH, iconPath);
        startActivity(intent);
    }

}
