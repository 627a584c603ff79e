/*
 * Shows one account's profile (icon, name, status text, type, state and connect setting) and sends
 * the user's edits to the server. onCreate reads the account uuid and action from the intent,
 * fills the views from AccountsUtils and, for type 2 accounts, starts a connect query. Every edit
 * path ends in uploadProfileChanges, which calls submitProfile; the reply comes back through
 * handleMessage, and saveProfileChanges writes the accepted values locally. A new icon is first
 * written to two files and uploaded in two steps (1011, then 1012) before the profile is
 * submitted. The two static payloads are shared by all instances; onResume attaches this
 * activity's handler and onPause detaches it, and handleMessage ignores anything that arrives
 * while the activity is not resumed.
 */
package com.dalmemex.client.app.info;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.dalmemex.client.R;
import com.dalmemex.client.app.EditTextDialogActivity;
import com.dalmemex.client.app.MyHandler;
import com.dalmemex.client.app.ProfileIconActivity;
import com.dalmemex.client.app.login.LoginPageActivity;
import com.dalmemex.client.controller.DalmemexSessionManager;
import com.dalmemex.client.controller.ContactManager;
import com.dalmemex.client.controller.ProfileManager;
import com.dalmemex.client.widget.LimitedEditText;
import com.dalmemex.client.widget.ViewUtils;
import com.dalmemex.dm.ReportUtils;
import com.dalmemex.provider.util.AccountsUtils;
import com.dalmemex.provider.util.ProfileMediaUtils;
import com.dalmemex.provider.util.ProfilesUtils;
import com.dalmemex.request.AsyncRequest;
import com.dalmemex.request.QueryDalmemexNumberJidRequest;
import com.dalmemex.request.SubmitFileRequest;
import com.dalmemex.request.SubmitProfileRequest;
import com.dalmemex.util.BlockingUtils;
import com.dalmemex.util.DalmemexIconUtils;
import com.dalmemex.util.EmojiUtils;
import com.dalmemex.util.FileUtils;
import com.dalmemex.util.Helper;
import com.dalmemex.util.ImageUtil;
import com.dalmemex.util.Log;
import com.dalmemex.util.MyPhoneUtils;
import com.dalmemex.util.NavigationUtils;
import com.dalmemex.util.TextFilterUtils;
import com.facebook.FacebookSdk;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.List;

import unnamed.ChaatzIdTextWatcher;
import unnamed.ConnectDialogNegativeListener;
import unnamed.ConnectDialogPositiveListener;
import unnamed.CreateChaatzIdCallback;
import unnamed.RemoveIconClickListener;
import unnamed.SubmitActionClickListener;

public class AccountInfoActivityNew extends ProfileIconActivity implements MyHandler.Callback {

  /**
   * Shared by every instance. queryPayload carries the connect replies (what 102 and 101) and
   * submitPayload carries the profile submit reply (what 100). handleMessage reads each bundle and
   * then resets the payload.
   */
  private static AsyncRequest.Payload queryPayload = null;
  private static AsyncRequest.Payload submitPayload = null;
  /**
   * Read from the "action" extra, defaulting to ACTION_VIEW. This class compares action only
   * against ACTION_VIEW and ACTION_EDIT_AS_NEW.
   */
  public static final int ACTION_VIEW = 1;
  public static final int ACTION_EDIT_AS_NEW = 2;
  public static final int ACTION_NEW_PHONE_NUMBER = 3;
  public static final int ACTION_NEW_DALMEMEX_NUMBER = 4;

  private ImageView iconView;
  private TextView nameView;
  private TextView typeView;
  private TextView statusView;
  private TextView statusMessageView;
  private TextView subtitleView;
  private TextView connectView;
  private TextView phoneStatusView;
  /**
   * In edit-as-new this is the editable, length-limited name field. In any other mode it is the
   * left_text TextView of the name row.
   */
  private TextView nameEdit;
  /**
   * Pending upload URLs. They are set by the 1011 and 1012 replies or by SubmitThumbnailRequest,
   * and are used only while hasNewIcon is set. When previewUrl is empty, saveProfileChanges clears
   * the stored icon.
   */
  private String previewUrl;
  private String iconUrl;
  private FrameLayout voiceLayout;
  /**
   * smallIconBitmap is the bitmap that saveProfileChanges stores as the thumbnail, so it must be
   * set before a submit carrying a new icon succeeds.
   */
  private Bitmap smallIconBitmap;
  private Bitmap largeIconBitmap;
  /**
   * photoFile holds the small JPEG and is uploaded first; iconFile holds the large JPEG and is
   * uploaded second.
   */
  private File iconFile;
  private File photoFile;
  private EditText dalmemexIdEdit;
  private LinearLayout dalmemexIdLayout;
  private ChaatzIdTextWatcher dalmemexIdWatcher;

  private String dalmemexNumber; // session dalmemex number
  private String dalmemexId; // dalmemex id to create.
  private String accountUuid;
  /**
   * Set through setConnectState and written to the store only when a 101 reply reports success.
   */
  private int connectState;
  private int action;
  private int type;

  /**
   * Ids passed to showDialog. Message 1014 shows whichever of these ids arrives in arg1.
   */
  public final int msgSaveDalmemexId = 104;
  public final int dialogProgressId = 1000;
  private final int dialogRemoveIconId = 1006;
  private final int dialogEmptyNameId = 1008;
  private final int dialogConnectId = 1009;
  private final int dialogNoPermissionId = 1015;
  private final int dialogErrorId = 1016;
  private final int dialogInfoId = 1017;
  public static final int EVENT_REMOVE_PROFILE_DONE = 13;
  /**
   * Each flag picks either the pending value or the stored value in uploadProfileChanges. If
   * neither flag is set, no submit is sent. No shown path resets a flag after a successful save.
   */
  private boolean hasNewName = false;
  private boolean hasNewIcon = false;
  private String newName;
  /**
   * Passed to doSelectIcon so the picker knows whether a real icon is shown. It stays false when a
   * letter drawable or the default image is used.
   */
  private boolean hasIcon;

  private MyHandler handler = new MyHandler(this);
  private boolean isDalmemexAccount = false;
  /**
   * Gates handleMessage, so replies that arrive between onPause and onResume are dropped.
   */
  private boolean isResumed = false;

  /**
   * Returns the shared payload. It can be null after any instance's onDestroy.
   */
  public static AsyncRequest.Payload getQueryPayload() {
    return queryPayload;
  }

