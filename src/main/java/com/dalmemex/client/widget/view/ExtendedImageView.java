/*
 * Shows an image loaded through Glide, with every load option configured beforehand from XML
 * attributes or setters and applied only when a load starts. Each of the three load overloads
 * passes its source to setup, which builds one Glide request from the stored fields and targets
 * this view, so override, changeScaleType and setTransformations affect only the next load. Unset
 * options carry sentinels (-1 or 0) that setup recognises and skips. The chosen scale type sets
 * the view's own ScaleType and also picks a Glide fit or crop step that is added after any custom
 * transformations.
 */
package com.dalmemex.client.widget.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.annotation.DrawableRes;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.FitCenter;
import com.bumptech.glide.signature.StringSignature;
import com.dalmemex.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.wasabeef.glide.transformations.CropCircleTransformation;
import jp.wasabeef.glide.transformations.CropSquareTransformation;
import jp.wasabeef.glide.transformations.RoundedCornersTransformation;
import jp.wasabeef.glide.transformations.gpu.GPUFilterTransformation;

public class ExtendedImageView extends ImageView {

  private Drawable placeholder;

  private Drawable errorDrawable;

  private int overrideWidth;

  private int overrideHeight;

  private float thumbnailMultiplier;

  private boolean crossFade;

  private boolean dontAnimate;

  private int priority;

  private boolean skipMemoryCache;

  private int diskCacheStrategy;

  private int cornerRadius;

  private int cornerMargin;

  private int cornerType;

  private int scaleTypeIndex;

  private Transformation<Bitmap>[] transformations;

  public ExtendedImageView(Context context) {
    super(context);
    priority = -1;
    diskCacheStrategy = -1;
  }

  public ExtendedImageView(Context context, AttributeSet attrs) {
    super(context, attrs);

    // Attributes are read by position in the styleable array. Absent entries default to -1 (or
    // false or 0), which setup treats as "not set".
    TypedArray params = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ExtendedImageView, 0, 0);
    try {
      placeholder = params.getDrawable(0);
      errorDrawable = params.getDrawable(1);
      overrideWidth = (int) params.getDimension(2, -1);
      overrideHeight = (int) params.getDimension(3, -1);
      scaleTypeIndex = params.getInt(4, MyScaleType.FIT_CENTER
          .ordinal());

      thumbnailMultiplier = params.getFloat(8, -1);
      crossFade = params.getBoolean(9, false);
      dontAnimate = params.getBoolean(10, false);
      priority = params.getInt(11, -1);
      skipMemoryCache = params.getBoolean(12, false);
      diskCacheStrategy = params.getInt(13, -1);

      cornerRadius = (int) params.getDimension(5, 0);
      cornerMargin = (int) params.getDimension(6, 0);
      cornerType = params.getInt(7, 0);

    } finally {
      params.recycle();
    }

