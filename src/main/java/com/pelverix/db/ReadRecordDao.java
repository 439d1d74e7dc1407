/*
 * Stores one reading record per book through an ORMLite Dao that is created on first use and
 * reused by every method. Saves delete the book's existing rows and then write the record.
 * Removing books from the recent list only sets a flag. Raw SQL joins the record table with the
 * book table to build the recent-reading list and the last-read book string. saveListToSDCard
 * writes all records as JSON to a file. Injection and getReadRecordDao can produce separate
 * instances, and each one fills its own dao field.
 */
package com.pelverix.db;

import com.google.inject.Singleton;
import com.pelverix.core.ReadRecord;
import com.pelverix.model.RecentBook;
import com.pelverix.util.PathUtil;
import com.pelverix.util.ValueUtil;
import com.core.sdk.core.Logger;
import commonutil.DateUtil2;
import commonutil.FileUtil2;
import commonutil.JsonUtil;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.dao.RawRowMapper;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.util.ArrayList;
import java.util.List;

@Singleton
public class ReadRecordDao
{
    /**
     * Set once by getDao. It is volatile so that the double-checked lock there hands a fully built
     * Dao to other threads.
     */
    private volatile Dao<ReadRecord, String> dao = null;

    /**
     * Several rows can share a book ID, and the last row of the query result is the one returned.
     * Any exception is printed and gives null, the same result as a book with no record.
     */
    public ReadRecord getReadRecord(String bid) throws Exception
    {
        ReadRecord readRecord = null;

        try
        {
            QueryBuilder<ReadRecord, String> qb = getDao().queryBuilder();
            Where<ReadRecord, String> where = qb.where();
            where.eq("bookID", bid);
            qb.setWhere(where);

            List<ReadRecord> readRecords = qb.query();

            if (readRecords != null && readRecords.size() > 0)
                readRecord = readRecords.get(readRecords.size() - 1);

        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return readRecord;
    }

    /**
     * Rows are returned as stored, including logically deleted ones and any duplicates for the
     * same book.
     */
    public List<ReadRecord> getReadRecordListByIds(List<String> bookIds) throws Exception
    {
        QueryBuilder<ReadRecord, String> qb = getDao().queryBuilder();
        Where<ReadRecord, String> where = qb.where();
        where.in("bookID", bookIds);
        qb.setWhere(where);
        return qb.query();
    }

    /**
     * Removes every row for the book, not just one.
     */
    public void deleteReadRecord(String bookId) throws Exception
    {
        DeleteBuilder<ReadRecord, String> dbu = getDao().deleteBuilder();
        Where<ReadRecord, String> where = dbu.where();
        where.eq("bookID", bookId);
        dbu.setWhere(where);
        dbu.delete();
    }

    /**
     * Stamps the current time and clears the logical-delete flag. The delete runs before the write
     * so no older or duplicate rows for the book remain. If createOrUpdate throws, the delete has
     * already taken effect.
     */
    public void saveReadRecord(ReadRecord readRecord) throws Exception
    {
        readRecord.setLastReadDate(DateUtil2.formatDate(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss"));
        readRecord.setDelLogically(0); // 设置还原逻辑删除标记
        deleteReadRecord(readRecord.getBookId());

        getDao().createOrUpdate(readRecord);
    }

    public void saveReadRecordOffset(ReadRecord readRecord) throws Exception
    {

        String time = readRecord.getLastReadDate();
        // A caller-supplied lastReadDate is kept and only an empty one is replaced, so a restored
        // record keeps its place in date-ordered lists.
        readRecord.setLastReadDate(!ValueUtil.isStringNotEmpty(time) ? DateUtil2.formatDate(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss") : time);
        readRecord.setDelLogically(0); // 设置还原逻辑删除标记
        deleteReadRecord(readRecord.getBookId());
        getDao().createOrUpdate(readRecord);
    }

    public void deleteReadRecordLogically(String[] bookIds) throws Exception
    {
        // With no IDs the text would end in "IN (", and the replace below would turn that into the
        // broken "IN )". A null array fails here with a NullPointerException.
        if (bookIds.length < 1)
            throw new IllegalArgumentException("args invalid cause sql statement maybe error");

        StringBuilder sql = new StringBuilder("UPDATE _book_read_record SET isDelLogically = 1 WHERE bookID IN ");
        sql.append("(");

        for (String id : bookIds)
        {
            // 作为字符串常量拼接, 单引号需转义
            sql.append("'");
            // The ID becomes a quoted SQL literal with each single quote doubled, so a'b becomes
            // 'a''b'. A null ID becomes the text null.
            sql.append(String.valueOf(id).replace("'", "''"));
            sql.append("'");
            sql.append(",");
        }

        // Swaps the trailing comma for the closing bracket: "('a','b'," becomes "('a','b')".
        sql.replace(sql.length() - 1, sql.length(), ")");

        getDao().executeRaw(sql.toString());
    }

    public List<ReadRecord> getReadRecordList() throws Exception
    {
        return getDao().queryForAll();
    }

    /**
     * 获取最近阅读的50本书(_book_read_record表与_book表联合查询)
     */
    public List<RecentBook> getLastReadingRecord() throws Exception
    {
        // Only rows that are not logically deleted and books whose bookFrom is 1 are included,
        // newest first by the millisecond column.
        String sql = "SELECT b.bookID, b.bookTitle, b.bookAuthor, b.bookCoverURL, r.lastReadDate_millis " +
                "FROM _book_read_record AS r, _book AS b " +
                "WHERE r.bookID = b.bookID " +
                "AND r.isDelLogically = 0 " +
                "AND b.bookFrom = 1 " +
                "ORDER BY r.lastReadDate_millis DESC LIMIT 50";

        GenericRawResults<RecentBook> resultResults = getDao().queryRaw(sql, new RawRowMapper<RecentBook>()
        {

            @Override
            public RecentBook mapRow(String[] columnNames, String[] resultColumns)
            {
                // Maps the columns by position, so the SELECT order above must match the
                // RecentBook constructor arguments.
                return new RecentBook(resultColumns[0], resultColumns[1], resultColumns[2], resultColumns[3], resultColumns[4]);
            }
        });
        List<RecentBook> result = resultResults.getResults();
        // getResults has already read every row, so closing afterwards loses nothing.
        resultResults.close();
        return result;
    }

    public String getLastReadBookStr() throws Exception
    {
        // Sorts on the text date column. The "yyyy-MM-dd HH:mm:ss" format makes text order match
        // time order. Unlike the recent list, this query ignores the logical-delete flag and
        // bookFrom. The result is "id,title", or null when there is no row.
        String sql = "select b.bookID,b.bookTitle from _book_read_record r,_book b where r.bookID=b.bookID and r.lastReadDate is not null order by r.lastReadDate desc limit 1";
        GenericRawResults<String[]> rawResult = getDao().queryRaw(sql);
        List<String[]> results = rawResult.getResults();
        if (results != null && results.size() > 0)
        {
            for (String[] item : results)
            {
                return item[0] + "," + item[1];
            }
        }
        return null;
    }

    /**
     * 获得阅读记录的bookid列表
     */
    public List<String> getBookIdList() throws Exception
    {
        // Includes logically deleted records.
        GenericRawResults<String[]> rawResult = getDao().queryRaw("select bookID from _book_read_record ");
        List<String[]> results = rawResult.getResults();
        List<String> result = new ArrayList<String>();

        if (results == null || results.size() <= 0)
            return result;

        for (String[] item : results)
        {
            result.add(item[0]);
        }

        return result;
    }

    public List<String> getBookIdListOrderByDateDesc() throws Exception
    {
        GenericRawResults<String[]> rawResult = getDao().queryRaw("select bookID,lastReadDate from _book_read_record order by lastReadDate_millis desc");
        List<String[]> results = rawResult.getResults();
        List<String> result = new ArrayList<String>();

        // Logs each record's date at error level while the IDs are collected.
        Logger.e("ReadRecordDao", "=========================");

        if (results == null || results.size() <= 0)
            return result;

        for (String[] item : results)
        {
            result.add(item[0]);
            Logger.e("ReadRecordDao", "lastReadDate=" + item[1]);
        }

        return result;
    }

    public void saveListToSDCard()
    {
        try
        {
            Dao<ReadRecord, String> dao = getDao();
            List<ReadRecord> allRR = dao.queryForAll();
            // Returns without writing when the table is empty, so an existing file keeps its
            // earlier contents. Exceptions are printed and swallowed.
            if (allRR == null || allRR.size() == 0) return;
            String ss = JsonUtil.getGson().toJson(allRR);
            FileUtil2.saveFileForText(PathUtil.getBookReadRecordPath(), ss);
        }
        catch (Exception e)
        {
            e.printStackTrace();

        }

    }

    /**
     * 获得DAO对象
     */
    private Dao<ReadRecord, String> getDao() throws Exception
    {
        if (dao == null)
        {
            // Locks on the class object, the same monitor that getReadRecordDao uses.
            synchronized (ReadRecordDao.class)
            {
                if (dao == null)
                {
                    DBHelper dbHelper = DBHelper.getDBHelperInstance();
                    dao = dbHelper.getDao(ReadRecord.class);
                }
            }
        }
        return dao;
    }

    /**
     * 获得dao对象
     */
    private static volatile ReadRecordDao rrDao;

    /**
     * Lazily creates one shared instance with double-checked locking on the volatile rrDao.
     */
    public static ReadRecordDao getReadRecordDao()
    {
        if (rrDao == null)
        {
            synchronized (ReadRecordDao.class)
            {
                if (rrDao == null)
                {
                    rrDao = new ReadRecordDao();
                }
            }
        }
        return rrDao;
    }
}
