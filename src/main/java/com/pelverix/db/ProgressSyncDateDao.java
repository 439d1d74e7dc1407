/*
 * Keeps one ProgressSyncDate per user id, found by a case-insensitive id match, through a Dao
 * fetched lazily from DBHelper. A user with no stored row gets an unsaved object carrying the
 * default lastUpdateDate string. updateSyncTimeToDefault puts that same default back on every
 * stored row.
 */
package com.pelverix.db;

import commonutil.StringUtil;

import com.google.inject.Inject;
import com.pelverix.model.ProgressSyncDate;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.util.List;

public class ProgressSyncDateDao {

    @Inject
    DBHelper dbHelper;

    Dao<ProgressSyncDate,String> dao=null;

    public ProgressSyncDate getProgressSyncDate(String userId) throws Exception {
        // two case-insensitive lookups, tried in turn until one finds the stored id
        String _querySql_1="select _id from _ProgressSyncDate where LOWER(_id)=LOWER(?)";
        String _querySql_2="select _id from _ProgressSyncDate where _id =? COLLATE NOCASE";

        String[] _querySqls=new String[]{_querySql_1,_querySql_2};
        String _userId=null;
        // A query that fails is printed and the next one is tried. The first query that returns
        // rows supplies the stored id and ends the loop, so the stored spelling, such as "ABC" for
        // a lookup of "abc", is what queryForId uses.
        for(String _s : _querySqls){
            try{
                List<String[]> list=getDao().queryRaw(_s, userId).getResults();
                if(list!=null&&list.size()>0){
                    for(String[] _u : list){
                        _userId=_u[0];
                        break;
                    }
                    break;
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        ProgressSyncDate psd=null;

        try {
            if(StringUtil.isNotEmpty(_userId)){
                psd= getDao().queryForId(_userId);
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        // When there is no stored row, or the load failed, a new unsaved object is built that
        // keeps the caller's userId exactly as given.
        if(psd==null){
            psd=new ProgressSyncDate();
            psd.setUserId(userId);
            psd.setLastUpdateDate("1970-01-01 00:00:00");
        }

        return psd;
    }

    public void createOrUpdate(ProgressSyncDate pr) throws Exception {
        if(pr!=null){
            getDao().createOrUpdate(pr);
        }
    }

    /**
     * With no WHERE clause, every stored lastUpdateDate is reset to the default.
     */
    public void updateSyncTimeToDefault() throws Exception{
        UpdateBuilder<ProgressSyncDate, String> updateBuilder = getDao().updateBuilder();
        updateBuilder.updateColumnValue("lastUpdateDate","1970-01-01 00:00:00");
        updateBuilder.update();
    }

    private Dao<ProgressSyncDate,String> getDao() throws Exception {
        if(dao==null){
            dao=dbHelper.getDao(ProgressSyncDate.class);
        }
        return dao;
    }
}