  // Accessors used by the listener classes.
  public static String getAccountUuid(AccountInfoActivityNew activity) {
    return activity.accountUuid;
  }

  public static void dismissActivityDialog(AccountInfoActivityNew activity, int id) {
    activity.tryDismissDialog(id);
  }

  /**
   * Returns the value it stored, so a listener can assign and use it in one expression.
   */
  public static int setConnectState(AccountInfoActivityNew activity, int connectState) {
    activity.connectState = connectState;
    return connectState;
  }

  public static MyHandler getHandler(AccountInfoActivityNew activity) {
    return activity.handler;
  }

  public static TextView getConnectView(AccountInfoActivityNew activity) {
    return activity.connectView;
  }

  public static EditText getDalmemexIdEdit(AccountInfoActivityNew activity) {
    return activity.dalmemexIdEdit;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    FacebookSdk.sdkInitialize(getApplicationContext());
    Intent intent = getIntent();
    if (intent != null) {
      action = intent.getIntExtra("action", ACTION_VIEW);
      type = intent.getIntExtra("type", 4);
      accountUuid = intent.getStringExtra("uuid");

      dalmemexNumber = intent.getStringExtra("dalmemex_number");
      // The dalmemex number comes from the intent first, then from saved state, and last from the
      // current session.
      if (TextUtils.isEmpty(dalmemexNumber)) {
        if (savedInstanceState != null) {
          dalmemexNumber = savedInstanceState.getString("dalmemex_number");
        } else {
          // When saved state exists but has no number, the value stays null and the session is not
          // consulted.
          dalmemexNumber = DalmemexSessionManager.getInstance().getDalmemexSession().getDalmemexNumber();
        }
      }
    }
    // The status, connect, phone-status and subtitle rows share a row layout, so each text view is
    // found as left_text inside its row.
    setContentView(R.layout.activity_account_info_new);
    iconView = (ImageView) findViewById(R.id.account_info_icon);
    nameView = (TextView) findViewById(R.id.account_info_name);
    typeView = (TextView) findViewById(R.id.account_info_type);
    statusView = (TextView) findViewById(R.id.account_info_status_text);
    statusMessageView =
        (TextView) findViewById(R.id.account_info_status).findViewById(R.id.left_text);
    connectView =
        (TextView) findViewById(R.id.account_info_dalmemex_connect).findViewById(R.id.left_text);
    phoneStatusView =
        (TextView) findViewById(R.id.account_info_phone_status).findViewById(R.id.left_text);
    subtitleView =
        (TextView) findViewById(R.id.account_info_subtitle).findViewById(R.id.left_text);
    voiceLayout = (FrameLayout) findViewById(R.id.account_info_voice);
    dalmemexIdEdit = (EditText) findViewById(R.id.dalmemex_id_edit);
    dalmemexIdLayout = (LinearLayout) findViewById(R.id.dalmemex_id_layout);

    // The up button is hidden in edit-as-new, and onBackPressed ignores back there as well, so the
    // submit action is the only way forward.
    getSupportActionBar().setDisplayHomeAsUpEnabled(ACTION_EDIT_AS_NEW != action);
    getSupportActionBar().setTitle(R.string.account_info_title);

    // Each onCreate replaces the shared payloads. Their handler is attached later, in onResume.
    queryPayload = new AsyncRequest.Payload();
    submitPayload = new AsyncRequest.Payload();
    // In edit-as-new the read-only name, voice and settings sections are hidden, and the name is
    // typed into the limited edit field, whose maximum length comes from a resource integer.
    if (ACTION_EDIT_AS_NEW == action) {
      findViewById(R.id.account_info_name_row).setVisibility(View.GONE);
      findViewById(R.id.account_info_voice_section).setVisibility(View.GONE);
      findViewById(R.id.account_info_settings_section).setVisibility(View.GONE);
      nameEdit = (LimitedEditText) findViewById(R.id.account_info_name_edit);
      ((LimitedEditText) nameEdit).setMaxLength(
          getResources().getInteger(R.integer.account_info_name_max_length));
      DalmemexSessionManager.DalmemexSession session =
          DalmemexSessionManager.getInstance().getDalmemexSession();
      // The dalmemex id field is offered only when the session has no dalmemex id yet.
      if (null != session
          && TextUtils.isEmpty(session.getDalmemexId())/*create dalmemex id*/) {
        // sign in success page show edit view for dalmemex.
        dalmemexIdLayout.setVisibility(View.VISIBLE);
        // The watcher watches the id as the user types it. The id is checked again on submit.
        dalmemexIdWatcher = new ChaatzIdTextWatcher(this, null);
        dalmemexIdEdit.addTextChangedListener(dalmemexIdWatcher);
      }
    } else {
      // Outside edit-as-new the name is shown in the name row and changed through
      // EditTextDialogActivity. The status row gets an edit icon.
      findViewById(R.id.account_info_name_edit).setVisibility(View.GONE);
      nameEdit =
          (TextView) findViewById(R.id.account_info_name_row).findViewById(R.id.left_text);
      ((ImageView) findViewById(R.id.account_info_status).findViewById(R.id.right_icon))
          .setImageResource(R.drawable.ic_row_edit);
    }

    // With no uuid nothing is filled in, and onResume finishes the activity.
    if (!TextUtils.isEmpty(accountUuid)) {
      setIconImage(
          AccountsUtils.getThumbnail(this, accountUuid),
          AccountsUtils.getProfileName(this, accountUuid));
      setNameText(AccountsUtils.getProfileName(this, accountUuid));
      // The phone number found for the uuid is shown in nameView, and the account type picks the
      // label.
      setAccountType(
          ContactManager.getPhoneNumberByUuid(accountUuid),
          AccountsUtils.getType(this, accountUuid));
      updateProfileStatus();
      updateStatusLabel(accountUuid);
      subtitleView.setText(R.string.account_info_blocked_users);
      Log.d( "AccountInfoActivity", "AccountsUtils.getType( this, mAccountUuid ) = " + AccountsUtils.getType( this, accountUuid ) );
      // Account type 2 outside edit-as-new is a dalmemex account. It keeps the voice row, and its
      // connect row stays visible because isDalmemexAccount is set.
      if ( AccountsUtils.getType( this, accountUuid ) == 2 && ACTION_EDIT_AS_NEW != action ) {
        findViewById(R.id.account_info_phone_status_section).setVisibility(View.GONE);
        isDalmemexAccount = true;
        // Called with displayConnecting true, updateDalmemexConnect always returns 0, so the connect
        // query is always started for this branch. The row shows the connecting text until message
        // 102 arrives.
        if ( updateDalmemexConnect( accountUuid, true ) == 0 ) {
          // The reply arrives as what 102 and is handled in handleMessage.
          QueryDalmemexNumberJidRequest.start(queryPayload, 102, accountUuid);
        }
        nameView.setVisibility(View.GONE);
      } else if ( AccountsUtils.getType( this, accountUuid ) == 3 ) {
        nameView.setVisibility(View.GONE);
        voiceLayout.setVisibility(View.GONE);
        findViewById(R.id.account_info_voice_section).setVisibility(View.GONE);
        Log.d( "AccountInfoActivity", "AccountsUtils.getStatus( this, mAccountUuid ) = " + AccountsUtils.getStatus( this, accountUuid ) );
        if ( AccountsUtils.getStatus( this, accountUuid ) == 3 ||
            AccountsUtils.getStatus( this, accountUuid ) == 4 ) {
          phoneStatusView.setText( R.string.account_info_reactivate_phone );
        } else {
          findViewById(R.id.account_info_phone_status_section).setVisibility(View.GONE);
        }
      } else {
        voiceLayout.setVisibility(View.GONE);
        findViewById(R.id.account_info_voice_section).setVisibility(View.GONE);
        Log.d( "AccountInfoActivity", "PhoneNumber AccountsUtils.getStatus( this, mAccountUuid ) = " + AccountsUtils.getStatus( this, accountUuid ) );
        if ( AccountsUtils.getStatus( this, accountUuid ) == 3 ||
            AccountsUtils.getStatus( this, accountUuid ) == 4 ) {
          phoneStatusView.setText( R.string.account_info_reactivate_phone );
        } else {
          findViewById(R.id.account_info_phone_status_section).setVisibility(View.GONE);
        }
        if (ACTION_EDIT_AS_NEW == action && TextUtils.isEmpty(newName)) {
          String account = MyPhoneUtils.getGmailAccount();
          if (!TextUtils.isEmpty(account)) {
            newName = MyPhoneUtils.getOwnerName(account);
            // Caps the suggested name at 25 characters; a 30-character owner name keeps its first
            // 25.
            if (newName.length() > 25) {
              newName = newName.substring(0, 25);
            }
            if (!TextUtils.isEmpty(newName)) {
              nameEdit.setText(newName);
              ((EditText) nameEdit).setSelection(newName.length());
            }
            if (TextUtils.isEmpty(dalmemexId) && !TextUtils.isEmpty(account)) {
              // derive a default dalmemex id from the gmail account name.
              dalmemexId = account.split("@")[0].replace("-", "_").replace(".", "_").toLowerCase();
              if (dalmemexId.length() > 25) {
                dalmemexId = dalmemexId.substring(0, 25);
              }
              dalmemexIdEdit.setText(dalmemexId);
              dalmemexIdEdit.setSelection(dalmemexId.length());
            }
          }
        }
      }
    }

    // The connect row is meaningful only for dalmemex accounts and is hidden for all others.
    if (!isDalmemexAccount) {
      findViewById(R.id.account_info_dalmemex_connect_a).setVisibility(View.GONE);
    }
  }

