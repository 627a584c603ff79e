/*
 * Manages the SIM card table behind WalletContract.SimCards.CONTENT_URI and the wallet's
 * earn-credit UI. Every SIM-card query here goes through the five-argument getSimNumberList, and
 * rows are keyed by sim_number. getSimCardId looks one up, addNewSimNumber inserts only when that
 * lookup fails, and every update and delete selects by sim_number=?. getSimCardProfiles maps each
 * row into a SimCardProfile. getCanEarnMoney multiplies a contact count by the per-user credit
 * from the app config. refreshEarnCreditCount shows that value and toggles an invite menu item,
 * and handleEarnCreditOnClick routes a tap to login, a link-phone dialog or the invite screen
 * depending on account state.
 */
package com.dalmemex.provider.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.widget.TextView;

import android.view.MenuItem;
import com.dalmemex.R;
import com.dalmemex.SharedConsts;
import com.dalmemex.client.app.MainApplication;
import com.dalmemex.client.controller.AppConfigManager;
import com.dalmemex.client.model.response.config.AppConfig;
import com.dalmemex.client.model.response.config.EventCredit;
import com.dalmemex.client.model.wallet.SimCardProfile;
import com.dalmemex.provider.WalletContract;
import com.dalmemex.service.xmpp.XmppTimeUtils;
import com.dalmemex.util.CountryUtils;
import com.dalmemex.util.DialogHelper;
import com.dalmemex.util.Log;
import com.dalmemex.util.NavigationUtils;

import java.util.ArrayList;
import java.util.List;

import unnamed.InviteAlertPositiveListener;
import unnamed.InviteDialogPositiveListener;

public class WalletUtils extends DatabaseUtils {
    /**
     * Passes every argument straight to the content resolver; the other list methods are shortcuts
     * over it, and callers close the returned cursor.
     */
    public static Cursor getSimNumberList(Context context, String[] projection, String selection, String[] selectionArgs, String order) {
        return context.getContentResolver().query(WalletContract.SimCards.CONTENT_URI, projection, selection, selectionArgs, order);
    }

    public static Cursor getSimNumberList(Context context) {
        return getSimNumberList(context, null, null, null, null);
    }

    public static Cursor getSimNumberCoundList(Context context) {

        // Projection limited to country_code and sim_number, with no filter or order.
        return getSimNumberList(context, new String[]{"country_code", "sim_number"}, null, null, null);
    }

