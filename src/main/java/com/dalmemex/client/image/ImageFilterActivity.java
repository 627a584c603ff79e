/*
 * Screen that lets the user apply one of six color filters to a photo and returns the result as a
 * JPEG file. onCreate decodes the image named by the IMAGE_NAME extra twice through ImageUtil, at
 * 800x800 and 200x200, then starts one EffectThread per effect on the small copy for the
 * thumbnails. A tap starts another EffectThread on the large copy. Each thread copies pixels,
 * filters them off the UI thread and posts the new bitmap through EffectResultRunnable.
 * effectStatus survives recreation through the saved state, and done() writes filteredBitmap to a
 * fresh file and returns its path.
 */
package com.dalmemex.client.image;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.dalmemex.R;
import com.dalmemex.client.image.imagefilter.filter.ContrastFilter;
import com.dalmemex.client.image.imagefilter.filter.GainFilter;
import com.dalmemex.client.image.imagefilter.filter.GrayscaleFilter;
import com.dalmemex.client.image.imagefilter.filter.InvertFilter;
import com.dalmemex.client.image.imagefilter.filter.RGBAdjustFilter;
import com.dalmemex.provider.ChatsContract.Messages;
import com.dalmemex.provider.util.MessageMediaUtils;
import com.dalmemex.util.DialogHelper;
import com.dalmemex.util.FileUtils;
import com.dalmemex.util.ImageUtil;
import com.dalmemex.util.Log;

import java.io.File;

import unnamed.EffectResultRunnable;
import unnamed.ErrorDialogOkListener;
import unnamed.MainEffectListener;
import unnamed.MenuActionClickListener;
import unnamed.PreviewEffectListener;

public class ImageFilterActivity extends SherlockActivity {
	/**
	 * Intent extra key whose value is handed to ImageUtil for decoding and to the log.
	 */
	public static final String IMAGE_NAME = "IMAGE_NAME";

	/**
	 * Number of filter effects; it sizes effectViews and matches the six thumbnail jobs and the
	 * constants 0 through 5 below.
	 */
	public static final int EFFECT_TOTAL = 6;
	/**
	 * Means no filter: the main image gets originalBitmap directly and no thread is started.
	 */
	public static final int EFFECT_ORIGINAL = -1;
	public static final int EFFECT_GRAYSCALE = 0;
	public static final int EFFECT_CLASSIC = 1;
	public static final int EFFECT_INVERT = 2;
	public static final int EFFECT_LOMO_BROWN = 3;
	public static final int EFFECT_LOMO_WHITE = 4;
	public static final int EFFECT_GAIN = 5;

	private String imageName;
	
	public ImageView mainImageView;
	public ImageView[] effectViews;
	/**
	 * The bitmap done() encodes; it starts as the same object as originalBitmap.
	 */
	public Bitmap filteredBitmap;
	public ProgressBar progressBar;
	
	ImageView previewImageView;
	Bitmap originalBitmap;
	Bitmap previewBitmap;

	/**
	 * Id of the cannot-edit dialog shown when decoding fails; as a constant it can serve as a
	 * switch case in onCreateDialog.
	 */
	private final int errorDialogId = 20000;
	/**
	 * Last effect chosen, saved under "status" so onResume can reapply it after the activity is
	 * recreated.
	 */
	private int effectStatus = EFFECT_ORIGINAL;
	
