/*
 * Shows a profile card from a serialized DalmemexConnectUuid in an AlertDialog and plays the
 * profile's voice intro itself with a MediaPlayer. newInstance stores the result and an action
 * code as arguments and sets the finish listener. onCreate reads them and looks up the cached
 * ProfileItem, and createView fills the views and picks the avatar source. Tapping the voice area
 * disables it and starts playback on a new thread. stopPlayer, called on completion and in onStop,
 * releases the player and restores the icon and button. The dismiss button reports the result to
 * the finish listener and closes the dialog.
 */
package com.dalmemex.client.app.fragment.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalmemex.client.R;
import com.dalmemex.client.app.ChatActivity;
import com.dalmemex.client.app.MainApplication;
import com.dalmemex.client.app.base.fragment.BaseDialogFragment;
import com.dalmemex.client.controller.ProfileItem;
import com.dalmemex.client.controller.ProfileManager;
import com.dalmemex.client.widget.ViewUtils;
import com.dalmemex.util.CCBreakdownHelper;
import com.dalmemex.util.DalmemexIconUtils;
import com.dalmemex.util.EmojiUtils;
import com.dalmemex.util.ImageUtil;
import com.dalmemex.util.Log;
import com.dalmemex.client.app.fragment.DalmemexConnectFragment;
import com.dalmemex.client.app.login.LoginPageActivity;
import com.dalmemex.util.NavigationUtils;
import com.dalmemex.util.Network;
import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;

