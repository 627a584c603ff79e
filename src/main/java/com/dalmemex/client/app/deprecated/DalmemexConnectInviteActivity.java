/*
 * Lets the user send a Dalmemex Connect invite, with an editable message, from the local number in
 * the launch extras to the profile in the "result" extra. onCreate reads both extras and fills the
 * views. The send menu item and the invite button run the same check: if the owner uuid for the
 * local number is known, the invite is sent unless a chat with the target already exists;
 * otherwise a query request is started. The query's reply comes back through the static payload
 * and the handler to handleMessage, which repeats the send path if the reply allows it. The
 * payload's handler and the service callback are attached in onResume and detached in onPause.
 */
package com.dalmemex.client.app.deprecated;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import com.dalmemex.client.R;
import com.dalmemex.client.app.MainApplication;
import com.dalmemex.client.app.MyHandler;
import com.dalmemex.client.app.base.BaseActivity;
import com.dalmemex.client.controller.ProfileItem;
import com.dalmemex.client.controller.ProfileManager;
import com.dalmemex.client.controller.ServiceManager;
import com.dalmemex.client.widget.LimitedEditText;
import com.dalmemex.client.widget.ViewUtils;
import com.dalmemex.provider.util.AccountsUtils;
import com.dalmemex.provider.util.ChatsUtils;
import com.dalmemex.provider.util.ProfilesUtils;
import com.dalmemex.request.AsyncRequest.Payload;
import com.dalmemex.request.QueryDalmemexNumberJidRequest;
import com.dalmemex.util.CCBreakdownHelper.DalmemexConnectUuid;
import com.dalmemex.util.Log;
import com.dalmemex.util.Network;

import unnamed.ConnectDisabledOkListener;
import unnamed.ExistingChatOkListener;
import unnamed.InviteMessageWatcher;
import unnamed.InviteServiceCallback;

/**
 * Screen for sending a Dalmemex Connect invite from the local number dalmemexNumber to the profile
 * described by connectData. It also receives the handler message for the query asking whether
 * Dalmemex Connect is enabled.
 */
public class DalmemexConnectInviteActivity extends BaseActivity implements MyHandler.Callback
{
	private String				logTag;

	private TextView			countryView;

	private TextView			nameView;

	private TextView			statusView;

	private TextView			descriptionView;

	private EditText			messageInput;

	private ImageView			thumbnailView;

	private ServiceManager.Callback	serviceCallback;

	private MenuItem			sendMenuItem;

	private String				dalmemexNumber;

	/**
	 * Static, so every instance shares it; onResume points its handler at this screen's handler
	 * and onPause clears it, so a query reply is delivered to whichever screen is resumed.
	 */
	private static Payload		payload	= new Payload();

	private ServiceManager		serviceManager;

	private final MyHandler		handler	= new MyHandler(this);

	private ProfileItem			profile;

	private ProfileManager		profileManager;

	private DalmemexConnectUuid	connectData;


	public DalmemexConnectInviteActivity()
	{
		logTag = DalmemexConnectInviteActivity.class.getSimpleName();
		serviceCallback = new InviteServiceCallback(this);
		// Empty until onCreate copies the "dalmemex_number" extra into it.
		dalmemexNumber = "";
	}


	/**
	 * These static accessors let helper classes such as the text watcher reach private state; they
	 * read the field at call time, so they return whatever onCreate has stored so far.
	 */
	public static EditText getMessageInput(DalmemexConnectInviteActivity activity)
	{
		return activity.messageInput;
	}


	public static MenuItem getSendMenuItem(DalmemexConnectInviteActivity activity)
	{
		return activity.sendMenuItem;
	}


	public static String getDalmemexNumber(DalmemexConnectInviteActivity activity)
	{
		return activity.dalmemexNumber;
	}


