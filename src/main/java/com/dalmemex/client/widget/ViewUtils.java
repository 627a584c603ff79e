/*
 * Static helpers for Android views: they fill text and image views, with emoji conversion through
 * EmojiLoader and optional link detection, show and hide the soft keyboard, release view
 * backgrounds, convert between dp, pixels and centimetres, query the display, and run fade, height
 * and expand/collapse animations. Most methods stand alone. The text setters build on one another:
 * the linkify and activity-lookup variants set up state or find the view, then delegate to
 * setEmojiText or setEmojiTextAndHint. finalizeView builds on unbindDrawables. The class's one
 * field is the log tag, so no view state is shared between calls.
 */
package com.dalmemex.client.widget;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmemex.R;
import com.dalmemex.client.app.MainApplication;
import com.dalmemex.client.controller.ProfileItem;
import com.dalmemex.client.emoji.EmojiLoader;
import com.dalmemex.client.emoji.view.EmojiTextView;
import com.dalmemex.client.model.chat.ChatTheme;
import com.dalmemex.util.Helper;
import com.dalmemex.util.ImageUtil;
import com.dalmemex.util.Log;

import java.lang.reflect.Field;

/**
 * Every member except getStatusBarHeight is static.
 */
public class ViewUtils {
    private static String logTag = "ViewUtils";

    /**
     * With a contact, an empty name or status falls back to a localized default string; without
     * one, both views are cleared. Both views must be non-null.
     */
    public static void setProfileName(EmojiTextView name, TextView status, ProfileItem contact)
    {
        if(contact != null) {
            name.setText(TextUtils.isEmpty(contact.getProfileName()) ? name.getContext().getString(R.string.unnamed_contact) : contact.getProfileName());
            status.setText(TextUtils.isEmpty(contact.getProfileStatus()) ? name.getContext().getString(R.string.default_status) : contact.getProfileStatus());
        } else {
            name.setText(null);
            status.setText(null);
        }
    }

    /**
     * A null textView makes this a no-op. For empty text, and whenever emojify returns null, the
     * plain string is set unchanged, so the view always ends up showing the caller's text in some
     * form.
     */
    public static void setEmojiText(TextView textView, String text)
    {
        if(textView != null) {
            SpannableStringBuilder emojifiedText = null;
            if (TextUtils.isEmpty(text)) {
                emojifiedText = null;
            } else {
                emojifiedText = EmojiLoader.getInstance(textView.getContext()).emojify(text, textView);
            }

            if (emojifiedText != null) {
                textView.setText(emojifiedText);
            } else {
                textView.setText(text);
            }
        }
    }

    /** An account row: its name (or its number when it has none) and its number. */
    public static void setContactNameAndNumber(Context context, TextView nameView, TextView numberView, ProfileItem item) {
        // The number is shown twice when the profile has no name: once in the name view, converted
        // for emoji, and once as plain text in the number view.
        String number = item.getPhoneNumber();
        setEmojiText(nameView, TextUtils.isEmpty(item.getProfileName()) ? number : item.getProfileName());
        numberView.setText(number);
    }

    /**
     * As setEmojiText(TextView, String); with linkify set, links in the text become clickable.
     */
    public static void setEmojiText(TextView textView, String text, boolean linkify)
    {
        if (textView != null) {
            // The mask is set before the text because TextView applies auto-linking inside
            // setText; setting it afterwards would not affect text already shown.
            textView.setAutoLinkMask(linkify ? Linkify.ALL : 0);
            setEmojiText(textView, text);
        }
    }

    /**
     * Unlike the String overload, a null text leaves the view untouched rather than clearing it,
     * and textView must be non-null.
     */
    public static void setEmojiText(TextView textView, SpannableStringBuilder text)
    {
        if(text != null)
        {
            text = EmojiLoader.getInstance(textView.getContext()).emojify(text, textView);
            textView.setText(text);
        }
    }

