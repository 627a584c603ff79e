/*
 * Shows the signed-in account's profile: avatar, display name, status, and a header that either
 * cycles through the stored canopy items or plays a gradient animation. Tapping the avatar or
 * camera button passes a photo permission check and opens a two-item chooser, which starts
 * ImagePickingActivity with an 800x800 crop. Tapping the name or status rows opens
 * EditTextDialogActivity. onActivityResult hands each result to requestUserProfileUpdate, which
 * shows a non-cancelable progress dialog and sends a request. The reply reaches handleMessage
 * through messageHandler, which closes the dialog and refreshes from AccountManager. The request
 * code, dialog id and message code go together: 104/201/101 for the name, 105/202/103 for the
 * status, and 107→106/204/102 for the image.
 */
package com.dalmemex.client.app.info;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.dalmemex.R;
import com.dalmemex.SharedConsts;
import com.dalmemex.client.app.EditTextDialogActivity;
import com.dalmemex.client.app.MyHandler;
import com.dalmemex.client.app.base.RequestPermissionActivity;
import com.dalmemex.client.app.base.RunTimePermissionHelper;
import com.dalmemex.client.app.canopy.CanopyList;
import com.dalmemex.client.app.canopy.EditCanopyActivity;
import com.dalmemex.client.app.info.adapter.AccountInfoAdapter;
import com.dalmemex.client.app.info.adapter.ProfileCanopyAdapter;
import com.dalmemex.client.controller.account.AccountInfo;
import com.dalmemex.client.controller.account.AccountManager;
import com.dalmemex.client.image.ImagePickingActivity;
import com.dalmemex.client.widget.view.CustomViewPager.CustomAutoScrollViewPager;
import com.dalmemex.client.widget.view.ExtendedImageView;
import com.dalmemex.edge.request.PutMyProfileRequest;
import com.dalmemex.edge.request.PutProfileImageRequest;
import com.dalmemex.util.DialogHelper;
import com.dalmemex.util.Log;
import com.dalmemex.util.MyPhoneUtils;
import com.dalmemex.util.NavigationUtils;
import com.dalmemex.util.statics.MixPanelHelper;

