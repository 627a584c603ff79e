/*
 * Builds a one-panel comic strip from typed text and shares it as an image. The user picks a mode
 * (speech bubble or all-caps sound effect) and a colour scheme, then types. The Next action
 * captures the strip container as a bitmap, stamps a watermark in its bottom-right corner, saves
 * it as a PNG and opens ShareExpressStripActivity with that file. While the wink layer inherited
 * from GenericWinkLayer is running, Next first requests a frame, and onWinkFrame puts it into the
 * profile picture before sharing. updateNextState keeps the Next item's enabled state in step with
 * the text.
 */
package com.dalmemex.client.app.sharing;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.transition.Fade;
import android.transition.TransitionManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.dalmemex.R;
import com.dalmemex.SharedConsts;
import com.dalmemex.client.app.fragment.dialog.ComicStripDialog;
import com.dalmemex.client.app.wink.GenericWinkLayer;
import com.dalmemex.client.model.chat.ChatTheme;
import com.dalmemex.client.widget.ViewUtils;
import com.dalmemex.client.widget.view.ExtendedImageView;
import com.dalmemex.util.Log;
import com.dalmemex.util.statics.StaticTracker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Serves as its own wink-layer callback, registered in onCreate, and as the paint button's click
 * listener; any other clicks pass to the superclass.
 */
public class EditExpressStripActivity extends GenericWinkLayer implements View.OnClickListener, GenericWinkLayer.Callback {
    private final String logTag = this.getClass().getSimpleName();
    /**
     * Request code for the share screen; onActivityResult matches it to clear both text fields
     * when that screen returns.
     */
    private final int requestShareStrip = 100;

    private MenuItem nextMenuItem;
    private ViewGroup stripContainer;
    private ViewGroup bottomBarContainer;
    private ViewGroup winkArea;
    private ExtendedImageView profilePic;
    private EditText bubbleEditText;
    private EditText effectEditText;
    private FrameLayout bubbleContainer;
    private FrameLayout effectContainer;
    private View paintButton;
    private ImageView paintImage;
    private ImageView closeImage;
    private View topView;
    private View bottomView;
    private View topHorizontalBorder;
    private View topVerticalBorder;
    private View bottomHorizontalBorder;
    private View bottomVerticalBorder;
    private ViewGroup mainArea;
    private ViewGroup mainContainer;
    private View mainVerticalBorder;
    private ImageView mainPattern;
    private ImageView bubbleTip;
    private TextView effectPlaceholder;
    private RadioGroup colorGroup;

    private Bitmap winkBitmap;
    /**
     * Recorded in onPause and when Next is pressed, so that onResume can restart the wink layer if
     * it was running.
     */
    private boolean wasWinking;
    /**
     * Set each time a mode button is checked and sent to the share screen as its ordinal under the
     * "type" extra.
     */
    private StaticTracker.StoryModeType storyMode;

