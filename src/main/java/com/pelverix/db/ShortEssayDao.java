/*
 * Looks up and saves records through a static map shared by all instances, which acts as a cache
 * in front of the database. A save puts the record into the map when the database reports a create
 * or an update. A lookup checks the map first and queries by ID only on a miss.
 */
package com.pelverix.db;

import com.google.inject.Inject;
import com.pelverix.model.ReadRecord;
import com.j256.ormlite.dao.Dao;

import java.util.HashMap;
import java.util.Map;

/**
 * Stores com.pelverix.model.ReadRecord, not the core ReadRecord used by ReadRecordDao. dbHelper
 * must be injected before getDao is called.
 */
public class ShortEssayDao
{
    @Inject
    DBHelper dbHelper;

    Dao<com.pelverix.model.ReadRecord,String> dao=null;

    public Dao<com.pelverix.model.ReadRecord, String> getDao() throws Exception
    {
        if(this.dao==null){
            // There is no lock here, and dbHelper must already be injected or this throws a
            // NullPointerException.
            dao=dbHelper.getDao(com.pelverix.model.ReadRecord.class);
        }
        return dao;
    }


    public boolean saveOrUpdate(ReadRecord rr){
        try
        {
            Dao.CreateOrUpdateStatus cus= getDao().createOrUpdate(rr);
            // The record is cached only when the database reports a create or an update. The
            // method still returns true when neither flag is set.
            if(cus.isCreated()||cus.isUpdated()){
                AllMap.put(rr.getId(),rr);
            }
            return true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
    }

    private static volatile Map<String,com.pelverix.model.ReadRecord> AllMap=new HashMap<String, com.pelverix.model.ReadRecord>();
    public com.pelverix.model.ReadRecord getShortEssayRecord(String id){
        ReadRecord readRecord=AllMap.get(id);
        if(readRecord==null){
            try
            {
                // Records read from the database are not added to the map, so every miss queries
                // again. Absence or failure returns null.
                readRecord=getDao().queryForId(id);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        return readRecord;
    }

}
