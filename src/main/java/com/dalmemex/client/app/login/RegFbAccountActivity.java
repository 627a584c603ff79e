/*
 * Finishes registering a Facebook-linked account: it takes a token, Facebook id, name and picture
 * URL from the launching intent and pre-fills the name, avatar and country from stored account
 * data, the phone operator code, or a saved IP-country preference. Each resume asks the server for
 * an existing dalmemex ID, and submit validates the form and sends a link request. Replies come
 * back as messages to handleMessage, which chains the link reply, an optional ID creation,
 * saveAccount, EVENT_PROFILE_DONE and the profile submission that ends in the success dialog.
 * Picking an avatar writes two rounded JPEGs to a cache folder and uploads the thumbnail, then the
 * icon, storing the returned URLs. Three static payloads carry request results; onResume attaches
 * this activity's handler to them and onPause detaches it.
 */
package com.dalmemex.client.app.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.dalmemex.client.R;
import com.dalmemex.client.app.MyHandler;
import com.dalmemex.client.app.MyHandler.Callback;
import com.dalmemex.client.app.ProfileIconActivity;
import com.dalmemex.client.app.account.phonenumber.CountryCodeActivity;
import com.dalmemex.client.controller.DalmemexSessionManager;
import com.dalmemex.client.controller.DalmemexSessionManager.DalmemexSession;
import com.dalmemex.client.controller.ProfileManager;
import com.dalmemex.client.widget.LimitedEditText;
import com.dalmemex.client.widget.ViewUtils;
import com.dalmemex.provider.util.AccountsUtils;
import com.dalmemex.provider.util.ProfileMediaUtils;
import com.dalmemex.request.AsyncRequest;
import com.dalmemex.request.GetDalmemexIdRequest;
import com.dalmemex.request.SubmitFileRequest;
import com.dalmemex.request.SubmitLinkRequest;
import com.dalmemex.request.SubmitProfileRequest;
import com.dalmemex.util.DalmemexIconUtils;
import com.dalmemex.util.CountryUtils;
import com.dalmemex.util.EmojiUtils;
import com.dalmemex.util.FaceBookUtils;
import com.dalmemex.util.FileUtils;
import com.dalmemex.util.ImageUtil;
import com.dalmemex.util.JsonHelper;
import com.dalmemex.util.Log;
import com.dalmemex.util.MyPhoneUtils;
import com.dalmemex.util.NavigationUtils;
import com.dalmemex.util.TextFilterUtils;
import com.facebook.FacebookSdk;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONObject;

import unnamed.AvatarDownloadThread;
import unnamed.ChaatzIdCreateCallback;
import unnamed.ChaatzIdTextWatcher;
import unnamed.ProfileSyncThread;
import unnamed.SubmitMenuClickListener;
import unnamed.SuccessDialogClickListener;

public class RegFbAccountActivity extends ProfileIconActivity implements Callback {
	private final static String TAG = "RegFbAccountActivity";
	/**
	 * These values are the message codes that handleMessage switches on, except REQUEST_COUNTRY,
	 * which is the request code for the country picker and comes back in onActivityResult.
	 */
	private final int EVENT_SET_IMAGE_VIEW = 101;
	private final int REQUEST_COUNTRY = 102;
	private final int EVENT_BIND_NEW_JID_COMPLETED = 103;
	private final int EVENT_SUBMIT_PROFILE = 105;
	private final int EVENT_UPLOAD_THUMBNAIL = 106;
	private final int EVENT_UPLOAD_ICON = 107;
	private final int EVENT_SHOW_CREATE_CHAATZID_RESULT_DIALOG = 108;
	private final int EVENT_GET_CHAATZID = 109;	
	private final int EVENT_PROFILE_DONE = 110;
	/**
	 * Ids for showDialog, built in onCreateDialog. EVENT_SHOW_CREATE_CHAATZID_RESULT_DIALOG
	 * carries one of these ids in arg1, so they can also arrive by message.
	 */
	public final int DIALOG_PROGRESS = 1000;
	private final int DIALOG_NO_COUNTRY = 1001;
	private final int DIALOG_SUCCESS = 1002;
	private final int DIALOG_ERROR = 1003;
	private final int DIALOG_EMPTY_NAME = 1004;
	private final int DIALOG_NOTICE = 1015;
	private final int DIALOG_FAILED = 1016;

	/**
	 * The handler is bound to this activity as its Callback, so every request reply and posted
	 * event lands in handleMessage on the main thread.
	 */
	private MyHandler handler = new MyHandler( this );
	/**
	 * Set as soon as submit is pressed. From then on, back and cancel do nothing and onDestroy
	 * leaves the Facebook session open.
	 */
	private boolean submitted;

	/**
	 * These are static so a pending request's result outlives a recreated activity. They are
	 * created lazily in onResume and re-pointed at the current handler there.
	 */
	private static AsyncRequest.Payload linkPayload = null;
	private static AsyncRequest.Payload profilePayload = null;
	private static AsyncRequest.Payload dalmemexIdPayload = null;
	
	private TextView countryView;
	private ImageView avatarView;
	private TextView  infoView;
	private TextView headlineView;
	private TextView noteView;
	private TextView nameInput;
	private EditText dalmemexIdInput;
	private LinearLayout dalmemexIdContainer;

