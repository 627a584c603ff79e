/*
 * Shows a hint bubble below an anchor view using the sephiroth Tooltip library. The bubble is
 * built lazily on the first show() and reused until the library reports it closed. The id and the
 * listener must be set before that first show(), because they are read only when the bubble is
 * built. The listener is called unguarded on close and on hide. hide() also stores
 * "IS_SHOWN_CHANNEL_TIPS" as true in the app config, while hideTemp() only dismisses the bubble.
 */
package com.dalmemex.util;

import android.content.Context;
import android.support.annotation.StringRes;
import android.view.View;

import com.dalmemex.R;
import com.dalmemex.client.app.MainApplication;

import it.sephiroth.android.library.tooltip.Tooltip;

public class TooltipHelper
{
	/**
	 * Non-null only from building a tooltip until its close callback fires; show() checks it so it
	 * never builds a second bubble over a live one.
	 */
	Tooltip.TooltipView tooltipView;
	
	@StringRes
	private int textRes;
	
	private View anchor;
	private Context context;
	private int toolId = 0;
	private ToolCallBack callBack;
	
	public TooltipHelper(View anchor, @StringRes int textRes, Context context)
	{
		this.anchor = anchor;
		this.textRes = textRes;
		this.context = context;
	}
	
	public void setToolId(int toolId)
	{
		this.toolId = toolId;
	}
	
	public void setCallBack(ToolCallBack callBack)
	{
		this.callBack = callBack;
	}
	
	public void show()
	{
		if (anchor != null)
		{
			// The bubble width is capped at six sevenths of the screen width using integer
			// division, so a 1080 px wide display gives 1080*6/7 = 925 px.
			final int tooltipMaxWidth = context.getResources().getDisplayMetrics().widthPixels * 6 / 7;
			if (tooltipView == null)
				tooltipView = Tooltip.make(context, new Tooltip.Builder(toolId)
				.anchor(anchor, Tooltip.Gravity.BOTTOM)
				.closePolicy(new Tooltip.ClosePolicy().insidePolicy(true, true).outsidePolicy(false, false), 0)
				.activateDelay(300)
				.fadeDuration(300)
				.text(context.getString(textRes))
				.withStyleId(R.style.MyToolTipLayoutStyle)
				.maxWidth(tooltipMaxWidth)
				.withArrow(true)
				.withOverlay(false)
				.floatingAnimation(Tooltip.AnimationBuilder.SLOW)
				.withCallback(new Tooltip.Callback()
				{
					@Override
					public void onTooltipClose(Tooltip.TooltipView tooltipView, boolean fromUser, boolean containsTouch)
					{
						Log.d("tooltips", "tooltipsclose " + fromUser + " " + containsTouch);
						callBack.onTipClose(tooltipView);
						// Clearing the field lets the next show() build a fresh tooltip instead of
						// calling show() on a closed view.
						TooltipHelper.this.tooltipView = null;
					}
					
					@Override
					public void onTooltipFailed(Tooltip.TooltipView tooltipView)
					{
					}
					
					@Override
					public void onTooltipShown(Tooltip.TooltipView tooltipView)
					{
						Log.d("tooltips", "tooltipsshown ");
					}
					
					@Override
					public void onTooltipHidden(Tooltip.TooltipView tooltipView)
					{
						Log.d("tooltips", "tooltipshidden");
						callBack.onTipHide(tooltipView);
					}
				})
				.build());
			// Repeated show() calls while the bubble is already visible do nothing.
			if (!tooltipView.isShown())
			{
				tooltipView.show();
			}
		}
	}
	
	private void hideTooltip()
	{
		if(tooltipView != null)
			tooltipView.hide();
	}
	
	public void hide()
	{
		hideTooltip();
		MainApplication.getInstance().getConfig().putBooleanPrefs("IS_SHOWN_CHANNEL_TIPS", true);
	}
	
	public void hideTemp()
	{
		hideTooltip();
	}
	
	public interface ToolCallBack
	{
		void onTipClose(Tooltip.TooltipView tooltipView);
		void onTipHide(Tooltip.TooltipView tooltipView);
	}
}
