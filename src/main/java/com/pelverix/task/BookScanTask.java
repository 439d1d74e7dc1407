/*
 * Scans the default book directory for epub, txt and pdf files and their .yl variants, imports
 * each one the database does not yet hold, and returns the stored books of the chosen group. Each
 * file is imported from its sidecar JSON when one exists, otherwise from the file itself.
 * importBookFromJson and importBookFromFile are static and take the DAO as a parameter. Progress
 * messages go to the handler when showProgress is set, and each scan takes at least two seconds.
 */
package com.pelverix.task;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.pelverix.model.BookFileInfo;
import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.db.BookDao;
import com.pelverix.db.BookGroupDao;
import com.pelverix.model.Book;
import com.pelverix.model.BookGroup;
import com.pelverix.service.SettingService;
import com.pelverix.util.PathUtil;
import com.pelverix.util.old.FileNameUtil;
import commonutil.FileUtil2;
import commonutil.JsonUtil;

import java.io.File;
import java.io.FileFilter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Description: BookScanTask <br>
 */
public class BookScanTask extends BaseRoboAsyncTask {

    @Inject BookDao bookDao;

    @Inject BookGroupDao groupDao;

    /**
     * Guards writes to the static lastScanTime shared by all scan tasks.
     */
    private static final Object lock=new Object();

    private static long lastScanTime=0;

    Handler handler=null;

    boolean showProgress=false;

    private BookGroup group=null;


    private static void setLastScanTime(long lastScanTime) {
        synchronized (lock){
            BookScanTask.lastScanTime = lastScanTime;
        }
    }

    public boolean isShowProgress(){
        return this.showProgress;
    }

    /**
     * totalCount is the number of entries the filter accepted, including any that turn out to be
     * directories.
     */
    int progressCount=0;
    int totalCount=0;

    public BookScanTask(Context context,BookGroup group,Handler handler,boolean showProgress) {
        super(context);
        this.group=group;
        this.handler=handler;
        this.showProgress=showProgress;
    }

