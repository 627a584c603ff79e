package unnamed;

import android.app.Activity;

/** Connect is off for the account: OK leaves the grid (the new grid's name for DisabledClickListener). */
public class ChaatzDisabledListener extends DisabledClickListener {
    public ChaatzDisabledListener(Activity activity) {
        super(activity);
    }
}
