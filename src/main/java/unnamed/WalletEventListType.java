package unnamed;

import com.dalmemex.client.model.response.WalletEventResponse;
import com.dalmemex.wallet.MyWalletActivity;
import com.google.gson.reflect.TypeToken;

/** Gson type of the wallet events reply. */
public class WalletEventListType extends TypeToken<WalletEventResponse> {
    public WalletEventListType(MyWalletActivity activity) {
    }
}
