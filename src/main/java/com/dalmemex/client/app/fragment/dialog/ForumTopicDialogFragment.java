/*
 * Shows a full-width dialog for writing a forum topic with text and at most one uploaded image.
 * For an image, the host activity launches the camera or gallery; the chosen file goes to an image
 * filter activity, and the filtered file is uploaded. The upload result comes back as a
 * uploadDoneWhat message through the MyHandler, which stores the uploaded content and shows a
 * preview. Sending needs valid content and a network connection, and it hands the text, the school
 * id and the content to a ForumsBaseActivity host. The public static accessors give helper
 * listener classes a way to reach private members.
 */
package com.dalmemex.client.app.fragment.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalmemex.SharedConsts;
import com.dalmemex.client.R;
import com.dalmemex.client.app.MainApplication;
import com.dalmemex.client.app.MyHandler;
import com.dalmemex.client.app.base.fragment.BaseDialogFragment;
import com.dalmemex.client.forums.ForumsBaseActivity;
import com.dalmemex.client.forums.data.ForumTopic;
import com.dalmemex.client.forums.data.ForumUser;
import com.dalmemex.client.http.MediaUploader;
import com.dalmemex.client.image.ImageFilterActivity;
import com.dalmemex.client.widget.ForumsMainAdapter;
import com.dalmemex.util.FileUtils;
import com.dalmemex.util.Helper;
import com.dalmemex.util.ImageUtil;
import com.dalmemex.util.Log;
import com.dalmemex.util.Network;
import com.squareup.picasso.Picasso;

import java.io.File;

import unnamed.DialogKeyListener;
import unnamed.DiscardConfirmListener;
import unnamed.ImageUploadListener;
import unnamed.InputTextWatcher;

