package unnamed;

import android.view.View;

import com.dalmemex.client.forums.ForumsMainPage;

/** The earn-credit action view acts as its menu item. */
public class CreditClickListener implements View.OnClickListener {
    private final ForumsMainPage page;

    public CreditClickListener(ForumsMainPage page) {
        this.page = page;
    }

    @Override
    public void onClick(View v) {
        page.onOptionsItemSelected(ForumsMainPage.getWalletMenuItem(page));
    }
}
