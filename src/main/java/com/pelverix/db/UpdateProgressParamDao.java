/*
 * Reads and writes reading-progress rows through a Dao fetched lazily from the injected DBHelper,
 * so the instance must come from injection before first use. Lists are filtered by user_id, saves
 * insert or update by ID, and removeAll clears rows that have a book_id.
 */
package com.pelverix.db;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.pelverix.model.ReadProgress;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.Where;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Singleton
public class UpdateProgressParamDao {

    @Inject
    DBHelper dbHelper;

    Dao<ReadProgress, String> dao = null;

    private Dao<ReadProgress, String> getDao() throws Exception {
        if (dao == null) {
            // No lock is taken, and a missing injection makes this throw a NullPointerException.
            dao = dbHelper.getDao(ReadProgress.class);
        }
        return dao;
    }

    public List<ReadProgress> getUpdateProgressParamList(String userId) throws Exception {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("user_id", userId);
        return getDao().queryForFieldValues(map);
    }

    public void saveUpdateProgressParam(ReadProgress upp) throws Exception {
        getDao().createOrUpdate(upp);
    }

    public void removeAll() throws Exception {
        DeleteBuilder<ReadProgress, String> dbu = getDao().deleteBuilder();
        Where<ReadProgress, String> where = dbu.where();
        where.isNotNull("book_id");
        dbu.setWhere(where);
        dbu.delete();
    }

}
