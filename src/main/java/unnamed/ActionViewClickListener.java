package unnamed;

import android.view.View;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.dalmemex.client.app.contact.SelectDalmemexNumContactActivity;

/** The done item's own view acts as the item: it runs the item's selection. */
public class ActionViewClickListener implements View.OnClickListener {
    private final SelectDalmemexNumContactActivity activity;
    private final MenuItem item;

    public ActionViewClickListener(SelectDalmemexNumContactActivity activity, Menu menu, MenuItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onClick(View v) {
        activity.onOptionsItemSelected(item);
    }
}
