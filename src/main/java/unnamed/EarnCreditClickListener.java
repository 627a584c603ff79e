package unnamed;

import android.view.View;

import com.dalmemex.client.app.fragment.DalmemexConnectFragment;

/** The earn-credit action view of the connect grid: handled as a tap on its menu item. */
public class EarnCreditClickListener implements View.OnClickListener {
    private final DalmemexConnectFragment fragment;

    public EarnCreditClickListener(DalmemexConnectFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.onOptionsItemSelected(DalmemexConnectFragment.getEarnCreditItem(fragment));
    }
}
