/*
 * Keeps chat contacts in the SQLite table im_contact, one row per user name, with the whole
 * contact turned into JSON by the shared Gson in the data column. Reads turn that JSON back into
 * IMUser. A save inserts with replace on conflict. Every call goes through the database
 * DatabaseManager holds at that moment.
 */
package storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pelverix.im.domain.IMUser;

import commonutil.JsonUtil;

import java.util.Hashtable;
import java.util.Map;

import dao.DatabaseManager;

/**
 * The chat contacts kept on the device (table im_contact), each as the JSON the server gave, by
 * user name.
 */
public class ContactStorage {

    private static final String TABLE = "im_contact";

    public Map<String, IMUser> loadContacts() {
        // Hashtable takes no null key or value, so each row needs a user name and data that parses
        // to an object.
        Map<String, IMUser> contacts = new Hashtable<String, IMUser>();
        Cursor c = db().query(TABLE, new String[]{"username", "data"}, null, null, null, null, null);
        try {
            while (c.moveToNext()) {
                contacts.put(c.getString(0), JsonUtil.getGson().fromJson(c.getString(1), IMUser.class));
            }
        } finally {
            // Closed in finally, so the cursor is released even when parsing a row throws.
            c.close();
        }
        return contacts;
    }

    public IMUser getContact(String username) {
        Cursor c = db().query(TABLE, new String[]{"data"}, "username = ?", new String[]{username}, null, null, null);
        try {
            // Only the first matching row is read; null when no row has this user name.
            return c.moveToFirst() ? JsonUtil.getGson().fromJson(c.getString(0), IMUser.class) : null;
        } finally {
            c.close();
        }
    }

    public void saveContact(IMUser contact) {
        ContentValues values = new ContentValues();
        values.put("username", contact.getUsername());
        values.put("data", JsonUtil.getGson().toJson(contact));
        // CONFLICT_REPLACE deletes a row that clashes on a unique constraint and inserts this one,
        // so with username unique a save updates the stored contact.
        db().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void deleteContact(String username) {
        db().delete(TABLE, "username = ?", new String[]{username});
    }

    /**
     * Fetched on each call, not cached, so every operation uses whichever database the manager
     * holds then.
     */
    private static SQLiteDatabase db() {
        return DatabaseManager.getInstance().getDatabase();
    }
}
