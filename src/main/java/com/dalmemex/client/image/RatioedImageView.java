/*
 * An ImageView that keeps the width its parent measures and sets its height to ratio times that
 * width.
 */
package com.dalmemex.client.image;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class RatioedImageView extends ImageView 
{
	private float ratio;

	public RatioedImageView(Context context)
	{
		super(context);
	}

	public RatioedImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public RatioedImageView(Context context, AttributeSet attrs, int defaultStyle)
	{
		super(context, attrs, defaultStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int width = getMeasuredWidth();

		// Ratio 0.75 and width 400 give height 300; ratio starts at 0, so the height is 0 until
		// setRatio is called, and setRatio does not request a new layout.
		setMeasuredDimension(width, (int) (ratio * width));
	}

	public void setRatio(float ratio)
	{
		this.ratio = ratio;
	}

	public float getRatio()
	{
		return this.ratio;
	}
}
