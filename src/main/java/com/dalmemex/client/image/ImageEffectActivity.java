/*
 * Lets the user apply a filter and crop an image passed in the launching intent, then writes the
 * result as JPEG to the intent's output URI. onCreate reads the source URI, the optional
 * outputX/outputY extras and the output URI, and adds the filter selection fragment. After a 200
 * ms delay it runs setupCropView, which fixes the output size and loads the unfiltered image.
 * Filter taps come back through onImageFilterSelected into applyFilter, which reloads the source
 * through Glide with the chosen GPU transformation into the crop view. The progress overlay's
 * visibility doubles as a busy flag that gates the done action.
 */
package com.dalmemex.client.image;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.bumptech.glide.BitmapRequestBuilder;
import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.signature.StringSignature;
import com.dalmemex.R;
import com.dalmemex.client.app.MyHandler;
import com.dalmemex.client.app.base.BaseActivity;
import com.dalmemex.util.Log;
import com.isseiaoki.simplecropview.CropImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.wasabeef.glide.transformations.gpu.GPUFilterTransformation;

public class ImageEffectActivity extends BaseActivity implements MyHandler.Callback, ImageFilterSelectionFragment.Callback
{
    /**
     * Built with this activity as its callback; in this class it is only used to post the delayed
     * setupCropView call.
     */
    private final MyHandler handler = new MyHandler(this);

    private final String logTag = ImageEffectActivity.class.getSimpleName();

    private Uri sourceUri;
    private Uri outputUri;

    /**
     * Target output size computed by setupCropView; both stay 0 until it runs, and applyFilter
     * passes them to Glide's override.
     */
    private int outputWidth;
    private int outputHeight;

    private CropImageView cropImageView;
    private View progressBarContainer;

