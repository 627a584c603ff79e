/*
 * Shows the user's wallet: the credit balance, a list of wallet events, and a hint about inviting
 * friends. onCreate wires the views, reads the credit per user from the app config, and inflates
 * at most one header from a ViewStub: either a Facebook invite prompt or a phone verification
 * prompt. Each onResume sends one batch GET for wallet events through SubmitBatchRequest, using
 * the static payload whose handler is this activity's MyHandler. handleMessage reads the result
 * from that payload's bundle when msg.what equals requestCode. onPause and onDestroy detach the
 * handler from the payload again.
 */
package com.dalmemex.wallet;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import com.dalmemex.R;
import com.dalmemex.SharedConsts;
import com.dalmemex.client.app.MyHandler;
import com.dalmemex.client.app.WebViewActivity;
import com.dalmemex.client.app.base.BaseActivity;
import com.dalmemex.client.app.dalmemex_point.RedeemPointsActivity;
import com.dalmemex.client.controller.AppConfigManager;
import com.dalmemex.client.controller.DalmemexSessionManager;
import com.dalmemex.client.model.WallertEvent;
import com.dalmemex.client.model.request.batch.GoRequest;
import com.dalmemex.client.model.response.WalletEventRefs;
import com.dalmemex.client.model.response.WalletEventResponse;
import com.dalmemex.client.model.response.batch.GoResponse;
import com.dalmemex.client.model.response.config.AppConfig;
import com.dalmemex.client.model.utils.GoRequestBuilder;
import com.dalmemex.client.widget.WalletAdapter;
import com.dalmemex.provider.util.AccountsUtils;
import com.dalmemex.provider.util.WalletUtils;
import com.dalmemex.request.AsyncRequest;
import com.dalmemex.request.SubmitBatchRequest;
import com.dalmemex.util.Log;
import com.dalmemex.util.NavigationUtils;
import com.dalmemex.util.Network;
import com.google.gson.Gson;

import java.lang.reflect.Type;
import java.util.ArrayList;

import unnamed.FacebookInviteClickListener;
import unnamed.PhoneVerifyClickListener;
import unnamed.GoResponseListType;
import unnamed.WalletEventListType;

public class MyWalletActivity extends BaseActivity implements MyHandler.Callback {
	
	/**
	 * Tags the wallet request and is matched as msg.what in handleMessage; it is a final field
	 * with a constant value, so it can serve as a case label.
	 */
	private final int requestCode =10001;
	private MyHandler handler = new MyHandler(this);
	private ArrayList<WallertEvent> events = new ArrayList<WallertEvent>();
	private ListView eventList;
	private WalletAdapter adapter;
	private ScrollView emptyScrollView;
	private TextView creditsText, friendText, creditHintText;
	/**
	 * Static, so it is shared by every instance of this activity; requestPayload replaces it on
	 * each call, and handleMessage always reads the most recently started request.
	 */
	private static AsyncRequest.Payload payload = null;
	private LinearLayout offlineLayout; 
	
	private String placeholder = null;
	private ViewStub headerStub;
	private View headerView;
	
	/**
	 * Read once in onCreate and reused for every response, so it is not refreshed on resume.
	 */
	int friendCount = 0;
	/**
	 * Last parsed balance, passed to RedeemPointsActivity as "current_points"; set to 0 when the
	 * refs in a response lack the wallet data.
	 */
	private double credits;
	/**
	 * Returns the activity's header stub, which stays null until that activity's onCreate has run.
	 */
	public static ViewStub getHeaderStub(MyWalletActivity activity) {
		return activity.headerStub;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mycredit_wallet_view);
		offlineLayout = (LinearLayout) findViewById(R.id.offLineLayout);
		eventList = (ListView) findViewById(R.id.eventList);
		emptyScrollView = (ScrollView) findViewById(R.id.emptyScrollView);
		creditsText = (TextView) findViewById(R.id.creditsText);
		friendText = (TextView) findViewById(R.id.friend_event_title);
		creditHintText = (TextView) findViewById(R.id.credit_hint);
		
