/*
 * Adds to an activity a horizontal bar of server-stored comic avatars and a camera preview that
 * captures a wink frame. initWinkLayer wires the bar and wink button and keeps the container that
 * will hold the preview. List, upload and delete results come back as messages on mHandler and are
 * applied to the adapter in handleMessage; the account thumbnail download is posted to the same
 * handler. Tapping wink asks for the photo permission, and only the grant leads setWinking to open
 * the camera, after which requestWinkFrame pulls frames out through the Callback. pendingPosition
 * carries the chosen slot across the dialog, the image-picking activity and the upload result.
 */
package com.dalmemex.client.app.wink;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.text.TextUtils;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.dalmemex.R;
import com.dalmemex.client.app.MyHandler;
import com.dalmemex.client.app.base.RequestPermissionActivity;
import com.dalmemex.client.app.base.RunTimePermissionHelper;
import com.dalmemex.client.controller.account.AccountManager;
import com.dalmemex.client.image.ImagePickingActivity;
import com.dalmemex.client.widget.view.ComicAvatarListAdapter;
import com.dalmemex.edge.request.ComicAvatarsRequest;
import com.dalmemex.edge.response.ComicAvatarsResponse;
import com.dalmemex.edge.response.KeyUrlPair;
import com.dalmemex.util.FileUtils;
import com.dalmemex.util.GsonHelper;
import com.dalmemex.util.Log;
import com.dalmemex.util.statics.StaticTracker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Provides the comic avatar bar and the front camera wink capture.
 */

