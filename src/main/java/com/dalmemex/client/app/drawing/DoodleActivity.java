/*
 * Lets the user draw over an optional photo and saves the result as a JPEG to the path given in
 * EXTRA_OUTPUT. Nothing is shown until the storage permission is granted; then the layout is
 * inflated and the color groups, brush seek bar and drawing view are wired to this activity.
 * Strokes are handled by DrawingView itself, while this activity only notes that drawing has
 * started, to enable saving and to confirm before discarding. Saving composites the container
 * background and the strokes into one bitmap, scales its longer side to at most 1080 pixels,
 * writes it and returns the file Uri as the result.
 */
package com.dalmemex.client.app.drawing;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.support.percent.PercentFrameLayout;
import android.support.percent.PercentLayoutHelper;
import android.support.v7.app.ActionBar;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Space;
import android.widget.Toast;

import com.dalmemex.R;
import com.dalmemex.client.app.base.RequestPermissionActivity;
import com.dalmemex.client.app.base.RunTimePermissionHelper;
import com.dalmemex.client.image.ImagePickingActivity;
import com.dalmemex.util.DialogHelper;
import com.dalmemex.util.Log;
import com.dalmemex.util.statics.StaticTracker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class DoodleActivity extends RequestPermissionActivity implements View.OnClickListener,
        View.OnTouchListener, RadioGroup.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener {
    private final String tag = getClass().getSimpleName();

    public static final String EXTRA_HEIGHT = "height";
    /**
     * Must hold a Uri string; only its path part is used as the output file.
     */
    public static final String EXTRA_OUTPUT = "output";
    /**
     * Request code of the image picker, matched in onActivityResult.
     */
    private final int requestLoadImage = 101;
    /**
     * Ties permission callbacks to this instance; callbacks that carry another token are ignored.
     */
    private final int permissionToken = hashCode();

    private String outputPath;

    private Space spacer;
    private SeekBar brushSeekBar;
    private ViewGroup drawingContainer;
    private DrawingView drawingView;

    private RadioGroup colorGroup1;
    private RadioGroup colorGroup2;

    /**
     * The first menu item, the save action; null until onCreateOptionsMenu runs, which is why
     * onTouch checks it.
     */
    private MenuItem saveItem;

    /**
     * Set by the first touch on the drawing and never cleared; it makes back ask before
     * discarding.
     */
    private boolean hasDrawn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is inflated only after the storage permission is granted; on failure the
        // activity finishes. Until then every view field is null, which is why onDestroy checks
        // drawingView.
        checkPermission(RunTimePermissionHelper.PERMISSION_REQUEST_STORAGE, permissionToken);
    }

    @Override
    public void onRequestPermissionGranted(int requestCode, int token) {
        if (token != permissionToken) {
            return;
        }
        switch (requestCode) {
            case RunTimePermissionHelper.PERMISSION_REQUEST_STORAGE:
                View contentView = LayoutInflater.from(this).inflate(R.layout.activity_doodle, null);
                setContentView(contentView);
                initViews(contentView);
                break;
        }
    }

    @Override
    public void onRequestPermissionFailed(int requestCode, int token) {
        if (token != permissionToken) {
            return;
        }
        switch (requestCode) {
            case RunTimePermissionHelper.PERMISSION_REQUEST_STORAGE:
                Toast.makeText(this, R.string.storage_permission_fail_desc, Toast.LENGTH_SHORT).show();
                finish();
                break;
        }
    }

    private void initViews(View root) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDefaultDisplayHomeAsUpEnabled(true);
        }

        View btnLoadImage = root.findViewById(R.id.btn_load_image);
        btnLoadImage.setOnClickListener(this);

        spacer = (Space) root.findViewById(R.id.space);
        brushSeekBar = (SeekBar) root.findViewById(R.id.seek_bar);
        if (brushSeekBar != null) {
            brushSeekBar.setOnSeekBarChangeListener(this);
        }
        drawingContainer = (ViewGroup) root.findViewById(R.id.drawing_container);

        // Runs once after the first layout pass, then removes itself. If the percent layout made
        // the container wider than the screen, its width is pinned to the screen width, with the
        // percent sizes cleared and aspect ratio 1 so its height follows its width, and the spacer
        // takes up the difference: a 1200 px container on a 1080 px screen becomes 1080 px wide
        // and the spacer 120 px tall.
        drawingContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                final FrameLayout container = (FrameLayout) drawingContainer;
                container.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                DisplayMetrics displayMetrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                int screenWidth = displayMetrics.widthPixels;

                int width = container.getWidth();
                if (width > screenWidth) {
                    PercentFrameLayout.LayoutParams lp = (PercentFrameLayout.LayoutParams) container.getLayoutParams();
                    lp.width = screenWidth;
                    lp.height = 0;
                    PercentLayoutHelper.PercentLayoutInfo percentInfo = lp.getPercentLayoutInfo();
                    percentInfo.widthPercent = -1.0f;
                    percentInfo.heightPercent = -1.0f;
                    percentInfo.aspectRatio = 1.0f;

                    spacer.getLayoutParams().height = width - screenWidth;
                    spacer.requestLayout();
                }
            }
        });

        drawingView = (DrawingView) root.findViewById(R.id.drawing);
        // The seek bar progress is a size in dp, which DrawingView converts to pixels.
        drawingView.setBrushSize(brushSeekBar.getProgress());
        drawingView.setOnTouchListener(this);

        colorGroup1 = (RadioGroup) root.findViewById(R.id.color_group1);
        colorGroup1.setOnCheckedChangeListener(this);
        colorGroup2 = (RadioGroup) root.findViewById(R.id.color_group2);
        colorGroup2.setOnCheckedChangeListener(this);
        // Clicking the first color button checks it, which runs onCheckedChanged and sets the
        // starting color.
        colorGroup1.getChildAt(0).performClick();

        // After layout, shifts the second group right by half the combined width of its erase and
        // reset buttons. The sum is halved in integer math before becoming a float, so widths 90
        // and 91 give an offset of 90.
        colorGroup2.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                colorGroup2.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                View erase = colorGroup2.getChildAt(0);
                View reset = colorGroup2.getChildAt(1);
                float offset = (erase.getWidth() + reset.getWidth()) / 2;
                colorGroup2.setTranslationX(offset);
            }
        });

        Intent intent = getIntent();
        if (intent != null) {
            String output = intent.getStringExtra(EXTRA_OUTPUT);
            Uri uri = Uri.parse(output);
            outputPath = uri.getPath();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null when the permission was refused and the layout never inflated.
        if (drawingView != null) {
            drawingView.release();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.drawing_main, menu);
        saveItem = menu.getItem(0);
        // Save starts disabled and is enabled by the first touch on the drawing.
        setSaveEnabled(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // fall through
            case R.id.homeAsUp:
                onBackPressed();
                break;
            case R.id.save:
                // Save is disabled before writing so it cannot run twice; saveImage enables it
                // again only if writing fails, and on success the activity finishes.
                trackDoodle();
                setSaveEnabled(false);
                saveImage();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // The two groups act as one set of choices, so checking a button in one clears the other.
        // The other group's listener is detached while clearing so that clearCheck does not call
        // back into this method.
        RadioGroup another = group == colorGroup1 ? colorGroup2 : colorGroup1;
        another.setOnCheckedChangeListener(null);
        another.clearCheck();
        another.setOnCheckedChangeListener(this);

        RadioButton button = (RadioButton) group.findViewById(checkedId);
        String tag = (String) button.getTag();
        // A button without a tag is the eraser; any other button's tag is a color string handed to
        // Color.parseColor.
        if (tag == null) {
            drawingView.setErase(true);
        } else {
            String colorName = (String) button.getTag();
            int color = Color.parseColor(colorName);
            drawingView.setErase(false);
            drawingView.setColor(color);
        }
        // Reapplied so the stroke width matches the seek bar after each color change.
        drawingView.setBrushSize(brushSeekBar.getProgress());
    }

    @Override
    public void onBackPressed() {
        // Back asks for confirmation only once something has been drawn.
        if (hasDrawn) {
            showDiscardDialog();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_load_image:
                Intent intent = new Intent(this, ImagePickingActivity.class);
                intent.putExtra(ImagePickingActivity.EXTRA_ACTION, ImagePickingActivity.SELECT_AND_CROP);
                // set crop scale
                int cropSize[] = new int[]{drawingView.getWidth(), drawingView.getHeight()};
                intent.putExtra(ImagePickingActivity.EXTRA_CROP_SIZE, cropSize);
                startActivityForResult(intent, requestLoadImage);
                break;
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // The size is read only when the thumb is released, not while it moves.
        drawingView.setBrushSize(seekBar.getProgress());
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getAction();
        switch (v.getId()) {
            case R.id.drawing:
                // Only the first ACTION_DOWN matters here: it marks the drawing as changed and
                // enables save.
                if (action == MotionEvent.ACTION_DOWN) {
                    hasDrawn = true;
                    // saveItem is null if the menu has not been created yet.
                    if (saveItem != null && !saveItem.isEnabled()) {
                        setSaveEnabled(true);
                    }
                }
                break;
        }
        // Returning false leaves the event unconsumed, so DrawingView's own onTouchEvent still
        // draws the stroke.
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case requestLoadImage:
                if (resultCode == RESULT_OK) {
                    Uri uri = data.getData();
                    if (uri != null) {
                        String filePath = uri.getPath();
                        Log.d(tag, "File selected " + filePath);
                        // The picked file, decoded from its path, becomes the container background
                        // behind the drawing view.
                        setBackgroundImage(new BitmapDrawable(getResources(), filePath));
                    }
                }
                break;
        }
    }

    private void setBackgroundImage(Drawable drawable) {
        // A new background also clears existing strokes and disables save until the next touch;
        // hasDrawn stays set.
        drawingContainer.setBackground(drawable);
        drawingView.startNew();
        setSaveEnabled(false);
    }

    private void setSaveEnabled(boolean enabled) {
        saveItem.setEnabled(enabled);
        // A disabled icon is drawn at alpha 127 of 255, about half opacity.
        saveItem.getIcon().setAlpha(enabled ? 255 : 127);
    }

    private Bitmap captureBitmap() {
        View drawing = drawingView;
        // The bitmap matches the drawing view's size; the container background is painted in first
        // and the strokes on top of it.
        Bitmap bmp = Bitmap.createBitmap(drawing.getWidth(), drawing.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);

        Drawable background = drawingContainer.getBackground();
        background.draw(canvas);

        drawing.layout(drawing.getLeft(), drawing.getTop(), drawing.getRight(), drawing.getBottom());
        drawing.draw(canvas);

        return bmp;
    }

    private void saveImage() {
        Log.d(tag, "container=" + drawingContainer.getWidth() + "x" + drawingContainer.getHeight()
                + " draw=" + drawingView.getWidth() + "x" + drawingView.getHeight());
        String path = outputPath;
        Bitmap bmp = captureBitmap();
        try {
            int w = bmp.getWidth();
            int h = bmp.getHeight();
            // For example, a 1440 x 1440 capture gives ratio 0.75 and a 1080 x 1080 output, while
            // an 800 x 600 capture keeps ratio 1.
            float ratio = computeScale(w, h);
            int resizeWidth = (int) (w * ratio);
            int resizeHeight = (int) (h * ratio);
            Log.d(tag, "Output image: " + resizeWidth + "x" + resizeHeight + " " + path);

            // OPTIONS_RECYCLE_INPUT lets ThumbnailUtils recycle the full-size capture, and bmp now
            // refers to the scaled copy.
            bmp = ThumbnailUtils.extractThumbnail(bmp, resizeWidth, resizeHeight, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);

            FileOutputStream fos = new FileOutputStream(path);
            final int QUALITY = 100;
            bmp.compress(Bitmap.CompressFormat.JPEG, QUALITY, fos);
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
            // On a write failure path becomes null, so the user is told and the screen stays open
            // with save enabled again.
            path = null;
        }
        // The bitmap is released whether or not writing succeeded.
        if (bmp != null && !bmp.isRecycled()) {
            bmp.recycle();
        }
        if (path == null) {
            Toast.makeText(this, "Saving the drawing failed", Toast.LENGTH_SHORT).show();
            setSaveEnabled(true);
            return;
        }

        // On success the file Uri is returned as the result data and the activity closes.
        Intent data = new Intent();
        if (path != null) {
            data.setData(Uri.fromFile(new File(path)));
        }
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * Returns the factor that brings the longer side to at most 1080 pixels, capped at 1 so small
     * drawings are not enlarged.
     */
    private float computeScale(int w, int h) {
        final int PREFERRED_SIZE = 1080;
        int maxSize = w > h ? w : h;
        float ratio = PREFERRED_SIZE / (float) maxSize;
        if (ratio < 1.0f) {
            return ratio;
        }
        return 1.0f;
    }

    private void showDiscardDialog() {
        // Discard finishes without setting a result; No only closes the dialog.
        DialogHelper.getAlertBuilder(this)
                .setMessage(R.string.drawing_discard_message)
                .setPositiveButton(R.string.discard, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setNegativeButton(R.string.no, null)
                .create()
                .show();
    }

    /**
     * True only when the container background is a BitmapDrawable, as set after picking a photo.
     */
    private boolean isPhotoBackground() {
        if (drawingContainer != null) {
            Drawable background = drawingContainer.getBackground();
            return background != null && (background instanceof BitmapDrawable);
        } else {
            return false;
        }
    }

    private void trackDoodle() {
        // Reports a Doodle event noting whether a photo background was used.
        StaticTracker.trackEventWithBasicInfo(this, "Doodle", new Pair<>("isPhoto", isPhotoBackground()));
    }

}