    /**
     * The same value becomes both hint and text, so the hint shows again once the user clears the
     * field. If emojify returns null, the raw string is used for both.
     */
    public static void setEmojiTextAndHint(EditText editText, String stringToEmojify)
    {
        if(editText != null) {
            SpannableStringBuilder spannableStringBuilder = EmojiLoader.getInstance(editText.getContext()).emojify(stringToEmojify, editText);
            if (spannableStringBuilder != null) {
                editText.setHint(spannableStringBuilder);
                editText.setText(spannableStringBuilder);
            } else {
                editText.setHint(stringToEmojify);
                editText.setText(stringToEmojify);
            }
        }
    }

    public static void setEmojiTextAndHint(EditText editText, String stringToEmojify, boolean linkify)
    {
        if (editText != null) {
            // As in setEmojiText, the mask must be in place before the delegated call sets the
            // text.
            editText.setAutoLinkMask(linkify ? Linkify.ALL : 0);
            setEmojiTextAndHint(editText, stringToEmojify);
        }
    }

    /**
     * Looks the view up in the activity's layout; a missing id is ignored rather than failing.
     */
    public static void setTextViewText(Activity activity, int textViewId, String text) {
        TextView textView = (TextView) activity.findViewById(textViewId);
        if (textView != null) {
            setEmojiText(textView, text);
        }
    }

