/*
 * Lets a newly registered user set a display name and profile picture and saves them to the
 * server, optionally prefilled from a Facebook login. Facebook results arrive through
 * FacebookManager, which this fragment joins in onAttach and leaves in onDetach; a successful
 * login stores a picture URL and fills the name. A picture picked through ImagePickingActivity is
 * uploaded at once. Next instead chains handler messages: download the Facebook picture if there
 * is one, upload it, delete the temporary file, then send the profile with name, status, country,
 * language and time zone. The server reply chooses between the contact import page and finishing
 * registration.
 */
package com.dalmemex.client.app.login;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalmemex.R;
import com.dalmemex.client.app.MainApplication;
import com.dalmemex.client.app.MyHandler;
import com.dalmemex.client.controller.FacebookManager;
import com.dalmemex.client.controller.account.AccountManager;
import com.dalmemex.client.image.ImagePickingActivity;
import com.dalmemex.client.widget.LimitedEditText;
import com.dalmemex.client.widget.ViewUtils;
import com.dalmemex.client.widget.view.ExtendedImageView;
import com.dalmemex.edge.request.FileDownloadRequest;
import com.dalmemex.edge.request.PutMyProfileRequest;
import com.dalmemex.edge.request.PutProfileImageRequest;
import com.dalmemex.util.CountryUtils;
import com.dalmemex.util.DialogHelper;
import com.dalmemex.util.Log;
import com.dalmemex.util.MyPhoneUtils;
import com.dalmemex.util.statics.MixPanelHelper;

import io.branch.referral.Branch;

import java.io.File;
import java.util.List;

