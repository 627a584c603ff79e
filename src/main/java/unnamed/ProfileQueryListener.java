package unnamed;

import android.os.Bundle;

import com.dalmemex.client.controller.ContactManager;
import com.dalmemex.request.AsyncRequest;
import com.dalmemex.request.QueryProfileRequestNew;

import java.util.ArrayList;
import java.util.List;

/** A batch's lookup: the numbers with a profile are stored as phone-book contacts and registered; then the next batch goes. */
public class ProfileQueryListener implements AsyncRequest.Receiver {
    private final ContactManager manager;
    private final ContactManager.Callback callback;

    public ProfileQueryListener(ContactManager manager, ContactManager.Callback callback) {
        this.manager = manager;
        this.callback = callback;
    }

    @Override
    public void onReceiveResult(int requestCode, int resultCode, Bundle data) {
        List<String> registered = null;
        if (data != null && data.getBoolean("success")) {
            registered = new ArrayList<String>();
            ArrayList<QueryProfileRequestNew.Item> items = data.getParcelableArrayList("items");
            if (items != null) {
                for (QueryProfileRequestNew.Item item : items) {
                    QueryProfileRequestNew.saveToDBForPhoneContact(manager.getContext(), item);
                    registered.add(item.uuid);
                }
            }
        }
        manager.onBatchResult(registered);
        if (callback != null) {
            callback.onContactListRefreshed();
        }
    }
}
