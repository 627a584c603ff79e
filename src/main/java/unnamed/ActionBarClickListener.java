package unnamed;

import android.view.View;

import com.dalmemex.client.app.deprecated.DalmemexConnectGridActivity;

/** A tap on the action bar's title opens or closes the country drawer (the activity's onClick). */
public class ActionBarClickListener implements View.OnClickListener {
    private final DalmemexConnectGridActivity activity;

    public ActionBarClickListener(DalmemexConnectGridActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.onClick(v);
    }
}
