package unnamed;

import android.content.Intent;
import android.preference.Preference;

import com.dalmemex.client.app.deprecated.AddAccountActivityNew;
import com.dalmemex.client.app.preferences.AccountsPrefActivity;

/** The add-account entry opens the add-account page, with the number to add when one is given. */
public class AddAccountClickListener implements Preference.OnPreferenceClickListener {
    private final AccountsPrefActivity activity;
    private final String nationalNumber;

    public AddAccountClickListener(AccountsPrefActivity activity, String nationalNumber) {
        this.activity = activity;
        this.nationalNumber = nationalNumber;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        activity.startActivity(new Intent(activity, AddAccountActivityNew.class).putExtra("national_number", nationalNumber));
        return true;
    }
}