		// All three content areas start hidden; onResume and handleMessage later decide which one
		// to show.
		offlineLayout.setVisibility(View.GONE);
		eventList.setVisibility(View.GONE);
		emptyScrollView.setVisibility(View.GONE);
		
		AppConfigManager.getInstance().queryConfigFromServer();
		int creditPerUser = SharedConsts.DEFAULT_CREDIT_PER_USER;
		AppConfig config = AppConfigManager.getInstance().getAppConfig();
		// When no config is held yet, the default credit per user stays in effect. For example, a
		// config amount of 5 makes the hint format with 5.
		if (config != null)
			creditPerUser = config.getEventCredit().getAmountPerUser();
		
		creditHintText.setText(
				String.format(getString(R.string.mywallet_credit_hint), creditPerUser));
		
		adapter = new WalletAdapter(this, events);
		
		//Display a header asking the user to invite Facebook friends or to verify the phone number
		
		headerStub = (ViewStub) findViewById(R.id.mywallet_header_stub);
		
		// enabled means at least one enabled Facebook account exists; empty means there is no
		// enabled, visible phone number.
		boolean enabled = AccountsUtils.getEnabledFacebookAccount(this).isEmpty() == false;
		boolean empty = AccountsUtils.getEnabledVisiblePhoneNums(this).isEmpty();
		
		// checking FB enabled without a phone number
		if (enabled && empty) {
			Log.d("MyWalletActivity", "prefs = " + PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
					.getBoolean("chat_activity_mywallet_header_facebook_message", true));
			TextView t = (TextView) findViewById(R.id.friend_event_title);
			t.setText(getString(R.string.facebook_invite_title_mesg_in_header_view));
			headerStub.setLayoutResource(R.layout.mywallet_header_facebook_message);
			headerView = headerStub.inflate();
			headerStub.setVisibility(View.VISIBLE);
			headerView.findViewById(R.id.facebook_invite_button).setOnClickListener(new FacebookInviteClickListener(this));
		}
			
