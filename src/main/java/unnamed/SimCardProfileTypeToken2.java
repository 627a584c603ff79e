package unnamed;

import com.dalmemex.client.app.fragment.dialog.recharge.RechargeConfirmDialogFragment;
import com.dalmemex.client.model.wallet.SimCardProfile;
import com.google.gson.reflect.TypeToken;

/** Gson type of the SIM card the confirm dialog shows. */
public class SimCardProfileTypeToken2 extends TypeToken<SimCardProfile> {
    public SimCardProfileTypeToken2(RechargeConfirmDialogFragment fragment) {
    }
}
