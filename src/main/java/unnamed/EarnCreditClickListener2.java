package unnamed;

import android.view.View;

import com.dalmemex.client.app.fragment.ForumCategoryFragment;

/** The earn-credit action view of the forum categories: handled as a tap on its menu item. */
public class EarnCreditClickListener2 implements View.OnClickListener {
    private final ForumCategoryFragment fragment;

    public EarnCreditClickListener2(ForumCategoryFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.onOptionsItemSelected(ForumCategoryFragment.getEarnCreditItem(fragment));
    }
}
