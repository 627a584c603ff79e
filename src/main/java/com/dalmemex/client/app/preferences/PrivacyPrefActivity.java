package com.dalmemex.client.app.preferences;

import android.os.Bundle;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.dalmemex.R;
import com.dalmemex.client.app.MainApplication;
import com.dalmemex.client.app.MyHandler;
import com.dalmemex.client.app.base.BaseActivity;
import com.dalmemex.edge.postdata.UserSettings;
import com.dalmemex.edge.request.EdgeRequest;
import com.dalmemex.edge.request.GetUserSettingRequest;
import com.dalmemex.edge.request.PutUserSettingRequest;
import com.dalmemex.util.GsonHelper;
import com.dalmemex.util.Prefs;

/**
 * Whether others find the user in search, in "may know" recommendations and in explore. The
 * switches show the stored flags, refreshed from GET /v1/user/settings; a change is PUT to the
 * server (handler what 100) and stored once it succeeds, or undone when it fails.
 */
public class PrivacyPrefActivity extends BaseActivity implements MyHandler.Callback,
        CompoundButton.OnCheckedChangeListener {

    private Prefs prefs;
    private MyHandler handler;
    private SwitchCompat searchSwitch, mayKnowSwitch, exploreSwitch;
    /** The settings last sent, stored when the server accepts them. */
    private UserSettings sentSettings;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_pref);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.settings_privacy);
        }

        prefs = MainApplication.getInstance().getConfig();
        handler = new MyHandler(this);
        searchSwitch = (SwitchCompat) findViewById(R.id.privacy_search);
        mayKnowSwitch = (SwitchCompat) findViewById(R.id.privacy_may_know);
        exploreSwitch = (SwitchCompat) findViewById(R.id.privacy_explore);
        showStoredSettings();

        new GetUserSettingRequest(new EdgeRequest.Receiver() {
            @Override
            public void onReceiveResult(Bundle result) {
                String body = result.getString("body");
                if (result.getBoolean("is_scs") && !TextUtils.isEmpty(body)) {
                    UserSettings settings = GsonHelper.fromJson(body, UserSettings.class);
                    if (settings != null && settings.getExplore() != null
                            && settings.getRecommendation() != null && settings.getSearch() != null) {
                        store(settings);
                        showStoredSettings();
                    }
                }
            }
        }).sendRequest();
    }

    private void store(UserSettings settings) {
        prefs.putBooleanPrefs("privacy_show_in_may_explore", settings.getExplore().isExploreable());
        prefs.putBooleanPrefs("privacy_show_in_may_know", settings.getRecommendation().isRecommendable());
        prefs.putBooleanPrefs("privacy_show_in_search", settings.getSearch().isSearchable());
    }

    private void showStoredSettings() {
        setChecked(searchSwitch, prefs.getBooleanPrefs("privacy_show_in_search", true));
        setChecked(mayKnowSwitch, prefs.getBooleanPrefs("privacy_show_in_may_know", true));
        setChecked(exploreSwitch, prefs.getBooleanPrefs("privacy_show_in_may_explore", true));
    }

    /** Sets a switch without taking it as the user's change. */
    private void setChecked(SwitchCompat view, boolean checked) {
        view.setOnCheckedChangeListener(null);
        view.setChecked(checked);
        view.setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        sentSettings = new UserSettings(exploreSwitch.isChecked(), mayKnowSwitch.isChecked(), searchSwitch.isChecked());
        new PutUserSettingRequest(handler, 100, sentSettings).sendRequest();
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what != 100) {
            return;
        }
        if (msg.getData().getBoolean("is_scs")) {
            store(sentSettings);
        } else {
            Toast.makeText(this, R.string.settings_update_failed, Toast.LENGTH_SHORT).show();
            showStoredSettings();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
            case R.id.homeAsUp:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
