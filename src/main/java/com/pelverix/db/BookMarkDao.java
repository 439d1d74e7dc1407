/*
 * Keeps bookmarks as BookGroupInfo rows, which it reads per book, adds and deletes by id, through
 * a Dao fetched lazily from DBHelper. The JSON rewrite runs only when an add creates or updates a
 * row, or when a delete removes one. Each rewrite writes the whole table.
 */
package com.pelverix.db;

import commonutil.FileUtil2;
import commonutil.JsonUtil;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.pelverix.model.BookGroupInfo;
import com.pelverix.util.PathUtil;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.util.ArrayList;
import java.util.List;

/**
 * Bookmarks are BookGroupInfo rows keyed by uuid. Each write that changes a row rewrites the JSON
 * file at PathUtil.getBookMarkPath().
 */
@Singleton
public class BookMarkDao {

    @Inject
    DBHelper dbHelper;

    Dao<BookGroupInfo, String> dao=null;

    /**
     * Filters on bookId in the query, then walks the result from the last index down, so rows come
     * back in reverse query order. For example, with rows A, B, C where B has opState 2, the
     * result is C, A. A null or empty result is returned as it is.
     */
    public List<BookGroupInfo> getBookMarkListByBookId(String bookId) throws Exception {
        QueryBuilder<BookGroupInfo, String> orderBuilder = getDao().queryBuilder();
        Where<BookGroupInfo, String> where=orderBuilder.where();
        Where<BookGroupInfo, String> bookIdQuery = where.eq("bookId", bookId);
        orderBuilder.setWhere(bookIdQuery);
        List<BookGroupInfo> res = orderBuilder.query();
        if (res == null || res.size() == 0) {
            return res;
        }
        // newest first, skipping deleted ones (opState 2)
        List<BookGroupInfo> newRes = new ArrayList<BookGroupInfo>();
        int size = res.size() - 1;
        for (int i = size; i >= 0; i--) {
            BookGroupInfo t = res.get(i);
            if (t.getOpState() != 2) {
                newRes.add(t);
            }
        }
        return newRes;
    }

    /**
     * Adds a bookmark only when its uuid is not stored yet. An existing uuid leaves both the row
     * and the file untouched, and a failed lookup is treated as not found. A new bookmark gets
     * opState 0 and the current time as lastModifyTime before it is saved.
     */
    public void addBookMark(BookGroupInfo bookMark) throws Exception {
        if (bookMark != null) {
            BookGroupInfo existing = null;
            try{
                existing = getDao().queryForId(bookMark.getUuid());
            }catch (Exception e){
            }
            if (existing != null) {
                return;
            }
            bookMark.setOpState(0);
            bookMark.setLastModifyTime(System.currentTimeMillis());

            Dao.CreateOrUpdateStatus status=getDao().createOrUpdate(bookMark);

            if (status!=null &&(status.isCreated()||status.isUpdated())) {
                saveListToSDCard();
            }

        }
    }

    /**
     * An unknown id removes nothing, so the file is not rewritten.
     */
    public void deleteBookMarkById(String bookMarkId) throws Exception {
        int effect=getDao().deleteById(bookMarkId);
        if(effect>=1) {
            saveListToSDCard();
        }

    }

    private void saveListToSDCard() {
        try {
            List<BookGroupInfo> list = getDao().queryForAll();
            // With no rows an empty list is written, so the file matches the table.
            if (list == null || list.size() == 0) {
                list = new ArrayList<BookGroupInfo>();
            }
            String json = JsonUtil.getGson().toJson(list);
            FileUtil2.saveFileForText(PathUtil.getBookMarkPath(), json);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Dao<BookGroupInfo, String> getDao() throws Exception {
        if (dao == null) {
            dao = dbHelper.getDao(BookGroupInfo.class);
        }
        return dao;
    }

}
