package unnamed;

import android.view.View;

import com.dalmemex.client.app.deprecated.DalmemexConnectGridActivityNew;

/** A tap on the action bar's title opens or closes the country drawer (the activity's onClick). */
public class ViewClickListener implements View.OnClickListener {
    private final DalmemexConnectGridActivityNew activity;

    public ViewClickListener(DalmemexConnectGridActivityNew activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.onClick(v);
    }
}
