package unnamed;

import com.dalmemex.client.app.info.BlockingActivity;
import com.dalmemex.client.controller.ProfileManager;

/** Refreshed profiles show their new names and pictures in the block list. */
public class ProfileCallbackHandler implements ProfileManager.Callback {
    private final BlockingActivity activity;

    public ProfileCallbackHandler(BlockingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onContactListRefreshed() {
        BlockingActivity.getAdapter(activity).notifyDataSetChanged();
    }
}