	@SuppressLint("DefaultLocale")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_dalmemex_connect_invite);

		ViewStub stub = (ViewStub) findViewById(R.id.viewstub_actionbar);
		stub.setLayoutResource(R.layout.layout_invite_chaatzconnect);
		stub.inflate();

		// receive userData from callbackActivity
		Bundle extras = getIntent().getExtras();
		if (extras != null)
		{
			dalmemexNumber = extras.getString("dalmemex_number");
			connectData = (DalmemexConnectUuid) extras.getSerializable("result");
			MainApplication application = (MainApplication) this.getApplication();
			profileManager = application.getProfileManager();
			// The profile result is checked for null before the thumbnail is set, so a missing
			// profile only leaves the thumbnail unset.
			profile = profileManager.getProfile(connectData.profileUuid);
			Log.d(logTag, "userData : ", connectData);
		}

		serviceManager = MainApplication.getServiceManager(this);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle(R.string.dalmemex_connect_title);
		actionBar.setDisplayHomeAsUpEnabled(true);

		nameView = (TextView) findViewById(R.id.button_introduce_username);
		statusView = (TextView) findViewById(R.id.dalmemex_connect_status_invite_content_textview);
		descriptionView = (TextView) findViewById(R.id.description_invite);
		messageInput = (EditText) findViewById(R.id.message_input_invite);
		// Next, the input declared as EditText is cast to LimitedEditText to cap its length, so
		// the layout must supply that widget type.
		countryView = (TextView) findViewById(R.id.dalmemex_connect_invite_textview_countrycode);
		((LimitedEditText) messageInput).setMaxLength(getResources().getInteger(
				R.integer.dalmemex_connect_invite_message_max_length));

		String defaultMsg = getString(R.string.dalmemex_connect_default_message);
		ViewUtils.setEmojiTextAndHint(messageInput, defaultMsg, false);
		// Selects the span of the default message so the user's first keystrokes replace it rather
		// than append to it.
		messageInput.setSelection(0, defaultMsg.length());

		messageInput.addTextChangedListener(new InviteMessageWatcher(this));
		thumbnailView = (ImageView) findViewById(R.id.introduce_icon);
		// Falls back to the uuid, e.g. a null or empty profileName shows the profile uuid as the
		// name.
		String name = connectData.profileName;
		if (TextUtils.isEmpty(name))
		{
			name = connectData.profileUuid;
		}

		ViewUtils.setEmojiText(nameView, name, false);
		ViewUtils.setEmojiText(statusView, connectData.profileStatus, false);

		// Wraps the country in parentheses, e.g. a profileCountry of X is shown as "(X)".
		countryView.setText("(" + connectData.profileCountry
				+ ")");

		// set profile thumbnail
		if (profile != null)
		{
			profileManager.setThumbnailAndDownload(thumbnailView, profile);
		}

		// The local number fills the description string's format argument.
		descriptionView.setText(getString(R.string.dalmemex_connect_introducing_description,
				dalmemexNumber));

		Button inviteButton = (Button) findViewById(R.id.button_introduct);
		inviteButton.setText(R.string.dalmemex_connect_invite);

	}


	@Override
	protected void onResume()
	{
		super.onResume();
		// Re-attaches the shared payload to this screen's handler so a query started from here can
		// report back.
		payload.handler = handler;

		// With no network only dialog 1102 is shown and the callback is not registered; onPause
		// clears and unregisters in either case.
		if (!Network.isConnected(this))
		{
			showDialog(1102);
		} else
		{
			serviceManager.setActivity(this);
			serviceManager.registerCallback(serviceCallback);
		}
	}


	@Override
	protected void onPause()
	{
		super.onPause();
		// Detaching the handler stops query replies from reaching a paused screen.
		payload.handler = null;
		serviceManager.clearActivity(this);
		serviceManager.unregisterCallback(serviceCallback);

	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		return super.onCreateOptionsMenu(menu);
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem)
	{
		switch (menuItem.getItemId())
		{
			case android.R.id.home:
				onBackPressed();
				break;

			case R.id.action_send:
			{

				// The owner uuid counts as known only when it is non-empty and not the literal
				// string "null"; otherwise the query below runs instead of a send.
				String localUuid = AccountsUtils.getOwnerUuid(this, dalmemexNumber);
				if (!"null".equals(localUuid) && !TextUtils.isEmpty(localUuid))
				{
					String message = messageInput.getText().toString().trim();
					// An empty target uuid or one equal to the local number ends the send path,
					// and the event goes to the superclass without sending.
					String username = connectData.profileUuid;

					// Check if the invite target is myself
					if (TextUtils.isEmpty(username) || dalmemexNumber.equals(username))
					{
						// Error
						return super.onOptionsItemSelected(menuItem);
					}

					// A positive chat id means a chat already exists, e.g. id 7 shows dialog 1001
					// with the target uuid instead of sending the invite.
					long chatId = ChatsUtils.getId(this, dalmemexNumber, username);
					if (chatId > 0)
					{
						Bundle outBundle = new Bundle();
						outBundle.putString("dalmemex_number", username);
						showDialog(1001, outBundle);
					} else
					{
						// Stores the target's display name before sending the request, then closes
						// the screen.
						ProfilesUtils.setProfileName(getBaseContext(), username,
								connectData.profileName);
						serviceManager.mAdapter.sendDalmemexConnectRequest(dalmemexNumber,
								username, message);

						// jump to main page
						finish();
					}
				} else
				{
					// owner uuid unknown: query whether dalmemex connect is enabled
					QueryDalmemexNumberJidRequest.start(payload, 31,
							dalmemexNumber);
				}

			}
				break;
		}
		// Reached after every case, including home and send.
		return super.onOptionsItemSelected(menuItem);
	}


	/**
	 * Repeats the send path of the send menu item for the invite button; the same rules also
	 * appear in handleMessage, so a change to one copy must be made in all three.
	 */
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.back_button_with_title:
				finish();
				break;

			case R.id.button_introduct:
			{
				String localUuid = AccountsUtils.getOwnerUuid(this, dalmemexNumber);

				if (!"null".equals(localUuid) && !TextUtils.isEmpty(localUuid))
				{
					String message = messageInput.getText().toString().trim();
					String username = connectData.profileUuid;

					// Check if the invite target is myself
					if (TextUtils.isEmpty(username) || dalmemexNumber.equals(username))
					{
						// Error
						return;
					}

					long chatId = ChatsUtils.getId(this, dalmemexNumber, username);
					if (chatId > 0)
					{
						Bundle outBundle = new Bundle();
						outBundle.putString("dalmemex_number", username);
						showDialog(1001, outBundle);
					} else
					{
						ProfilesUtils.setProfileName(getBaseContext(), username, connectData.profileName);
						serviceManager.mAdapter.sendDalmemexConnectRequest(dalmemexNumber,
								username, message);

						// jump to main page
						finish();
					}
				} else
				{
					// owner uuid unknown: query whether dalmemex connect is enabled
					QueryDalmemexNumberJidRequest.start(payload, 31,
							dalmemexNumber);
				}
			}
				break;
		}
	}


	@Override
	protected Dialog onCreateDialog(int id, Bundle args)
	{
		Log.d(logTag, "onCreateDialog(", id, ")");
		Dialog dialog = null;
		switch (id)
		{
			// The OK button here is a placeholder; onPrepareDialog replaces its listener on each
			// showing, because the target uuid arrives in the args.
			case 1001:
			{
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.chaatting_is_exist_title)
						.setMessage(R.string.chaatting_is_exist_msg)
						.setPositiveButton(R.string.button_text_ok, null).setCancelable(false)
						.create();
			}
				break;

			// Shown from handleMessage when the query returns 1 for dalmemex_connect; its OK
			// listener gets this activity.
			case 1002:
			{
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.dialog_title_dalmemex_connect)
						.setMessage(R.string.dalmemex_connect_not_allowed)
						.setPositiveButton(
								R.string.button_text_ok,
								new ConnectDisabledOkListener(this))
						.setCancelable(false)
						.create();
			}
				break;

			// Shown from onResume when there is no network.
			case 1102:
			{
				dialog = onCreateNoNetWorkAndReturnMainDialog();
			}
				break;

			// Other ids, such as 1101 from handleMessage, go to the superclass's one-argument
			// onCreateDialog.
			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}


	@Override
	@Deprecated
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args)
	{
		Log.d(logTag, "onPrepareDialog(", id, ")");
		super.onPrepareDialog(id, dialog, args);

		switch (id)
		{
			case 1001:
			{
				// args comes from showDialog(1001, outBundle), so the target uuid is under
				// "dalmemex_number".
				final String buddyUuid = args.getString("dalmemex_number");

				((AlertDialog) dialog).setButton(DialogInterface.BUTTON_POSITIVE, getText(R.string.button_text_ok),
						new ExistingChatOkListener(this, buddyUuid));
			}
				break;
		}
	}


	/**
	 * Handler
	 */
	@Override
	public void handleMessage(Message msg)
	{
		switch (msg.what)
		{
			case 31:
			{
				// The reply bundle is taken and the shared payload reset before handling; a null
				// bundle ends handling with no dialog.
				Bundle bundle = payload.bundle;
				payload.reset();
				if (bundle != null)
				{
					boolean isOk = bundle.getBoolean("success");
					if (isOk)
					{
						Log.d(logTag, "Dalmemex connect is enabled");
						// The value is stored for the number in the reply, then picks the branch:
						// 2 repeats the send path, 1 shows dialog 1002, and any other value, or a
						// reply without success, shows dialog 1101.
						int dalmemexConnect = bundle.getInt("dalmemex_connect");
						AccountsUtils.setDalmemexConnect(this, bundle.getString("dalmemex_number"), dalmemexConnect);

						if (2 == dalmemexConnect)
						{
							String message = messageInput.getText().toString().trim();
							String username = connectData.profileUuid;

							// Check if the invite target is myself
							if (TextUtils.isEmpty(username) || dalmemexNumber.equals(username))
							{
								// Error
								return;
							}

							long chatId = ChatsUtils.getId(this, dalmemexNumber, username);
							if (chatId > 0)
							{
								Bundle outBundle = new Bundle();
								outBundle.putString("dalmemex_number", username);
								showDialog(1001, outBundle);
							} else
							{
								ProfilesUtils.setProfileName(getBaseContext(), username,
										connectData.profileName);
								serviceManager.mAdapter.sendDalmemexConnectRequest(dalmemexNumber,
										username, message);

								// jump to main page
								finish();
							}
						} else if (1 == dalmemexConnect)
						{
							Log.d(logTag, "Dalmemex connect is disabled");
							showDialog(1002);
						} else
						{
							showDialog(1101);
						}
					} else
					{
						showDialog(1101);
					}
				}
			}
				break;
		}
	}



}
