/*
 * Wraps an ExtendedImageView inflated from a layout and loads a URL into it with Glide, scaled by
 * fitCenter. The white circle background is applied only when a resource arrives, together with
 * the image.
 */
package com.dalmemex.client.image;

import android.content.Context;
import android.support.v4.app.ActivityCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.dalmemex.R;
import com.dalmemex.client.widget.view.ExtendedImageView;

public class CircularImageView extends RelativeLayout {
	private ExtendedImageView categoryImage;

	public CircularImageView(Context context) {
		this(context, null);
	}

	public CircularImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CircularImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}

	private void initView() {
		// Inflating with this as the root attaches the layout's views as children, so findViewById
		// can reach category_image.
		LayoutInflater.from(getContext()).inflate(
				R.layout.layout_circular_image, this);
		categoryImage = (ExtendedImageView) findViewById(R.id.category_image);
	}

	public void loadImage(String url) {
		Glide.with(getContext()).load(url).fitCenter()
				.into(new SimpleTarget() {

					@Override
					public void onResourceReady(Object resource,
							GlideAnimation glideAnimation) {
						// The raw SimpleTarget delivers an Object; the cast expects the
						// GlideDrawable a load without asBitmap produces.
						showDrawable((GlideDrawable) resource, glideAnimation);
					}

					public void showDrawable(GlideDrawable drawable,
							GlideAnimation<? super GlideDrawable> glideAnimation) {
						categoryImage.setBackground(ActivityCompat.getDrawable(getContext(), R.drawable.full_white_circle));
						categoryImage.setImageDrawable(drawable);
					}
				});

	}
}
