package unnamed;

import android.graphics.Bitmap;
import android.view.View;

import com.dalmemex.client.image.ImageFilterActivity;

/** The filtered picture is shown and becomes the one Done saves. */
public class MainEffectListener implements ImageFilterActivity.EffectListener {
    private final ImageFilterActivity activity;

    public MainEffectListener(ImageFilterActivity activity) {
        this.activity = activity;
    }

    @Override
    public void finishedEffect(Bitmap bitmap, int nFilterType) {
        activity.filteredBitmap = bitmap;
        activity.mainImageView.setImageBitmap(bitmap);
        activity.progressBar.setVisibility(View.GONE);
    }
}
