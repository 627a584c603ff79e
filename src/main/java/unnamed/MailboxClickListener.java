package unnamed;

import android.view.View;

import com.dalmemex.client.app.deprecated.DalmemexConnectGridActivity;

/** The mailbox action view acts as its menu item. */
public class MailboxClickListener implements View.OnClickListener {
    private final DalmemexConnectGridActivity activity;

    public MailboxClickListener(DalmemexConnectGridActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.onOptionsItemSelected(DalmemexConnectGridActivity.getMailboxMenuItem(activity));
    }
}
