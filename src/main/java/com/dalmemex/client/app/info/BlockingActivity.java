/*
 * Lets the user view and edit the block list of one account, identified by the uuid extra.
 * onResume shows a progress dialog and asks the service adapter for the list; the server's reply
 * arrives as MSG_PROCESS_RESPONSE in handleMessage. processResponse parses that reply and rebuilds
 * the shared profiles list and excludedUsers set. Additions come from a contact picker through
 * onActivityResult, deletions from a confirmation dialog, and a flush from the menu. Each request
 * first records its kind in command, so an accepted reply can be applied to the list stored on the
 * device. Callbacks are registered in onResume and removed in onPause.
 */
package com.dalmemex.client.app.info;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.dalmemex.client.R;
import com.dalmemex.client.app.MainApplication;
import com.dalmemex.client.app.MyHandler;
import com.dalmemex.client.app.base.BaseListActivity;
import com.dalmemex.client.app.contact.SelectDalmemexNumContactActivity;
import com.dalmemex.client.app.contact.SelectContactActivity;
import com.dalmemex.client.controller.ProfileItem;
import com.dalmemex.client.controller.ProfileManager;
import com.dalmemex.client.controller.ServiceManager;
import com.dalmemex.client.widget.BlockingAdapter;
import com.dalmemex.service.xmpp.ChatServer;
import com.dalmemex.service.xmpp.iq.DalmemexServerResponseCode;
import com.dalmemex.util.BlockingUtils;
import com.dalmemex.util.Helper;
import com.dalmemex.util.JsonHelper;
import com.dalmemex.util.Log;
import com.dalmemex.util.Network;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

import unnamed.ProfileCallbackHandler;
import unnamed.ConfirmClickListener2;
import unnamed.BlockNumbersClickListener;
import unnamed.IQCallbackHandler;

public class BlockingActivity extends BaseListActivity implements MyHandler.Callback{
	private final String TAG ="BlockingActivity" ;
	private BlockingAdapter adapter;
	private TextView emptyView;
	private ListView listView;
	/**
	 * Used both as the intent extra key and as the saved-state key for blockAccount.
	 */
	public static final String BLOCK_ACCOUNT = "block_account";
	private String blockAccount;
	/**
	 * Holds the kind of the request in flight ("add", "del" or "flush"). When STATUS_ACCEPTED
	 * arrives, processResponse uses it to decide what to change.
	 */
	private String command;
	/**
	 * The account whose block list is shown. A value starting with "*" sends the add action to the
	 * number-based picker.
	 */
	private String uuid;
	private ServiceManager serviceManager;
	private ProfileManager profileManager;
	/**
	 * This same list object is handed to the adapter. It is changed in place and then passed again
	 * through setBlockData.
	 */
	private List<ProfileItem> profiles = new ArrayList<ProfileItem>();
	/**
	 * Replaced by each picker result and read when an "add" request is accepted.
	 */
	private List<String> pendingNumbers = new ArrayList<String>();
	private final int requestCodeSelectContacts = 101;
	private final int requestCodeSecond=102;
	public final int MSG_PROCESS_RESPONSE=103;
	private MyHandler handler = new MyHandler(this);
	private boolean requestedProfile=false;
	private final String profileRequestKey="mRequestedProfile";
	/**
	 * Numbers already blocked, passed to the pickers as EXCLUDE so they cannot be picked again. It
	 * is cleared and refilled together with profiles.
	 */
	private Set<String>excludedUsers=new HashSet<String>();

	// accessors used by the callback and listener classes
	public static BlockingAdapter getAdapter(BlockingActivity activity) {
		return activity.adapter;
	}

	/**
	 * No method of this class assigns "del", so the delete branch of processResponse depends on a
	 * value set here or taken from the intent.
	 */
	public static String setCommand(BlockingActivity activity, String command) {
		activity.command = command;
		return command;
	}

	public static String getUuid(BlockingActivity activity) {
		return activity.uuid;
	}

	public static ServiceManager getServiceManager(BlockingActivity activity) {
		return activity.serviceManager;
	}

	public static MyHandler getHandler(BlockingActivity activity) {
		return activity.handler;
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        Intent intent=getIntent();
        if (intent!=null){
        	blockAccount=intent.getStringExtra(BLOCK_ACCOUNT);
        	command=intent.getStringExtra("action");
        	uuid=intent.getStringExtra("uuid");
        }
        // The same flag is restored again in onRestoreInstanceState.
        if (savedInstanceState!=null){
        	requestedProfile=savedInstanceState.getBoolean(profileRequestKey);
        }
        setContentView(R.layout.blocking_list);
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        emptyView=(TextView)findViewById(R.id.empty_text);
        listView = getListView();
        adapter = new BlockingAdapter(this,profiles);
        listView.setAdapter(adapter);
        serviceManager=MainApplication.getServiceManager(this);
        profileManager=((MainApplication)getApplication()).getProfileManager();
    }
    
