package com.dalmemex.client.app.chaatzconnect;

import android.os.Bundle;
import android.widget.ListView;

import com.dalmemex.R;
import com.dalmemex.client.app.MainApplication;
import com.dalmemex.client.app.base.BaseActivity;
import com.dalmemex.client.widget.NoticeAdapter;
import com.dalmemex.provider.util.DalmemexConnectUtils;

/** The connect mailbox (from the connect grid's menu): the connect requests received, newest first, each with its answer button. */
public class DalmemexConnectMailBoxActivity extends BaseActivity {
    private NoticeAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.dalmemex_connect);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ListView list = new ListView(this);
        adapter = new NoticeAdapter(this, DalmemexConnectUtils.getAllDalmemexConnectRecord(this),
                MainApplication.getInstance().getProfileManager());
        list.setAdapter(adapter);
        setContentView(list);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    protected void onDestroy() {
        adapter.changeCursor(null);
        super.onDestroy();
    }
}
