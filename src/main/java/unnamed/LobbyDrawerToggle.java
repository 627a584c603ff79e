package unnamed;

import android.app.Activity;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.view.View;

import com.dalmemex.client.app.deprecated.LobbyActivityNew;

/** Opening or closing the account drawer rebuilds the lobby's options menu. */
public class LobbyDrawerToggle extends ActionBarDrawerToggle {
    private final LobbyActivityNew lobby;

    public LobbyDrawerToggle(LobbyActivityNew lobby, Activity activity, DrawerLayout drawerLayout,
            int drawerImageRes, int openDrawerContentDescRes, int closeDrawerContentDescRes) {
        super(activity, drawerLayout, drawerImageRes, openDrawerContentDescRes, closeDrawerContentDescRes);
        this.lobby = lobby;
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        super.onDrawerOpened(drawerView);
        lobby.supportInvalidateOptionsMenu();
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        super.onDrawerClosed(drawerView);
        lobby.supportInvalidateOptionsMenu();
    }
}
