package unnamed;

import android.content.Intent;
import android.preference.Preference;

import com.dalmemex.client.app.info.AccountInfoActivityNew;
import com.dalmemex.client.app.preferences.AccountsPrefActivity;

/** An account's entry opens its profile page. */
public class AccountClickListener implements Preference.OnPreferenceClickListener {
    private final AccountsPrefActivity activity;
    private final String uuid;

    public AccountClickListener(AccountsPrefActivity activity, String uuid) {
        this.activity = activity;
        this.uuid = uuid;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        activity.startActivity(new Intent(activity, AccountInfoActivityNew.class).putExtra("uuid", uuid));
        return true;
    }
}
