/*
 * Manages the tj_stat_record analytics table through static methods and a Dao created on first
 * use. Records are created with a create time and selected by status and upload count. Status,
 * count and upload time are then updated for a list of rids. Old rows are pruned when upload_count
 * exceeds 3, or when the table grows past a caller-given maximum.
 */
package com.pelverix.db;

import analytics.StatRecord;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StatRecordDao
{
    private static volatile Dao<StatRecord, String> dao = null;

    public static List<StatRecord> getList() throws Exception
    {
        return getDao().queryForAll();
    }

    public static List<StatRecord> getWaitUploadList(int status,int uploadCount) throws Exception
    {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("status", status);
        // A count of zero or less leaves upload_count out of the filter. getIdList always filters
        // on it.
        if(uploadCount>0){
            map.put("upload_count",uploadCount);
        }
        return getDao().queryForFieldValues(map);
    }

    public static List<String> getIdList(int status,int uploadCount) throws Exception{
        // Both values are bound as string parameters and only the rid column is read.
        GenericRawResults<String[]> rawResult = getDao().queryRaw("select rid from tj_stat_record where status = ? and upload_count = ?", status+"",uploadCount+"");
        List<String[]> results = rawResult.getResults();
        List<String> result = new ArrayList<String>();
        //데이터 없을경우 빈배열 ArrayList 돌려줌
        if (results == null || results.size() <= 0) return result;
        for (String[] item : results) result.add(item[0]);
        return result;
    }

    public static long getCountByStatus(int status) throws Exception
    {
        QueryBuilder<StatRecord,String> queryBuilder =
                getDao().queryBuilder();
        Where<StatRecord, String> where = queryBuilder.where();
        where.eq("status", status);
        queryBuilder.setWhere(where);
        return queryBuilder.countOf();
    }

    public static boolean create(StatRecord statRecord)
    {
        if (statRecord != null)
        {
            // setupParams runs before the save, even when the save then fails.
            statRecord.setupParams();
            Dao.CreateOrUpdateStatus cus = null;
            try
            {
                // An existing create time is kept, so re-saving a record does not move it in
                // create_time order.
                if (statRecord.getTempCreateTime() <= 0)
                {
                    statRecord.setTempCreateTime(System.currentTimeMillis());
                }
                cus = getDao().createOrUpdate(statRecord);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            // Returns false for a null record, an exception, or a status that is neither created
            // nor updated.
            if (cus != null && (cus.isCreated() || cus.isUpdated()))
                return true;
        }
        return false;
    }

    public static int deleteByIds(List<String> ids) throws Exception
    {
        return getDao().deleteIds(ids);
    }

    public static int deleteInvalidIds()
    {
        try
        {
            //upload_count > 3的统计记录删除
            DeleteBuilder<StatRecord, String> dbu = getDao().deleteBuilder();
            Where<StatRecord, String> where = dbu.where();
            where.gt("upload_count", 3);
            dbu.setWhere(where);
            return dbu.delete();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // -1 signals failure. Otherwise the number of deleted rows is returned.
            return -1;
        }
    }

    public static int deleteInvalidIdsOnDataTooLarge(int maxRecord)
    {
        // Return codes: a positive count of deleted rows; -1 or -2 when the table is already
        // within maxRecord; -100 or -200 when the queries threw. If the second pass finds no
        // cutoff row, the first pass's result stays.
        int result=-100;
        //方法1
        try
        {
            long countOfRecord=getDao().countOf();
            if(countOfRecord>maxRecord){
                long ol=countOfRecord-maxRecord;
                // Deletes the oldest surplus rows by create_time. With maxRecord 100 and 103 rows,
                // the surplus is 3 and the three oldest are removed.
                result= getDao().executeRaw("delete from tj_stat_record where rid in ( select rid from tj_stat_record order by create_time asc limit 0 , ?" +
                        " )",String.valueOf(ol));
            }else{
                return -1;
            }

        }
        catch (Exception e)
        {

        }
        // Only a positive count ends here. A result of zero, or -100 after an exception, falls
        // through to the second pass.
        if(result>0){
            return result;
        }

        //方法2
        try
        {
            long countOfRecord=getDao().countOf();

            if(countOfRecord>maxRecord){
                long ol=countOfRecord-maxRecord;
                // Offset ol is zero-based, so with a surplus of 3 this reads the fourth-oldest
                // create_time.
                String[] rslt=getDao().queryRaw("select create_time from tj_stat_record order by create_time asc limit ?,1",String.valueOf(ol)).getFirstResult();
                if(rslt!=null&&rslt.length>0){
                    String createTime=rslt[0];
                    // Deletes everything at or before that time. That is at least one row more
                    // than the surplus, and more when times tie.
                    result= getDao().executeRaw("delete from tj_stat_record where create_time <= ?",createTime);
                }
            }else{
                return -2;
            }
        }
        catch (Exception e)
        {
            result=-200;
        }
        return result;
    }

    public static int updateStatusByIds(int status, List<String> ids, int uploadCount, long lastUploadTime) throws Exception
    {
        // A null or empty list returns 0 without running a query.
        if (ids == null || ids.size() == 0) return 0;
        UpdateBuilder<StatRecord, String> ubu = getDao().updateBuilder();
        Where<StatRecord, String> where = ubu.where();
        where.in("rid", ids);
        // All three columns are set on every row whose rid is in the list.
        ubu.updateColumnValue("status", status);
        ubu.updateColumnValue("upload_count", uploadCount);
        ubu.updateColumnValue("upload_time", lastUploadTime);
        ubu.setWhere(where);
        return ubu.update();
    }

    public static int updateStatusByIds(int status, List<String> ids) throws Exception
    {
        if (ids == null || ids.size() == 0) return 0;
        UpdateBuilder<StatRecord, String> ubu = getDao().updateBuilder();
        Where<StatRecord, String> where = ubu.where();
        where.in("rid", ids);
        ubu.updateColumnValue("status", status);
        ubu.setWhere(where);
        return ubu.update();
    }

    private static Dao<StatRecord, String> getDao() throws Exception
    {
        if (dao == null)
        {
            synchronized (StatRecordDao.class)
            {
                if (dao == null)
                {
                    // The Dao is static, so every caller shares one instance.
                    dao = DBHelper.getDBHelperInstance().getDao(StatRecord.class);
                }
            }
        }

        return dao;
    }
}