    /**
     * Last filter requested; it is null at start, so the first applyFilter(NORMAL) call is not
     * skipped by the equality check.
     */
    private ImageFilter currentFilter;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        System.gc();

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            int darkJungleGreen = ContextCompat.getColor(this, R.color.dark_jungle_green);
            getWindow().setNavigationBarColor(darkJungleGreen);
            getWindow().setStatusBarColor(darkJungleGreen);
        }

        Intent intent = getIntent();

        sourceUri = intent.getData();

        // Missing extras read as 0. A custom aspect ratio is used only when both are non-zero;
        // otherwise the source's own size decides the output.
        final int outputX = intent.getIntExtra("outputX", 0);
        final int outputY = intent.getIntExtra("outputY", 0);
        final boolean useCustomRatio = outputX != 0 && outputY != 0;

        outputUri = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);

        setContentView(R.layout.activity_image_effect);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_action_cancel);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ImageFilterSelectionFragment fragment = new ImageFilterSelectionFragment();
        fragment.setCallback(this);

        Bundle bundle = new Bundle();
        bundle.putParcelable("source", sourceUri);
        fragment.setArguments(bundle);

        getSupportFragmentManager().beginTransaction().add(R.id.image_filter_container, fragment, ImageFilterSelectionFragment.TAG).commit();

        progressBarContainer = findViewById(R.id.progress_bar_container);
        setProgressVisible(true);

        cropImageView = (CropImageView) findViewById(R.id.crop_image_view);
        cropImageView.setKeepFramePosition(true);

        // The source URI's path is treated as a file path, so setupCropView can read the image
        // bounds straight from disk.
        final String sourcePath = new File(sourceUri.getPath()).getAbsolutePath();
        // setupCropView runs 200 ms later through the handler; until then outputWidth and
        // outputHeight are still 0 and the progress overlay stays visible.
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                setupCropView(sourcePath, outputX, outputY, useCustomRatio);
            }
        }, 200L);
    }

    /**
     * Decides the output size and starts the first image load; it must run before any filter
     * reload, because applyFilter sizes its request from outputWidth and outputHeight.
     */
    private void setupCropView(String path, int outputX, int outputY, boolean useCustomRatio)
    {
        int width, height;

        BitmapFactory.Options options = new BitmapFactory.Options();
        // A bounds-only decode fills outWidth and outHeight without allocating pixels, so even a
        // large source is cheap to measure.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        if(outputX == 0 || outputY == 0)
        {
            width = options.outWidth;
            height = options.outHeight;
        }
        else
        {
            width = outputX;
            height = outputY;
        }

        // Scale down keeping the aspect ratio so the output stays within the pixel limit
        int maxPixels = getResources().getInteger(R.integer.image_crop_max_pixels);
        if((width * height) > maxPixels)
        {
            // Both sides get the same factor, so the product lands at or just under the limit. For
            // example, with a limit of 3,000,000 and a 4000x3000 source, scale = sqrt(0.25) = 0.5,
            // giving 2000x1500; the int casts truncate downward.
            double scale = Math.sqrt(maxPixels * 1.0 / (width * height));
            width = (int) (width * scale);
            height = (int) (height * scale);
        }

        cropImageView.setOutputMaxSize(width, height);

        // Locks the crop frame to the output's aspect ratio only when the caller supplied both
        // dimensions.
        if(useCustomRatio)
        {
            cropImageView.setCustomRatio(width, height);
        }

        outputWidth = width;
        outputHeight = height;

        Log.d(logTag, "input=" + options.outWidth + "x" + options.outHeight + " output=" + width + "x" + height + " " + (width * height) + "pixels");

        // Initial load of the unfiltered image; because currentFilter is still null, it always
        // goes ahead.
        applyFilter(ImageFilter.NORMAL);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.image_effect, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // Both the toolbar's cancel navigation icon and the homeAsUp item behave like Back.
            case android.R.id.home:
            case R.id.homeAsUp:
                onBackPressed();
                break;

            case R.id.done:
                if(cropImageView != null)
                {
                    Log.d(logTag, "done");

                    // A visible overlay means a load or save is already running, so repeated taps
                    // are ignored.
                    if(!isProgressVisible())
                    {
                        setProgressVisible(true);

                        // Cropping, compressing and writing run off the UI thread; every UI change
                        // afterwards goes back through runOnUiThread.
                        new Thread(new Runnable()
                        {

                            @Override
                            public void run()
                            {
                                OutputStream outputStream = null;
                                try
                                {
                                    outputStream = getContentResolver().openOutputStream(outputUri);
                                    Bitmap croppedBitmap = cropImageView.getCroppedBitmap();
                                    // A null crop ends the save without setting a result: the
                                    // overlay is hidden and the screen stays open for another try.
                                    if(croppedBitmap == null)
                                    {
                                        runOnUiThread(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                setProgressVisible(false);
                                            }
                                        });
                                        return;
                                    }
                                    // Always writes JPEG at quality 80, whatever the output URI
                                    // looks like; the bitmap is recycled once it has been written.
                                    croppedBitmap.compress(Bitmap.CompressFormat.JPEG, 80, outputStream);
                                    croppedBitmap.recycle();

                                    runOnUiThread(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            // Returns the output URI as the result data, so the
                                            // caller learns where the file was written.
                                            Intent result = new Intent();
                                            result.setData(outputUri);
                                            setResult(RESULT_OK, result);
                                            finish();
                                        }
                                    });
                                }
                                catch(FileNotFoundException e)
                                {
                                    // If the output URI cannot be opened, the activity finishes
                                    // without calling setResult, so the caller receives the
                                    // default cancelled result.
                                    runOnUiThread(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            setProgressVisible(false);
                                            finish();
                                        }
                                    });
                                }
                                finally
                                {
                                    // Closes the stream on every path, including the early return
                                    // for a null crop.
                                    if(outputStream != null)
                                    {
                                        try
                                        {
                                            outputStream.close();
                                        }
                                        catch(IOException e)
                                        {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                        }).start();
                    }
                }
                break;

            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public void handleMessage(Message msg)
    {

    }

    @Override
    public void onImageFilterSelected(ImageFilter filter)
    {
        applyFilter(filter);
    }

    private void applyFilter(ImageFilter filter)
    {
        // Re-selecting the active filter does nothing, so the fragment's repeated callbacks for
        // the same item never restart a load.
        if(!filter.equals(currentFilter))
        {
            currentFilter = filter;
            setProgressVisible(true);

            DrawableTypeRequest<Uri> request = Glide.with(this).load(sourceUri);
            // atMost, fitCenter and override decode the source no larger than the computed output
            // size. Both the disk and memory caches are bypassed, so every filter change decodes
            // from the source again.
            BitmapRequestBuilder<Uri, Bitmap> bitmapRequestBuilder = request.asBitmap()
                    .atMost()
                    .fitCenter()
                    .override(outputWidth, outputHeight)
                    .placeholder(createPlaceholder())
                    .priority(Priority.IMMEDIATE)
                    .listener(glideListener)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true);

            // NORMAL yields an empty array, so no transform or signature is added and Glide loads
            // the plain image.
            Transformation<Bitmap>[] transformations = createTransformations(getApplicationContext(), filter);
            if(transformations.length > 0)
            {
                // The signature built from the transformation key gives each filter's request its
                // own identity.
                String transformationKey = buildTransformationKey(transformations);
                bitmapRequestBuilder.transform(transformations).signature(new StringSignature(transformationKey));
            }

            // glideListener hides the progress overlay whether this load succeeds or fails.
            bitmapRequestBuilder.into(cropImageView);
        }
    }

    /**
     * Copies the crop view's current bitmap into a new bitmap, taken from Glide's pool when one of
     * the same size and config is available, so the previous image stays on screen while the next
     * filter loads. It returns null before the first image has loaded.
     */
    private Drawable createPlaceholder()
    {
        Drawable result = null;

        Bitmap imageBitmap = cropImageView.getImageBitmap();
        if(imageBitmap != null)
        {
            BitmapPool bitmapPool = Glide.get(this).getBitmapPool();

            int width = imageBitmap.getWidth();
            int height = imageBitmap.getHeight();
            Bitmap.Config config = getBitmapConfig(imageBitmap);
            Bitmap bitmap = bitmapPool.get(width, height, config);
            if(bitmap == null)
            {
                bitmap = Bitmap.createBitmap(width, height, config);
            }

            if(bitmap != null)
            {
                Canvas canvas = new Canvas(bitmap);
                Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
                canvas.drawBitmap(imageBitmap, new Matrix(), paint);

                result = new BitmapDrawable(getResources(), bitmap);
            }
        }

        return result;
    }

    /**
     * Bitmap.getConfig can return null, and RGB_565 is then used for the copy.
     */
    private Bitmap.Config getBitmapConfig(Bitmap bitmap)
    {
        return bitmap.getConfig() != null ? bitmap.getConfig() : Bitmap.Config.RGB_565;
    }

    /**
     * Builds zero or one transformation: none for NORMAL, and a single GPU filter transformation
     * for any other filter.
     */
    private Transformation<Bitmap>[] createTransformations(Context context, ImageFilter filter)
    {
        List<Transformation<Bitmap>> transformations = new ArrayList<>();

        if(!ImageFilter.NORMAL.equals(filter))
        {
            GPUImageFilter gpuImageFilter = filter.getGPUImageFilter(context);
            transformations.add(new GPUFilterTransformation(context, gpuImageFilter));
        }

        // An empty list gives a zero-length array, which is what applyFilter checks before adding
        // a transform.
        return transformations.toArray(new Transformation[transformations.size()]);
    }

    /**
     * Joins each transformation's id, followed by the GPU filter's class name when there is one.
     * For example, a single GPU transformation wrapping IFLomoFilter gives " <id>.IFLomoFilter"; a
     * null or empty array gives an empty string.
     */
    private String buildTransformationKey(Transformation<Bitmap>[] transformations)
    {
        StringBuilder builder = new StringBuilder();

        if(transformations != null)
        {
            for(Transformation transformation : transformations)
            {
                builder.append(" ").append(transformation.getId());
                if(transformation instanceof GPUFilterTransformation)
                {
                    GPUImageFilter filter = ((GPUFilterTransformation) transformation).getFilter();
                    builder.append(".").append(filter.getClass().getSimpleName());
                }
            }
        }

        return builder.toString();
    }

    /**
     * Returning false from both callbacks lets Glide carry on with its default handling of the
     * crop view. The listener itself only clears the overlay and requests garbage collection.
     */
    private final RequestListener<Uri, Bitmap> glideListener = new RequestListener<Uri, Bitmap>()
    {
        @Override
        public boolean onException(Exception e, Uri model, Target<Bitmap> target, boolean isFirstResource)
        {
            e.printStackTrace();
            setProgressVisible(false);
            System.gc();
            return false;
        }

        @Override
        public boolean onResourceReady(Bitmap resource, Uri model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource)
        {
            setProgressVisible(false);
            System.gc();
            return false;
        }
    };

    /**
     * INVISIBLE rather than GONE keeps the overlay's layout space. A null container, before
     * onCreate has found it, makes this a no-op.
     */
    private void setProgressVisible(boolean visible)
    {
        if(progressBarContainer != null)
        {
            progressBarContainer.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Serves as the busy flag that the done action checks before starting a save.
     */
    private boolean isProgressVisible()
    {
        return progressBarContainer != null && progressBarContainer.getVisibility() == View.VISIBLE;
    }
}