    /**
     * When true, the colour picker is hidden and the avatar bar is shown; onClick flips it and
     * swaps the two.
     */
    private boolean paintEnabled = true;
    /**
     * Index into paintBackgrounds and into the four colour arrays read by applyColorScheme; it
     * starts at 0, the first colour.
     */
    private int colorIndex;
    /**
     * Eight paint-button backgrounds, one per colour; colorListener only accepts indexes below
     * this length.
     */
    private final int[] paintBackgrounds = {R.drawable.express_strip_paint_bg1, R.drawable.express_strip_paint_bg2, R.drawable.express_strip_paint_bg3,
            R.drawable.express_strip_paint_bg4, R.drawable.express_strip_paint_bg5, R.drawable.express_strip_paint_bg6, R.drawable.express_strip_paint_bg7,
            R.drawable.express_strip_paint_bg8};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int color = ContextCompat.getColor(this, R.color.dark_jungle_green);
            getWindow().setNavigationBarColor(color);
            getWindow().setStatusBarColor(color);
        }

        final View rootView = LayoutInflater.from(this).inflate(R.layout.activity_edit_express_strip, null);
        setContentView(rootView);

        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_action_cancel);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        stripContainer = (ViewGroup) rootView.findViewById(R.id.strip_container);
        bottomBarContainer = (ViewGroup) rootView.findViewById(R.id.bottom_bar_container);
        profilePic = (ExtendedImageView) rootView.findViewById(R.id.profile_pic);
        bubbleEditText = (EditText) rootView.findViewById(R.id.chat_bubble_mode_edit_text);
        ViewUtils.textViewApplyTheme(getApplicationContext(), bubbleEditText, ChatTheme.TYPE_FACE_COMIC, 0,
                ContextCompat.getColor(getApplicationContext(), R.color.comic_dark_gray), 14);
        bubbleEditText.setShadowLayer(0, 0, 0, 0);
        // Bubble text is held to five lines, and the "max reached" view is flashed whenever the
        // watcher trims input.
        bubbleEditText.addTextChangedListener(new LineLimitWatcher(bubbleEditText, 5, (TextView) rootView.findViewById(R.id.chat_bubble_mode_max_text_reached_text)));
        bubbleContainer = (FrameLayout) rootView.findViewById(R.id.chat_bubble_mode_container);
        bubbleTip = (ImageView) rootView.findViewById(R.id.chat_bubble_mode_tip);
        TextView bubbleMaxReached = (TextView) rootView.findViewById(R.id.chat_bubble_mode_max_text_reached_text);
        ViewUtils.textViewApplyTheme(getApplicationContext(), bubbleMaxReached, ChatTheme.TYPE_FACE_COMIC, 0,
                ContextCompat.getColor(getApplicationContext(), R.color.comic_dark_gray), 14);

        effectContainer = (FrameLayout) rootView.findViewById(R.id.text_effect_mode_container);
        effectPlaceholder = (TextView) rootView.findViewById(R.id.text_effect_mode_placeholder);
        ViewUtils.textViewApplyTheme(this, effectPlaceholder, ChatTheme.TYPE_FACE_COMIC, 0,
                ContextCompat.getColor(this, R.color.express_strip_edit_text_placeholder), 14);

        setCursorVisibility(bubbleEditText, true);
        effectEditText = (EditText) rootView.findViewById(R.id.text_effect_mode_edit_text);
        ViewUtils.textViewApplyTheme(getApplicationContext(), effectEditText, ChatTheme.TYPE_FACE_COMIC_FOR_FIVE_CHARACTER, 0,
                Color.WHITE, 40);
        effectEditText.setShadowLayer(1, 8, 8, ContextCompat.getColor(getApplicationContext(), R.color.comic_big_fonts_shadow));
        // AllCaps runs first, so printableFilter sees upper-cased input; a disallowed character
        // rejects the whole insertion.
        effectEditText.setFilters(new InputFilter[]{new InputFilter.AllCaps(), printableFilter});
        // Effect text is held to two lines; no hint view is passed, so extra input is trimmed
        // silently.
        effectEditText.addTextChangedListener(new LineLimitWatcher(effectEditText, 2, null));
        setCursorVisibility(effectEditText, true);

        mainArea = (ViewGroup) rootView.findViewById(R.id.main_area);
        topView = rootView.findViewById(R.id.top_view);
        bottomView = rootView.findViewById(R.id.bottom_view);
        topHorizontalBorder = rootView.findViewById(R.id.top_horizontal_border);
        topVerticalBorder = rootView.findViewById(R.id.top_vertical_border);
        bottomHorizontalBorder = rootView.findViewById(R.id.bottom_horizontal_border);
        bottomVerticalBorder = rootView.findViewById(R.id.bottom_vertical_border);
        mainContainer = (ViewGroup) rootView.findViewById(R.id.main_container);
        mainVerticalBorder = rootView.findViewById(R.id.main_vertical_border);
        mainPattern = (ImageView) rootView.findViewById(R.id.main_pattern);

        paintButton = rootView.findViewById(R.id.btn_paint);
        paintButton.setOnClickListener(this);
        // colorIndex is still 0 here, so the button starts with the first colour's background.
        paintButton.setBackgroundResource(paintBackgrounds[colorIndex]);
        paintImage = (ImageView) rootView.findViewById(R.id.img_paint);
        closeImage = (ImageView) rootView.findViewById(R.id.img_close);

        RadioGroup modeGroup = (RadioGroup) rootView.findViewById(R.id.mode_group);
        // The check is cleared before the listener is attached, so the setChecked call below fires
        // modeListener and the first mode is applied through the same path as a tap, including
        // storyMode.
        modeGroup.clearCheck();
        modeGroup.setOnCheckedChangeListener(modeListener);
        ((RadioButton) modeGroup.getChildAt(0)).setChecked(true);

        colorGroup = (RadioGroup) rootView.findViewById(R.id.color_group);
        colorGroup.clearCheck();
        // The same pattern as the mode group: checking the first colour fires colorListener, which
        // calls applyColorScheme(0).
        colorGroup.setOnCheckedChangeListener(colorListener);
        ((RadioButton) colorGroup.getChildAt(0)).setChecked(true);

        winkArea = (ViewGroup) rootView.findViewById(R.id.wink_area);
        // Registers this activity for the onWink* callbacks before handing the wink area to the
        // layer.
        setCallback(this);
        initWinkLayer(winkArea);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The intro dialog is shown, with no way to cancel it, whenever the flag is missing or
        // true.
        boolean isFirstClick = preferences.getBoolean("first_click_on_express_strip", true);
        if (isFirstClick) {
            ComicStripDialog dialog = new ComicStripDialog();
            dialog.setCancelable(false);
            dialog.show(getSupportFragmentManager(), "comic_strip_dialog");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The menu may already exist on resume, so Next is re-synced with the current text; this
        // also re-enables it after it was disabled on the way to the share screen.
        updateNextState();
        if (wasWinking) {
            requestWinkStart();
        }
    }

    @Override
    protected void onPause() {
        // Remembers whether the wink layer was active so onResume can call requestWinkStart again.
        wasWinking = isWinking();
        super.onPause();
        ViewUtils.hideKeyboard(bubbleEditText);
        ViewUtils.hideKeyboard(effectEditText);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees the scaled frame made in onWinkFrame; the recycled check avoids a second recycle.
        if (winkBitmap != null && !winkBitmap.isRecycled()) {
            winkBitmap.recycle();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any return from the share screen clears both fields, whatever the result code. The
        // watchers then call updateNextState, which disables Next until new text is typed.
        switch (requestCode) {
            case requestShareStrip:
                effectEditText.setText("");
                bubbleEditText.setText("");
                break;
        }
    }

    @Override
    public void onWinkStart() {
        Log.d(logTag, "onWinkStart()");
        if (winkArea != null) {
            winkArea.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onWinkStop() {
        Log.d(logTag, "onWinkStop()");
        if (winkArea != null) {
            winkArea.setVisibility(View.GONE);
        }
    }

    @Override
    public void onWinkFrame(Bitmap bitmap) {
        if (winkArea != null) {
            winkArea.setVisibility(View.GONE);
        }
        if (bitmap != null) {
            Log.d(logTag, "onWinkFrame() " + bitmap.getWidth() + "x" + bitmap.getHeight());
            // Only one scaled copy is kept: the previous one is recycled before it is replaced.
            if (winkBitmap != null && !winkBitmap.isRecycled()) {
                winkBitmap.recycle();
            }

            // The frame is scaled to the profile picture's current pixel size without filtering,
            // so it fills that view exactly.
            winkBitmap = Bitmap.createScaledBitmap(bitmap, profilePic.getWidth(), profilePic.getHeight(), false);
            profilePic.setImageBitmap(winkBitmap);
        }

        // Sharing happens even when the frame is null; the profile picture then keeps its earlier
        // image. The cursors hidden on Next are restored after the capture.
        shareStrip();
        setCursorVisibility(bubbleEditText, true);
        setCursorVisibility(effectEditText, true);
    }

    @Override
    public void onAvatarSelected(String uuidToLoad) {
        Log.d(logTag, "onAvatarSelected() " + uuidToLoad);

        if (profilePic != null) {
            profilePic.load(uuidToLoad);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.edit_express_strip, menu);
        // The first item in the inflated menu is treated as Next; updateNextState enables it only
        // if there is non-blank text.
        nextMenuItem = menu.getItem(0);
        updateNextState();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            // Both home ids behave like the back button.
            case android.R.id.home:
            case R.id.homeAsUp:
                onBackPressed();
                break;
            case R.id.next:
                // Next is disabled at once so a second tap can't start another share;
                // updateNextState enables it again. Cursors are hidden so the caret isn't drawn
                // into the captured bitmap.
                nextMenuItem.setEnabled(false);
                setCursorVisibility(bubbleEditText, false);
                setCursorVisibility(effectEditText, false);
                wasWinking = isWinking();
                // While winking, sharing waits for onWinkFrame; otherwise it happens at once and
                // the cursors are restored right after.
                if (isWinking()) {
                    requestWinkFrame();
                } else {
                    shareStrip();
                    setCursorVisibility(bubbleEditText, true);
                    setCursorVisibility(effectEditText, true);
                }
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    private void setCursorVisibility(EditText editText, boolean cursorVisible) {
        if (editText != null) {
            editText.setCursorVisible(cursorVisible);
        }
    }

    private void shareStrip() {
        // The watermark sits margin pixels in from the bottom-right corner. For example, a
        // 1080x1080 capture with a 200x80 watermark and a 16 px margin gives x = 1080 - 200 - 16 =
        // 864 and y = 1080 - 80 - 16 = 984.
        Bitmap bmp = captureView(stripContainer);
        if (bmp != null) {
            int margin = (int) getResources().getDimension(R.dimen.express_strip_watermark_margin);
            Bitmap watermark = ((BitmapDrawable) ContextCompat.getDrawable(this, R.drawable.dalmemex_watermark)).getBitmap();
            int x = bmp.getWidth() - watermark.getWidth() - margin;
            int y = bmp.getHeight() - watermark.getHeight() - margin;
            Bitmap result = drawWatermark(bmp, watermark, x, y);
            // drawWatermark returns a separate copy, so the raw capture can be freed here, and
            // result is freed once it is written.
            bmp.recycle();
            // Names have one-second resolution; a second share within the same second reuses the
            // name, and saveBitmap deletes the earlier file first.
            String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Calendar.getInstance().getTime());
            File file = saveBitmap(SharedConsts.DEFAULT_IMAGE_DIRECTORY + '/' + "Share-" + timestamp + ".png", result);
            result.recycle();
            // saveBitmap() returns null when writing failed, and the readability check then
            // decides whether to share.
            if (file != null && file.canRead()) {
                Intent intent = new Intent(this, ShareExpressStripActivity.class);
                intent.setData(Uri.fromFile(file));
                intent.putExtra("type", storyMode.ordinal());
                startActivityForResult(intent, requestShareStrip);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Turning paint back on restores the selected colour's background and records a tracking
        // event. Turning it off shows the default background and the close image.
        switch (v.getId()) {
            case R.id.btn_paint:
                paintEnabled = !paintEnabled;
                if (paintEnabled) {
                    paintButton.setBackgroundResource(paintBackgrounds[colorIndex]);
                    StaticTracker.trackClickComicStripColor(this);
                } else {
                    paintButton.setBackgroundResource(R.drawable.express_strip_paint_bg_def);
                }
                paintImage.setVisibility(paintEnabled ? View.VISIBLE : View.GONE);
                closeImage.setVisibility(paintEnabled ? View.GONE : View.VISIBLE);
                // The fade is limited to KitKat and later and animates the swap between the colour
                // picker and the avatar bar.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    TransitionManager.beginDelayedTransition(bottomBarContainer, new Fade());
                }
                colorGroup.setVisibility(paintEnabled ? View.GONE : View.VISIBLE);
                getAvatarBarViewGroup().setVisibility(paintEnabled ? View.VISIBLE : View.GONE);
                break;
            default:
                super.onClick(v);
        }
    }

    private void applyColorScheme(int colorIndex) {
        // The same colorIndex picks a value from each of four colour arrays, so each array needs
        // an entry at every index colorListener accepts.
        int mainBackground = getResources().getIntArray(R.array.express_strip_main_bg_colors)[colorIndex];
        int mainBorder = getResources().getIntArray(R.array.express_strip_main_border_colors)[colorIndex];
        int accentBackground = getResources().getIntArray(R.array.express_strip_side_bg_colors)[colorIndex];
        int accentBorder = getResources().getIntArray(R.array.express_strip_side_border_colors)[colorIndex];

        mainArea.setBackgroundColor(mainBackground);
        // The main container gets the border colour while the main area gets the background
        // colour.
        mainContainer.setBackgroundColor(mainBorder);

        mainVerticalBorder.setBackgroundColor(mainBorder);

        topView.setBackgroundColor(accentBackground);
        bottomView.setBackgroundColor(accentBackground);

        topHorizontalBorder.setBackgroundColor(accentBorder);
        topVerticalBorder.setBackgroundColor(accentBorder);
        bottomHorizontalBorder.setBackgroundColor(accentBorder);
        bottomVerticalBorder.setBackgroundColor(accentBorder);
    }

    /**
     * Keeps an edit field within maxLines by deleting characters before the cursor. It holds the
     * field and hint through weak references, and it shows the hint for one second when it trims.
     */
    private class LineLimitWatcher implements TextWatcher {
        private WeakReference<EditText> editRef;
        private WeakReference<TextView> hintRef;
        private int maxLines;
        /**
         * The cursor position after trimming, saved so restoreRunnable can put the cursor back
         * after the edit field is shown again.
         */
        private int selectionPos;

        public LineLimitWatcher(EditText editText, int maxLines, TextView hintTextView) {
            this.editRef = new WeakReference<EditText>(editText);
            this.hintRef = new WeakReference<TextView>(hintTextView);
            this.maxLines = maxLines;
        }

        /**
         * Runs one second after a trim: it hides the hint, shows the field again, and restores its
         * cursor and focus.
         */
        private Runnable restoreRunnable = new Runnable() {
            @Override
            public void run() {
                TextView hintTextView = hintRef.get();
                if (hintTextView != null) {
                    hintTextView.setVisibility(View.GONE);
                }
                EditText editText = editRef.get();
                if (editText != null) {
                    editText.setVisibility(View.VISIBLE);
                    editText.setSelection(selectionPos);
                    editText.requestFocus();
                }
            }
        };

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            EditText editText = editRef.get();
            if (editText != null) {
                // The watcher removes itself while deleting so its own edits don't call
                // afterTextChanged again; it is re-added below.
                editText.removeTextChangedListener(this);
                int lineCount = editText.getLineCount();
                boolean lineLimitReached = false;
                // Each pass deletes one character before the cursor and re-measures. For example,
                // with maxLines 2 and typing that wraps to a third line, characters at the cursor
                // are removed until the text fits on two lines. A single-line field is never
                // trimmed.
                while (lineCount > maxLines && lineCount > 1) {
                    int cursorPos = editText.getSelectionEnd();
                    editText.getText().delete(cursorPos - 1, cursorPos);
                    lineCount = editText.getLineCount();
                    lineLimitReached = true;
                }

                if (lineLimitReached) {
                    TextView hintTextView = hintRef.get();
                    if (hintTextView != null) {
                        hintTextView.setVisibility(View.VISIBLE);
                        // INVISIBLE rather than GONE keeps the field's space in the layout while
                        // the hint is shown over it.
                        editText.setVisibility(View.INVISIBLE);
                        selectionPos = editText.getSelectionEnd();
                        // The restore is posted with a 1000 ms delay through mHandler.
                        mHandler.postDelayed(restoreRunnable, 1000);
                    }
                }
                editText.addTextChangedListener(this);
                // Every text change re-checks whether Next should be enabled and whether the
                // placeholder shows.
                updateNextState();
            }
        }
    }

    private InputFilter printableFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // Any character outside 32–126, other than a newline, rejects the whole insertion and
            // shows a prompt. Returning null accepts the input unchanged. For example, "A" (65)
            // passes, and 'é' (233) or an emoji's surrogate characters are refused.
            for (int i = start; i < end; ++i) {
                char c = source.charAt(i);
                if (c < 32 || c > 126) {
                    if (c != '\n') {
                        Toast.makeText(getApplicationContext(), R.string.edit_express_strip_prompt, Toast.LENGTH_SHORT).show();
                        return "";
                    }
                }
            }
            return null;
        }
    };

    private RadioGroup.OnCheckedChangeListener modeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // The strip container fades between modes on KitKat and later. The checked button is
            // drawn fully opaque and the others at 0.2 alpha.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                TransitionManager.beginDelayedTransition(stripContainer, new Fade());
            }
            for (int i = 0; i < group.getChildCount(); ++i) {
                View child = group.getChildAt(i);
                child.setAlpha(child.getId() == checkedId ? 1 : 0.2f);
            }

            // Each mode swaps the pattern images and shows only its own container. It clears that
            // mode's text, focuses its field and sets storyMode to match.
            switch (checkedId) {
                case R.id.btn_text_effect_mode:
                    mainPattern.setBackgroundResource(R.drawable.central_shine_5_characters);
                    mainPattern.setImageResource(R.drawable.sound_effect_bg);
                    bubbleContainer.setVisibility(View.GONE);
                    bubbleTip.setVisibility(View.GONE);
                    effectContainer.setVisibility(View.VISIBLE);
                    effectPlaceholder.setVisibility(View.VISIBLE);
                    effectEditText.setText("");
                    effectEditText.requestFocus();
                    storyMode = StaticTracker.StoryModeType.Shout;
                    break;
                case R.id.btn_chat_bubble_mode:
                    mainPattern.setBackgroundResource(R.drawable.bm_distant_dots_pattern);
                    // Resource 0 clears the foreground image left by the sound-effect mode.
                    mainPattern.setImageResource(0);
                    effectContainer.setVisibility(View.GONE);
                    bubbleContainer.setVisibility(View.VISIBLE);
                    bubbleTip.setVisibility(View.VISIBLE);
                    bubbleEditText.setHint(getString(R.string.edit_express_strip_bubble_input_hint));
                    bubbleEditText.setText("");
                    bubbleEditText.requestFocus();
                    storyMode = StaticTracker.StoryModeType.Bubble;
                    break;
            }
        }
    };

    private RadioGroup.OnCheckedChangeListener colorListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // The selected child's position is halved to get the colour index; for example, child
            // 4 gives colour 2. Indexes outside 0–7 are ignored, so colorIndex and the colours
            // stay as they were.
            int colorIndex = group.indexOfChild(group.findViewById(checkedId)) / 2;
            if (colorIndex >= 0 && colorIndex < paintBackgrounds.length) {
                EditExpressStripActivity.this.colorIndex = colorIndex;
                applyColorScheme(colorIndex);
            }
        }
    };

    /**
     * Reads the text of whichever mode is visible. The effect placeholder shows only when that
     * text is empty. Next needs non-blank text, so "   " hides the placeholder but leaves Next
     * disabled. Before the menu exists, only the placeholder is updated.
     */
    private void updateNextState() {
        boolean hasText;
        String text;
        if (bubbleContainer.getVisibility() == View.VISIBLE) {
            text = bubbleEditText.getText().toString();
        } else {
            text = effectEditText.getText().toString();
        }
        if (effectContainer.getVisibility() == View.VISIBLE) {
            effectPlaceholder.setVisibility(TextUtils.isEmpty(text) ? View.VISIBLE : View.GONE);
        }
        if (nextMenuItem != null) {
            hasText = !TextUtils.isEmpty(text.trim());
            nextMenuItem.setEnabled(hasText);
        }
    }

    private Bitmap captureView(View view) {
        if (view == null) {
            return null;
        }
        // The bitmap uses the view's current size. The background is drawn first, then the view
        // lays out again at its current bounds and draws itself over it.
        Bitmap bmp = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        Drawable bgDrawable = view.getBackground();
        if (bgDrawable != null) {
            bgDrawable.draw(canvas);
        }
        view.layout(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
        view.draw(canvas);
        return bmp;
    }

    /**
     * Any existing file at the path is deleted and missing parent folders are created. The bitmap
     * is then written as PNG; the quality value 100 has no effect for lossless PNG.
     */
    private File saveBitmap(String fileName, Bitmap bmp) {
        File file = new File(fileName);
        if (file.exists()) {
            boolean deleteSuccess = file.delete();
            Log.d(logTag, "Deleted file: \"" + file + "\" " + deleteSuccess);
        }
        File dir = file.getParentFile();
        if (dir != null && !dir.exists()) {
            boolean result = dir.mkdirs();
            Log.d(logTag, "\"Create dir: " + dir + "\" " + result);
        }
        OutputStream out = null;
        boolean saved = false;
        try {
            out = new FileOutputStream(file);
            saved = bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
        } catch (Exception e) {
            saved = false;
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                    saved = false;
                    e.printStackTrace();
                }
            }
        }
        if (!saved) {
            file.delete();
            return null;
        }
        Log.e("TAG", "Save to: " + file);
        return file;
    }

    private Bitmap drawWatermark(Bitmap bmp, Bitmap watermark, int x, int y) {
        // Canvas needs a mutable bitmap, so the capture is copied to a mutable ARGB_8888 bitmap,
        // and the watermark is drawn onto the copy with no Paint. The caller must recycle both
        // bitmaps.
        Bitmap result = bmp.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(watermark, x, y, null);
        return result;
    }
}