    // Applies the XML scale type at once, so the view's ScaleType is right before any load.
    changeScaleType(MyScaleType.values()[scaleTypeIndex]);
  }

  public enum MyScaleType {
    CENTER_CROP,
    FIT_CENTER,
    CROP_CIRCLE,
    CROP_SQUARE,
    FIT_XY
  }

  public void load(String url) {
    setup(url);
  }

  public void load(File file) {
    setup(file);
  }

  public void load(@DrawableRes int resourceId) {
    setup(resourceId);
  }

  /**
   * Stored only; the size reaches Glide only on the next load and only if both values are
   * positive.
   */
  public void override(int width, int height) {
    overrideWidth = width;
    overrideHeight = height;
  }

  /**
   * Only FIT_CENTER and FIT_XY choose a distinct view ScaleType; the crop modes leave the view on
   * FIT_CENTER and do their cropping through the Glide transformation that setup adds for them.
   */
  public void changeScaleType(MyScaleType scaleType) {
    scaleTypeIndex = scaleType.ordinal();
    ScaleType type = ScaleType.FIT_CENTER;

    switch (scaleType) {
      case FIT_CENTER:
        type = ScaleType.FIT_CENTER;
        break;
      case FIT_XY:
        type = ScaleType.FIT_XY;
    }

    if (type != getScaleType()) {
      setScaleType(type);
    }
  }

  /**
   * Cancels any pending Glide request for this view and releases its resources.
   */
  public void clear() {
    Glide.clear(this);
  }

  @SafeVarargs
  public final void setTransformations(Transformation<Bitmap>... transformations) {
    this.transformations = transformations;
  }

  protected void setup(Object resource) {
    Context context = getContext();
    DrawableRequestBuilder<Object> builder = Glide.with(context).load(resource);
    if (placeholder != null) {
      builder.placeholder(placeholder);
    }

    if (errorDrawable != null) {
      builder.error(errorDrawable);
    }

    if (overrideWidth > 0 && overrideHeight > 0) {
      builder.override(overrideWidth, overrideHeight);
    }

    if (thumbnailMultiplier > 0f) {
      builder.thumbnail(thumbnailMultiplier);
    }

    if (crossFade) {
      builder.crossFade();
    }

    if (dontAnimate) {
      builder.dontAnimate();
    }

    // The stored int is used as an index into Glide's enum, so an out-of-range or -1 value just
    // leaves Glide's default priority.
    if (priority >= 0 && priority < com.bumptech.glide.Priority.values().length) {
      builder.priority(com.bumptech.glide.Priority.values()[priority]);
    }

    if (skipMemoryCache) {
      builder.skipMemoryCache(true);
    }

    if (diskCacheStrategy >= 0 && diskCacheStrategy < DiskCacheStrategy.values().length) {
      builder.diskCacheStrategy(DiskCacheStrategy.values()[diskCacheStrategy]);
    }

    // Order matters: custom transformations run first, then the scale-type crop or fit, then
    // rounded corners on the result.
    List<Transformation<Bitmap>> transforms = new ArrayList<>();
    if (transformations != null) {
      transforms.addAll(Arrays.asList(transformations));
    }

    if (scaleTypeIndex >= 0 && scaleTypeIndex < MyScaleType.values().length) {
      switch (MyScaleType.values()[scaleTypeIndex]) {
        case CENTER_CROP:
          builder.centerCrop();
          transforms.add(new CenterCrop(context));
          break;
        case FIT_CENTER:
        // FIT_XY still fits the bitmap in Glide; the stretching to the view's bounds comes from
        // the view's ScaleType.
        case FIT_XY:
          builder.fitCenter();
          transforms.add(new FitCenter(context));
          break;
        case CROP_CIRCLE:
          builder.centerCrop();
          transforms.add(new CropCircleTransformation(context));
          break;
        case CROP_SQUARE:
          builder.centerCrop();
          transforms.add(new CropSquareTransformation(context));
          break;
      }
    }

    // A zero radius (the XML default) adds no corner rounding; cornerType indexes
    // RoundedCornersTransformation's CornerType values.
    if (cornerRadius > 0) {
      transforms
          .add(new RoundedCornersTransformation(context, cornerRadius, cornerMargin, RoundedCornersTransformation.CornerType
              .values()[cornerType]));
    }

    if (transforms.size() > 0) {
      builder.bitmapTransform(transforms.toArray(new Transformation[transforms.size()]));

      // cache signature built from the custom transformation ids and GPU filter classes
      StringBuilder signature = new StringBuilder();
      if (transformations != null) {
        for (Transformation<Bitmap> transformation : transformations) {
          signature.append(" ").append(transformation.getId());
          if (transformation instanceof GPUFilterTransformation) {
            signature.append(".").append(((GPUFilterTransformation) transformation).getFilter().getClass().getSimpleName());
          }
        }
      }

      // The signature becomes part of Glide's cache key, so images cached with a different set of
      // custom transformations or filters are not reused.
      builder.signature(new StringSignature(signature.toString()));
    }

    builder.into(this);
  }
}
