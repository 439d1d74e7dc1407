/*
 * Downloads a book as a background Task. enqueueDownload packs a cloned Book under the "data"
 * parameter, and doInBackground runs downloadBook. downloadBook fetches and decodes the book key
 * with retries, resolves the request URL and writes a JSON info file. It then streams the file to
 * a "_bak" temporary path, resuming with an HTTP Range header, and moves it into place. TXT books
 * are then decrypted, the book is handed to SettingService for saving, and progress and log lines
 * go out through setProgress along the way. The lastSavePath field set by downloadBook must exist
 * before downloadWithResume and unzipBook run.
 */
package com.pelverix.task;

import android.text.TextUtils;

import com.core.sdk.core.Logger;
import com.core.sdk.core.MessageSender;
import com.core.sdk.task.Task;
import com.core.sdk.task.TaskBase;
import com.core.sdk.task.TaskRequest;
import com.core.sdk.task.TaskService;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.base.SupperApplication;
import com.pelverix.model.Book;
import com.pelverix.model.BookInfo3;
import com.pelverix.model.VipMembership;
import com.pelverix.service.SettingService;
import com.pelverix.util.AppPreferences;
import com.pelverix.util.old.BookKeyUtil;
import com.pelverix.util.PathUtil;
import com.pelverix.util.old.FileNameUtil;
import com.pelverix.util.old.CreatContent;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.concurrent.CancellationException;