public class CCInviteDialogFragmentNew extends BaseDialogFragment implements
		OnClickListener {
	private ProfileManager profileManager;
	private ProfileItem profile;
	private CCBreakdownHelper.DalmemexConnectUuid uuidResult;

	private ImageView avatarView;
	private ImageView voiceIcon;
	private TextView nameView;
	private TextView cityView;
	private TextView statusView;
	private TextView countryView;
	private View voiceButton;

	/**
	 * ACTION_PREVIEW relabels the button to deselect and sends startChat to login. ACTION_NORMAL
	 * opens a chat. Any other value does neither.
	 */
	private int action;
	/**
	 * Held weakly so onDestroyView can finalize the dismiss button without this fragment keeping
	 * it alive.
	 */
	private WeakReference<Button> buttonRef;

	/**
	 * Shared between the UI thread and the playback thread. voiceIntroPlayBack and stopPlayer
	 * synchronize on this fragment to use it.
	 */
	private MediaPlayer mMediaPlayer = null;
	private OnInviteDialongFinishListener finishListener;
	private String logTag = "CCInviteDialogFragment";

	public static boolean isDialogShowing(CCInviteDialogFragmentNew fragment) {
		return fragment.isShowing();
	}

	public static CCBreakdownHelper.DalmemexConnectUuid getUuidResult(CCInviteDialogFragmentNew fragment) {
		return fragment.uuidResult;
	}

	public static MediaPlayer getMediaPlayer(CCInviteDialogFragmentNew fragment) {
		return fragment.mMediaPlayer;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		profileManager = ((MainApplication) getActivity().getApplication())
				.getProfileManager();

		Bundle bundle = getArguments();
		uuidResult = (CCBreakdownHelper.DalmemexConnectUuid) bundle
				.getSerializable("result");
		// An absent "action" reads as 0.
		action = bundle.getInt("action");
		profile = profileManager.getProfile(uuidResult.profileUuid);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setView(createView());
		return builder.create();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Releases the player whenever the dialog stops, so the intro does not keep playing off
		// screen.
		stopPlayer();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		ImageUtil.resetImageView(avatarView);
		avatarView = null;
		nameView = null;
		statusView = null;
		countryView = null;
		voiceButton.setOnClickListener(null);
		voiceButton = null;

		// buttonRef is null when createView never ran, and its referent may already be gone.
		if (buttonRef != null) {
			Button button = buttonRef.get();
			if (button != null) {
				ViewUtils.finalizeView(button);
			}
		}
	}

	@SuppressLint("InflateParams")
	private View createView() {
		View v = LayoutInflater
				.from(getActivity().getApplicationContext())
				.inflate(R.layout.view_new_user_profile,
						null);
		v.setBackgroundResource(R.drawable.bg_zoomin);

		voiceButton = v.findViewById(R.id.layout_voice_intro);
		voiceIcon = (ImageView) v.findViewById(R.id.voice_ico);
		voiceButton.setOnClickListener(this);
		// The voice controls show only for a non-empty URL other than "[]": "" and "[]" both give
		// INVISIBLE, which keeps their space in the layout.
		int visibility = !TextUtils.isEmpty(uuidResult.profileVoiceUrl)
				&& !uuidResult.profileVoiceUrl.equals("[]") ? View.VISIBLE : View.INVISIBLE;
		voiceButton.setVisibility(visibility);
		voiceIcon.setVisibility(visibility);

		nameView = (TextView) v.findViewById(R.id.text_profile_name);
		statusView = (TextView) v.findViewById(R.id.text_profile_status);
		countryView = (TextView) v.findViewById(R.id.text_profile_country);
		cityView = (TextView) v.findViewById(R.id.city);

		avatarView = (ImageView) v.findViewById(R.id.img_profile_avatar);

		String nameString = uuidResult.profileName;
		if (TextUtils.isEmpty(nameString)) {
			nameString = uuidResult.profileUuid;
		}
		ViewUtils.setEmojiText(nameView, nameString, false);
		ViewUtils.setEmojiText(statusView, uuidResult.profileStatus, false);

		Button button = (Button) v.findViewById(R.id.dismiss_btn);
		if (DalmemexConnectFragment.ACTION_PREVIEW == action) {
			button.setText(R.string.menu_deselect);
		}
		button.setOnClickListener(this);
		buttonRef = new WeakReference<Button>(button);

		countryView.setText("(" + uuidResult.profileCountry + ")");

		// With a city, the line reads the city_in prefix, then the current country, a space and
		// the city. Without one it is blank.
		if (!TextUtils.isEmpty(uuidResult.profileCurrentCity)) {
			cityView.setText(getActivity().getString(R.string.city_in)
					+ uuidResult.profileCurrentCountry + " "
					+ uuidResult.profileCurrentCity);
		} else {
			cityView.setText("");
		}

		// The avatar is set only when the profile is cached. For remote data, a placeholder is
		// drawn from the name, or the default face is used if the name is empty or starts with an
		// emoji. A thumbnail URL containing "profilepic_0" maps to a bundled icon; any other
		// non-empty URL loads through Picasso over that placeholder. An empty URL leaves the
		// layout's image.
		if (profile != null) {
			if (!uuidResult.isPreviewlocalData) {
				Drawable drawable;
				if (!TextUtils.isEmpty(uuidResult.profileName)
						&& EmojiUtils
								.isNotEmojiCharacter(uuidResult.profileName
										.charAt(0))) {
					drawable = ProfileManager.drawTextToDrawable(
							MainApplication.getInstance(),
							uuidResult.profileName, uuidResult.profileUuid,
							false);
				} else {
					drawable = MainApplication.getInstance().getResources()
							.getDrawable(R.drawable.account_default_face_72);
				}
				if (!TextUtils.isEmpty(uuidResult.profileIconTnUrl)) {
					if (uuidResult.profileIconTnUrl.contains("profilepic_0")) {
						int defaultResId = DalmemexIconUtils
								.getPreloadIconResId(uuidResult.profileIconTnUrl);
						avatarView.setImageResource(defaultResId);
					} else {
						Picasso.with(MainApplication.getInstance())
								.load(uuidResult.profileIconTnUrl)
								.placeholder(drawable).into(avatarView);
					}
				}
			} else {
				// For local preview data, the thumbnail field is treated as a drawable resource
				// name, and it is applied only when the lookup returns an id above zero.
				int defaultResId = ImageUtil.getImageResIdByName(
						MainApplication.getInstance(),
						uuidResult.profileIconTnUrl);
				if (defaultResId > 0)
					avatarView.setImageResource(defaultResId);
			}
		}

		return v;
	}

	/**
	 * In preview mode this opens the login page and finishes the host activity. In normal mode it
	 * opens ChatActivity with type 4 and the two uuids; friendItem is read only there. Any other
	 * action does nothing.
	 */
	public void startChat(String accountUuid, ProfileItem friendItem) {
		if (action == DalmemexConnectFragment.ACTION_PREVIEW) {
			NavigationUtils.startLoginPageActivity(getActivity(), LoginPageActivity.ACTION_NONE);
			getActivity().finish();
		} else if (action == DalmemexConnectFragment.ACTION_NORMAL) {
			Intent i = new Intent(getActivity(), ChatActivity.class);
			i.putExtra("type", 4);
			i.putExtra("account_uuid", accountUuid);
			i.putExtra("subject_uuid", friendItem.getUuid());
			startActivity(i);
		}
	}

	public void setOnInviteDialongFinishListener(
			OnInviteDialongFinishListener l) {
		this.finishListener = l;
	}

	public static DialogFragment newInstance(CCBreakdownHelper.DalmemexConnectUuid result,
			int action, OnInviteDialongFinishListener listener) {
		CCInviteDialogFragmentNew dialog = new CCInviteDialogFragmentNew();
		Bundle b = new Bundle();
		b.putSerializable("result", result);
		b.putInt("action", action);

		dialog.setArguments(b);
		dialog.setOnInviteDialongFinishListener(listener);

		return dialog;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.layout_voice_intro:
			// Without a connection, only a toast is shown and the voice button stays enabled.
			if (Network.isConnected(getActivity())) {
				voiceButton.setEnabled(false);
				// The icon is cleared first, then swapped for the playback animation while the
				// intro loads.
				voiceIcon.setImageResource(0);
				voiceIcon.setImageResource(R.drawable.animation_voice_intro);
				// Playback runs on a new thread only while the dialog is showing and has a voice
				// URL.
				if (isDialogShowing(this) && uuidResult != null
						&& !TextUtils.isEmpty(uuidResult.profileVoiceUrl)) {
					new Thread() {
						public void run() {
							voiceIntroPlayBack(uuidResult.profileVoiceUrl);
						}
					}.start();
				}
			} else {
				Toast.makeText(getActivity(), R.string.network_error,
						Toast.LENGTH_SHORT).show();
			}
			break;

		case R.id.dismiss_btn:
			// The listener is told before the dialog is dismissed.
			if (finishListener != null) {
				finishListener.onInviteFinish(uuidResult);
			}
			getDialog().dismiss();
			break;
		}
	}

	public synchronized void voiceIntroPlayBack(final String url) {
		// A new player is created only when there is none or the current one is not playing, so
		// taps during playback start nothing new.
		if (null == mMediaPlayer || !mMediaPlayer.isPlaying()) {
			Log.d(logTag, "voiceIntroPlayBack url = " + url);
			mMediaPlayer = new MediaPlayer();
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mMediaPlayer
					.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

						@Override
						public void onCompletion(MediaPlayer mp) {
							// stopPlayer restores the icon and re-enables the button once the
							// intro ends.
							stopPlayer();

							if (mMediaPlayer != null) {
								mMediaPlayer.setOnCompletionListener(null);
							}
						}
					});

			mMediaPlayer
					.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

						@Override
						public void onPrepared(MediaPlayer mp) {
							// prepareAsync returns at once, and playback starts here only after
							// the source has loaded.
							mMediaPlayer.start();
							Log.d(logTag, "BackgroudPlayBack is started!"
									+ url);
						}
					});

			try {
				mMediaPlayer.setDataSource(url);
				mMediaPlayer.prepareAsync();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Stops, resets and releases the player, then nulls it, so a later tap builds a fresh one.
	 * With no player, it only restores the icon and button. Exceptions are printed, not thrown.
	 */
	public synchronized void stopPlayer() {
		try {
			if (mMediaPlayer != null) {
				mMediaPlayer.stop();
				mMediaPlayer.reset();
				mMediaPlayer.release();
				mMediaPlayer = null;
			}
			if (voiceIcon != null) {
				voiceIcon.setImageResource(R.drawable.qr_volume_full);
			}
			if (voiceButton != null) {
				voiceButton.setEnabled(true);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public interface OnInviteDialongFinishListener {
		public void onInviteFinish(CCBreakdownHelper.DalmemexConnectUuid result);
	}
}
