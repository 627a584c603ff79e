/*
 * Collects a group name and an optional icon as the first step of group creation, then passes both
 * to NewGroupMemberActivity. A click on the icon view first requests the take-photo permission.
 * Once it is granted, a dialog offers capture, gallery pick or removal, and both pick options
 * start ImagePickingActivity with request code 107. That result loads the image and keeps its path
 * in iconFileName. A click on the next button checks the trimmed name and starts the member step
 * with request code 100. An InputAwareLayout switches the name field between the soft keyboard and
 * the emoji panel, and back, up and cancel close that input before leaving.
 */
package com.dalmemex.client.app.group;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.Toast;

import com.dalmemex.R;
import com.dalmemex.client.app.MyHandler;
import com.dalmemex.client.app.base.RequestPermissionActivity;
import com.dalmemex.client.app.base.RunTimePermissionHelper;
import com.dalmemex.client.emoji.view.EmojiPanel;
import com.dalmemex.client.image.ImagePickingActivity;
import com.dalmemex.client.widget.LimitedEditText;
import com.dalmemex.client.widget.ViewUtils;
import com.dalmemex.client.widget.view.ExtendedImageView;
import com.dalmemex.util.CustomKeyboardLayout;
import com.dalmemex.util.DialogHelper;
import com.dalmemex.util.InputAwareLayout;
import com.dalmemex.util.InputPanel;
import com.dalmemex.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@Deprecated
public class NewGroupActivity extends RequestPermissionActivity
    implements DialogInterface.OnClickListener, View.OnClickListener, View.OnTouchListener, MyHandler.Callback,
        CustomKeyboardLayout.OnKeyboardClosedListener, CustomKeyboardLayout.OnKeyboardShownListener,
        InputPanel.EventListener {

  /**
   * Log tag taken from the runtime class name.
   */
  private final String tag = getClass().getSimpleName();

  private LimitedEditText nameEdit;
  private ExtendedImageView iconView;
  /**
   * Path of the chosen icon, or null when none is set; it is kept across recreation under
   * ICON_FILENAME and sent as the ICON extra.
   */
  private String iconFileName;

  private InputAwareLayout inputLayout;
  private InputPanel inputPanel;
  private EmojiPanel emojiPanel;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_new_group_v2);

    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    // The shared layout carries chat-input controls that naming a group does not use, so they are
    // hidden here.
    ViewUtils.findViewById(this, R.id.moreItem).setVisibility(View.GONE);
    ViewUtils.findViewById(this, R.id.draw).setVisibility(View.GONE);
    ViewUtils.findViewById(this, R.id.record).setVisibility(View.GONE);
    ViewUtils.findViewById(this, R.id.chat_text).setVisibility(View.GONE);
    ((Button) ViewUtils.findViewById(this, R.id.btn_ok)).setText(R.string.action_next);

    iconView = (ExtendedImageView) ViewUtils.findViewById(this, R.id.icon);
    nameEdit = (LimitedEditText) ViewUtils.findViewById(this, R.id.name_edit);
    nameEdit.setVisibility(View.VISIBLE);
    // The length limit comes from a resource, so it can change without touching this class.
    nameEdit.setMaxLength(getResources().getInteger(R.integer.group_name_max_length));

    inputLayout = (InputAwareLayout) ViewUtils.findViewById(this, R.id.main_container);
    inputPanel = (InputPanel) ViewUtils.findViewById(this, R.id.input_panel_container);
    emojiPanel = (EmojiPanel) ViewUtils.findViewById(this, R.id.emoji_drawer);

    // Registers this activity for panel events such as onEmojiToggle, and links the emoji panel
    // and the input panel to each other.
    inputPanel.setGenericMode(true);
    inputLayout.addOnKeyboardShownListener(this);
    inputLayout.addOnKeyboardClosedListener(this);
    inputPanel.addEventListener(this, emojiPanel);
    emojiPanel.addEmojiEventListener(inputPanel);

    // onTouch uses this to bring up the keyboard when the name field is touched.
    nameEdit.setOnTouchListener(this);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
    // Restores the icon path saved in onSaveInstanceState; it stays null if no icon was chosen.
    iconFileName = savedInstanceState.getString("ICON_FILENAME");
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putString("ICON_FILENAME", iconFileName);
  }

  @Override
  protected void onPause() {
    if (nameEdit != null) {
      nameEdit.clearFocus();
    }

    // Closes the keyboard or emoji panel so it is not left attached while the screen is paused.
    inputLayout.hideAttachedInput(true);

    super.onPause();
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override public boolean onCreateOptionsMenu(Menu menu) {
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public void onClick(View view) {
    switch (view.getId()) {
      case R.id.icon:
        // The click's view id is passed along so the permission callbacks can tell which view
        // asked.
        checkPermission(RunTimePermissionHelper.PERMISSION_REQUEST_TAKE_PHOTO, view.getId());
        break;
      case R.id.btn_ok:
        // The name is trimmed first, so a name of only spaces such as "  " counts as empty and
        // shows the toast.
        if (TextUtils.isEmpty(nameEdit.getText().toString().trim())) {
          Toast.makeText(this, R.string.toast_input_group_name, Toast.LENGTH_SHORT).show();
        } else {
          Intent memberIntent = new Intent(this, NewGroupMemberActivity.class);
          memberIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
          memberIntent.putExtra("NAME", nameEdit.getText().toString().trim());
          // The ICON extra is null when no icon was chosen.
          memberIntent.putExtra("ICON", iconFileName);
          startActivityForResult(memberIntent, 100);
        }
        break;
      case R.id.btn_cancel:
        if (inputLayout.isInputOpen()) {
          inputLayout.hideCurrentInput(nameEdit);
        }
        finish();
        break;
    }
  }

  @Override
  public void onClick(DialogInterface dialogInterface, int which) {
    // The indices follow the option order built in showIconOptions: 0 takes a photo, 1 picks an
    // existing one, and 2 removes the icon, an option offered only when one is set.
    switch (which) {
      case 0:
        Intent photoIntent = new Intent(getApplicationContext(), ImagePickingActivity.class);
        photoIntent.putExtra(ImagePickingActivity.EXTRA_ACTION, ImagePickingActivity.CAPTURE_AND_CROP);
        // Asks the picker for an 800 by 800 crop.
        photoIntent.putExtra(ImagePickingActivity.EXTRA_CROP_SIZE, new int[] {800, 800});
        startActivityForResult(photoIntent, 107);
        break;
      case 1:
        Intent galleryIntent = new Intent(getApplicationContext(), ImagePickingActivity.class);
        galleryIntent.putExtra(ImagePickingActivity.EXTRA_ACTION, ImagePickingActivity.SELECT_AND_CROP);
        galleryIntent.putExtra(ImagePickingActivity.EXTRA_CROP_SIZE, new int[] {800, 800});
        startActivityForResult(galleryIntent, 107);
        break;
      case 2:
        iconView.clear();
        iconFileName = null;
        break;
    }
  }

  @Override public boolean onTouch(View view, MotionEvent motionEvent) {
    switch (view.getId()) {
      case R.id.name_edit: {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(nameEdit, InputMethodManager.SHOW_IMPLICIT);
        break;
      }
    }
    // Returning false lets the EditText still handle the touch itself, placing the cursor and
    // taking focus.
    return false;
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
      case R.id.homeAsUp:
        if (inputLayout.isInputOpen()) {
          inputLayout.hideCurrentInput(nameEdit);
        }
        onBackPressed();
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  @Override public void onBackPressed() {
    // Back first closes an open keyboard or emoji panel, and only a back press with no input open
    // leaves the screen.
    if (inputLayout.isInputOpen()) {
      inputLayout.hideCurrentInput(nameEdit);
    } else {
      super.onBackPressed();
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    switch (requestCode) {
      case 100:
        // When the member step completes, this screen closes too, so back does not return to it.
        // Any other result leaves the name and icon in place.
        if (RESULT_OK == resultCode) {
          finish();
        }
        break;
      case 107:
        // Picked or captured group icon
        if (RESULT_OK == resultCode) {
          // On RESULT_OK the picker's Intent is assumed to be present.
          Uri resultUri = data.getData();
          if (resultUri != null) {
            // The Uri's path is used as a file path; an empty or unreadable path leaves the
            // current icon and iconFileName unchanged.
            String filePath = resultUri.getPath();
            Log.d(tag, "File selected " + filePath);
            if (!TextUtils.isEmpty(filePath)) {
              File selected = new File(filePath);
              if (selected.canRead()) {
                iconView.load(selected);
                iconFileName = filePath;
              }
            }
          }
        }
        break;
    }
  }

  @Override
  public void onRequestPermissionGranted(int requestCode, int viewId) {
    switch (requestCode) {
      case RunTimePermissionHelper.PERMISSION_REQUEST_TAKE_PHOTO:
        // Only the icon view leads to the photo options dialog.
        if (viewId == R.id.icon) {
          showIconOptions();
        }
        break;
    }
  }

  @Override public void onRequestPermissionFailed(int requestCode, int viewId) {
    switch (requestCode) {
      case RunTimePermissionHelper.PERMISSION_REQUEST_TAKE_PHOTO:
        // The same failure toast is shown for the icon view and for the profile icon and camera
        // button ids.
        if (viewId == R.id.icon || viewId == R.id.profile_icon || viewId == R.id.ic_btn_camera) {
          Toast.makeText(this, getString(R.string.camera_permission_fail_desc), Toast.LENGTH_SHORT)
              .show();
        }
    }
  }

  @Override public void handleMessage(Message msg) {

  }

  private void showIconOptions() {
    List<CharSequence> optionList = new ArrayList<>();
    optionList.add(getString(R.string.take_photo));
    optionList.add(getString(R.string.choose_existing_photo));
    // The delete option is offered only when an icon path is set, so the list has two or three
    // entries.
    if (iconFileName != null && !iconFileName.isEmpty()) {
      optionList.add(getString(R.string.delete_photo));
    }
    CharSequence[] options = optionList.toArray(new CharSequence[optionList.size()]);
    DialogHelper.getAlertBuilder(this).setItems(options, this).create().show();
  }

  @Override
  public void onKeyboardShown() {

  }

  @Override
  public void onKeyboardClosed() {

  }

  @Override public void onRecorderToggle() {

  }

  @Override public void onEmojiToggle() {
    // Acts as a toggle: with the emoji panel showing it switches to the soft keyboard, otherwise
    // it shows the emoji panel for the name field.
    if (inputLayout.getCurrentInput() == emojiPanel) {
      Log.d(tag, "onEmojiToggle() ime");
      inputLayout.showSoftkey(nameEdit);
    } else {
      Log.d(tag, "onEmojiToggle() emoji");
      inputLayout.show(nameEdit, emojiPanel);
    }
  }
}
