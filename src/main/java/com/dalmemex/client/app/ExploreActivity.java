/*
 * Explore screen that links to the connect preview and to the forums, and builds an options menu.
 * The wallet item appears only when CountryUtils reports India, and the add-connection menu always
 * appears. Both menu items, and each button that opens another screen, start that screen and then
 * finish this one. The inflated menu is kept so it can be reached through the static getMenu
 * accessor, and the shared click listener is built with this activity.
 */
package com.dalmemex.client.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import android.view.Menu;
import android.view.MenuItem;

import com.dalmemex.R;
import com.dalmemex.client.app.base.BaseActivity;
import com.dalmemex.client.app.chaatzconnect.PreviewDalmemexConnectFragmentActivity;
import com.dalmemex.client.forums.ForumsMainPage;
import com.dalmemex.provider.util.WalletUtils;
import com.dalmemex.util.CountryUtils;
import com.dalmemex.client.app.login.LoginPageActivity;
import com.dalmemex.util.NavigationUtils;

import unnamed.ExploreMenuClickListener;

public class ExploreActivity extends BaseActivity {
    private Menu menu;
    
    public static Menu getMenu(ExploreActivity activity){
        return activity.menu;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_explore);
    }
    
    /**
     * A field initializer, so the listener exists before onCreate and before the menu is built.
     */
    private View.OnClickListener clickListener = new ExploreMenuClickListener(this);

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Stored for getMenu; it is replaced each time the options menu is created.
        this.menu=menu;
        if ((CountryUtils.isIndia(this))) {
          getMenuInflater().inflate(R.menu.wallet, menu);
          MenuItem walletItem = menu.findItem(R.id.menu_wallet);
          if (walletItem != null) {
              View actionView = walletItem.getActionView();
              TextView creditsCountWallet = (TextView) actionView.findViewById(R.id.credits);
              
              // An item with an action view does not route clicks on that view to
              // onOptionsItemSelected, so the click is wired to the listener directly.
              actionView.setOnClickListener(clickListener);
              
              WalletUtils.refreshEarnCreditCount(this, creditsCountWallet,walletItem);
          }      
        }
        // Inflated after the wallet menu, so its items follow the wallet item when both are
        // present.
        getMenuInflater().inflate(R.menu.add_connection,menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
                // Both items fall through to the same action: open the login page with ACTION_NONE
                // and close this screen.
                case R.id.menu_wallet:
                case R.id.menu_add_account:
                  NavigationUtils.startLoginPageActivity(getApplicationContext(), LoginPageActivity.ACTION_NONE);
                  finish();
                    break;
                default:
                    break;
        }

        return super.onOptionsItemSelected(item);
    }

    public void onClick(View v) {
        Intent intent = null;
        switch (v.getId()) {
            // FLAG_ACTIVITY_CLEAR_TOP plus finish() keeps the back stack from gaining another
            // Explore screen.
            case R.id.activate_dalmemex_connect:
                intent = new Intent(ExploreActivity.this,PreviewDalmemexConnectFragmentActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                break;
             
            case R.id.activate_forums:
                intent = new Intent(ExploreActivity.this,ForumsMainPage.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                break;
                
            default:
                break;
        }
    }
}