  @Override
  public void onRestoreInstanceState(Bundle savedInstanceState) {
    // This runs after onCreate, so these values replace the ones onCreate derived. The views were
    // already filled using the uuid from the intent.
    Log.d( "AccountInfoActivity", "onRestoreInstanceState(", savedInstanceState, ")" );
    super.onRestoreInstanceState(savedInstanceState);
    accountUuid = savedInstanceState.getString("uuid");
    dalmemexNumber = savedInstanceState.getString("dalmemex_number");
    dalmemexId = savedInstanceState.getString("dalmemex_id");
    action = savedInstanceState.getInt("action", ACTION_VIEW);
  }

  @Override
  protected void onResume() {
    super.onResume();
    isResumed = true;

    // Because the payloads are static, another instance's onDestroy may have cleared queryPayload,
    // so both are recreated when missing.
    if (null == queryPayload) {
      queryPayload = new AsyncRequest.Payload();
    }
    if (null == submitPayload) {
      submitPayload = new AsyncRequest.Payload();
    }
    // Async replies are delivered to this activity's handler only while it is resumed.
    submitPayload.handler = handler;
    queryPayload.handler = handler;

    if (TextUtils.isEmpty(accountUuid)) {
      finish();
    }
  }


  @Override
  protected void onPause() {
    super.onPause();
    isResumed = false;
    if (null != submitPayload) {
      submitPayload.handler = null;
    }
    if (null != queryPayload) {
      queryPayload.handler = null;
    }
    // Report events gathered while the screen was active are committed every time it pauses.
    ReportUtils.getInstance().commitChanges();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    Log.d( "AccountInfoActivity", "onSaveInstanceState()" );
    super.onSaveInstanceState(outState);
    outState.putString("uuid", accountUuid);
    outState.putString("dalmemex_number", dalmemexNumber);
    outState.putString("dalmemex_id", dalmemexId);
    outState.putInt("action", action);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Only the query payload is cleared here; the submit payload stays for the next instance.
    queryPayload = null;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    boolean result;
    // A uuid that starts with "*" gets no items of its own in view mode. Any other case inflates
    // the view menu, or the edit-new menu in edit-as-new.
    if (!TextUtils.isEmpty(accountUuid)
        && accountUuid.startsWith("*")
        && ACTION_VIEW == action) {
      menu.clear();
      result = super.onCreateOptionsMenu(menu);
    } else {
      int menuId = R.menu.account_info_view;
      if (ACTION_EDIT_AS_NEW == action) {
        menuId = R.menu.account_info_edit_new;
      }
      getSupportMenuInflater().inflate(menuId, menu);
      MenuItem menuSubmit = menu.findItem(R.id.account_info_menu_center_submit);
      if (null != menuSubmit) {
        View v = menuSubmit.getActionView();
        // The submit item uses a custom action view, so its clicks go through
        // SubmitActionClickListener rather than onOptionsItemSelected.
        v.setOnClickListener(new SubmitActionClickListener(this, menu, menuSubmit));
      }
      result = super.onCreateOptionsMenu(menu);
    }
    return result;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result = false;
    switch (item.getItemId()) {
      case R.id.options_menu_clear_icon:
        // Asks for confirmation first; the positive button is handled by RemoveIconClickListener.
        showDialog(dialogRemoveIconId);
        result = true;
        break;

      // Routed through onBackPressed, so home is also ignored in edit-as-new.
      case android.R.id.home:
      case R.id.action_bar_home:
        onBackPressed();
        result = true;
        break;

      case R.id.account_info_menu_center_submit:
      case R.id.actionbar_submit:
        if (ACTION_EDIT_AS_NEW == action) {
          DalmemexSessionManager.DalmemexSession session = DalmemexSessionManager.getInstance()
              .getDalmemexSession();
          if (null != session) {
            // Without a dalmemex id, the id is created first and submit stops here. The profile is
            // submitted when message msgSaveDalmemexId is handled.
            if (TextUtils.isEmpty(session.getDalmemexId())) {
              // create the dalmemex id first, the profile is submitted once it exists.
              String typedId = dalmemexIdEdit.getText().toString().trim();
              if (!TextUtils.isEmpty(typedId)) {
                dalmemexId = TextFilterUtils.stringFilter(typedId);
                if (dalmemexId.length() < getResources().getInteger(R.integer.account_info_dalmemex_id_min_length)
                    || dalmemexId.length() > getResources().getInteger(R.integer.account_info_dalmemex_id_max_length)) {
                  Toast.makeText(getApplicationContext(), getString(R.string.account_info_dalmemex_id_invalid),
                      Toast.LENGTH_SHORT).show();
                  return true;
                }
                // Asynchronous: this only asks the session manager to create the id, and the name
                // submit waits for the msgSaveDalmemexId step.
                createProfileNameDalmemexId();

              } else {
                Toast.makeText(getApplicationContext(), getString(R.string.account_info_dalmemex_id_invalid),
                    Toast.LENGTH_SHORT).show();
              }
              result = true;
              break;
            }
            // The session already has an id, so the name is submitted directly. The same steps
            // appear in handleMessage for msgSaveDalmemexId.
            ViewUtils.hideKeyboard((EditText) nameEdit);
            String name = nameEdit.getText().toString().trim();
            if (!name.isEmpty()) {
              newName = name;
              hasNewName = true;
              setNameText(newName);
              Log.d("AccountInfoActivity", "mAccountUuid : ", accountUuid);
              // A new profile is given the default status text before the submit, so that
              // uploadProfileChanges sends it with the name.
              AccountsUtils.setProfileStatus(this, accountUuid, getString(R.string.account_info_default_status));
              showDialog(dialogProgressId);
              // Passes true as isFinish, so a successful submit can end the screen. A failure
              // shows only the error toast.
              uploadProfileChanges(true);
              Helper.getBlockList(this, accountUuid, BlockingUtils.Action.None);
            } else {
              showDialog(dialogEmptyNameId);
            }
            result = true;
            break;
          }
        }
        // Reached in view mode, or in edit-as-new when there is no session. The uuid goes back to
        // the caller as an OK result.
        Intent intent = new Intent();
        intent.putExtra("uuid", accountUuid);
        setResult(RESULT_OK, intent);
        finish();
        result = true;
        break;
    }
    return result;
  }

