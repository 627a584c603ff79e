// Stand-in for the target-tooltip-library's it.sephiroth.android.library.tooltip.Tooltip (not the
// library): a text bubble in a PopupWindow below its anchor, closed by touches as its policy says.
package it.sephiroth.android.library.tooltip;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.PathShape;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

public final class Tooltip {
	private Tooltip() {
	}

	public static TooltipView make(Context context, Builder builder) {
		return new TooltipView(context, builder);
	}

	/** Where the tooltip stands relative to its anchor. */
	public enum Gravity {
		BOTTOM
	}

	public interface Callback {
		void onTooltipClose(TooltipView tooltipView, boolean fromUser, boolean containsTouch);

		void onTooltipFailed(TooltipView tooltipView);

		void onTooltipShown(TooltipView tooltipView);

		void onTooltipHidden(TooltipView tooltipView);
	}

	/** Whether a touch inside or outside the tooltip closes it, and whether that touch is consumed. */
	public static final class ClosePolicy {
		boolean insideClose, insideConsume, outsideClose, outsideConsume;

		public ClosePolicy insidePolicy(boolean close, boolean consume) {
			insideClose = close;
			insideConsume = consume;
			return this;
		}

		public ClosePolicy outsidePolicy(boolean close, boolean consume) {
			outsideClose = close;
			outsideConsume = consume;
			return this;
		}
	}

	/** The tooltip's up-and-down floating movement. */
	public static final class AnimationBuilder {
		public static final AnimationBuilder SLOW = new AnimationBuilder(8, 600);
		final int radiusDp;
		final long duration;

		AnimationBuilder(int radiusDp, long duration) {
			this.radiusDp = radiusDp;
			this.duration = duration;
		}
	}

	public static final class Builder {
		View anchor;
		ClosePolicy closePolicy = new ClosePolicy();
		long showDuration, activateDelay, fadeDuration;
		CharSequence text;
		int styleId, maxWidth;
		boolean arrow;
		AnimationBuilder floatingAnimation;
		Callback callback;

		/** The id tells tooltips apart in the library; the stand-in needs none. */
		public Builder(int id) {
		}

		public Builder anchor(View view, Gravity gravity) {
			anchor = view;
			return this;
		}

		/** The policy, and how long the tooltip stays before closing by itself (0: until closed). */
		public Builder closePolicy(ClosePolicy policy, long showDuration) {
			closePolicy = policy;
			this.showDuration = showDuration;
			return this;
		}

		/** Touches close nothing until this long after showing. */
		public Builder activateDelay(long ms) {
			activateDelay = ms;
			return this;
		}

		public Builder fadeDuration(long ms) {
			fadeDuration = ms;
			return this;
		}

		public Builder text(CharSequence text) {
			this.text = text;
			return this;
		}

		/** A TextAppearance-like style for the text. */
		public Builder withStyleId(int styleId) {
			this.styleId = styleId;
			return this;
		}

		public Builder maxWidth(int maxWidth) {
			this.maxWidth = maxWidth;
			return this;
		}

		public Builder withArrow(boolean arrow) {
			this.arrow = arrow;
			return this;
		}

		/** Accepted for the call; the stand-in draws no overlay on the anchor. */
		public Builder withOverlay(boolean overlay) {
			return this;
		}

		public Builder floatingAnimation(AnimationBuilder animation) {
			floatingAnimation = animation;
			return this;
		}

		public Builder withCallback(Callback callback) {
			this.callback = callback;
			return this;
		}

		public Builder build() {
			return this;
		}
	}

	public static final class TooltipView {
		private final Builder builder;
		private final LinearLayout content;
		private final PopupWindow popup;
		private final Handler handler = new Handler(Looper.getMainLooper());
		private final Runnable timeout = new Runnable() {
			@Override
			public void run() {
				close(false, false);
			}
		};
		private ValueAnimator floating;
		private long shownAt;

