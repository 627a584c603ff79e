package unnamed;

import android.view.View;

import com.dalmemex.provider.util.WalletUtils;
import com.dalmemex.wallet.MyWalletActivity;

/** The Facebook header's invite button: earning credit, as the wallet's earn button does. */
public class FacebookInviteClickListener implements View.OnClickListener {
    private final MyWalletActivity activity;

    public FacebookInviteClickListener(MyWalletActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        WalletUtils.handleEarnCreditOnClick(activity, WalletUtils.getCanEarnMoney(activity));
    }
}
