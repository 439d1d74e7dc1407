/*
 * Keeps exactly one reader style row, always under record ID 1. Saving overwrites that row.
 * Reading returns it, or ReaderStyle.createDefault() when the row is absent or the query fails.
 * The Dao comes from DBHelper on first use.
 */
package com.pelverix.db;

import com.google.inject.Singleton;
import com.pelverix.core.ReaderStyle;
import com.j256.ormlite.dao.Dao;

@Singleton
public class ReadStyleDao
{
    Dao<ReaderStyle, Integer> dao = null;

    public void saveReadStyle(ReaderStyle style) throws Exception
    {
        if(style!=null){
            // Forcing the ID to 1 makes every save after the first one update the same row.
            style.setRecordId(1);
            getDao().createOrUpdate(style);
        }
    }

    public ReaderStyle getReadStyle() throws Exception
    {
        ReaderStyle style=null;
        try{
            // Any exception is swallowed, and the caller gets the default style.
            style=getDao().queryForId(1);
        }catch (Exception ex){
        }
        return style==null?ReaderStyle.createDefault():style;
    }

    private Dao<ReaderStyle, Integer> getDao() throws Exception
    {
        if(dao==null){
            synchronized (ReadStyleDao.class){
                if(dao==null){
                    DBHelper dbHelper= DBHelper.getDBHelperInstance();
                    dao=dbHelper.getDao(ReaderStyle.class);
                }
            }
        }
        return dao;
    }

    private static volatile ReadStyleDao rrDao;
    public static ReadStyleDao getReadStyleDao(){
        if(rrDao==null){
            synchronized (ReadStyleDao.class){
                if(rrDao==null){
                    rrDao=new ReadStyleDao();
                }
            }
        }
        return rrDao;
    }

}