import app.api.ApiClient;
import app.api.BookApi;
import commonutil.DateUtil2;
import commonutil.ErrorUtils;
import commonutil.FileUtil2;
import commonutil.Http;
import commonutil.HttpUtil;
import commonutil.JsonUtil;
import commonutil.NetworkUtil;
import commonutil.StringUtil;
import app.exception.ApiErrorCode;
import app.exception.SessionException;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class BookDownloadTask extends Task {

    private static final String TAG = BookDownloadTask.class.getSimpleName();

    /**
     * Final location of the downloaded file, set by downloadBook; downloadWithResume reads it as
     * the move target and unzipBook as the TXT decryption source.
     */
    private String lastSavePath = null;

    /**
     * The Book taken from the task parameters, kept in a field so the transfer code can put its ID
     * into error messages.
     */
    Book book = null;

    /**
     * Last whole percentage passed to setProgress by updateProgress; publishLog does not change
     * it.
     */
    int lastProgress = 0;

    @Override
    protected Object doInBackground() throws Exception {
        return downloadBook();
    }

    /**
     * Turns a relative book path into an absolute CDN URL by prefixing the fixed base, adding a
     * slash only when the path lacks one; URLs already starting with http: or https: in any case
     * come back trimmed but otherwise unchanged. For example "books/a.txt" and "/books/a.txt" both
     * become the base followed by "/books/a.txt", and null or blank input gives an empty string.
     */
    private static String buildBookUrl(String bookUrl) {
        String headerAdd = "https://cdn.example/GoodBooks";
        if (bookUrl == null||bookUrl.trim().length()==0)
            return "";
        bookUrl = bookUrl.trim();
        if (!(StringUtil.toLowerCase(bookUrl).startsWith("http:") || StringUtil.toLowerCase(bookUrl).startsWith("https:"))) {
            if (bookUrl.startsWith("/")) {
                bookUrl = headerAdd + bookUrl.trim();
            } else {
                bookUrl = headerAdd + "/" + bookUrl.trim();
            }
        }
        return bookUrl;

    }

    /**
     * Runs the pipeline in a fixed order, since the decoded key, the format and lastSavePath are
     * all set on shared state before the file is fetched and processed. Failures propagate as
     * exceptions after being logged, and a cancelled transfer surfaces as CancellationException.
     */
    protected Book downloadBook() throws Exception {
        // The "data" key matches what enqueueDownload stores; any other type in that slot makes
        // the cast fail.
        book = (Book) getParams().get("data");
        book.setBookFrom(1);
        String bookUrl = book.getBookURL();
        publishLog("key下载开始");
        String bookKey = null;
        try {
            bookKey = fetchDownloadKey(book);
        } catch (Exception e) {
            publishLog("key下载失败,errMsg="+ ErrorUtils.getStackTrace(e));
            throw e;
        }
        if (StringUtil.isEmpty(bookKey)) {
            publishLog("key为空");
            throw new Exception("key为空");
        }
        // The server key is decoded once and the same value is stored in all three key fields of
        // the book.
        bookKey = BookKeyUtil.decodeKey(bookKey);
        book.setBookKey2(bookKey);
        book.setBk3(bookKey);
        book.setNbk(bookKey);
        publishLog("key下载完毕");
        // A CDN setting of exactly 1 selects buildBookUrl; any other value routes the relative URL
        // through ApiClient instead.
        boolean openedCdn=AppPreferences.getUmengConfig().getCdnOpened()==1?true:false;
        String requestUrl = openedCdn?buildBookUrl(bookUrl):ApiClient.toGoodBooksUrl(bookUrl);
        Logger.i(TAG, "(2)requestUrl=" + requestUrl);
        // The file name comes from the original bookUrl, not from requestUrl, so the local name is
        // the same whichever host serves the file.
        String fileName = StringUtil.getFileName(bookUrl);
        if (TextUtils.isEmpty(fileName) || fileName.equalsIgnoreCase("null")) {
            throw new IllegalArgumentException("bookUrl:[" + bookUrl + "] invalid");
        }
        String fileSuffix = FileUtil2.getFileSuffix(fileName);
        // Matching uses contains after lower-casing and removing spaces, so a suffix such as "TXT
        // " still maps to TXT; an unrecognised suffix leaves the existing format untouched.
        if (fileSuffix != null) {
            fileSuffix = StringUtil.toLowerCase(fileSuffix.toLowerCase().trim().replace(" ", ""));
            if (fileSuffix.contains("txt")) {
                book.setBookFormat(Book.BookType.TXT.name());
            } else if (fileSuffix.contains("epub")) {
                book.setBookFormat(Book.BookType.EPUB.name());
            } else if (fileSuffix.contains("pdf")) {
                book.setBookFormat(Book.BookType.PDF.name());
            }
        }

        //构建下载路径
        String newDirPath = PathUtil.getBookDefaultDir();
        FileUtil2.mkDir(newDirPath);
        this.lastSavePath = newDirPath + fileName;
        Logger.i(TAG, "(3)lastSavePath=" + lastSavePath);
        // Data is streamed here and only moved to lastSavePath once complete, so an interrupted
        // download leaves a partial _bak file that the next attempt resumes from.
        String tempSavePath = lastSavePath + "_bak";

        Logger.i(TAG, "(4)tempSavePath=" + tempSavePath);
        book.setDownloadTime(System.currentTimeMillis());
        book.setDownloadStatus(1);
        String bookDesc=book.getBookDesc();
        // The description is blanked while the book is serialised to the info file, then restored
        // in finally so the returned book keeps it; errors writing the info file are ignored and
        // do not stop the download.
        try {
            book.setBookDesc("");
            String bookJson= JsonUtil.getGson().toJson(book);
            FileUtil2.saveFileForText(FileNameUtil.getInfoPath(bookUrl),bookJson);
        }catch (Exception e){
        }finally {
            book.setBookDesc(bookDesc);
        }
        //联网执行下载逻辑
        downloadFile(requestUrl, null, bookUrl, tempSavePath);
        Logger.i(TAG, "(8)downloadFinished=true");

        publishLog("开始解压");
        //下载完毕,开始解压
        String unzipPath = unzipBook(book);
        Logger.i(TAG, "(9)unzip finished,unzipPath=" + unzipPath);
        //书籍信息处理
        publishLog("保存至数据库");
        book.setPrimaryCategory("1");
        // The book is saved by sending an event through the task's sender, only after the file has
        // been fetched and decrypted.
        SettingService.sendBookSaveEvent(book, getSender());
        Logger.i(TAG, "(10)书籍目录信息处理成功..");
        VipMembership vm = AppPreferences.getVipInfo();
        // The finish record is sent only for VIP books when stored membership info shows a
        // positive free time.
        if (book.isVip() && vm != null && vm.getVipFreeTime() > 0) {
            new BookApi().recordVipUserLog(book.getBookID(), vm.getUserID(), "Finish", null);
        }
        return book;
    }

    /**
     * Tries requestKey once; a non-blank key is returned at once and a SessionException is
     * rethrown without retrying. Otherwise up to five more attempts follow: the loop stops at the
     * first call that does not throw, even if it returns null or blank, and a SessionException
     * ends it early. If the last attempt threw, finally rethrows that exception, so at most six
     * calls are made.
     */
    public static String fetchDownloadKey(Book book) throws Exception {
        String bookKey = null;
        Exception exception=null;
        try {
            bookKey = requestKey(book);
        } catch (Exception e) {
            exception=e;
            e.printStackTrace();
        }
        if (exception == null && bookKey != null && bookKey.trim().length() > 0) {
            return bookKey;
        }
        if (exception instanceof SessionException) {
            throw exception;
        }
        exception=null;
        int totalRetry=5,currentRetry=0;
        try {
            do {
                try {
                    bookKey = requestKey(book);
                    exception=null;
                    break;
                } catch (Exception e) {
                    e.printStackTrace();
                    exception=e;
                    currentRetry++;
                    // A session error is not retried, so the counter is pushed to the limit to
                    // leave the loop.
                    if(exception instanceof SessionException){
                        currentRetry=totalRetry;
                    }
                }
            }
            while (currentRetry < totalRetry);
        } catch (Throwable e) {
            throw e;
        } finally {
            if (exception != null) {
                throw exception;
            }
        }
        return bookKey;
    }


    /**
     * Cancellations are not reported; any other failure sends an analytics event carrying the
     * network state, the full stack trace and the request URL, and echoes the same details to the
     * task log.
     */
    private void reportDownloadError(Exception e, String reqUrl) {
        if (isCancellation(e)) {
            return;
        }
        boolean isNetWorkAvali = NetworkUtil.isAvailable(SupperApplication.getInstance());
        String errMsg = ErrorUtils.getStackTrace(e);
        HashMap<String, String> values = new HashMap<String, String>();
        values.put("err_msg", "network:" + isNetWorkAvali + "," + errMsg);
        values.put("req_url", reqUrl);
        MobclickAgent.onEventValue(SupperApplication.getInstance(), "001_CDN_ERROR", values, 1);
        publishLog("书籍下载失败,time=" + currentTimeText() + ",url=" + reqUrl + ",errMsg=" + errMsg);
    }

    /**
     * Sends only an analytics event with the short error message and network state; being static,
     * it cannot publish to the task log.
     */
    private static void reportKeyError(Exception e) {
        boolean isNetWorkAvali = NetworkUtil.isAvailable(SupperApplication.getInstance());
        String errMsg = ErrorUtils.getErrorMessage(e);
        HashMap<String, String> values = new HashMap<String, String>();
        values.put("err_msg", "network:" + isNetWorkAvali + "," + errMsg);
        MobclickAgent.onEventValue(SupperApplication.getInstance(), ApiErrorCode.ERR_BY_BOOK_DOWNLOAD_FOR_KEY.name(), values, 1);
    }

    /**
     * A single key request; every failure is reported and rethrown unchanged, so each retry in
     * fetchDownloadKey produces its own report.
     */
    public static String requestKey(Book book) throws Exception {
        try {
            BookApi bookService = new BookApi();
            return bookService.getBookDownloadKey(book);
        } catch (Exception e) {
            reportKeyError(e);
            throw e;
        }
    }

    /**
     * Nothing is unpacked here: the book directory is created, TXT books are decrypted from
     * lastSavePath, the other listed formats are left as they are, and any other type stops the
     * download with a RuntimeException. Returns the book directory.
     */
    private String unzipBook(Book book) throws Exception {
        String unzipPath = PathUtil.getBookDir(book);
        ensureDirectory(unzipPath);
        if (book.getBookType() == Book.BookType.TXT) {
            createTxtFile(lastSavePath, book);
        } else if (book.getBookType() == Book.BookType.PDFV2
                || book.getBookType() == Book.BookType.EPUB
                || book.getBookType() == Book.BookType.EBK2
                || book.getBookType() == Book.BookType.UMD) {
            Logger.d(TAG, "BookType=" + "PDFV2,nothing to do");
        } else {
            throw new RuntimeException("未受支持的书籍格式-1,bookType=" + book.getBookType());
        }
        return unzipPath;
    }


    public static void createTxtFile(String zipContentPath, Book book) throws Exception {
        // The path of the produced text file is only logged.
        String newtxtPath = CreatContent.decryptBook(zipContentPath, book);
        Logger.i(TAG, "newTempTxtPath=" + newtxtPath);
    }

    /**
     * Creates the directory and any parents; an IOException is rewrapped as a plain Exception
     * whose message names the directory.
     */
    public static void ensureDirectory(String dirPath) throws Exception {
        try {
            org.zeroturnaround.zip.commons.FileUtils.forceMkdir(new File(dirPath));
        } catch (IOException ioEx) {
            String errMsg = "解压目录" + dirPath + "创建失败!," + "ErrMsg=" + BaseRoboAsyncTask.getErrorMessage(ioEx);
            throw new Exception(errMsg);
        }
    }

    private static boolean isCancellation(Exception e) {
        if (e instanceof CancellationException) {
            return true;
        }
        return false;
    }

    /**
     * Wraps downloadWithResume so each failed transfer is reported with the request URL before
     * being rethrown to downloadBook.
     */
    private void downloadFile(final String reqUrl, LinkedHashMap<String, String> customHeaders, String bookUrl, String tempFilePath) throws Exception {
        try {
            downloadWithResume(reqUrl, customHeaders, tempFilePath);
        } catch (Exception e) {
            e.printStackTrace();
            reportDownloadError(e, reqUrl);
            throw e;
        }
    }

    /**
     * Fetches requestURL into the temporary file passed as lastSavePath, resuming from bytes
     * already on disk. This parameter shadows the field, which holds the final path. Returns true
     * only on success; every other outcome throws.
     */
    private boolean downloadWithResume(String requestURL, LinkedHashMap<String, String> customHeader, String lastSavePath)
            throws Exception {
        Response response=null;
        FileOutputStream fos = null;
        ResponseBody body=null;
        InputStream is = null;
        try {
            HashMap<String, String> requestHeaders = new HashMap<String, String>();
            requestHeaders.put("User-Agent", "Reader by ExampleSoft");
            long lastFileSize = 0;
            // The size of an existing temporary file becomes the resume point; 1000 bytes already
            // saved sends Range: bytes=1000-.
            int lfz = Long.valueOf(FileUtil2.getFileSize(lastSavePath)).intValue();
            if (lfz > 0) {
                publishLog("断点续传,Range=" + lfz);
                requestHeaders.put("Range", "bytes=" + lfz + "-");
            }
            publishLog("书籍下载请求开始,time=" + currentTimeText() + ",url=" + requestURL);
            Request request = Http.buildRequest(requestURL, HttpUtil.HttpMethod.GET, customHeader, requestHeaders);
            response = Http.execute(request, null);
            if (response == null) {
                throw new Exception("http response is null");
            }
            int responseCode = response.code();
            // With 200 the whole file follows, so partial data is discarded and writing starts
            // fresh. With 206 only the requested remainder follows, so the stream appends and the
            // offset is kept. A 416 or any other code deletes the temporary file and leads to the
            // exception below, so the next attempt starts from zero.
            if (responseCode == 200) {
                FileUtil2.delete(lastSavePath);
                fos = new FileOutputStream(lastSavePath);
            } else if (responseCode == 206) {
                lastFileSize = lfz;
                fos = new FileOutputStream(lastSavePath, true);
            } else if (responseCode == 416) {
                FileUtil2.delete(lastSavePath);
                fos = null;
                lastFileSize = 0;
            } else {
                FileUtil2.delete(lastSavePath);
                fos = null;
                lastFileSize = 0;
            }
            publishLog("书籍下载请求成功,time=" + currentTimeText() + ",code=" + responseCode);
            if (fos == null) {
                response.close();
                throw new Exception("saveDataToFile() fos is null,responseCode=" + responseCode + ",requestUrl=" + request.url().toString());
            }
            // Guards the final path the file will be moved to; downloadBook must set it before
            // this runs.
            if (StringUtil.isEmpty(this.lastSavePath)) {
                throw new IllegalArgumentException("lastSavePath is empty");
            }
            body = response.body();
            if (body == null) {
                throw new IllegalArgumentException("saveDataToFile(),body is null");
            }
            is = body.byteStream();
            if (is == null) {
                throw new IllegalArgumentException("saveDataToFile(),body.getContent() is null");
            }
            boolean result = true;
            long offset = 0;
            if (lastFileSize > 0) {
                offset = lastFileSize;
            }
            // Falls back to the Content-Length header when the body reports no positive length.
            long totalCount = body.contentLength();
            if (totalCount <= 0) {
                String strConLenCount = response.header("Content-Length");
                if (StringUtil.isNotEmpty(strConLenCount)) {
                    totalCount = Long.parseLong(strConLenCount.trim());
                }
            }
            // For a 206 the length covers only the remainder, so the saved offset is added: 1000
            // bytes on disk plus a 4000-byte remainder gives a total of 5000, with receivedCount
            // starting at 1000.
            totalCount += offset;
            long receivedCount = offset;
            byte[] buffer = new byte[1024 * 4];
            int redSize = 0;
            try {
                publishLog("数据接收开始,rec=" + receivedCount + ",total=" + totalCount);
                do {
                    redSize = is.read(buffer, 0, buffer.length);
                    if (redSize == -1) {
                        break;
                    }
                    // Cancellation is checked between 4 KB reads; the loop then exits with result
                    // false and the partial file stays on disk for a later resume.
                    if (getStatus() == Status.CANCELED || getStatus() == Status.ERROR_STOPED) {
                        result = false;
                        break;
                    }
                    // Logs when the count still equals the starting size, which on a resume, or on
                    // a fresh download with no temporary file, is the first chunk.
                    if (receivedCount == lfz) {
                        publishLog("数据接收中,收到" + redSize + "个字节");
                    }
                    fos.write(buffer, 0, redSize);
                    // Flushing each chunk keeps the on-disk size in step with receivedCount, and
                    // that size is what the next Range resume reads.
                    fos.flush();
                    receivedCount += redSize;
                    updateProgress(receivedCount, totalCount);
                } while (true);
                publishLog("数据接收结束,rec=" + receivedCount + ",total=" + totalCount);
                updateProgress(receivedCount, totalCount);
                fos.close();
                // Nulled after closing so the finally block has nothing left to close.
                fos = null;

                if (!result) {
                    publishLog("用户手动取消了下载");
                    throw new CancellationException("任务" + getName() + "已取消。");
                } else {
                    // Completeness is checked only when a positive total is known; a short
                    // transfer deletes both the final and temporary files so the next try starts
                    // from scratch.
                    if (totalCount > 0) {
                        if (receivedCount < totalCount) {//回来的数据不完整
                            FileUtil2.delete(this.lastSavePath);
                            FileUtil2.delete(lastSavePath);
                            String bookID = book != null ? book.getBookID() : "";
                            throw new Exception("Data packet is not complete,rec=[" + receivedCount + "/" + totalCount + "],bookID=" + bookID);
                        }
                    }
                    // Any old file at the final path is removed first, ignoring errors, which
                    // clears the way for the move below.
                    try {
                        FileUtil2.deleteFileByRename(this.lastSavePath);
                        FileUtil2.delete(this.lastSavePath);
                    } catch (Exception e) {
                    }
                    try {
                        org.zeroturnaround.zip.commons.FileUtils.moveFile(new File(lastSavePath), new File(this.lastSavePath));
                    } catch (Exception e) {
                        try {
                            publishLog("文件移动失败");
                            FileUtil2.delete(this.lastSavePath);
                            FileUtil2.delete(lastSavePath);
                            throw e;
                        } catch (Exception ee) {
                            throw ee;
                        }
                    }
                }
            } catch (Exception e) {
                throw e;
            } finally {
                HttpUtil.closeFileOutPutStream(fos);
                body.close();
            }
        } catch (Throwable e) {
            throw e;
        }
        return true;
    }

    /**
     * Converts the byte counts to int and a whole percentage, e.g. 2500 of 10000 gives 25, and
     * calls setProgress only when that percentage differs from lastProgress, skipping repeats
     * across 4 KB chunks.
     */
    private void updateProgress(long receivedCount, long totalCount) {
        Progress progress = new Progress();
        progress.setCurrent(Long.valueOf(receivedCount).intValue());
        progress.setTotal(Long.valueOf(totalCount).intValue());
        int scale = (int) (progress.getCurrent() * 100.0 / progress.getTotal());
        progress.setScale(scale);
        if (scale == lastProgress) {
            return;
        }
        lastProgress = scale;
        setProgress(progress);
    }

    /**
     * Log lines travel on the same progress channel as download progress, as a zero scale over 100
     * plus a message, and leave lastProgress untouched.
     */
    private void publishLog(String logText) {
        Progress progress = new Progress();
        progress.setCurrent(0);
        progress.setTotal(100);
        progress.setScale(0);
        progress.setLogMsg(logText);
        setProgress(progress);
    }

    private static String currentTimeText() {
        return DateUtil2.formatDate(System.currentTimeMillis(), "HH:mm:ss");
    }

    /**
     * Same retry scheme as fetchDownloadKey, except any non-null result counts as success: one
     * attempt, an immediate rethrow on SessionException, then up to five retries that stop at the
     * first call that does not throw, with the last failure rethrown from finally.
     */
    public static BookInfo3 fetchBookInfo(Book book, String token) throws Exception {
        BookInfo3 bookInfo3 = null;
        Exception exception=null;
        try {
            bookInfo3 = requestBookInfo(book, token);
        } catch (Exception e) {
            e.printStackTrace();
            exception=e;
        }
        if (bookInfo3 != null) {
            return bookInfo3;
        }
        if (exception instanceof SessionException) {
            throw exception;
        }
        exception=null;
        int totalRetry=5,currentRetry=0;
        try {
            do {
                try {
                    bookInfo3 = requestBookInfo(book, token);
                    exception=null;
                    break;
                } catch (Exception e) {
                    e.printStackTrace();
                    exception=e;
                    currentRetry++;
                    if(exception instanceof SessionException){
                        currentRetry=totalRetry;
                    }
                }
            }
            while (currentRetry < totalRetry);
        } catch (Throwable e) {
            throw e;
        } finally {
            if (exception != null) {
                throw exception;
            }
        }
        return bookInfo3;
    }

    private static BookInfo3 requestBookInfo(Book book, String token) throws Exception {
        BookApi bookService = new BookApi();
        return bookService.getBookDownloadKeyModel(book, token);
    }

    /**
     * Queues this task with TaskService, using the book ID as task ID and the title as name, with
     * no automatic retries. A clone of the book is stored under "data", the key downloadBook reads
     * back, and the watcher is attached to the request.
     */
    public static <T> void enqueueDownload(MessageSender sender, TaskBase<T> watcher, Book book) {
        TaskRequest request = new TaskRequest(TaskService.LOCATION);
        request.setTaskId(book.getBookID());
        request.setTaskName(book.getBookTitle());
        request.setClazz(BookDownloadTask.class);
        request.setOperatorFlags(22);
        request.setTaskFlags(TaskService.FLAG_POLL);
        HashMap<String, Serializable> params = new HashMap<String, Serializable>();
        params.put("data", book.clone());
        request.setParams(params);
        request.setMaxRetryCount(0);
        request.setWatcher(watcher);
        sender.sendEvent(request);
    }


}
