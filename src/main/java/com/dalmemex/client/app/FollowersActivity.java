package com.dalmemex.client.app;

import android.os.Bundle;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.Toast;

import com.dalmemex.R;
import com.dalmemex.client.app.base.BaseActivity;
import com.dalmemex.client.widget.FollowersAdapter;
import com.dalmemex.edge.request.FollowersRequest;
import com.dalmemex.edge.response.ChatResponse;
import com.dalmemex.edge.response.FollowersResponse;
import com.dalmemex.edge.response.NextResponse;
import com.dalmemex.provider.util.ProfilesUtils;
import com.dalmemex.util.GsonHelper;
import com.dalmemex.util.NavigationUtils;
import com.dalmemex.util.Network;

import java.util.ArrayList;
import java.util.List;

/**
 * The followers of the channel whose jid comes in "channelJId", page by page (handler what 100);
 * a tap opens a chat with the follower.
 */
public class FollowersActivity extends BaseActivity implements MyHandler.Callback,
        FollowersAdapter.OnFollowerItemClickListener, FollowersAdapter.OnFollowerLoadMoreListener {

    private MyHandler handler;
    private FollowersAdapter followersAdapter;
    /**
     * While a further page loads, the list ends with a null placeholder shown as a loading row.
     */
    private final List<FollowersResponse.Data> followers = new ArrayList<>();
    private NextResponse nextPage;
    private String dalmemexId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_followers);
        handler = new MyHandler(this);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.followers_title);
        }

        RecyclerView followersList = (RecyclerView) findViewById(R.id.followers_list);
        followersList.setLayoutManager(new LinearLayoutManager(this));
        followersAdapter = new FollowersAdapter(this, followers, followersList);
        followersAdapter.setOnFollowerItemClickListener(this);
        followersAdapter.setOnFollowerLoadMoreListener(this);
        followersList.setAdapter(followersAdapter);

        dalmemexId = ProfilesUtils.getDalmemexIdByJid(getApplicationContext(), getIntent().getStringExtra("channelJId"));
        followers.add(null);
        new FollowersRequest(handler, 100, new FollowersRequest.Params(dalmemexId)).sendRequest();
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
        if (msg.what != 100) {
            return;
        }
        Bundle data = msg.getData();
        // Drop the loading placeholder.
        if (!followers.isEmpty() && followers.get(followers.size() - 1) == null) {
            followers.remove(followers.size() - 1);
        }
        FollowersResponse page = data.getBoolean("is_scs")
                ? GsonHelper.fromJson(data.getString("body"), FollowersResponse.class) : null;
        if (page != null) {
            if (page.data != null) {
                followers.addAll(page.data);
            }
            nextPage = page.getNext();
        } else if (!Network.isConnected(this)) {
            Toast.makeText(this, R.string.toast_network_unavailable, Toast.LENGTH_SHORT).show();
        }
        followersAdapter.notifyDataSetChanged();
        followersAdapter.setLoaded();
    }

    @Override
    public void onLoadMore() {
        if (nextPage != null && !TextUtils.isEmpty(nextPage.getAfter())) {
            followers.add(null);
            followersAdapter.notifyItemInserted(followers.size() - 1);
            new FollowersRequest(handler, 100, new FollowersRequest.Params(dalmemexId, nextPage.getAfter())).sendRequest();
        }
    }

    @Override
    public void onResultItemClick(int position) {
        FollowersResponse.Data follower = position < 0 ? null : followers.get(position);
        ChatResponse chat = follower == null ? null : follower.getChat();
        if (chat != null && !TextUtils.isEmpty(chat.getId()) && !TextUtils.isEmpty(chat.getHost())) {
            NavigationUtils.startChatActivity(this, chat.getId(), chat.getHost(), 0, "follower_list");
        }
    }
}
