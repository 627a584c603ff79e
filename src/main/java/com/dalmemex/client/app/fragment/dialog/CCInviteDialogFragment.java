/*
 * Shows a profile from a serialized DalmemexConnectUuid (avatar, name, status, country and an
 * optional voice intro) with an editable invite message, inside an AlertDialog with Invite and
 * Cancel buttons. newInstance stores the result and the current uuid as arguments. onCreate reads
 * them and looks up the cached ProfileItem, and onCreateDialog wraps the view from createView. The
 * button handlers are separate classes built with this fragment. They reach its message field,
 * result and uuid through the static getters. Voice playback and stopping are passed to the host
 * activity only when it is a DalmemexConnectGridActivity.
 */
package com.dalmemex.client.app.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.dalmemex.client.R;
import com.dalmemex.client.app.MainApplication;
import com.dalmemex.client.app.deprecated.DalmemexConnectGridActivity;
import com.dalmemex.client.controller.ProfileItem;
import com.dalmemex.client.controller.ProfileManager;
import com.dalmemex.client.widget.LimitedEditText;
import com.dalmemex.client.widget.ViewUtils;
import com.dalmemex.util.CCBreakdownHelper;
import com.dalmemex.util.EmojiUtils;
import com.dalmemex.util.ImageUtil;

import unnamed.InviteDialogNegativeListener;
import unnamed.InviteDialogPositiveListener;

/**
 * Shows a DalmemexConnect profile with an editable invite message. The Invite and Cancel buttons go
 * to separate listener classes given this fragment.
 */
public class CCInviteDialogFragment extends SherlockDialogFragment implements OnClickListener, TextWatcher {
    private ProfileManager profileManager;
    private ProfileItem profile;
    private CCBreakdownHelper.DalmemexConnectUuid uuidResult;
    private String uuid;

    private ImageView avatarView;

    private TextView nameView;
    private EditText messageEdit;
    private TextView statusView;
    private TextView countryView;
    private View voiceButton;

    /**
     * These static accessors let the external button listeners read private state. getMessageEdit
     * returns null once onDestroyView has cleared the field.
     */
    public static EditText getMessageEdit(CCInviteDialogFragment fragment) {
        return fragment.messageEdit;
    }

    public static CCBreakdownHelper.DalmemexConnectUuid getUuidResult(CCInviteDialogFragment fragment) {
        return fragment.uuidResult;
    }

    public static String getUuid(CCInviteDialogFragment fragment) {
        return fragment.uuid;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast requires the host application to be MainApplication.
        profileManager = ((MainApplication) getActivity().getApplication()).getProfileManager();

        Bundle bundle = getArguments();
        // Arguments are required: without a bundle, or without a "result" entry, this method
        // throws before profile is looked up.
        uuidResult = (CCBreakdownHelper.DalmemexConnectUuid) bundle.getSerializable("result");
        uuid = bundle.getString("uuid");
        // Null when the profile is not cached; createView then leaves the avatar unloaded.
        profile = profileManager.getProfile(uuidResult.profileUuid);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so the message field never keeps focus when the dialog comes back.
        messageEdit.clearFocus();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Each listener receives this fragment and reads its state through the static getters.
        builder.setPositiveButton(R.string.caption_alert_invite, new InviteDialogPositiveListener(this));
        builder.setNegativeButton(R.string.caption_alert_cancel, new InviteDialogNegativeListener(this));
        builder.setView(createView());
        Dialog dlg = builder.create();
        // Requested on the built dialog before it is shown, to hide the window title.
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);