public abstract class GenericWinkLayer extends RequestPermissionActivity implements
        View.OnClickListener,
        MyHandler.Callback,
        CameraSurfaceView.Callback,
        ComicAvatarListAdapter.OnItemClickListener,
        ComicAvatarListAdapter.OnItemLongClickListener {

    /**
     * Receives the layer's events: onWinkStart and onWinkStop as the winking flag changes, the URL
     * of an avatar that becomes selected, and each captured frame, which is null when a capture
     * could not be started.
     */
    public interface Callback {

        void onWinkStart();

        void onWinkStop();

        void onAvatarSelected(String url);

        void onWinkFrame(Bitmap frame);

    }

    /**
     * Uses the runtime subclass name, so log lines name the concrete activity rather than this
     * abstract class.
     */
    private final String logTag = this.getClass().getSimpleName();

    /**
     * Passed to every ComicAvatarsRequest together with the message code that handleMessage
     * switches on; the download case also posts to it directly.
     */
    public MyHandler mHandler = new MyHandler(this);

    /**
     * Ids passed to showDialog and matched in onCreateDialog; both menus share menuClickListener.
     */
    private final int addFaceDialogId = 12000;
    private final int avatarItemDialogId = 12001;

    private ViewGroup layerContainer;
    private ViewGroup avatarBarGroup;
    private View borderView;
    private CameraSurfaceView cameraView;
    private LinearLayoutManager layoutManager;

    /**
     * Only imagePickRequestCode is an activity request code; the upload, download and delete codes
     * are message what values handled in handleMessage.
     */
    private final int imagePickRequestCode = 1000;
    private final int avatarUploadRequestCode = 10100;
    private final int avatarDownloadRequestCode = 10104;
    private final int winkPermissionRequestCode = RunTimePermissionHelper.PERMISSION_REQUEST_TAKE_PHOTO;
    private final int avatarDeleteRequestCode = 10102;

    private ComicAvatarListAdapter avatarAdapter;
    private Dialog itemMenuDialog;
    /**
     * Adapter slot that the next upload or local delete targets; set on tap or long-press before a
     * menu opens and read again when the picker or the upload returns. It starts at 0 until one of
     * those sets it.
     */
    private int pendingPosition;

    private Callback callback;

    /**
     * True only after startCamera succeeded; onPause leaves it set so onResume can reopen the
     * camera.
     */
    private boolean winking;

    /**
     * Stores the container for the camera preview even when the bar is absent; the avatar list,
     * wink button and border view are looked up only inside R.id.avatar_bar, so without that bar
     * they stay null.
     */
    public void initWinkLayer(ViewGroup container) {
        layerContainer = container;
        ViewGroup avatarBar = (ViewGroup) findViewById(R.id.avatar_bar);
        if (avatarBar != null) {
            View listView = avatarBar.findViewById(R.id.avatar_list);
            setupAvatarList((RecyclerView) listView);
            View winkButton = avatarBar.findViewById(R.id.wink);
            winkButton.setOnClickListener(this);
            borderView = avatarBar.findViewById(R.id.image_border);
            avatarBarGroup = avatarBar;
        } else {
            Log.e(logTag, "could not locate layer view group");
        }
    }

    @Override
    @Nullable
    protected Dialog onCreateDialog(int id, Bundle args) {
        Dialog dialog;
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String title = args != null ? args.getString("title") : null;
        if (title != null)
            builder.setTitle(title);
        switch (id) {
            case addFaceDialogId:
                builder.setItems(R.array.add_face_menu, menuClickListener);
                dialog = builder.create();
                break;
            case avatarItemDialogId:
                builder.setItems(R.array.avatar_item_menu, menuClickListener);
                itemMenuDialog = builder.create();
                dialog = itemMenuDialog;
                break;
            default:
                dialog = super.onCreateDialog(id, args);
        }
        return dialog;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onPause only removed the preview, so a wink that was running is started again here with
        // a new camera and preview view.
        if (winking) {
            setWinking(true);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (winking) {
            hideCamera();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.wink:
                // Clearing the adapter selection with -1 and showing the border marks the live
                // camera, not an avatar, as the current choice.
                avatarAdapter.updateSelectedPosition(-1);
                borderView.setVisibility(View.VISIBLE);
                // The camera is not opened here; it starts only from onRequestPermissionGranted.
                requestWinkStart();
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemClick(View v, int position) {
        ComicAvatarInfo item = avatarAdapter.getItemByPosition(position);
        // An empty key marks a placeholder slot. The upload target becomes the first empty
        // position the adapter reports, which need not be the tapped one, and the add-face menu
        // opens.
        if (TextUtils.isEmpty(item.getKey())) {
            pendingPosition = avatarAdapter.findEmptyPosition();
            showDialog(addFaceDialogId);
        } else {
            // Picking a stored avatar hides the border and, when winking, removes the preview
            // before announcing the avatar's URL.
            borderView.setVisibility(View.GONE);
            if (winking) {
                hideCamera();
            }
            if (callback != null)
                callback.onAvatarSelected(avatarAdapter.getItemByPosition(position).getUrl());
        }
    }

    @Override
    public boolean onItemLongClick(View v, int position) {
        Log.d(logTag, "onItemLongClick() " + position);
        ComicAvatarInfo item = avatarAdapter.getItemByPosition(position);
        if (TextUtils.isEmpty(item.getKey())) {
            pendingPosition = avatarAdapter.findEmptyPosition();
            showDialog(addFaceDialogId);
        } else {
            // A filled slot keeps its own position so the item menu can replace or delete exactly
            // that avatar.
            pendingPosition = position;
            showDialog(avatarItemDialogId);
        }
        // Reports the long press as handled.
        return true;
    }

    @Override
    public void onRequestPermissionGranted(int permissionRequestCode, int targetId) {
        switch (permissionRequestCode) {
            case winkPermissionRequestCode:
                // Only a grant tied to the wink button starts winking.
                if (targetId == R.id.wink) {
                    setWinking(true);
                }
                break;
        }
    }

    @Override
    public void onRequestPermissionFailed(int permissionRequestCode, int targetId) {
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void requestWinkStart() {
        // Does nothing while already winking, so repeated taps do not reopen the camera.
        if (!winking) {
            checkPermission(winkPermissionRequestCode, R.id.wink);
        }
    }

    /**
     * On true, the flag and onWinkStart follow only a successful startCamera. A failed start
     * recurses once with false, which clears the flag and fires onWinkStop, so the caller hears a
     * stop instead of a start. On false the camera view is not touched.
     */
    private void setWinking(boolean winking) {
        if (winking) {
            if (startCamera()) {
                this.winking = true;
                if (callback != null) {
                    callback.onWinkStart();
                }
            } else {
                setWinking(false);
            }
        } else {
            this.winking = false;
            if (callback != null) {
                callback.onWinkStop();
            }
        }
    }

    private void setupAvatarList(RecyclerView listView) {
        if (listView != null) {
            ComicAvatarListAdapter adapter = new ComicAvatarListAdapter();
            adapter.setOnItemClickListener(this);
            adapter.setOnItemLongClickListener(this);
            LinearLayoutManager linearLayoutManager =
                    new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
            listView.setLayoutManager(linearLayoutManager);
            listView.setAdapter(adapter);
            // Turning off change animations makes update on a single slot redraw in place. The
            // cast relies on the list's default item animator being a SimpleItemAnimator.
            SimpleItemAnimator updateAnim = (SimpleItemAnimator) listView.getItemAnimator();
            updateAnim.setSupportsChangeAnimations(false);
            avatarAdapter = adapter;
            layoutManager = linearLayoutManager;
            // query the stored avatars when the list is still empty
            if (avatarAdapter.getItemCount() == 0) {
                // Message code 100 is matched by the first case in handleMessage.
                new ComicAvatarsRequest(mHandler, 100,
                        new ComicAvatarsRequest.Params(ComicAvatarsRequest.LIST_AVATARS,
                                null, null)).sendRequest();
            } else {
                // An adapter that already holds items skips the server query and re-announces its
                // current selection instead.
                ComicAvatarInfo selItem = avatarAdapter.getSelectedItem();
                if ((selItem != null) && (callback != null)) {
                    callback.onAvatarSelected(selItem.getUrl());
                }
            }
        }
    }

    /**
     * Copies in 1024-byte chunks until read returns -1 (a 0 also ends the loop). Both streams are
     * closed in finally even when the copy throws, and exceptions are printed, not passed to the
     * caller.
     */
    private void saveStreamToFile(InputStream is, File file) {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            byte[] buf = new byte[1024];
            int len = 0;
            while ((len = is.read(buf)) > 0) {
                fos.write(buf, 0, len);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeQuietly(fos);
            closeQuietly(is);
        }
    }

    private void closeQuietly(java.io.Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens camera index 1 and adds a 600 by 600 preview to the container. Camera.open throws when
     * the camera cannot be opened; then a toast shows either the no-front-camera message, when the
     * device lacks that feature, or the exception's message, and false is returned so setWinking
     * reports a stop.
     */
    private boolean startCamera() {
        boolean ret;
        try {
            Camera camera = Camera.open(1);
            cameraView = new CameraSurfaceView(this, camera, 1, 600, 600, 600, 600);
            cameraView.setCallback(this);
            if (layerContainer != null) {
                layerContainer.addView(cameraView);
            }
            ret = true;
        } catch (Exception e) {
            e.printStackTrace();
            boolean hasFrontCamera = getPackageManager()
                    .hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
            if (!hasFrontCamera) {
                Toast.makeText(this, R.string.no_front_camera_message, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            }
            ret = false;
        }
        return ret;
    }

    /**
     * Hides and detaches the preview but keeps the cameraView reference, so requestWinkFrame still
     * finds a view after this.
     */
    private void hideCamera() {
        if (cameraView != null) {
            cameraView.setVisibility(View.INVISIBLE);
            if (layerContainer != null)
                layerContainer.removeView(cameraView);
        }
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            // Avatar list result: "is_scs" flags success and "body" holds the JSON.
            case 100:
                Bundle bundle = msg.getData();
                if (bundle.getBoolean("is_scs")) {
                    ComicAvatarsResponse comicAvatarsResponse =
                            GsonHelper.fromJson(bundle.getString("body"),
                                    ComicAvatarsResponse.class);
                    if (comicAvatarsResponse != null) {
                        KeyUrlPair[] infos = comicAvatarsResponse.data;
                        if (infos != null) {
                            List<ComicAvatarInfo> items = new ArrayList<>();
                            // Each stored pair becomes a slot. With none stored, the account
                            // thumbnail URL is posted as a download message, which later downloads
                            // and uploads it as an avatar; a NullPointerException from missing
                            // account data just skips that.
                            if (infos.length > 0) {
                                for (KeyUrlPair pair : infos) {
                                    items.add(new ComicAvatarInfo(pair.key, pair.url));
                                }
                            } else {
                                try {
                                    String imgUrl = AccountManager.getInstance().
                                            getAccountInfo().getThumbnailUrl();
                                    if (!TextUtils.isEmpty(imgUrl)) {
                                        Message message = Message.obtain(mHandler,
                                                avatarDownloadRequestCode,
                                                imgUrl);
                                        message.sendToTarget();
                                    }
                                } catch (NullPointerException e) {
                                    e.printStackTrace();
                                }
                            }
                            // Pads the list to 15 slots with empty-key placeholders: for example,
                            // 4 stored avatars plus 11 placeholders. A list of 15 or more gets
                            // none.
                            for (int i = items.size(); i < 15; i++) {
                                items.add(new ComicAvatarInfo("", ""));
                            }
                            avatarAdapter.set(items);
                        }
                    }
                    // Runs on any successful response, even one whose data was null, so a
                    // selection already in the adapter is re-announced.
                    if (avatarAdapter != null && avatarAdapter.getItemCount() != 0) {
                        ComicAvatarInfo selItem = avatarAdapter.getSelectedItem();
                        if ((selItem != null) && (callback != null)) {
                            callback.onAvatarSelected(selItem.getUrl());
                        }
                    }
                } else {
                    // A failure shows a toast only when "code" is absent (default -1) or negative;
                    // non-negative codes are ignored silently.
                    int code = bundle.getInt("code", -1);
                    if (code < 0) {
                        Toast.makeText(this,
                                R.string.dialog_server_error,
                                Toast.LENGTH_SHORT)
                                .show();
                    }
                }
                break;
            case avatarUploadRequestCode:
                bundle = msg.getData();
                // Upload result: the body is one KeyUrlPair, and both key and url must be
                // non-empty before the slot at pendingPosition is overwritten and scrolled into
                // view. For the thumbnail upload started by the download case, that is whatever
                // pendingPosition last held.
                if (bundle.getBoolean("is_scs")) {
                    KeyUrlPair keyUrlPair = GsonHelper.fromJson(
                            bundle.getString("body"),
                            KeyUrlPair.class);
                    if (keyUrlPair != null &&
                            !TextUtils.isEmpty(keyUrlPair.key) &&
                            !TextUtils.isEmpty(keyUrlPair.url)) {
                        if (pendingPosition >= 0) {
                            avatarAdapter.update(pendingPosition, keyUrlPair.key, keyUrlPair.url);
                            layoutManager.scrollToPosition(pendingPosition);
                        }
                    }
                } else {
                    int code = bundle.getInt("code", -1);
                    if (code < 0) {
                        Toast.makeText(this,
                                R.string.dialog_server_error,
                                Toast.LENGTH_SHORT)
                                .show();
                    }
                }
                break;
            case avatarDeleteRequestCode:
                bundle = msg.getData();
                // The cast expects msg.obj to carry the ComicAvatarsRequest.Params whose key was
                // deleted. The slot is found by that key, not by pendingPosition, so it stays
                // correct if the selection changed while the request was pending.
                ComicAvatarsRequest.Params params = (ComicAvatarsRequest.Params) msg.obj;
                int position = avatarAdapter.findItemPositionByKey(params.key);
                if (bundle.getBoolean("is_scs")) {
                    if (position >= 0) {
                        // Removing and then appending a placeholder keeps the slot count
                        // unchanged, for example 15 before and after.
                        avatarAdapter.remove(position);
                        avatarAdapter.add(new ComicAvatarInfo("", ""));
                        ComicAvatarInfo selItem = avatarAdapter.getSelectedItem();
                        if ((selItem != null) && (callback != null)) {
                            callback.onAvatarSelected(selItem.getUrl());
                        }
                    }
                } else {
                    int code = bundle.getInt("code", -1);
                    if (code < 0) {
                        Toast.makeText(this,
                                R.string.dialog_server_error,
                                Toast.LENGTH_SHORT)
                                .show();
                    } else if (code == 500 && position >= 0) {
                        avatarAdapter.remove(position);
                        avatarAdapter.add(new ComicAvatarInfo("", ""));
                    }
                }
                break;
            case avatarDownloadRequestCode:
                final String imgUrl = (String) msg.obj;
                if (!TextUtils.isEmpty(imgUrl)) {
                    // enqueue runs these callbacks on an OkHttp background thread, so the file
                    // write and the follow-up upload request happen off the main thread; the
                    // upload result returns through mHandler as avatarUploadRequestCode.
                    OkHttpClient client = new OkHttpClient();

                    Request request = new Request.Builder()
                            .url(imgUrl)
                            .build();

                    client.newCall(request).enqueue(new okhttp3.Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            Log.d(logTag, "download file fail: " + e.getLocalizedMessage());
                        }

                        @Override
                        public void onResponse(Call call, Response response) {
                            if (response.isSuccessful()) {
                                File imgFile = FileUtils.newJpegFile(getApplicationContext(),
                                        null);
                                Log.d(logTag, "download file to: " + imgFile.getPath());
                                // Saves the body to a new JPEG file, then uploads that file with a
                                // null key.
                                saveStreamToFile(response.body().byteStream(), imgFile);
                                ComicAvatarsRequest comicAvatarsRequest = new ComicAvatarsRequest(
                                        mHandler, avatarUploadRequestCode,
                                        new ComicAvatarsRequest.Params(
                                                ComicAvatarsRequest.ADD_OR_UPDATE_AVATAR, imgFile, null
                                        )
                                );
                                comicAvatarsRequest.sendRequest();
                            } else {
                                response.body().close();
                            }
                        }
                    });
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case imagePickRequestCode:
                if (resultCode == RESULT_OK) {
                    // The picked image is read from the path of the returned URI; nothing happens
                    // unless that file exists or when the picker was cancelled.
                    File avatarFile = new File(data.getData().getPath());
                    if (avatarFile.exists()) {
                        tryDismissDialog(DIALOG_ID_IN_PROGRESS);
                        ComicAvatarInfo item = avatarAdapter.getItemByPosition(pendingPosition);
                        // The key of the slot at pendingPosition is sent with the upload, so a
                        // filled slot is replaced under its key and a placeholder or missing item
                        // sends null.
                        String key = item != null ? item.getKey() : null;
                        // Records which picking action was used, taken from EXTRA_ACTION with 0 as
                        // the default.
                        StaticTracker.trackFaceEvent(this, data.getIntExtra(ImagePickingActivity.EXTRA_ACTION, 0));
                        ComicAvatarsRequest request = new ComicAvatarsRequest(mHandler,
                                avatarUploadRequestCode,
                                new ComicAvatarsRequest.Params(ComicAvatarsRequest.ADD_OR_UPDATE_AVATAR,
                                        avatarFile,
                                        key));
                        request.sendRequest();
                    }
                }
                break;
        }
    }

    public ViewGroup getAvatarBarViewGroup() {
        return avatarBarGroup;
    }

    public boolean isWinking() {
        return winking;
    }

    /**
     * A successful capture is delivered later through onPictureTaken. An immediate
     * onWinkFrame(null) is sent when there is no camera view, its holder has no surface, or
     * takePicture returns false.
     */
    public void requestWinkFrame() {
        Log.d(logTag, "requestWinkFrame()");
        boolean failed;
        if (cameraView != null) {
            SurfaceHolder surfaceHolder = cameraView.getHolder();
            if (surfaceHolder.getSurface() != null) {
                failed = !cameraView.takePicture();
            } else {
                failed = true;
            }
        } else {
            failed = true;
        }
        if (failed) {
            if (callback != null) {
                callback.onWinkFrame(null);
            }
        }
    }

    @Override
    public void onCameraPreviewStart(boolean success) {
        Log.d(logTag, "onCameraPreviewStart() " + success);
    }

    @Override
    public void onCameraPreviewStop() {
        Log.d(logTag, "onCameraPreviewStop()");
        // The preview stopping clears the winking flag and fires onWinkStop.
        setWinking(false);
    }

    @Override
    public void onPictureTaken(Bitmap bitmap) {
        if (callback != null) {
            callback.onWinkFrame(bitmap);
        }
    }

    /**
     * Option indexes are positions in the item arrays set in onCreateDialog; index 2 (delete) is
     * acted on only when the clicked dialog is itemMenuDialog.
     */
    private DialogInterface.OnClickListener menuClickListener = new DialogInterface.OnClickListener() {
        private final int optionMakeExpress = 0;
        private final int optionChoosePhoto = 1;
        private final int optionDelete = 2;

        @Override
        public void onClick(DialogInterface dialog, int which) {
            Intent startIntent;
            switch (which) {
                case optionMakeExpress:
                    StaticTracker.trackClickEvent(getApplicationContext(),
                            "Click_Make_An_Express_Now",
                            true);
                    startIntent = new Intent(GenericWinkLayer.this, ImagePickingActivity.class);
                    startIntent.putExtra(ImagePickingActivity.EXTRA_ACTION, ImagePickingActivity.WINK_AND_CROP);
                    // Both picking options ask for a 600 by 600 crop and return through
                    // imagePickRequestCode to onActivityResult.
                    startIntent.putExtra(ImagePickingActivity.EXTRA_CROP_SIZE, new int[]{600, 600});
                    GenericWinkLayer.this.startActivityForResult(startIntent, imagePickRequestCode);
                    break;
                case optionChoosePhoto:
                    StaticTracker.trackClickEvent(getApplicationContext(),
                            "Click_Choose_Existing_Photo",
                            true);
                    startIntent = new Intent(GenericWinkLayer.this, ImagePickingActivity.class);
                    startIntent.putExtra(ImagePickingActivity.EXTRA_ACTION, ImagePickingActivity.SELECT_AND_CROP);
                    startIntent.putExtra(ImagePickingActivity.EXTRA_CROP_SIZE, new int[]{600, 600});
                    GenericWinkLayer.this.startActivityForResult(startIntent, imagePickRequestCode);
                    break;
                case optionDelete:
                    if (dialog.equals(itemMenuDialog)) {
                        ComicAvatarInfo info = avatarAdapter.getItemByPosition(pendingPosition);
                        if (info != null) {
                            // A placeholder is removed locally with no server call and no
                            // replacement placeholder, so the slot count drops by one.
                            if (TextUtils.isEmpty(info.getKey())) {
                                // empty item
                                avatarAdapter.remove(pendingPosition);
                                ComicAvatarInfo selItem = avatarAdapter.getSelectedItem();
                                if ((selItem != null) && (callback != null)) {
                                    callback.onAvatarSelected(selItem.getUrl());
                                }
                            } else {
                                // A stored avatar is removed only after the server answers with
                                // avatarDeleteRequestCode.
                                ComicAvatarsRequest request = new ComicAvatarsRequest(mHandler,
                                        avatarDeleteRequestCode,
                                        new ComicAvatarsRequest.Params(
                                                ComicAvatarsRequest.REMOVE_AVATAR, null, info.getKey())
                                );
                                request.sendRequest();
                            }
                        }
                    }
                    break;
            }
        }
    };
}