	/**
	 * Passed with the thumbnail jobs in onCreate.
	 */
	ImageFilterActivity.EffectListener previewListener = new PreviewEffectListener(this);
	/**
	 * Passed with jobs on the full-size bitmap, and called directly for EFFECT_ORIGINAL.
	 */
	ImageFilterActivity.EffectListener mainListener = new MainEffectListener(this);

	
	/*******************************
	 * Override Event
	 ******************************/
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photo_filter);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		Intent intent=getIntent();
		imageName=intent.getStringExtra(IMAGE_NAME);
		Log.d("ImageFilterActivity", "onCreate imageName("+imageName+")");
		this.originalBitmap = ImageUtil.decodeRotatedBitmap(imageName, 800, 800);
		
		// On a failed decode the error dialog is shown and setup stops before any view or bitmap
		// field is set, which is why onResume and onDestroy check for null.
		if(this.originalBitmap == null) {
			showDialog(errorDialogId);
			return;
		}
		
		this.previewBitmap = ImageUtil.decodeRotatedBitmap(imageName, 200, 200);
		// Until a filter result arrives, done() would save the unfiltered image.
		this.filteredBitmap = this.originalBitmap;

		this.progressBar = (ProgressBar) findViewById(R.id.progress);
		
		this.mainImageView = (ImageView) findViewById(R.id.primaryFilteredImageView);
		this.mainImageView.setImageBitmap(originalBitmap);
		
		this.previewImageView = (ImageView) findViewById(R.id.primaryOriginalImageView);
		this.previewImageView.setImageBitmap(previewBitmap);
		
		// Index i here pairs with effect constant i.
		effectViews = new ImageView[EFFECT_TOTAL];
		effectViews[0]=(ImageView) findViewById(R.id.effectOneImageView);
		effectViews[1]=(ImageView) findViewById(R.id.effectTwoImageView);
		effectViews[2]=(ImageView) findViewById(R.id.effectThreeImageView);
		effectViews[3]=(ImageView) findViewById(R.id.effectFourImageView);
		effectViews[4]=(ImageView) findViewById(R.id.effectFiveImageView);
		effectViews[5]=(ImageView) findViewById(R.id.effectSixImageView);

		// Ids run 0 to 5, that is EFFECT_GRAYSCALE through EFFECT_GAIN, each on its own daemon
		// thread over the preview, so the six thumbnails are computed concurrently.
		int id=0;
		applyEffect(this.previewBitmap, id++, previewListener);
		applyEffect(this.previewBitmap, id++, previewListener);
		applyEffect(this.previewBitmap, id++, previewListener);
		applyEffect(this.previewBitmap, id++, previewListener);
		applyEffect(this.previewBitmap, id++, previewListener);
		applyEffect(this.previewBitmap, id++, previewListener);
		
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		Log.i("ImageFilterActivity", "onRestoreInstanceState(", savedInstanceState, ")");
		
		super.onRestoreInstanceState(savedInstanceState);
		// A missing key falls back to EFFECT_ORIGINAL; this runs after onStart and before
		// onResume, so the restored value is in place when onResume reapplies it.
		effectStatus = savedInstanceState.getInt("status", EFFECT_ORIGINAL);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Skipped after a failed decode in onCreate, when no views or bitmaps were set up.
		if (this.originalBitmap != null) {
			if(effectStatus == EFFECT_ORIGINAL) {
				// The original needs no thread: the listener gets originalBitmap straight away.
				mainListener.finishedEffect(originalBitmap, EFFECT_ORIGINAL);
			}
			else {
				// Recomputes the saved effect from originalBitmap, as after rotation.
				this.applyEffect(this.originalBitmap, effectStatus, mainListener);
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Each thumbnail view is reset through ImageUtil.resetImageViewAndRecycle and its slot
		// cleared; the array is null when onCreate returned early.
		if (this.effectViews != null) {
			for (int i=0, nTotal=this.effectViews.length; i<nTotal; i++) {
				if (this.effectViews[i] != null) {
					ImageUtil.resetImageViewAndRecycle(this.effectViews[i]);
					effectViews[i] = null;
				}
			}
			this.effectViews = null;
		}
		
		// The full-size and preview bitmaps are released after the views.
		ImageUtil.recycleBitmap(this.filteredBitmap);
		ImageUtil.recycleBitmap(this.originalBitmap);
		ImageUtil.recycleBitmap(this.previewBitmap);

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		Log.i("ImageFilterActivity", "onSaveInstanceState()");
		
	    super.onSaveInstanceState(outState);
		// Read back in onRestoreInstanceState, with EFFECT_ORIGINAL as the default.
		outState.putInt("status", effectStatus);
	}
	
	@Deprecated
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		// Only errorDialogId is built here, through the managed-dialog API that showDialog in
		// onCreate uses; other ids go to the superclass.
		switch(id) {
		case errorDialogId:
			AlertDialog.Builder builder2Ok = DialogHelper.createAlertDialogOnlyOkButton(this, R.string.title_dlg_cannot_edit_photo, R.string.error,
					new ErrorDialogOkListener(this), false);
			dialog = builder2Ok.create();
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;			
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.activity_image_filter, menu);
		MenuItem doneButton = menu.findItem(R.id.menu_done);
		if( doneButton != null ) {
			// A custom action view takes its own clicks, so taps on it never reach
			// onOptionsItemSelected; this listener handles them instead.
			doneButton.getActionView().setOnClickListener( new MenuActionClickListener(this, menu, doneButton) );
		};
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home and the title-bar back id both act as Back; every case still returns the superclass
		// result.
		switch (item.getItemId()) {
		case android.R.id.home:
	    case R.id.titlebar_back_btn:
			this.onBackPressed();
			break;

		case R.id.menu_done:
			done();
            break;
		}

		
		return super.onOptionsItemSelected(item);
	}
	
	/*******************************
	 * Normal Functions
	 ******************************/
	public void done() {
		// The directory is fixed once, while the file name is regenerated with a newer time on
		// each pass until no file of that name exists, so an existing file is not overwritten.
		final String pickDir = MessageMediaUtils.getMediaDir(Messages.TYPE_IMAGE, System.currentTimeMillis())+ "/Sent/";
		File file;
		do {
			final String fileName = MessageMediaUtils.getMediaName(this, Messages.TYPE_IMAGE, System.currentTimeMillis(), ".jpg");
			file = new File(pickDir, fileName);
		} while (file.exists());
		// Parent folders must exist before the JPEG is written.
		FileUtils.createDirsAndNoMedia(file.getParent());
		// Encodes whatever filteredBitmap holds at this moment, with quality value 70.
		ImageUtil.encodeToJpegFile(this.filteredBitmap, 70, file.getAbsolutePath());

		final Intent resultIntent = new Intent();
		// The caller reads the saved file's absolute path from the EXTRA_OUTPUT extra.
		resultIntent.putExtra(MediaStore.EXTRA_OUTPUT, file.getAbsolutePath());
		setResult(RESULT_OK, resultIntent);

		finish();
	}
	
	/**
	 * Cancels without writing any file.
	 */
	public void clear(View v) {
		setResult(RESULT_CANCELED);
		finish();
	}

	/**
	 * Apply filter effect normal
	 */
	public void effect(View v) {
		int option = EFFECT_ORIGINAL;
		
		// An unknown view id leaves EFFECT_ORIGINAL, which shows the unfiltered image; every
		// effect starts from originalBitmap and never stacks on a previous filter.
		switch (v.getId()) {
			case R.id.effectOneLayout: option = EFFECT_GRAYSCALE; break;
			case R.id.effectTwoLayout: option = EFFECT_CLASSIC; break;
			case R.id.effectThreeLayout: option = EFFECT_INVERT; break;
			case R.id.effectFourLayout: option = EFFECT_LOMO_BROWN; break;
			case R.id.effectFiveLayout: option = EFFECT_LOMO_WHITE; break;
			case R.id.effectSixLayout: option = EFFECT_GAIN; break;
		}
		
		this.effectStatus=option; //for keep status when screen rotate
		if(option == EFFECT_ORIGINAL) {
			mainListener.finishedEffect(originalBitmap, EFFECT_ORIGINAL);
		}
		else {
			applyEffect(originalBitmap, option, mainListener);
		}
	}

	/**
	 * Apply filter effect via thread
	 */
	public void applyEffect(Bitmap bmp, int type, ImageFilterActivity.EffectListener listener){
		// Touches a view, so this must be called on the UI thread.
		progressBar.setVisibility(View.VISIBLE);
		// The constructor copies bmp's pixels right here on the calling thread, so bmp must still
		// be unrecycled at this point.
		EffectThread effectThread = new EffectThread(this, bmp, type, listener);
		
		Thread thread = new Thread(effectThread);
		// Daemon, so a pending filter job does not keep the process alive.
		thread.setDaemon(true);
		thread.start();
	}

	/*******************************
	 * User Define Class
	 ******************************/
	public interface EffectListener {
		/**
		 * Receives the filtered bitmap and the effect constant it was made with.
		 */
		void finishedEffect(Bitmap bitmap, int nFilterType);	
	}
	
	/**
	 * Thread class for Image Filter with android support Image Filter 
	 *
	 */
	public static class EffectThread implements Runnable {

		public final ImageFilterActivity activity;
		
		Bitmap source;
		public int effectType;
		public ImageFilterActivity.EffectListener listener;
		/**
		 * ARGB pixels, one int each, row by row; an 800x600 source gives 480,000 ints, about 1.9
		 * MB.
		 */
		int resPixel[];

		
		/**
		 * Initialize the effect thread 
		 */
		public EffectThread(ImageFilterActivity activity, Bitmap source, int effect, ImageFilterActivity.EffectListener listener ){
			// copy instance value from param
			this.activity = activity;
			this.source = source;
			effectType=effect;
			this.listener=listener;

			// prepare for operate function
			resPixel=new int[(source.getWidth()*source.getHeight())];
			// Taken in the constructor, so run works on its own copy and later changes to source
			// do not affect it.
			source.getPixels(resPixel, 0, source.getWidth(), 0, 0, source.getWidth(), source.getHeight());
		}
		
		/**
		 * Applies the selected filter and posts the result to the UI thread
		 */
		@Override
		public void run(){
			// Each filter returns a new array that replaces resPixel; an unmatched type such as
			// EFFECT_ORIGINAL leaves the pixels as copied, giving an unchanged copy.
			switch(effectType){
				case EFFECT_GRAYSCALE:
					resPixel=new GrayscaleFilter().filter(resPixel, this.source.getWidth(), this.source.getHeight());
					break;
					
				// Grayscale first, then a per-channel shift with red raised by 0.2 and blue
				// lowered by 0.2.
				case EFFECT_CLASSIC: {
					resPixel=new GrayscaleFilter().filter(resPixel, this.source.getWidth(), this.source.getHeight());
					RGBAdjustFilter rgbFilter=new RGBAdjustFilter();
					rgbFilter.setRFactor(0.2f);
					rgbFilter.setGFactor(0.0f);
					rgbFilter.setBFactor(-0.2f);
					resPixel=rgbFilter.filter(resPixel, this.source.getWidth(), this.source.getHeight());
					break;
				}
					
				case EFFECT_INVERT:
					resPixel=new InvertFilter().filter(resPixel, this.source.getWidth(), this.source.getHeight());
					break;
					
				// Brightness and contrast both at 0.8, then red +0.2 and blue -0.4, twice
				// Classic's blue cut.
				case EFFECT_LOMO_BROWN: {
					ContrastFilter contrastFilter=new ContrastFilter();
					RGBAdjustFilter rgbFilter=new RGBAdjustFilter();
					contrastFilter.setBrightness(0.8f);
					contrastFilter.setContrast(0.8f);
					resPixel=contrastFilter.filter(resPixel, this.source.getWidth(), this.source.getHeight());
					rgbFilter.setRFactor(0.2f);
					rgbFilter.setGFactor(0.0f);
					rgbFilter.setBFactor(-0.4f);
					resPixel=rgbFilter.filter(resPixel, this.source.getWidth(), this.source.getHeight());
					break;
				}
					
				// A single contrast pass, brightness 1.4 and contrast 1.95.
				case EFFECT_LOMO_WHITE: {
					ContrastFilter contrastFilter=new ContrastFilter();
					contrastFilter.setBrightness(1.4f);
					contrastFilter.setContrast(1.95f);
					resPixel=contrastFilter.filter(resPixel, this.source.getWidth(), this.source.getHeight());
					break;
				}
					
				// A single gain pass, with gain and bias both 0.1.
				case EFFECT_GAIN: {
					GainFilter gainFilter=new GainFilter();
					gainFilter.setGain(0.1f);
					gainFilter.setBias(0.1f);
					resPixel=gainFilter.filter(resPixel, this.source.getWidth(), this.source.getHeight());
					break;
				}
					
			}
			
			// Builds a new ARGB_8888 bitmap of the source's size from the filtered pixels; source
			// itself is left untouched.
			Bitmap resBmp=Bitmap.createBitmap(resPixel,0, this.source.getWidth(), this.source.getWidth(), this.source.getHeight(), Bitmap.Config.ARGB_8888);
			resPixel=new int[resPixel.length];
			resPixel=null;
			System.gc();
			
			// View updates must happen on the UI thread, so the thread and its bitmap go there
			// through EffectResultRunnable.
			activity.runOnUiThread(new EffectResultRunnable(this,resBmp));
		}
	}
}
