/*
 * Shows the visible accounts as tappable rows in a container owned by the hosting tab activity,
 * followed by one footer row chosen by whether a Facebook login and enabled phone numbers exist.
 * addProfilesLayout rebuilds everything from scratch. It runs on view creation, on each resume, on
 * any change under the accounts URI while the fragment is resumed, and on handler message 100
 * while the fragment is visible. The options menu adds earn-credit and wallet items for India
 * users or those with enabled India numbers. A static request payload is shared by all instances,
 * and this fragment attaches its handler to it in onResume and detaches it in onPause.
 */
package com.dalmemex.client.app.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import com.dalmemex.R;
import com.dalmemex.client.app.MainApplication;
import com.dalmemex.client.app.MyHandler;
import com.dalmemex.client.app.TabFragmentActivity;
import com.dalmemex.client.app.base.fragment.tab.BaseTabListFragment;
import com.dalmemex.client.app.info.AccountInfoActivityNew;
import com.dalmemex.client.app.preferences.AccountsPrefActivity;
import com.dalmemex.client.controller.DalmemexSessionManager;
import com.dalmemex.client.controller.DalmemexSessionManager.DalmemexSession;
import com.dalmemex.client.controller.ProfileItem;
import com.dalmemex.client.controller.ProfileManager;
import com.dalmemex.provider.ProfilesContract;
import com.dalmemex.provider.util.AccountsUtils;
import com.dalmemex.provider.util.WalletUtils;
import com.dalmemex.request.AsyncRequest;
import com.dalmemex.util.CountryUtils;
import com.dalmemex.util.EmojiUtils;
import com.dalmemex.util.Log;
import com.dalmemex.util.NavigationUtils;
import com.dalmemex.wallet.MyWalletActivity;

import java.util.List;

/**
 * Acts as its own handler callback, so messages posted to the handler below arrive in
 * handleMessage.
 */
public class ProfilesFragmentNew extends BaseTabListFragment implements OnClickListener, MyHandler.Callback{
	
	/**
	 * Static, so one payload serves every instance; onDestroy nulls it, and onResume recreates it
	 * if a later instance finds it null.
	 */
	private static AsyncRequest.Payload payload = null;
	private String logTag = "ProfilesFragmentNew";
	private RelativeLayout headerLayout;
	ProfileManager profileManager;
	private LayoutInflater inflater;
	private LinearLayout profilesContainer;
	private Cursor cursor;
	public List<String> accountUuids;
	/**
	 * A compile-time constant, which lets it serve as a case label in handleMessage.
	 */
	private final int refreshMessageWhat = 100;
	
	private final int walletMenuItemId = 1002;
	private final int unusedMenuItemId =  1003;
	private Boolean isIndia;

	
    // My Handler stuff
	private final MyHandler handler = new MyHandler(this);	
	
	/**
	 * Built with the handler, so onChange is delivered through that handler rather than on the
	 * thread that changed the data.
	 */
	private ContentObserver accountObserver = new ContentObserver(handler) {

        @Override
        public void onChange(boolean selfUpdate) {

	        // Any change rebuilds the whole list instead of patching single rows.
	        addProfilesLayout();

        }

    };
    
    private Menu optionsMenu = null;
	private MenuItem earnCreditMenuItem = null;
	private TextView earnCreditCountView;
	private View earnCreditActionView = null;
	private OnClickListener earnCreditClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Stays 0 when no tab activity is available, so the credit handler then gets a zero
			// count.
			int uncatched_earn_count = 0;
			TabFragmentActivity tabActivity = getTabActivity(); 
			if(tabActivity != null)
				uncatched_earn_count = tabActivity.getEarnCreditCount();

