package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.TextUtils;

import com.dalmemex.client.controller.ContactManager;
import com.dalmemex.util.MyPhoneUtils;

import java.util.HashMap;

/** Reads the phone book's numbers (as uuids, to the number as written there) and hands them to the manager to query. */
public class ContactReloadTask implements Runnable {
    private final ContactManager manager;
    private final Context context;
    private final boolean forceReload;

    public ContactReloadTask(ContactManager manager, Context context, boolean forceReload) {
        this.manager = manager;
        this.context = context;
        this.forceReload = forceReload;
    }

    @Override
    public void run() {
        HashMap<String, String> numbers = new HashMap<String, String>();
        Cursor c = context.getContentResolver().query(Phone.CONTENT_URI, new String[] { Phone.NUMBER }, null, null, null);
        if (c != null) {
            while (c.moveToNext()) {
                String number = c.getString(0);
                if (TextUtils.isEmpty(number)) {
                    continue;
                }
                String uuid = MyPhoneUtils.getIsoPhoneNumber(context, number);
                // Without forceReload, numbers already known as registered are not asked again.
                if (forceReload || !manager.getRegisteredList().contains(uuid)) {
                    numbers.put(uuid, number);
                }
            }
            c.close();
        }
        manager.queue(numbers);
    }
}
