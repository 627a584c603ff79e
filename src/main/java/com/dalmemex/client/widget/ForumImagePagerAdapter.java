/*
 * Lets the user page through the images of a forum topic. It builds one inflated page per content
 * entry and loads the image with Picasso while a spinner is shown. Each page view is also the
 * pager's key object, and pages are torn down in destroyItem.
 */
package com.dalmemex.client.widget;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.dalmemex.client.R;
import com.dalmemex.client.forums.data.ForumTopic;
import com.dalmemex.util.ImageUtil;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import unnamed.PagerImageCallback;

public class ForumImagePagerAdapter extends PagerAdapter {

    private Context context;
    private LayoutInflater inflater;

    private ArrayList<ForumTopic.Content> contents;

    public ForumImagePagerAdapter(Context context, ArrayList<ForumTopic.Content> contents) {
        this.context = context;
        this.contents = contents;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return (contents != null)? contents.size(): 0;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself, so identity comparison is enough.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ForumTopic.Content content = contents.get(position);
        ViewPager viewPager = (ViewPager)container;
        // Inflated without a parent and added below at index 0; the pager orders pages by its own
        // layout, not by child index.
        View imageLayout = inflater.inflate(R.layout.item_pager_image, null);
        final ImageView imageView = (ImageView) imageLayout.findViewById(R.id.image);
        final ProgressBar spinner = (ProgressBar) imageLayout.findViewById(R.id.loading);

        // A null entry or one with an empty source leaves a blank page, while the count still
        // includes it.
        if (content != null && !TextUtils.isEmpty(content.src)) {
            Picasso.with(context).load(content.src)
                    .error(R.drawable.error_b)
                    .into(imageView, new PagerImageCallback(this, spinner));
        }
        viewPager.addView(imageLayout, 0);
        return imageLayout;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        View imageLayout = (View) object;
        ImageView imageView = (ImageView) imageLayout.findViewById(R.id.image);
        // Clears the image and the container's children before the page is removed, so the
        // discarded view stops holding its image.
        ImageUtil.resetImageView(imageView);

        FrameLayout flContainer = (FrameLayout) imageLayout.findViewById(R.id.image_container);
        flContainer.removeAllViews();
        ((ViewPager) container).removeView((View) object);
    }
}
