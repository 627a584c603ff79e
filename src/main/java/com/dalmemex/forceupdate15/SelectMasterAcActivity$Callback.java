package com.dalmemex.forceupdate15;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.dalmemex.client.app.account.chaatznumber.AutoRegDalmemexNumberActivity;
import com.dalmemex.client.controller.DalmemexSessionManager;
import com.dalmemex.provider.util.AccountsUtils;
import com.dalmemex.util.Log;
import com.dalmemex.util.NavigationUtils;

/**
 * Receives the result of createDalmemexId, which is started in SelectMasterAcActivity.handleMessage.
 * It uses the activity's dalmemexId, dalmemexNumber and accountExists fields, not the callback
 * arguments.
 */
public class SelectMasterAcActivity$Callback implements DalmemexSessionManager.DalmemexSessionCallBack.CreatedDalmemexIdCallBack {
        final SelectMasterAcActivity activity;

        public SelectMasterAcActivity$Callback(SelectMasterAcActivity activity){
            this.activity = activity;
        }

        @Override
        public void onCreateSuccess(String dalmemexId, String dalmemexNumber) {
            Log.d(SelectMasterAcActivity.getLogTag(activity), "onCreateSuccess");
            SharedPreferences defaultSharePrefs = PreferenceManager.getDefaultSharedPreferences(activity);
            // commit() writes the flag synchronously, before any navigation below.
            defaultSharePrefs.edit().putBoolean("upgrade_version_15", false).commit();

            // The session is updated and logged in only when both the id and the number are
            // non-empty.
            if (!TextUtils.isEmpty(activity.dalmemexId) && !TextUtils.isEmpty(activity.dalmemexNumber)){
                DalmemexSessionManager.getInstance().updateDalmemexId(activity.dalmemexId, activity.dalmemexNumber);
                DalmemexSessionManager.getInstance().login();
            }

            // For a number not yet in the list, it is stored with status 1 and auto registration
            // follows. uuid is passed only when it has been set.
            if (!activity.accountExists && !TextUtils.isEmpty(activity.dalmemexNumber)){
                if(!TextUtils.isEmpty(activity.dalmemexNumber)) {
                    AccountsUtils.addDalmemexNumber(activity, activity.dalmemexNumber, "");
                    AccountsUtils.setAccountStatus(activity, activity.dalmemexNumber, 1);
                }


                final Intent intent = new Intent(activity, AutoRegDalmemexNumberActivity.class);
                intent.putExtra("dalmemex_number", activity.dalmemexNumber);
                if (!TextUtils.isEmpty(SelectMasterAcActivity.getUuid(activity)))
                    intent.putExtra("uuid", SelectMasterAcActivity.getUuid(activity));
                activity.startActivity(intent);
            }
            else if (activity.accountExists && !TextUtils.isEmpty(activity.dalmemexNumber)){
                AccountsUtils.updateAccountStatus(activity, activity.dalmemexNumber, 1, true);

                // You already have this account in your list.
                NavigationUtils.finishAllAndstartMainActivity(activity);
            }
            else {
                // Reached when dalmemexNumber is empty.
                NavigationUtils.finishAllAndstartMainActivity(activity);

            }
        }

        @Override
        public void onCreateFail(int resultCode, String response) {
            // What 102 matches the activity's requestFailWhat, and arg2 holds the status that its
            // failure branch reads.
            Message msg = new Message();
            msg.what = 102;
            Log.d(SelectMasterAcActivity.getLogTag(activity), "onCreateFail response = " + response);
            msg.arg2 = resultCode;
        }
    }
