package com.dalmemex.client.app;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.dalmemex.R;
import com.dalmemex.client.app.base.BaseActivity;
import com.dalmemex.client.app.info.ContactInfoActivity;
import com.dalmemex.client.controller.ProfileItem;
import com.dalmemex.client.controller.ProfileManager;
import com.dalmemex.client.model.utils.ResponseParser;
import com.dalmemex.client.widget.FeaturedChannelsAllAdapter;
import com.dalmemex.client.widget.view.ExtendedImageView;
import com.dalmemex.edge.request.GetUsersProfileRequest;
import com.dalmemex.edge.request.contact.AddMayKnowListRequest;
import com.dalmemex.edge.response.NextResponse;
import com.dalmemex.edge.response.RecommendedFriendsData;
import com.dalmemex.edge.response.RecommendedFriendsRespond;
import com.dalmemex.edge.response.UserProfileResponse;
import com.dalmemex.provider.util.ProfilesUtils;
import com.dalmemex.util.DialogHelper;
import com.dalmemex.util.GsonHelper;
import com.dalmemex.util.Log;
import com.dalmemex.util.NavigationUtils;
import com.dalmemex.util.Network;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * The channels of one category, page by page, under a header drawn like the tapped category cell.
 * Handler what 100 carries a page of channels, 101 a profile lookup used to open a channel.
 */