		TooltipView(Context context, Builder builder) {
			this.builder = builder;
			float density = context.getResources().getDisplayMetrics().density;
			content = new LinearLayout(context);
			content.setOrientation(LinearLayout.VERTICAL);
			content.setGravity(android.view.Gravity.CENTER_HORIZONTAL);
			TextView text = new TextView(context, null, 0, builder.styleId);
			text.setText(builder.text);
			if (builder.maxWidth > 0) {
				text.setMaxWidth(builder.maxWidth);
			}
			if (text.getBackground() == null) {
				text.setBackgroundColor(Color.DKGRAY);
				text.setTextColor(Color.WHITE);
			}
			int pad = (int) (8 * density);
			text.setPadding(pad, pad, pad, pad);
			if (builder.arrow) {
				int w = (int) (16 * density), h = (int) (8 * density);
				Path path = new Path();
				path.moveTo(0, h);
				path.lineTo(w / 2f, 0);
				path.lineTo(w, h);
				path.close();
				ShapeDrawable triangle = new ShapeDrawable(new PathShape(path, w, h));
				triangle.getPaint().setColor(Color.DKGRAY);
				View arrow = new View(context);
				arrow.setBackground(triangle);
				content.addView(arrow, new LinearLayout.LayoutParams(w, h));
			}
			content.addView(text);
			popup = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			popup.setOutsideTouchable(builder.closePolicy.outsideClose);
			popup.setTouchInterceptor(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return onTouchEvent(event);
				}
			});
			popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
				@Override
				public void onDismiss() {
					stopTimers();
					if (TooltipView.this.builder.callback != null) {
						TooltipView.this.builder.callback.onTooltipHidden(TooltipView.this);
					}
				}
			});
		}

		public void show() {
			View anchor = builder.anchor;
			if (popup.isShowing()) {
				return;
			}
			if (anchor == null || anchor.getWindowToken() == null) {
				if (builder.callback != null) {
					builder.callback.onTooltipFailed(this);
				}
				return;
			}
			content.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
			popup.showAsDropDown(anchor, (anchor.getWidth() - content.getMeasuredWidth()) / 2, 0, android.view.Gravity.START);
			shownAt = SystemClock.uptimeMillis();
			if (builder.fadeDuration > 0) {
				content.setAlpha(0f);
				content.animate().alpha(1f).setDuration(builder.fadeDuration);
			}
			if (builder.floatingAnimation != null) {
				float radius = builder.floatingAnimation.radiusDp * content.getResources().getDisplayMetrics().density;
				floating = ObjectAnimator.ofFloat(content, View.TRANSLATION_Y, -radius, radius);
				floating.setDuration(builder.floatingAnimation.duration);
				floating.setRepeatCount(ValueAnimator.INFINITE);
				floating.setRepeatMode(ValueAnimator.REVERSE);
				floating.start();
			}
			if (builder.showDuration > 0) {
				handler.postDelayed(timeout, builder.showDuration);
			}
			if (builder.callback != null) {
				builder.callback.onTooltipShown(this);
			}
		}

		/** Removes the tooltip without counting it as closed. */
		public void hide() {
			if (popup.isShowing()) {
				popup.dismiss();
			}
		}

		public boolean isShown() {
			return popup.isShowing();
		}

		private boolean onTouchEvent(MotionEvent event) {
			ClosePolicy policy = builder.closePolicy;
			boolean outside = event.getActionMasked() == MotionEvent.ACTION_OUTSIDE;
			if (!outside && event.getActionMasked() != MotionEvent.ACTION_DOWN) {
				return policy.insideConsume;
			}
			if (SystemClock.uptimeMillis() - shownAt < builder.activateDelay) {
				return false;
			}
			if (outside ? policy.outsideClose : policy.insideClose) {
				close(true, !outside);
			}
			return outside ? policy.outsideConsume : policy.insideConsume;
		}

		private void close(boolean fromUser, boolean containsTouch) {
			if (!popup.isShowing()) {
				return;
			}
			if (builder.callback != null) {
				builder.callback.onTooltipClose(this, fromUser, containsTouch);
			}
			popup.dismiss();
		}

		private void stopTimers() {
			handler.removeCallbacks(timeout);
			if (floating != null) {
				floating.cancel();
				floating = null;
			}
		}
	}
}
