package unnamed;

import android.content.DialogInterface;

import com.dalmemex.client.app.deprecated.SearchDalmemexNumberActivity;

/** The lookup-failed dialog's OK: closes the dialog, whose cancel listener then finishes the search. */
public class DismissOnClickListener implements DialogInterface.OnClickListener {
    public DismissOnClickListener(SearchDalmemexNumberActivity activity) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
