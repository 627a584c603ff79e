package unnamed;

import com.dalmemex.client.app.dalmemex_point.RedeemPointsActivity;

/** After a number is added: shows its page, the last one. */
public class RedeemPointsDelayedTask implements Runnable {
    private final RedeemPointsActivity activity;

    public RedeemPointsDelayedTask(RedeemPointsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.setPage(RedeemPointsActivity.getAdapter(activity).getCount() - 1);
    }
}
