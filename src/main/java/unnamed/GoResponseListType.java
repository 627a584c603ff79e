package unnamed;

import com.dalmemex.client.model.response.batch.GoResponse;
import com.dalmemex.wallet.MyWalletActivity;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

/** Gson type of a batch reply: one response per request. */
public class GoResponseListType extends TypeToken<ArrayList<GoResponse>> {
    public GoResponseListType(MyWalletActivity activity) {
    }
}
