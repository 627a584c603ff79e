/*
 * Maintains raw contacts in the device contacts provider under the "com.dalmemex" account type,
 * with the number used as the account name. addContact sends a single batch in which later rows
 * point back to the first insert, so the order of the operations matters. The lookup helpers query
 * PhoneLookup by number. deleteContact also matches the display name and deletes through the
 * contact lookup key. getALLDalmemexNumber hands its cursor to the caller, while the other methods
 * close the cursors they open.
 */
package com.dalmemex.util;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * Adds, queries and deletes contacts-provider rows for the "com.dalmemex" account type.
 */
@Deprecated
public class PhoneBookHelper {

    /**
     * Builds one batch: a raw contact row, an account settings row, then optional
     * name and phone rows. An empty number skips everything.
     */
    public static void addContact(Context context, String displayName, String dalmemexNumber) {

        // A null or empty number only logs a message; the provider is not touched.
        if (TextUtils.isEmpty(dalmemexNumber)) {
            Log.d("PhoneBookHelper", " dalmemexNum is empty addContact() will be skip.");
        } else {

            ArrayList<ContentProviderOperation> ops = new ArrayList<>();

            // Back-reference index of the raw contact insert. That insert must stay first in ops,
            // or the name and phone rows would take their raw_contact_id from another operation's
            // result.
            int rawContactInsertIndex = 0;

            // The raw contact insert is added first, at index 0.
            ops.add(ContentProviderOperation
                    .newInsert(ContactsContract.RawContacts.CONTENT_URI)
                    .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, "com.dalmemex")
                    .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, dalmemexNumber).build());

            // account settings row, ungrouped contacts hidden
            ops.add(ContentProviderOperation
                    .newInsert(ContactsContract.Settings.CONTENT_URI)
                    .withValue(ContactsContract.Settings.ACCOUNT_TYPE, "com.dalmemex")
                    .withValue(ContactsContract.Settings.ACCOUNT_NAME, dalmemexNumber)
                    .withValue(ContactsContract.Settings.UNGROUPED_VISIBLE, false).build());

            // The name row is added only when a display name is given; the raw contact and
            // settings rows are created either way.
            if (!TextUtils.isEmpty(displayName)) {
                ops.add(ContentProviderOperation
                        .newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(
                                ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID,
                                rawContactInsertIndex)
                        .withValue(ContactsContract.Data.MIMETYPE,
                                ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
                                displayName).build());
            }

            if (!TextUtils.isEmpty(dalmemexNumber)) {
                // The number is written under the StructuredName.DISPLAY_NAME key, which is the
                // same data1 column that holds Phone.NUMBER, with the phone type set to
                // TYPE_CUSTOM.
                ops.add(ContentProviderOperation
                        .newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(
                                ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID,
                                rawContactInsertIndex)
                        .withValue(ContactsContract.Data.MIMETYPE,
                                ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
                                dalmemexNumber)
                        .withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
                                ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM).build());
            }

            try {
                // applyBatch runs every operation in one call. Any exception is printed and shown
                // as a short toast with its message rather than thrown, so the caller cannot tell
                // success from failure.
                context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(context, "Exception: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            }

        }

    }

    /**
     * Instance method that removes every "*" from rawID before matching it against raw_contact_id;
     * for example, "*12*" becomes "12". It returns true when at least one data row exists and
     * false for a null cursor. rawID must be non-null because replace is called on it.
     */
    public boolean recordExisit(Context context, String rawID) {
        rawID = rawID.replace("*", "");
        String where = "raw_contact_id=?";
        String[] params = new String[]{rawID};
        Cursor cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                null, where, params, null);
        if (cursor != null) {
            try {
                return cursor.getCount() > 0;
            } finally {
                cursor.close();
            }
        } else {
            return false;
        }
    }

    /**
     * Returns rows of the "com.dalmemex" account type. The caller owns the cursor and must close it;
     * it may be null.
     */
    public static Cursor getALLDalmemexNumber(Context context) {
        // Projects only the account name and account type of each matching raw contact.
        return context.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI,
                new String[]{
                        ContactsContract.RawContacts.ACCOUNT_NAME,
                        ContactsContract.RawContacts.ACCOUNT_TYPE},
                ContactsContract.RawContacts.ACCOUNT_TYPE + "=?",
                new String[]{"com.dalmemex"},
                null
        );
    }

    /**
     * Prints every raw contact of every account to standard output via DatabaseUtils.dumpCursor,
     * then closes the cursor.
     */
    public static void printAllContacts(Context context) {
        Cursor cursor = context.getContentResolver().query(
                ContactsContract.RawContacts.CONTENT_URI, null, null, null, null);

        if (cursor != null) {
            DatabaseUtils.dumpCursor(cursor);
            cursor.close();
        }
    }

    /**
     * Looks up the number through PhoneLookup, which matches phone numbers rather than comparing
     * exact strings, and returns true once any row comes back. An empty number returns false
     * without a query.
     */
    public static boolean existedInPhoneBook(Context context, String dalmemexNumber) {
        boolean result = false;

        if (!TextUtils.isEmpty(dalmemexNumber)) {

            Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(dalmemexNumber));
            String[] projection = new String[]{ContactsContract.Contacts._ID,
                    ContactsContract.PhoneLookup.NUMBER,
                    ContactsContract.Contacts.DISPLAY_NAME};

            Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
            DatabaseUtils.dumpCursor(cursor);
            try {
                if (cursor.moveToFirst()) {
                    // The body sets result and breaks on its first pass, so the loop only checks
                    // whether a first row exists.
                    do {
                        result = true;
                        break;
                    }
                    while (cursor.moveToNext());
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

        }

        return result;

    }

    /**
     * Finds the contacts whose number matches phone and deletes the first one whose display name
     * equals name, ignoring case; it then returns true. No match returns false.
     */
    public static boolean deleteContact(Context context, String phone, String name) {

        // preparing uri and cursor to get contact data
        Uri phoneLookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(phone));
        Cursor cur = context.getContentResolver().query(phoneLookupUri, null, null, null, null);

        try {
            if (cur.moveToFirst()) {

                do {
                    if (cur.getString(cur.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME))
                            .equalsIgnoreCase(name)) {
                        String lookupKey = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
                        // Deleting through the contact lookup URI removes the aggregated contact,
                        // not just one raw contact.
                        Uri contactUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookupKey);
                        context.getContentResolver().delete(contactUri, null, null);
                        return true;
                    }

                } while (cur.moveToNext());
            }

        } catch (Exception e) {
            // The exception is printed and control falls through to return false.
            e.printStackTrace();
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
        return false;
    }

}
