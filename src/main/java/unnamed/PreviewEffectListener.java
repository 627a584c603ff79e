package unnamed;

import android.graphics.Bitmap;
import android.view.View;

import com.dalmemex.client.image.ImageFilterActivity;

/** A filtered preview goes to its effect's thumbnail. */
public class PreviewEffectListener implements ImageFilterActivity.EffectListener {
    private final ImageFilterActivity activity;

    public PreviewEffectListener(ImageFilterActivity activity) {
        this.activity = activity;
    }

    @Override
    public void finishedEffect(Bitmap bitmap, int nFilterType) {
        if (activity.effectViews != null) {
            activity.effectViews[nFilterType].setImageBitmap(bitmap);
        }
        activity.progressBar.setVisibility(View.GONE);
    }
}
