/*
 * Keeps received friend invitations in im_invitation and turns rows back into ApplyUser objects.
 * Reading builds a JsonObject per row for Gson to fill, and writing reads reason and time from
 * Gson's tree of the object, so ApplyUser's JSON field names must match these keys. Status is
 * stored as an ordinal and read back by index into Status.values(), so reordering that enum
 * changes what stored rows mean.
 */
package dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.JsonObject;
import com.pelverix.im.domain.ApplyUser;

import commonutil.JsonUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The friend invitations this user has received, the newest first; the status is kept by its
 * ordinal. An invitation without an id gets one when it is inserted.
 */
public class InvitationDao {

    private static final String TABLE = "im_invitation";
    /**
     * Order matters: loadAll reads the cursor by these positions.
     */
    private static final String[] COLUMNS = {"id", "userId", "reason", "time", "status"};

    public List<ApplyUser> loadAll() {
        List<ApplyUser> list = new ArrayList<ApplyUser>();
        Cursor c = db().query(TABLE, COLUMNS, null, null, null, null, "time DESC");
        try {
            while (c.moveToNext()) {
                JsonObject o = new JsonObject();
                o.addProperty("id", c.getString(0));
                o.addProperty("userId", c.getString(1));
                o.addProperty("reason", c.getString(2));
                o.addProperty("time", c.getLong(3));
                // The stored ordinal is turned back into the constant's name, the form Gson reads
                // an enum from by default.
                o.addProperty("status", ApplyUser.Status.values()[c.getInt(4)].name());
                list.add(JsonUtil.getGson().fromJson(o, ApplyUser.class));
            }
        } finally {
            c.close();
        }
        return list;
    }

    public List<ApplyUser> queryAll() {
        return loadAll();
    }

    public void insert(ApplyUser invitation) {
        JsonObject o = JsonUtil.getGson().toJsonTree(invitation).getAsJsonObject();
        ContentValues values = new ContentValues();
        // A fresh UUID keeps invitations without an id from colliding on the primary key; a
        // repeated id replaces the earlier row.
        values.put("id", invitation.getId() != null ? invitation.getId() : UUID.randomUUID().toString());
        values.put("userId", invitation.getUserId());
        // Gson leaves null fields out of its tree by default, so an absent reason is stored as ""
        // and an absent time as the insert time.
        values.put("reason", o.has("reason") ? o.get("reason").getAsString() : "");
        values.put("time", o.has("time") ? o.get("time").getAsLong() : System.currentTimeMillis());
        // A null status is stored as 0, the first constant of Status.
        values.put("status", invitation.getStatus() != null ? invitation.getStatus().ordinal() : 0);
        db().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * The caller names the columns in values; only the row with this id changes.
     */
    public void update(String id, ContentValues values) {
        db().update(TABLE, values, "id = ?", new String[]{id});
    }

    public void deleteByUserId(String userId) {
        // Removes every invitation from that user, whatever its status.
        db().delete(TABLE, "userId = ?", new String[]{userId});
    }

    /**
     * The invitations not yet answered.
     */
    public int countPending() {
        // Compares against BEINVITED's ordinal, the same form insert stores status in.
        Cursor c = db().rawQuery("SELECT COUNT(*) FROM " + TABLE + " WHERE status = ?",
                new String[]{String.valueOf(ApplyUser.Status.BEINVITED.ordinal())});
        try {
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            c.close();
        }
    }

    private static SQLiteDatabase db() {
        return DatabaseManager.getInstance().getDatabase();
    }
}