public class ForumTopicDialogFragment extends BaseDialogFragment
implements View.OnClickListener, MyHandler.Callback {
	
	/**
	 * Used as the log tag and exposed through tagOf.
	 */
	private String tag = ForumTopicDialogFragment.class.getSimpleName();
	
	private ImageView avatarView, sendButton, previewImage;
	private TextView nameView, uploadText;
	private EditText messageInput;
	
	/**
	 * The request codes are started on the host activity and matched in onActivityResult; 901 also
	 * serves as the saved-state key for imagePath.
	 */
	private final int pickImageRequest = 900;
	private final int captureImageRequest = 901;
	private final int filterImageRequest = 902;
	/**
	 * Public so outside code can build a message that handleUploadMessage will accept.
	 */
	public final int uploadDoneWhat = 903;
	private final int minTopicLength = 10;
	
	/**
	 * Set to the camera's target file before capture and to null for a gallery pick;
	 * onActivityResult deletes this file after the filter returns.
	 */
	private String imagePath = null; // image temp storage
	/**
	 * Non-null only after a successful upload, and the remove button clears it; while it is set,
	 * the topic is valid even with no text.
	 */
	private ForumTopic.Content content = null;
	
	private View pickerLayout, uploadLayout, previewLayout;
	private final MyHandler handler = new MyHandler(this);
	/**
	 * category stays -1 without arguments; only category 1 loads a stored school id, and a
	 * schoolId of -1 makes the send pass null instead of an id array.
	 */
	private int category = -1, schoolId;
	private MediaUploader mediaUploader = null;
	
	/**
	 * Static bridges that let the helper listener classes call private members without direct
	 * access.
	 */
	public static void onTextChanged(ForumTopicDialogFragment fragment, Editable s) {
		fragment.onEditableChanged(s);
	}
	
	public static boolean isContentValid(ForumTopicDialogFragment fragment) {
		return fragment.hasValidContent();
	}
	
	public static void showConfirmDialogFor(ForumTopicDialogFragment fragment) {
		fragment.showConfirmDialog();
	}
	
	public static void updateSendIconFor(ForumTopicDialogFragment fragment) {
		fragment.updateSendIcon();
	}

	public static String tagOf(ForumTopicDialogFragment fragment) {
		return fragment.tag;
	}

	public static MyHandler handlerOf(ForumTopicDialogFragment fragment) {
		return fragment.handler;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Restores the camera target path so a capture result can still find its file after the
		// fragment is recreated.
		if (savedInstanceState != null) imagePath = savedInstanceState.getString(String.valueOf(captureImageRequest));
		
		Context context = getActivity().getApplicationContext();
		Bundle args = getArguments();
		if (args != null) category = args.getInt("EXTRA_CATEGORY");
		if (category == 1) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			schoolId = prefs.getInt("com.dalmemex.forum.school_id", -1);
		}
		else schoolId = -1;

		// Casting the application context assumes the application is a MainApplication; the
		// uploader is shared, and uploadImage replaces its listener each time.
		this.mediaUploader = ((MainApplication) context).getMessageMediaUploader();
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(createView());
		dialog.setOnKeyListener(new DialogKeyListener(this));
		// Touching outside does not dismiss the dialog; back-key handling goes through
		// DialogKeyListener instead.
		dialog.setCanceledOnTouchOutside(false);
		dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// Adjust-resize lets the window shrink when the soft keyboard opens, so the input and send
		// button stay reachable.
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		
		return dialog;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(String.valueOf(captureImageRequest), imagePath);
	}

	@Override
	public void onStop() {
		super.onStop();
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The image views are reset before their fields are cleared, because afterwards they can
		// no longer be reached.
		ImageUtil.resetImageView(this.avatarView);
		ImageUtil.resetImageView(this.previewImage);
		this.avatarView = null;
		this.nameView = null;
		this.sendButton = null;
		this.messageInput = null;
		this.pickerLayout = null;
		this.uploadLayout = null;
		this.previewLayout = null;
		this.previewImage = null;
		this.uploadText = null;
		this.imagePath = null;
	}

	private View createView() {
		View parent = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_forum_send_post, null);
		
		this.avatarView = (ImageView) parent.findViewById(R.id.forum_topic_avatar);
		this.nameView = (TextView) parent.findViewById(R.id.textview_fullname);
		
		this.messageInput = (EditText) parent.findViewById(R.id.edittext_input);
		// School topics (category 1) get a different hint text from general posts.
		this.messageInput.setHint(category == 1 ?
				R.string.forum_hint_input_school : R.string.forum_hint_input_post);
		this.messageInput.addTextChangedListener(new InputTextWatcher(this));

		this.pickerLayout = parent.findViewById(R.id.linearlayout_change_image);
		this.uploadLayout = parent.findViewById(R.id.linearlayout_upload_tip);
		this.previewLayout = parent.findViewById(R.id.framelayout_image_view);
		this.uploadText = (TextView) parent.findViewById(R.id.textview_image_upload_tip);
		this.previewImage = (ImageView) parent.findViewById(R.id.imageview_image_preview);

		this.sendButton = (ImageView) parent.findViewById(R.id.imageview_send);
		
		parent.findViewById(R.id.imageview_camera).setOnClickListener(this);
		parent.findViewById(R.id.imageview_gallery).setOnClickListener(this);
		parent.findViewById(R.id.imageview_remove).setOnClickListener(this);

		ForumsMainAdapter.loadSelfUserName(nameView, getActivity());
		ForumsMainAdapter.loadSelfUserIcon(avatarView, getActivity());

		// The send button gets its click listener only here and in enableEditor(true), so until
		// then it does not react to taps.
		enableEditor(true);
		updateSendIcon();

		return parent;
	}

	public static ForumTopicDialogFragment newInstance(ForumUser user, int category) {
		ForumTopicDialogFragment fragment = new ForumTopicDialogFragment();
		Bundle args = new Bundle();
		args.putSerializable("EXTRA_USER", user);
		args.putInt("EXTRA_CATEGORY", category);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onClick(View v) {
		// Clicks that arrive while the dialog is hidden or the fragment is not resumed are
		// ignored.
		if (getDialog() == null || !isShowing() || !isResumed()) return;
		Activity context;
		switch (v.getId()) {
		case R.id.imageview_camera:
			launchImageSource(1);
			break;
		case R.id.imageview_gallery:
			launchImageSource(2);
			break;
		// Returns to the picker state and clears the uploaded content, which can make the send
		// icon go back to its inactive look.
		case R.id.imageview_remove:
			pickerLayout.setVisibility(View.VISIBLE);
			previewLayout.setVisibility(View.GONE);
			uploadLayout.setVisibility(View.GONE);
			content = null;
			ImageUtil.resetImageView(previewImage);
			updateSendIcon();
			break;
		case R.id.imageview_send:
			context = getActivity();
			if (!hasValidContent()) {
				messageInput.requestFocus();
				Toast.makeText(context.getApplicationContext(), getString(R.string.forum_please_input_topic), Toast.LENGTH_SHORT).show();
				return;
			}
			if (!Network.isConnected(context.getApplicationContext())) {
				Toast.makeText(context.getApplicationContext(), getString(R.string.toast_no_network_availble), Toast.LENGTH_SHORT).show();
				return;
			}
			// Only a ForumsBaseActivity host receives the post, and the editor is disabled first
			// so the same topic cannot be sent again. The content array always has one element,
			// and that element is null when no image was uploaded.
			if (context != null && context instanceof ForumsBaseActivity) {
				this.enableEditor(false);
				((ForumsBaseActivity) context).httpPostTopic(schoolId >= 0 ? new int[]{schoolId} : null,
						messageInput.getText().toString().trim(), new ForumTopic.Content[]{content});
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Looks up the file path in the DATA column of the first row; returns null when there is no
	 * cursor or no row.
	 */
	private String getImagePath(Context context, Uri uri) {
		if (context == null || uri == null) return null;
		Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
		if (cursor != null) {
			String location = null;
			if (cursor.moveToFirst()) location = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
			cursor.close();
			return location;
		}
		return null;
	}
	
	
	/**
	 * Returns a path only when the resolved file exists, and first registers that file with the
	 * media scanner.
	 */
	private String resolveFilePath(Context context, Uri uri) {
		if (context == null || uri == null) return null;
		String path = FileUtils.getRealPathFromURI(context, uri);
		if (!TextUtils.isEmpty(path)) {
			File file = new File(path);
			if (file.exists()) {
				FileUtils.scanMediaFile(context, file);
				return file.getAbsolutePath();
			}
		}
		return null;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		String imageName = null;
		switch (requestCode) {
		case pickImageRequest:
			if (Activity.RESULT_OK == resultCode && data != null) {
				imageName = this.getImagePath(this.getActivity(), data.getData());
				if (!TextUtils.isEmpty(imageName)) openImageFilter(imageName);
			}
			break;
		case captureImageRequest:
			// A URI returned by the camera app is preferred; otherwise the code falls back to the
			// file named in imagePath, but only if that file exists.
			if (Activity.RESULT_OK == resultCode) {
				if (data != null && data.getData() != null) imageName = this.resolveFilePath(this.getActivity(), data.getData());
				else if (!TextUtils.isEmpty(this.imagePath)) {
					File file = new File(this.imagePath);
					if (file.exists()) {
						FileUtils.scanMediaFile(this.getActivity(), file);
						imageName = file.getAbsolutePath();
					}
				}
				if (!TextUtils.isEmpty(imageName)) openImageFilter(imageName);
			}
			else if (resultCode == Activity.RESULT_CANCELED) Log.d(this.tag, "User cancel image capture"); 
			else Log.d(this.tag, "image capture fail");
			break;
		case filterImageRequest:
			if (Activity.RESULT_OK == resultCode && data != null) {
				imageName = data.getStringExtra(MediaStore.EXTRA_OUTPUT);
				if (!TextUtils.isEmpty(imageName)) this.uploadImage("img", imageName);
			}
			// Runs whatever the filter returned, so the camera file is always removed; a gallery
			// pick set imagePath to null, so the original picture is kept.
			if (this.imagePath != null) new File(this.imagePath).delete();
			break;
		default:
			break;
		}
	}

	private void onEditableChanged(Editable s) {
	}
	
	/**
	 * Choosing discard runs DiscardConfirmListener; cancel only closes this alert.
	 */
	private void showConfirmDialog() {
		new AlertDialog.Builder(getActivity()).setMessage(R.string.forum_discard_alert)
		  .setPositiveButton(R.string.discard, new DiscardConfirmListener(this))
		  .setNegativeButton(R.string.dialog_button_cancel, null).create().show();
	}

	/**
	 * Runs of whitespace collapse to one space before the length check, e.g. "  hello   world "
	 * becomes "hello world" (11, valid) while "hi   there" becomes "hi there" (8, invalid).
	 * Because && binds tighter than ||, a non-null content makes the result true on its own.
	 */
	private boolean hasValidContent() {
		String text = this.messageInput.getText().toString().trim().replaceAll("\\s+", " ");
		return this.content != null || !TextUtils.isEmpty(text) && text.length() >= minTopicLength;
	}
	
	// 1 = take a photo with the camera, 2 = pick one from the gallery
	private boolean launchImageSource(int from) {
		boolean success = true;
		switch (from) {
		case 1:
			File file;
			// Retries until the current millisecond gives an unused "<millis>.jpg" name, then
			// creates the image directory if it is missing.
			while (true) {
				String name = String.format("%d.jpg", System.currentTimeMillis());
				file = new File(SharedConsts.DEFAULT_IMAGE_DIRECTORY, name);
				if (!file.exists()) {
					file.getParentFile().mkdirs();
					break;
				}
			}
			imagePath = file.getAbsolutePath();
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
			this.getActivity().startActivityForResult(intent, captureImageRequest);
			break;
		case 2:
			imagePath = null;
			intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			this.getActivity().startActivityForResult(intent, pickImageRequest);
			break;
		default:
			// Any value other than 1 or 2 starts nothing and returns false.
			success = false;
			break;
		}
		
		return success;
	}

	private void openImageFilter(String path) {
		Activity context = this.getActivity();
		Intent intent = new Intent(context, ImageFilterActivity.class);
		// The image path goes to the filter activity in the "IMAGE_NAME" extra; the filter sends
		// its output path back in the MediaStore.EXTRA_OUTPUT extra.
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		intent.putExtra("IMAGE_NAME", path);
		context.startActivityForResult(intent, filterImageRequest);
	}
	
	private boolean uploadImage(String messageType, String imagePath) {
		// Switches the layout to the uploading state; handleUploadMessage later shows the preview
		// or returns to the picker.
		this.pickerLayout.setVisibility(View.GONE);
		this.uploadLayout.setVisibility(View.VISIBLE);
		this.uploadText.setText(R.string.uploading_image);
		this.uploadText.setVisibility(View.VISIBLE);
		MediaUploader.ForumRequest request = new MediaUploader.ForumRequest(-1, Uri.parse(Helper.EJABBERD_PHP_UPLOAD_IMAGE), imagePath);
		// Each upload replaces the shared uploader's listener, so the listener carries the message
		// type and path for this request.
		this.mediaUploader.setListener(new ImageUploadListener(this, messageType, imagePath));
		return this.mediaUploader.loadData(request);

	}
	
	/**
	 * Disabling both locks the text and removes the send listener; the code here only re-enables
	 * them in createView, so any other re-enable must call this method.
	 */
	public void enableEditor(boolean value) {
		if (value) {
			this.messageInput.setEnabled(true);
			this.sendButton.setOnClickListener(this);
		}
		else {
			this.messageInput.setEnabled(false);
			this.sendButton.setOnClickListener(null);
		}
	}
	
	public void refreshUserInfo(ForumUser user) {
		// Does nothing while the fragment is detached from an activity.
		FragmentActivity activity = getActivity();
		if (activity != null) {
			ForumsMainAdapter.loadUserName(user, this.nameView, activity);
			ForumsMainAdapter.loadUserIcon(user, this.avatarView, activity);
		}
	}
	
	private void updateSendIcon() {
		// The highlighted send drawable appears only when hasValidContent would allow sending.
		this.sendButton.setImageResource(this.hasValidContent()
				? R.drawable.btn_chat_send : R.drawable.btn_chat_send_normal);
	}

	@Override
	public void handleMessage(Message msg) {
		// Results arriving while the dialog is hidden are dropped, leaving the uploading
		// tip on screen.
		if (this.getDialog() == null || !isShowing()) return;
		this.handleUploadMessage(msg); return;
	}

	private void handleUploadMessage(Message msg) {
		FragmentActivity activity = getActivity();
		switch (msg.what) {
		case uploadDoneWhat:
			// The view fields are nulled in onDestroyView, so a message that arrives after that is
			// ignored.
			if (this.previewLayout == null || this.pickerLayout == null) return;

			Bundle bundle = msg.getData();
			// A missing bundle counts as a failed upload; the keys read here are success, type,
			// url and path.
			boolean success = bundle != null && bundle.getBoolean("success");
			if (success) {
				this.content = new ForumTopic.Content(bundle.getString("type"), bundle.getString("url"));
				String path = bundle.getString("path");
				if (!TextUtils.isEmpty(path)) {
					File file = new File(path);
					// The preview is a square as wide as the preview's parent, center-cropped; a
					// failed load shows the error drawable.
					int size = ((View) this.previewLayout.getParent()).getWidth();
					Picasso.with(activity).load(file)
					  .error(R.drawable.ic_image_load_error)
					  .resize(size, size).centerCrop().into(this.previewImage);
				}
				// Only the tip text is hidden here, so uploadLayout stays visible next to the
				// preview.
				this.uploadText.setVisibility(View.GONE);
				this.previewLayout.setVisibility(View.VISIBLE);
				this.updateSendIcon();
			}
			else {
				// A failed upload shows a toast and returns to the picker, so the user can choose
				// an image again.
				Toast.makeText(activity, getString(R.string.forum_send_failed), Toast.LENGTH_SHORT).show();
				this.pickerLayout.setVisibility(View.VISIBLE);
				this.uploadLayout.setVisibility(View.GONE);
				this.uploadText.setVisibility(View.GONE);
			}
			break;
		}
	}
}