  public void onClick(View v) {
    Log.d("AccountInfoActivity", "onClick(", v.getId(), ")");
    switch (v.getId()) {
      // Every row except phone status first requires AccountsUtils.isEnabledAccount. A disabled
      // account gets a toast instead.
      case R.id.account_info_icon:
        if (AccountsUtils.isEnabledAccount(this, accountUuid)) {
          Log.i("AccountInfoActivity", "mAccountUuid = " + accountUuid);
          doSelectIcon(hasIcon, null, accountUuid);
        } else {
          Toast.makeText(this, R.string.account_info_icon_disabled, Toast.LENGTH_SHORT).show();
        }
        break;
      case R.id.account_info_name_row:
        if (AccountsUtils.isEnabledAccount(this, accountUuid)) {
          String message = nameEdit.getText().toString();
          Intent intent = new Intent(this, EditTextDialogActivity.class);
          intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
          intent.putExtra("action", EditTextDialogActivity.ACTION_EDIT_ACCOUNT_NAME);
          intent.putExtra("message", message);
          // The edited name comes back in onActivityResult under request code 1003.
          startActivityForResult(intent, 1003);
        } else {
          Toast.makeText(this, R.string.account_info_account_disabled, Toast.LENGTH_SHORT).show();
        }
        break;
      case R.id.account_info_status:
        if (AccountsUtils.isEnabledAccount(this, accountUuid)) {
          Intent intent = new Intent(this, AccountStatusActivity.class);
          intent.putExtra("uuid", accountUuid);
          // The new status text comes back in onActivityResult under request code 103.
          startActivityForResult(intent, 103);
        } else {
          Toast.makeText(this, R.string.account_info_account_disabled, Toast.LENGTH_SHORT).show();
        }
        break;
      case R.id.account_info_dalmemex_connect:
        // The connect dialog is offered for an enabled account that has an owner, or for any
        // account in status 5. An enabled account without an owner and a disabled account each
        // get their own toast.
        if ( (AccountsUtils.isEnabledAccount(this, accountUuid) && AccountsUtils.getOwnerUuid(this, accountUuid) != null) ||
            5 == AccountsUtils.getStatus( this, accountUuid ) ) {
          showDialog( dialogConnectId );
        } else if ( AccountsUtils.isEnabledAccount(this, accountUuid) && AccountsUtils.getOwnerUuid(this, accountUuid) == null ) {
          Toast.makeText(this, R.string.account_info_delete_not_allowed, Toast.LENGTH_SHORT).show();
        } else {
          Toast.makeText(this, R.string.account_info_account_disabled, Toast.LENGTH_SHORT).show();
        }
        break;
      case R.id.account_info_subtitle:
        if (AccountsUtils.isEnabledAccount(this, accountUuid)) {
          Intent intent = new Intent(this, BlockingActivity.class);
          intent.putExtra("uuid", accountUuid);
          startActivity(intent);
        } else {
          Toast.makeText(this, R.string.account_info_account_disabled, Toast.LENGTH_SHORT).show();
        }
        break;
      case R.id.account_info_voice:
        if (AccountsUtils.isEnabledAccount(this, accountUuid)) {
          Intent voiceIntent = new Intent(this, VoiceActivity.class);
          voiceIntent.putExtra("uuid", accountUuid);
          startActivity(voiceIntent);
        } else {
          Toast.makeText(this, R.string.account_info_account_disabled, Toast.LENGTH_SHORT)
              .show();
        }
        break;
      case R.id.account_info_phone_status: {
        if ( AccountsUtils.getStatus( this, accountUuid ) == 3 ||
            AccountsUtils.getStatus( this, accountUuid ) == 4 ) {
          // A national number equal to the text "null" sends the user to the login page instead of
          // the reactivation screen.
          String loginPhone = AccountsUtils.getNationalNumber(this, accountUuid);
          if ( !"null".equals( loginPhone ) ) {
            NavigationUtils.startAddPhoneNumberActivityReactivate(this, loginPhone);
          } else {
            NavigationUtils.startLoginPageActivity(this, LoginPageActivity.ACTION_NONE);
          }
        }
      }
        break;
      default:
        break;
    }
  }

