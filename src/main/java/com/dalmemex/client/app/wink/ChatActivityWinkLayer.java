/*
 * Adds a wink layer to a chat activity: a horizontal bar of comic avatars that are listed, added,
 * replaced and deleted on the server, a wink fragment that captures a photo while the user types,
 * and a scripted onboarding sequence. Almost all asynchronous work goes through one MyHandler.
 * Server requests post their replies to it under the MSG_ codes, and UI steps such as opening or
 * closing the wink fragment are posted as messages too, so they run in order on the handler. A
 * subclass calls requestAvatar for each outgoing message. The entry is queued, any pending wink
 * image is uploaded, and the resulting URL comes back through onAvatarReady in first-in, first-out
 * order. Onboarding moves through the STEP_ values sent as MSG_ONBOARDING_STEP, and each step
 * rewires listeners, visibility and scroll locking.
 */
package com.dalmemex.client.app.wink;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.transition.AutoTransition;
import android.transition.TransitionManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.dalmemex.R;
import com.dalmemex.client.app.ChatActivity;
import com.dalmemex.client.app.MainApplication;
import com.dalmemex.client.app.MyHandler;
import com.dalmemex.client.app.base.RequestPermissionActivity;
import com.dalmemex.client.app.base.RunTimePermissionHelper;
import com.dalmemex.client.app.onboarding.OnboardingStep1Fragment;
import com.dalmemex.client.app.onboarding.OnboardingStep3Fragment;
import com.dalmemex.client.image.ImagePickingActivity;
import com.dalmemex.client.widget.ChatRoomCursorAdapter;
import com.dalmemex.client.widget.LimitedEditText;
import com.dalmemex.client.widget.ViewUtils;
import com.dalmemex.client.widget.view.ComicAvatarListAdapter;
import com.dalmemex.client.widget.view.RippleView;
import com.dalmemex.edge.request.ComicAvatarsRequest;
import com.dalmemex.edge.request.MediasRequest;
import com.dalmemex.edge.response.ComicAvatarsResponse;
import com.dalmemex.edge.response.KeyUrlPair;
import com.dalmemex.edge.response.MediasResponse;
import com.dalmemex.provider.util.MessagesUtils;
import com.dalmemex.util.DialogHelper;
import com.dalmemex.util.FileUtils;
import com.dalmemex.util.GsonHelper;
import com.dalmemex.util.ImageUtil;
import com.dalmemex.util.Log;
import com.dalmemex.util.NavigationUtils;
import com.dalmemex.util.statics.StaticTracker;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Abstract class implementing a wink layer in chat room.
 * <p/>
 * Inherit Class should implements the following:<br/>
 * 1. {@link #onAvatarReady(String, long, long, int)} to handle messages with a winked avatar
 */
public abstract class ChatActivityWinkLayer extends RequestPermissionActivity implements View.OnClickListener, MyHandler.Callback,
        WinkFragment.Callback, ComicAvatarListAdapter.OnItemClickListener, ComicAvatarListAdapter.OnItemLongClickListener {
    private final String logTag = "ChatActivityWinkLayer";
    /**
     * Request code used by all three image-picker launches (the two dialog options and
     * openImagePicker). onActivityResult matches on it before uploading the result.
     */
    private final int PICK_IMAGE_REQUEST = 1000;

    /**
     * The handler's what codes. Requests are given one of these and post their reply under it, and
     * handleMessage switches on them, so each value must differ from the others.
     */
    private final int MSG_AVATAR_UPLOADED = 10100;
    private final int MSG_AVATAR_LIST_LOADED = 10101;
    private final int MSG_AVATAR_DELETED = 10102;
    private final int MSG_MEDIA_UPLOADED = 10103;
    private final int MSG_AVATAR_POST_READY = 10105;
    private final int MSG_SHOW_WINK = 10106;
    private final int MSG_EXIT_WINK = 10107;
    private final int MSG_UPDATE_ONBOARDING = 10108;
    private final int MSG_ONBOARDING_STEP = 10109;

    /**
     * Ids passed to showDialog. The managed-dialog mechanism of Activity hands them back to
     * onCreateDialog below.
     */
    private final int DIALOG_ADD_FACE = 12000;
    private final int DIALOG_AVATAR_MENU = 12001;

    /**
     * Onboarding steps carried in msg.obj of MSG_ONBOARDING_STEP. STEP_START (0) and
     * STEP_CHOOSE_AVATAR (1) equal the EXISTENCE_NONE and EXISTENCE_EXISTS values that
     * MSG_UPDATE_ONBOARDING posts. A user with no avatar therefore begins at step 0, and one who
     * already has an avatar jumps to choosing.
     */
    private final int STEP_START = 0;
    private final int STEP_CHOOSE_AVATAR = 1;
    private final int STEP_SHOW_MESSAGES = 2;
    private final int STEP_WAIT_WINK = 3;
    private final int STEP_FINISH = 4;

    /**
     * Receives every request reply and every posted UI step. It calls back into handleMessage
     * because this activity implements MyHandler.Callback.
     */
    private MyHandler handler = new MyHandler(this);

    private ViewGroup mainContainer;
    private ViewGroup avatarBar;
    private ViewGroup winkView;
    private RecyclerView avatarList;
    private ViewGroup inputPanelContainer;
    private LimitedEditText chatText;

    /**
     * Kept so that onboarding steps can lock and unlock horizontal scrolling of the avatar bar.
     */
    private SwitchableLinearLayoutManager layoutManager;

    // Wink image file waiting to be uploaded.
    private File pendingImage;

    // Messages waiting for their avatar.
    private List<PendingAvatar> pendingAvatars = Collections.synchronizedList(new ArrayList<PendingAvatar>());
    /**
     * Guards the enqueue-and-dispatch in requestAvatar and the read-call-remove of the head entry
     * in MSG_AVATAR_POST_READY. The synchronized list alone only makes each single list call
     * atomic, not these sequences.
     */
    private final Object pendingLock = new Object();

    // The wink avatar list adapter.
    private ComicAvatarListAdapter avatarAdapter;

    // Onboarding views.
    private RippleView avatarRipple;
    /**
     * Looked up only when onboarding, so both ripples stay null in a normal chat.
     */
    private RippleView winkRipple;

    // Onboarding message cursor parameter info.
    private Uri chatUri;
    /**
     * Both are set by getChatRoomCursorForOnboarding. STEP_SHOW_MESSAGES reveals messages one more
     * at a time until totalMessageCount is reached.
     */
    private int totalMessageCount;

    // Dialog.
    private Dialog avatarMenuDialog;

    /**
     * Shared by the add-face dialog and the avatar menu dialog. The value of which is the index
     * into the array resource shown, so the item order of add_face_menu and avatar_item_menu must
     * match these option constants.
     */
    private DialogInterface.OnClickListener avatarMenuClickListener = new DialogInterface.OnClickListener() {
        private final int OPTION_EXPRESS_NOW = 0;
        private final int OPTION_EXISTING_PHOTO = 1;
        private final int OPTION_DELETE = 2;

        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                // Camera capture cropped to 600 by 600. The result arrives in onActivityResult,
                // which uploads it into selectedPosition.
                case OPTION_EXPRESS_NOW: {
                    StaticTracker.trackClickEventwBasicInfo(getApplicationContext(), "Click_Make_An_Express_Now");
                    Intent intent = new Intent(ChatActivityWinkLayer.this, ImagePickingActivity.class);
                    intent.putExtra(ImagePickingActivity.EXTRA_ACTION, ImagePickingActivity.WINK_AND_CROP);
                    intent.putExtra(ImagePickingActivity.EXTRA_CROP_SIZE, new int[]{600, 600});
                    startActivityForResult(intent, PICK_IMAGE_REQUEST);
                    break;
                }
                // Same crop size as the camera option, but it starts from an existing photo.
                case OPTION_EXISTING_PHOTO: {
                    StaticTracker.trackClickEventwBasicInfo(getApplicationContext(), "Click_Choose_Existing_Photo");
                    Intent intent = new Intent(ChatActivityWinkLayer.this, ImagePickingActivity.class);
                    intent.putExtra(ImagePickingActivity.EXTRA_ACTION, ImagePickingActivity.SELECT_AND_CROP);
                    intent.putExtra(ImagePickingActivity.EXTRA_CROP_SIZE, new int[]{600, 600});
                    startActivityForResult(intent, PICK_IMAGE_REQUEST);
                    break;
                }
                case OPTION_DELETE: {
                    // The delete branch acts only on clicks from the dialog kept in
                    // avatarMenuDialog. Clicks from the add-face dialog never reach its body.
                    if (dialog.equals(avatarMenuDialog)) {
                        ComicAvatarInfo info = avatarAdapter.getItemByPosition(selectedPosition);
                        if (info != null) {
                            // An empty slot has no server key, so removal is done locally. The
                            // item is removed and a blank placeholder is appended at the end, so
                            // the list length stays the same.
                            if (TextUtils.isEmpty(info.getKey())) {
                                avatarAdapter.remove(selectedPosition);
                                avatarAdapter.add(new ComicAvatarInfo("", ""));
                            } else
                                new ComicAvatarsRequest(handler, MSG_AVATAR_DELETED, new ComicAvatarsRequest.Params(
                                        ComicAvatarsRequest.REMOVE_AVATAR, null, info.getKey()
                                )).sendRequest();
                        }
                    }
                    break;
                }
            }
        }
    };
    /**
     * Set by the item click handlers before a dialog is shown. Read by onCreateDialog, the dialog
     * listener, onActivityResult and the MSG_AVATAR_UPLOADED reply, which writes into whatever
     * slot this holds when the reply arrives.
     */
    private int selectedPosition;  // Selected avatar position.

    // Onboarding status.
    private boolean inOnboarding;
    /**
     * Set at STEP_FINISH. onBackPressed then sends the user to the friends tab instead of the
     * default back behaviour.
     */
    private boolean onboardingDone;
    /**
     * Window bar colours saved in onCreate on Lollipop and later, before the onboarding colour is
     * applied, and put back at STEP_FINISH.
     */
    private int savedNavigationBarColor;
    private int savedStatusBarColor;

    // Chat Text Watcher
    private final TextWatcher chatTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        // Keeps the wink fragment's ready flag in step with whether the trimmed text is non-empty.
        // The watcher is attached in MSG_SHOW_WINK and removed in MSG_EXIT_WINK and
        // onWinkMessageReady.
        @Override
        public void afterTextChanged(Editable s) {
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(WinkFragment.TAG);
            if (fragment != null && fragment instanceof WinkFragment)
                ((WinkFragment) fragment).setTextReady(!isInputEmpty());
        }
    };

    private final LimitedEditText.OnKeyboardDismissHandler keyboardDismissHandler
            = new LimitedEditText.OnKeyboardDismissHandler() {
        @Override
        public boolean onKeyboardDismiss() {
            // Dismissing the keyboard while winking closes the wink. The handler then unregisters
            // itself, so it runs once per wink session.
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(WinkFragment.TAG);
            if (fragment != null && fragment instanceof WinkFragment)
                ((WinkFragment) fragment).exitWink();
            chatText.setOnKeyboardDismiss(null);
            return true;
        }
    };

    private final ComicAvatarListAdapter.OnItemClickListener avatarItemClickListener
            = new ComicAvatarListAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(View v, int pos) {
            // Installed in place of the normal listener during onboarding. Tapping the first slot
            // while no avatar exists opens the camera-only picker directly, skipping the dialog.
            // This path does not set selectedPosition, and the upload reply is written to that
            // slot.
            if (pos == 0 && avatarAdapter != null && avatarAdapter.getNonEmptyItemCount() == 0)
                openImagePicker();
        }
    };

    private final ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener =
            new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Registered in onRequestPermissionGranted when the keyboard was not yet up.
                    // It removes itself on the first layout pass so MSG_SHOW_WINK is posted only
                    // once.
                    if (chatText != null) {
                        chatText.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        handler.sendEmptyMessage(MSG_SHOW_WINK);
                    }
                }
            };

    /**
     * Called on the handler in the same order as the requestAvatar calls. avatar is null when the
     * upload failed or no avatar was selected. The avatar has already been written to the message
     * row through MessagesUtils.
     */
    public abstract void onAvatarReady(String avatar, long messageId, long conversationId, int avatarIndex);

    /**
     * Each call queues one entry and starts one path that ends in a single MSG_AVATAR_POST_READY
     * once its reply arrives. With a pending wink image, the image is uploaded and the
     * MSG_MEDIA_UPLOADED reply posts the URL. Otherwise the selected avatar's URL is posted at
     * once. Each POST_READY answers the head of the queue. For example, calls for messages 7 then
     * 8 are answered 7 first. shouldTrackWink records whether an image was pending when the entry
     * was queued.
     */
    public final void requestAvatar(long messageId, long conversationId, int avatarIndex) {
        synchronized (pendingLock) {
            pendingAvatars.add(new PendingAvatar(messageId, conversationId, avatarIndex, pendingImage != null));
            if (pendingImage != null) {
                new MediasRequest(handler, MSG_MEDIA_UPLOADED, pendingImage).sendRequest();
            } else {
                ComicAvatarInfo info = avatarAdapter.getSelectedItem();
                String avatar = (info != null ? info.getUrl() : null);
                Message.obtain(handler, MSG_AVATAR_POST_READY, avatar).sendToTarget();
            }
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // When the adapter has no avatars, a LIST_AVATARS request is sent and its reply fills the
        // bar and then triggers MSG_UPDATE_ONBOARDING. When avatars are already present and
        // onboarding is on, MSG_UPDATE_ONBOARDING is posted directly.
        super.onCreate(savedInstanceState);
        // Determine if this is an onboarding process.
        Intent intent = getIntent();
        if (intent != null) {
            // Onboarding is on only when the extra equals ACTION_ONBOARDING. A missing extra falls
            // back to ACTION_DEFAULT, which leaves inOnboarding false.
            int additionalAction = intent.getIntExtra("additional_action", ChatActivity.ACTION_DEFAULT);
            inOnboarding = (additionalAction == ChatActivity.ACTION_ONBOARDING);
        }
        // Initialize views.
        ViewGroup avatarBar = (ViewGroup) findViewById(R.id.comic_avatar_bar);
        // When the layout has no avatar bar, avatarBar, winkView, avatarList and the adapter all
        // stay null.
        if (avatarBar != null) {
            this.avatarBar = avatarBar;
            winkView = (ViewGroup) avatarBar.findViewById(R.id.wink);
            avatarList = (RecyclerView) avatarBar.findViewById(R.id.avatar_list);
            setupAvatarList();
        }
        mainContainer = (ViewGroup) findViewById(R.id.main_container);
        inputPanelContainer = (ViewGroup) ViewUtils.findViewById(this, R.id.input_panel_container);
        chatText = (LimitedEditText) ViewUtils.findViewById(this, R.id.chat_text);
        // Tweak views in onboarding.
        if (inOnboarding) {
            // The window bar colour methods exist only from Lollipop on. The colours are saved
            // first so STEP_FINISH can put them back.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                savedNavigationBarColor = getWindow().getNavigationBarColor();
                savedStatusBarColor = getWindow().getStatusBarColor();
                int color = ContextCompat.getColor(this, R.color.onyx);
                getWindow().setNavigationBarColor(color);
                getWindow().setStatusBarColor(color);
            } // End if
            avatarRipple = (RippleView) findViewById(R.id.avatar_ripple);
            winkRipple = (RippleView) findViewById(R.id.wink_ripple);
        } // End if
        // Request for wink avatar list.
        if (avatarAdapter.getNonEmptyItemCount() == 0)
            new ComicAvatarsRequest(handler, MSG_AVATAR_LIST_LOADED, new ComicAvatarsRequest.Params(
                    ComicAvatarsRequest.LIST_AVATARS, null, null
            )).sendRequest();
        else if (inOnboarding)
            handler.sendEmptyMessage(MSG_UPDATE_ONBOARDING);
    }

    /**
     * Initialize the wink avatar list.
     */
    private void setupAvatarList() {
        if (avatarList != null) {
            // The activity itself is the click and long-click listener here. The onboarding steps
            // swap these out and STEP_FINISH puts them back.
            ComicAvatarListAdapter adapter = new ComicAvatarListAdapter();
            adapter.setOnItemClickListener(this);
            adapter.setOnItemLongClickListener(this);
            SwitchableLinearLayoutManager layoutManager = new SwitchableLinearLayoutManager(this);
            avatarList.setLayoutManager(layoutManager);
            avatarList.setAdapter(adapter);
            ((SimpleItemAnimator) avatarList.getItemAnimator()).setSupportsChangeAnimations(false);
            avatarAdapter = adapter;
            this.layoutManager = layoutManager;
        }
    }

    /**
     * Re-show the soft keyboard while the wink view is visible.
     */
    @Override
    public void onResume() {
        super.onResume();
        // The check happens at resume time. The delayed runnable then shows the keyboard after 100
        // ms without checking again.
        if (isWinkFragmentVisible() && !isSoftKeyboardVisible()) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ViewUtils.showSoftKeyboard(chatText);
                } // End method run()
            }, 100);
        } // End if
    } // End method onResume()

    @Override
    public void onBackPressed() {
        // While onboarding, back presses are ignored entirely.
        if (!inOnboarding) {
            // If onboarding is done then go to friend list. Otherwise go on normal behavior of back button.
            if (onboardingDone)
                NavigationUtils.finishAllNStartTabFragmentActivityWPageNum(this, NavigationUtils.MainNavigation.friends);
            else
                super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.wink: {
                // During onboarding, tapping wink posts STEP_FINISH before anything else, even on
                // a device without a front camera. The permission result comes back through
                // onRequestPermissionGranted or onRequestPermissionFailed with viewId R.id.wink.
                if (inOnboarding)
                    Message.obtain(handler, MSG_ONBOARDING_STEP, STEP_FINISH).sendToTarget();
                if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) {
                    StaticTracker.trackClickEventwBasicInfo(this, "Click_Wink");
                    // The wink button stays disabled until the permission request fails or the
                    // wink exits, which blocks repeated taps.
                    v.setEnabled(false);
                    checkPermission(RunTimePermissionHelper.PERMISSION_REQUEST_TAKE_PHOTO, R.id.wink);
                } else
                    Toast.makeText(this, R.string.no_front_camera_message, Toast.LENGTH_SHORT).show();
                break;
            }
        }
    }

    @Override
    public void onItemClick(View v, int pos) {
        Log.d(logTag, "onItemClick() pos=" + pos);

        // Only empty slots react to a plain tap. The target is the first empty slot from
        // findEmptyPosition, not the tapped position.
        if (TextUtils.isEmpty(avatarAdapter.getItemByPosition(pos).getKey())) {
            // Handle the "Add Face" button click.
            selectedPosition = avatarAdapter.findEmptyPosition();
            showDialog(DIALOG_ADD_FACE);
        }
    }

    @Override
    public boolean onItemLongClick(View v, int pos) {
        Log.d(logTag, "onItemLongClick() pos=" + pos);

        // A long press on an empty slot, or on any slot while exactly one face exists, opens the
        // add dialog for the first empty slot. The delete menu is therefore never offered for the
        // last remaining face. Otherwise the menu targets the pressed slot. For example, with
        // faces at 0 and 1, a long press on 1 opens the menu for 1.
        if (TextUtils.isEmpty(avatarAdapter.getItemByPosition(pos).getKey())
                || avatarAdapter.getNonEmptyItemCount() == 1) { // Only one face
            selectedPosition = avatarAdapter.findEmptyPosition();
            showDialog(DIALOG_ADD_FACE);
        } else { // Face frame
            selectedPosition = pos;
            showDialog(DIALOG_AVATAR_MENU);
        }
        return true;
    }

    /**
     * Used only by the onboarding click listener. It asks the picker for WINK_ONLY, unlike the
     * dialog options, which crop.
     */
    private void openImagePicker() {
        StaticTracker.trackClickEventwBasicInfo(getApplicationContext(), "Click_Make_An_Express_Now");
        Intent intent = new Intent(this, ImagePickingActivity.class);
        intent.putExtra(ImagePickingActivity.EXTRA_ACTION, ImagePickingActivity.WINK_ONLY);
        intent.putExtra(ImagePickingActivity.EXTRA_CROP_SIZE, new int[]{600, 600});
        startActivityForResult(intent, PICK_IMAGE_REQUEST);
    }

    @Override
    @Nullable
    protected Dialog onCreateDialog(int id, Bundle args) {
        Dialog dialog;
        switch (id) {
            case DIALOG_ADD_FACE: {
                // The title reads edit when the selected slot already has a key and add when it
                // does not.
                int title = (!TextUtils.isEmpty(avatarAdapter.getItemByPosition(selectedPosition).getKey()) ?
                        R.string.edit_face_dialog_title : R.string.add_face_dialog_title);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(title)
                        .setItems(R.array.add_face_menu, avatarMenuClickListener)
                        .create();
                break;
            }
            case DIALOG_AVATAR_MENU: {
                int title = (!TextUtils.isEmpty(avatarAdapter.getItemByPosition(selectedPosition).getKey()) ?
                        R.string.edit_face_dialog_title : R.string.add_face_dialog_title);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(title)
                        .setItems(R.array.avatar_item_menu, avatarMenuClickListener)
                        .create();
                // Kept so that the shared click listener can tell clicks from this dialog apart
                // from the add-face dialog.
                avatarMenuDialog = dialog;
                break;
            }
            default:
                dialog = super.onCreateDialog(id, args);
                break;
        }
        return dialog;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case PICK_IMAGE_REQUEST:
                // The picked file path comes from the result URI, and only an existing file is
                // uploaded. Any in-progress dialog is dismissed first. The selected slot's key
                // goes with the upload: an empty or null key adds a new avatar, and an existing
                // key replaces it. The reply arrives as MSG_AVATAR_UPLOADED.
                if (resultCode == RESULT_OK) {
                    File imageFile = new File(data.getData().getPath());
                    if (imageFile.exists()) {
                        tryDismissDialog(DIALOG_ID_IN_PROGRESS);
                        ComicAvatarInfo info = avatarAdapter.getItemByPosition(selectedPosition);
                        String key = (info != null ? info.getKey() : null);
                        StaticTracker.trackFaceEvent(this, data.getIntExtra(ImagePickingActivity.EXTRA_ACTION, 0));
                        new ComicAvatarsRequest(handler, MSG_AVATAR_UPLOADED, new ComicAvatarsRequest.Params(
                                ComicAvatarsRequest.ADD_OR_UPDATE_AVATAR, imageFile, key
                        )).sendRequest();
                    }
                }
                break;
        }
    } // End method onActivityResult()

    @Override
    @SuppressWarnings("unchecked")
    public void handleMessage(Message msg) {
        // mIsRunning comes from the superclass. Messages arriving while the activity is not
        // running are dropped, not deferred, except upload replies that answer pending entries.
        if (!mIsRunning && msg.what != MSG_MEDIA_UPLOADED && msg.what != MSG_AVATAR_POST_READY)
            // We are not visible now.
            return;

        // Request replies carry is_scs, body and code in the data bundle. Since a missing code
        // reads as -1, a failure shows the server-error toast only for a negative or absent code.
        // Non-negative codes fail silently, except for the 500 case on delete.
        switch (msg.what) {
            case MSG_AVATAR_LIST_LOADED: {
                Bundle bundle = msg.getData();
                if (bundle.getBoolean("is_scs")) {
                    ComicAvatarsResponse avatarsResponse = GsonHelper.fromJson(bundle.getString("body"), ComicAvatarsResponse.class);
                    if (avatarsResponse != null && avatarsResponse.data != null) {
                        List<ComicAvatarInfo> list = new ArrayList<>();
                        // Each key and URL pair becomes one slot. The list is then padded with
                        // blank slots up to 15. For example, 4 avatars get 11 blanks appended,
                        // while 15 or more get none.
                        if (avatarsResponse.data.length > 0) {
                            for (KeyUrlPair pair : avatarsResponse.data)
                                list.add(new ComicAvatarInfo(pair.key, pair.url));
                        }
                        // Pad the list with empty items up to 15.
                        for (int i = list.size(); i < 15; ++i)
                            list.add(new ComicAvatarInfo("", ""));
                        avatarAdapter.set(list);
                        // Posted on every successful load. It does nothing unless onboarding is
                        // on.
                        handler.sendEmptyMessage(MSG_UPDATE_ONBOARDING);
                    }
                } else if (bundle.getInt("code", -1) < 0)
                    Toast.makeText(this, R.string.dialog_server_error, Toast.LENGTH_SHORT).show();
                break;
            }
            case MSG_AVATAR_UPLOADED: {
                Bundle bundle = msg.getData();
                if (bundle.getBoolean("is_scs")) {
                    KeyUrlPair pair = GsonHelper.fromJson(bundle.getString("body"), KeyUrlPair.class);
                    if (pair != null && !TextUtils.isEmpty(pair.key) && !TextUtils.isEmpty(pair.url)) {
                        // The new key and URL go into the slot selected when the reply arrives,
                        // and the bar scrolls to it. During onboarding, the first successful
                        // upload moves on to STEP_CHOOSE_AVATAR.
                        int pos = selectedPosition;
                        if (pos >= 0) {
                            avatarAdapter.update(pos, pair.key, pair.url);
                            layoutManager.scrollToPosition(pos);
                        }
                        if (inOnboarding)
                            Message.obtain(handler, MSG_ONBOARDING_STEP, STEP_CHOOSE_AVATAR).sendToTarget();
                    }
                } else if (bundle.getInt("code", -1) < 0)
                    Toast.makeText(this, R.string.dialog_server_error, Toast.LENGTH_SHORT).show();
                break;
            }
            case MSG_AVATAR_DELETED: {
                Bundle bundle = msg.getData();
                // msg.obj is read as the request's Params. The slot is found again by key at reply
                // time because the list can shift after the menu opened. Success, or a 500 code,
                // removes the slot and appends a blank, so the slot count stays at 15. Other
                // failures leave the list unchanged.
                ComicAvatarsRequest.Params params = (ComicAvatarsRequest.Params) msg.obj;
                int pos = avatarAdapter.findItemPositionByKey(params.key);
                if (bundle.getBoolean("is_scs")) {
                    if (pos >= 0) {
                        avatarAdapter.remove(pos);
                        avatarAdapter.add(new ComicAvatarInfo("", ""));
                    }
                } else {
                    int code = bundle.getInt("code", -1);
                    if (code < 0)
                        Toast.makeText(this, R.string.dialog_server_error, Toast.LENGTH_SHORT).show();
                    else if (code == 500 && pos >= 0) { // Delete on client side.
                        avatarAdapter.remove(pos);
                        avatarAdapter.add(new ComicAvatarInfo("", ""));
                    }
                }
                break;
            }
            case MSG_MEDIA_UPLOADED: {
                String avatar = null;
                Bundle bundle = msg.getData();
                if (bundle.getBoolean("is_scs")) {
                    String body = bundle.getString("body");
                    if (body != null) {
                        MediasResponse response = GsonHelper.fromJson(body, MediasResponse.class);
                        if (response != null) {
                            avatar = response.url;
                        }
                    }
                    // msg.obj is the uploaded file. It is deleted only after a successful upload.
                    File imageFile = (File) msg.obj;
                    if (imageFile.exists() && imageFile.delete()) // Delete the uploaded temporary file.
                        Log.d(logTag, "Delete " + imageFile.getPath());
                }
                // Cleared on success and on failure alike, so the next requestAvatar without a new
                // wink uses the selected avatar instead of re-uploading.
                pendingImage = null;
                // This is posted even when the upload failed, with a null avatar, so the head
                // pending entry is still answered. On failure the temporary file is kept.
                Message.obtain(handler, MSG_AVATAR_POST_READY, avatar).sendToTarget();
                break;
            }
            case MSG_AVATAR_POST_READY: {
                String avatar = (String) msg.obj;
                Log.d(logTag, "Avatar: " + avatar);
                synchronized (pendingLock) {
                    if (!pendingAvatars.isEmpty()) {
                        // The head entry is the one answered. The avatar is stored on the message
                        // row before the subclass callback runs, and the entry is removed only
                        // after that callback returns.
                        PendingAvatar pending = pendingAvatars.get(0);
                        Log.d(logTag, "onAvatarPostReady", "url =", avatar, ", message id ", pending.messageId);
                        if (pending.shouldTrackWink)
                            StaticTracker.trackEventWithBasicInfo(this, "wink");
                        // Also copy the avatar to the pending message.
                        MessagesUtils.setAvatar(this, pending.messageId, avatar);
                        onAvatarReady(avatar, pending.messageId, pending.conversationId, pending.avatarIndex);
                        pendingAvatars.remove(0);
                    }
                }
                break;
            }
            case MSG_SHOW_WINK: {
                // Runs once the keyboard is up. It disables the wink button against repeat taps,
                // watches the text, closes the wink on keyboard dismissal, switches to the wink
                // line limit, and adds the fragment with the current text readiness.
                winkView.setEnabled(false);
                chatText.addTextChangedListener(chatTextWatcher);
                chatText.setOnKeyboardDismiss(keyboardDismissHandler);
                chatText.setMaxLines(getResources().getInteger(R.integer.wink_message_edit_max_lines));
                WinkFragment winkFragment = WinkFragment.newInstance(!isInputEmpty());
                winkFragment.setCallback(this);
                getSupportFragmentManager()
                        .beginTransaction()
                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                        .add(R.id.top_container, winkFragment, WinkFragment.TAG)
                        .commit();
                break;
            }
            case MSG_EXIT_WINK: {
                // Undoes each change made by MSG_SHOW_WINK. The null checks and the tag lookup
                // make a second exit message harmless.
                if (chatText != null) {
                    chatText.removeTextChangedListener(chatTextWatcher);
                    chatText.setOnKeyboardDismiss(null);
                    chatText.setMaxLines(getResources().getInteger(R.integer.chat_room_message_edit_max_lines));
                }
                if (winkView != null)
                    winkView.setEnabled(true);
                Fragment fragment = getSupportFragmentManager().findFragmentByTag(WinkFragment.TAG);
                if (fragment != null) {
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                    transaction.remove(fragment);
                    transaction.commit();
                }
                break;
            }
            case MSG_UPDATE_ONBOARDING: {
                if (inOnboarding && avatarAdapter != null) {
                    // These values double as STEP_START and STEP_CHOOSE_AVATAR when they are
                    // posted as the step.
                    final int EXISTENCE_EXISTS = 1;
                    final int EXISTENCE_NONE = 0;
                    int existence = (avatarAdapter.getNonEmptyItemCount() == 0 ? EXISTENCE_NONE : EXISTENCE_EXISTS);
                    Message.obtain(handler, MSG_ONBOARDING_STEP, existence).sendToTarget();
                }
                break;
            }
            case MSG_ONBOARDING_STEP: {
                if (inOnboarding)
                    handleOnboardingMessage(msg);
                break;
            }
        }
    } // End method handleMessage()

    @SuppressWarnings("unchecked")
    private void handleOnboardingMessage(Message msg) {
        // msg.obj must be a boxed Integer. Every step message in this class is posted that way.
        int step = (int) msg.obj;
        switch (step) {
            // First step when no avatar exists. The onboarding tap listener is installed, the
            // input panel is hidden, scrolling and wink are locked, the avatar bar ripples, and
            // the first onboarding fragment is shown.
            case STEP_START: {
                avatarAdapter.setOnItemClickListener(avatarItemClickListener);
                avatarAdapter.setOnItemLongClickListener(null);
                inputPanelContainer.setVisibility(View.GONE);
                layoutManager.setScrollable(false);
                winkView.setEnabled(false);
                avatarRipple.startRippleAnimation();
                getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.top_container, new OnboardingStep1Fragment(), OnboardingStep1Fragment.TAG)
                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                        .commit();
                break;
            }
            // Reached once an avatar exists. When the user finishes this fragment, it is removed
            // and the message reveal starts with arg1 set to 1.
            case STEP_CHOOSE_AVATAR: {
                avatarAdapter.setOnItemClickListener(avatarItemClickListener);
                avatarAdapter.setOnItemLongClickListener(null);
                inputPanelContainer.setVisibility(View.GONE);
                layoutManager.setScrollable(false);
                winkView.setEnabled(false);
                avatarRipple.stopRippleAnimation();
                OnboardingStep3Fragment step3Fragment = new OnboardingStep3Fragment();
                step3Fragment.setCallback(new OnboardingStep3Fragment.Callback() {
                    @Override
                    public void onStep3Done(Fragment fragment) {
                        getSupportFragmentManager()
                                .beginTransaction()
                                .remove(fragment)
                                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                                .commit();
                        Message.obtain(handler, MSG_ONBOARDING_STEP, 1, -1, STEP_SHOW_MESSAGES).sendToTarget();
                    }
                });
                getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.top_container, step3Fragment, OnboardingStep3Fragment.TAG)
                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                        .commit();
                break;
            }
            case STEP_SHOW_MESSAGES: {
                // arg1 is how many messages to show, taken in _id order. When it equals the total,
                // the query uses no real limit. The next count is posted after 3000 ms until the
                // total is reached, and then STEP_WAIT_WINK follows at once. For example, with 3
                // messages: 1 at the start, 2 after 3 s, all after 6 s, then waiting for a wink.
                // With 0 messages, nothing is queried and it goes straight to waiting.
                int i = msg.arg1;
                if (i <= totalMessageCount) {
                    Cursor cursor = queryChatMessages(i == totalMessageCount ? Integer.MAX_VALUE : i);
                    if (cursor != null && (this instanceof ChatActivity)) {
                        ChatRoomCursorAdapter adapter = ((ChatActivity) this).mChatadapter;
                        RecyclerView recyclerView = ((ChatActivity) this).mRecycleView;
                        if (adapter != null && recyclerView != null) {
                            adapter.changeCursor(cursor);
                            recyclerView.getLayoutManager().scrollToPosition(adapter.getItemCount() - 1);
                        }
                    }
                }
                if (i < totalMessageCount) {
                    handler.sendMessageDelayed(Message.obtain(null, MSG_ONBOARDING_STEP, i + 1, -1,
                            STEP_SHOW_MESSAGES), 3000);
                } else
                    Message.obtain(handler, MSG_ONBOARDING_STEP, STEP_WAIT_WINK).sendToTarget();
                break;
            }
            case STEP_WAIT_WINK: {
                // Both avatar listeners are removed and the input panel comes back. Only the now
                // enabled wink button moves onboarding on, since onClick posts STEP_FINISH.
                avatarAdapter.setOnItemClickListener(null);
                avatarAdapter.setOnItemLongClickListener(null);
                inputPanelContainer.setVisibility(View.VISIBLE);
                layoutManager.setScrollable(false);
                winkView.setEnabled(true);
                winkRipple.startRippleAnimation();
                break;
            }
            case STEP_FINISH: {
                // Restores the normal listeners, scrolling and window colours, and stores false
                // under the onboarding preference. Clearing inOnboarding makes handleMessage
                // ignore any later step messages, and onboardingDone changes what back does.
                avatarAdapter.setOnItemClickListener(this);
                avatarAdapter.setOnItemLongClickListener(this);
                layoutManager.setScrollable(true);
                winkRipple.stopRippleAnimation();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    getWindow().setNavigationBarColor(savedNavigationBarColor);
                    getWindow().setStatusBarColor(savedStatusBarColor);
                }
                MainApplication.getInstance().getConfig().putBooleanPrefs("com.dalmemex.onboarding.show", false);
                inOnboarding = false;
                onboardingDone = true;
                break;
            }
        }
    }

    @Override
    public void onRequestPermissionGranted(int code, int viewId) {
        switch (code) {
            case RunTimePermissionHelper.PERMISSION_REQUEST_TAKE_PHOTO:
                if (viewId == R.id.wink && chatText != null) {
                    // If the keyboard is already up, the wink opens now. Otherwise the layout
                    // listener waits for the layout change after the keyboard is shown, then opens
                    // it.
                    if (isSoftKeyboardVisible())
                        handler.sendEmptyMessage(MSG_SHOW_WINK);
                    else {
                        chatText.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
                        ViewUtils.showSoftKeyboard(chatText);
                    } // End if
                }
                break;
        } // End switch
    } // End method onRequestPermissionGranted()

    @Override
    public void onWinkStart() {
        // Passing true hides the avatar bar while the wink runs.
        setChatBarVisible(true);
    }

    @Override
    public void onWinkPreview() {
        /* Do nothing now */
    }

    /**
     * On KitKat and later, the visibility change is animated with the platform short animation
     * time. true makes the avatar bar GONE, and false makes it VISIBLE.
     */
    private void setChatBarVisible(boolean allVisible) {
        // Anim for hiding/showing all chat bar items.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && mainContainer != null) {
            AutoTransition transition = new AutoTransition();
            transition.setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime));
            TransitionManager.beginDelayedTransition(mainContainer, transition);
        }
        int visibility = (allVisible ? View.GONE : View.VISIBLE);
        if (avatarBar != null)
            avatarBar.setVisibility(visibility);
    }

    @Override
    public void onWinkExit() {
        // Shows the bar again. The fragment teardown runs later on the handler, not inside this
        // callback.
        setChatBarVisible(false);
        handler.sendEmptyMessage(MSG_EXIT_WINK);
    }

    @Override
    public void onWinkMessageReady(Bitmap image) {
        Log.d(logTag, "onWinkMessageReady() bitmap=" + image);

        // A non-empty bitmap is written as a JPEG at quality 70 to a new file. On any exception
        // the file reference is dropped. The bitmap is recycled in every case where it was
        // non-empty, so the caller must not use it afterwards. A null or zero-size image leaves
        // pendingImage null, so the next requestAvatar uses the selected avatar.
        File imageFile = null;
        if (image != null && image.getWidth() > 0 && image.getHeight() > 0) {
            imageFile = FileUtils.newJpegFile(this, null);
            try {
                try (FileOutputStream out = new FileOutputStream(imageFile)) {
                    image.compress(Bitmap.CompressFormat.JPEG, 70, out);
                }
            } catch (Exception e) {
                e.printStackTrace();
                imageFile = null;
            } finally {
                ImageUtil.recycleBitmap(image);
            }
        }
        pendingImage = imageFile;
        if (chatText != null)
            chatText.removeTextChangedListener(chatTextWatcher);
    }

    @Override
    public void onRequestPermissionFailed(int code, int viewId) {
        switch (code) {
            case RunTimePermissionHelper.PERMISSION_REQUEST_TAKE_PHOTO:
                if (viewId == R.id.wink) {
                    // Enables the wink button again, since onClick disabled it. When no permission
                    // is permanently blocked, the positive button asks again. Otherwise it opens
                    // the app info screen so the user can grant the permission there.
                    View view = findViewById(viewId);
                    if (view != null)
                        view.setEnabled(true);
                    AlertDialog.Builder builder = DialogHelper.getAlertBuilder(this)
                            .setTitle(R.string.image_picking_permission_handling_title)
                            .setMessage(R.string.image_picking_permission_handling_body)
                            .setCancelable(false)
                            .setNegativeButton(R.string.cancel, null);
                    if (getBlockedPermissions().size() == 0) {
                        builder.setPositiveButton(R.string.image_picking_permission_handling_allow,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        checkPermission(RunTimePermissionHelper.PERMISSION_REQUEST_TAKE_PHOTO, R.id.wink);
                                    }
                                }
                        );
                    } else {
                        builder.setPositiveButton(R.string.action_settings,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        RunTimePermissionHelper.startAppInfoActivity(ChatActivityWinkLayer.this);
                                    }
                                }
                        );
                    }
                    builder.show();
                } // End if
                break;
        } // End switch
    } // End method onRequestPermissionFailed()

    /**
     * Get onboarding messages cursor.
     *
     * @param uri The messages uri.
     * @return A cursor trimmed for onboarding process.
     */
    public Cursor getChatRoomCursorForOnboarding(Uri uri) {
        // Must run before the message reveal, which reads chatUri and totalMessageCount. The total
        // comes from a no-limit query that is closed right away. The returned cursor uses limit 0,
        // so the chat starts empty and STEP_SHOW_MESSAGES fills it in.
        chatUri = uri;
        Cursor cursor = queryChatMessages(Integer.MAX_VALUE);
        if (cursor != null) {
            totalMessageCount = cursor.getCount();
            cursor.close();
        }
        Log.d(logTag, "getChatRoomCursorForOnboarding() total=" + totalMessageCount);
        return queryChatMessages(0);
    }

    /**
     * Query onboarding messages.
     *
     * @param limit Query limit.
     * @return The result cursor.
     */
    private Cursor queryChatMessages(int limit) {
        final String SORT_SUFFIX = "%s limit %s";
        // The limit is carried on the sort order string. For example, limit 2 gives "_id limit 2",
        // which works only with a provider that places sortOrder into its SQL.
        String sortOrder = String.format(SORT_SUFFIX, "_id", String.valueOf(limit));
        return getContentResolver().query(chatUri, null, null, null, sortOrder);
    }

    private boolean isInputEmpty() {
        try {
            // A null chatText raises the caught exception, and the method then returns true, as if
            // the input were empty.
            return (chatText.getText().toString().trim().length() == 0);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return true;
    }

    public boolean isWinkFragmentVisible() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(WinkFragment.TAG);
        // instanceof is already false for null, so the null test adds nothing to the result.
        return (fragment != null && fragment instanceof WinkFragment);
    }

    public boolean isSoftKeyboardVisible() {
        InputMethodManager manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // isAcceptingText reports whether an editor is connected to the input method. It serves
        // here as the test for whether the keyboard is showing.
        return manager.isAcceptingText();
    }

    /**
     * Class which wrapping linear layout manager and making scroll enable or disable at runtime.
     */
    class SwitchableLinearLayoutManager extends LinearLayoutManager {
        /**
         * Defaults to true, so the avatar bar scrolls normally until an onboarding step locks it.
         */
        private boolean scrollEnabled = true;

        SwitchableLinearLayoutManager(Context context) {
            super(context, LinearLayoutManager.HORIZONTAL, false);
        }

        void setScrollable(boolean enable) {
            scrollEnabled = enable;
        }

        @Override
        public boolean canScrollHorizontally() {
            // Combined with the superclass check, so a horizontal orientation is still required.
            // When false, the user cannot drag the list sideways.
            return (scrollEnabled && super.canScrollHorizontally());
        }
    }

    /**
     * Class to represent a pending avatar.
     */
    class PendingAvatar {
        /**
         * Copied from the requestAvatar arguments. messageId also selects the row that
         * MessagesUtils.setAvatar updates.
         */
        long messageId;
        int avatarIndex;
        long conversationId;
        boolean shouldTrackWink;    // True if it is a new wink.

        PendingAvatar(long messageId, long conversationId, int avatarIndex, boolean shouldTrackWink) {
            this.messageId = messageId;
            this.avatarIndex = avatarIndex;
            this.conversationId = conversationId;
            this.shouldTrackWink = shouldTrackWink;
        }
    }
}
