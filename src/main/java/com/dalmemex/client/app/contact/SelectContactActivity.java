/*
 * Lets the user pick phone-book contacts for one of five purposes: find a friend, forward a
 * message, add a group member, select several members, or block. onCreate reads the caller's
 * intent extras. Each onResume rebuilds a ContactAdapter in single or multiple selection mode and
 * refills it from ProfileManager.getMayKnowUser. Contact imports start on resume, from the refresh
 * menu and after a country code change. Their result arrives as message 111, and the
 * refreshed-list callback comes in as message 100, both through MyHandler into handleMessage. The
 * picked uuid or NEW_MEMBERS list goes back through setResult, or ChatActivity is opened directly.
 */
package com.dalmemex.client.app.contact;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalmemex.R;
import com.dalmemex.client.app.ChatActivity;
import com.dalmemex.client.app.MainApplication;
import com.dalmemex.client.app.MyHandler;
import com.dalmemex.client.app.account.phonenumber.CountryCodeActivity;
import com.dalmemex.client.app.base.BaseActivity;
import com.dalmemex.client.controller.ProfileItem;
import com.dalmemex.client.controller.ProfileManager;
import com.dalmemex.client.controller.account.AccountManager;
import com.dalmemex.client.widget.ContactAdapter;
import com.dalmemex.provider.util.ProfilesUtils;
import com.dalmemex.util.CountryUtils;
import com.dalmemex.util.DialogHelper;
import com.dalmemex.util.Log;
import com.dalmemex.util.MyPhoneUtils;
import com.dalmemex.util.Network;
import com.dalmemex.util.statics.MixPanelHelper;
import com.dalmemex.util.statics.StaticTracker;

import java.util.ArrayList;
import java.util.List;

/**
 * Registers itself with ProfileManager in onResume and unregisters in onPause, so list-refresh
 * callbacks only reach a resumed screen.
 */