  /**
   * A stored bitmap is shown as is. Without one, a name whose first character is not an emoji is
   * drawn as a text drawable, and anything else gets the default image. hasIcon is true only for
   * the stored bitmap.
   */
  private void setIconImage(Bitmap iconImage, String accountName) {
    if (iconImage != null) {
      iconView.setImageBitmap(iconImage);
      hasIcon = true;
    } else {
      if (!TextUtils.isEmpty(accountName)
          && EmojiUtils.isNotEmojiCharacter(accountName.charAt(0))) {
        Drawable iconDrawable =
            ProfileManager.drawTextToDrawable(this, accountName, accountUuid, false);
        iconView.setImageDrawable(iconDrawable);
      } else {
        iconView.setImageResource(R.drawable.ic_default_account);
      }
      hasIcon = false;
    }
  }

  private void setNameText(String name) {
    if (!TextUtils.isEmpty(name)) {
      ViewUtils.setEmojiText(nameEdit, name, false);
    } else {
      nameEdit.setText(null);
    }
  }

  /**
   * Type codes: 0 is a phone number, 2 is a dalmemex number, 3 is Facebook, and any other code is
   * labelled as other.
   */
  private void setAccountType(String accountName, int typeId) {
    nameView.setText(accountName);
    if (typeId == 0) {
      typeView.setText(R.string.account_type_phone_number);
    } else if ( 2 == typeId ) {
      typeView.setText( R.string.account_type_dalmemex_number );
    } else if ( 3 == typeId ) {
      typeView.setText( R.string.account_type_facebook );
    } else {
      typeView.setText(R.string.account_type_other);
    }
  }

  /**
   * A status outside -1 to 5 leaves the label as it was. Statuses 3 and 4 share the expired label.
   */
  private void updateStatusLabel(String accountUuid) {
    if (null != statusView) {
      switch (AccountsUtils.getStatus(this, accountUuid)) {
        case -1:
          statusView.setText(R.string.account_status_error);
          break;
        case 0:
          statusView.setText(R.string.account_status_disabled);
          break;
        case 1:
          statusView.setText(R.string.account_status_enabled);
          break;
        case 2:
          statusView.setText(R.string.account_status_new);
          break;
        case 3:
        case 4:
          statusView.setText(R.string.account_status_expired);
          break;
        case 5:
          statusView.setText(R.string.account_status_transferred);
          break;
      }
    }
  }

  private void updateProfileStatus() {
    String status = AccountsUtils.getProfileStatus(this, accountUuid);
    ViewUtils.setEmojiText(statusMessageView, status, false);
  }

  /**
   * Returns 0 when displayConnecting is true or the stored value is unknown, -1 when the row is
   * hidden, and 1 or 2 for off and on. The stored state is read for the field accountUuid; the
   * parameter is used only in the log line.
   */
  private int updateDalmemexConnect(String accountUuid, boolean displayConnecting) {
    int connect = 0;
    Log.d("AccountInfoActivity", "setDalmemexConnect( ", accountUuid, " )");
    View connectLayout = findViewById(R.id.account_info_dalmemex_connect_a);
    if (displayConnecting) {
      connectLayout.setVisibility(View.VISIBLE);
      connectView.setText(R.string.please_wait_message);
    } else {
      switch (AccountsUtils.getDalmemexConnect(this, this.accountUuid)) {
        case -1:
          connectLayout.setVisibility(View.GONE);
          connect = -1;
          break;
        case 1:
          connectLayout.setVisibility(View.VISIBLE);
          connectView.setText(R.string.dalmemex_connect_off);
          connect = 1;
          break;
        case 2:
          connectLayout.setVisibility(View.VISIBLE);
          connectView.setText(R.string.dalmemex_connect_on);
          connect = 2;
          break;
        default:
          connectLayout.setVisibility(View.VISIBLE);
          connectView.setText(R.string.please_wait_message);
          break;
      }
    }
    return connect;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    switch (requestCode) {
      case 103:
        if (RESULT_OK == resultCode) {
          // The new status is stored first, so the submit below sends it along with the stored
          // name, icon URLs and voice URL. isFinish is false, so the screen stays open.
          AccountsUtils.setProfileStatus(this, accountUuid, data.getStringExtra("message"));
          updateProfileStatus();
          showDialog(dialogProgressId);
          submitProfile(AccountsUtils.getProfileName(this, accountUuid),
              AccountsUtils.getProfileStatus(this, accountUuid),
              AccountsUtils.getProfilePicURL(this, accountUuid),
              AccountsUtils.getProfilePicPreviewURL(this, accountUuid),
              ProfilesUtils.getVoiceUrl(this, accountUuid),
              false);
        }
        break;
      case 1003:
        // Only a non-empty name that differs from the stored one starts an upload. Returning the
        // same name does nothing.
        if (RESULT_OK == resultCode) {
          String name = data.getStringExtra("message");
          String oldName = AccountsUtils.getProfileName(this, accountUuid);
          if (!TextUtils.isEmpty(name)) {
            if (!name.equals(oldName)) {
              hasNewName = true;
              newName = name;
              setNameText(newName);
              uploadProfileChanges(false);
            }
          }
        }
        break;
    }
  }

