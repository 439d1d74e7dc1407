/*
 * Loads the single OtherConfig row through a Dao fetched lazily from DBHelper.
 */
package com.pelverix.db;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.pelverix.model.OtherConfig;
import com.j256.ormlite.dao.Dao;

@Singleton
public class OtherConfigDao {

    @Inject
    DBHelper dbHelper;

    Dao<OtherConfig,Integer> dao=null;

    public OtherConfig getOtherConfig() throws Exception {
        // An empty table yields a fresh instance that is not saved. Otherwise the row with id 1 is
        // read, which is null if rows exist but none has that id.
        if(getDao().countOf()<=0){
            return OtherConfig.getNewInstace();
        }
        return getDao().queryForId(1);
    }


    private Dao<OtherConfig,Integer> getDao() throws Exception {
        if(dao==null){
            dao=dbHelper.getDao(OtherConfig.class);
        }
        return dao;
    }

}