    /**
     * Runs after onCreate, so the saved blockAccount and uuid replace the intent values. command
     * keeps whatever the intent gave.
     */
    protected void onRestoreInstanceState(Bundle savedInstanceState){
    	super.onRestoreInstanceState(savedInstanceState);
    	if (savedInstanceState!=null){
    		blockAccount=savedInstanceState.getString(BLOCK_ACCOUNT);
    		uuid=savedInstanceState.getString("uuid");
    		requestedProfile=savedInstanceState.getBoolean(profileRequestKey);
    	}
    }
    
	protected void onResume(){
		Log.d(TAG, "onResume");
		super.onResume();
		// Without a connection, neither callbacks nor the list request are set up on this resume.
		if(!Network.isConnected(this)){
			// no network dialog
			showDialog(1102);
			return;
		}
		else{
			// progress dialog
			showDialog(1100);
			// Both callbacks must be registered before the request is sent, so the reply has
			// somewhere to arrive.
			profileManager.registerCallback(mProfileCallback);
			if (serviceManager!=null)
			{
				serviceManager.setActivity(this);
				serviceManager.registerIQCallback(mIQCallback);
			}
			// Asks for the full block list again on every resume, which rebuilds the screen from
			// the server's reply.
			if (serviceManager!=null&&serviceManager.mAdapter!=null&&uuid!=null){
				serviceManager.mAdapter.getBlockingRequest(uuid);
			}
		}
	}
	
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState!=null){
			savedInstanceState.putString(BLOCK_ACCOUNT, blockAccount);
			savedInstanceState.putString("uuid", uuid);
			savedInstanceState.putBoolean(profileRequestKey, requestedProfile);
		}
		super.onSaveInstanceState(savedInstanceState);
	}
	
	protected void onPause(){
		super.onPause();
		Log.d(TAG, "onPause()");
		// Undoes the registrations made in onResume, using the same callback instances.
		serviceManager.clearActivity(this);
		serviceManager.unregisterIQCallback(mIQCallback);
		profileManager.unregisterCallback(mProfileCallback);
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.blocking_menu, menu);
        return true;
    }
	
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
		// The up button and the cancel item both act as Back.
		case R.id.cancel_menu:{
			onBackPressed();
			break;
		}
		case R.id.add:{
			if(!Network.isConnected(this)){
				showDialog(1102);
			}
			else{
				if (uuid.startsWith("*"))
				{
					Intent intent = new Intent(this,SelectDalmemexNumContactActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					intent.putExtra("action", SelectDalmemexNumContactActivity.ACTION_BLOCKING);
					// Already-blocked numbers are handed to both pickers so they are left out.
					intent.putStringArrayListExtra("EXCLUDE", new ArrayList<String>(excludedUsers));
					intent.putExtra("HAVE_USER_LIMIT", false);
					startActivityForResult(intent,requestCodeSelectContacts);
				}
				else
				{
					Log.d(TAG,"R.id.add mExcludeUsers"+excludedUsers);
					Intent intent=new Intent(getBaseContext(),SelectContactActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					intent.putExtra("action", SelectContactActivity.ACTION_SELECT_MEMBERS);
					intent.putExtra("OLD_MEMBERS", profiles.size());
					intent.putStringArrayListExtra("EXCLUDE", new ArrayList<String>(excludedUsers));
					intent.putExtra("HAVE_USER_LIMIT", false);
					startActivityForResult(intent, requestCodeSelectContacts);
				}
			}
			break;
		}
		case R.id.flush:{
			if(!Network.isConnected(this)){
				showDialog(1102);
			 }else {
				 showDialog(1100);
				 // command is set before the request so that the accepted reply takes the flush
				 // branch.
				 command="flush";
				 serviceManager.mAdapter.setBlockingRequest(uuid, "flush", null);
			}
			break;
        }
		
		}
		// Every item, handled or not, is still passed to the superclass.
		return super.onOptionsItemSelected(item);
	}
	
	public void onDeleteBlockingClick(View view) {
		// Only views tagged with a String number start a delete. Any other tag is ignored.
		if (!(view.getTag() instanceof String))return;
		if(!Network.isConnected(this)){
			showDialog(1102);
		}else{
	            ArrayList<String> numbers = new ArrayList<String>();
	            String blockedNumber = normalizeNumber((String)view.getTag());
	            numbers.add(blockedNumber);
	            // Remembered so the "del" branch of processResponse knows which entry to remove.
	            blockAccount = blockedNumber;
	            Bundle extras = new Bundle();
	            extras.putString("uuid", blockedNumber);
	            extras.putStringArrayList("number", numbers);
	            // delete confirmation dialog
	            showDialog(1001, extras);
	    	}
		}
	 
	
    /**
     * Drops one leading "+" and then applies Helper.trimPhoneNumber. For example, "+12345" becomes
     * "12345" before trimming. A null number is returned as null.
     */
    private String normalizeNumber(String number) {
		if (number != null) {
			if (number.startsWith("+")) {
				number = number.substring(1);
			}
			number = Helper.trimPhoneNumber(number);
		}
		return number;
	}
    
	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		Log.d(TAG,"onCreateDialog(", id, ")");
		Dialog dialog = null;
			switch(id) {
			
			case 1001:{
				// The positive button gets no listener here because onPrepareDialog sets it each
				// time the dialog is shown.
				dialog=new AlertDialog.Builder(this)
				.setTitle(R.string.alert_title_delete)
				.setMessage(R.string.alert_msg_delete)
				.setPositiveButton(R.string.btn_ok, null)
				.setNegativeButton(R.string.btn_cancel, null)
				.create();
			}
			break;
				
			case 1002:{
				// Cannot be cancelled, so the user must press OK, which runs
				// ConfirmClickListener2.
				dialog=new AlertDialog.Builder(this)
				.setTitle(R.string.alert_title_invalid_token)
				.setMessage(R.string.alert_msg_invalid_token)
				.setPositiveButton(R.string.btn_ok, new ConfirmClickListener2(this))
				.setCancelable(false)
				.create();
			}
			break;
			case 1100:
			{
				// A non-cancellable spinner. Its text is chosen in onPrepareDialog.
				ProgressDialog progressDialog=new ProgressDialog(this);
				progressDialog.setCancelable(false);
				dialog=progressDialog;
				break;
		    }
			default:
				// Any other id, including 1102, is left to the superclass.
				dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}
    
	@Override
	@Deprecated
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		Log.i(TAG,"onPrepareDialog(", id, ")");
		super.onPrepareDialog(id, dialog, args);
		switch(id){
		
		// A managed dialog is built once per id and then reused, so the listener is rebuilt here
		// each time to carry the numbers of the current delete.
		case 1001:{
			ArrayList<String> numbers = args.getStringArrayList("number");
			AlertDialog alertDialog=(AlertDialog)dialog;
			alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getText(R.string.btn_ok), new BlockNumbersClickListener(this, numbers));
		}
		break;
		case 1100:{
			CharSequence message=null;
			// showDialog(1100) without a bundle passes null args, and the default progress text is
			// then used.
			if(args!=null){
				 message = args.getCharSequence("message");
			}
			final ProgressDialog progressDialog = (ProgressDialog)dialog;
			progressDialog.setMessage(TextUtils.isEmpty(message) ? getText(R.string.progress_common) : message);
			break;
			}
		}
	}
    
	
	/**
	 * The reply must be JSON with an integer "resp" field. Anything else, or a code not listed
	 * below, leaves the screen unchanged.
	 */
	private void processResponse(String resultStr){
		Log.d(TAG,"processResponse resultStr = ", resultStr);
		JSONObject json = JsonHelper.stringToJSONObject(resultStr);
		if (json!=null&&json.has("resp")){
			switch (JsonHelper.getIntFromJson(json,"resp")){
				
			case DalmemexServerResponseCode.STATUS_OK:{
				// STATUS_OK carries the whole list, so profiles and excludedUsers are rebuilt from
				// it, and the empty view is shown when the list has no numbers.
				List<String> numbersString = BlockingUtils.getBlockList(json);
				if (numbersString.size()==0){
					emptyView.setVisibility(View.VISIBLE);
					profiles.clear();
					excludedUsers.clear();
					adapter.setBlockData(profiles);
					adapter.notifyDataSetChanged();
				}else{
					emptyView.setVisibility(View.GONE);
					profiles.clear();
					excludedUsers.clear();
					for (String number:numbersString){
						profiles.add(profileManager.getProfile(number));
						excludedUsers.add(number);
					}
					if (ChatServer.DEBUG){
						Toast.makeText(this, "get block list , status ok", Toast.LENGTH_SHORT).show();
					}
					adapter.setBlockData(profiles);
					adapter.notifyDataSetChanged();
				}
				break;
			}
			case DalmemexServerResponseCode.ERROR_NOT_AUTHORIZED:{
				Log.d(TAG, "get blocklist stats = DalmemexServerResponseCode.ERROR_NOT_AUTHORIZED");
				// invalid token dialog
				showDialog(1002);
				break;
			}
			case DalmemexServerResponseCode.INTERNAL_SERVER_ERROR:{
				Log.d(TAG, "get blocklist stats = DalmemexServerResponseCode.INTERNAL_SERVER_ERROR");
				Toast.makeText(this, R.string.blocking_server_error, Toast.LENGTH_SHORT).show();
				break;
			}
			case DalmemexServerResponseCode.STATUS_ACCEPTED:{
				if (command.equals("del")){
					if (ChatServer.DEBUG){					
						Toast.makeText(this, "mCommand = "+command, Toast.LENGTH_SHORT).show();
					}
					BlockingUtils.removeFromLocalBlockList(getBaseContext(), uuid, blockAccount);
					// Finds the index of blockAccount. With profiles [A, B, C] and blockAccount B,
					// the loop stops at 1 and B is removed. If nothing matches, i ends at 3, which
					// equals the size, so nothing is removed.
					int i=0;
					for (ProfileItem item:profiles){
						if (item.getUuid().equals(blockAccount)){
							excludedUsers.remove(blockAccount);
							break;
						}
						i++;
					}
					if (i<profiles.size()){profiles.remove(i);}
					adapter.setBlockData(profiles);
					adapter.notifyDataSetChanged();
					// The empty view follows the adapter's count after the removal.
					emptyView.setVisibility(adapter.getCount()>0? View.GONE:View.VISIBLE);
				}
				else if (command.equals("add")){
					if (ChatServer.DEBUG){					
						Toast.makeText(this, "mCommand = "+command, Toast.LENGTH_SHORT).show();
					}
					// Each picked number is stored on the device, added to the list and excluded
					// from later picks.
					if (!pendingNumbers.isEmpty()){
						for (String number:pendingNumbers){
							BlockingUtils.storeBlockedUser(getApplicationContext(), uuid, number);
							profiles.add(profileManager.getProfile(number));
							excludedUsers.add(number);
						}
						adapter.setBlockData(profiles);
						adapter.notifyDataSetChanged();
						emptyView.setVisibility(View.GONE);
						}
					else{BlockingUtils.storeBlockedUser(getApplicationContext(), uuid, blockAccount);}
				}
				
				else if (command.equals("flush")){
					if (ChatServer.DEBUG){					
						Toast.makeText(this, "mCommand = "+command, Toast.LENGTH_SHORT).show();
					}
					// Clears the list stored on the device for this uuid and empties the screen to
					// match.
					BlockingUtils.clearlocalBlockList(this, uuid);
					profiles.clear();
					excludedUsers.clear();
					adapter.setBlockData(profiles);
					adapter.notifyDataSetChanged();
					emptyView.setVisibility(View.VISIBLE);
				}
			}
		}
		}
	}
	
	protected void onActivityResult(int requestCode,int resultCode,Intent data){
		Log.d(TAG,"onActivityResult(", requestCode,",",resultCode,",", data ,")");
		switch (requestCode){
			
			// Allowed as a case label because the field is a final int initialised with a
			// constant.
			case requestCodeSelectContacts:{
			if(Activity.RESULT_OK==resultCode){
				// A null result sends no request, and pendingNumbers then stays null.
				pendingNumbers=data.getStringArrayListExtra("NEW_MEMBERS");
				if (pendingNumbers!=null){
					Log.d(TAG, "NEW_ADD_MEMBERS array's size =", pendingNumbers.size());
					if(!Network.isConnected(this)){
						showDialog(1102);
					}else{
						 showDialog(1100);
						 command="add";
						 serviceManager.mAdapter.setBlockingRequest(uuid, "add", pendingNumbers);
					}
				}
			}
		}
			break;
					
			default:
			break;
	 }
} 
	
	
	@Override
	public void handleMessage(Message message) {
	  Log.i(TAG,"handleMessage:", message.what, " [this=", this, "]");
		switch(message.what) {
		case MSG_PROCESS_RESPONSE:{
			// The progress dialog is closed before the reply is applied, including when the reply
			// is an error.
			tryDismissDialog(1100);
			Bundle data=message.getData();
			String resp=data.getString("result");
			processResponse(resp);
			break;
		}
		}
	
	}
	/**
	 * Field initialisers run when the object is built, so both callbacks exist before onResume.
	 * Because each is a single instance, unregistering in onPause removes the same object that was
	 * registered.
	 */
	private ProfileManager.Callback mProfileCallback=new ProfileCallbackHandler(this);
	private ServiceManager.IQCallBack mIQCallback=new IQCallbackHandler(this);
}