  @Override
  protected Dialog onCreateDialog(int id, Bundle args) {
    Log.d("AccountInfoActivity", "onCreateDialog(", id, ")");
    Dialog dialog = null;
    switch (id) {
      case dialogProgressId:
        // Not cancelable, so it stays up until the reply handlers or uploadProfileChanges dismiss
        // it.
        ProgressDialog progressDialog = new ProgressDialog(AccountInfoActivityNew.this);
        dialog = progressDialog;
        progressDialog.setCancelable(false);
        break;
      case dialogRemoveIconId:
        int messageId = R.string.account_info_remove_icon_message;
        // A uuid starting with "*" gets the dalmemex-number variant of the removal message.
        if (accountUuid.startsWith("*")) {
          messageId = R.string.account_info_remove_icon_dalmemex_number;
        }

        dialog =
            new AlertDialog.Builder(this).setIcon(R.drawable.ic_dialog_alert_app)
                .setTitle(R.string.account_info_remove_icon_title).setMessage(messageId)
                .setPositiveButton(R.string.dialog_button_yes, new RemoveIconClickListener(this))
                .setNegativeButton(R.string.dialog_button_cancel, null)
                .create();
        break;
      case dialogEmptyNameId:
        dialog = new AlertDialog.Builder(this).setIcon(R.drawable.ic_dialog_alert_app).
            setMessage(R.string.account_info_name_empty).
            setNegativeButton(R.string.dialog_button_ok, null).
            create();
        break;
      case dialogNoPermissionId:
        dialog = new AlertDialog.Builder(this).setIcon(R.drawable.ic_dialog_alert_app).
            setMessage(R.string.account_info_no_permission).
            setNegativeButton(R.string.dialog_button_ok, null).
            create();
        break;
      case dialogErrorId:
        dialog = new AlertDialog.Builder(this).setIcon(R.drawable.ic_dialog_alert_app).
            setTitle(R.string.account_info_error_title).
            setMessage(R.string.account_info_error_message).
            setPositiveButton(R.string.dialog_button_ok, null).
            create();
        break;
      case dialogInfoId:
        dialog = new AlertDialog.Builder(this).setIcon(R.drawable.ic_dialog_alert_app).
            setMessage(R.string.account_info_notice).
            setNegativeButton(R.string.dialog_button_ok, null).
            create();
        break;
      case dialogConnectId: {
        // Both buttons choose a connect value. The listeners get this activity and go through the
        // static accessors.
        dialog = new AlertDialog.Builder(this)
            .setTitle(R.string.account_type_dalmemex_number)
            .setMessage(R.string.account_info_dalmemex_connect_message)
            .setPositiveButton(R.string.dalmemex_connect_on, new ConnectDialogPositiveListener(this))
            .setNegativeButton(R.string.dalmemex_connect_off, new ConnectDialogNegativeListener(this)).create();
      }
        break;
      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }

  @Override
  @Deprecated
  protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
    Log.d("AccountInfoActivity", "onPrepareDialog(", id, ")");
    super.onPrepareDialog(id, dialog, args);
    CharSequence message = null;
    switch (id) {
      // showDialog without a bundle leaves args null, so the progress dialog shows the default
      // please-wait text.
      case dialogProgressId:
        message = null;
        if (null != args) {
          message = args.getCharSequence("message");
        }
        if (TextUtils.isEmpty(message)) {
          message = getText(R.string.please_wait_message);
        }
        ((ProgressDialog) dialog).setMessage(message);
        break;
    }
  }

  @Override
  public void onBackPressed() {
    // Back is ignored in edit-as-new, which leaves the submit action as the only way to end that
    // flow.
    if (ACTION_EDIT_AS_NEW != action) {
      super.onBackPressed();
    }
  }

  /**
   * True when at least one activity on the device resolves an intent with the given action.
   */
  public boolean isIntentAvailable(Context context, String action) {
    final PackageManager packageManager = context.getPackageManager();
    final Intent intent = new Intent(action);
    List<ResolveInfo> list =
        packageManager.queryIntentActivities(intent, PackageManager.GET_ACTIVITIES);
    return list.size() > 0;
  }

  @Override
  public void doRemoveIcon() {
    // Removal proceeds only when a stored thumbnail exists. The null URLs mark the removal for
    // saveProfileChanges.
    Bitmap iconBitmap = AccountsUtils.getThumbnail(this, accountUuid);
    if (iconBitmap != null) {
      hasNewIcon = true;
      previewUrl = null;
      iconUrl = null;
      uploadProfileChanges(false);
    } else {
      Toast.makeText(this, getString(R.string.account_info_no_icon_to_remove), Toast.LENGTH_SHORT).show();
    }
  }

  @Override
  public void onSelectIconCompleted(String iconImagePath) {
    tryDismissDialog(dialogProgressId);
    // Builds a large and a small rounded bitmap from the picked file. The small one is shown at
    // once, before any upload.
    largeIconBitmap = ImageUtil.createRoundRectBitmap(iconImagePath, 640, 64);
    smallIconBitmap = ImageUtil.createRoundRectBitmap(iconImagePath, 160, 16);
    iconView.setImageBitmap(smallIconBitmap);
    hasIcon = true;
    ByteArrayOutputStream outLarge = new ByteArrayOutputStream();
    ByteArrayOutputStream outSmall = new ByteArrayOutputStream();

    largeIconBitmap.compress(Bitmap.CompressFormat.JPEG, 70, outLarge);
    smallIconBitmap.compress(Bitmap.CompressFormat.JPEG, 70, outSmall);

    // Upload copies go into an "Upload/" subfolder of the profile picture cache, with a no-media
    // marker.
    String cacheDir = ProfileMediaUtils.getProfilePicCacheDir() + "Upload/";
    new File(cacheDir).mkdirs();
    FileUtils.createNoMedia(cacheDir);

    // "*" is replaced by "CN" in the file names; a uuid "*42" gives "CN42.jpg" and
    // "CN42_icon.jpg".
    String photoFileName = (accountUuid + ".jpg").replace("*", "CN");
    String iconFileName = (accountUuid + "_icon.jpg").replace("*", "CN");
    photoFile = new File(cacheDir, photoFileName);
    iconFile = new File(cacheDir, iconFileName);

    FileOutputStream fileOut = null;

    byte[] resultBytesIcon = outLarge.toByteArray();
    try {
      // iconFile receives the large bitmap and photoFile the small one. A failed write here
      // restores the stored icon and stops before the upload chain starts.
      fileOut = new FileOutputStream(iconFile);
      fileOut.write(resultBytesIcon);
      fileOut.flush();
    } catch (IOException ex) {
      ex.printStackTrace();
      restoreStoredIcon();
      return;
    } finally {
      if (null != fileOut) {
        try {
          fileOut.close();
        } catch (IOException ex) {
          ex.printStackTrace();
        }
      }
    }

    byte[] resultBytes = outSmall.toByteArray();

    try {
      // The progress dialog is shown only once both files are written. The reply for photoFile
      // arrives as 1011, and handleMessage then uploads iconFile as 1012 and submits the profile.
      fileOut = new FileOutputStream(photoFile);
      fileOut.write(resultBytes);
      fileOut.flush();
      showDialog(dialogProgressId);
      SubmitFileRequest.start(this, handler, 1011, photoFile);
    } catch (IOException ex) {
      ex.printStackTrace();
      restoreStoredIcon();
    } finally {
      if (null != fileOut) {
        try {
          fileOut.close();
        } catch (IOException ex) {
          ex.printStackTrace();
        }
      }
    }
  }

