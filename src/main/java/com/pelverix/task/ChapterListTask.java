/*
 * Builds the chapter list for one Book, choosing the source by book type. EBK2 and UMD files are
 * parsed from the local book file. ONLINE books take their chapter infos from the server or
 * through DownloadOnlineFreeBookTask, and any other type is split by file format (txt or epub).
 * The class also keeps a static, process-wide reading-progress cache for one book at a time.
 * loadRecord fills it from a JSON file, getProgress reads it, and flushRecord writes it on a
 * background thread and then drops it.
 */
package com.pelverix.task;

import android.content.Context;

import com.google.gson.reflect.TypeToken;
import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.db.BookDao;
import com.pelverix.model.Book;
import com.pelverix.model.BookChapter;
import com.pelverix.model.EbkBook;
import com.pelverix.model.ReadingRecord;
import com.pelverix.task.online.DownloadOnlineFreeBookTask;
import com.pelverix.util.EpubBookParser;
import com.pelverix.util.PathUtil;

import com.core.sdk.core.Logger;

import app.api.BookApi;
import app.reader.TxtChapterLoader;
import app.umd.Chapter;
import app.umd.UmdBook;
import app.umd.UmdParser;

import commonutil.FileUtil;
import commonutil.FileUtil2;
import commonutil.JsonUtil;
import commonutil.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ChapterListTask extends BaseRoboAsyncTask {


    @Override
    public Object run() throws Exception {
        return loadChapters();
    }

    /**
     * Must be non-null for loadChapters, which reads its type at once. isPrimary and getBookId
     * accept null.
     */
    private Book book = null;

    @Inject
    BookDao bookDao;

    @Inject
    BookApi bookApi;

    /**
     * Only the ONLINE branch reads this: true fetches chapters from the server and persists them,
     * false goes through the local path.
     */
    private boolean syncWithServer=false;

    public ChapterListTask(Context context, Book book,boolean syncWithServer)
    {
        super(context);
        this.book=book;
        this.syncWithServer=syncWithServer;
    }


    /**
     * Set only by the ONLINE branch, so it stays null for the other types. It wraps the list after
     * toNewChapterInfoList conversion, while loadChapters returns wrappers of the unconverted
     * list.
     */
    List<com.pelverix.core.BookChapter> chapterItems;


    public ArrayList<com.pelverix.core.BookChapter> loadChapters() throws Exception
    {
        if(book.getBookType()== Book.BookType.EBK2)
        {
            EbkBook f=EbkBook.loadFile(new File(PathUtil.getBookFilePath(book)),null);
            List<EbkBook.EbkChapter> chapterList=f.getChapterList();

            ArrayList<com.pelverix.core.BookChapter> arr=new ArrayList<>();
            for(EbkBook.EbkChapter ebkChapter:chapterList)
            {
                com.pelverix.core.BookChapter bookChapterItem=new com.pelverix.core.BookChapter();
                bookChapterItem.setBookTitle(ebkChapter.getChapterName());
                bookChapterItem.setStartIndex(ebkChapter.getOffset());
                // The parser's chapter length goes into the end index, not an end offset. The UMD
                // branch below does the same.
                bookChapterItem.setEndIndex(ebkChapter.getLength());
                bookChapterItem.setBookId(book.getBookID());
                arr.add(bookChapterItem);
            }

            return arr;

        }else if(book.getBookType()== Book.BookType.UMD){

            UmdBook umdBook=new UmdParser().parse(new File(PathUtil.getBookFilePath(book)));

            ArrayList<com.pelverix.core.BookChapter> arr=new ArrayList<>();

            for(Chapter c:umdBook.getTextInfo().chapters)
            {
                com.pelverix.core.BookChapter ci=new com.pelverix.core.BookChapter();
                ci.setBookId(book.getBookID());
                ci.setBookTitle(c.title);
                ci.setStartIndex(c.offset);
                ci.setEndIndex(c.length);
                arr.add(ci);
            }

            return arr;
        }

        if(book.getBookType()== Book.BookType.ONLINE) {
            String bookId=book.getBookID();
            List<BookChapter> cs;
            if(syncWithServer){
                // A non-empty server list is saved as JSON to the chapter-info path. The book then
                // records the last chapter's order and the current time in milliseconds as a
                // string, is merged with any stored copy and is saved. Any failure in that block
                // is printed and swallowed, so the fetched list is still returned.
                cs=bookApi.getChapterInfos(bookId);
                if(cs!=null&&cs.size()>0){
                    try{
                        FileUtil2.saveFileForText(PathUtil.getChapterInfoListPath(bookId),JsonUtil.getGson().toJson(cs));
                        BookChapter last=cs.get(cs.size()-1);
                        book.setLastUpdateChapterOrder(last.getOrder());
                        book.setLastUpdateTimeForOnLine(String.valueOf(System.currentTimeMillis()));
                        Book dbBook=bookDao.getBook(book.getBookID());
                        // When the book is not yet in the database, it is saved without merging
                        // and its primary category is left as it is.
                        if(dbBook!=null){
                            LoadBookTask.mergeBookInfo(book,dbBook);
                            //沿用数据库中已有的主分类标记
                            String primCate=StringUtil.replaceTrim_R_N(dbBook.getPrimaryCategory());
                            // The trimmed stored value is collapsed to a flag: empty or "0" gives
                            // "0", anything else gives "1". So "0" stays "0" and "3" becomes "1".
                            boolean setPrim=StringUtil.isEmpty(primCate)||"0".equals(primCate)?false:true;
                            book.setPrimaryCategory(setPrim?"1":"0");
                        }
                        bookDao.saveBook(book);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }else{
                cs=DownloadOnlineFreeBookTask.getAndSaveChapterInfoList(bookId,false);
            }
            // Null from either source becomes an empty list, so the ONLINE branch never returns
            // null.
            if(cs==null){
                cs=new ArrayList<>();
            }
            List<BookChapter> list=DownloadOnlineFreeBookTask.toNewChapterInfoList(cs);
            chapterItems=new ArrayList<>();
            for(BookChapter item:list){
                com.pelverix.core.BookChapter ci=new com.pelverix.core.BookChapter();
                ci.setBookId(book.getBookID());
                ci.setBook(item);
                chapterItems.add(ci);
            }

            ArrayList<com.pelverix.core.BookChapter> arr=new ArrayList<>();
            for(BookChapter item:cs){
                com.pelverix.core.BookChapter ci=new com.pelverix.core.BookChapter();
                ci.setBookId(book.getBookID());
                ci.setBook(item);
                arr.add(ci);
            }
            // Loads this book's reading progress into the static cache, so getProgress works for
            // the list just returned.
            ChapterListTask.loadRecord(bookId);

            return arr;
        }
        // Types other than EBK2, UMD and ONLINE end up here, and the result may be null.
        return loadByFormat(book);
    }

    private ArrayList<com.pelverix.core.BookChapter> loadByFormat(Book targetBook) throws Exception
    {
        // Matching is a lowercase substring test with txt checked first, so "TXT" matches. A
        // format containing neither txt nor epub gives null.
        String format= StringUtil.toLowerCase(targetBook.getBookFormat());
        if(format.contains("txt"))
        {
            return TxtChapterLoader.splitFileIntoChapters(PathUtil.getBookFilePath(targetBook), targetBook.getBookID());
        }else if(format.contains("epub"))
        {
            EpubBookParser ep=new EpubBookParser(targetBook);
            return ep.getChapters();
        }
        return null;
    }

    public List<com.pelverix.core.BookChapter> getChapters(){
        return chapterItems;
    }

    /**
     * Static and shared by every instance. It holds the progress of at most one book, identified
     * by its bookId.
     */
    private static ReadingRecord recordCache;

    /**
     * Reloads from disk only when the cache is empty or holds a different book (compared without
     * regard to case). For the same book, in-memory progress that has not been saved is kept.
     * bookId must be non-null.
     */
    public static void loadRecord(String bookId){

        if(recordCache==null
                ||!bookId.equalsIgnoreCase(recordCache.getBookId())){
            recordCache=new ReadingRecord();
            Map<String,Integer> a=readRecordMap(bookId);
            // A missing, unreadable or empty record file leaves the new record's map at whatever
            // ReadingRecord starts with.
            if(a!=null&&a.size()>0){
                recordCache.setRecordMap(a);
            }
            recordCache.setBookId(bookId);
        }

    }

    public static void clearRecord(){

        if(recordCache==null)
        {
            return;
        }

        recordCache=null;
    }

    /**
     * Returns 0 when no record is loaded or the lookup throws. Values above 100 are capped, so 130
     * reads as 100. Values below 0 pass through unchanged.
     */
    public static int getProgress(String chapterId){
        if(recordCache==null){
            return 0;
        }
        int a=0;
        try{
            int b=recordCache.getProgress(chapterId);
            a=Math.min(b,100);
        }catch (Exception e){
            e.printStackTrace();
        }
        return a;
    }

    /**
     * A missing record, empty bookId, or null or empty map just clears the cache. Otherwise a save
     * thread starts with the current map and id before the cache is cleared. The thread keeps its
     * own references, so clearing the cache does not affect the write.
     */
    public static void flushRecord(){
        if(recordCache==null||StringUtil.isEmpty(recordCache.getBookId())||recordCache.getRecordMap()==null||recordCache.getRecordMap().size()==0){
            clearRecord();
            return;
        }
        RecordSaveThread t=new RecordSaveThread(recordCache.getRecordMap(),recordCache.getBookId());
        t.start();
        clearRecord();
    }

    /**
     * Writes the progress map as JSON to the book's read-record path. Any failure is ignored
     * without logging.
     */
    private static class RecordSaveThread extends Thread{
        Map<String,Integer> recordMap=null;
        String bookId;

        public RecordSaveThread(Map<String,Integer> recordMap,String bookId){
            this.recordMap=recordMap;
            this.bookId=bookId;
        }

        @Override
        public void run() {
            if(recordMap==null||recordMap.size()==0){
                return;
            }
            try{
                FileUtil2.saveFileForText(PathUtil.getChapterReadRecordPath(bookId),JsonUtil.getGson().toJson(recordMap));
                Logger.d("SaveThread","阅读进度保存成功,bookId="+bookId);
            }catch (Exception e){

            }
        }
    }

    /**
     * Reads the stored copy of the book. The answer is true only when its primary category is
     * exactly "1", and false when there is no book, the DAO throws, or no row exists.
     */
    public boolean isPrimary(){
        boolean s=false;
        if(book!=null){
            Book b=null;
            try{
                b=bookDao.getBook(book.getBookID());
            }catch (Exception e){
                e.printStackTrace();
            }
            s=b!=null&&"1".equals(b.getPrimaryCategory());
        }
        return s;
    }

    /**
     * Returns an empty string when the task has no book.
     */
    public String getBookId(){
        return book!=null?book.getBookID():"";
    }

    /**
     * Returns null when the file cannot be read, its text is empty, or the JSON does not parse as
     * a string-to-integer map. Each of these failures is printed, not thrown.
     */
    private static Map<String,Integer> readRecordMap(String bookId){
        String fi=PathUtil.getChapterReadRecordPath(bookId);
        String ser=null;
        try{
            ser=FileUtil.getTextByFilePath(fi);
        }catch (Exception e){
            e.printStackTrace();
        }
        Map<String,Integer> b=null;
        if(StringUtil.isNotEmpty(ser)){
            try{
                b=JsonUtil.getGson().fromJson(ser,new TypeToken<Map<String,Integer>>(){}.getType());
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        return b;
    }

    public boolean isFromServer(){
        return syncWithServer;
    }

}
