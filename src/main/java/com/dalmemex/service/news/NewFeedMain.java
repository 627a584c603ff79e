package com.dalmemex.service.news;

import android.os.Bundle;

import com.dalmemex.R;
import com.dalmemex.client.app.base.BaseActivity;
import com.dalmemex.client.app.fragment.NewsFragment;
import com.dalmemex.provider.util.NewsUtils;

/** The news screen of the More list: the channel list, with the feed service started. */
public class NewFeedMain extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.news);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, NewsFragment.newInstance(getString(R.string.news))).commit();
        }
        NewsUtils.startNewsFeedService(this);
    }
}