	/**
	 * facebookId comes from the intent's "uuid" extra. accountUuid is that id with an "fb" prefix,
	 * and "*" + accountUuid is the key used for local account lookups and the ID request.
	 */
	private String token = "";
	private String facebookId = "";
	private String accountUuid = "";
	private String accountName = "";
	private String countryName = "";
	private String thumbnailUrl = "";
	private String iconUrl = "";
	private String previewUrl = "";
	/**
	 * -1 means no country is chosen. An empty countryName blocks submit with DIALOG_NO_COUNTRY.
	 */
	private int countryIndex = -1;
	/**
	 * dalmemexNumber is filled from the server's "dalmemex_number" (ID lookup) or "cid" (link
	 * reply). An ID can be created only when it is non-empty.
	 */
	private String dalmemexNumber = "";
	private String dalmemexId = "";
	/**
	 * True once the ID lookup returned an ID. Submit then keeps that ID and ignores the hidden
	 * input field.
	 */
	private boolean dalmemexIdAssigned = false;
	
	/**
	 * The bitmaps are set by onSelectIconCompleted or through the static setter. The files are
	 * null until an icon is picked, and iconFile goes back to null if writing it fails.
	 */
	private Bitmap iconBitmap;
	private Bitmap thumbnailBitmap;
	private File iconFile;
	private File thumbnailFile;

	/**
	 * Fixed for this screen and exposed to helpers through getAccountType.
	 */
	private String accountType = "facebook";

	/**
	 * Created only when the dalmemex ID field is shown in onCreate.
	 */
	private ChaatzIdTextWatcher dalmemexIdWatcher;

	// Accessors used by the helper classes of this activity
	public static Bitmap getThumbnailBitmap( RegFbAccountActivity activity ) {
		return activity.thumbnailBitmap;
	}

	/**
	 * Returns the bitmap it stored so a caller can use the value in the same expression.
	 */
	public static Bitmap setThumbnailBitmap( RegFbAccountActivity activity, Bitmap bitmap ) {
		activity.thumbnailBitmap = bitmap;
		return bitmap;
	}

	public static void dismissDialogOf( RegFbAccountActivity activity, int id ) {
		activity.tryDismissDialog( id );
	}

	public static MyHandler getHandler( RegFbAccountActivity activity ) {
		return activity.handler;
	}

	public static String getAccountUuid( RegFbAccountActivity activity ) {
		return activity.accountUuid;
	}

	public static String getDalmemexNumber( RegFbAccountActivity activity ) {
		return activity.dalmemexNumber;
	}

	public static String getAccountType( RegFbAccountActivity activity ) {
		return activity.accountType;
	}

	public static EditText getDalmemexIdInput( RegFbAccountActivity activity ) {
		return activity.dalmemexIdInput;
	}

	public static String getDalmemexId( RegFbAccountActivity activity ) {
		return activity.dalmemexId;
	}

	/**
	 * Lets a helper run the private final save step, which ends by posting EVENT_PROFILE_DONE.
	 */
	public static void callSaveAccount( RegFbAccountActivity activity ) {
		activity.saveAccount();
	}
	
	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		// The Facebook SDK is initialized before any Facebook call made later in the activity,
		// such as closing its session.
		FacebookSdk.sdkInitialize(getApplicationContext());
		Intent intent = getIntent();

		if ( intent != null ) {
			// Example: a "uuid" extra of "123" gives facebookId "123" and accountUuid "fb123". If
			// the extra is empty, accountUuid stays empty and onResume finishes the activity.
			token = intent.getStringExtra( "token" );
			facebookId = intent.getStringExtra( "uuid" );
			accountName = intent.getStringExtra( "NAME" );
			thumbnailUrl = intent.getStringExtra( "THUMBNAIL" );
			if (! facebookId.isEmpty())
				accountUuid = "fb" + facebookId;
		}
		setContentView( R.layout.activity_reg_account);
		countryView = ( TextView ) findViewById( R.id.reg_form_country );
		avatarView = ( ImageView ) findViewById( R.id.profile_icon );
		infoView = ( TextView ) findViewById( R.id.info );
		headlineView = ( TextView ) findViewById( R.id.headline );
		noteView = ( TextView ) findViewById( R.id.note );
		nameInput = ( LimitedEditText ) findViewById( R.id.reg_form_name );
		( ( LimitedEditText ) nameInput ).setMaxLength( getResources().getInteger( R.integer.setting_profile_name_count_max ) );

		dalmemexIdInput = (EditText) findViewById(R.id.reg_form_dalmemexId);
		dalmemexIdContainer = (LinearLayout) findViewById(R.id.reg_dalmemexId_container);
		
		final ActionBar ab = getSupportActionBar();
		ab.setDisplayHomeAsUpEnabled( false );
		ab.setTitle(R.string.add_fb_account);

		// With facebookId "123" this is "*fb123", the same key form that onResume passes to
		// GetDalmemexIdRequest.
		final String id4people = "*fb" + facebookId;

