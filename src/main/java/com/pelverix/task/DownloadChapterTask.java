/*
 * Fetches one chapter of an online book and its page images into local storage; the task service
 * runs it with the parameters placed by the two enqueue methods. loadChapter first tries a cached
 * chapter file, read as a JSON list of pages. Only when that yields nothing does it call the
 * chapter content API, cache the raw content and, for the mp3 format, download the audio the
 * content points to. Every page image in the resulting list is then downloaded, whether the list
 * came from the cache or the network. The two enqueue methods build the same request and differ
 * only in the task id.
 */
package com.pelverix.task;

import com.core.sdk.core.MessageSender;
import com.core.sdk.task.TaskBase;
import com.core.sdk.task.TaskRequest;
import com.core.sdk.task.TaskService;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import app.api.ApiClient;
import app.api.BookApi;
import app.download.FileDownloader;
import commonutil.FileUtil2;
import commonutil.JsonUtil;
import commonutil.StringUtil;
import com.pelverix.model.Book;
import com.pelverix.model.BookChapter;
import com.pelverix.model.CartoonPage;
import com.pelverix.model.ContentBlock;
import com.pelverix.task.online.DownloadOnlineFreeBookTask;
import com.pelverix.util.PathUtil;
import com.pelverix.util.old.FileNameUtil;

import java.io.File;
import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

public class DownloadChapterTask extends com.core.sdk.task.Task {

  @Override
  protected Object doInBackground() throws Exception {
    return loadChapter();
  }


  protected BookChapter loadChapter() throws Exception {
    // These keys must match those written by the enqueue methods; there cid equals the chapter's
    // id, and the cache path below uses the chapter object.
    String uid = (String) getParams().get("uid");
    String cid = (String) getParams().get("cid");
    String bookId = (String) getParams().get("book_id");
    BookChapter bookChapter = (BookChapter) getParams().get("oci");
    String bf = (String) getParams().get("bf");
    List<CartoonPage> cartoonPages = null;
    String chapterPath = PathUtil.getOnlineDatPath(bookId, bookChapter.getId());
    File cf = new File(chapterPath);
    // Files of 10 bytes or less count as absent; a parse error is printed and leads to the network
    // fetch, just like an empty list.
    if (cf.exists() && cf.isFile() && cf.length() > 10) {
      try {
        String chapterContent = FileUtil2.getFileForText(chapterPath);
        if (StringUtil.isNotEmpty(chapterContent)) {
          Gson g = JsonUtil.getGson();
          cartoonPages = g.fromJson(chapterContent, new TypeToken<List<CartoonPage>>() {
          }.getType());
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    ContentBlock contentBlock = null;
    if (cartoonPages == null || cartoonPages.size() == 0) {
      BookApi bookApi = new BookApi();
      try {
        String jwt = ApiClient.buildJwtToken(null);
        contentBlock = bookApi.getChapterContent(bookId, uid, cid, jwt, bf);
      } catch (Exception e) {
        e.printStackTrace();
      }
      // A failed call (exception printed, block still null) and empty content both end the task
      // with an exception naming the chapter.
      if (contentBlock == null || StringUtil.isEmpty(contentBlock.getContent())) {
        throw new Exception("章节" + bookChapter.getName() + "下载失败");
      }
      try {
        // Only content that passes the validity check is cached; a skipped or failed write just
        // means the next run fetches again.
        if (DownloadOnlineFreeBookTask.isValidContent(contentBlock.getContent())) {
          FileUtil2.saveFileForText(chapterPath, contentBlock.getContent());
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
      cartoonPages = contentBlock.getCartoonList();
      // For the mp3 format the content string is the audio URL; a bf of " MP3 " also matches after
      // trimming and case folding.
      if (StringUtil.isNotEmpty(bf) && bf.trim().equalsIgnoreCase("mp3")) {
        String url = contentBlock.getContent();
        if (StringUtil.isNotEmpty(url)) {
          FileDownloader.downloadFile(url, PathUtil.getChapterMp3Path(bookId, cid));
        }
      }
    }
    int pageSize = 0;
    if (cartoonPages != null)
      pageSize = cartoonPages.size();
    if (pageSize > 0) {
      for (int i = 0; i < pageSize; i++) {
        CartoonPage cartoonPage = cartoonPages.get(i);
        String url = cartoonPage.getUrl();
        // Each image goes to the book's online folder, named by the URL-derived file name plus
        // _jpgx.
        String fileName = FileNameUtil.getFileName(url) + "_jpgx";
        FileDownloader.downloadFile(url, PathUtil.getBookOnlinePath(bookId) + fileName);
      }
    }

    return bookChapter;
  }

  public static <T> void enqueueDownload(MessageSender messageSender, TaskBase<T> taskBase, BookChapter bookChapter, String userId, Book book) {
    if (book == null)
      return;
    String bookId = book.getBookID();
    String bf = book.getBookFormat();
    TaskRequest taskRequest = new TaskRequest(TaskService.LOCATION);
    // The task id is bookId_chapterId, so book b1 and chapter c7 give b1_c7.
    taskRequest.setTaskId(bookId + "_" + bookChapter.getId());
    taskRequest.setTaskName(bookChapter.getName());
    taskRequest.setClazz(DownloadChapterTask.class);
    taskRequest.setOperatorFlags(6);
    // A watcher adds OP_WATCH to the base flags; with no watcher the flags stay 6.
    if (taskBase != null) {
      taskRequest.setOperatorFlags(taskRequest.getOperatorFlags() | TaskService.OP_WATCH);
    }
    taskRequest.setTaskFlags(TaskService.FLAG_POLL);
    HashMap<String, Serializable> params = new HashMap<String, Serializable>();
    params.put("uid", userId);
    params.put("cid", bookChapter.getId());
    params.put("book_id", bookId);
    params.put("oci", bookChapter);
    params.put("bf", bf);
    taskRequest.setParams(params);
    // No retries, so a failed chapter must be enqueued again.
    taskRequest.setMaxRetryCount(0);
    taskRequest.setWatcher(taskBase);
    messageSender.sendEvent(taskRequest);
  }

  public static <T> void enqueueDownloadWithFlag(MessageSender messageSender, TaskBase<T> taskBase, BookChapter bookChapter, String userId, Book book,boolean auto) {
    if (book == null)
      return;
    String bookId = book.getBookID();
    String bf = book.getBookFormat();
    TaskRequest taskRequest = new TaskRequest(TaskService.LOCATION);
    // Same request as enqueueDownload except that the id also carries the auto flag, e.g.
    // b1_c7_true, so automatic and manual requests for one chapter get separate ids.
    taskRequest.setTaskId(bookId + "_" + bookChapter.getId()+"_"+auto);
    taskRequest.setTaskName(bookChapter.getName());
    taskRequest.setClazz(DownloadChapterTask.class);
    taskRequest.setOperatorFlags(6);
    if (taskBase != null) {
      taskRequest.setOperatorFlags(taskRequest.getOperatorFlags() | TaskService.OP_WATCH);
    }
    taskRequest.setTaskFlags(TaskService.FLAG_POLL);
    HashMap<String, Serializable> params = new HashMap<String, Serializable>();
    params.put("uid", userId);
    params.put("cid", bookChapter.getId());
    params.put("book_id", bookId);
    params.put("oci", bookChapter);
    params.put("bf", bf);
    taskRequest.setParams(params);
    taskRequest.setMaxRetryCount(0);
    taskRequest.setWatcher(taskBase);
    messageSender.sendEvent(taskRequest);
  }
}
