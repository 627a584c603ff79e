/*
 * Sorts phone-book numbers into registered users and invitees by asking the server in batches.
 * reload clears the invitee and pending state and starts a ContactReloadTask thread. queue adds
 * numbers to pendingNumbers and pendingNames and starts a batch when none is in flight.
 * queryNextBatch moves up to batchSize numbers into queryingNumbers and starts a profile query.
 * onBatchResult files a batch's registered numbers and pulls the next batch, until nothing is
 * pending and the callbacks are told the list was refreshed. A content observer on the phone data
 * table is registered in the constructor and removed in finalize.
 */
package com.dalmemex.client.controller;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.TextUtils;

import com.dalmemex.request.QueryProfileRequestNew;
import com.dalmemex.service.xmpp.ChatServer;
import com.dalmemex.util.Log;
import com.dalmemex.util.MyPhoneUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import unnamed.ContactReloadTask;
import unnamed.PhoneContactObserver;
import unnamed.ProfileQueryListener;

public class ContactManager {

    public static interface Callback {
        public void onContactListRefreshed();
    }

    private static final String[] PHONE_DATA_PROJECTION =
            {
                    Phone.NUMBER,
                    Phone.DISPLAY_NAME
            };
    private static final String[] DISPLAY_NAME_PROJECTION =
            {
                    ContactsContract.Data.DISPLAY_NAME
            };

    private Context context;
    private List<String> registeredList;
    private ArrayList<String> inviteeList;

    /**
     * pendingNumbers holds uuids waiting for a batch. pendingNames maps each uuid to its
     * phone-book spelling. queryingNumbers is the batch last sent to the server.
     */
    private List<String> pendingNumbers;
    private HashMap<String, String> pendingNames;
    private List<String> queryingNumbers;

    private List<Callback> callbacks;
    private ProfileManager profileManager;
    /**
     * True while a batch is in flight. queue only starts a batch when it is false.
     */
    private boolean querying = false;

    private boolean debug = false;


    public ContactManager(Context context, ProfileManager profileManager) {
        // batchSize still holds the static value here (200 at class load, or whatever an earlier
        // instance set), so these capacities are only initial sizes.
        this.registeredList = new ArrayList<String>(batchSize);
        this.inviteeList = new ArrayList<String>(batchSize);
        this.pendingNumbers = new ArrayList<String>(batchSize);
        this.pendingNames = new HashMap<String, String>(batchSize);
        this.queryingNumbers = new ArrayList<String>(batchSize);
        this.callbacks = new ArrayList<Callback>();

        this.context = context;
        this.profileManager = profileManager;

        context.getContentResolver()
               .registerContentObserver(
                       Phone.CONTENT_URI,
                       true, contactObserver);
        if (ChatServer.DEBUG) {
            debug = true;
        }

        // Low-RAM devices get batches of 200 numbers and others get 500. The field is static, so
        // the last instance built sets the size for all.
        batchSize = MyPhoneUtils.isLowRamDevice(this.context) ? 200 : 500;
    }

    @Override
    protected void finalize() throws Throwable {
        context.getContentResolver()
               .unregisterContentObserver(contactObserver);
        super.finalize();
    }

    public void registerCallback(Callback callback) {
        if (!callbacks.contains(callback)) {
            // Callbacks are inserted at the front, so newer ones are notified before older ones.
            // Duplicates are ignored.
            callbacks.add(0, callback);
        }
    }

    public void unregisterCallback(Callback callback) {
        if (callbacks.contains(callback)) {
            callbacks.remove(callback);
        }
    }

    private void notifyCallbacks() {
        for (Callback callback : callbacks) {
            if (callback != null) {
                callback.onContactListRefreshed();
            }
        }
    }

    public synchronized List<String> getRegisteredList() {
        return registeredList;
    }

    public ArrayList<String> getInviteeList() {
        return inviteeList;
    }

    public boolean isRunningQuery() {
        // True while a batch is in flight or numbers are waiting.
        return (pendingNumbers.size() + queryingNumbers.size() > 0);
    }

    /**
     * uuid is a number string without the '+' prefix
     */
    public static String getPhoneNumberByUuid(String uuid) {
        String number = uuid;
        // Null, empty and *-prefixed values pass through unchanged. Any other value gets a +
        // prefix and is formatted.
        if (!TextUtils.isEmpty(uuid) && !uuid.startsWith("*")) {
            number = MyPhoneUtils.formatPhoneNumber("+" + uuid);
        }
        return number;
    }

    public static String getContactNameByUuid(Context context, String uuid) {
        Log.d("ContactManager", "getContactNameByUuid(", uuid, ")");
        String number = uuid;
        if (!TextUtils.isEmpty(uuid) && !uuid.startsWith("*")) {
            number = "+" + uuid;
        }
        return getContactNameByNumber(context, number);
    }

