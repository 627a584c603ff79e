package com.dalmemex.client.app;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.dalmemex.client.app.base.BaseActivity;
import com.dalmemex.client.app.login.RegistrationActivity;
import com.dalmemex.client.controller.account.AccountManager;
import com.dalmemex.util.NavigationUtils;
import com.dalmemex.util.VersionUtils;

/**
 * The start router, opened by the splash, the intro and the "return to main" dialogs: it runs the
 * migration steps after an upgrade, then shows the intro once, sends a user without a valid
 * account to registration and a signed-in one to the tab screen.
 */
public class MainActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        VersionUtils.versionUpdate(this, preferences);

        if (!preferences.getBoolean("introduction_shown", false)) {
            startActivity(new Intent(this, IntroActivity.class));
            finish();
        } else if (!AccountManager.getInstance().isValidUser()) {
            RegistrationActivity.startRegistration(this);
            finish();
        } else {
            NavigationUtils.finishAllAndStartTabFragmentActivity(this);
        }
    }
}
