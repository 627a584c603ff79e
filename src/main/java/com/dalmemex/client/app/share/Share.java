/*
 * Holds one share target: a target that is either a package-name String or a ComponentName, hence
 * typed as Object, together with flags for pinning on top, hiding and the "more" entry, and the
 * label and drawables shown for it. Constructors that take resource ids resolve them right away
 * through the ShareManager singleton, so that manager must be ready before they run. The other
 * constructors leave the label and icon empty, to be filled later through the setters.
 */
package com.dalmemex.client.app.share;

import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;

public class Share {
    /**
     * A String package name or a ComponentName. ShareApps.getPackagename tells the two apart with
     * instanceof.
     */
    private Object packageName;
    private boolean onTop;
    private boolean hidden;
    private ResolveInfo resolveInfo;
    private Drawable shareImgBackground;
    private Drawable shareImgSource;
    private String iconName;
    private boolean more;

    public Object getPackageName() {
        return packageName;
    }
    public Drawable getShareImgBackground() {
        return shareImgBackground;
    }

    public Share(Object packageName, Drawable shareImgBackground) {
        this.packageName = packageName;
        this.shareImgBackground = shareImgBackground;
    }

    /**
     * The drawable is fetched from ShareManager during construction, not on first use.
     */
    public Share(Object packageName, @DrawableRes int drawableRes) {
        shareImgBackground = ShareManager.getInstance().getDrawable(drawableRes);
        this.packageName = packageName;
    }
    public Share(Object packageName) {
        this.packageName = packageName;
    }

    public Share(Object packageName, boolean onTop) {
        this.packageName = packageName;
        this.onTop = onTop;
    }

    public Share(Object packageName, boolean onTop, boolean hidden) {
        this.packageName = packageName;
        this.onTop = onTop;
        this.hidden = hidden;
    }

    public boolean isOnTop() {
        return onTop;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    /**
     * Builds an entry whose background, icon and label all come from app resources rather than an
     * installed app, as the "more" entry does.
     */
    public Share(Object packageName, @DrawableRes int backgroundDrawableRes, @DrawableRes int componentIconRes, @StringRes  int componentNameRes, boolean more) {
        this.packageName = packageName;
        shareImgBackground = ShareManager.getInstance().getDrawable(backgroundDrawableRes);
        shareImgSource = ShareManager.getInstance().getDrawable(componentIconRes);
        iconName = ShareManager.getInstance().getString(componentNameRes);
        this.more = more;
    }

    public boolean isMore() {
        return more;
    }

    public void setMore(boolean more) {
        this.more = more;
    }

    public void setPackageName(Object packageName) {
        this.packageName = packageName;
    }

    public void setIconName(String iconName) {
        this.iconName = iconName;
    }

    public void setShareImgSource(Drawable shareImgSource) {
        this.shareImgSource = shareImgSource;
    }

    public String getIconName() {

        return iconName;
    }

    public ResolveInfo getResolveInfo() {
        return resolveInfo;
    }

    public Drawable getShareImgSource() {
        return shareImgSource;
    }
}
