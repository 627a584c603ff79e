package unnamed;

import android.database.ContentObserver;

import com.dalmemex.client.controller.ContactManager;

/** A change in the phone book reloads the contacts. */
public class PhoneContactObserver extends ContentObserver {
    private final ContactManager manager;

    public PhoneContactObserver(ContactManager manager) {
        super(null);
        this.manager = manager;
    }

    @Override
    public void onChange(boolean selfChange) {
        manager.reload(manager.getContext(), false);
    }
}