  @Override
  public void SubmitThumbnailRequest(String iconId) {
    Log.d("AccountInfoActivity", "SubmitThumbnailRequest url = " + iconId);
    if (!TextUtils.isEmpty(iconId)) {
      AccountsUtils.setProfilePicURLs(this, accountUuid, iconId, iconId, System.currentTimeMillis());
      hasNewIcon = true;
      previewUrl = iconId;
      iconUrl = iconId;
      BitmapFactory.Options options = new BitmapFactory.Options();
      options.inPreferredConfig = Bitmap.Config.ARGB_8888;
      smallIconBitmap = BitmapFactory.decodeResource(this.getResources(),
          DalmemexIconUtils.getPreloadIconResId(iconId), options);
      uploadProfileChanges(false);
    }
  }

  /**
   * Any open progress dialog is dismissed first and shown again only when a submit follows, so a
   * call with no pending change leaves no dialog on screen.
   */
  private void uploadProfileChanges(boolean isFinish) {
    Log.d("AccountInfoActivity", "updateToServer");
    Log.d("AccountInfoActivity", "mHasNewName : ", hasNewName, " mHasNewIcon : ", hasNewIcon);
    tryDismissDialog(dialogProgressId);
    if (hasNewName || hasNewIcon) {
      Log.d("AccountInfoActivity", "mHasNewName : ", hasNewName, " mHasNewIcon : ", hasNewIcon,
          " mAccountUuid : ", accountUuid, "status : ",
          AccountsUtils.getProfileStatus(this, accountUuid));
      showDialog(dialogProgressId);
      // Pending values win over stored ones. With only a new name, for example, the stored icon
      // URLs are sent unchanged.
      String name =
          hasNewName ? newName : AccountsUtils.getProfileName(this, accountUuid);
      String url =
          hasNewIcon ? previewUrl : AccountsUtils
              .getProfilePicPreviewURL(this, accountUuid);
      String icon =
          hasNewIcon ? iconUrl : AccountsUtils.getProfilePicURL(this, accountUuid);
      String voiceUrl = ProfilesUtils.getVoiceUrl(this, accountUuid);
      Log.d("AccountInfoActivity", "mAccountUuid : " + accountUuid + " url = " + url
          + " iconUrl = " + icon);
      submitProfile(
          name,
          AccountsUtils.getProfileStatus(this, accountUuid),
          icon,
          url,
          voiceUrl,
          isFinish);
    }
  }

  /**
   * An enabled account, or any account in edit-as-new, is submitted with reply code 100. Anything
   * else gets the error toast without a request.
   */
  private void submitProfile(String displayName, String statusText, String iconUrl,
                             String iconPreviewUrl, String voiceUrl, boolean isFinish) {
    if (AccountsUtils.isEnabledAccount(this, accountUuid)) {
      submitPayload.handler = handler;
      Log.d("AccountInfoActivity", "updateToServer name : ", hasNewName, " mHasNewIcon : ",
          hasNewIcon, "status : ", statusText);
      SubmitProfileRequest.start(this, submitPayload, 100,
          accountUuid, displayName, statusText, iconUrl, iconPreviewUrl, voiceUrl, isFinish);
    } else if (ACTION_EDIT_AS_NEW == action) {
      submitPayload.handler = handler;
      Log.d("AccountInfoActivity", "updateToServer name : ", hasNewName, " mHasNewIcon : ",
          hasNewIcon, "status : ", statusText);
      SubmitProfileRequest.start(this, submitPayload, 100,
          accountUuid, displayName, statusText, iconUrl, iconPreviewUrl, voiceUrl, isFinish);
    } else {
      showUpdateError();
    }
  }

  private void saveProfileChanges() {
    // This never finishes the activity. It writes the accepted changes locally and sets the
    // result; the caller decides whether to finish, using exit_on_done.
    if (hasNewName && !TextUtils.isEmpty(newName)) {
      AccountsUtils.setProfileName(this, accountUuid, newName);
    }
    // A non-empty previewUrl stores the new thumbnail and URLs. An empty one, which doRemoveIcon
    // sets up, clears the thumbnail and both URLs. Either way the icon view is redrawn from the
    // store.
    if (hasNewIcon) {
      if (!TextUtils.isEmpty(previewUrl)) {
        Bitmap.CompressFormat format;
        // ARGB_8888 bitmaps are saved as PNG, and any other config as JPEG at quality 70.
        if (Bitmap.Config.ARGB_8888.equals(smallIconBitmap.getConfig())) {
          format = Bitmap.CompressFormat.PNG;
        } else {
          format = Bitmap.CompressFormat.JPEG;
        }
        if (Bitmap.CompressFormat.JPEG == format) {
          AccountsUtils.saveThumbnail(
              this,
              accountUuid,
              ImageUtil.encodeToJpegBytes(smallIconBitmap, 70).toByteArray()
          );
        } else if (Bitmap.CompressFormat.PNG == format) {
          AccountsUtils.saveThumbnail(
              this,
              accountUuid,
              ImageUtil.encodeToPNGBytes(smallIconBitmap, 70).toByteArray()
          );
        }
        AccountsUtils.setProfilePicURLs(this, accountUuid, iconUrl, previewUrl, System.currentTimeMillis());
        setIconImage(AccountsUtils.getThumbnail(this, accountUuid),
            AccountsUtils.getProfileName(this, accountUuid));
      } else {
        AccountsUtils.saveThumbnail(this, accountUuid, null);
        AccountsUtils.setProfilePicURLs(this, accountUuid, null, null, System.currentTimeMillis());
        setIconImage(AccountsUtils.getThumbnail(this, accountUuid),
            AccountsUtils.getProfileName(this, accountUuid));

      }
    }
    tryDismissDialog(dialogProgressId);
    Intent intent = new Intent();
    intent.putExtra("uuid", accountUuid);
    setResult(RESULT_OK, intent);
  }