public class FeaturedChannelsAllActivity extends BaseActivity implements MyHandler.Callback,
        FeaturedChannelsAllAdapter.OnFeaturedChannelsAllListener {

    private final String logTag = getClass().getSimpleName();

    private ProfileManager profileManager;
    private MyHandler handler;
    private ProgressDialog progressDialog;

    private RecyclerView channelsList;
    private FeaturedChannelsAllAdapter channelsAdapter;
    /**
     * While a further page loads, the list ends with a null placeholder shown as a loading row.
     */
    private List<RecommendedFriendsData> channels = new ArrayList<>();
    private NextResponse nextPage;
    private String categoryId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_featured_channels_all);

        profileManager = ((MainApplication) getApplication()).getProfileManager();
        handler = new MyHandler(this);

        Intent intent = getIntent();
        categoryId = intent.getStringExtra("KEY_CATEGORY_ID");
        String categoryName = intent.getStringExtra("KEY_CATEGORY_NAME");

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(categoryName);
        }

        ((TextView) findViewById(R.id.category_name)).setText(categoryName);
        ((ExtendedImageView) findViewById(R.id.category_image)).load(intent.getStringExtra("KEY_CATEGORY_ICON"));
        ((ExtendedImageView) findViewById(R.id.category_background)).load(intent.getStringExtra("KEY_CATEGORY_BACKGORUND"));
        int backgroundResId = intent.getIntExtra("KEY_CATEGORY_BACKGORUND_COLOR", 0);
        if (backgroundResId != 0) {
            findViewById(R.id.view_layout_background).setBackground(ContextCompat.getDrawable(this, backgroundResId));
        }

        channelsList = (RecyclerView) findViewById(R.id.featured_channels_list);
        channelsList.setLayoutManager(new LinearLayoutManager(this));
        channelsAdapter = new FeaturedChannelsAllAdapter(this, channels, channelsList);
        channelsAdapter.setOnFeaturedChannelsAllListener(this);
        channelsList.setAdapter(channelsAdapter);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.dialog_open_channel_list));
        progressDialog.setCancelable(false);
        progressDialog.show();

        // A null cursor asks for the first page.
        profileManager.getRecommendationManger().getSpecificFeaturedChannel(handler, 100, null, categoryId);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Follow states may have changed on a channel's profile page.
        channelsAdapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        DialogHelper.tryDismissDialog(progressDialog);
        channelsAdapter.setOnFeaturedChannelsAllListener(null);
        channelsList.setAdapter(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
            case R.id.homeAsUp:
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void handleMessage(Message msg) {
        Bundle data = msg.getData();
        DialogHelper.tryDismissDialog(progressDialog);
        switch (msg.what) {
            case 100:
                // Drop the loading placeholder added by onLoadMore.
                if (!channels.isEmpty() && channels.get(channels.size() - 1) == null) {
                    channels.remove(channels.size() - 1);
                }
                RecommendedFriendsRespond page = data.getBoolean("is_scs")
                        ? GsonHelper.fromJson(data.getString("body"), RecommendedFriendsRespond.class) : null;
                if (page != null) {
                    if (page.getData() != null) {
                        channels.addAll(page.getData());
                    }
                    nextPage = page.getNext();
                } else if (!Network.isConnected(this)) {
                    Toast.makeText(this, R.string.toast_network_unavailable, Toast.LENGTH_SHORT).show();
                }
                channelsAdapter.notifyDataSetChanged();
                channelsAdapter.setLoaded();
                break;

            case 101:
                if (data.getBoolean("is_scs") && !TextUtils.isEmpty(data.getString("body"))) {
                    Map<String, UserProfileResponse> users = ResponseParser.parseUsersProfileResponse(data.getString("body"));
                    if (users != null) {
                        for (UserProfileResponse user : users.values()) {
                            if (user.getChat() == null || TextUtils.isEmpty(user.getChat().getId())
                                    || TextUtils.isEmpty(user.getChat().getHost())) {
                                continue;
                            }
                            if (user.isSpecialUser()) {
                                // Stored first, as the contact info page reads the profile locally.
                                ProfilesUtils.saveContactToDB(this, user);
                                openContactInfo(user.getChat().getId());
                            } else {
                                NavigationUtils.startChatActivity(this, user.getChat().getId(),
                                        user.getChat().getHost(), 0, "featured_channel");
                            }
                        }
                    }
                } else if (!Network.isConnected(this)) {
                    Toast.makeText(this, R.string.toast_network_unavailable, Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    @Override
    public void onLoadMore() {
        if (nextPage != null && !TextUtils.isEmpty(nextPage.getAfter())) {
            channels.add(null);
            channelsAdapter.notifyItemInserted(channels.size() - 1);
            profileManager.getRecommendationManger().getSpecificFeaturedChannel(handler, 100, nextPage.getAfter(), categoryId);
        }
    }

    @Override
    public void onUserRowItemClick(View v, String title, int position) {
        if (position < 0 || channels.get(position) == null) {
            return;
        }
        String userId = channels.get(position).getId();
        if (v.getId() == R.id.btn_add_subscribe) {
            onFollowClick((TextView) v, userId, title);
        } else {
            openChannel(userId);
        }
    }

    /**
     * The button's label tells the state: following asks to unfollow first.
     */
    private void onFollowClick(final TextView button, final String userId, String title) {
        if (!Network.isConnected(this)) {
            Toast.makeText(this, R.string.toast_network_unavailable, Toast.LENGTH_SHORT).show();
            return;
        }
        if (button.getText().toString().equals(getString(R.string.follow_channel))) {
            profileManager.addToMayKnowList(userId, AddMayKnowListRequest.Source.youtuber, "channel_list");
            profileManager.getRecommendationManger().removeFeaturedChannel(userId);
            showFollowState(button, true);
        } else {
            AlertDialog.Builder builder = DialogHelper.getAlertBuilder(this);
            builder.setTitle(getString(R.string.unfollowTitle).toUpperCase())
                    .setMessage(getString(R.string.unfollowContent, title))
                    .setPositiveButton(getString(R.string.unfollowTitle).toUpperCase(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            profileManager.deleteToMayKnowList(userId, AddMayKnowListRequest.Source.youtuber, "channel_list");
                            showFollowState(button, false);
                        }
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .create()
                    .show();
        }
    }

    private void showFollowState(TextView button, boolean follow) {
        button.setText(follow ? R.string.following_channel : R.string.follow_channel);
        button.setTextColor(ContextCompat.getColorStateList(this, follow ? R.color.white : R.color.btn_text_color_fill));
        button.setBackground(ContextCompat.getDrawable(this, follow ? R.drawable.rounded_button_inverse_7dp : R.drawable.rounded_button_7dp));
    }

    /**
     * A known channel opens its profile page at once; otherwise the profile is fetched first
     * (what 101).
     */
    private void openChannel(String userId) {
        Log.d(logTag, "channel row pressed ", userId);
        ProfileItem profile = profileManager.getProfile(userId, ProfileItem.UserIdType.userId);
        if (profile != null && !profile.isEmptyRecord()) {
            if (profile.isBroadcastUser()) {
                openContactInfo(profile.chatId);
            } else {
                NavigationUtils.startChatActivity(this, profile.chatId, profile.host, 0, "featured_channel");
            }
        } else if (Network.isConnected(this)) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.dialog_open_chat_room));
            progressDialog.setCancelable(false);
            progressDialog.show();
            new GetUsersProfileRequest(handler, 101, Arrays.asList(userId),
                    GetUsersProfileRequest.LookUpMethod.userId).sendRequest();
        } else {
            Toast.makeText(this, R.string.toast_network_unavailable, Toast.LENGTH_SHORT).show();
        }
    }

    private void openContactInfo(String jid) {
        Intent intent = new Intent(this, ContactInfoActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("type", 3);
        intent.putExtra("jid", jid);
        intent.putExtra("requery", true);
        startActivity(intent);
    }
}