		// checking Verify enabled 
		if (!empty) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			String headerDisplayed = "chat_activity_mywallet_header_phone_message";
			Log.d("MyWalletActivity", "prefs = " + prefs.getBoolean(headerDisplayed, true));
			// The phone header appears only once: the flag defaults to true and is set to false
			// with a synchronous commit before inflating, so later creations skip it.
			if (prefs.getBoolean(headerDisplayed, true)) {
				prefs.edit().putBoolean(headerDisplayed, false).commit();
				headerStub.setLayoutResource(R.layout.mywallet_header_phone_message);
				headerView = headerStub.inflate();
				headerStub.setVisibility(View.VISIBLE);
				headerView.findViewById(R.id.phone_verify_button).setOnClickListener(new PhoneVerifyClickListener(this));
			}
			
		}
		
		eventList.setAdapter(adapter);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		friendCount = WalletUtils.getnumOFContact(MyWalletActivity.this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		setTitle(getString(R.string.dalmemex_wallet_title));
		
		// Clearing first keeps the inflated menu items from being added twice when the menu is
		// recreated.
		menu.clear();
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.mycredit_menu, menu);
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	protected void onResume() {
		Log.d("MyWalletActivity", "onResume..");
		super.onResume();
		// When offline, only the offline layout is shown, but the request below is still sent, and
		// a later response can change the views again.
		if (!Network.isConnected(this)) {
			if (eventList != null)
				eventList.setVisibility(View.GONE);
			if (emptyScrollView != null)
				emptyScrollView.setVisibility(View.GONE);
			if (offlineLayout != null)
				offlineLayout.setVisibility(View.VISIBLE);
		} else {
			if (offlineLayout != null)
				offlineLayout.setVisibility(View.GONE);
		}
		
		
		requestPayload();
		
	}
	
	/**
	 * Builds a fresh payload on every call and wraps the single GoRequest in a list, as
	 * SubmitBatchRequest expects a batch. requestCode lets handleMessage recognise the reply.
	 */
	protected void requestPayload() {
		payload = new AsyncRequest.Payload();
		payload.handler = handler;
		
		GoRequest goRequest = new GoRequestBuilder()
		 .setAuthorizationToken(DalmemexSessionManager.getInstance().getDalmemexSession().getAuthorization())
		 .setContentType("application/json")
		 .setRelativeUrl("/v1/wallet/events?sort_order=desc")
		 .setRequestMethod("GET")
		 .build();
		
		ArrayList<GoRequest> listRequest = new ArrayList<GoRequest>();
		listRequest.add(goRequest);
		
		SubmitBatchRequest.start(payload, requestCode , listRequest);
	}
	
	@Override
	protected void onPause() {
		Log.d("MyWalletActivity", "onPause()");
		super.onPause();
		// Drops the payload's reference to this activity's handler; onResume builds a new payload
		// with the handler set again.
		payload.handler = null;
	}
	
	@Override
	protected void onDestroy() {
		Log.d("MyWalletActivity", "onDestroy()");
		super.onDestroy();
		payload.handler = null; 
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		
		// The home button and the actionbar_back item both behave like the back key and report the
		// item as handled.
		switch(item.getItemId()){
			case android.R.id.home:
			case R.id.actionbar_back:
				onBackPressed();
				result = true;
				break;
			// Opens the reward page in WebViewActivity, with the URL taken from a string resource,
			// then falls through so the superclass result is returned.
			case R.id.online_dalmemex_wallet_reward:
			{
				Intent intent = new Intent(getApplicationContext() , WebViewActivity.class);
				intent.putExtra("url" , getString(R.string.credit_covertible)); 
				startActivity(intent);
			}
			// falls through to the default handling
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}
		
		return result;
	}

	public void onClick(View v) {
		
		switch (v.getId()) {
		// Passes this activity and the WalletUtils eligibility value to WalletUtils, which handles
		// the earn-credit click.
		case R.id.btnTransfer:
			if (this != null) {
				int canEarnCredit = WalletUtils.getCanEarnMoney(this);
				WalletUtils.handleEarnCreditOnClick(this, canEarnCredit);
			}	
			break;
		case R.id.reward:
			//---when i have Phone Number LET "RedeemPointActivity" SHOW---
			if (AccountsUtils.getEnabledVisiblePhoneNums(this).isEmpty()) {
				NavigationUtils.finishAllstartAddPhoneNumberActivity(this);
				finish();
				return;
			}
			
			Intent i = new Intent(this, RedeemPointsActivity.class);
			i.putExtra("current_points", credits);
			startActivity(i);
			
			break;
		case R.id.try_again_btn:
			// Re-sends the wallet request, for example from the offline layout's retry button.
			requestPayload();
			break;
		}
	}

	@Override
	public void handleMessage(Message msg) {
		// Messages arriving while the activity is not running are dropped without touching any
		// view.
		if (!mIsRunning) {
			return;
		}
		
		switch (msg.what) {
		case requestCode:
			// Only a filled bundle is handled. A result_code of 200 or 201 is parsed, and any
			// other code shows the offline layout.
			if (payload != null && payload.bundle != null)
			switch (payload.bundle.getInt("result_code")) {
			case 200:
			case 201:
				Log.d("MyWalletActivity", "AsyncRequest.OK...");
				
				if (offlineLayout != null)
					offlineLayout.setVisibility(View.GONE);
				if (emptyScrollView != null)
					emptyScrollView.setVisibility(View.GONE);
				String responseBody = payload.bundle.getString("response");
				if (!TextUtils.isEmpty(responseBody)) {
					
					Type responseListType = new GoResponseListType(this).getType();
		            ArrayList<GoResponse> responses = new Gson().fromJson(responseBody, responseListType);

		            // Only one GoRequest was sent, so only the first batch entry is read, and its
		            // own status must be 200.
		            GoResponse goResponse = responses.get(0);
		            	
		            if (goResponse.getStatusCode() == 200) {
		            	
		            	int friendAmount = friendCount;
		            	int creditPerUser = SharedConsts.DEFAULT_CREDIT_PER_USER;
		            	AppConfig config = AppConfigManager.getInstance().getAppConfig();
		            	if (config != null)
		            		creditPerUser = config.getEventCredit().getAmountPerUser();
		            	// Potential reward for inviting every contact; for example, 5 credits per
		            	// user and 4 contacts give 20 in the invite hint.
		            	int creditFriendAmount = creditPerUser * friendAmount;
		            		
		            	Type eventListJsonType = new WalletEventListType(this).getType();
		            	WalletEventResponse eventListResponse = new Gson().fromJson(goResponse.getResponse(), eventListJsonType);
		            		
		            	// This local list shadows the field; the adapter receives it through
		            	// setItem and redraws.
		            	ArrayList<WallertEvent> events = eventListResponse.getWallertEvents();
		            	if (!events.isEmpty()) { 
		            			
		            		Log.d("MyWalletActivity", "Have transaction records." );
		            		adapter.setItem(events);
		            		adapter.notifyDataSetChanged();
		            		eventList.setVisibility(View.VISIBLE);
		            	}
		            	else {
		            		Log.d("MyWalletActivity", "No transaction records." );
		                	emptyScrollView.setVisibility(View.VISIBLE);
		                		
		            	}
		            		
		            	// If refs or its wallet is null, the balance line throws; the catch then
		            	// sets credits to 0 and leaves the text views unchanged.
		            	try {
		            			
			            	WalletEventRefs refs = eventListResponse.getRefs();
			            	credits = refs.getWallet().getCredits();

			            		
			            	// The balance is truncated for display, so 12.7 credits show as 12.
			            	creditsText.setText(String.valueOf((int)credits));
			            	if (refs != null){
			            		// With contacts and with both invite and pending counts at zero,
			            		// the invite hint shows the potential reward and the contact
			            		// count. When either count is positive, the multi hint shows both
			            		// counts. With no contacts, the text is cleared. Negative values
			            		// leave it as it was.
			            		if ( friendAmount > 0){
				            		if (refs.getInviteCount() == 0 ){ // No Friends join APP
				            			Log.d("MyWalletActivity", "(getInviteCount == 0)" );
				            			if (refs.getPendingInvite() == 0) { // No Request sent out
				            				Log.d("MyWalletActivity", "friendAmount..." + friendAmount );
				            				friendText.setText(String.format(getString(R.string.mywallet_invite_hint),creditFriendAmount, friendAmount));
				        
				            			} else if (refs.getPendingInvite() > 0){ // Have Request sent out
				            				Log.d("MyWalletActivity", "friendAmount..." + friendAmount );
				            				friendText.setText(String.format(getString(R.string.mywallet_multi_hint),refs.getInviteCount(),refs.getPendingInvite()));
				            	
				            			}
				            		} else if (refs.getInviteCount() > 0) { // have Friends join APP
				            			
				            			Log.d("MyWalletActivity", "(getInviteCount > 0)" );
				            			if (refs.getPendingInvite() == 0) { // No Request sent out
				            				Log.d("MyWalletActivity", "friendAmount..." + friendAmount );
				            				friendText.setText(String.format(getString(R.string.mywallet_multi_hint),refs.getInviteCount(),refs.getPendingInvite()));
				            					
				            			} else if (refs.getPendingInvite() > 0){ // Have Request sent out
				            				Log.d("MyWalletActivity", "friendAmount..." + friendAmount );
				            				friendText.setText(String.format(getString(R.string.mywallet_multi_hint),refs.getInviteCount(),refs.getPendingInvite()));
				            			
				            			}
				            		}
			            		} else if ( friendAmount == 0){
			            			Log.d("MyWalletActivity", "friendAmount..." + friendAmount );
			            			friendText.setText("");
			            				
			            		}
		            		}
		            	} catch (NullPointerException e) {
		            		credits = 0;
		            	}
		            }
				
				}
				
				break;
			default:
				if (offlineLayout != null)
					offlineLayout.setVisibility(View.VISIBLE);
				break;
			}
			break;
		default:
		}
	}

}
