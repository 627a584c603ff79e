package unnamed;

import android.view.View;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.dalmemex.client.app.info.AccountInfoActivityNew;

/** The submit item's own view: a click is the item's selection. */
public class SubmitActionClickListener implements View.OnClickListener {
    private final AccountInfoActivityNew activity;
    private final Menu menu;
    private final MenuItem item;

    public SubmitActionClickListener(AccountInfoActivityNew activity, Menu menu, MenuItem item) {
        this.activity = activity;
        this.menu = menu;
        this.item = item;
    }

    @Override
    public void onClick(View v) {
        activity.onOptionsItemSelected(item);
    }
}
