/*
 * Collects the address book's e-mail addresses by querying the contacts provider's e-mail rows and
 * walking the cursor once, keeping each address the first time it appears.
 */
package com.zalberen.util;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import java.util.ArrayList;

/**
 * Reads the address book.
 */
public class ContactUtils {

    /**
     * Every e-mail address in the address book, each once.
     */
    public static ArrayList<String> getEmailList(Context context) {
        ArrayList<String> emails = new ArrayList<String>();
        String[] projection = {ContactsContract.CommonDataKinds.Email.ADDRESS};
        Cursor cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                projection, null, null, null);
        // A null cursor leaves the list empty.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String email = cursor.getString(0);
                // Null addresses are skipped; the list scan drops exact repeats, so "a@x" seen
                // twice is kept once.
                if (email != null && !emails.contains(email)) {
                    emails.add(email);
                }
            }
            cursor.close();
        }
        return emails;
    }
}