public class SelectContactActivity extends BaseActivity implements AdapterView.OnItemClickListener,
		MyHandler.Callback, ProfileManager.Callback
{
	private final String tag = "SelectContactActivity";

	public static final String OLD_MEMBERS = "OLD_MEMBERS";
	public static final String NEW_MEMBERS = "NEW_MEMBERS";

	/**
	 * Its list holds uuids that are hidden from the list and refused in add-member mode. onCreate
	 * always adds the signed-in username to it.
	 */
	@Deprecated
	public static final String EXCLUDE = "EXCLUDE";
	public static final String ACTION = "action";
	public static final String GROUP_NAME = "GROUP_NAME";
	public static final String MAX = "MAX";
	public static final String HAVE_USER_LIMIT = "HAVE_USER_LIMIT";

	/**
	 * Values of the ACTION extra. Each one picks the title, the selection mode, the menu and the
	 * result path.
	 */
	public static final int ACTION_FIND_FRIEND = 1;
	public static final int ACTION_FORWARD = 2;
	public static final int ACTION_ADD_MEMBER = 3;
	public static final int ACTION_SELECT_MEMBERS = 4;
	public static final int ACTION_BLOCKING = 5;

	/**
	 * Handled by recomputing the title. This handler is passed to the adapter in select-members
	 * mode for that purpose.
	 */
	public static final int EVENT_UPDATE_SELECTED_COUNT = 110;
	private static final int EVENT_IMPORT_CONTACT_RS_RECEIVED = 111;

	/**
	 * Delivers messages back to this activity's handleMessage, which it implements as
	 * MyHandler.Callback.
	 */
	private MyHandler handler = new MyHandler(this);
	private ListView listView;
	private SearchView searchView;

	private int action;
	/**
	 * Message id taken from the "_id" extra. openChat passes it on only in forward mode.
	 */
	private long msgId;
	private String groupName;
	private ArrayList<String> excludeUuids;
	/**
	 * Count of existing members, added to the selection count shown in the title.
	 */
	private int oldSize;
	private ContactAdapter adapter;
	/**
	 * Used as the adapter's cap only when haveUserLimit is true. It defaults to 49 and can be
	 * overridden by the MAX extra.
	 */
	private int maxMembers = 49;
	/**
	 * reloadList swaps in a new list object on every reload and hands it to the adapter through
	 * setDisplayObjects.
	 */
	private List<ProfileItem> contactList = new ArrayList<ProfileItem>();
	/**
	 * Shared with the adapter, which records checked uuids here. The same list object is returned
	 * as NEW_MEMBERS.
	 */
	private ArrayList<String> selectedList = new ArrayList<String>();
	private ProfileManager profileManager;
	private View footerView;
	private ProgressDialog progressDialog;
	private TextView bgMessage;
	/**
	 * Inflated from R.id.body_stub the first time a reload finds no contacts. It is null until
	 * then.
	 */
	private View bodyView;
	private boolean haveUserLimit = true;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		setContentView(R.layout.activity_contact);
		bgMessage = (TextView) findViewById(R.id.bg_message);
		listView = (ListView) findViewById(android.R.id.list);
		listView.setOnItemClickListener(this);
		profileManager = ((MainApplication) getApplication()).getProfileManager();

		Intent intent = getIntent();
		if (null != intent)
		{
			// An absent ACTION gives -1. That sets no title, uses single selection and shows the
			// invite menu.
			action = intent.getIntExtra(ACTION, -1);
			msgId = intent.getLongExtra("_id", -1);
			groupName = intent.getStringExtra(GROUP_NAME);
			excludeUuids = intent.getStringArrayListExtra(EXCLUDE);
			maxMembers = intent.getIntExtra(MAX, 49);
			oldSize = intent.getIntExtra(SelectContactActivity.OLD_MEMBERS, 0);
			haveUserLimit = intent.getBooleanExtra(SelectContactActivity.HAVE_USER_LIMIT, true);
		}
		if (excludeUuids == null)
		{
			excludeUuids = new ArrayList<String>();
		}
		// Keeps the user's own account out of the contact list and out of add-member choices.
		if (!excludeUuids.contains(MainApplication.getInstance().getConfig().username))
		{
			excludeUuids.add(MainApplication.getInstance().getConfig().username);
		}
		Log.d("SelectContactActivity",
				"onCreate mAction = " + action + " mMsgId = " + msgId + "mGroupName = " + groupName + " mExcludeUuid = " + excludeUuids + " mMax = "
						+ maxMembers + " mOldSize = " + oldSize + " mHaveUserLimit = " + haveUserLimit + " mContactList size = " + contactList.size()
						+ " mSelectedList size = " + selectedList.size());
		if (ACTION_FIND_FRIEND == action)
		{
			setTitle(getString(R.string.select_contact_title, 0));
		}
		else if (ACTION_FORWARD == action)
		{
			setTitle(R.string.chat_menu_forward);
		}
		else if (ACTION_ADD_MEMBER == action)
		{
			setTitle(R.string.select_contact);
		}
		else if (ACTION_SELECT_MEMBERS == action)
		{
			setTitle(R.string.empty);
		}
		else if (ACTION_BLOCKING == action)
		{
			setTitle(R.string.block);
		}
		// The footer uses the same layout as the empty-state body. updateFooter writes the country
		// code text into both.
		footerView = getLayoutInflater().inflate(R.layout.list_footer_change_country_code, null);
		listView.addFooterView(footerView);
		findViewById(R.id.contact_title).setVisibility(View.GONE);
		bgMessage.setVisibility(View.GONE);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		Log.d(tag, "onRestoreInstanceState(", savedInstanceState, ")");
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		listView.setEnabled(true);
		profileManager.registerCallback(this);
		// Importing and reloading both need READ_CONTACTS. Without the permission reloadList
		// returns at once and the list stays empty.
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED)
		{
			if (profileManager.needAutoImportContact(this))
			{
				// The in-progress dialog is dismissed later in reloadList, once loading has
				// finished or no refresh is running.
				showDialog(DIALOG_ID_IN_PROGRESS);
			}
			importContacts();
		}
		if (ACTION_SELECT_MEMBERS == action)
		{
			// The adapter is rebuilt on every resume with the shared contactList and selectedList,
			// so earlier selections survive a pause and resume.
			adapter = new ContactAdapter(this, ContactAdapter.SELECTION_MULTIPLE, profileManager, contactList, selectedList);
			// When haveUserLimit is false the adapter gets -1 in place of maxMembers.
			int max = haveUserLimit ? maxMembers : -1;
			adapter.setMaxCheckedItem(max);
			adapter.setHandler(handler); // handler update selected count
			listView.setAdapter(adapter);
			listView.setClickable(false);
			reloadList();
			updateTitle();
		}
		else if (ACTION_BLOCKING == action)
		{
			adapter = new ContactAdapter(this, ContactAdapter.SELECTION_SINGLE, profileManager, contactList, selectedList);
			listView.setAdapter(adapter);
			reloadList();
			updateTitle();
		}
		else
		{
			adapter = new ContactAdapter(this, ContactAdapter.SELECTION_SINGLE, profileManager, contactList, selectedList);
			listView.setAdapter(adapter);
			reloadList();
		}
		updateFooter();
		if (ACTION_SELECT_MEMBERS == action)
		{
			updateTitle();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		Log.d(tag, "onSaveInstanceState()");
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Pairs with registerCallback in onResume, so onContactListRefreshed is not delivered
		// while paused.
		profileManager.unregisterCallback(SelectContactActivity.this);
		// Clears the search query and collapses the search view, so the adapter filter typed
		// before the pause is not left in place.
		collapseSearch();
		MixPanelHelper.getMixPanel(this).flush();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		contactList.clear();
	}

	private void collapseSearch()
	{
		if (searchView != null)
		{
			searchView.onActionViewCollapsed();
			searchView.setQuery("", false);
			searchView.clearFocus();
		}
	}

	/**
	 * Click handler for the change-country-code view in the footer and empty body. The picker's
	 * result returns with request code 122.
	 */
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.change_country_code:
				startActivityForResult(new Intent(this, CountryCodeActivity.class), 122);
				break;

			default:
				break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id)
	{
		// Positions at or past the adapter count are the footer row. For example, with 3 contacts
		// the footer sits at position 3 and the click is ignored.
		int size = adapter.getCount();
		Log.d(tag, "size : ", size, " position : ", position);
		if (position < size)
		{
			ProfileItem profile = adapter.getItem(position);
			switch (action)
			{
				case ACTION_FIND_FRIEND:
				case ACTION_FORWARD:
					// Without a valid account, dialog 1002 is shown, and its OK button closes this
					// screen.
					if (!AccountManager.getInstance().isValidUser())
					{
						showDialog(1002);
					}
					else
					{
						openChat(profile.chatId, profile.host);
					}
					break;
				case ACTION_BLOCKING:
					if (!AccountManager.getInstance().isValidUser())
					{
						showDialog(1002);
					}
					else
					{
						Intent intent = new Intent();
						intent.putExtra("uuid", profile.chatId);
						setResult(RESULT_OK, intent);
						finish();
					}
					break;
				case ACTION_ADD_MEMBER:
					// An uuid in excludeUuids, such as an existing member or the user's own, gets
					// a toast instead of the confirmation dialog.
					if (excludeUuids != null && excludeUuids.contains(profile.chatId))
					{
						Toast.makeText(SelectContactActivity.this, getString(R.string.grp_member_already_on_list), Toast.LENGTH_SHORT).show();
						return;
					}
					Bundle bundle = new Bundle();
					bundle.putString("name", profile.getProfileName());
					bundle.putString("uuid", profile.chatId);
					bundle.putString(GROUP_NAME, groupName);
					// The bundle reaches onPrepareDialog, which fills in the group and member
					// names and sets the confirming action.
					showDialog(1005, bundle);
					break;
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		AlertDialog.Builder builder;
		AlertDialog dialog;
		switch (id)
		{
			// add member confirmation
			case 1005:
				builder = DialogHelper.getAlertBuilder(SelectContactActivity.this);
				dialog = builder.setMessage(R.string.empty)
						.setPositiveButton(R.string.ok, null)
						.setNegativeButton(R.string.cancel, null)
						.create();
				return dialog;
			// no active profile
			case 1002:
				builder = DialogHelper.getAlertBuilder(SelectContactActivity.this);
				dialog = builder.setTitle(R.string.no_active_profile).setMessage(R.string.profile_register_new_profile)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
						{
							// Finishing is the only way out, because the dialog is not cancelable.
							public void onClick(DialogInterface dialog, int which)
							{
								SelectContactActivity.this.finish();
							}
						})
						.setCancelable(false).create();

				return dialog;
		}
		return super.onCreateDialog(id);
	}

	@Override
	@Deprecated
	protected void onPrepareDialog(int id, final Dialog dialog, Bundle args)
	{
		switch (id)
		{
			case 1005:
				// The names come from the bundle built in onItemClick and not from fields, so each
				// showing matches the tapped contact.
				final String groupName = args.getString(GROUP_NAME);
				final String memberName = args.getString("name");
				final String uuid = args.getString("uuid");
				((AlertDialog) dialog).setMessage(String.format(getString(R.string.add_member_to_group), groupName, memberName));
				((AlertDialog) dialog).setButton(DialogInterface.BUTTON_POSITIVE, getText(R.string.yes), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Returns the chosen uuid to the caller, like blocking mode does, instead
						// of changing the group here.
						Intent intent = new Intent();
						intent.putExtra("uuid", uuid);
						setResult(RESULT_OK, intent);
						finish();
					}
				});
				break;
			default:
				super.onPrepareDialog(id, dialog, args);
				break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		getMenuInflater().inflate(R.menu.search, menu);
		SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		final MenuItem searchItem = menu.findItem(R.id.search);
		searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
		searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
		{
			@Override
			public boolean onQueryTextChange(String newText)
			{
				// Each keystroke filters the adapter. An empty query, as set by collapseSearch, is
				// also passed to the filter.
				adapter.getFilter().filter(newText);
				return true;
			}

			@Override
			public boolean onQueryTextSubmit(String query)
			{
				// Returning false leaves submit handling to SearchView itself.
				return false;
			}
		});
		if (searchView != null)
		{
			AutoCompleteTextView searchTextView = (AutoCompleteTextView) searchView.findViewById(R.id.search_src_text);
			if (searchTextView != null)
			{
				searchTextView.setTextColor(Color.WHITE);
				searchTextView.setHintTextColor(Color.WHITE);
				searchTextView.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
			}
		}
		if (ACTION_SELECT_MEMBERS == action)
		{
			getMenuInflater().inflate(R.menu.done_with_icon, menu);
			final MenuItem doneItem = menu.findItem(R.id.done);
			if (doneItem != null)
			{
				// The done item has a custom action view, which does not reach
				// onOptionsItemSelected on its own. Forwarding the click through
				// performIdentifierAction routes it to the R.id.done case.
				doneItem.getActionView().setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						menu.performIdentifierAction(doneItem.getItemId(), 0);
					}
				});
			}
			return super.onCreateOptionsMenu(menu);
		}
		else if (ACTION_BLOCKING == action)
		{
			return super.onCreateOptionsMenu(menu);
		}
		// Only modes other than select-members and blocking get the invite menu, including the -1
		// action from a missing extra.
		getMenuInflater().inflate(R.menu.contact_invite_pn, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home:
			case R.id.homeAsUp:
				// Returns false even though back was handled.
				onBackPressed();
				return false;
			case R.id.done:
				Intent intent = new Intent();
				// The selectedList filled by the adapter is returned as-is. In select-members mode
				// this is the only result path.
				intent.putStringArrayListExtra(SelectContactActivity.NEW_MEMBERS, selectedList);
				setResult(RESULT_OK, intent);
				finish();
				break;
			case R.id.refreshContact:
				if (Network.isConnected(this))
				{
					// Not cancelable. It is dismissed when message 100 arrives in handleMessage
					// or when the import reports failure. This includes the branch that only
					// shows the "refreshing" toast.
					progressDialog = new ProgressDialog(this);
					progressDialog.setMessage(getString(R.string.dialog_refresh_friends_body));
					progressDialog.setCancelable(false);
					progressDialog.show();
					// The dialog is already showing at this point. If a refresh is running, no
					// import starts here, and the dialog waits for the running refresh to send
					// message 100.
					if (profileManager != null)
					{
						if (profileManager.isRefreshingMayKnowList())
						{
							Toast.makeText(this, R.string.refreshing, Toast.LENGTH_SHORT).show();
						}
						else
						{
							profileManager.importContact(SelectContactActivity.this, handler, EVENT_IMPORT_CONTACT_RS_RECEIVED);
						}
					}
				}
				else
				{
					Toast.makeText(getBaseContext(), R.string.toast_network_unavailable, Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.addContact:
				Log.d(tag, "add contact ar!!");
				// Opens the system contact-insert screen. Its result, request code 131, is only
				// logged.
				Intent addContactIntent = new Intent(ContactsContract.Intents.Insert.ACTION);
				addContactIntent.setType(ContactsContract.Contacts.CONTENT_TYPE);
				startActivityForResult(addContactIntent, 131);
				break;
			default:
				return false;
		}
		return true;
	}

	private void importContacts()
	{
		// Does not start a second import while a may-know refresh is running.
		if (profileManager != null && !profileManager.isRefreshingMayKnowList())
		{
			profileManager.importContact(this, handler, EVENT_IMPORT_CONTACT_RS_RECEIVED);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);
		switch (requestCode)
		{
			// add contact from phone book
			case 131:
				Log.d(tag, "on activity result la haha!");
				if (RESULT_OK == resultCode)
				{
					Log.d(tag, "result is OK tim ar!!");
				}
				break;
			// country picked, rescan contacts
			case 122:
				if (RESULT_OK == resultCode)
				{
					// A result below 0, including a missing extra, leaves the stored country
					// unchanged. The footer update and a new import still run.
					int result = intent.getIntExtra("result", -1);
					if (result >= 0)
					{
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
						SharedPreferences.Editor editor = prefs.edit();
						// Stores both the ISO name and the calling code for the chosen index in
						// the default shared preferences.
						editor.putString("default_country", CountryUtils.getIsoNameByIndex(result));
						editor.putString("default_ccc", CountryUtils.getCccByIndex(result));
						editor.apply();
					}
					updateFooter();
					profileManager.importContact(this, handler, EVENT_IMPORT_CONTACT_RS_RECEIVED);
				}
				break;

			default:
				break;
		}
	}

	private void updateTitle()
	{
		if (ACTION_BLOCKING != action)
		{
			// Shows the selected count plus existing members. For example, 2 checked and oldSize 3
			// give 5. Blocking mode uses its own string with the same sum.
			setTitle(getString(R.string.group_create_title_0, (selectedList.size() + oldSize)));
		}
		else
		{
			setTitle(getString(R.string.blocked, (selectedList.size() + oldSize)));
		}
	}

	private void updateFooter()
	{
		// An empty calling code picks the no-country text. Otherwise the text gets a leading "+",
		// so "44" shows as "+44".
		String defaultCcc = MyPhoneUtils.getDefaultCcc(this);
		String footerText = "";
		if (TextUtils.isEmpty(defaultCcc))
		{
			footerText = getString(R.string.list_contact_footer_content_no_country_code);
		}
		else
		{
			footerText = getString(R.string.list_contact_footer_content, "+" + defaultCcc);
		}
		// Updates both the list footer and the empty view, because either one can be the visible
		// one.
		TextView text = (TextView) listView.findViewById(R.id.contact_content);
		if (text != null)
		{
			text.setText(footerText);
		}
		View emptyView = findViewById(android.R.id.empty);
		text = (TextView) emptyView.findViewById(R.id.contact_content);
		if (text != null)
		{
			text.setText(footerText);
		}
	}

	private void openChat(String jid, String domain)
	{
		// Disables the list so a second tap cannot open another chat before finish. onResume
		// enables it again.
		listView.setEnabled(false);
		Intent intent = new Intent(SelectContactActivity.this, ChatActivity.class);
		intent.putExtra("type", 0);
		intent.putExtra("jid", jid);
		intent.putExtra("domain", domain);
		if (ACTION_FORWARD == action)
		{
			intent.putExtra("_id", msgId);
		}
		StaticTracker.trackStartChatEvent(SelectContactActivity.this, "Chat_from_phone_book");
		startActivity(intent);

		finish();
	}

	@SuppressWarnings("deprecation")
	private void reloadList()
	{
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED)
		{
			return;
		}
		Log.i(tag, "reloadList");
		contactList.clear();
		// Replaces the list with may-know users, minus excludeUuids, filtered by the
		// "is_channel_user=0" selection, then sorts it by name.
		contactList = profileManager.getMayKnowUser(this, excludeUuids, "is_channel_user=0");
		
		ProfilesUtils.sortProfileByName(contactList);
		
		if (ACTION_FIND_FRIEND == action)
		{
			// In find-friend mode the title shows the contact count, replacing the 0 set in
			// onCreate.
			setTitle(getString(R.string.select_contact_title, contactList.size()));
		}
		
		// The first empty load inflates the stub but keeps it invisible. Later empty loads show
		// it, and a non-empty load hides it again.
		if (contactList.size() == 0)//nothing display
		{
			if (bodyView == null)
			{
				ViewStub stub = (ViewStub) SelectContactActivity.this.findViewById(R.id.body_stub);
				stub.setLayoutResource(R.layout.list_footer_change_country_code);
				bodyView = stub.inflate();
				bodyView.setVisibility(View.INVISIBLE);
			}
			else
			{
				bodyView.setVisibility(View.VISIBLE);
			}
		}
		else if (contactList.size() > 0 && bodyView != null)
		{
			bodyView.setVisibility(View.GONE);
		}

		List<ProfileItem> displayList = contactList;
		adapter.setDisplayObjects(displayList);
		adapter.notifyDataSetChanged();
		// The in-progress dialog closes when no refresh is running, or when auto-import is still
		// required.
		if (profileManager.needAutoImportContact(this) || !profileManager.isRefreshingMayKnowList())
		{
			tryDismissDialog(DIALOG_ID_IN_PROGRESS);
		}

		// Offline, the no-network dialog is shown on every reload, and the contact title stays
		// hidden.
		if (!Network.isConnected(this))
		{
			showDialog(DIALOG_ID_NO_NETWORK);
		}
		else
		{
			if (!profileManager.isRefreshingMayKnowList() )
			{
				// The contact section title only becomes visible once a refresh has finished while
				// the device is online.
				View contactTitle = findViewById(R.id.contact_title);
				if (contactTitle != null)
				{
					contactTitle.setVisibility(View.VISIBLE);
				}
				
			}
		}
	}

	@Override
	public void onContactListRefreshed()
	{
		// Sends message 100 through the handler instead of reloading here, so the reload goes
		// through handleMessage and its running check.
		handler.sendEmptyMessage(100);
	}

	@Override
	public void handleMessage(Message msg)
	{
		// mIsRunning comes from BaseActivity. Messages that arrive while it is false are dropped
		// without any reload or dialog change.
		if (mIsRunning)
		{
			switch (msg.what)
			{
				case 100:
					if (progressDialog != null && progressDialog.isShowing())
					{
						progressDialog.dismiss();
					}
					reloadList();
					break;
				case EVENT_UPDATE_SELECTED_COUNT:
					updateTitle();
					break;
				case EVENT_IMPORT_CONTACT_RS_RECEIVED:
					// A successful import asks ProfileManager for the may-know list, and the
					// progress dialog stays open until message 100. A failed import dismisses the
					// dialog at once.
					if (msg.getData().getBoolean("is_scs"))
					{
						if (profileManager != null)
						{
							profileManager.getMayKnowList(null);
						}
					}
					else if (progressDialog != null && progressDialog.isShowing())
					{
						progressDialog.dismiss();
					}
					break;
				default:
					break;
			}
		}
	}
}