		// A positive row id means the account is already stored locally, so its saved picture
		// URLs, name and country win over the intent data.
		if (AccountsUtils.getId(this, id4people) > 0L) {
			previewUrl = AccountsUtils.getProfilePicPreviewURL(this, id4people);
			iconUrl = AccountsUtils.getProfilePicURL(this, id4people);
			// Use these values before update this account
			AvatarDownloadThread downloadThread = new AvatarDownloadThread(this, previewUrl);
			downloadThread.start();

			accountName = AccountsUtils.getProfileName(this, id4people);
			countryName = AccountsUtils.getAccountCountry(this, id4people);
			countryIndex = CountryUtils.getIndexByIsoName( CountryUtils.getIsoNameByCountryName( countryName ) );
			countryView.setText( countryName );
		} else {
			// Use the preloaded fb profile
			if ( !thumbnailUrl.isEmpty() ) {
				// The same base picture URL is requested at 640 and 160 pixels, matching the icon
				// and thumbnail sizes built in onSelectIconCompleted. Only the small one is
				// downloaded here.
				iconUrl = thumbnailUrl + "?width=640&height=640";
				previewUrl = thumbnailUrl + "?width=160&height=160";
				AvatarDownloadThread downloadThread = new AvatarDownloadThread(this, previewUrl);
				downloadThread.start();
			} else { // default profile picture
				avatarView.setImageResource( R.drawable.ic_list_no_image_account );
			}
			Log.d(TAG, "MyPhoneUtils.getOpCode( this ) = " + MyPhoneUtils.getOpCode( this ) );
			// An empty operator code (for example, no SIM) switches to the IP-based country that
			// was stored as JSON in the default preferences.
			if ( TextUtils.isEmpty( MyPhoneUtils.getOpCode( this ) ) ) {
				// Trying to use country code based on ip
				final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
				final String ipCountry = prefs.getString("get_country_by_ip", "");
				if (!TextUtils.isEmpty(ipCountry)) {
					final JSONObject ipCountryJson = JsonHelper.stringToJSONObject(ipCountry);
					final String isoCode = JsonHelper.getStringFromJson(ipCountryJson, "country_code"); // ISO country code
					if (!TextUtils.isEmpty(isoCode)) {
						countryIndex = CountryUtils.getIndexByIsoName(isoCode);
						countryName = CountryUtils.getCountryNameByIndex( countryIndex );
						countryView.setText( countryName );
					}
				} else {
					// With no stored IP country, a fixed default index is used. If a stored JSON
					// has no country_code, the country stays unset instead.
					countryIndex = 105;
					countryName = CountryUtils.getCountryNameByIndex( countryIndex );
					countryView.setText( countryName );
				}
			} else {
				// -1 means the operator code maps to no known country. The country then stays
				// empty and the error hint stays visible until the user picks one.
				int index = CountryUtils.getIndexByOpCode( MyPhoneUtils.getOpCode( this ) );

				if ( -1 != index ) {
					countryIndex = index;
					countryName = CountryUtils.getCountryNameByIndex( countryIndex );
					countryView.setText( countryName );
					findViewById( R.id.reg_country_error ).setVisibility( View.GONE );
				}
			}
		}

		// The shared registration layout is adapted for this flow: the info and email lines are
		// hidden and the profile headline and note are shown.
		infoView.setVisibility( View.GONE );
		headlineView.setText( R.string.setting_profile_headline );
		noteView.setText( R.string.setting_profile_note );
		findViewById( R.id.reg_email_info ).setVisibility( View.GONE );
		// This is the name from the intent, or the stored profile name when the account already
		// exists locally.
		nameInput.setText( accountName );

