package unnamed;

import android.app.Activity;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.view.View;

import com.dalmemex.client.app.deprecated.DalmemexConnectGridActivityNew;

/** The country drawer's toggle: the menu is rebuilt when the drawer opens or closes. */
public class DrawerToggleHelper extends ActionBarDrawerToggle {
    private final DalmemexConnectGridActivityNew grid;

    public DrawerToggleHelper(DalmemexConnectGridActivityNew grid, Activity activity, DrawerLayout drawerLayout,
            int drawerImageRes, int openDrawerContentDescRes, int closeDrawerContentDescRes) {
        super(activity, drawerLayout, drawerImageRes, openDrawerContentDescRes, closeDrawerContentDescRes);
        this.grid = grid;
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        super.onDrawerOpened(drawerView);
        grid.supportInvalidateOptionsMenu();
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        super.onDrawerClosed(drawerView);
        grid.supportInvalidateOptionsMenu();
    }
}
