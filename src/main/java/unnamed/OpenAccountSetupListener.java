package unnamed;

import android.content.DialogInterface;
import android.content.Intent;

import com.dalmemex.client.app.deprecated.SearchDalmemexNumberActivity;
import com.dalmemex.client.app.login.RegistrationActivity;

/** No account to chat from: OK opens the sign-up and leaves the search. */
public class OpenAccountSetupListener implements DialogInterface.OnClickListener {
    private final SearchDalmemexNumberActivity activity;

    public OpenAccountSetupListener(SearchDalmemexNumberActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.startActivity(new Intent(activity, RegistrationActivity.class));
        activity.finish();
    }
}
