package com.dalmemex.client.app;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.widget.TextView;

import com.dalmemex.BuildConfig;
import com.dalmemex.R;
import com.dalmemex.client.app.base.BaseActivity;
import com.dalmemex.client.controller.account.AccountManager;
import com.dalmemex.edge.request.contact.AddMayKnowListRequest;
import com.dalmemex.security.AES;
import com.dalmemex.service.xmpp.XmppTimeUtils;
import com.dalmemex.util.JsonHelper;
import com.dalmemex.util.Log;
import com.crashlytics.android.Crashlytics;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterCore;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;
import io.fabric.sdk.android.Fabric;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

public class SplashActivity extends BaseActivity implements MyHandler.Callback {
    private final String tag = getClass().getSimpleName();
    /**
     * Kept a compile-time constant (final with a literal value) so it can serve as the case label
     * in handleMessage.
     */
    private final int splashMessageWhat = 102;  // MyHandler.Callback
    private int splashDelayMillis = 2000;  // 2 seconds
    private MyHandler handler = new MyHandler(this);  // MyHandler.Callback

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The Twitter consumer key and secret are stored encrypted in string resources; they are
        // decrypted with an AES helper keyed by another string resource before the auth config is
        // built.
        AES aes = new AES(this.getString(R.string.drop_call_jp));
        String consumerKey = aes.decrypt(getString(R.string.twitter_key));
        String consumerSecret = aes.decrypt(getString(R.string.twitter_secret));
        TwitterAuthConfig authConfig = new TwitterAuthConfig(consumerKey, consumerSecret);

        Fabric.with(getApplicationContext(), new TwitterCore(authConfig), new Crashlytics(), new TwitterCore(authConfig));
        setContentView(R.layout.activity_splash);
        final TextView tv = (TextView) findViewById(R.id.splash_copyright);
        tv.setText(getString(R.string.copyright_statement, getCopyrightYear()));
        handler = new MyHandler(this);
    }  // onCreate

    @Override protected void onStart() {
        super.onStart();

        final Branch branch = Branch.getInstance();
        // On success, a non-empty "userID" in the referring parameters goes to the may-know list
        // right away if the current account is valid. Otherwise it is stored as a pending user ID
        // on the profile manager. On failure only the error message is logged.
        branch.initSession(new Branch.BranchReferralInitListener() {
            @Override
            public void onInitFinished(JSONObject referringParams, BranchError error) {
                if (error == null) {
                    Log.i(tag, "deep link parameters : ", referringParams.toString());
                    String userID = JsonHelper.getStringFromJson(referringParams, "userID");
                    if (!TextUtils.isEmpty(userID)) {
                        if (AccountManager.getInstance().isValidUser()) {
                            MainApplication
                                    .getInstance()
                                    .getProfileManager()
                                    .addToMayKnowListForBranchIo(userID, AddMayKnowListRequest.Source.direct_message);
                        } else {
                            MainApplication
                                    .getInstance()
                                    .getProfileManager()
                                    .setPendingUserID(userID);
                        }
                    }
                } else {
                    Log.i(tag, error.getMessage());
                }
            }
        }, getIntent().getData(), this);
    }  // onStart

    @Override public void onNewIntent(Intent intent) {
        // Replacing the stored intent makes later getIntent calls, such as the one in onStart,
        // read the newest deep-link data.
        this.setIntent(intent);
    }

    @Override protected void onResume() {
        Log.d(tag, "onResume()");
        super.onResume();
        // Because onPause removes this message, leaving and returning restarts the full two-second
        // wait, and a paused splash never launches MainActivity.
        handler.sendEmptyMessageDelayed(splashMessageWhat, splashDelayMillis);
    }

    @Override protected void onPause() {
        super.onPause();
        handler.removeMessages(splashMessageWhat);
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        handler = null;
    }

    // ##### implements MyHandler.Callback ###############################################################################
    @Override public void handleMessage(Message msg) {
        Log.i(tag, "handleMessage:", msg.what, " [this=", this, "]");
        switch (msg.what) {
            case splashMessageWhat: {
                startActivity(new Intent(this, MainActivity.class));
                // Finishing here keeps the splash screen out of the back stack, so Back from
                // MainActivity does not return to it.
                finish();  // SplashActivity terminated.
            }
            break;
        }
    }

    // ##### Private Helpers #############################################################################################
    private int getCopyrightYear() {
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(BuildConfig.BUILD_YEAR);
        final int buildYear = calendar.get(Calendar.YEAR);

        //서버 타임존기준 연도로 바꾼다.
        long currentTime = XmppTimeUtils.getInstance().getServerTime();
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date(currentTime));

        int serverTimeYear = cal.get(Calendar.YEAR);
        // Takes the later of the two years: the server year when it has passed the build year,
        // otherwise the build year.
        return (serverTimeYear < buildYear) ? buildYear : serverTimeYear;
    } // getCopyrightYear
}
