package dao;

import android.database.sqlite.SQLiteDatabase;

import com.pelverix.db.DBHelper;

/**
 * The chat's local tables, in the app's database (DBHelper): the friend requests sent
 * (im_friend_request), the invitations received (im_invitation) and the contacts (im_contact).
 * The tables are made when the database is first asked for.
 */
public class DatabaseManager {

    private static final DatabaseManager instance = new DatabaseManager();

    private SQLiteDatabase db;

    public static DatabaseManager getInstance() {
        return instance;
    }

    public synchronized SQLiteDatabase getDatabase() {
        if (db == null || !db.isOpen()) {
            db = DBHelper.getDBHelperInstance().getWritableDatabase();
            db.execSQL("CREATE TABLE IF NOT EXISTS im_friend_request (userId TEXT PRIMARY KEY, time INTEGER)");
            db.execSQL("CREATE TABLE IF NOT EXISTS im_invitation (id TEXT PRIMARY KEY, userId TEXT, reason TEXT, time INTEGER, status INTEGER)");
            db.execSQL("CREATE TABLE IF NOT EXISTS im_contact (username TEXT PRIMARY KEY, data TEXT)");
        }
        return db;
    }

    /**
     * Lets go of the database when the chat user logs out; the app's helper keeps its connection
     * for the rest of the app.
     */
    public synchronized void close() {
        db = null;
    }
}
