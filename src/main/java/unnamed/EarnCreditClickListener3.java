package unnamed;

import android.view.View;

import com.dalmemex.client.app.fragment.GameCenterFragment;

/** The earn-credit action view of the game centre: handled as a tap on its menu item. */
public class EarnCreditClickListener3 implements View.OnClickListener {
    private final GameCenterFragment fragment;

    public EarnCreditClickListener3(GameCenterFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.onOptionsItemSelected(GameCenterFragment.getEarnCreditItem(fragment));
    }
}
