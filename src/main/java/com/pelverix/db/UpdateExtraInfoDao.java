/*
 * Persists book update info rows and mirrors them in a static map keyed by book ID. create writes
 * to both the table and the map. loadInit copies every table row into the map. getBookExtraInfo
 * reads only the map, so a stored row is invisible to it until loadInit or create has run for that
 * book. deleteByIds changes the table only, and the map entries remain.
 */
package com.pelverix.db;

import com.google.inject.Singleton;
import com.pelverix.model.BookUpdateInfo;
import com.core.sdk.core.Logger;
import com.j256.ormlite.dao.Dao;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Singleton
public class UpdateExtraInfoDao {
    private static volatile Dao<BookUpdateInfo, String> dao;

    public static boolean create(BookUpdateInfo bookUpdateInfo,String from) {
        if (bookUpdateInfo != null) {
            Dao.CreateOrUpdateStatus cus = null;
            try {
                // Fills in the current time only when no positive update time is set.
                if(bookUpdateInfo.getUpdateTime()<=0){
                    bookUpdateInfo.setUpdateTime(System.currentTimeMillis());
                }
                cus = getDao().createOrUpdate(bookUpdateInfo);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // An exception leaves cus null, so the result is false and the map is not changed.
            boolean result=((cus != null && (cus.isCreated() || cus.isUpdated())));
            if(result){
                extraMap.put(bookUpdateInfo.getBookId(),bookUpdateInfo);
            }
            // Logs every call at error level, including failed ones, with the caller-supplied from
            // tag.
            Logger.e("TAG_CHAPTER_UPDATE","UpdateExtraInfoDao-->create("+bookUpdateInfo.getBookId()+","+bookUpdateInfo.getChapterCount()+"),created="+result+",from="+from);
            return result;
        }
        return false;
    }

    public static int deleteByIds(List<String> ids) throws Exception {
        return getDao().deleteIds(ids);
    }

    public static List<BookUpdateInfo> getList()
    {
        try
        {
            return getDao().queryForAll();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // Null on failure, which loadInit treats as an empty table.
        return null;
    }

    private static final Map<String, BookUpdateInfo> extraMap = new HashMap<String, BookUpdateInfo>();

    public static Map<String, BookUpdateInfo> getMap() {
        // Hands out the live map itself, so changes made by callers affect every lookup.
        return extraMap;
    }

    public static void loadInit() {
        // Rows are gathered in a temporary map and then merged. Later rows with the same book ID
        // replace earlier ones, and map entries with no matching row are kept.
        Map<String, BookUpdateInfo> mTemp = new HashMap<String, BookUpdateInfo>();
        List<BookUpdateInfo> list = getList();
        if (list != null) {
            for (BookUpdateInfo bs : list) {
                mTemp.put(bs.getBookId(), bs);
            }
        }
        if (mTemp.size() > 0) {
            extraMap.putAll(mTemp);
        }
    }

    public static BookUpdateInfo getBookExtraInfo(String bid) {
        return extraMap.get(bid);
    }

    private static Dao<BookUpdateInfo, String> getDao() throws Exception {
        if (dao == null) {
            synchronized (UpdateExtraInfoDao.class) {
                if (dao == null) {
                    dao = DBHelper.getDBHelperInstance().getDao(BookUpdateInfo.class);
                }
            }
        }
        return dao;
    }

}
