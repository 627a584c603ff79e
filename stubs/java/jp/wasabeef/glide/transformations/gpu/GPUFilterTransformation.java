// Stand-in for glide-transformations' gpu.GPUFilterTransformation (not the library): runs a
// GPUImage filter over the bitmap.
package jp.wasabeef.glide.transformations.gpu;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

public class GPUFilterTransformation extends BitmapTransformation {
	private final Context context;
	private final GPUImageFilter filter;

	public GPUFilterTransformation(Context context, GPUImageFilter filter) {
		super(context);
		this.context = context.getApplicationContext();
		this.filter = filter;
	}

	@Override
	protected Bitmap transform(BitmapPool pool, Bitmap source, int outWidth, int outHeight) {
		GPUImage gpuImage = new GPUImage(context);
		gpuImage.setImage(source);
		gpuImage.setFilter(filter);
		return gpuImage.getBitmapWithFilterApplied();
	}

	/** The id names no filter; callers add the filter's class to their cache keys. */
	@Override
	public String getId() {
		return "GPUFilterTransformation()";
	}

	public GPUImageFilter getFilter() {
		return filter;
	}
}
