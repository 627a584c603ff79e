package unnamed;

import android.content.DialogInterface;

import com.dalmemex.client.app.deprecated.SearchDalmemexNumberActivity;

/** A cancelled lookup-failed dialog ends the search screen. */
public class FinishOnCancelListener implements DialogInterface.OnCancelListener {
    private final SearchDalmemexNumberActivity activity;

    public FinishOnCancelListener(SearchDalmemexNumberActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        activity.finish();
    }
}
