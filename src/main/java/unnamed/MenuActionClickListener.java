package unnamed;

import android.view.View;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.dalmemex.client.image.ImageFilterActivity;

/** The Done action view acts as its menu item. */
public class MenuActionClickListener implements View.OnClickListener {
    private final ImageFilterActivity activity;
    private final MenuItem item;

    public MenuActionClickListener(ImageFilterActivity activity, Menu menu, MenuItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onClick(View v) {
        activity.onOptionsItemSelected(item);
    }
}
