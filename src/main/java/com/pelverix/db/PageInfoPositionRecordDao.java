/*
 * Stores BookNote records keyed by rid in _PageInfoPositionRecord and answers the queries built on
 * them: notes per book, all rids, a per-book summary, and the notes counted as online. Deletion
 * takes two forms: hard deletes remove rows, while the opState updates mark notes with opState 2
 * and a fresh lastModifyTime. The per-book list and the summary leave marked notes out. update()
 * writes a note only over an older stored copy, judged by lastModifyTime. The injected BookDao is
 * consulted only when a note has no bookFrom of its own.
 */
package com.pelverix.db;

import commonutil.StringUtil;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.core.sdk.ui.adapter.ListItem;
import com.pelverix.model.Book;
import com.pelverix.model.BookNote;
import app.api.ApiClient;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.Where;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

@Singleton
public class PageInfoPositionRecordDao {

    @Inject
    DBHelper dbHelper;

    @Inject
    BookDao bkDao;

    Dao<BookNote, String> dao = null;

    /**
     * Uses the same reverse walk as the bookmark list: three notes at indices 0, 1, 2 come back as
     * 2, 1, 0, minus any with opState 2.
     */
    public List<BookNote> getPageInfoPositionRecordListByBookId(String bookId)
            throws Exception {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("bookId", bookId);
        List<BookNote> res = getDao().queryForFieldValues(params);
        if (res == null || res.size() == 0) {
            return res;
        }
        // newest first, skipping deleted ones (opState 2)
        List<BookNote> newRes = new ArrayList<BookNote>();
        int size = res.size() - 1;
        for (int i = size; i >= 0; i--) {
            BookNote t = res.get(i);
            if (t.getOpState() != 2) {
                newRes.add(t);
            }
        }
        return newRes;
    }

    /**
     * Returns every stored rid, marked notes included, as map keys with null values, for
     * membership tests only.
     */
    public Map<String, String> getAllRid() throws Exception {
        List<String[]> results = getDao().queryRaw(
                "select rid from _PageInfoPositionRecord").getResults();
        Map<String, String> returnMap = new HashMap<String, String>();
        if (results != null && results.size() > 0) {
            for (String[] ids : results) {
                returnMap.put(ids[0], null);
            }
        }
        return returnMap;
    }

    /**
     * Updates an existing note by rid with a hand-built statement whose SET list comes from the
     * map below. It returns the number of rows changed, which is 0 when the rid is unknown or the
     * stored copy is not older.
     */
    public int update(BookNote pi) throws Exception {
        StringBuilder sql = new StringBuilder(
                "update _PageInfoPositionRecord set ");
        Map<String, String> feilds = new HashMap<String, String>();
        feilds.put("originalText", pi.getOriginalText());
        feilds.put("remarksText", pi.getRemarksText());

        // Times of zero or less are left out of the SET list, so the stored createTime and
        // lastModifyTime survive when the note lacks them.
        if (pi.getCreateTime() > 0) {
            feilds.put("createTime", "" + pi.getCreateTime());
        }
        if (pi.getLastModifyTime() > 0) {
            feilds.put("lastModifyTime", "" + pi.getLastModifyTime());
        }
        feilds.put("lastSyncTime", "" + pi.getLastSyncTime());
        feilds.put("startShowableIndex", "" + pi.getStartShowableIndex());
        feilds.put("startIndexOfShowable", ""
                + pi.getStartIndexOfShowable());
        feilds.put("endShowableIndex", "" + pi.getEndShowableIndex());
        feilds.put("endIndexOfShowable", "" + pi.getEndIndexOfShowable());

        feilds.put("pageStartShowableIndex", ""
                + pi.getPageStartShowableIndex());
        feilds.put("pageStartIndexOfShowable", ""
                + pi.getPageStartIndexOfShowable());

        // HashMap order is unspecified, but each column name and its argument are appended in the
        // same pass, so placeholders and values stay aligned. Every column but the last is
        // followed by a comma, and the last by a space: keys a and b give "a=?,b=? ".
        Set<String> keySet = feilds.keySet();
        int size = keySet.size();
        int i = 0;
        List<String> args = new ArrayList<String>();
        for (String key : keySet) {
            sql.append(key);
            sql.append("=?");
            args.add(feilds.get(key));
            if (i == (size - 1)) {
                sql.append(" ");
            } else {
                sql.append(",");
            }
            i++;
        }
        // only overwrite records that are older than this one
        sql.append(" where rid = ? and lastModifyTime < ?");
        // The rid and time arguments come last, to match the two placeholders of the WHERE clause.
        // With a stored lastModifyTime of 100, a note at 150 overwrites it and a note at 100
        // changes nothing.
        args.add(pi.getRid());
        args.add("" + pi.getLastModifyTime());
        return getDao().updateRaw(sql.toString(),
                args.toArray(new String[args.size()]));
    }