import it.sephiroth.android.library.tooltip.Tooltip;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AccountInfoActivity extends RequestPermissionActivity implements DialogInterface.OnClickListener,
        View.OnClickListener,
        MyHandler.Callback,
        AccountInfoAdapter.AccountInfoEventListener {
    /**
     * Tag for the Log.d call when a picked image file arrives.
     */
    private final String logTag = getClass().getSimpleName();

    /**
     * Created in onCreate with this activity as its callback, so every request built with it
     * delivers its reply to handleMessage.
     */
    private MyHandler messageHandler;

    /**
     * Header shown when at least one canopy is stored; hidden otherwise.
     */
    private CustomAutoScrollViewPager autoScrollPager;

    /**
     * Header shown instead of the pager when no canopy is stored; its background is expected to be
     * an AnimationDrawable.
     */
    private ImageView gradientImageView;

    private ImageView cameraButton;

    private ExtendedImageView avatarView;

    /**
     * Taken from gradientImageView's background in refreshCanopyView and only replaced when that
     * background is non-null, so a later refresh can reuse the previous drawable.
     */
    private AnimationDrawable gradientDrawable;

    private FloatingActionButton shareMomentButton;

    private RecyclerView recyclerView;

    private AccountInfoAdapter infoAdapter;

    /**
     * jid, name, status and thumb are read from AccountManager in onCreate and saved and restored
     * with the instance state. The success paths in handleMessage read AccountManager directly
     * instead of these fields.
     */
    private String jid;

    private String name;

    // Name entered by the user, pending the server update
    private String pendingName;

    // Status entered by the user, pending the server update
    private String pendingStatus;

    private String status;

    private String thumb;

    /**
     * Mirrors the "share_moment_tool_tip" preference; it becomes true only when the share button
     * is tapped, never when the tooltip is merely shown.
     */
    private boolean tooltipShown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_info);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Must exist before any profile request is sent, because every request is given this
        // handler for its reply.
        messageHandler = new MyHandler(this);

        AccountInfo info = AccountManager.getInstance().getAccountInfo();
        jid = info.getUserId();
        name = info.getDisplayName();
        status = info.getStatusMessage();
        thumb = info.getThumbnailUrl();

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        avatarView = (ExtendedImageView) findViewById(R.id.profile_icon);
        cameraButton = (ImageButton) findViewById(R.id.ic_btn_camera);
        gradientImageView = (ImageView) findViewById(R.id.gradient_image_view);
        autoScrollPager = (CustomAutoScrollViewPager) findViewById(R.id.custom_scroll_view_pager);

        // The camera button is forced visible because this screen always shows the signed-in
        // account.
        cameraButton.setVisibility(View.VISIBLE);

        shareMomentButton = (FloatingActionButton) findViewById(R.id.btn_share_moment);
        shareMomentButton.setVisibility(View.VISIBLE);
        shareMomentButton.setOnClickListener(this);

        avatarView.setOnClickListener(this);
        cameraButton.setOnClickListener(this);

        // Loads the thumbnail URL here, while a successful image upload later loads
        // getProfileImageUrl instead.
        avatarView.load(thumb);

        infoAdapter = new AccountInfoAdapter();
        infoAdapter.setInfo(name, status);
        infoAdapter.setAccountInfoEventListener(this);

        recyclerView.setAdapter(infoAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));

        // onResume calls this again, so on first display the header is built twice.
        refreshCanopyView();

        // If user has already seen this tutorial, won't show this again.
        SharedPreferences mySharePref = PreferenceManager.getDefaultSharedPreferences(this);
        tooltipShown = mySharePref.getBoolean("share_moment_tool_tip", false);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Because tooltipShown only changes in onClick, the tooltip reappears on every resume
        // until the share button is actually tapped.
        if (!tooltipShown) {
            showShareMomentTooltip();
        }

        // Rebuilding on resume picks up canopies added in EditCanopyActivity, which the share
        // button opens.
        refreshCanopyView();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The mixed-case keys must match those read in onRestoreInstanceState exactly.
        outState.putString("jid", jid);
        outState.putString("NAME", name);
        outState.putString("status", status);
        outState.putString("THUMBNAIL", thumb);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        jid = savedInstanceState.getString("jid");
        name = savedInstanceState.getString("NAME");
        status = savedInstanceState.getString("status");
        thumb = savedInstanceState.getString("THUMBNAIL");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        //Immediately flush any queued up events to mixpanel server.
        MixPanelHelper.getMixPanel(this).flush();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        int id = item.getItemId();
        switch (id) {
            // Both home ids go through onBackPressed, so the up arrow navigates to the main tab
            // screen's "me" page rather than just finishing.
            case android.R.id.home:
            case R.id.homeAsUp:
                onBackPressed();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    public void onBackPressed() {
        // Does not call super, so the activity is left through NavigationUtils instead of the
        // default finish.
        NavigationUtils.backToTabFragmentActivityWPageNum(this, NavigationUtils.MainNavigation.me);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ic_btn_camera:
            case R.id.profile_icon:
                // The request id and the tapped view id return in
                // onRequestPermissionGranted/Failed, which open the photo chooser or show a toast.
                checkPermission(RunTimePermissionHelper.PERMISSION_REQUEST_TAKE_PHOTO, v.getId());
                break;

            case R.id.btn_share_moment:
                if (!tooltipShown) {
                    tooltipShown = true;

                    SharedPreferences defaultPref = PreferenceManager.getDefaultSharedPreferences(this);
                    defaultPref.edit().putBoolean("share_moment_tool_tip", true).apply();
                }
                startActivity(new Intent(this, EditCanopyActivity.class));
                break;
            default:
                break;
        }
    }

    /**
     * which is the index of the tapped item in the dialog 203 list: 0 is "take photo" (capture)
     * and 1 is "choose existing photo" (select). Both use request code 107, so onActivityResult
     * handles them the same way.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        Intent intent;
        switch (which) {
            case 0:
                intent = new Intent(getApplicationContext(), ImagePickingActivity.class);
                intent.putExtra("action", ImagePickingActivity.CAPTURE_AND_CROP);
                intent.putExtra("crop_size", new int[]{800, 800});
                startActivityForResult(intent, 107);
                break;

            case 1:
                intent = new Intent(getApplicationContext(), ImagePickingActivity.class);
                intent.putExtra("action", ImagePickingActivity.SELECT_AND_CROP);
                intent.putExtra("crop_size", new int[]{800, 800});
                startActivityForResult(intent, 107);
                break;
            default:
                break;
        }
    }

    /**
     * These dialogs are built through showDialog. Ids 201, 202 and 204 are non-cancelable progress
     * dialogs, so they close only through tryDismissDialog on the reply. Id 203 is the photo
     * source chooser, whose clicks go to onClick(DialogInterface, int).
     */
    @Override
    protected Dialog onCreateDialog(int type) {
        Dialog dialog;
        switch (type) {
            case 201: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getResources().getString(R.string.dialog_uploading_name_msg));
                progressDialog.setCancelable(false);
                dialog = progressDialog;
            }
            break;
            case 202: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getResources().getString(R.string.dialog_uploading_status_msg));
                progressDialog.setCancelable(false);
                dialog = progressDialog;
            }
            break;
            case 203: {
                List<CharSequence> items = new ArrayList<CharSequence>();
                items.add(getString(R.string.take_photo));
                items.add(getString(R.string.choose_existing_photo));
                CharSequence[] finalItems = items.toArray(new CharSequence[items.size()]);
                AlertDialog.Builder builder = DialogHelper.getAlertBuilder(this);
                builder.setItems(finalItems, this);
                dialog = builder.create();
            }
            break;
            case 204: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getResources().getString(R.string.dialog_uploading_image_msg));
                progressDialog.setCancelable(false);
                dialog = progressDialog;
            }
            break;
            default:
                dialog = super.onCreateDialog(type);
                break;
        }
        return dialog;
    }

    @Override
    public void handleMessage(Message msg) {
        Bundle data;
        switch (msg.what) {
            case 101: {
                data = msg.getData();
                // A missing bundle or a false "is_scs" counts as failure, which only closes the
                // dialog and leaves the shown values unchanged.
                if (data != null && data.getBoolean("is_scs")) {
                    tryDismissDialog(201);
                    // Shows what AccountManager holds after the reply, not pendingName, so the
                    // screen follows the account state rather than the typed text.
                    infoAdapter.setInfo(AccountManager.getInstance().getAccountInfo().getDisplayName(),
                            AccountManager.getInstance().getAccountInfo().getStatusMessage());
                } else {
                    doUpdateFailed(201);
                }
            }
            break;
            case 103: {
                data = msg.getData();
                if (data != null && data.getBoolean("is_scs")) {
                    tryDismissDialog(202);
                    infoAdapter.setInfo(AccountManager.getInstance().getAccountInfo().getDisplayName(),
                            AccountManager.getInstance().getAccountInfo().getStatusMessage());
                } else {
                    doUpdateFailed(202);
                }
            }
            break;
            case 102: {
                data = msg.getData();
                if (data != null && data.getBoolean("is_scs")) {
                    tryDismissDialog(204);
                    AccountInfo accountInfo = AccountManager.getInstance().getAccountInfo();
                    // A successful upload reloads the avatar from the profile image URL held by
                    // AccountManager.
                    avatarView.load(accountInfo.getProfileImageUrl());
                } else {
                    doUpdateFailed(204);
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 104:
                if (RESULT_OK == resultCode) {
                    // Each edit result is checked by shouldUpdateProfile first, so an empty or
                    // unchanged text sends nothing and shows no dialog.
                    pendingName = data.getStringExtra("message");
                    if (shouldUpdateProfile(pendingName, 104)) {
                        requestUserProfileUpdate(null, pendingName, 104);
                    }
                }
                break;
            case 105:
                if (RESULT_OK == resultCode) {
                    pendingStatus = data.getStringExtra("message");
                    if (shouldUpdateProfile(pendingStatus, 105)) {
                        requestUserProfileUpdate(null, pendingStatus, 105);
                    }
                }
                break;
            case 107:
                if (RESULT_OK == resultCode) {
                    Uri uri = data.getData();
                    if (uri != null) {
                        // The URI path is used directly as a file path. Only a readable file
                        // starts an upload, and any other case returns silently.
                        String filePath = uri.getPath();
                        Log.d(logTag, "File selected " + filePath);
                        if (!TextUtils.isEmpty(filePath)) {
                            File file = new File(filePath);
                            if (file.canRead()) {
                                // Request code 107 turns into the upload code 106 here, the only
                                // code requestUserProfileUpdate accepts for images.
                                requestUserProfileUpdate(file, null, 106);
                            }
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Only closes the progress dialog for the given id; the user gets no separate error message.
     */
    protected void doUpdateFailed(int from) {
        tryDismissDialog(from);
    }

    protected boolean isValidUser() {
        return AccountManager.getInstance().isValidUser();
    }

    private void refreshCanopyView() {
        // A new CanopyList is loaded on every call, so the header reflects what is stored at that
        // moment.
        CanopyList canopyList = new CanopyList();
        canopyList.load();
        if (!canopyList.get()
                .isEmpty()) {
            ProfileCanopyAdapter adapter;
            // With more than one canopy, the adapter gets true as its third argument and the pager
            // gets an interval and a 3.0 scroll duration factor; a single canopy gets false and
            // neither setting.
            if (canopyList.size() > 1) {
                adapter = new ProfileCanopyAdapter(this, canopyList, true);
                autoScrollPager.setInterval(SharedConsts.DEFAULT_CANOPY_VIEWER_DURATION);
                autoScrollPager.setAutoScrollDurationFactor(3.0);
            } else {
                adapter = new ProfileCanopyAdapter(this, canopyList, false);
            }

            autoScrollPager.setAdapter(adapter);
            autoScrollPager.startAutoScroll();
            autoScrollPager.setVisibility(View.VISIBLE);
            gradientImageView.setVisibility(View.GONE);
        } else {
            // The cast assumes the background set in the layout is an AnimationDrawable.
            if (gradientImageView.getBackground() != null) {
                gradientDrawable = (AnimationDrawable) gradientImageView.getBackground();
            }

            // Enter and exit fades use the same duration, so frames cross-fade evenly while the
            // animation runs.
            if (gradientDrawable != null) {
                gradientDrawable.setEnterFadeDuration(SharedConsts.DEFAULT_GRADIENT_TRANSITION_SPEED);
                gradientDrawable.setExitFadeDuration(SharedConsts.DEFAULT_GRADIENT_TRANSITION_SPEED);
                gradientDrawable.start();
            }
            gradientImageView.setVisibility(View.VISIBLE);
            autoScrollPager.setVisibility(View.GONE);
        }
    }

    /**
     * Returns true only for a non-empty text that differs from the current value of the edited
     * field. For example, with the current name "Ann", "Ann" and "" give false and "Bo" gives
     * true. Any code other than 104 or 105 gives false.
     */
    protected boolean shouldUpdateProfile(String text, int from) {
        boolean shouldUpdate;
        switch (from) {
            case 104:
                shouldUpdate = !(TextUtils.isEmpty(text) || TextUtils.equals(text,
                        AccountManager.getInstance().getAccountInfo().getDisplayName()));
                break;
            case 105:
                shouldUpdate = !(TextUtils.isEmpty(text) || TextUtils.equals(text,
                        AccountManager.getInstance().getAccountInfo().getStatusMessage()));
                break;
            default:
                shouldUpdate = false;
                break;
        }
        return shouldUpdate;
    }

    /**
     * Does nothing, not even a dialog, when the user is not valid. from picks the branch: 104
     * sends the name, 105 the status, and 106 with a non-null file uploads the image.
     */
    protected void requestUserProfileUpdate(File imageFile, String text, int from) {
        if (isValidUser()) {
            // The profile request carries both name and status, so the field not being edited is
            // sent with its current value from AccountManager.
            String displayName = AccountManager.getInstance().getAccountInfo().getDisplayName();
            String statusMessage = AccountManager.getInstance().getAccountInfo().getStatusMessage();
            final String country = AccountManager.getInstance().getUserCountry();
            final String language = MyPhoneUtils.getDeviceLanguage();
            final int timezone = MyPhoneUtils.getDeviceTimeZone();

            // Name edit: the new text goes out as the name while statusMessage stays as it is.
            if (from == 104) {
                showDialog(201);
                pendingName = text;
                displayName = pendingName;
                PutMyProfileRequest request = new PutMyProfileRequest(messageHandler,
                        101,
                        pendingName,
                        country,
                        language,
                        timezone,
                        statusMessage);
                request.sendRequest();

            } else if (from == 105) {
                showDialog(202);
                pendingStatus = text;
                statusMessage = pendingStatus;
                PutMyProfileRequest request = new PutMyProfileRequest(messageHandler,
                        103,
                        displayName,
                        country,
                        language,
                        timezone,
                        pendingStatus);
                request.sendRequest();

            } else if (from == 106 && imageFile != null) {
                showDialog(204);
                PutProfileImageRequest request = new PutProfileImageRequest(messageHandler,
                        102,
                        imageFile);
                request.sendRequest();
            }

            // displayName and statusMessage carry the edited value where one was sent, so this
            // passes the profile as requested.
            MixPanelHelper.updatePeopleNameAndStatus(this, displayName, statusMessage);
        }
    }

    private void showShareMomentTooltip() {
        // Display max width is two third of full width.
        final int maxWidth = getResources().getDisplayMetrics().widthPixels * 2 / 3;

        Tooltip.TooltipView toolTipView = Tooltip.make(this,
                new Tooltip.Builder(101)
                        .anchor(shareMomentButton, Tooltip.Gravity.BOTTOM) //specify the anchor (view) and position
                        .closePolicy(new Tooltip.ClosePolicy()
                                .insidePolicy(false, true)
                                .outsidePolicy(true, false), 0)
                        .text(getString(R.string.share_moments)). //tooltip text
                        withStyleId(R.style.MyToolTipLayoutStyle)
                        .maxWidth(maxWidth)
                        .withArrow(true) //must be used with anchor, specify if the tooltip should point to the anchor with an arrow
                        .withOverlay(false)
                        .floatingAnimation(Tooltip.AnimationBuilder.SLOW)
                        .build()
        );
        toolTipView.show();
    }

    @Override
    public void onRequestPermissionGranted(int requestId, int viewId) {
        // Only the take-photo request opens the chooser, and only when it came from the avatar or
        // the camera button.
        switch (requestId) {
            case RunTimePermissionHelper.PERMISSION_REQUEST_TAKE_PHOTO:
                if (viewId == R.id.profile_icon || viewId == R.id.ic_btn_camera) {
                    showDialog(203);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onRequestPermissionFailed(int requestId, int viewId) {
        switch (requestId) {
            case RunTimePermissionHelper.PERMISSION_REQUEST_TAKE_PHOTO:
            // A failed record-video request from these views shows the same camera toast as a
            // failed photo request.
            case RunTimePermissionHelper.PERMISSION_REQUEST_RECORD_VIDEO:
                if (viewId == R.id.profile_icon || viewId == R.id.ic_btn_camera) {
                    Toast.makeText(this, getString(R.string.camera_permission_fail_desc), Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onAccountNameClick() {
        // Editing needs a valid user; otherwise a toast is shown. "action" is ACTION_EDIT_ACCOUNT_NAME
        // for the name and ACTION_EDIT_STATUS for the status, and the request codes 104 and 105 match onActivityResult.
        if (isValidUser()) {
            Intent intent = new Intent(this, EditTextDialogActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.putExtra("action", EditTextDialogActivity.ACTION_EDIT_ACCOUNT_NAME);
            intent.putExtra("message", AccountManager.getInstance().getAccountInfo().getDisplayName());
            startActivityForResult(intent, 104);
        } else {
            Toast.makeText(this,
                    getResources().getString(R.string.toast_havnt_activate_account),
                    Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onAccountStatusClick() {
        // Same flow as onAccountNameClick, with the current status and request code 105.
        if (isValidUser()) {
            Intent intent = new Intent(this, EditTextDialogActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.putExtra("action", EditTextDialogActivity.ACTION_EDIT_STATUS);
            intent.putExtra("message", AccountManager.getInstance().getAccountInfo().getStatusMessage());
            startActivityForResult(intent, 105);
        } else {
            Toast.makeText(this,
                    getResources().getString(R.string.toast_havnt_activate_account),
                    Toast.LENGTH_SHORT).show();
        }
    }
}
