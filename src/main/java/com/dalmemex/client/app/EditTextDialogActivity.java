/*
 * A dialog-style screen for editing one piece of text (an account name, a group name or a status)
 * and returning it to the caller. The caller picks the mode with the "action" extra and seeds the
 * text with "message". The mode sets the title, the length limit, the single-line rule and whether
 * the emoji toggle shows. Between lifecycle steps the text is held in the message field: saved on
 * pause and on state save, restored from the bundle, and put back into the editor on resume. OK,
 * or the keyboard's done key, returns the trimmed text with RESULT_OK only when it isn't blank.
 */
package com.dalmemex.client.app;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;

import com.dalmemex.R;
import com.dalmemex.client.app.base.BaseActivity;
import com.dalmemex.client.emoji.EmojiLoader;
import com.dalmemex.client.emoji.view.EmojiPanel;
import com.dalmemex.client.widget.LimitedEditText;
import com.dalmemex.client.widget.ViewUtils;
import com.dalmemex.util.CustomKeyboardLayout;
import com.dalmemex.util.InputAwareLayout;
import com.dalmemex.util.InputPanel;
import com.dalmemex.util.Log;

public class EditTextDialogActivity extends BaseActivity implements CustomKeyboardLayout.OnKeyboardClosedListener,
		CustomKeyboardLayout.OnKeyboardShownListener, InputPanel.EventListener {
	private static final String TAG = EditTextDialogActivity.class.getSimpleName();

	/**
	 * The accepted values of the "action" extra; any other value makes onCreate throw.
	 */
	public static final int ACTION_EDIT_ACCOUNT_NAME = 0;
	public static final int ACTION_EDIT_GROUP_NAME = 1;
	public static final int ACTION_EDIT_STATUS = 2;

	private int action = ACTION_EDIT_ACCOUNT_NAME;

	private InputAwareLayout inputLayout;
	
	private Button okButton;
	private LimitedEditText nameEdit;
	private EmojiPanel emojiPanel;
	private InputPanel inputPanel;
	private TextView descriptionView;

	/**
	 * The text to put into the editor on the next resume. It comes from the intent, from the
	 * restored bundle, or from the editor itself on pause.
	 */
	private String message;

	private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
			// The keyboard's done key submits like the OK button.
			if (EditorInfo.IME_ACTION_DONE == actionId) {
				submitText();
				return true;
			} else {
				return false;
			}
		}
	};

	private TextWatcher textWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

		}

		// OK is enabled only when the text has a non-whitespace character, e.g. "  " disables it
		// and " Al " enables it; this matches the check in submitText.
		@Override
		public void afterTextChanged(Editable editable) {
			boolean enabled = false;
			if (editable != null && !TextUtils.isEmpty(editable.toString())) {
				enabled = editable.toString().trim().length() > 0;
			}
			okButton.setEnabled(enabled);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_dialog);

		getSupportActionBar().setDisplayShowHomeEnabled(false);
		okButton = (Button)ViewUtils.findViewById(this, R.id.btn_ok);
		nameEdit = (LimitedEditText)ViewUtils.findViewById(this, R.id.name_edit);
		inputLayout = (InputAwareLayout) ViewUtils.findViewById(this, R.id.main_container);
		inputPanel = (InputPanel) ViewUtils.findViewById(this, R.id.input_panel_container);
		emojiPanel = (EmojiPanel) ViewUtils.findViewById(this, R.id.emoji_drawer);
		descriptionView = (TextView) ViewUtils.findViewById(this, R.id.tv_edit_description);


		 // The shared input panel layout also holds chat controls; they are hidden here so that
		 // only the text editor and emoji toggle remain.
		 ViewUtils.findViewById(this, R.id.chat_text).setVisibility(View.GONE);
		 ViewUtils.findViewById(this, R.id.separator).setVisibility(View.GONE);
		 ViewUtils.findViewById(this, R.id.moreItem).setVisibility(View.GONE);
		 ViewUtils.findViewById(this, R.id.draw).setVisibility(View.GONE);
		 ViewUtils.findViewById(this, R.id.record).setVisibility(View.GONE);

		nameEdit.setVisibility(View.VISIBLE);

		// Registered in both directions, so the input panel's emoji toggle reaches onEmojiToggle
		// and picked emoji reach the input panel.
		inputLayout.addOnKeyboardShownListener(this);
		inputLayout.addOnKeyboardClosedListener(this);

		inputPanel.addEventListener(this, emojiPanel);
		
		emojiPanel.addEmojiEventListener(inputPanel);

		Intent intent = getIntent();

		if (intent != null) {
			// Falls back to account-name mode when the extra is absent; message stays null if no
			// "message" extra is given.
			action = intent.getIntExtra("action", ACTION_EDIT_ACCOUNT_NAME);
			message = intent.getStringExtra("message");
		}

		switch (action) {
		case ACTION_EDIT_ACCOUNT_NAME:
			setTitle(R.string.profile_title_edit_name);
			// Account names get no emoji toggle; the group name and status modes keep it and
			// switch the panel with setGenericMode(true).
			ViewUtils.findViewById(this, R.id.emoji_toggle).setVisibility(View.GONE);
			nameEdit.setSingleLine(true);
			nameEdit.setMaxLength(getResources().getInteger(R.integer.profile_name_max_length));
			break;


		case ACTION_EDIT_GROUP_NAME:
			setTitle(R.string.group_title_edit_name);
			descriptionView.setVisibility(View.GONE);
			inputPanel.setGenericMode(true);
			nameEdit.setSingleLine(true);
			nameEdit.setMaxLength(getResources().getInteger(R.integer.group_name_max_length));
			break;
			
		case ACTION_EDIT_STATUS:
			setTitle(R.string.edit_status);
			inputPanel.setGenericMode(true);
			descriptionView.setText(R.string.your_status_desc);
			// Status is the only mode that doesn't force a single line.
			nameEdit.setMaxLength(getResources().getInteger(R.integer.status_max_length));
			break;

		default:
			// Any action value other than the three constants ends the activity with an exception.
			throw new IllegalArgumentException();
		}
		
		// Attached after setup, so the watcher first runs on the setText in onResume, and that
		// call sets the OK button's starting state.
		nameEdit.addTextChangedListener(textWatcher);
		nameEdit.setOnEditorActionListener(editorActionListener);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		EmojiLoader loader = EmojiLoader.getInstance(this);
		SpannableStringBuilder name = loader.emojify(message, nameEdit);
		nameEdit.setHint(name);
		nameEdit.setText(name);
		// The text is set both as the hint and as the content, and is fully selected, so typing
		// replaces it.
		nameEdit.setSelection(0, name.length());
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
		// Runs after onCreate and before onResume, so after recreation the saved text replaces the
		// intent's message.
		message = bundle.getString("message");
	}

	@Override
	protected void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		bundle.putString("message", nameEdit.getText().toString());
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Keeps the user's edits, so the next onResume restores them instead of resetting the
		// editor to the original text.
		message = nameEdit.getText().toString();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_cancel:
			setResult(RESULT_CANCELED);
			// The keyboard is hidden before finishing so it doesn't stay on screen after the
			// dialog closes.
			inputLayout.hideCurrentInput(nameEdit);
			finish();
			break;

		case R.id.btn_ok:
			submitText();
			break;

		}
	}
	
	private void submitText() {
		// Blank or whitespace-only text does nothing and leaves the screen open.
		if (nameEdit.getText().toString().trim().length() > 0) {
			inputLayout.hideCurrentInput(nameEdit);

			Intent intent = new Intent();
			// The returned text is trimmed, e.g. " Al " comes back as "Al".
			intent.putExtra("message", nameEdit.getText().toString().trim());
			setResult(RESULT_OK, intent);
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		// Back first closes an open keyboard or emoji panel; only a second back leaves the screen.
		if (inputLayout.isInputOpen()) {
			inputLayout.hideCurrentInput(nameEdit);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onKeyboardClosed() {

	}

	@Override
	public void onKeyboardShown() {
		
	}

	@Override
	public void onEmojiToggle() {
		// Switches between the emoji panel and the soft keyboard: if the emoji panel is showing,
		// the keyboard opens, and otherwise the emoji panel is shown.
		if (inputLayout.getCurrentInput() == emojiPanel) {
			Log.d(TAG, "onEmojiToggle() ime");
			inputLayout.showSoftkey(nameEdit);
		} else {
			Log.d(TAG, "onEmojiToggle() emoji");
			inputLayout.show(nameEdit, emojiPanel);
		}
	}

	@Override
	public void onRecorderToggle() {

	}

}