  /**
   * Shows the stored icon again and tells the user the update failed.
   */
  private void restoreStoredIcon() {
    setIconImage(AccountsUtils.getThumbnail(this, accountUuid),
        AccountsUtils.getProfileName(this, accountUuid));
    Toast.makeText(getBaseContext(),
        getBaseContext().getString(R.string.account_info_update_failed), Toast.LENGTH_LONG)
        .show();
  }

  private void showUpdateError() {
    tryDismissDialog(dialogProgressId);
    Toast.makeText(getBaseContext(),
        getBaseContext().getString(R.string.account_info_update_failed), Toast.LENGTH_LONG)
        .show();
    Log.e("AccountInfoActivity", "Server error. Cannot setProfile.");
  }

  @Override
  public void handleMessage(Message msg) {
    // Replies that arrive while paused are dropped, and their payload is not reset.
    if (!isResumed) {
      return;
    }

    Bundle bundle;
    switch (msg.what) {
      case EVENT_REMOVE_PROFILE_DONE:
        tryDismissDialog(dialogProgressId);
        // Records a removal event of kind 6 with the label "del" before going back to the main
        // screen.
        ReportUtils.getInstance().addEvent(
            6,
            accountUuid,
            "del",
            new Date(System.currentTimeMillis()));
        NavigationUtils.finishAllAndstartMainActivity(this);
        break;
      case 102: {
        // A successful connect query stores the value and calls uploadProfileChanges, which
        // submits only if a name or icon change is pending. The row is refreshed from the store
        // even after a failure.
        if (null != queryPayload) {
          bundle = queryPayload.bundle;
          queryPayload.reset();
          if (null != bundle) {
            if (bundle.getBoolean("success")) {
              int dalmemexConnect = bundle.getInt("dalmemex_connect");
              AccountsUtils.setDalmemexConnect( this, accountUuid, dalmemexConnect );
              uploadProfileChanges(false);
            }
            updateDalmemexConnect( accountUuid, false );
          }
        }
      }
      break;
      case 100:
        // Success saves the changes locally, then leaves the screen when exit_on_done is set. In
        // edit-as-new, a uuid starting with "*" goes to the tab activity instead of just
        // finishing.
        bundle = submitPayload.bundle;
        submitPayload.reset();
        if (null != bundle
            && (bundle.getBoolean("success"))) {
          saveProfileChanges();
          if (bundle.getBoolean("exit_on_done")) {
            if (ACTION_EDIT_AS_NEW == action && accountUuid.startsWith("*")) {
              NavigationUtils.finishAllAndStartTabFragmentActivity(this);
            } else {
              finish();
            }
          }
        } else {
          showUpdateError();
        }
        break;
      case 101: {
        // Reply to a connect change. connectState holds the value that was set through
        // setConnectState and is stored only on success.
        bundle = queryPayload.bundle;
        queryPayload.reset();
        if (null != bundle) {
          if (bundle.getBoolean("success")) {
            AccountsUtils.setDalmemexConnect( this, accountUuid, connectState );
          }
          tryDismissDialog(dialogProgressId);
          updateDalmemexConnect( accountUuid, false );
        }
      }
      break;
      case 1011:
        // A result of 200 brings the small image's URL in obj and chains the large-image upload.
        // Any other result drops the pending icon and shows the stored one again.
        if (msg.arg1 == 200) {
          hasNewIcon = true;
          previewUrl = (String) msg.obj;
          Log.d("AccountInfoActivity", "upload thumbnail url:", previewUrl);
          if (null != iconFile) {
            SubmitFileRequest.start(this, handler, 1012, iconFile);
          } else {
            uploadProfileChanges(false);
          }
        } else {
          hasNewIcon = false;
          restoreStoredIcon();
        }
        break;
      case 1012:
        // Last upload step. A result of 200 brings the large image's URL, and the profile is then
        // submitted with both URLs.
        tryDismissDialog(dialogProgressId);
        if (msg.arg1 == 200) {
          hasNewIcon = true;
          iconUrl = (String) msg.obj;
          Log.d("AccountInfoActivity", "upload icon url:", iconUrl);
          uploadProfileChanges(false);
        } else {
          hasNewIcon = false;
          restoreStoredIcon();
        }
        break;
      case 1010: {
        // Same rule as request 1003: a non-empty name that differs from the stored one, or any
        // name when none is stored, starts an upload.
        String editedValue = (String) msg.obj;
        String oldName = AccountsUtils.getProfileName(this, accountUuid);
        if (!TextUtils.isEmpty(editedValue) && (TextUtils.isEmpty(oldName) ||
            !oldName.equals(editedValue))) {
          hasNewName = true;
          newName = editedValue;
          setNameText(newName);
          uploadProfileChanges(false);
        }
      }
      break;
      case 1014: {
        // Lets other code show any managed dialog by posting its id in arg1.
        showDialog( msg.arg1);
      }
      break;
      case msgSaveDalmemexId: {
        // The session dalmemex id is updated, and the session logged in again, only when both the
        // number and the id are known. The profile submit below runs in any case.
        if ( !TextUtils.isEmpty( dalmemexNumber ) && !TextUtils.isEmpty(dalmemexId)) {
          DalmemexSessionManager.getInstance().updateDalmemexId(dalmemexId, dalmemexNumber);
          DalmemexSessionManager.getInstance().login();
        }
        ViewUtils.hideKeyboard((EditText) nameEdit);
        String name = nameEdit.getText().toString().trim();
        if (!name.isEmpty()) {
          newName = name;
          hasNewName = true;
          setNameText(newName);
          Log.d("AccountInfoActivity", "mAccountUuid : ", accountUuid);
          AccountsUtils.setProfileStatus(this, accountUuid, getString(R.string.account_info_default_status));
          showDialog(dialogProgressId);
          uploadProfileChanges(true);
          Helper.getBlockList(this, accountUuid, BlockingUtils.Action.None);
        } else {
          showDialog(dialogEmptyNameId);
        }
      }
      break;
    }
  }

  protected void createProfileNameDalmemexId() {
    // The result goes to CreateChaatzIdCallback. The name submit then continues in handleMessage
    // under msgSaveDalmemexId.
    DalmemexSessionManager.getInstance().createDalmemexId( dalmemexNumber, dalmemexId, new CreateChaatzIdCallback(this));
  }
}