    //扫描书籍目录并导入其中的书籍
    public List<Book> scanBooks() throws Exception {
        long begin=System.currentTimeMillis();
        Map<String,BookGroup> groupMap=groupDao.getBookGroupMap();
        // Keyed by file name without suffix. Entries are removed as they match, so a second file
        // with the same base name (for example a.epub beside a.txt) is not treated as known.
        Map<String,BookDao.BookFileInfo> urlBookIdMap=bookDao.getBookUrlMapFromDB();
        String dir= PathUtil.getBookDefaultDir();
        // listFiles returns null when the directory is missing or unreadable, which is why the
        // null check below is needed.
        File[] files=new File(dir).listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                if(pathname==null){
                    return false;
                }
                String path=pathname.getName().toLowerCase();
                if(path.endsWith(".epub")
                        ||path.endsWith(".txt")
                        ||path.endsWith(".pdf")
                        ||path.endsWith(".ylepub")
                        ||path.endsWith(".yltxt")
                        ||path.endsWith(".ylpdf")){
                    return true;
                }
                return false;
            }
        });
        Map<String,String> fileBookIdMap=new HashMap<String,String>();
        if(files!=null&&files.length>0){
            totalCount=files.length;
            for (File f : files) {
                if(f.isFile()){
                    String realName=FileUtil2.getFileName(f);
                    String fileNameWithoutSuffix=FileUtil2.getFileNameNoSuffix(f);
                    if(urlBookIdMap.containsKey(fileNameWithoutSuffix)){
                        String bookId=urlBookIdMap.get(fileNameWithoutSuffix).getBookId();
                        fileBookIdMap.put(bookId,null);
                        urlBookIdMap.remove(fileNameWithoutSuffix);
                        notifyProgress();
                        continue;
                    }
                    // Files that ReadBookTask reports as cached under this name are skipped
                    // silently and do not advance the progress count.
                    boolean isCached=ReadBookTask.isCachedById(fileNameWithoutSuffix);
                    if(isCached){
                        continue;
                    }
                    try {
                        // ".ylepub" does not end with ".epub" (likewise for txt and pdf), so these
                        // checks and the plain ones below never overlap.
                        if(realName.toLowerCase().endsWith(".ylepub")
                                ||realName.toLowerCase().endsWith(".yltxt")
                                ||realName.toLowerCase().endsWith(".ylpdf")){
                            String jsonPath=FileNameUtil.getInfoPath(f.getAbsolutePath());
                            boolean fileExist=jsonPath!=null&& FileUtil2.fileExist(jsonPath);
                            // For these files, a broken sidecar JSON falls back to importing from
                            // the file itself, so the book is still added.
                            if(fileExist){
                                try{
                                    importBookFromJson(jsonPath,bookDao,groupMap);
                                }catch (Exception ex){
                                    ex.printStackTrace();
                                    importBookFromFile(f,realName,bookDao);
                                }
                            }else{
                                importBookFromFile(f,realName,bookDao);
                            }
                            notifyProgress();
                        }else if(realName.toLowerCase().endsWith(".epub")
                                ||realName.toLowerCase().endsWith(".txt")
                                ||realName.toLowerCase().endsWith(".pdf")){
                            String jsonPath=FileNameUtil.getInfoPath(f.getAbsolutePath());
                            boolean fileExist=jsonPath!=null&& FileUtil2.fileExist(jsonPath);

                            // Unlike the branch above, a JSON import failure here is not retried
                            // from the file. It reaches the outer catch, which prints it and moves
                            // on to the next file.
                            if(fileExist){
                                importBookFromJson(jsonPath,bookDao,groupMap);
                            }else{
                                Book book=BookImportHelper.createBookFromFile(f);
                                book.setBookFormat(book.getBookTypeByBookURL(realName).name());
                                // The stored URL is the lower-cased absolute path, while
                                // importBookFromFile keeps the path's original case.
                                book.setBookURL(f.getAbsolutePath().toLowerCase());
                                book.setGroupId(0);
                                bookDao.saveBook(book);
                            }
                            notifyProgress();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        setLastScanTime(bookDao.getBookCount());

        //确保总耗时不少于两秒钟
        long end=System.currentTimeMillis();
        long spend=end-begin;
        if(spend<2000){
            // For example, 1500 ms of work sleeps max(1000, 500) = 1000 ms and ends at 2500 ms.
            // 300 ms of work sleeps 1700 ms.
            Thread.sleep(Math.max(1000,2000-spend));
        }

        return bookDao.getBookList(group.getGroupId(),groupDao.getAllBookGroupIdMap());
    }

    /**
     * Sends a message on every second counted file. With 10 files, the fourth call sends "40%".
     * Nothing is sent when progress is off or no files were found.
     */
    private void notifyProgress(){

        if(!isShowProgress()){
            return;
        }
        if(totalCount==0){
            return;
        }
        progressCount++;
        if(progressCount%2!=0){
            return;
        }

        Message m=Message.obtain();
        m.what= SettingService.WHAT_P;
        m.arg1=0;
        m.obj="扫描进度"+ Math.round(progressCount*100f/totalCount)+"%(总共"+totalCount+"本书)，"+"已扫描"+progressCount+"本";
        handler.sendMessage(m);
    }

    @Override
    public Object run() throws Exception {
        return scanBooks();
    }

    /**
     * Parses a Book from its sidecar JSON and saves it. A null parse result throws, which lets
     * callers fall back or skip the file.
     */
    public static void importBookFromJson(String jsonFilePath, BookDao bookDao, Map<String, BookGroup> groupMap)throws Exception{
        String jsonStr = FileUtil2.getFileForText(jsonFilePath);
        Book book = JsonUtil.getGson().fromJson(jsonStr, Book.class);
        if (book != null) {
            String coverPath = PathUtil.getCoverPath(book);
            // Takes the locally resolved cover only if that file exists. Otherwise the cover URL
            // from the JSON is kept.
            if (coverPath != null && FileUtil2.fileExist(coverPath)) {
                book.setBookCoverURL(coverPath);
            }
            String groupId = String.valueOf(book.getGroupId());

            //Book保存时,检查此书对应的Group是否存在,不存在则groupId=0
            if (book.getGroupId() != 0 && (groupMap == null || !groupMap.containsKey(groupId))) {
                book.setGroupId(0);
            }
            bookDao.saveBook(book);
        } else {
            throw new Exception("Invalid jsonStr");
        }
    }

    /**
     * Builds a Book from the file alone: gathers its cover into the shared cover directory, reads
     * metadata with BookFileInfo, and saves the book in group 0.
     */
    public static void importBookFromFile(File file,String realName,BookDao bookDao)throws Exception{
        String sharedCover=PathUtil.coverPath+realName+".pngx";
        File sharedCoverFile=new File(sharedCover);
        // Cover candidates are tried in order: FileNameUtil's path for the file, then the ".png"
        // name in the shared directory, then FileNameUtil's path for the absolute path. The first
        // existing one is moved to the shared ".pngx" path.
        if(!sharedCoverFile.exists()) {
            //封面不在统一路径时,从其他位置查找并移动到统一路径
            String _coverPath = FileNameUtil.getCoverPath(file.getPath());
            if(_coverPath!=null){
                sharedCoverFile=new File(_coverPath);
            }
            if(!sharedCoverFile.exists()){
                sharedCoverFile=new File(PathUtil.coverPath + realName + ".png");
            }

            if(!sharedCoverFile.exists()) {
                String myCoverPath=FileNameUtil.getCoverPath(file.getAbsolutePath());
                if(myCoverPath!=null){
                    sharedCoverFile=new File(myCoverPath);
                }
            }
            if(sharedCoverFile.exists()){
                // The move is skipped when the found file already is the shared path, compared
                // case-insensitively with spaces removed. If the rename fails, coverFile below
                // does not exist and the BookFileInfo cover is used instead.
                if(!sharedCover.trim().toLowerCase().replace(" ","").equalsIgnoreCase(sharedCoverFile.getAbsolutePath().trim().toLowerCase().replace(" ",""))){
                    sharedCoverFile.renameTo(new File(sharedCover));
                }
            }
        }
        File coverFile=new File(sharedCover);
        Book book = new Book();
        book.setBookURL(file.getAbsolutePath());
        Book.BookType _t = book.getBookTypeByBookURL(realName);
        book.setBookFormat(_t.name());
        book.setBookSize((int)file.length());
        book.setBookFrom(0);
        BookFileInfo bookFileInfo=new BookFileInfo();
        bookFileInfo.getFromSDCard(file.getAbsolutePath());
        // BookFileInfo metadata is used only when it yields a book id. Otherwise the id comes from
        // FileNameUtil.toLowerMd5 of the lower-cased absolute path, so the same path always gives
        // the same id, and the title is the file name.
        if(!TextUtils.isEmpty(bookFileInfo.getBookID())){
            book.setBookID(bookFileInfo.getBookID());
            book.setBookTitle(bookFileInfo.getBookTitle());
            book.setBookAuthor(bookFileInfo.getBookAuthor());
            book.setBookAverageRating(bookFileInfo.getBookAverageRating());
        }else {
            book.setBookID(FileNameUtil.toLowerMd5(file.getAbsolutePath().toLowerCase()));
            book.setBookTitle(realName);
            book.setBookAuthor("匿名");
        }
        if(coverFile.exists()){
            book.setBookCoverURL(coverFile.getAbsolutePath());
        }else {
            book.setBookCoverURL(bookFileInfo.getBookCoverURL());
        }
        book.setGroupId(0);
        bookDao.saveBook(book);
    }
}