    public static String getContactNameByNumber(Context context, String number) {
        Log.d("ContactManager", "getContactNameByNumber(", number, ")");
        String name = null;
        if (!TextUtils.isEmpty(number) && context != null) {
            // PhoneLookup matches the number against contact phone entries. Only the first
            // matching row's display name is used, and null is returned when nothing matches or no
            // cursor comes back.
            Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                    Uri.encode(number));
            Cursor cursor = context.getContentResolver().query(uri, DISPLAY_NAME_PROJECTION, null, null, null);
            if (cursor != null) {
                Log.d("ContactManager", "row count=", cursor.getCount());
                if (cursor.moveToNext()) {
                    name = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Data.DISPLAY_NAME));
                }
                cursor.close();
            }
        }
        Log.d("ContactManager", "name=", name);
        return name;
    }

    public void reload(Context context, boolean forceReload) {
        Log.d("ContactManager", "reload()");

        // do not clear registered list
        synchronized (inviteeList) {
            // Invitees are rebuilt by the batches that follow. Registered numbers are only ever
            // added or replaced, never cleared here.
            inviteeList.clear();
        }

        synchronized (pendingNumbers) {
            pendingNumbers.clear();
        }
        synchronized (pendingNames) {
            pendingNames.clear();
        }

        // The phone-book reload runs on a new thread, not the caller's.
        Thread reloadThread = new Thread(new ContactReloadTask(this, context,
                forceReload));
        reloadThread.start();
    }

    public Context getContext() {
        return context;
    }

    /** Numbers read from the phone book (uuid to the number as written there) wait for the profile query. */
    public void queue(HashMap<String, String> numbers) {
        synchronized (pendingNames) {
            // putAll means a uuid queued twice keeps its later spelling. Repeated uuids in
            // pendingNumbers are removed by dedupe before each batch.
            pendingNames.putAll(numbers);
        }
        synchronized (pendingNumbers) {
            pendingNumbers.addAll(numbers.keySet());
        }
        // If a batch is already in flight, the new numbers wait, and the onBatchResult call that
        // ends that batch picks them up.
        if (!querying) {
            queryNextBatch();
        }
    }

    /** The batch in flight came back: registered numbers join the registered list, the others the invitees (null: the lookup failed). */
    public void onBatchResult(List<String> registered) {
        if (registered != null) {
            synchronized (this) {
                // removeAll then addAll keeps each registered number once. With [A,B] listed and
                // [B,C] returned, the list becomes [A,B,C].
                registeredList.removeAll(registered);
                registeredList.addAll(registered);
            }
            synchronized (inviteeList) {
                // Every number in the batch that was not returned as registered becomes an
                // invitee. A null result skips both lists, so that batch's numbers land in
                // neither.
                for (String number : queryingNumbers) {
                    if (!registered.contains(number)) {
                        inviteeList.add(number);
                    }
                }
            }
        }
        // Pulling the next batch here keeps the chain going until nothing is pending, even after a
        // failed batch.
        queryNextBatch();
    }

    private static int batchSize = 200;

    private void queryNextBatch() {
        synchronized (pendingNumbers) {
            // dedupe keeps first-seen order, so a uuid queued twice is sent once.
            pendingNumbers = dedupe(pendingNumbers);
            // move next batch of jobs from pending to runnning
            queryingNumbers.clear();
            if (pendingNumbers.size() > 0) {
                querying = true;
                // move from pending to running
                for (String number : pendingNumbers) {
                    queryingNumbers.add(number);
                    // With batchSize 200 and 450 numbers waiting, batches of 200, 200 and 50 go
                    // out, each started after the previous result.
                    if (queryingNumbers.size() >= batchSize) {
                        break;
                    }
                }
                HashMap<String, String> namesToQuery = new HashMap<String, String>();
                synchronized (pendingNames) {
                    for (String number : queryingNumbers) {
                        namesToQuery.put(number, pendingNames.get(number));
                    }
                    // Removing the batch from both pending collections means later queue calls
                    // only add new work.
                    pendingNumbers.removeAll(queryingNumbers);
                    pendingNames.keySet().removeAll(queryingNumbers);
                }
                QueryProfileRequestNew.start(new ProfileQueryListener(this, null), 100, namesToQuery);
            } else {
                // no more query to run
                // query finished now to refresh the total list
                querying = false;
                // Callbacks fire once no numbers are left, on whichever thread made this call.
                notifyCallbacks();
            }
        }
    }

    private List<String> dedupe(List<String> list) {
        // Repeated entries drop out, and the same list object is cleared, refilled and returned.
        LinkedHashSet<String> set = new LinkedHashSet<String>(list);// preserve
        // ordering
        list.clear();
        list.addAll(set);
        return list;
    }

    /**
     * With an unbounded queue, this pool runs on its one core thread and never grows toward five.
     */
    private ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 5, 10, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());

    /**
     * As a field initializer it exists before the constructor body registers it.
     */
    private PhoneContactObserver contactObserver = new PhoneContactObserver(this);

}