			WalletUtils.handleEarnCreditOnClick(getActivity(), uncatched_earn_count);
		}
	};
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this, the framework would not call onCreateOptionsMenu and the menu items would
		// never appear.
		setHasOptionsMenu(true);

        // Takes title string from bundle
		Bundle arguments = getArguments();
		if (arguments != null) {
			mTitle = arguments.getString("TITLE");
		}
		
		payload = new AsyncRequest.Payload();
	}
    
    @Override
    public View onCreateView(LayoutInflater layoutInflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = layoutInflater.inflate(R.layout.tab_contact_list, null);
        
        TextView accountNameView = (TextView) rootView.findViewById(R.id.tv_accountname);
		LinearLayout headerLayout = (LinearLayout)rootView.findViewById(R.id.header_contact_profile);
		headerLayout.setClickable(true);	
		// Tapping the header switches the tab activity to the 'me' page; the cast assumes the host
		// is a TabFragmentActivity.
		headerLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				((TabFragmentActivity)getActivity()).goToPage(NavigationUtils.MainNavigation.me);
			}
		});
		
		final DalmemexSession dalmemexSession = DalmemexSessionManager.getInstance().getDalmemexSession();
		
		Log.d(logTag, "Your DalmemexID = " + dalmemexSession);
		
		// The ID is shown only when the session has both an authorization and a DalmemexId.
		// Otherwise the layout's own text stays.
		if(dalmemexSession != null && !TextUtils.isEmpty(dalmemexSession.getAuthorization()) && !TextUtils.isEmpty(dalmemexSession.getDalmemexId())) {
			accountNameView.setText(dalmemexSession.getDalmemexId());
		}
		return rootView;
    }
    
    @Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setUpViews(view);
	}
    
    private void setUpViews(View view) {	
		isIndia = CountryUtils.isIndia(getActivity());
		addProfilesLayout();		
	}
    
    @Override
	public void onResume() {
    	super.onResume();		
        // Clearing the field makes the rebuild below take its query branch.
        if(cursor != null) 
        {
    		cursor = null;
		}
        
        addProfilesLayout();
        
        // Registered with descendants included and removed in onPause, so changes made while
        // paused are caught only by the rebuild above on the next resume.
        getActivity().getApplicationContext().getContentResolver().registerContentObserver(ProfilesContract.Accounts.CONTENT_URI, true, accountObserver);
        if (payload == null) {
			payload = new AsyncRequest.Payload();
		}
        payload.handler = handler;
	}
    
    @Override
   	public void onPause() {		
    	super.onPause();
    	
    	getActivity().getApplicationContext().getContentResolver().unregisterContentObserver(accountObserver);
   		
   		// Detaching the handler keeps a paused fragment from receiving payload messages.
   		if(payload != null) 
			payload.handler = null;
   		
   		if(cursor != null)
   		{
   			cursor = null;
   		}
	}
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	
    	if(cursor != null)
		{
			cursor.close();
			cursor = null;
		}
    	if(headerLayout != null)
    	{
    		headerLayout.setOnClickListener(null);
    		headerLayout = null;
    	}
    	// Clears the static payload for every instance, not only this one.
    	payload = null;
    	if(profilesContainer != null)
    	{
    		profilesContainer.removeAllViews();	
    	}
    	
        optionsMenu = null;
    	earnCreditCountView = null;
    	if(earnCreditActionView != null)
    	{
    		earnCreditActionView.setOnClickListener(null);
    		earnCreditActionView = null;
    	}
    }
    
    @SuppressLint("NewApi")
	@Override
   	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
       	setTitle(getString(R.string.app_name_contact_list));
		// Cleared first so items from earlier builds do not stack up; when the condition below
		// fails, the menu stays empty.
		menu.clear();
		
		// Items show on India devices, or elsewhere when at least one enabled, visible India phone
		// number exists.
		if(CountryUtils.isIndia(getActivity()) || !AccountsUtils.getEnabledVisibleIndiaPhoneNums(getActivity()).isEmpty()) {
			optionsMenu = menu;
			inflater.inflate(R.menu.fragment_phone_main, menu);
	        
			earnCreditMenuItem = menu.findItem(R.id.earn_credit_menu_item__f_pm);
			if(earnCreditMenuItem != null) {
				earnCreditActionView = earnCreditMenuItem.getActionView();
				earnCreditCountView = (TextView)earnCreditActionView.findViewById(R.id.credit_count__amcc);
				earnCreditActionView.setOnClickListener(earnCreditClickListener);
				
				TabFragmentActivity tabActivity = getTabActivity(); 
				if(tabActivity != null)
					tabActivity.refreshEarnCreditCount(earnCreditCountView, earnCreditMenuItem);
			}
		}
		   		
   		// On every menu build the action bar loses its home button, shows the title, and the
   		// drawer is locked closed.
   		ActionBar actionBar = getActionBarActivity().getSupportActionBar(); 
   		actionBar.setHomeButtonEnabled(false);
   		actionBar.setDisplayShowTitleEnabled(true);
   		((TabFragmentActivity)getActivity()).getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
   		super.onCreateOptionsMenu(menu, inflater);

   	}
       
       @Override
       public boolean onOptionsItemSelected(final MenuItem item) {
          
    	   // Both cases fall through to super, so the base class still sees every selection.
    	   switch (item.getItemId()) {
        	case R.id.earn_credit_menu_item__f_pm:
				TabFragmentActivity tabActivity = getTabActivity(); 
				if(tabActivity != null)
					WalletUtils.handleEarnCreditOnClick(getActivity(), tabActivity.getEarnCreditCount());
        		break;
        	case R.id.my_wallet_mi:
    			Intent intent = new Intent(getActivity().getApplicationContext(), MyWalletActivity.class);
    			startActivity(intent);
        		break;
        	}
    	   return super.onOptionsItemSelected(item);
          
       }

    
	@Override
	public void onRequestPermissionGranted(int requestCode, int requestAction) {
	}

	@Override
	public void onRequestPermissionFailed(int requestCode, int requestAction) {
	}

	@Override
	public void onRefreshUI(boolean refresh) {
	}

	@Override
	public void onClick(View v) {
		final int id = v.getId();
	}
	
	/**
	 * Stores the title under "TITLE", the key onCreate reads back into mTitle.
	 */
	public static Fragment newInstance(String title) {
		Bundle bundle = new Bundle();
		bundle.putString("TITLE", title);
		
		ProfilesFragmentNew fragment = new ProfilesFragmentNew();
		fragment.setArguments(bundle);
		return fragment;
	}
	
	/**
	 * Rows are built only when cursor is null. After the loop the cursor is closed and nulled, so
	 * every call rebuilds the rows. When it is non-null, this call only clears it, and the emptied
	 * container gets just the footer.
	 */
	public boolean addProfilesLayout() {	
		// Needs the fragment to be attached to a tab activity, because the container lives in that
		// activity's layout, not in this fragment's view.
		final Context context = getTabActivity().getApplicationContext();
		profileManager = ((MainApplication)context.getApplicationContext()).getProfileManager();
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		profilesContainer = (LinearLayout)getTabActivity().findViewById(R.id.ll_profiles_container);
		
		int i = 0;
	
		accountUuids = AccountsUtils.getVisibleAccountUuids(getActivity().getApplicationContext());
		Log.d(logTag, "mAccountUuid...." + accountUuids);
		if(profilesContainer != null){			
			// Removes old rows and the old footer, so each call leaves only the current rows plus
			// one footer.
			profilesContainer.removeAllViews();	
		}	
		
		if(cursor != null)
		{
			cursor = null;
		}
		else
		{
			Log.d(logTag, "mCursor is null and ready to getVisibleAccountCursor.");
			cursor = AccountsUtils.getVisibleAccountCursor(getTabActivity().getApplicationContext());
			
			View addProfilesView ;
			
			if(cursor != null)
			{		
				// An empty cursor is after-last right after moveToFirst, so no rows are added and
				// only the footer shows.
				cursor.moveToFirst();
				while(!cursor.isAfterLast())
				{
					addProfilesView = inflater.inflate(R.layout.fragment_profile_item_new, null);
					// Row ids are the loop index: 0 for the first account, 1 for the second, and
					// so on.
					addProfilesView.setId(i);
					ImageView thumbnailView = (ImageView)addProfilesView.findViewById(R.id.icon_image_vew__fcli);
					TextView nameView = (TextView)addProfilesView.findViewById(R.id.title_text_view__fcli);		
					TextView numberView = (TextView)addProfilesView.findViewById(R.id.description_number_text_view__fcli);
					nameView.setTextColor(getResources().getColor(R.color.blue_star_background));
					numberView.setTextColor(getResources().getColor(R.color.blue_star_background));
					
					final int index_account_uuid = cursor.getColumnIndexOrThrow("uuid");	
					final String account_uuid = cursor.getString(index_account_uuid);
					Log.d(logTag, "account_uuid....", account_uuid);
					final ProfileItem account = profileManager.getAccount(context, account_uuid);					
					final String accountName = account.getProfileName();
					
					
					// Background color depends on the account status.
					final int colorId;
					final int status = AccountsUtils.getStatus(context, account_uuid);
					// Example: an account with status 1, or the uuid "user" whatever its status,
					// gets a white row; any other status gives a light grey row.
					if((1 == status) || account_uuid.equals("user") ) {
						colorId = R.color.white;
					}
					else {
						colorId = R.color.light_grey_profiles;
					}
					addProfilesView.setBackgroundColor(context.getResources().getColor(colorId));
					nameView.setText(accountName);
			
					// The prefix picks the second line: a uuid starting with "*" shows the
					// local-number label, one like "fb123" the Facebook label, and any other uuid
					// the account's phone number.
					if(account_uuid.startsWith("*")){
						numberView.setText(R.string.status_local_number);
					}
					else if(account_uuid.startsWith("fb")){
						numberView.setText(R.string.status_facebook_number);
					}else{
						numberView.setText(account.getPhoneNumber());
					}
					
					// Tries the stored bitmap first, then a drawable drawn from the name when its
					// first character is not an emoji, then the default picture; an empty name
					// goes straight to the default.
					Bitmap avatarBitmap = account.getThumbnail(context);
					
					if(avatarBitmap != null)
					{
						thumbnailView.setImageBitmap(avatarBitmap);
					}
					else if (!TextUtils.isEmpty(accountName) && EmojiUtils.isNotEmojiCharacter(accountName.charAt(0))) {
						thumbnailView.setImageDrawable(ProfileManager.drawTextToDrawable(context, accountName, account_uuid, false));	
					}
					else {
						// Get and set default thumbnail.
						thumbnailView.setImageResource(R.drawable.profile_no_picture);
					}
					
					// account_uuid is final and captured per iteration, so each row opens the info
					// screen for its own account.
					addProfilesView.setOnClickListener(new OnClickListener() {			
						@Override
						public void onClick(View v) {			
							Intent intent = new Intent(context, AccountInfoActivityNew.class);
							intent.putExtra("uuid", account_uuid);
							startActivity(intent);
						}
					});
					
					profilesContainer.addView(addProfilesView);
					cursor.moveToNext();
					i++;
				}		
				// Closing and nulling here makes the next call query again instead of taking the
				// clear-only branch.
				cursor.close();
				cursor = null;
			}		
		}
		
		// Runs on both branches, so even the clear-only path ends with a footer.
		addFooterView();
		return true;
	}

	protected void addFooterView() {
		// Read again on each call, so a country change shows up on the next rebuild.
		isIndia = CountryUtils.isIndia(getActivity());
		Log.d(logTag, "mIsIndia..." + isIndia);
		View footerView;
		boolean haveFacebook = AccountsUtils.haveLoginFacebookAccount(getTabActivity());
		List<String> enablePhoneNumber = AccountsUtils.getEnableVisiblePhoneList(getTabActivity());
		
		// Facebook login with no enabled phone numbers: India gets the no-accounts layout, with
		// the earnable amount and the contact count formatted into its text, and other countries
		// get the Facebook layout.
		if(haveFacebook && 0 == enablePhoneNumber.size())
		{
			if(isIndia)
			{
				Log.d(logTag, "Have Facebook account, no Phone number. (India)");
				footerView = inflater.inflate(R.layout.fragment_noaccounts, null);				
	            profilesContainer.addView(footerView);		
	    		final TextView noAccountText = (TextView)footerView.findViewById(R.id.tv_noaccount_text);
	    		
	    		int waiting = WalletUtils.getCanEarnMoney(getActivity());
	    		int numOfContact = WalletUtils.getnumOFContact(getActivity());
	    		noAccountText.setText(String.format(getResources().getString(R.string.no_accounts), waiting, numOfContact));			
	    			
			}
			else {
				Log.d(logTag, "No Facebook account, have Phone number. (International)");
				footerView = inflater.inflate(R.layout.fragment_account_facebook, null);	
	            profilesContainer.addView(footerView);
			}			
		}
		else if(!haveFacebook && !(0 == enablePhoneNumber.size()))
		{
			Log.d(logTag, "No Facebook account, have phone number.");
			footerView = inflater.inflate(R.layout.fragment_account_phone, null);			
	        profilesContainer.addView(footerView);
		}
		else
		{
			// Reached when there are both a Facebook login and phone numbers, or neither, and
			// shows the same phone layout as the branch above.
			Log.d(logTag, "enablePhoneNumber is null.");
			footerView = inflater.inflate(R.layout.fragment_account_phone, null);			
	        profilesContainer.addView(footerView);	
		}			
		// Every footer variant opens the accounts preferences screen when tapped.
		footerView.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				 Intent intent = new Intent(getActivity(), AccountsPrefActivity.class);
				 startActivity(intent);
			}
		});		
	}
	
    @Override
	public void handleMessage(Message msg) {

		// Messages that arrive while detached or hidden are dropped, not deferred; the next resume
		// rebuilds the list anyway.
		if (isDetached() || !isVisible()) {
			return;
		}

		switch (msg.what) {
		// Only what 100 is handled, and any other message is ignored.
		case refreshMessageWhat:
			Log.d(logTag, "EVENT_REFRESH_PROFILES_LIST");
			addProfilesLayout();
			break;
		}

	}
}
