/*
 * Shows the welcome screen with an earnings message that depends on the country, and routes to
 * sign-up, exploring or an external page. While the "com.dalmemex.permission.access_contact"
 * preference is false, it asks for contact access in a dialog that cannot be cancelled.
 * syncContacts, reached from outside through syncFromActivity, sets that preference and reloads
 * contacts when no user is yet marked as having a contact. It then refreshes the earnings text.
 */
package com.dalmemex.client.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.dalmemex.R;
import com.dalmemex.client.controller.ContactManager;
import com.dalmemex.provider.util.AccountsUtils;
import com.dalmemex.provider.util.ProfilesUtils;
import com.dalmemex.provider.util.WalletUtils;
import com.dalmemex.service.xmpp.ChatService;
import com.dalmemex.util.CountryUtils;
import com.dalmemex.util.DialogHelper;
import com.dalmemex.util.Log;
import com.dalmemex.util.MyPhoneUtils;
import com.dalmemex.client.app.login.LoginPageActivity;
import com.dalmemex.util.NavigationUtils;
import com.dalmemex.util.Prefs;

import unnamed.ContactPermissionAcceptListener;
import unnamed.ContactPermissionDeclineListener;

public class WelcomeActivity extends SherlockActivity {

	private String logTag = "WelcomeActivity";

	@Override
	protected void onCreate(final Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome);

		getSupportActionBar().hide();

		TextView txt_money = (TextView) findViewById(R.id.txt_money);
		TextView txt_dalmemex_users = (TextView) findViewById(R.id.txt_dalmemex_users);

		Prefs prefs = MainApplication.getInstance().getConfig();

		// In India the money line depends on the contact permission and the wallet's earnable
		// amount. Elsewhere the users and money texts and the icon grid are hidden.
		if(CountryUtils.isIndia(getApplicationContext())){
			if(prefs.getBooleanPrefs("com.dalmemex.permission.access_contact", false)==false){
				txt_money.setText(R.string.welcome_earn_money_warn);
			}else {
				int earnMoney = WalletUtils.getCanEarnMoney(this);
				Log.d(logTag, "earnMoney  >>>>>>>" + earnMoney);
				// An earnable amount of zero shows the warning text instead of a formatted amount;
				// for 50 the description is filled with the string "50".
				if (earnMoney==0){
					txt_money.setText(R.string.welcome_earn_money_warn);
				}else{
					txt_money.setText(getString(R.string.welcome_earn_money_desc,String.valueOf(earnMoney)));
				}
			}

		}else{
			txt_dalmemex_users.setVisibility(View.GONE);
			txt_money.setVisibility(View.GONE);

			findViewById(R.id.desc_dalmemex_users).setBackgroundResource(0);
			findViewById(R.id.grid_icon).setVisibility(View.GONE);
		}

		// Leave the welcome screen once an account is enabled
		if (!AccountsUtils.getEnabledAccountUuids(this).isEmpty()) {
			// finish only marks the activity to close; the lines below still run.
			finish();
		}

		// The same preference checked above decides whether to prompt.
		if(prefs.getBooleanPrefs("com.dalmemex.permission.access_contact", false)==false){
			showDialog(DLG_ENABLE_CONTACT_PERMISION);
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.btn_signup_phone:
			// Start the service, if not already running
			Intent serviceIntent = new Intent(this, ChatService.class);
			// The sign-up and explore buttons both start ChatService with the same action and a
			// data URI built from this class name. Only sign-up then finishes this screen.
			serviceIntent.setAction("COM.DALMEMEX.CHATSERVICE");
			serviceIntent.setData(Uri.parse(getClass().getName()));
			startService(serviceIntent);
			NavigationUtils.startLoginPageActivity(this, LoginPageActivity.ACTION_NONE);
			finish();
			break;



		case R.id.btn_explore_dalmemex:
			// Start the service, if not already running
			Intent serviceIntent2 = new Intent(this, ChatService.class);
			serviceIntent2.setAction("COM.DALMEMEX.CHATSERVICE");
			serviceIntent2.setData(Uri.parse(getClass().getName()));
			startService(serviceIntent2);
			// Explore leaves the welcome screen on the back stack.
			startActivity(new Intent(this, ExploreActivity.class));
			break;

		case R.id.btn_farm_opportunity:
			String url = getString(R.string.url_farm_opportunity);
			// The farm page opens in whichever app handles ACTION_VIEW for the URL from the string
			// resource.
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(url));
			startActivity(i);
			break;