    public static long getSimCardId(Context context, String simNumber) {
        // -1 is returned for a null number or when no row matches.
        long simCardId = -1l;
        if (simNumber == null) {
            return simCardId;
        }
        String[] projection = {"_id"};
        String selection = "sim_number=?";
        Cursor cursor = getSimNumberList(context, projection, selection, new String[]{simNumber}, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // Only the first matching row's _id is used.
                simCardId = cursor.getInt(cursor.getColumnIndex("_id"));
            }
            cursor.close();
        }
        return simCardId;
    }

    public static boolean addNewSimNumber(Context context, String countryCode, String simNumber, String operator, String paymentPlan) {
        Log.d("WalletUtils", "SimCards.addNewSimNumber");

        // An existing row makes the method return true without changing that row, so a number is
        // never inserted twice through this method.
        long simCardId = getSimCardId(context, simNumber);
        if (simCardId < 0) {
            long currentTime = System.currentTimeMillis();
            ContentValues values = new ContentValues();
            values.put("country_code", countryCode);
            values.put("sim_number", simNumber);
            values.put("operator", operator);
            // create_date and modify_date start equal, both from the device clock.
            values.put("create_date", currentTime);
            values.put("modify_date", currentTime);
            values.put("payment_plan", paymentPlan);
            Uri uri = context.getContentResolver().insert(WalletContract.SimCards.CONTENT_URI, values);
            simCardId = ContentUris.parseId(uri);
        }

        return simCardId > 0;
    }

    /**
     * Overwrites country code, name, operator, both dates and remark on every row with this
     * sim_number; the dates are put as the given strings, and payment_plan and last_redeem_time
     * stay untouched.
     */
    public static boolean updateSimNumber(Context context, String countryCode, String simCardName, String simNumber, String operator, String createTime, String modifyTime, String remark) {
        Log.d("WalletUtils", "SimCards UpdateSim Number");
        ContentValues values = new ContentValues();
        values.put("country_code", countryCode);
        values.put("sim_number", simNumber);
        values.put("sim_card_name", simCardName);
        values.put("operator", operator);
        values.put("create_date", createTime);
        values.put("modify_date", modifyTime);
        values.put("remark", remark);
        int updated = context.getContentResolver().update(WalletContract.SimCards.CONTENT_URI, values, "sim_number=?", new String[]{simNumber});
        return updated > 0;
    }

    /**
     * Changes only sim_card_name and stamps modify_date with the device clock, as the operator and
     * payment-plan updaters also do; returns true when at least one row matched.
     */
    public static boolean updateSimNumberName(Context context, String simNumber, String name) {
        Log.d("WalletUtils", "SimCards UpdateSim Number");
        ContentValues values = new ContentValues();
        values.put("sim_card_name", name);
        values.put("modify_date", System.currentTimeMillis());
        int updated = context.getContentResolver().update(WalletContract.SimCards.CONTENT_URI, values, "sim_number=?", new String[]{simNumber});
        return updated > 0;
    }

    public static boolean updateSimNumberOperator(Context context, String simNumber, String operator) {
        Log.d("WalletUtils", "SimCards UpdateSim Number");
        ContentValues values = new ContentValues();
        values.put("operator", operator);
        values.put("modify_date", System.currentTimeMillis());
        int updated = context.getContentResolver().update(WalletContract.SimCards.CONTENT_URI, values, "sim_number=?", new String[]{simNumber});
        return updated > 0;
    }

    public static boolean updateSimNumberPaymentPlan(Context context, String simNumber, String plan) {
        Log.d("WalletUtils", "SimCards UpdateSim Number");
        ContentValues values = new ContentValues();
        values.put("payment_plan", plan);
        values.put("modify_date", System.currentTimeMillis());
        int updated = context.getContentResolver().update(WalletContract.SimCards.CONTENT_URI, values,
                "sim_number=?", new String[]{simNumber});
        return updated > 0;
    }

    public static boolean updateLastRedeemTime(Context context, String simNumber) {
        Log.d("WalletUtils", "SimCards UpdateSim Number");
        ContentValues values = new ContentValues();
        // Uses XmppTimeUtils server time rather than the device clock, and leaves modify_date
        // unchanged.
        values.put("last_redeem_time", XmppTimeUtils.getInstance().getServerTime());
        int updated = context.getContentResolver().update(WalletContract.SimCards.CONTENT_URI, values,
                "sim_number=?", new String[]{simNumber});
        return updated > 0;
    }

    public static boolean deleteSimNumber(Context context, String simNumber) {
        Log.d("WalletUtils", "WalletUtils delete");
        // A null number returns false without calling the provider.
        if (simNumber == null) {
            return false;
        }

        int deleted = context.getContentResolver().delete(WalletContract.SimCards.CONTENT_URI, "sim_number=?",
                new String[]{simNumber});
        return deleted > 0;
    }

    /**
     * Returns an empty list, never null, when the cursor is null or has no rows.
     */
    public static List<SimCardProfile> getSimCardProfiles(Context context) {

        List<SimCardProfile> result = new ArrayList<SimCardProfile>();
        Cursor cursor = getSimNumberList(context);
        if (cursor != null) {
            // Column indexes are looked up once before the loop; getColumnIndex gives -1 for a
            // column the cursor lacks.
            int countryIndex = cursor.getColumnIndex("country_code");
            int phoneIndex = cursor.getColumnIndex("sim_number");
            int simCardNameIndex = cursor.getColumnIndex("sim_card_name");
            int operatorIndex = cursor.getColumnIndex("operator");
            int remarksIndex = cursor.getColumnIndex("remark");
            int modifyDateIndex = cursor.getColumnIndex("modify_date");
            int lastRedeemTimeIndex = cursor.getColumnIndex("last_redeem_time");
            int createDateIndex = cursor.getColumnIndex("create_date");
            int paymentPlanIndex = cursor.getColumnIndex("payment_plan");

            // On an empty cursor moveToFirst fails and isAfterLast is true, so the body never
            // runs.
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                SimCardProfile simCardProfile = new SimCardProfile();
                simCardProfile.setCountryCode(cursor.getString(countryIndex));
                simCardProfile.setPhoneNumber(cursor.getString(phoneIndex));
                simCardProfile.setSimCardName(cursor.getString(simCardNameIndex));
                simCardProfile.setCreateTime(cursor.getLong(createDateIndex));
                simCardProfile.setLastModifyTime(cursor.getLong(modifyDateIndex));
                simCardProfile.setLastRedeemTime(cursor.getLong(lastRedeemTimeIndex));
                simCardProfile.setOperator(cursor.getString(operatorIndex));
                simCardProfile.setRemark(cursor.getString(remarksIndex));
                simCardProfile.setPaymentPlan(cursor.getString(paymentPlanIndex));
                result.add(simCardProfile);
            }
            cursor.close();
        }

        return result;
    }


    public static Cursor getLastRechargeRecord(Context context) {
        // Newest last_redeem_time first, so the first row is the most recently redeemed SIM; all
        // columns are returned.
        String sortOrder = "last_redeem_time DESC";

        return getSimNumberList(context, null, null, null, sortOrder);
    }

    public static int getCanEarnMoney(Context context) {
        int count = 0;
        // The config flag, false by default, chooses between counting only non-app users and
        // counting all phonebook contacts.
        if (MainApplication.getInstance().getConfig().getBooleanPrefs("com.dalmemex.wallet.invite.filter_out_dalmemex_user", false)) {
            count = ProfilesUtils.queryNonDalmemexUser(context);
        } else {
            count = ProfilesUtils.queryAllPhoneBookUser(context);
        }
        // The per-user credit comes from EventCredit in the app config, with
        // SharedConsts.DEFAULT_CREDIT_PER_USER as the fallback when either the config or its
        // EventCredit is null; for example 12 contacts at 5 credits each give 60.
        AppConfig config = AppConfigManager.getInstance().getAppConfig();
        if (config != null) {
            EventCredit eventCredit = config.getEventCredit();
            if (eventCredit != null) {
                count = count * eventCredit.getAmountPerUser();
            } else {
                count = count * SharedConsts.DEFAULT_CREDIT_PER_USER;
            }
        } else {
            count = count * SharedConsts.DEFAULT_CREDIT_PER_USER;
        }
        return count;
    }

    /**
     * Same contact count as getCanEarnMoney, without multiplying by the credit.
     */
    public static int getnumOFContact(Context context) {
        int count = 0;
        if (MainApplication.getInstance().getConfig().getBooleanPrefs("com.dalmemex.wallet.invite.filter_out_dalmemex_user", false)) {
            count = ProfilesUtils.queryNonDalmemexUser(context);
        } else {
            count = ProfilesUtils.queryAllPhoneBookUser(context);
        }
        return count;
    }

    public static void refreshEarnCreditCount(Context context, TextView creditCount, MenuItem inviteBtn) {
        // Returns without doing anything when either the text view or the menu item is null.
        if (creditCount == null || inviteBtn == null) {
            return;
        }
        int count = WalletUtils.getCanEarnMoney(context);
        Log.d("WalletUtils", "count = ", count);
        // Zero or less hides the invite item. Above 9999 the text is capped, so 12000 shows 9999,
        // and the item stays visible for any positive count.
        if (count <= 0) {
            creditCount.setText(context.getString(R.string.wallet_earn_credit_count, String.valueOf(count)));
            inviteBtn.setVisible(false);

        } else if (count > 9999) {
            creditCount.setText(context.getString(R.string.wallet_earn_credit_count, String.valueOf(9999)));
            inviteBtn.setVisible(true);
        } else {
            creditCount.setText(context.getString(R.string.wallet_earn_credit_count, String.valueOf(count)));
            inviteBtn.setVisible(true);
        }
    }

    /**
     * creditCount only feeds the dialog message in the CountryUtils.isIndia branch.
     */
    public static void handleEarnCreditOnClick(Activity activity, int creditCount) {
        if (activity == null) return;
        // The first matching branch wins: with no enabled account, login comes first; next, the
        // account check below combined with no enabled visible phone number; otherwise the invite
        // screen.
        if (AccountsUtils.getEnabledAccountUuids(activity).isEmpty()) {
            // no enabled account: go to the login page
            NavigationUtils.startLoginPageActivity(activity.getApplicationContext(), 1);
            // The current activity is finished right after launching login.
            activity.finish();
        } else if (AccountsUtils.haveLoginFacebookAccount(activity) && AccountsUtils.getEnabledVisiblePhoneNums(activity).isEmpty()) {
            // if FB account does not have a linked phone number
            if (CountryUtils.isIndia(activity)) {
                // Uses the base dialog with the credit amount in its message; the negative button
                // has no listener and only dismisses.
                AlertDialog.Builder builder = DialogHelper.createBaseAlertDialog(activity, null, activity.getString(R.string.wallet_link_phone_earn_credits, creditCount), 0);
                builder.setNegativeButton(R.string.wallet_link_phone_later, null);
                builder.setPositiveButton(R.string.wallet_link_phone_now, new InviteDialogPositiveListener(activity));
                builder.show();
            } else {
                // Other countries get a plain alert without the credit amount; in both dialogs the
                // positive button hands the activity to a listener class.
                new AlertDialog.Builder(activity).setIcon(R.drawable.ic_dialog_alert_app).setTitle(R.string.wallet_link_phone_title)
                        .setMessage(R.string.wallet_link_phone_message).setPositiveButton(R.string.wallet_link_phone_button, new InviteAlertPositiveListener(activity))
                        .setNegativeButton(R.string.wallet_link_phone_cancel, null).create().show();
            }
        } else {
            // redirect to InviteContactsActivity
            NavigationUtils.startInviteContactActivity(activity);

        }
    }
}