    /**
     * Removes the row outright. Returns true only when a row with that id existed; errors are
     * printed and reported as false.
     */
    public boolean deleteById(String id) {
        int effect = 0;
        try {
            effect = getDao().deleteById(id);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return effect > 0;
    }

    /**
     * Soft delete: sets opState to 2 and lastModifyTime to now but keeps the row, so the list and
     * summary queries skip it from then on. Returns false when no row has that rid or the update
     * fails.
     */
    public boolean updateOpState(String rid) {
        int effect = 0;
        try {
            effect = getDao()
                    .updateRaw(
                            "update _PageInfoPositionRecord set opState=?,lastModifyTime=? where rid=?",
                            "2",
                            System.currentTimeMillis() + "", rid);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return effect <= 0 ? false : true;
    }

    /**
     * Applies the same soft delete to every note of the book. Returns true when at least one note
     * was marked.
     */
    public boolean updateOpStateOfBook(String bookId) {
        int effect = 0;
        try {
            effect = getDao()
                    .updateRaw(
                            "update _PageInfoPositionRecord set opState=?,lastModifyTime=? where bookId=?",
                            "2",
                            System.currentTimeMillis() + "", bookId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return effect <= 0 ? false : true;
    }

    /**
     * Hard-deletes all of the book's notes, marked or not. Unlike the soft-delete methods, it
     * throws failures instead of catching them.
     */
    public boolean deleteByBookId(String bookId) throws Exception {
        DeleteBuilder<BookNote, String> delB = getDao().deleteBuilder();
        Where<BookNote, String> where = delB.where();
        delB.setWhere(where.eq("bookId", bookId));
        int effect = delB.delete();
        return effect > 0;
    }

    /**
     * Returns true only when a row with the note's rid is stored. A null note, an empty rid or a
     * failed lookup all give false. Field values are not compared.
     */
    public boolean checkExists(BookNote pi) {
        if (pi == null||StringUtil.isEmpty(pi.getRid())) {
            return false;
        }
        String rid=pi.getRid();
        boolean ret = false;
        BookNote stored = null;
        try {
            stored = getDao().queryForId(rid);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (stored != null) {
            ret = true;
        }
        return ret;
    }

    /**
     * Groups non-deleted notes with bookFrom 0 by bookId and maps each bookId to a summary.
     * Columns are read by position: 0 bookId, 1 title, 2 author, 3 cover URL, 4 bookFrom, 5 note
     * count, 6 actionType, 7 opState, 8 lastModifyTime. Returns null, not an empty map, when no
     * row matches.
     */
    public Map<String,PageInfoSummary> getPageInfoPositionRecordAllBookId() throws Exception {
        List<String[]> re = getDao()
                .queryRaw("select bookId ,bookTitle,bookAuthor,bookCoverUrl,bookFrom,count(bookId)," +
                        "actionType,opState,lastModifyTime from _PageInfoPositionRecord where opState != 2 and bookFrom = 0 group by bookId")
                .getResults();
        if (re == null || re.size() == 0) {
            return null;
        }

        Map<String,PageInfoSummary> res = new HashMap<String, PageInfoSummary>();

        for (String[] bookId : re) {
            if(!bookId[7].equals("2")) { // 过滤掉删除的
                PageInfoSummary ps = new PageInfoSummary();
                ps.setBookId(bookId[0]);
                ps.setBookTitle(bookId[1]);
                ps.setBookAuthor(bookId[2]);
                ps.setBookCoverUrl(bookId[3]);
                ps.setBookFrom(bookId[4]);
                // The numbers are parsed in order inside one try, so a value that fails leaves
                // itself and every later field at its default. For example, a bad count leaves
                // noteCount, actionType, opState and lastModifyTime at 0.
                try {
                    ps.setNoteCount(Integer.parseInt(bookId[5]));
                    ps.setActionType(Integer.parseInt(bookId[6]));
                    ps.setOpState(Integer.valueOf(bookId[7]));
                    ps.setLastModifyTime(Long.parseLong(bookId[8]));
                } catch (Exception e) {
                }
                // Summaries without a title are dropped, so the map can be empty even when the
                // query returned rows.
                if (StringUtil.isEmpty(ps.getBookTitle()))
                    continue;
                res.put(bookId[0], ps);
            }
        }
        return res;
    }

    /**
     * Gives a note with no rid a random UUID so createOrUpdate always has a key; an existing rid
     * updates that row. Returns true when a row was created or updated; failures are printed and
     * give false.
     */
    public boolean saveOrUpdate(BookNote note){
        if(note==null){
            return false;
        }
        boolean ret=false;
        try{
            if(note.getRid()==null){
                note.setRid(UUID.randomUUID().toString());
            }

            Dao.CreateOrUpdateStatus status=getDao().createOrUpdate(note);
            if(status!=null){
                if( status.isCreated()|| status.isUpdated()){
                    ret=true;
                }
            }

        }catch (Exception e){
            e.printStackTrace();
        }

        return ret;
    }

    private Dao<BookNote, String> getDao() throws Exception {
        if (dao == null) {
            dao = dbHelper.getDao(BookNote.class);
        }
        return dao;
    }

    /**
     * Returns the notes whose bookFrom is "1". A note without bookFrom takes it from its book, and
     * is skipped when BookDao finds no book. opState is not checked here. For example, a note with
     * null bookFrom whose book has bookFrom 0 maps to "1" and is included.
     */
    public List<BookNote> getAllOnlinePageInfoRecord() throws Exception {
        List<BookNote> list = getDao().queryForAll();
        List<BookNote> returnList = new ArrayList<BookNote>();

        Book book;
        String fromString;
        for (BookNote pi : list) {
            fromString = pi.getBookFrom();
            if (fromString == null) {
                book = bkDao.getBook(pi.getBookId());
                if (book == null)
                    continue;
                fromString = getBookFromByBook(book);
            }
            if (!fromString.equals("1")) {
                continue;
            }
            returnList.add(pi);
        }

        return returnList;
    }

    /**
     * Maps the book's numeric bookFrom to the note's text form: 0 and 1 both give "1", and any
     * other value gives "0".
     */
    private String getBookFromByBook(Book book) {
        int bookFrom = book.getBookFrom();
        if (bookFrom == 1 || bookFrom == 0) {
            return "1";
        }
        return "0";
    }

    /**
     * List row for one book in the summary, filled by getPageInfoPositionRecordAllBookId.
     * showDivider starts as true and is never set by this DAO.
     */
    public static class PageInfoSummary implements ListItem,Serializable{

        private static final long serialVersionUID = 1L;

        private String bookId;
        private String bookTitle;
        private String bookAuthor;
        private String bookCoverUrl;
        private int noteCount;

        private  String bookFrom;
        private  int actionType;
        private  int opState;//操作状态 新增（0），删除（2）
        private long lastModifyTime;

        public String getBookId() {
            return bookId;
        }

        public void setBookId(String bookId) {
            this.bookId = bookId;
        }

        public String getBookTitle() {
            return bookTitle;
        }

        public void setBookTitle(String bookTitle) {
            this.bookTitle = bookTitle;
        }

        public String getBookAuthor() {
            return bookAuthor;
        }

        public void setBookAuthor(String bookAuthor) {
            this.bookAuthor = bookAuthor;
        }

        public int getNoteCount() {
            return noteCount;
        }

        public void setNoteCount(int noteCount) {
            this.noteCount = noteCount;
        }

        public String getBookCoverUrl() {
            return bookCoverUrl;
        }

        public void setBookCoverUrl(String bookCoverUrl) {
            this.bookCoverUrl = bookCoverUrl;
        }

        public String getBookFrom() {
            return bookFrom;
        }

        public void setBookFrom(String bookFrom) {
            this.bookFrom = bookFrom;
        }

        public int getActionType() {
            return actionType;
        }

        public void setActionType(int actionType) {
            this.actionType = actionType;
        }

        public int getOpState() {
            return opState;
        }

        public void setOpState(int opState) {
            this.opState = opState;
        }

        public long getLastModifyTime() {
            return lastModifyTime;
        }

        public void setLastModifyTime(long lastModifyTime) {
            this.lastModifyTime = lastModifyTime;
        }

        /**
         * Passes the stored cover URL through ApiClient.toGoodBooksUrl on every call.
         */
        public String getGenericBookCoverURL() {
            return ApiClient.toGoodBooksUrl(bookCoverUrl);
        }

        private boolean showDivider=true;

        public boolean isShowDivider() {
            return showDivider;
        }

        public void setShowDivider(boolean showDivider) {
            this.showDivider = showDivider;
        }

        public static long getSerialVersionUID() {
            return serialVersionUID;
        }
    }

}
