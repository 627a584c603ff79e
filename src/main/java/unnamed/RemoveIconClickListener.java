package unnamed;

import android.content.DialogInterface;

import com.dalmemex.client.app.info.AccountInfoActivityNew;

/** Confirmed: the account's picture is removed. */
public class RemoveIconClickListener implements DialogInterface.OnClickListener {
    private final AccountInfoActivityNew activity;

    public RemoveIconClickListener(AccountInfoActivityNew activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.doRemoveIcon();
    }
}
