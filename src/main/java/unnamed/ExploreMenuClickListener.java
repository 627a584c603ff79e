package unnamed;

import android.view.View;

import com.dalmemex.R;
import com.dalmemex.client.app.ExploreActivity;

/** The wallet action view of the explore screen: handled as a tap on its menu item. */
public class ExploreMenuClickListener implements View.OnClickListener {
    private final ExploreActivity activity;

    public ExploreMenuClickListener(ExploreActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.onOptionsItemSelected(ExploreActivity.getMenu(activity).findItem(R.id.menu_wallet));
    }
}
