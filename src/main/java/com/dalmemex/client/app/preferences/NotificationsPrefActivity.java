package com.dalmemex.client.app.preferences;

import android.os.Bundle;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SwitchCompat;
import android.view.MenuItem;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.dalmemex.R;
import com.dalmemex.client.app.MainApplication;
import com.dalmemex.client.app.MyHandler;
import com.dalmemex.client.app.base.BaseActivity;
import com.dalmemex.edge.request.PutChatSettingsRequest;
import com.dalmemex.util.Prefs;

/**
 * Notification sound, vibration and message preview. A change is PUT to /v1/chat/settings
 * (handler what 100) and stored once it succeeds, or undone when it fails; the preview flag is the
 * one the local notifications read.
 */
public class NotificationsPrefActivity extends BaseActivity implements MyHandler.Callback,
        CompoundButton.OnCheckedChangeListener {

    private Prefs prefs;
    private MyHandler handler;
    private SwitchCompat soundSwitch, vibrationSwitch, previewSwitch;
    /** The flags last sent (sound, vibration, preview), stored when the server accepts them. */
    private boolean[] sentFlags;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications_pref);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.pref_notifications_title);
        }

        prefs = MainApplication.getInstance().getConfig();
        handler = new MyHandler(this);
        soundSwitch = (SwitchCompat) findViewById(R.id.notifications_sound);
        vibrationSwitch = (SwitchCompat) findViewById(R.id.notifications_vibration);
        previewSwitch = (SwitchCompat) findViewById(R.id.notifications_preview);
        showStoredSettings();
    }

    private void showStoredSettings() {
        setChecked(soundSwitch, prefs.getBooleanPrefs("notifications_sound", true));
        setChecked(vibrationSwitch, prefs.getBooleanPrefs("notifications_vibration", true));
        setChecked(previewSwitch, prefs.getBooleanPrefs("notifications_show_preview", true));
    }

    /** Sets a switch without taking it as the user's change. */
    private void setChecked(SwitchCompat view, boolean checked) {
        view.setOnCheckedChangeListener(null);
        view.setChecked(checked);
        view.setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        sentFlags = new boolean[]{soundSwitch.isChecked(), vibrationSwitch.isChecked(), previewSwitch.isChecked()};
        new PutChatSettingsRequest(handler, 100, sentFlags[0], sentFlags[1], sentFlags[2]).sendRequest();
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what != 100) {
            return;
        }
        if (msg.getData().getBoolean("is_scs")) {
            prefs.putBooleanPrefs("notifications_sound", sentFlags[0]);
            prefs.putBooleanPrefs("notifications_vibration", sentFlags[1]);
            prefs.putBooleanPrefs("notifications_show_preview", sentFlags[2]);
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