        return dlg;
    }

    @Override
    public void onStop() {
        super.onStop();
        FragmentActivity activity = getActivity();
        // Stops the host's playback whenever the dialog stops. Other hosts have no player to stop.
        if (activity instanceof DalmemexConnectGridActivity) {
            ((DalmemexConnectGridActivity) activity).stopPlayer();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Listeners are detached and view references dropped, so the destroyed view tree is no
        // longer reachable from this fragment.
        messageEdit.setOnFocusChangeListener(null);
        messageEdit.removeTextChangedListener(this);
        messageEdit = null;
        ImageUtil.resetImageView(avatarView);
        avatarView = null;
        nameView = null;
        statusView = null;
        countryView = null;
        voiceButton.setOnClickListener(null);
        voiceButton = null;
    }


    private View createView() {
        View v = LayoutInflater.from(getActivity().getApplicationContext()).inflate(R.layout.view_user_profile, null);

        v.setBackgroundResource(R.drawable.bg_zoomin);

        Resources r = getActivity().getResources();
        voiceButton = v.findViewById(R.id.layout_voice_intro);
        voiceButton.setOnClickListener(this);
        // GONE also removes the voice button's space when the profile has no voice URL, so it
        // cannot be tapped.
        int visibility = TextUtils.isEmpty(uuidResult.profileVoiceUrl) ? View.GONE : View.VISIBLE;
        voiceButton.setVisibility(visibility);

        nameView = (TextView) v.findViewById(R.id.text_profile_name);
        statusView = (TextView) v.findViewById(R.id.text_profile_status);
        messageEdit = (EditText) v.findViewById(R.id.edit_message);
        messageEdit.setHintTextColor(r.getColor(R.color.text_hint));
        messageEdit.setTextColor(r.getColor(R.color.text));
        // After this lookup, edit_message is cast to LimitedEditText, so the layout must use that
        // class. Its length is capped by the profile_status_max_len integer resource.
        countryView = (TextView) v.findViewById(R.id.text_profile_country);
        ((LimitedEditText) messageEdit).setMaxLength(getResources().getInteger(R.integer.profile_status_max_len));

        String inviteMessage = getString(R.string.default_inviting_message);
        ViewUtils.setEmojiTextAndHint(messageEdit, inviteMessage, false);
        // Selecting the whole default message lets the first keystroke replace it.
        messageEdit.setSelection(0, inviteMessage.length());

        // The watcher is attached after the default text is set, so that text does not pass
        // through onTextChanged.
        messageEdit.addTextChangedListener(this);

        avatarView = (ImageView) v.findViewById(R.id.img_profile_avatar);

        String nameString = uuidResult.profileName;
        // An empty or null name falls back to the uuid. For example, a name of "" shows the
        // profileUuid instead.
        if (TextUtils.isEmpty(nameString)) {
            nameString = uuidResult.profileUuid;
        }
        ViewUtils.setEmojiText(nameView, nameString, false);
        ViewUtils.setEmojiText(statusView, uuidResult.profileStatus, false);
        // The country is wrapped in parentheses; for example, "JP" is shown as "(JP)".
        countryView.setText("(" + uuidResult.profileCountry + ")");

        if (profile != null) {
            profileManager.setThumbnailAndDownload(avatarView, profile);
        }
        return v;
    }

    /**
     * Builds the arguments that onCreate requires. Creating the fragment any other way leaves it
     * without them.
     */
    public static DialogFragment newInstance(CCBreakdownHelper.DalmemexConnectUuid result, String currentUuid) {
        DialogFragment frag = new CCInviteDialogFragment();
        Bundle b = new Bundle();
        b.putSerializable("result", result);
        b.putString("uuid", currentUuid);
        frag.setArguments(b);
        return frag;
    }

    @Override
    public void onClick(View v) {
        // Playback is delegated to the host and happens only when it is DalmemexConnectGridActivity.
        FragmentActivity activity = getActivity();
        if (activity instanceof DalmemexConnectGridActivity) {
            ((DalmemexConnectGridActivity) activity).voiceIntroPlayBack(uuidResult.profileVoiceUrl);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // setText moves the cursor, so its position is saved first and restored after the
        // emoji-spanned text replaces the content.
        int selectionIdx = messageEdit.getSelectionStart();
        SpannableStringBuilder sb = EmojiUtils.parse(s, start, count, true);

        // A null result from EmojiUtils.parse leaves the typed text as it is.
        if (sb != null) {
            messageEdit.setText(sb, TextView.BufferType.SPANNABLE);
            messageEdit.setSelection(selectionIdx);
        }
    }
}