    /**
     * A null bitmap shows the placeholder resource instead, so the view never keeps a previous
     * image.
     */
    public static void setImageViewBitmap(Activity activity, int imageViewId, Bitmap bitmap, int placeholderResId) {
        ImageView imageView = (ImageView) activity.findViewById(imageViewId);
        if (imageView != null) {
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
            } else {
                imageView.setImageResource(placeholderResId);
            }
        }
    }

    /**
     * Fallback order is bitmap, then drawable, then placeholder resource; the first non-null one
     * wins.
     */
    public static void setImageViewBitmap(Activity activity, int imageViewId, Bitmap bitmap, Drawable drawable, int placeholderResId) {
        Log.i(logTag, "setImageViewBitmap");
        Log.d(logTag, "drawable = " + drawable);
        ImageView imageView = (ImageView) activity.findViewById(imageViewId);
        if (imageView != null) {
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
            } else if(drawable != null) {
                imageView.setImageDrawable(drawable);
            } else {
                imageView.setImageResource(placeholderResId);
            }
        }
    }

    /**
     * Releases background drawables of the view and, recursively, of its children.
     * @param view
     */
    public static void unbindDrawables(View view)
    {
        // Walks the tree depth-first: each view's background is released before its children are
        // visited, and children are removed after their own subtrees are released.
        if (view != null) {
            if (view.getBackground() != null)
            {
                // ImageViews are handed to ImageUtil.resetImageView instead of having their
                // background cleared here.
                if(!(view instanceof ImageView))
                {
                    view.getBackground().setCallback(null);
                    // Clearing the callback first breaks the drawable's reference back to the
                    // view; resource id 0 then removes the background.
                    view.setBackgroundResource(0);
                }
                else
                    ImageUtil.resetImageView((ImageView) view);
            }

            // AdapterView is skipped because its removeAllViews throws
            // UnsupportedOperationException and its children are managed by its adapter.
            if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
                // recycle child views as well
                final int childCount = ((ViewGroup) view).getChildCount();
                for (int i = 0; i < childCount; i++)
                    unbindDrawables(((ViewGroup) view).getChildAt(i));
                // remove all child views from recycled viewGroup
                try {
                    ((ViewGroup) view).removeAllViews();
                } catch (UnsupportedOperationException ex) {
                    // some ViewGroups do not support removing children
                }
            }
        }
    }

    public static void showSoftKeyboard(View view)
    {
        // The keyboard is requested only when the view actually accepted focus, since the input
        // method shows input for the focused view.
        if(view != null &&  view.requestFocus())
        {
            InputMethodManager inputMethodManager = (InputMethodManager)view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public static void hideKeyboard(EditText editText)
    {
        if(editText != null)
        {
            // Uses the application's input method service with the edit text's window token;
            // HIDE_NOT_ALWAYS leaves a keyboard that was explicitly forced open.
            InputMethodManager imm = (InputMethodManager)MainApplication.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(editText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Null views and empty strings leave the view as it was.
     */
    public static void setUuidText(TextView textView, String uuidText)
    {
        if(textView != null && !TextUtils.isEmpty(uuidText))
        {
            textView.setText(maskUuid(uuidText, true));
        }
    }

    /**
     * Only values starting with "*" are changed: their last six characters become asterisks. For
     * example, "*abcdefgh" (9 characters) keeps "*ab" and becomes "*ab******". Any other value is
     * returned as given.
     */
    private static String maskUuid(String uuid, boolean maskUid) {
        String maskedUuid = uuid;
        if (!TextUtils.isEmpty(uuid) && maskUid) {
            StringBuilder str = new StringBuilder();
            if(uuid.startsWith("*"))
            {
                str.append(uuid.substring(0, uuid.length() - 6));
                for(int i = 0; i < 6; i++)
                    str.append("*");
                maskedUuid = str.toString();
            }
        }
        return maskedUuid;
    }

    /**
     * Closes whatever cursor the adapter currently holds; the adapter itself keeps its reference
     * to it.
     */
    public static void closeCursor(CursorAdapter cursorAdapter)
    {
        if(cursorAdapter != null)
        {
            Cursor cursor = cursorAdapter.getCursor();
            if (cursor != null) cursor.close();
        }
    }

    @SuppressLint("NewApi")
    public static void setBackgroundDrawable(View targetView, Drawable background)
    {
        if (targetView != null) {
            // The newer setBackground is used above API 16; the deprecated setter covers older
            // releases.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
                targetView.setBackground(background);
            } else {
                targetView.setBackgroundDrawable(background);
            }
        }
    }

    /**
     * Clearing listeners before unbinding drops the view's references to the listener objects;
     * view must be non-null.
     */
    public static void finalizeView(View view)
    {
        view.setOnClickListener(null);
        view.setOnTouchListener(null);;
        unbindDrawables(view);
    } // end finalizeVIew

    public static void enableButton(Button button, boolean isEnabled)
    {
        if(button != null) {
            button.setEnabled(isEnabled);
            // mutate() gives this button its own drawable state, so the alpha change does not
            // spread to other views sharing the background. A disabled button is drawn at 80 of
            // 255, about 31% opacity. The background must be non-null.
            button.getBackground().mutate().setAlpha(isEnabled ? 255 : 80);
        }
    }

    public static int getGridItemHeight(Context context, int noOfColumns)
    {
        // Expects the resolution as a string with the width before the first "x". For "1080x1920"
        // and 3 columns the item height is 1080 / 3 = 360 px, which makes square cells.
        String res = Helper.getResolution(context);
        String[] resArr = res.split("x");
        int screenWidthPx = Integer.parseInt(resArr[0]);
        return (screenWidthPx/noOfColumns);
    }

    public static void textViewApplyTheme(Context context, TextView textView, String themePath, int styleType, int textColor, int textSize)
    {
        if(textView != null)
        {
            Typeface tf = null;
            // The typeface is loaded from assets only for a non-empty path other than the theme's
            // default marker; otherwise tf stays null.
            if(!TextUtils.isEmpty(themePath) && !ChatTheme.TYPE_FACE_DEFAULT.equals(themePath))
            {
                try
                {
                    tf = Typeface.createFromAsset(context.getAssets(), themePath);
                }
                catch(RuntimeException e)
                {
                    // A failed asset load leaves tf null, so setTypeface below falls back to the
                    // default family with the requested style.
                    e.printStackTrace();
                }
            }

            textView.setTypeface(tf, styleType);
            // -999 means leave the current text colour as it is, and a size of 0 or less keeps the
            // current size; the short overload passes both of these values.
            if(textColor != -999)
                textView.setTextColor(textColor);

            if(textSize > 0)
                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
        }
    }

    public static void textViewApplyTheme(Context context, TextView textView, String themePath, int styleType)
    {
        textViewApplyTheme(context, textView, themePath, styleType, -999, -1);
    }

    /**
     * how to determine if view is clipped
     * @param view
     * @return
     */
    public static Boolean isViewClipped(View view) {
        Rect viewRect = new Rect();

        // A view counts as clipped when no part of it is on screen or when its visible part is
        // narrower than its full width. Only width is compared, so a view cut off only vertically
        // is not reported.
        return !view.getGlobalVisibleRect(viewRect) || viewRect.width() < view.getWidth();
    }

    public static TextView getTitleTextView(Toolbar toolbar)
    {
        TextView titleTextView = null;

        try
        {
            // Reads Toolbar's private title field by reflection; a missing or inaccessible field
            // prints the stack trace and returns null.
            Field f = Toolbar.class.getDeclaredField("mTitleTextView");
            f.setAccessible(true);
            titleTextView = (TextView) f.get(toolbar);
        }
        catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
        catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        return titleTextView;
    }

    /**
     * To convert density pixel values to normal pixels for the current Devices.
     */
    public static int dpToPx(Context context, float dp) {

        // Rounds up, so any non-zero dp gives at least 1 px. For density 2.5 and 3 dp, 7.5 becomes
        // 8.
        return ((dp == 0) ? 0 : (int) Math.ceil(context.getResources().getDisplayMetrics().density * dp));
    }

    public static float dpToPxFloat(Context context, float dp) {

        // Keeps the fraction: density 2.5 and 3 dp give 7.5.
        return ((dp == 0) ? 0 : (context.getResources().getDisplayMetrics().density * dp));
    }

    /**
     * TO convert pixels to inches and centimeters, we must use xDpi and yDpi.
     */
    public static float pxToCentimeters(Context context, float pixels, boolean directionX) {

        if (directionX) {
            // Pixels divided by dots per inch give inches, and 2.54 converts those to centimetres.
            // At 320 xdpi, 320 px is 1 inch, or 2.54 cm. The x and y densities can differ, hence
            // the direction flag.
            return pixels / context.getResources().getDisplayMetrics().xdpi * 2.54f;
        } else {
            return pixels / context.getResources().getDisplayMetrics().ydpi * 2.54f;
        }
    }

    public static float getDeviceDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    /**
     * To get Display size of current Devices in PIXELS.
     */
    public static Point getDisplaySize(Context context) {

        // Returns null if any step throws, and a Point of (0, 0) if no window manager or display
        // is available.
        Point size = null;
        try {
            size = new Point();
            WindowManager window = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            if (null != window) {
                Display display = window.getDefaultDisplay();
                if (null != display) {
                    final DisplayMetrics displayMetrics = new DisplayMetrics();
                    display.getMetrics(displayMetrics);
                    display.getSize(size);
                }
            }
        } catch (Exception e) {
            Log.e(logTag, "error obtaining display size : e ", e);
            size = null;
        }

        return size;
    }

    public static float getPxInCm(float valueInPx, boolean directionX) {
        // Same arithmetic as pxToCentimeters, but it uses the system resources' metrics rather
        // than a context's.
        final DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();

        if (directionX) {
            return valueInPx / metrics.xdpi * 2.54f;
        } else {
            return valueInPx / metrics.ydpi * 2.54f;
        }
    }

    public static CharSequence ellipsize(@Nullable CharSequence charSequence, @NonNull TextView textView) {
        // Truncates only when there is text, the view has been laid out (non-zero width) and the
        // view is set to ellipsize at the end. For a 300 px wide view with 10 px padding on each
        // side, the text is fitted to 280 px. Otherwise the input is returned unchanged.
        if (!TextUtils.isEmpty(charSequence)
                && textView.getWidth() != 0
                && textView.getEllipsize() == TextUtils.TruncateAt.END) {
            return TextUtils.ellipsize(charSequence, textView.getPaint(), textView.getWidth() - textView.getPaddingRight() - textView.getPaddingLeft(), TextUtils.TruncateAt.END);
        }
        return charSequence;
    }

    /**
     * An instance method, unlike the rest of the class. It reads the platform's status_bar_height
     * dimension and returns 0 when that resource id is not found.
     */
    public int getStatusBarHeight(Context context) {
        int height = 0;
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            height = context.getResources().getDimensionPixelSize(resourceId);
        }
        return height;
    }

    public static int getScreenWidth(Context context) {
        final DisplayMetrics metrics = new DisplayMetrics();
        final WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        display.getMetrics(metrics);
        // The width of the default display in pixels at its current rotation.
        return metrics.widthPixels;
    }

    /**
     * The cast is unchecked: a view of the wrong type fails with ClassCastException at the
     * caller's assignment, not here.
     */
    public static <T extends View> T findViewById(Activity activity, int id) {
        return (T) (activity.findViewById(id));
    }

    public static <T extends View> T findViewById(View view, int id) {
        return (T) (view.findViewById(id));
    }

    /**
     * Max applies before min, so if min exceeds max the result is max. For example, clamp(15, 0,
     * 10) gives 10.
     */
    public static int clamp(int value, int min, int max) {
        return Math.min(Math.max(value, min), max);
    }

    public static int getDisplayRotation(Context context) {
        final WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Returns one of the Surface.ROTATION_* constants for the default display.
        return wm.getDefaultDisplay().getRotation();
    }


    public static void fadeOut(@NonNull View view ,int duration ) {
        fadeOutView(view, duration);
    }

    /**
     * An already gone view is left alone. Otherwise any running animation is cleared and the view
     * fades from opaque to transparent; the listener sets it to GONE when the fade ends, so the
     * view stops taking layout space only after it has disappeared.
     */
    private static void fadeOutView(@NonNull final View view ,int duration ) {
        if(view == null) {
            throw new NullPointerException("View reference cannot be null");
        }

        if (view.getVisibility() == View.GONE) {
            return;
        }
        view.clearAnimation();

        Animation anim = getFadeAnimation(1.0f, 0.0f, duration);
        anim.reset();
        anim.setStartTime(0);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        view.startAnimation(anim);
    }

    public static void fadeIn(@NonNull View view ,int duration ) {
        fadeInView(view,duration);
    }

    /**
     * Returns early only for a view that is already visible, so both INVISIBLE and GONE views fade
     * in. Visibility is switched on before the animation starts so the fade from transparent is
     * actually drawn.
     */
    private static void fadeInView(@NonNull final View view,int duration) {

        if(view == null) {
            throw new NullPointerException("View reference cannot be null");
        }

        if (view.getVisibility() == View.VISIBLE) {
            return;
        }

        view.clearAnimation();
        Animation anim = getFadeAnimation(0.0f, 1.0f, duration);
        anim.reset();
        anim.setStartTime(0);
        view.setVisibility(View.VISIBLE);
        view.startAnimation(anim);
    }


    /**
     * Shared by both fades. The easing curve applies to alpha only, and duration is in
     * milliseconds.
     */
    public static Animation getFadeAnimation(float fromAlpha, float toAlpha ,int duration) {
        Animation anim = new AlphaAnimation(fromAlpha, toAlpha);
        anim.setInterpolator(new FastOutSlowInInterpolator());
        anim.setDuration(duration);
        return anim;
    }



    /**
     * Animates the layout height from the current measured height to targetHeight, rewriting the
     * layout params on each frame and requesting layout so the parent re-measures. It works for
     * growing as well as shrinking, and the view must already have layout params.
     */
    public static void collapseViewAnimation(final View view, int duration, int targetHeight) {
        ValueAnimator valueAnimator = ValueAnimator.ofInt(view.getHeight(), targetHeight);
        valueAnimator.setInterpolator(new DecelerateInterpolator());
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int value = (Integer) valueAnimator.getAnimatedValue();
                ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                layoutParams.height = value;
                view.requestLayout();
            }
        });

        valueAnimator.setInterpolator(new DecelerateInterpolator());
        valueAnimator.setDuration(duration);
        valueAnimator.start();
    }




    /**
     * Looks the attribute up in the context's theme and returns 0, which is transparent, when it
     * does not resolve to a colour. The TypedArray is recycled because it comes from a shared
     * pool.
     */
    public static int resolveColor(Context ctx, @AttrRes int attrColor) {
        final TypedArray typedArray = ctx.obtainStyledAttributes(new int[]{attrColor});
        final int color = typedArray.getColor(0, 0);
        typedArray.recycle();
        return color;
    }

    /**
     * Reports whether the current configuration lays out right-to-left; on releases before API 17
     * it always returns false.
     */
    public static boolean isRTLSupported(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Configuration config = context.getResources().getConfiguration();
            return config.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        }

        return false;
    }


    public static void setViewBackground(View view, Drawable background) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackground(background);
        } else {
            view.setBackgroundDrawable(background);
        }
    }


    /**
     * Looks up SearchView's inner views by the support library's ids, shows the search field
     * expanded with the given hint, and replaces the close icon. Setting the magnifier drawable to
     * null hides it.
     */
    public static void applySearchViewTheme(Context context, SearchView searchView, String searchHint) {
        EditText searchEditText = (EditText) searchView.findViewById(R.id.search_src_text);
        ImageView searchIcon = (ImageView) searchView.findViewById(R.id.search_mag_icon);
        final ImageView searchCloseButton = (ImageView) searchView.findViewById(R.id.search_close_btn);
        searchView.setQueryHint(searchHint);
        searchView.setIconifiedByDefault(false);
        searchCloseButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_action_cancel));
        searchIcon.setImageDrawable(null);


        // CURSOR BLINK DRAWABLE
        try {
            @SuppressWarnings("rawtypes")
            final Class searchTextViewCls = TextView.class;
            final Field mCursorDrawableRes = searchTextViewCls.getDeclaredField("mCursorDrawableRes");
            mCursorDrawableRes.setAccessible(true);
        } catch (final NoSuchFieldException nsfe) {
            nsfe.printStackTrace();
        }

        // Hint and query text are both white, with a half-transparent white selection highlight.
        searchEditText.setHintTextColor(Color.WHITE);
        searchEditText.setTextColor(Color.WHITE);
        searchEditText.setHighlightColor(ContextCompat.getColor(context, R.color.half_transparent_white));


    }


    public static void expand(final View v) {
        // The height starts at 0 and the view is made visible, so the animation grows it from
        // nothing. It rises linearly toward a fixed 120 dp and switches to WRAP_CONTENT on the
        // last frame, so the final size follows the content.
        v.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        final int targetHeight = ViewUtils.dpToPx(v.getContext(), 120f);
        v.getLayoutParams().height = 0;
        v.setVisibility(View.VISIBLE);
        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                v.getLayoutParams().height = interpolatedTime == 1
                        ? ViewGroup.LayoutParams.WRAP_CONTENT
                        : (int) (targetHeight * interpolatedTime);
                v.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                // Tells the framework the animation resizes the view, so the layout is updated on
                // each frame.
                return true;
            }
        };

        // Expansion speed of 1dp/ms
        animation.setDuration((int) (targetHeight / v.getContext().getResources().getDisplayMetrics().density));
        if (!animation.hasStarted()) {
            v.startAnimation(animation);
        }
    }

    public static void collapse(final View v) {
        // Starts from the last measured height, so the view must have been measured.
        final int initialHeight = v.getMeasuredHeight();

        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // On the final frame the view becomes GONE instead of being set to height 0.
                if (interpolatedTime == 1) {
                    v.setVisibility(View.GONE);
                } else {
                    v.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
                    v.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        // Collapse speed of 1dp/ms
        animation.setDuration((int) (initialHeight / v.getContext().getResources().getDisplayMetrics().density));
        if (!animation.hasStarted()) {
            v.startAnimation(animation);
        }
    }


    public static void setStatusBarColor(Activity activity, int color) {
        // Does nothing below Lollipop. The flag is needed for the window to draw the status bar
        // colour, and color is a colour resource id, not an ARGB value.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(activity, color));
        }

    }


    /**
     * @param activity   Activity instance
     * @param edittext   Edittext that has to apply clear button and its drawble
     * @param isNeedHide Fasle when need to show clear button always
     * @param text       Text to chech its length to hide so return drawble
     */
    public static void setClearButtonWith70Opacity(Activity activity, EditText edittext, boolean isNeedHide, String text) {

        // mutate() keeps the alpha change from affecting other users of the same drawable; 179 of
        // 255 is about 70% opacity.
        Drawable clearButtonImage = ContextCompat.getDrawable(activity, R.drawable.clear_search_icon).mutate();
        clearButtonImage.setAlpha(179);// 70%=179

        if (isNeedHide) {
            // When hiding is requested, the icon is shown only for non-empty text; text must be
            // non-null in this branch.
            edittext.setCompoundDrawablesWithIntrinsicBounds(null, null, text.length() == 0 ? null : clearButtonImage, null);
        } else {
            edittext.setCompoundDrawablesWithIntrinsicBounds(null, null, clearButtonImage, null);

        }
    }

}