public class ProfileUpdateFragment extends BaseRegFragment implements View.OnClickListener,
        MyHandler.Callback, FacebookManager.Callback {

    private TextView nextButton;
    private ViewGroup facebookButton;
    private TextView facebookDescription;

    private final String tag = this.getClass().getSimpleName();

    /**
     * imageRequestCode is used both as the permission request code and as the activity request
     * code for picking an image; the other values are what codes for messages handled in
     * handleMessage.
     */
    private final int
            imageRequestCode = 100,
            updateProfileMsg = 1000,
            uploadImageMsg = 1001,
            downloadDoneMsg = 1002,
            uploadDoneMsg = 1003,
            skipUploadMsg = 1004;

    private ExtendedImageView profileImageView;
    private LimitedEditText nameInput;
    private MyHandler handler = new MyHandler(this);

    /**
     * name is set from the trimmed input just before the profile request and reused for analytics
     * on success; status comes from the page args or the default status string.
     */
    private String name;
    private String status;
    private FacebookManager facebookManager = FacebookManager.getInstance();
    /**
     * Set only by a successful Facebook login. When it is empty, Next skips the download and
     * upload steps.
     */
    private String profilePicUrl;


    /**
     * Keys match those read in handlePageSelected, where a null or empty status is replaced by the
     * default status.
     */
    public static Bundle createBundle(String name, String profilePicUrl, String status) {
        Bundle bundle = new Bundle();
        bundle.putString("NAME", name);
        bundle.putString("profile_pic", profilePicUrl);
        bundle.putString("status", status);
        return bundle;
    }

    /**
     * Registration and removal follow attach and detach, so Facebook callbacks reach this fragment
     * only while it is attached.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        facebookManager.registerCallback(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        facebookManager.unregisterCallback(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_reg_profile_update, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        nextButton = view.findViewById(R.id.btn_next);
        facebookButton = (RelativeLayout) view.findViewById(R.id.btn_complete_with_facebook);
        facebookDescription = view.findViewById(R.id.fb_description);

        nextButton.setOnClickListener(this);
        facebookButton.setOnClickListener(this);
        view.findViewById(R.id.btn_profile_image).setOnClickListener(this);

        profileImageView = view.findViewById(R.id.profile_image);
        nameInput = view.findViewById(R.id.profile_name);
        // Caps the name length from a resource; nameWatcher then enables Next only for a non-blank
        // name.
        nameInput.setMaxLength(getResources().getInteger(R.integer.profile_name_max_length));
        nameInput.addTextChangedListener(nameWatcher);
        nameInput.setOnEditorActionListener(editorActionListener);
    }

    @Override
    protected void handlePageSelected(@NonNull Bundle args) {
        String name = args.getString("NAME");
        String imageUrl = args.getString("profile_pic");
        String status = args.getString("status");

        if (TextUtils.isEmpty(status)) {
            status = getResources().getString(R.string.default_status);
        }

        Log.d(tag, "Name: " + name + '\n'
                + "Image: " + imageUrl + "\n"
                + "Status: " + status);

        this.status = status;

        profileImageView.load(imageUrl);

        // A supplied name is prefilled and fully selected so typing replaces it, and the Facebook
        // shortcut is hidden. Setting the text also fires nameWatcher, which enables Next.
        if(!TextUtils.isEmpty(name)) {
            ViewUtils.setEmojiText(nameInput, name);
            nameInput.setSelection(0, nameInput.getText().toString().length());
            facebookButton.setVisibility(View.GONE);
            facebookDescription.setVisibility(View.GONE);
        }

        nameInput.requestFocus();
    }

    @Override
    protected void handleBackPressed() {
        // Do Nothing.
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Facebook login results come back through this method too and are forwarded to the
        // manager, which then reports through onFacebookLoginResult.
        if(facebookManager.isFacebookRequestCode(requestCode)) {
            facebookManager.onActivityResult(requestCode, resultCode, data);
        }
        switch (requestCode) {
            case imageRequestCode: {
                if (resultCode == Activity.RESULT_OK) {
                    // The picked image is uploaded straight away from its URI path. Its reply
                    // comes as uploadImageMsg and does not involve Next.
                    Uri uri = data.getData();
                    if (uri != null) {
                        showProgressDialog();
                        new PutProfileImageRequest(handler, uploadImageMsg, new File(uri.getPath()))
                                .sendRequest();
                    }
                }
                break;
            }
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_next: {
                // Next disables itself to block repeat submits, and only a failed profile update
                // enables it again. The isEnabled check also stops an IME Done press from
                // submitting while Next is disabled.
                if (v.isEnabled()) {
                    v.setEnabled(false);
                    if (TextUtils.isEmpty(profilePicUrl))
                        handler.sendEmptyMessage(skipUploadMsg);
                    else {
                        showProgressDialog();
                        // The Facebook picture is first saved locally as a jpg. The progress
                        // dialog stays up until updateProfileMsg dismisses it.
                        new FileDownloadRequest(getContext(), handler, downloadDoneMsg, profilePicUrl, "jpg")
                                .sendRequest();
                    }
                }
                break;
            }
            case R.id.btn_profile_image: {
                // Picking an image waits for the permission check; onRequestPermissionGranted then
                // opens the picker dialog.
                checkPermission(imageRequestCode, R.id.btn_profile_image);
                break;
            }
            case R.id.btn_complete_with_facebook: {
                if (facebookManager != null) {
                    // This progress dialog is dismissed in onFacebookLoginResult.
                    showCustomProgressDialog(getString(R.string.dlg_complete_with_facebook));
                    facebookManager.login(this);
                }
                break;
            }
        }
    }

    @Override
    public void handleMessage(Message msg) {
        // Replies that arrive while the fragment is detached or hidden are dropped.
        if (isDetached() || !isVisible()) return;

        switch (msg.what) {
            // The last step of Next. Success moves on to contact import or ends registration; an
            // I/O failure or any other failure enables Next again and shows the matching dialog.
            case updateProfileMsg: {
                dismissProgressDialog();
                Bundle data = msg.getData();

                if (data.getBoolean("is_scs")) {
                    MixPanelHelper.updatePeopleNameAndStatus(getContext(), name, status);

                    // The contact import page is shown only when a profile exists and contacts need
                    // importing; the Branch identity is set only on this path.
                    if (AccountManager.getInstance().getNumberOfProfile() > 0
                            && MainApplication.getInstance().getProfileManager()
                               .needAutoImportContact(getContext())) {
                        gotoPage(RegistrationActivity.CONTACT_IMPORT_PAGE, null);
                        Branch.getInstance().
                                setIdentity(AccountManager.
                                        getInstance().getAccountInfo().getUserId());
                    } else {
                        finishRegistration();
                    }
                } else if (data.getBoolean("ioe")) {
                    nextButton.setEnabled(true);
                    showNoNetworkDialog();
                } else {
                    nextButton.setEnabled(true);
                    showServerErrorDialog();
                }
                break;
            }

            case uploadImageMsg: {
                dismissProgressDialog();
                Bundle data = msg.getData();
                if (data.getBoolean("is_scs")) {
                    // On success msg.obj holds the uploaded File, which is then shown in the image
                    // view.
                    File file = (File) msg.obj;
                    profileImageView.load(file);
                }
                else if (data.getBoolean("ioe")){
                    showNoNetworkDialog();
                }
                else {
                    showServerErrorDialog();
                }
            }break;

            // msg.obj is the local path of the downloaded picture. An empty path means there is no
            // file, and the profile is then saved without the picture.
            case downloadDoneMsg: {
                String path = (String) msg.obj;
                Log.d(tag, "Downloaded to " + path);
                if (TextUtils.isEmpty(path))
                    handler.sendEmptyMessage(skipUploadMsg);
                else {
                    new PutProfileImageRequest(handler, uploadDoneMsg, new File(path))
                            .sendRequest();
                }
                break;
            }

            // The temporary download is deleted whether or not the upload succeeded. The case then
            // falls through into skipUploadMsg, so the profile request follows even after a failed
            // upload.
            case uploadDoneMsg: {
                File file = (File) msg.obj;
                if (file != null) {
                    boolean isDeleted = file.delete();
                    Log.d(tag, "Delete " + file.getPath() + " " + isDeleted);
                }
            }case skipUploadMsg: {
                // The profile request is sent only for a non-blank trimmed name.
                name = nameInput.getText().toString().trim();
                if(!TextUtils.isEmpty(name)) {
                    int timezone = MyPhoneUtils.getDeviceTimeZone();
                    String language = MyPhoneUtils.getDeviceLanguage();

                    // Update the country iso using the detected country code.
                    String countryIso = MyPhoneUtils.getDefaultIso(getContext());
                    List<String> numbers = AccountManager.getInstance().getAccountInfo().getPhoneNumber();
                    // When the device gives no ISO code, the first phone number on the account
                    // gets a "+" prefix to find its calling code, which CountryUtils maps to an
                    // ISO code. If that mapping is empty, countryIso keeps its value.
                    if (TextUtils.isEmpty(countryIso)
                            && numbers != null
                            && !numbers.isEmpty()) {
                        String number = numbers.get(0);
                        if (!TextUtils.isEmpty(number)) {
                            String ccc = String.valueOf(MyPhoneUtils.getCountryFromPhoneNumber("+" + number));
                            String iso = CountryUtils.getIsoCodeByCCC(ccc);
                            if (!TextUtils.isEmpty(iso))
                                countryIso = iso;
                        }
                    }

                    new PutMyProfileRequest(handler, updateProfileMsg, name,
                            countryIso, language,
                            timezone, status)
                            .sendRequest();
                }

                break;
            }
        }
    }

    @Override
    public void onRequestPermissionGranted(int requestCode, int viewId) {
        // Only the image permission tagged with btn_profile_image opens the picker.
        switch (requestCode) {
            case imageRequestCode: {
                if (viewId == R.id.btn_profile_image) {
                    showImagePickerDialog();
                }
                break;
            }
        }
    }

    /**
     * A denial is ignored, so no picker opens.
     */
    @Override
    public void onRequestPermissionFailed(int requestCode, int viewId) {

    }

    private TextWatcher nameWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Counts the trimmed text, so a name made only of spaces keeps Next disabled.
            int length = 0;
            if (s != null) {
                String text = s.toString();
                if (!TextUtils.isEmpty(text))
                    length = text.trim().length();
            }
            nextButton.setEnabled(length > 0);
        }
    };

    private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Done on the keyboard acts as a click on Next; returning false leaves other actions
            // to the default handling.
            if(EditorInfo.IME_ACTION_DONE == actionId) {
                nextButton.performClick();
                return true;
            }
            return false;
        }
    };

    @Override
    public void onFacebookLoginResult(final boolean success, String requestCode, String accessToken) {
        Log.d(tag, "onFacebookLoginResult() id=" + requestCode);
        if(handler != null)  {
            // The result is handled through handler's queue rather than in the callback itself;
            // the progress dialog from the Facebook button is dismissed here.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    dismissProgressDialog();
                    if (success) {
                        // A picture URL for an 800 x 800 size is stored for Next to download.
                        // Setting the name fires nameWatcher, which enables Next for a non-blank
                        // name.
                        profilePicUrl = facebookManager.getProfilePictureUrl(800
                                                    , 800);
                        profileImageView.load(profilePicUrl);
                        nameInput.setText(facebookManager.getName());
                        facebookButton.setVisibility(View.GONE);
                        facebookDescription.setVisibility(View.GONE);
                    } else {
                        Context context = getContext();
                        DialogHelper.getCustomAlertBuilder(
                                context,
                                context.getString(R.string.dlg_title_oops),
                                context.getString(R.string.dlg_allow_facebook),
                                context.getString(R.string.dlg_dismiss)
                        );
                    }
                }
            });
        }
    }

    @Override
    public void onFacebookLogoutResult(final boolean success, String requestCode) {
        // Only logs a successful logout; nothing else changes.
        Log.d(tag, "onFacebookLogoutResult() id=" + requestCode);
        if(handler != null)  {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (success) {
                        Log.d(tag, "logout success.");
                    }
                }
            });
        }
    }

    private void showImagePickerDialog() {
        // Item 0 sends CAPTURE_AND_CROP (camera) and item 1 SELECT_AND_CROP (gallery); both ask for
        // an 800 x 800 crop and return to onActivityResult under imageRequestCode.
        DialogHelper.getAlertBuilder(getContext())
                .setItems(R.array.profile_image_update_menu_items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0: {
                                // The intent is built from the dialog's own context, but the
                                // result still returns to this fragment's onActivityResult under
                                // imageRequestCode.
                                Context context = ((AlertDialog) dialog).getContext();

                                Intent cameraIntent = new Intent(context, ImagePickingActivity.class);
                                cameraIntent.putExtra("action", ImagePickingActivity.CAPTURE_AND_CROP);
                                cameraIntent.putExtra("crop_size", new int[]{800, 800});
                                startActivityForResult(cameraIntent, imageRequestCode);
                                break;
                            }
                            case 1: {
                                Context context = ((AlertDialog) dialog).getContext();

                                Intent imageIntent = new Intent(context, ImagePickingActivity.class);
                                imageIntent.putExtra("action", ImagePickingActivity.SELECT_AND_CROP);
                                imageIntent.putExtra("crop_size", new int[]{800, 800});
                                startActivityForResult(imageIntent, imageRequestCode);
                                break;
                            }
                        }
                    }
                })
                .create()
                .show();
    }
}
