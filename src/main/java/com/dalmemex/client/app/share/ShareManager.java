/*
 * Central helper for share targets, reached as a singleton and bound to the application context.
 * It builds the plain-text invitation send intent and narrows it to a package or component for a
 * given app. It also lists the installed dedicated apps for the share grid, queries all send
 * targets for the wider picker, and looks up icons and labels. initialize() resolves the device's
 * SMS app before calling ShareApps.init(), so ShareApps already holds the SMS details when its own
 * setup runs.
 */
package com.dalmemex.client.app.share;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.provider.Telephony;
import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;
import android.support.v4.app.ActivityCompat;

import com.dalmemex.R;
import com.dalmemex.client.app.MainApplication;
import com.dalmemex.client.controller.account.AccountManager;
import com.dalmemex.service.xmpp.ChatServer;
import com.dalmemex.util.ListUtils;

import java.util.ArrayList;
import java.util.List;

public class ShareManager {
    /**
     * The instance is created eagerly, so the null check in getInstance only matters if this field
     * is ever cleared.
     */
    private static ShareManager instance = new ShareManager();
    public Context getContext(){
        return MainApplication.getInstance().getApplicationContext();
    }

    public synchronized static ShareManager getInstance(){
        if(instance == null){
            instance = new ShareManager();
        }
        return instance;
    }

    public void initialize(){
        setSMSPackageName();
        ShareApps.init();
    }

    private ShareManager(){}

    /**
     * Lists every activity that accepts the text send intent. Entries whose package matches a
     * ShareApps value flagged isShowOnTop() are passed to ListUtils.moveToTop. The loop walks a
     * copy, so its indices follow the original order whatever moveToTop does to the returned list.
     */
    public List<ResolveInfo> getOthersShareApps(){
        List<ResolveInfo> resolveInfoList = MainApplication.getInstance().getApplicationContext()
                .getPackageManager()
                .queryIntentActivities(getShareIntent(), 0);

        List<ResolveInfo> shareAppList = new ArrayList<>(resolveInfoList);

        for(int i = 0; i<shareAppList.size(); i++) {
            ResolveInfo resolveInfo = shareAppList.get(i);
            for(ShareApps app: ShareApps.values()){
                if(resolveInfo.activityInfo.packageName.equals(app.getPackagename()) && app.isShowOnTop()){
                    ListUtils.moveToTop(resolveInfoList, i);
                    break;
                }
            }
        }

        return resolveInfoList;
    }

    public Intent getShareIntent() {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        shareIntent.setType("text/plain");

        // The default text uses the account display name and the fixed
        // ChatServer.OTHER_INVITE_URL, while the SMS path uses a freshly fetched deep link.
        String shareDisplayName = AccountManager.getInstance().getAccountInfo().getDisplayName();
        String shareMsg = getContext().getString(R.string.invite_friends_sms_body, shareDisplayName, ChatServer.OTHER_INVITE_URL);

        shareIntent.putExtra(Intent.EXTRA_TEXT, shareMsg);

        return shareIntent;
    }

    /**
     * putExtra returns the same Intent, so the input intent itself is changed and returned. A null
     * message keeps the default EXTRA_TEXT.
     */
    public Intent setCustomMessage(Intent intent, String customMessage){
        Intent newIntent = intent;
        if(customMessage != null){
            newIntent = intent.putExtra(Intent.EXTRA_TEXT, customMessage);
        }

        return newIntent;
    }

    public Intent getShareIntentFromPackage(String packageName){
        return getShareIntent().setPackage(packageName);
    }

    public Intent getShareIntentFromComponent(ComponentName componentName){
        return getShareIntent().setComponent(componentName);
    }

    /**
     * ShareApps exposes its target as an Object. A ComponentName gives an explicit component and a
     * String gives a package. Anything else, including null, throws ActivityNotFoundException for
     * the caller to catch.
     */
    public Intent getShareIntent(ShareApps app){
        if(app.getComponentName() instanceof ComponentName){
            return getShareIntentFromComponent((ComponentName) app.getComponentName());

        }else if(app.getComponentName() instanceof String){
            return getShareIntentFromPackage((String) app.getComponentName());

        }else{
            throw new ActivityNotFoundException();
        }
    }

    /**
     * Walks ShareApps in declaration order, skipping hidden entries, More and apps that are not
     * installed, and stops at eight. It then appends More, so the result holds at most nine
     * entries and always ends with More; with nothing installed it is just [More].
     */
    public List<ShareApps> getShares(){
        List<ShareApps> shareAppsList = new ArrayList<>();
        for (ShareApps app: ShareApps.values()){
            if(app.isHidden() || app.isMoreFunction()){
                continue;
            }
            if(isPackageInstalled(app.getPackagename(), getContext().getPackageManager())){
                shareAppsList.add(app);
            }

            if(shareAppsList.size() >= 8){
                break;
            }
        }
        // add last item
        shareAppsList.add(ShareApps.More);

        return shareAppsList;
    }

    /**
     * An app counts as installed when getPackageInfo succeeds; NameNotFoundException means it is
     * not installed.
     */
    private boolean isPackageInstalled(String packagename, PackageManager packageManager) {
        try {
            packageManager.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Returns null when the package is not installed.
     */
    public Drawable getApplicationIcon(String packageName){
        Drawable icon = null;
        try {
            icon = getContext().getPackageManager().getApplicationIcon(packageName);
        } catch (PackageManager.NameNotFoundException e) {

        }
        return icon;
    }

    /**
     * Returns null when the package is not installed.
     */
    public String getApplicationLabel(String packageName){
        PackageManager packageManager = getContext().getPackageManager();
        ApplicationInfo applicationInfo = null;
        String label = null;
        try {
            applicationInfo = packageManager.getApplicationInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {

        }
        if (applicationInfo != null) {
            label = String.valueOf(packageManager.getApplicationLabel(applicationInfo));
        }
        return label;
    }


    public Drawable getDrawable(@DrawableRes int res){
        return ActivityCompat.getDrawable(getContext(), res);
    }

    public String getString(@StringRes int res){
        return getContext().getString(res);
    }

    // SMS app
    private ResolveInfo resolveSmsApp(){
        Intent shareIntent;

        // On KitKat and later, the text send intent is pinned to the default SMS package when one
        // is set and is otherwise left unrestricted. Older builds resolve an ACTION_VIEW intent
        // with the SMS MIME type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            shareIntent = getShareIntent();
            if (Telephony.Sms.getDefaultSmsPackage(getContext()) != null) {
                shareIntent.setPackage(Telephony.Sms.getDefaultSmsPackage(getContext()));
            }
        } else {
            shareIntent = new Intent(Intent.ACTION_VIEW);
            shareIntent.setType("vnd.android-dir/mms-sms");
            shareIntent.putExtra("sms_body", getContext().getString(R.string.invite_friends_sms_body, AccountManager.getInstance().getAccountInfo().getDisplayName(), ChatServer.OTHER_INVITE_URL));
        }

        return getContext().getPackageManager().resolveActivity(shareIntent, 0);
    }

    public void setSMSPackageName(){
        ResolveInfo resolveInfo = resolveSmsApp();
        // When nothing resolves, ShareApps is left untouched and keeps whatever SMS details it
        // already had.
        if(resolveInfo != null){
            ShareApps.setSMSPackageName(resolveInfo.activityInfo.packageName);
            ShareApps.setSMSDetails(
                    resolveInfo.activityInfo.packageName,
                    String.valueOf(resolveInfo.loadLabel(getContext().getPackageManager())),
                    resolveInfo.loadIcon(getContext().getPackageManager())
            );
        }
    }
}
