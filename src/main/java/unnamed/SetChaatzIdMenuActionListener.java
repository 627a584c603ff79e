package unnamed;

import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.dalmemex.forceupdate15.SetDalmemexIDActivity;

/** A click on Done's action view selects the Done item. */
public class SetChaatzIdMenuActionListener implements View.OnClickListener {
    private final SetDalmemexIDActivity activity;
    private final Menu menu;
    private final MenuItem item;

    public SetChaatzIdMenuActionListener(SetDalmemexIDActivity activity, Menu menu, MenuItem item) {
        this.activity = activity;
        this.menu = menu;
        this.item = item;
    }

    @Override
    public void onClick(View v) {
        if (!menu.performIdentifierAction(item.getItemId(), 0)) {
            activity.onOptionsItemSelected(item);
        }
    }
}