		default:
			break;
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clearing the title background on destroy drops the view's drawable reference.
		View view = findViewById(R.id.title_welcom);
		view.setBackgroundResource(0);
	}


	/**
	 * Dialog id of the contact permission prompt; onCreateDialog builds a dialog only for this id.
	 */
	private final static int DLG_ENABLE_CONTACT_PERMISION = 1000;
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
			case DLG_ENABLE_CONTACT_PERMISION:
				AlertDialog.Builder builder;
				builder = DialogHelper.createBaseAlertDialog(this, R.string.warning_perm_access_contact_title, R.string.warning_perm_access_contact_prompt, 0);
				// Not cancellable, so the user must answer yes or no. Each answer goes to a
				// listener given this activity.
				builder.setCancelable(false);
				builder.setPositiveButton(R.string.button_yes,
						new ContactPermissionAcceptListener(this));

				builder.setNegativeButton(R.string.button_no,
						new ContactPermissionDeclineListener(this));

				dialog = builder.create();
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}


	/**
	 * Entry point for callers outside the class, since syncContacts is private.
	 */
	public static void syncFromActivity(WelcomeActivity activity){
		activity.syncContacts();
	}

	private void syncContacts() {

		// Counts users whose have_contact column is 1. The setup below runs only when there are
		// none, and a null cursor skips it.
		Cursor cursorFromHaveContact = ProfilesUtils.queryDalmemexUser(getApplicationContext(), new String[]{
						"uuid"
				},
				"have_contact=1", null,
				null);
		if (cursorFromHaveContact != null) {
			int count =  cursorFromHaveContact.getCount();

			if(count <= 0){
				// no users with a synced contact yet
				MainApplication appContext = MainApplication.getInstance();
				ContactManager contactManager = appContext.getContactManager();

				Prefs prefs = appContext.getConfig();
				// Marks contact access as granted. Then, if CountryUtils.getCccByOPCode maps the
				// value of MyPhoneUtils.getOpCode to a non-empty code, it stores that code under
				// "default_ccc".
				prefs.putBooleanPrefs("com.dalmemex.permission.access_contact", true);
				//update default code base on sim
				String opNum = MyPhoneUtils.getOpCode(appContext);
				String defaultCode = CountryUtils.getCccByOPCode(opNum);
				if(!TextUtils.isEmpty(defaultCode)){
					prefs.putStringPrefs("default_ccc", defaultCode);
				}

				// Reloads contacts through the ContactManager after the preferences are written.
				contactManager.reload(appContext, true);

			}
			cursorFromHaveContact.close();
		}

		TextView txt_money = (TextView) findViewById(R.id.txt_money);
		TextView txt_dalmemex_users = (TextView) findViewById(R.id.txt_dalmemex_users);

		// Refreshes the money line for India as onCreate does, but without checking the permission
		// preference.
		if(CountryUtils.isIndia(getApplicationContext())){
			int earnMoney = WalletUtils.getCanEarnMoney(this);
			Log.d(logTag, "earnMoney  >>>>>>>" + earnMoney);
			if (earnMoney==0){
				txt_money.setText(R.string.welcome_earn_money_warn);
			}else{
				txt_money.setText(getString(R.string.welcome_earn_money_desc, String.valueOf(earnMoney)));
			}

		}

	}
}
