package unnamed;

import android.view.View;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.dalmemex.client.app.login.RegFbAccountActivity;

/** A click on Submit's action view selects the Submit item. */
public class SubmitMenuClickListener implements View.OnClickListener {
    private final RegFbAccountActivity activity;
    private final Menu menu;
    private final MenuItem item;

    public SubmitMenuClickListener(RegFbAccountActivity activity, Menu menu, MenuItem item) {
        this.activity = activity;
        this.menu = menu;
        this.item = item;
    }

    @Override
    public void onClick(View v) {
        if (menu.findItem(item.getItemId()) != null) {
            activity.onOptionsItemSelected(item);
        }
    }
}
