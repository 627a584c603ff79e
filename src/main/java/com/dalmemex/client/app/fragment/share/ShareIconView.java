/*
 * A custom RelativeLayout tile that shows one share target's icon, background and name, inflated
 * from view_share_item. Its first values come from XML styleable attributes. setApps later
 * replaces them with a ShareApps entry and makes the tile visible. A click anywhere on the tile
 * reports the view and its current ShareApps to an optional listener.
 */
package com.dalmemex.client.app.fragment.share;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalmemex.R;
import com.dalmemex.client.app.share.ShareApps;

public class ShareIconView extends RelativeLayout implements View.OnClickListener{
    private String appName;
    private Drawable iconBackground;
    private Drawable iconSource;
    private ImageView iconView;
    private TextView nameView;
    /**
     * This stays null until setApps runs, so a click before then passes null to the listener.
     */
    ShareApps shareApps;
    private OnShareClickListener shareClickListener;

    public ShareIconView(Context context) {
        this(context, null);
    }
    public ShareIconView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ShareIconView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // This must come before the attributes are applied, because it looks up iconView and
        // nameView.
        initViews();

        // When attrs is null, as with the one-argument constructor, no values are found, so the
        // two drawables and the name stay null.
        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.ShareIconView,
                0, 0
        );

        try {
            iconBackground = a.getDrawable(R.styleable.ShareIconView_shareIconBackground);
            iconSource = a.getDrawable(R.styleable.ShareIconView_shareIconSource);
            appName = a.getString(R.styleable.ShareIconView_shareAppName);
        } finally {
            // Recycling inside finally returns the TypedArray even if reading an attribute throws.
            a.recycle();
        }
        iconView.setBackground(iconBackground);
        iconView.setImageDrawable(iconSource);
        nameView.setText(appName);
    }

    public void setOnShareClickListener(OnShareClickListener listener){
        this.shareClickListener = listener;
    }

    private void initViews(){
        // Passing this as the root attaches the layout's children directly to the tile.
        LayoutInflater.from(getContext()).inflate(R.layout.view_share_item, this);
        nameView = (TextView) findViewById(R.id.media_name);
        iconView = (ImageView) findViewById(R.id.icon);
        this.setOnClickListener(this);
    }
    /**
     * This takes a drawable resource ID and sets it on the separate icon_view_background view, not
     * on iconView.
     */
    public void setViewBackground(int drawabkle){
        findViewById(R.id.icon_view_background).setBackgroundResource(drawabkle);

    }

    public void setApps(ShareApps shareApps){
        this.shareApps = shareApps;
        // The tile becomes visible whenever an app is assigned, whatever its earlier visibility.
        setVisibility(View.VISIBLE);
        this.iconBackground = shareApps.getIconBackground();
        this.iconSource = shareApps.getIconSource();
        this.appName = shareApps.getAppName();
        updateViews();
    }

    private void updateViews(){
        iconView.setBackground(iconBackground);
        iconView.setImageDrawable(iconSource);
        nameView.setText(appName);
    }

    @Override
    public void onClick(View v) {
        // Clicks are ignored when no listener is set.
        if(this.shareClickListener != null){
            shareClickListener.onShareClick(v, shareApps);
        }
    }

    public interface OnShareClickListener{
        public void onShareClick(View view, ShareApps shareApps);
    }

}
