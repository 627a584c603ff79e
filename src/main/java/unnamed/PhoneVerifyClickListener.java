package unnamed;

import android.view.View;

import com.dalmemex.wallet.MyWalletActivity;

/** The phone header's button: the message has been read, the header goes. */
public class PhoneVerifyClickListener implements View.OnClickListener {
    private final MyWalletActivity activity;

    public PhoneVerifyClickListener(MyWalletActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        MyWalletActivity.getHeaderStub(activity).setVisibility(View.GONE);
    }
}