		// Check if the user need chaatzd ID
		final DalmemexSession session = DalmemexSessionManager.getInstance().getDalmemexSession();
		// The dalmemex ID field is shown only when a session exists that has no dalmemex ID yet.
		if ( session != null && TextUtils.isEmpty( session.getDalmemexId() ) ) {
			dalmemexIdContainer.setVisibility(View.VISIBLE);
			dalmemexIdWatcher = new ChaatzIdTextWatcher(this, null);
			dalmemexIdInput.addTextChangedListener(dalmemexIdWatcher);
		}
	}
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		Log.d(TAG, "onRestoreInstanceState(", savedInstanceState, ")");
		// Always call the superclass so it can restore the view hierarchy
		super.onRestoreInstanceState(savedInstanceState);

		// The keys mirror onSaveInstanceState. Here "uuid" holds accountUuid and "id" holds
		// facebookId, unlike the intent, where "uuid" is the Facebook id.
		token = savedInstanceState.getString( "token" );
		facebookId = savedInstanceState.getString( "id" );
		accountUuid = savedInstanceState.getString( "uuid" );
		accountName = savedInstanceState.getString( "NAME" );
		thumbnailUrl = savedInstanceState.getString( "url" );
		previewUrl = savedInstanceState.getString( "THUMBNAIL" );
		countryIndex = savedInstanceState.getInt( "country_index" );
		// Only a real index rebuilds the visible country name. -1 leaves the view as it is.
		if ( 0 <= countryIndex ) {
			countryName = CountryUtils.getCountryNameByIndex( countryIndex );
			countryView.setText( countryName );
		}
		dalmemexNumber = savedInstanceState.getString( "dalmemex_number" );
		dalmemexId = savedInstanceState.getString( "dalmemex_id" );
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Without an account id there is nothing to link, so the screen closes.
		if (TextUtils.isEmpty(accountUuid)) {
			finish();
		}

		// The payloads are created once and then reused, because they are static across instances.
		if ( null == linkPayload )
			linkPayload = new AsyncRequest.Payload();
		if ( null == profilePayload )
			profilePayload = new AsyncRequest.Payload();
		if ( null == dalmemexIdPayload )
			dalmemexIdPayload = new AsyncRequest.Payload();

		// The handler is reattached on each resume because onPause cleared it.
		linkPayload.handler = handler;
		profilePayload.handler = handler;

		if (!TextUtils.isEmpty(accountUuid)) {
			// The ID lookup runs on every resume behind a progress dialog, which
			// EVENT_GET_CHAATZID dismisses.
			showDialog(DIALOG_PROGRESS);

			dalmemexIdPayload.handler = handler;
			GetDalmemexIdRequest.start(dalmemexIdPayload, EVENT_GET_CHAATZID, "*" + accountUuid);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// All three payloads lose their handler reference while the activity is paused.
		if ( null != linkPayload )
			linkPayload.handler = null;
		if ( null != profilePayload )
			profilePayload.handler = null;
		if ( null != dalmemexIdPayload )
			dalmemexIdPayload.handler = null;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		Log.d(TAG, "onSaveInstanceState()");
		super.onSaveInstanceState(outState);
		// Every field that onRestoreInstanceState reads is written here under the same key.
		outState.putString( "token", token );
		outState.putString( "id", facebookId );
		outState.putString( "uuid", accountUuid );
		outState.putString( "NAME", accountName );
		outState.putString( "url", thumbnailUrl );
		outState.putString( "THUMBNAIL", previewUrl );
		outState.putInt( "country_index", countryIndex );
		outState.putString( "dalmemex_number", dalmemexNumber );
		outState.putString( "dalmemex_id", dalmemexId );
	}

	@Override
	protected void onDestroy() {
		// The Facebook session is closed only when the user leaves without submitting, so a
		// submitted link keeps it.
		if (!submitted) {
			FaceBookUtils.closeFaceBookSession();
		}
		super.onDestroy();
	}

	@Override
	protected Dialog onCreateDialog( int id, Bundle args ) {

		Log.d(TAG, "onCreateDialog(", id, ")");
		Dialog dialog = null;
		AlertDialog.Builder builder = null;
		switch ( id ) {
		// The progress dialog cannot be cancelled. Its text is set in onPrepareDialog, so the same
		// instance can show different messages.
		case DIALOG_PROGRESS:
			ProgressDialog progress = new ProgressDialog( this );
			progress.setCancelable( false );
			dialog = progress;
			break;

		case DIALOG_NO_COUNTRY:
			builder = new AlertDialog.Builder( this ).setTitle( R.string.alert ).setMessage( R.string.reg_please_select_country ).setPositiveButton( R.string.ok, null );
			builder.setCancelable( false );
			dialog = builder.create();
			break;

		case DIALOG_SUCCESS:
			builder = new AlertDialog.Builder( this ).setTitle( R.string.registration_successful ).setMessage( R.string.reg_welcome_to ).setPositiveButton( R.string.ok, null );
			builder.setCancelable( false );
			dialog = builder.create();
			break;

		case DIALOG_ERROR:
			builder = new AlertDialog.Builder( this ).setIcon( R.drawable.ic_dialog_alert_app ).setTitle( R.string.reg_login_failed ).setMessage( R.string.com_facebook_internet_permission_error_message ).setNegativeButton( R.string.ok, null );
			dialog = builder.create();
			break;

		case DIALOG_EMPTY_NAME:
			builder = new AlertDialog.Builder( this ).setIcon( R.drawable.ic_dialog_alert_app ).setMessage( R.string.group_name_empty ).setNegativeButton( R.string.ok, null );
			dialog = builder.create();
			break;

		case DIALOG_NOTICE:
			builder = new AlertDialog.Builder( this ).setIcon( R.drawable.ic_dialog_alert_app ).setMessage( R.string.fileNotFound ).setNegativeButton( R.string.ok, null );
			dialog = builder.create();
			break;
		case DIALOG_FAILED:
			builder = new AlertDialog.Builder( this ).setIcon( R.drawable.ic_dialog_alert_app ).setTitle(R.string.registration_failed).setMessage( R.string.registration_failed_message ).setPositiveButton( R.string.ok, null );
			dialog = builder.create();
			break;
		// Ids this switch does not know go to the superclass, which may return null.
		default:
			dialog = super.onCreateDialog( id );
			break;
		}

		return dialog;
	}

	@Override
	@Deprecated
	protected void onPrepareDialog( int id, Dialog dialog, Bundle args ) {
		Log.d(TAG, "onPrepareDialog(", id, ")");
		super.onPrepareDialog( id, dialog, args );
		CharSequence message = null;
		switch ( id ) {
		// A "message" argument overrides the text. showDialog(int) passes null args, so the
		// default please_wait text is used.
		case DIALOG_PROGRESS:
			if ( null != args )
				message = args.getCharSequence( "message" );
			( ( ProgressDialog ) dialog ).setMessage( TextUtils.isEmpty( message ) ? getText( R.string.please_wait ) : message );
			break;

		// The positive button is replaced with a continue button whose listener takes the user
		// onward after registration.
		case DIALOG_SUCCESS:
			( ( AlertDialog ) dialog ).setButton( Dialog.BUTTON_POSITIVE, getText( R.string.RegisterActivity_continue ), new SuccessDialogClickListener( this ) );
			break;

		}

	}

	@Override
	public boolean onCreateOptionsMenu( Menu menu ) {
	    getSupportMenuInflater().inflate(R.menu.submit_menu, menu);
	    MenuItem item = menu.findItem(R.id.menu_submit);
		// Because the submit item uses an action view, taps on it go to SubmitMenuClickListener,
		// not directly to onOptionsItemSelected.
		if(item != null)
	    	item.getActionView().setOnClickListener(new SubmitMenuClickListener(this, menu, item));
		return super.onCreateOptionsMenu( menu );
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item ) {
		boolean handled = false;
		switch ( item.getItemId() ) {
			case R.id.menu_submit:
				// This is set before validation, so even a rejected submit disables back and
				// cancel.
				submitted = true;
				ViewUtils.hideKeyboard((EditText) nameInput);
				if ( TextUtils.isEmpty( countryName ) ) {
					// need to select a country before login
					showDialog(DIALOG_NO_COUNTRY);
					handled = true;
				} else {
					// The name is trimmed first, so a name of only spaces counts as empty and
					// triggers DIALOG_EMPTY_NAME.
					accountName = nameInput.getText().toString().trim();
					if ( accountName.isEmpty() ) {
						showDialog(DIALOG_EMPTY_NAME);
						handled = true;
					} else {
						// The input is read only when the server has not already fixed an ID.
						// Otherwise the ID from the lookup is sent.
						if (!dalmemexIdAssigned) {
							dalmemexId = dalmemexIdInput.getText().toString();
							if (!TextUtils.isEmpty(dalmemexId)) {
								dalmemexId = TextFilterUtils.stringFilter(dalmemexId);
								// After filtering, the length must lie within the resource min and
								// max inclusive. Outside that range a toast shows and the menu
								// event counts as handled with no request.
								if (dalmemexId.length() < getResources().getInteger(R.integer.enter_chaatzid_min) || dalmemexId.length() > getResources().getInteger(R.integer.enter_chaatzid_max)) {
									Toast.makeText(getApplicationContext(), getString(R.string.enter_dalmemex_id), Toast.LENGTH_SHORT).show();
									return true;
								}
							} else {
								Toast.makeText(getApplicationContext(), getString(R.string.enter_dalmemex_id), Toast.LENGTH_SHORT).show();
							}
						}
						// All four values are required; when dalmemexId is empty nothing is sent and
						// the item counts as unhandled.
						if (!TextUtils.isEmpty(countryName) && !TextUtils.isEmpty(accountUuid) && !TextUtils.isEmpty(accountName) && !TextUtils.isEmpty(dalmemexId)) {
							showDialog(DIALOG_PROGRESS);

							// TODO: cancel when the operation times out
							// TODO: cancel if the app goes to background
							linkPayload.handler = handler;
							Log.d(TAG, "mAccountUuid = " + accountUuid + " country = " + countryName );
							// The server takes an ISO code, so the displayed country name is
							// mapped back to it.
							String iso = CountryUtils.getIsoNameByCountryName( countryName );
							Log.d(TAG, "country iso = " + iso );
							// The reply arrives as EVENT_BIND_NEW_JID_COMPLETED and is handled by
							// onBindJidResponse.
							SubmitLinkRequest.start(this, linkPayload, accountUuid, iso, EVENT_BIND_NEW_JID_COMPLETED);
						}
					}
				}
			break;
			// Home and cancel both route through onBackPressed, which ignores the press after
			// submit.
			case android.R.id.home:
			case R.id.menu_cancel:
				onBackPressed();
				handled = true;
			break;
		}
		return handled;
	}

	public void onClick( View v ) {
		Log.d(TAG, "onClick(", v.getId(), ")");
		switch ( v.getId() ) {
		// The superclass icon picker is started. Its result returns through onSelectIconCompleted
		// or SubmitThumbnailRequest.
		case R.id.profile_icon:
			Log.d( TAG, "mAccountUuid = " + accountUuid );
			doSelectIcon( false, null, accountUuid );
			break;

		case R.id.reg_form_country:
			// The picker gets the current index so it can preselect it. Its result returns to
			// onActivityResult under REQUEST_COUNTRY.
			Intent intent = new Intent( this, CountryCodeActivity.class );
			intent.addFlags( Intent.FLAG_ACTIVITY_REORDER_TO_FRONT );
			intent.putExtra( "country_index", countryIndex );
			startActivityForResult( intent, REQUEST_COUNTRY );
			break;
		}
	}

	@Override
	public void onBackPressed() {
		if (!submitted) {
			super.onBackPressed();
		}
	}

	/**
	 * The progress dialog from submit is closed first. A missing payload or bundle is treated the
	 * same as a failed reply.
	 */
	private synchronized void onBindJidResponse() {
		tryDismissDialog(DIALOG_PROGRESS);
		if ( null != linkPayload && null != linkPayload.bundle ) {
			String response = linkPayload.bundle.getString( "response" );
			// The payload is reset right after reading, so a later delivery does not reprocess
			// this reply.
			linkPayload.reset();
			Log.d(TAG, "onBindNewJidCompleted() result = " + response );

			JSONObject responseJson = JsonHelper.stringToJSONObject( response );

			// Only a "resp" of 202 is success. Unparseable JSON or any other code shows
			// DIALOG_ERROR.
			if ( null == responseJson || 202 != JsonHelper.getIntFromJson( responseJson, "resp" ) ) {

				showDialog(DIALOG_ERROR);
			} else {
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences( this );
				// On success the terms flag is stored at once and a ProfileSyncThread starts
				// before any ID handling.
				settings.edit().putBoolean( "t_and_c_accepted", true ).commit();
				new ProfileSyncThread(this).start();

				dalmemexNumber = JsonHelper.getStringFromJson( responseJson, "cid" );
				// The local variable shadows the field. The field is updated only when both the ID
				// and the number are present.
				final String dalmemexId = JsonHelper.getStringFromJson( responseJson, "dalmemex_id" );
				// When the server already returns both values, the session is updated and logged
				// in, and saveAccount continues the chain to profile submission.
				if ( !TextUtils.isEmpty( dalmemexId ) && !TextUtils.isEmpty( dalmemexNumber ) ) {
					this.dalmemexId = dalmemexId;
					DalmemexSessionManager.getInstance().updateDalmemexId(dalmemexId, dalmemexNumber);
					DalmemexSessionManager.getInstance().login();
					saveAccount();
				} else {
					// Check if the user need chaatzd ID
					final DalmemexSession session = DalmemexSessionManager.getInstance().getDalmemexSession();
					// When no ID came back, the typed ID is validated again by the same length
					// rules and created only if a number exists. If the session is null or already
					// has an ID, the method ends here.
					if ( session != null && TextUtils.isEmpty( session.getDalmemexId() ) ) {
						this.dalmemexId = TextFilterUtils.stringFilter( dalmemexIdInput.getText().toString() );
						if ( !TextUtils.isEmpty( this.dalmemexId ) && ( this.dalmemexId.length() >= getResources().getInteger( R.integer.enter_chaatzid_min ) && this.dalmemexId.length() <= getResources().getInteger( R.integer.enter_chaatzid_max ) ) && !TextUtils.isEmpty( this.dalmemexNumber ) ) {
							createProfileNameDalmemexId();
						} else {
							Toast.makeText(getApplicationContext(), getString(R.string.enter_dalmemex_id), Toast.LENGTH_SHORT).show();
						}
					}
				}
			}
		} else {
			showDialog(DIALOG_ERROR);
		}
	}

	private void onSubmitProfileResponse() {
		tryDismissDialog(DIALOG_PROGRESS);
		// The bundle is taken before reset clears the payload. A missing bundle shows the save
		// error, and a false "success" flag shows nothing.
		Bundle bundle = profilePayload.bundle;
		profilePayload.reset();
		if ( null != bundle ) {
			boolean success = bundle.getBoolean( "success" );
			if ( success ) {
				showDialog(DIALOG_SUCCESS);
			}
		} else {
			onProfileSaveError();
		}
	}

	private void onProfileSaveError() {
		// This is called after the progress dialog may already be closed. Dismissing it again is
		// done through tryDismissDialog.
		tryDismissDialog(DIALOG_PROGRESS);
		Toast.makeText( getBaseContext(), getBaseContext().getString( R.string.profile_save_error ), Toast.LENGTH_LONG ).show();
		Log.e( TAG, "Server error. Cannot setProfile." );
	}

	@Override
	public void onSelectIconCompleted( String path ) {
		tryDismissDialog(DIALOG_PROGRESS);
		// we should move the following logic to another thread ?

		iconBitmap = ImageUtil.createRoundRectBitmap( path, 640, 64);

		// The icon is built at 640 and the thumbnail at 160 from the same path, with the second
		// numbers a tenth of the first (64, 16). Only the thumbnail is shown in the avatar view.
		thumbnailBitmap = ImageUtil.createRoundRectBitmap( path, 160, 16);
		avatarView.setImageBitmap( thumbnailBitmap );

		final ByteArrayOutputStream iconBAOS = new ByteArrayOutputStream();
		final ByteArrayOutputStream thumbBAOS = new ByteArrayOutputStream();
		// Both images are encoded as JPEG at quality 70 in memory before anything touches the
		// disk.
		iconBitmap.compress( Bitmap.CompressFormat.JPEG, 70, iconBAOS );
		thumbnailBitmap.compress( Bitmap.CompressFormat.JPEG, 70, thumbBAOS );

		// Files go to an Upload subfolder of the profile picture cache, which is created if
		// needed.
		String rootDir = ProfileMediaUtils.getProfilePicCacheDir() + "Upload/";
		new File( rootDir ).mkdirs();
		FileUtils.createNoMedia( rootDir );

		// Any "*" in the id becomes "CN" in file names. For example, "fb123" gives "fb123.jpg" and
		// "fb123_icon.jpg".
		String fileName = ( accountUuid + ".jpg" ).replace( "*", "CN" );
		String iconName = ( accountUuid + "_icon.jpg" ).replace( "*", "CN" );

		thumbnailFile = new File( rootDir, fileName );
		iconFile = new File( rootDir, iconName );

		FileOutputStream fos = null;
		// The icon is written first. On failure iconFile is set to null, and the thumbnail URL
		// then also serves as the icon URL.
		byte[] bitmapdata = iconBAOS.toByteArray();
		try {
			try {
				fos = new FileOutputStream(iconFile);
				fos.write(bitmapdata);
				fos.flush();
			} catch (IOException e) {
				e.printStackTrace();
				iconFile = null;
			}
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// The same stream variable is reused for the thumbnail. The upload starts only if the
		// write succeeded, and its reply is EVENT_UPLOAD_THUMBNAIL.
		bitmapdata = thumbBAOS.toByteArray();
		try {
			try {
				fos = new FileOutputStream( thumbnailFile );
				fos.write( bitmapdata );
				fos.flush();
				showDialog(DIALOG_PROGRESS);
				SubmitFileRequest.start(this, handler, EVENT_UPLOAD_THUMBNAIL, thumbnailFile);
			} catch( IOException e ) {
				e.printStackTrace();
			}
		} finally {
			if( fos != null ) {
				try {
					fos.close();
				} catch( IOException e ) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public void SubmitThumbnailRequest( String path ) {
		Log.d(TAG, "SubmitThumbnailRequest url = " + path );
		if ( !TextUtils.isEmpty( path ) ) {
			previewUrl = path;
			iconUrl = path;
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			thumbnailBitmap = BitmapFactory.decodeResource( getResources(), DalmemexIconUtils.getPreloadIconResId( path ), options );
		}
	}

	@Override
	public void doRemoveIcon() {
	}

	protected void createProfileNameDalmemexId() {
		// The progress dialog stays up until ChaatzIdCreateCallback reports back, for example
		// through EVENT_SHOW_CREATE_CHAATZID_RESULT_DIALOG.
		showDialog(DIALOG_PROGRESS);
		DalmemexSessionManager.getInstance().createDalmemexId(dalmemexNumber, dalmemexId, new ChaatzIdCreateCallback(this));
	}

	private void saveAccount() {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The default country and calling code are written only when none is stored yet, so an
		// earlier choice is kept.
		if (TextUtils.isEmpty(prefs.getString("default_country", null))) {
			prefs.edit().putString("default_country", CountryUtils.getIsoNameByIndex(countryIndex)).putString(
				"default_ccc", CountryUtils.getCccByIndex(countryIndex)).commit();
		}
		// The account is stored with its token and the trimmed name from submit.
		AccountsUtils.addFacebook(this, accountUuid, token);
		AccountsUtils.setProfileName(this, accountUuid, accountName);
		if (null != thumbnailBitmap) {
			Bitmap.CompressFormat format = null;
			// An ARGB_8888 thumbnail (such as a preset icon) is stored as PNG. Any other config,
			// such as a round-rect photo, is stored as JPEG at 70.
			if (Bitmap.Config.ARGB_8888.equals(thumbnailBitmap.getConfig())) {
				format = Bitmap.CompressFormat.PNG;
			} else {
				format = Bitmap.CompressFormat.JPEG;
			}
			if (Bitmap.CompressFormat.JPEG == format) {
				AccountsUtils.saveThumbnail(this, accountUuid, ImageUtil.encodeToJpegBytes(thumbnailBitmap, 70).toByteArray());
			} else if (Bitmap.CompressFormat.PNG == format) {
				AccountsUtils.saveThumbnail(this, accountUuid, ImageUtil.encodeToPNGBytes(thumbnailBitmap, 70).toByteArray());
			}
		}
		// The URLs are saved with the current time. They are the uploaded URLs if the uploads
		// succeeded, and the Facebook or preset URLs otherwise.
		AccountsUtils.setProfilePicURLs(this, accountUuid, iconUrl, previewUrl, System.currentTimeMillis());
		AccountsUtils.setAccountStatus(getApplicationContext(), accountUuid, 1);
		AccountsUtils.setAccountCountry(this, accountUuid, countryName);
        // Profile submission runs through the handler, so it starts from the main thread after the
        // local save is done.
        handler.sendEmptyMessage( EVENT_PROFILE_DONE );
	}

	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent data ) {
		super.onActivityResult( requestCode, resultCode, data );
		switch ( requestCode ) {
		case REQUEST_COUNTRY:
			if ( Activity.RESULT_OK == resultCode ) {
				// A missing extra gives -1, which leaves the shown name unchanged.
				countryIndex = data.getIntExtra( "result", -1 );
				if ( 0 <= countryIndex ) {
					countryName = CountryUtils.getCountryNameByIndex( countryIndex );
					countryView.setText( countryName );
				}
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void handleMessage(Message msg) {
		switch ( msg.what ) {
		case EVENT_SET_IMAGE_VIEW:
			Log.d(TAG, "EVENT_SET_IMAGE_VIEW");
			// Without a thumbnail, the avatar falls back to a drawable made from the name's text.
			// A first character that is an emoji, or an empty name, gets the default image.
			if ( null != thumbnailBitmap ) {
				avatarView.setImageBitmap( thumbnailBitmap );
			} else {
				Drawable drawable;
				if (!TextUtils.isEmpty(accountName) && EmojiUtils.isNotEmojiCharacter(accountName.charAt(0))) {
					drawable = ProfileManager.drawTextToDrawable( this, accountName, accountUuid, false );
					avatarView.setImageDrawable( drawable );
				} else {
					avatarView.setImageResource( R.drawable.ic_list_no_image_account );
				}
			}
			tryDismissDialog(DIALOG_PROGRESS);
			break;

		case EVENT_BIND_NEW_JID_COMPLETED:
			Log.d(TAG, "EVENT_BIND_NEW_JID_COMPLETED");
			onBindJidResponse();
			break;

		case EVENT_SUBMIT_PROFILE:
			Log.d(TAG, "EVENT_SUBMIT_PROFILE");
			onSubmitProfileResponse();
			break;
		case EVENT_UPLOAD_THUMBNAIL:
			// arg1 200 means the upload worked, and obj holds the URL the server returned.
			if ( msg.arg1 == 200 ) {
				previewUrl = ( String ) msg.obj;
				Log.d(TAG, "upload thumbnail url:", previewUrl);

				// The icon upload is chained after the thumbnail, and the progress dialog stays
				// open until EVENT_UPLOAD_ICON.
				if (null != iconFile) {
					SubmitFileRequest.start(this, handler, EVENT_UPLOAD_ICON, iconFile);
				} else {
					// The icon could not be written, so the thumbnail serves as the icon too.
					iconUrl = previewUrl;
					tryDismissDialog(DIALOG_PROGRESS);
				}
			} else {
				tryDismissDialog(DIALOG_PROGRESS);
				Toast.makeText( getBaseContext(), getBaseContext().getString( R.string.profile_save_error ), Toast.LENGTH_LONG ).show();
			}
			break;
		case EVENT_UPLOAD_ICON:
			tryDismissDialog(DIALOG_PROGRESS);
			if ( msg.arg1 == 200 ) {
				iconUrl = ( String ) msg.obj;
				Log.d(TAG, "upload icon url:", iconUrl);
			} else {
				Toast.makeText( getBaseContext(), getBaseContext().getString( R.string.profile_save_error ), Toast.LENGTH_LONG ).show();
			}
			break;
		// arg1 is a dialog id from this class, chosen by the ID-creation callback.
		case EVENT_SHOW_CREATE_CHAATZID_RESULT_DIALOG:
			Log.d(TAG, "EVENT_SHOW_CREATE_CHAATZID_RESULT_DIALOG msg = " + msg.arg1 );
			tryDismissDialog(DIALOG_PROGRESS);
			showDialog( msg.arg1 );
			break;
		case EVENT_GET_CHAATZID:
			tryDismissDialog(DIALOG_PROGRESS);
			Bundle data;
			int resultCode;
			// If the payload or its bundle is missing, only the progress dialog is closed and the
			// ID field keeps its current visibility.
			if ( null != dalmemexIdPayload && null != dalmemexIdPayload.bundle ) {
				resultCode = dalmemexIdPayload.resultCode;
				// 200 or 202 with a dalmemex_id means the ID is fixed and its input is hidden; 404
				// means no account, so the user types one; any other code aborts to the main
				// screen and closes the Facebook session.
				if ( 200 == resultCode || 202 == resultCode ) {
					data = dalmemexIdPayload.bundle;
					String responseData = data.getString( "response" );
					// The response is copied out before reset clears the payload.
					dalmemexIdPayload.reset();
					Log.d(TAG, "EVENT_GET_CHAATZID obj = " + JsonHelper.stringToJSONObject(responseData));
					String id = JsonHelper.getStringFromJson(JsonHelper.stringToJSONObject(responseData), "dalmemex_id");
					dalmemexNumber = JsonHelper.getStringFromJson(JsonHelper.stringToJSONObject(responseData), "dalmemex_number");
					if (!TextUtils.isEmpty(id)) {
						dalmemexIdAssigned = true;
						dalmemexIdContainer.setVisibility(View.GONE);
						dalmemexId = id;
					} else {
						dalmemexIdContainer.setVisibility(View.VISIBLE);
					}
				} else if (404 == resultCode) {
					// No account exists
					// Let User input dalmemex ID
					dalmemexIdContainer.setVisibility(View.VISIBLE);
				} else {
					showDialog(DIALOG_FAILED);
					NavigationUtils.finishAllAndstartMainActivity(this);
					FaceBookUtils.closeFaceBookSession();
				}
			}
			break;
		case EVENT_PROFILE_DONE:
			// The profile is sent with the current name and picture URLs, with "[]" and false for
			// the remaining values. The reply arrives as EVENT_SUBMIT_PROFILE.
			SubmitProfileRequest.start(this, profilePayload, EVENT_SUBMIT_PROFILE, accountUuid, accountName, "[]", iconUrl, previewUrl, "[]", false);
			break;
		default:
			break;

		}
	}

}
