package unnamed;

import android.view.View;
import android.widget.ProgressBar;

import com.dalmemex.client.widget.ForumImagePagerAdapter;
import com.squareup.picasso.Callback;

/** The page's spinner goes once its image has loaded or failed. */
public class PagerImageCallback implements Callback {
    private final ProgressBar spinner;

    public PagerImageCallback(ForumImagePagerAdapter adapter, ProgressBar spinner) {
        this.spinner = spinner;
    }

    @Override
    public void onSuccess() {
        spinner.setVisibility(View.GONE);
    }

    @Override
    public void onError() {
        spinner.setVisibility(View.GONE);
    }
}
