/*
 * Stores and reads the sent friend requests in im_friend_request through the shared connection of
 * DatabaseManager. Rows are keyed by userId, so sending again replaces the row and refreshes its
 * time.
 */
package dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pelverix.im.domain.FriendEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * The friend requests this user has sent, one per user, until the other side answers.
 */
public class FriendDao {

    private static final String TABLE = "im_friend_request";

    public void insert(FriendEntity entity) {
        ContentValues values = new ContentValues();
        values.put("userId", entity.getUserId());
        // The time is the moment of insertion, not anything carried by the entity; getFriends
        // sorts on it.
        values.put("time", System.currentTimeMillis());
        // CONFLICT_REPLACE makes a second request to the same user overwrite the first instead of
        // failing on the primary key.
        db().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public List<FriendEntity> getFriends() {
        List<FriendEntity> list = new ArrayList<FriendEntity>();
        // Newest first; the reads by index 0 and 1 below follow this projection.
        Cursor c = db().query(TABLE, new String[]{"userId", "time"}, null, null, null, null, "time DESC");
        try {
            while (c.moveToNext()) {
                FriendEntity e = new FriendEntity();
                e.setUserId(c.getString(0));
                e.setTime(c.getLong(1));
                list.add(e);
            }
        } finally {
            c.close();
        }
        return list;
    }

    public boolean isFriend(String userId) {
        Cursor c = db().query(TABLE, new String[]{"userId"}, "userId = ?", new String[]{userId}, null, null, null);
        try {
            // True when a request to this user is stored.
            return c.moveToFirst();
        } finally {
            c.close();
        }
    }

    public void deleteByUserId(String userId) {
        db().delete(TABLE, "userId = ?", new String[]{userId});
    }

    /**
     * Fetched on each call rather than kept, so a connection dropped by DatabaseManager.close is
     * reopened and the tables are ensured first.
     */
    private static SQLiteDatabase db() {
        return DatabaseManager.getInstance().getDatabase();
    }
}
