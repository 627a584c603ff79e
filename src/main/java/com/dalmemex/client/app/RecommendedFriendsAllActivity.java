/*
 * Shows the recommended-friends list page by page, opens a chat when a row is tapped, and adds a
 * user to the may-know list from a row's button. Every network reply comes back through MyHandler
 * to handleMessage: code 100 carries a page of friends and code 101 carries profiles for a tapped
 * row. onCreate requests the first page with no cursor; when the adapter reaches the end,
 * onLoadMore appends a null placeholder row and requests the page after nextPage. handleMessage
 * then replaces that placeholder with the new rows, or dropLoadingRow removes it when the reply is
 * empty or fails. The adapter, the friends list and userRefs are shared state kept in step through
 * these calls.
 */
package com.dalmemex.client.app;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.dalmemex.R;
import com.dalmemex.client.app.base.BaseActivity;
import com.dalmemex.client.controller.ProfileItem;
import com.dalmemex.client.controller.ProfileManager;
import com.dalmemex.client.model.utils.ResponseParser;
import com.dalmemex.client.widget.RecommendedFriendsAllAdapter;
import com.dalmemex.edge.request.GetUsersProfileRequest;
import com.dalmemex.edge.request.contact.AddMayKnowListRequest;
import com.dalmemex.edge.response.NextResponse;
import com.dalmemex.edge.response.RecommendedFriendsData;
import com.dalmemex.edge.response.RecommendedFriendsRespond;
import com.dalmemex.edge.response.RefsResponse;
import com.dalmemex.edge.response.UserProfileResponse;
import com.dalmemex.util.DialogHelper;
import com.dalmemex.util.GsonHelper;
import com.dalmemex.util.Log;
import com.dalmemex.util.NavigationUtils;
import com.dalmemex.util.Network;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RecommendedFriendsAllActivity extends BaseActivity implements MyHandler.Callback,
		RecommendedFriendsAllAdapter.OnRecommendedFriendsAllListener {
	
	private final String logTag = this.getClass().getSimpleName();
    private ProfileManager profileManager;
    
    private RecyclerView friendsList;
    private RecommendedFriendsAllAdapter friendsAdapter;
    private ProgressDialog progressDialog;
	
	/**
	 * User reference data merged in from every page's refs; the adapter receives this map on the
	 * first load.
	 */
	private Map<String, RefsResponse.UserData> userRefs = new HashMap<>();
	/**
	 * Rows shown by the adapter; the last element is null while a further page is loading.
	 */
	private List<RecommendedFriendsData> friends = new ArrayList<>();
	
	private Handler handler;
	/**
	 * Paging cursor from the last non-empty page; it stays null until then, so onLoadMore does
	 * nothing before the first page arrives.
	 */
	private NextResponse nextPage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_recommended_friends);

		MainApplication app = (MainApplication) getApplication();
		profileManager = app.getProfileManager();
		handler = new MyHandler(this);
		
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowHomeEnabled(true);
		}
		
		friendsList = (RecyclerView) findViewById(R.id.recommended_friends_list);
		friendsList.setLayoutManager(new LinearLayoutManager(this));
		friendsList.setHasFixedSize(true);
		friendsAdapter = new RecommendedFriendsAllAdapter(getBaseContext(),
				friends, friendsList);
		friendsList.setAdapter(friendsAdapter);
		friendsAdapter.setUseHeader(true);
		friendsAdapter.setOnRecommendedFriendsAllListener(this);
    	
		this.progressDialog = new ProgressDialog(this);
		this.progressDialog.setMessage(getString(R.string.dialog_open_friend_list));
		this.progressDialog.setCancelable(false);
		// The dialog cannot be cancelled and is dismissed when the first handler reply arrives,
		// whatever its outcome.
		this.progressDialog.show();
		
		profileManager.getRecommendationManger().getRecommendedFriends(handler, 100, null);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		friendsAdapter.notifyDataSetChanged();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (friendsAdapter != null) {
			// Detaches the listener and the adapter so that no callbacks reach this activity after
			// it is destroyed.
			friendsAdapter.setOnRecommendedFriendsAllListener(null);
			friendsAdapter = null;
		}
		if (friendsList != null) {
			friendsList.setAdapter(null);
			friendsList = null;
		}
		if (friends != null) {
			friends.clear();
		}
	}
	

	/**
	 * Removes the null placeholder added by onLoadMore, if present, and lets paging continue.
	 */
	private void dropLoadingRow() {
		// Only the last element is checked because onLoadMore appends the placeholder there; with
		// an empty list last is -1 and nothing changes.
		int last = friends.size() - 1;
		if (last >= 0 && friends.get(last) == null) {
			friends.remove(last);
			friendsAdapter.notifyDataSetChanged();
			friendsAdapter.setLoaded();
		}
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
			case 100: {
				Bundle data = msg.getData();
				// Dismissed on every page reply, including failures, so the first-load dialog
				// never stays up.
				DialogHelper.tryDismissDialog(progressDialog);
				if (Network.isConnected(this)) {
					boolean isScs = data.getBoolean("is_scs");
					if (isScs) {
						String body = data.getString("body");
						RecommendedFriendsRespond friendData = 
								GsonHelper.fromJson(body, RecommendedFriendsRespond.class);
						// An empty or unparsable page only drops the loading row; nextPage is unchanged.
						if (friendData == null
								|| friendData.getData() == null
								|| friendData.getData().isEmpty()) {
							dropLoadingRow();
							break;
						}
						
						RefsResponse refsResponse = friendData.getRefs();
						List<RecommendedFriendsData> newData = new ArrayList<>();
						List<RecommendedFriendsData> receivedFriends = friendData.getData();
						
						if (refsResponse != null && refsResponse.getUserIds() != null) {
							Map<String, RefsResponse.UserData> userIDMap = refsResponse.getUserIds();
							userRefs.putAll(userIDMap);
						}
						
						if (receivedFriends != null) {
							for ( RecommendedFriendsData friend : receivedFriends) {
								// Only entries linked to an account and not marked special are
								// kept, so a page can shrink or even become empty after this
								// filter.
								if (friend.isLinkToAccount() && !friend.isSpecialUser()) {
									newData.add(friend);
								}
							}
						}
						
						// First load: the friends field is replaced by the new list, so
						// updateDataSet hands that new list object and userRefs to the adapter,
						// which was built with the old one.
						if (friends.isEmpty()) {
							friends = newData;
							
							if (friendsAdapter != null) {
								friendsAdapter.updateDataSet(friends, userRefs);
								friendsAdapter.notifyDataSetChanged();
							}
						} else {
							// Load more data after first load
							int lastVisiblePosition = ((LinearLayoutManager) friendsList.getLayoutManager()).findLastVisibleItemPosition() - 1;
							// Drop the loading placeholder added by onLoadMore
							int removePosition = friends.size() - 1;
							
							friends.remove(removePosition);
							friends.addAll(newData);
							
							friendsAdapter.notifyDataSetChanged();
							
							friendsList.scrollToPosition(lastVisiblePosition);
							friendsAdapter.setLoaded();
						}
						
						// The whole list gathered so far, not just this page, is written to the
						// cache under the may-know key.
						profileManager.getRecommendationManger().saveCachedRecommendedData(
								"may_know_users_list",
								friends,
								false);
						
						nextPage = friendData.getNext();
					} else {
						dropLoadingRow();
					}
				} else {
					// No network connected.
					dropLoadingRow();
					Toast.makeText(this, R.string.toast_network_unavailable, Toast.LENGTH_SHORT).show();
				}
			}
			break;
			
			case 101: {
				Bundle data = msg.getData();
				DialogHelper.tryDismissDialog(progressDialog);
				if (Network.isConnected(this)) {
					boolean isScs = data.getBoolean("is_scs");
					if (isScs) {
						String body = data.getString("body");
						Map<String, UserProfileResponse> users = null;
						if (!TextUtils.isEmpty(body)) {
							users= ResponseParser.parseUsersProfileResponse(body);
						}
						if (users != null) {
							// Only one user id is requested for code 101, and a chat is opened for
							// each returned user that has both a chat id and a host.
							for (String key : users.keySet()) {
								UserProfileResponse u = users.get(key);
								
								if (u.getChat() != null) {
									String id = u.getChat().getId();
									String host = u.getChat().getHost();
									if (!TextUtils.isEmpty(id) && !TextUtils.isEmpty(host)) {
										NavigationUtils.startChatActivity(this, id, host, 0, "recommended_list");
									}
								}
							}
						}
					}
				} else {
					// No network connected.
					Toast.makeText(this, R.string.toast_network_unavailable, Toast.LENGTH_SHORT).show();
				}
			}
			break;
		}
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
	        case android.R.id.home:
	        case R.id.homeAsUp: {
	        	// Both home ids act as back; the item is still passed to the superclass
	        	// afterwards.
	        	onBackPressed();
	        }
	        break;
	        
	        default:
	        	break;
        }

        return super.onOptionsItemSelected(item);
    }

	@Override
	public void onUserRowItemClick(View v, String title, int position) {
		switch (v.getId()) {
			case R.id.btn_add_subscribe: {
				if (Network.isConnected(this)) {
					TextView button = (TextView) v;
					// The label decides the action: only a button still reading the add text sends
					// the request, and it is then relabelled and restyled, so a second tap does
					// nothing.
					String mode = button.getText().toString();
					String uId = friends.get(position).getId();
					if (mode.equals(getString(R.string.add_user))) {
						profileManager.addToMayKnowList(uId,
								AddMayKnowListRequest.Source.recommended,
								"recommended_list");
						button.setText(R.string.added_user);
						button.setTextColor(ContextCompat.getColorStateList(this, R.color.white));
						button.setBackground(ContextCompat.getDrawable(this, R.drawable.rounded_button_inverse_7dp));
					}
					
				} else {
					// No network connected.
					Toast.makeText(this, R.string.toast_network_unavailable, Toast.LENGTH_SHORT).show();
				}
			}
			break;
			
			default: {
				Log.d(logTag, "recommended friends row pressed");
				String uId = friends.get(position).getId();
				ProfileItem user = profileManager.getProfile(uId, ProfileItem.UserIdType.userId);
				// A cached, non-empty profile opens the chat at once; otherwise a blocking dialog
				// is shown and the profile is fetched by user id, and handleMessage case 101
				// dismisses the dialog and opens the chat.
				if (user != null && !user.isEmptyRecord()) {
					NavigationUtils.startChatActivity(this, user.chatId, user.host, 0, "recommended_list");
				} else {
					progressDialog = new ProgressDialog(this);
					progressDialog.setMessage(getString(R.string.dialog_open_chat_room));
					progressDialog.setCancelable(false);
					progressDialog.show();
					
					List<String> list = Arrays.asList(new String[]{uId});
					new GetUsersProfileRequest(handler, 101, list, GetUsersProfileRequest.LookUpMethod.userId).sendRequest();
				}
			}
			break;
		}
	}
	
	@Override
	public void onLoadMore() {
		Log.d(logTag, "onLoadMore()");
		if (nextPage != null) {
			// More pages are requested only when the cursor is a non-empty number other than "0"
			// that is a multiple of 50: "100" requests the next page, "120" stops paging.
			if (!TextUtils.isEmpty(nextPage.getAfter())
					&& !nextPage.getAfter().equals("0")
					&& Integer.valueOf(nextPage.getAfter()) % 50 == 0) {
				// The null row is the loading placeholder; handleMessage or dropLoadingRow removes
				// it when the reply arrives.
				friends.add(null);
				friendsAdapter.notifyItemInserted(friends.size() - 1);
				
				profileManager.getRecommendationManger().getRecommendedFriends(handler, 100, nextPage.getAfter());
			}
		}
	}
}
