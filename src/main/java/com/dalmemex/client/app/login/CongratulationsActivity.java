/*
 * Shows the screen reached after registration. onCreate makes sure the session is logged in and
 * reads the "phone" extra as the registration type. Only when that type is the default and no
 * enabled visible phone numbers exist does it fill a message, and the text depends on whether the
 * device is in India and whether any contacts exist. The single button finishes all activities and
 * opens the tab activity. Back is swallowed, so that button is the only way out.
 */
package com.dalmemex.client.app.login;

import com.dalmemex.client.R;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dalmemex.client.app.base.BaseActivity;
import com.dalmemex.client.controller.DalmemexSessionManager;
import com.dalmemex.provider.util.AccountsUtils;
import com.dalmemex.provider.util.WalletUtils;
import com.dalmemex.util.CountryUtils;
import com.dalmemex.util.Log;
import com.dalmemex.util.NavigationUtils;

public class CongratulationsActivity extends BaseActivity {

    private TextView messageView;

    private Button actionButton;

    private TextView hintView;

    /**
     * Fallback registration type, used when the intent carries no "phone" extra; only this value
     * can lead to a message below.
     */
    private final String defaultRegType = "facebook";

    private String regType = defaultRegType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_congratulations);

        messageView = (TextView) findViewById(R.id.congr_msg);
        // Hidden until one of the branches in the extras block gives it text, so any other path
        // leaves no message on screen.
        messageView.setVisibility(View.GONE);
        actionButton = (Button) findViewById(R.id.button1);
        // set default pick number
        actionButton.setText(getResources().getString(R.string.cr_pick_number));
        hintView = (TextView) findViewById(R.id.welcomeHint);

        // Logs in only when the session has no login yet, so revisiting the screen does not start
        // a second login.
        if (!DalmemexSessionManager.getInstance().haveLogin()) {
            DalmemexSessionManager.getInstance().login();
        }

        messageView = (TextView) findViewById(R.id.congr_msg);
        findViewById(R.id.congr_msg).setVisibility(View.GONE);

        // get intent extras
        Intent intent = getIntent();
        if (intent != null) {
            // The extra's own value becomes the type, so any "phone" value other than "facebook"
            // skips the message block entirely.
            regType =  intent.hasExtra("phone") ?  intent.getStringExtra("phone") : defaultRegType;
            Log.d("CongratulationsActivity", "mRegType====>>>>>" + regType);
            // Both conditions must hold: default type and zero enabled visible phone numbers;
            // otherwise the button keeps the label set above and the hint keeps its layout text.
            if (regType.equals(defaultRegType) && AccountsUtils.getEnabledVisiblePhoneNums(this).size() == 0) {
                if (CountryUtils.isIndia(this)) {
                    int contactCount = WalletUtils.getnumOFContact(this);
                    Log.d("CongratulationsActivity", "numOfContact >>>>>>>>>>>>>" + contactCount);
                    if (contactCount > 0) {
                        messageView.setVisibility(View.VISIBLE);
                        // The string resource is a format whose placeholder receives the amount
                        // returned by WalletUtils.getCanEarnMoney.
                        String message = String.format(getResources().getString(R.string.uncongratulations), WalletUtils.getCanEarnMoney(this));
                        messageView.setText(message);
                    } else {
                        messageView.setVisibility(View.VISIBLE);
                        messageView.setText(getResources().getString(R.string.cg_not_get_money));
                    }
                } else {
                    messageView.setVisibility(View.VISIBLE);
                    messageView.setText(getResources().getString(R.string.cg_fb_foreign));
                }
                actionButton.setText(getResources().getString(R.string.cr_pick_number));
                hintView.setText(getResources().getString(R.string.cg_total_money));
            }
        }
    }

    /**
     * Click handler for the layout's views; only button1 acts, and it finishes this activity after
     * the tab activity starts.
     */
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.button1:
                NavigationUtils.finishAllAndStartTabFragmentActivity(this);
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Empty override, so the back key does nothing here.
     */
    @Override
    public void onBackPressed() {
        // do nothing
        // disable back for congratulation dialog
    }
}
