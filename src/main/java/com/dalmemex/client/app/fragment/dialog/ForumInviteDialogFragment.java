/*
 * Shows a forum user's profile card inside an AlertDialog with one invite button. newInstance puts
 * the user and an action code into the arguments bundle, and onCreate reads them back before
 * onCreateDialog builds the view from them. Pressing the button passes that same user and action
 * code to the listener, then closes the dialog. The listener is kept only in a field and is not
 * part of the arguments bundle.
 */
package com.dalmemex.client.app.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalmemex.client.R;
import com.dalmemex.client.app.base.fragment.BaseDialogFragment;
import com.dalmemex.client.forums.data.ForumUser;
import com.dalmemex.client.widget.ForumsMainAdapter;
import com.dalmemex.client.widget.ViewUtils;

import java.lang.ref.WeakReference;

public class ForumInviteDialogFragment extends BaseDialogFragment implements View.OnClickListener {

	/**
	 * Receives the user and the unchanged action code that were given to newInstance, once per
	 * press of the invite button.
	 */
	public interface OnInviteDialongFinishListener {

		void onInviteFinish(ForumUser user, int action);
	}

	private ForumUser user;
	private int action;
	/**
	 * Held weakly so the fragment does not keep the inflated button alive; onDestroyView reads it
	 * only when it was set and has not been cleared.
	 */
	private WeakReference<Button> inviteButton;
	private OnInviteDialongFinishListener finishListener;

	public void setOnInviteDialogFinishListener(OnInviteDialongFinishListener listener) {
		this.finishListener = listener;
	}

	/**
	 * The user goes into the bundle under "result" and the action under "action"; onCreate reads
	 * back exactly these keys.
	 */
	public static DialogFragment newInstance(ForumUser forum, int action, OnInviteDialongFinishListener listener) {
		ForumInviteDialogFragment fragment = new ForumInviteDialogFragment();
		Bundle b = new Bundle();
		b.putSerializable("result", forum);
		b.putInt("action", action);
		fragment.setArguments(b);
		fragment.setOnInviteDialogFinishListener(listener);
		return fragment;
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(createInviteView());
		return builder.create();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		user = (ForumUser) args.getSerializable("result");
		action = args.getInt("action");
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (inviteButton != null) {
			Button b = inviteButton.get();
			// The button can already be collected, so it is passed to finalizeView only when the
			// reference still resolves.
			if (b != null) ViewUtils.finalizeView(b);
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_invite:
			if (finishListener != null) {
				finishListener.onInviteFinish(user, action);
			}
			// The dialog closes whether or not a listener was set.
			dismiss();
			break;
		}
	}
	
	private View createInviteView() {
		View parent = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_forum_invite, null);
		
		RelativeLayout main = (RelativeLayout) parent.findViewById(R.id.layout_content_parent);
		// Collapses the card to the name line by hiding every other direct child of the content
		// layout with GONE, which removes their space.
		for (int i = 0, count = main.getChildCount(); i < count; ++i) {
			View c = main.getChildAt(i);
			if (c.getId() != R.id.textview_name) c.setVisibility(View.GONE);
		}
		// With the hidden children taking no space, a wrap-content height lets the layout shrink
		// to fit the name.
		ViewGroup.LayoutParams params = main.getLayoutParams();
		params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		main.setLayoutParams(params);
		
		ImageView avatar = (ImageView) parent.findViewById(R.id.imageview_avatar);
		ForumsMainAdapter.loadUserIcon(user, avatar, getActivity());
		TextView nameText = (TextView) parent.findViewById(R.id.textview_name);
		ForumsMainAdapter.loadUserName(user, nameText, getActivity());
		TextView countryText = (TextView) parent.findViewById(R.id.textview_country);
		countryText.setText(user.country);
		TextView statusText = (TextView) parent.findViewById(R.id.textview_status);
		ViewUtils.setEmojiText(statusText, user.status, false);
		
		// INVISIBLE rather than GONE keeps the space of these three views, so the layout around
		// them does not move.
		parent.findViewById(R.id.textview_invitation_type1).setVisibility(View.INVISIBLE);
		parent.findViewById(R.id.imageview_school1).setVisibility(View.INVISIBLE);
		parent.findViewById(R.id.imageview_check1).setVisibility(View.INVISIBLE);
		
		Button btnInvite = (Button) parent.findViewById(R.id.button_invite);
		btnInvite.setOnClickListener(this);
		inviteButton = new WeakReference<>(btnInvite);
		return parent;
	}
}
