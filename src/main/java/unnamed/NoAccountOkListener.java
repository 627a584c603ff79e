package unnamed;

import android.content.DialogInterface;

import com.dalmemex.client.app.contact.SelectDalmemexNumContactActivity;

/** No account with a number to chat from: OK leaves the picker. */
public class NoAccountOkListener implements DialogInterface.OnClickListener {
    private final SelectDalmemexNumContactActivity activity;

    public NoAccountOkListener(SelectDalmemexNumContactActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.finish();
    }
}
