/*
 * Lists the fixed share targets, each wrapping a single Share whose mutable state is shared
 * app-wide through the enum constant. init fills the label and icon of every entry except More
 * from the installed apps via ShareManager. The static setters change the SMS entry and the
 * visibility of the Dalmemex entry at runtime.
 */
package com.dalmemex.client.app.share;

import android.content.ComponentName;
import android.graphics.drawable.Drawable;

import com.dalmemex.R;

public enum ShareApps {
    /**
     * Hidden at first. setDalmemexIcon changes that at runtime.
     */
    Dalmemex(new Share("com.dalmemex", false, true)),
    Whatsapp(new Share("com.whatsapp", true)),
    FacebookMessenger(new Share("com.facebook.orca")),
    Messenger(new Share("com.android.mms", true)),
    Facebook(new Share("com.facebook.katana", true)),
    /**
     * Targets one activity through a ComponentName rather than a whole package.
     */
    Twitter(new Share(new ComponentName("com.twitter.android", "com.twitter.android.composer.ComposerActivity"), true)),
    GMail(new Share("com.google.android.gm")),
    GooglePlus(new Share("com.google.android.apps.plus", true)),
    NimBuzz(new Share("com.nimbuzz")),
    Hike(new Share("com.bsb.hike")),
    QQ(new Share("com.tencent.mobileqq")),
    BlackberryMessenger(new Share("com.bbm")),
    WeChat(new Share("com.tencent.mm")),
    Skype(new Share("com.skype.raider")),
    Viber(new Share("com.viber.voip")),
    Line(new Share("jp.naver.line.android")),
    KaKaoTalk(new Share("com.kakao.talk")),
    /**
     * The only entry marked "more". Its resources are resolved when this enum class is
     * initialised, so ShareManager must be ready before ShareApps is first touched.
     */
    More(new Share("", R.drawable.background_selector_more, R.drawable.more, R.string.share_name_more, true));

    private Share share;

    ShareApps(Share share) {
        this.share = share;
    }

    public Object getComponentName() {
        return share.getPackageName();
    }

    public String getPackagename() {
        // Takes the package from a ComponentName, so Twitter gives "com.twitter.android", while a
        // String target is returned as is.
        return share.getPackageName() instanceof ComponentName ? ((ComponentName) share.getPackageName()).getPackageName() : (String) share.getPackageName();
    }

    public Drawable getIconBackground() {
        return share.getShareImgBackground();
    }

    public Drawable getIconSource() {
        return share.getShareImgSource();
    }

    public String getAppName() {
        return share.getIconName();
    }
    
    public boolean isMoreFunction() {
        return share.isMore();
    }

    public boolean isShowOnTop() {
        return share.isOnTop();
    }

    public boolean isHidden() {
        return share.isHidden();
    }

    public static void init() {
        ShareApps[] apps = values();
        for (ShareApps app : apps) {
            // More is skipped because its label and icon already come from resources, and its
            // empty package name names no installed app.
            if (!app.isMoreFunction()) {
                app.share.setIconName(ShareManager.getInstance().getApplicationLabel(app.getPackagename()));
                app.share.setShareImgSource(ShareManager.getInstance().getApplicationIcon(app.getPackagename()));
            }
        }
    }

    public static void setSMSPackageName(String packageName) {
        Messenger.share.setPackageName(packageName);
    }

    public static void setSMSDetails(String packageName, String appName, Drawable icon) {
        // Only the label and icon are replaced here. The SMS entry's package is changed separately
        // through setSMSPackageName.
        Messenger.share.setIconName(appName);
        Messenger.share.setShareImgSource(icon);
    }

    public static void setDalmemexIcon(boolean hidden) {
        Dalmemex.share.setHidden(hidden);
    }
}
