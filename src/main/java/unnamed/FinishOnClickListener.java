package unnamed;

import android.content.DialogInterface;

import com.dalmemex.client.app.deprecated.SearchDalmemexNumberActivity;

/** The not-found dialog's OK ends the search screen. */
public class FinishOnClickListener implements DialogInterface.OnClickListener {
    private final SearchDalmemexNumberActivity activity;

    public FinishOnClickListener(SearchDalmemexNumberActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.finish();
    }
}
