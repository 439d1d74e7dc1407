/*
 * Uploads a local book file to the server as a multipart form and reports progress. enqueueUpload
 * picks the file, packs book metadata, the user id and the file path into the task params, and
 * queues the task. upload, run by the task service, hashes the file and skips the network when a
 * per-user marker for that hash exists. Otherwise it posts the file with the params and JWT
 * headers. A status-0 reply writes the marker, so uploading the same file again for the same user
 * returns a local success.
 */
package com.pelverix.task;

import app.api.ApiClient;
import com.core.sdk.core.MessageSender;
import com.core.sdk.task.TaskBase;
import com.core.sdk.task.TaskRequest;
import com.core.sdk.task.TaskService;
import com.core.sdk.task.TaskType;
import com.google.gson.reflect.TypeToken;
import app.data.ResponseParser;
import app.exception.TimeoutException;
import com.pelverix.base.SupperApplication;
import commonutil.FileUtil;
import commonutil.FileUtil2;
import commonutil.HttpClient;
import commonutil.Md5Util;
import commonutil.StringUtil;
import com.pelverix.util.ToastUtil;
import com.pelverix.model.Book;
import com.pelverix.model.BookStatus2;
import com.pelverix.model.CPostRequest;
import com.pelverix.model.ApiResponse;
import com.pelverix.model.UserInfo2;
import com.pelverix.util.AppPreferences;
import com.pelverix.util.PathUtil;
import util.ProgressListener;
import util.ProgressRequestBody;

import java.io.File;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class UploadBookTask extends com.core.sdk.task.Task {

  /**
   * volatile, so a value set in upload or getBook is seen by any thread that reads it later.
   */
  private volatile Book book;
  
  @Override
  protected Object doInBackground() throws Exception {
    return upload();
  }
  
  @Override
  public Object getExtraInfo() {
    return getBook();
  }
  
  @Override
  public TaskType getTaskType() {
    return TaskType.upload;
  }
  
  public Book getBook(){
    // Taken lazily from the my_book param, so getExtraInfo works before upload runs.
    if(book==null&&getParams()!=null) {
      book = (Book) getParams().get("my_book");
    }
    return book;
  }

  /**
   * 上传书籍
   * 
   * @throws Exception
   */
  protected ApiResponse<BookStatus2> upload() throws Exception {
    Map<String, String> devParamsMap = ApiClient.buildDeviceParams();
    HashMap<String, String> params = new HashMap<String, String>();
    HashMap<String, Serializable> extraParams = getParams();
    if (extraParams != null)
      book = (Book) extraParams.get("my_book");
    if (extraParams != null && extraParams.size() > 0) {
      // Every param other than file_path and my_book is cast to String and sent as a form field; a
      // null value is sent as the text null.
      for (String key : extraParams.keySet()) {
        if (!key.equals("file_path") && !key.equals("my_book"))
          params.put(key, (String) extraParams.get(key));
      }
    }
    String filePath = (String) getParams().get("file_path");
    File file = new File(filePath);

    String bookUploadedUserID = (String) getParams().get("bookUploadedUserID");
    String md5 = Md5Util.toMd5(file);
    String md5FilePath = "";
    // The hash marker is used only when an uploader user id was queued, that is, when a user was
    // logged in at enqueue time.
    if (StringUtil.isNotEmpty(bookUploadedUserID)) {
      md5FilePath = getUploadFilePath(bookUploadedUserID, md5);
      if (FileUtil2.fileExist(md5FilePath)) {
        // A made-up reply shaped like a server success: status 200, msg success and book status 0
        // for the queued book id.
        ApiResponse<BookStatus2> apiResponseTemp = new ApiResponse<BookStatus2>();
        apiResponseTemp.setStatus(200);
        apiResponseTemp.setMsg("success");
        String bookId = (String) getParams().get("bookId");
        apiResponseTemp.setData(new BookStatus2(bookId, 0));
        saveText(md5FilePath, (String) getParams().get("bookTitle"));
        return apiResponseTemp;
      }
      params.put("userId", bookUploadedUserID);
    }
    params.put("md5", md5);

    // Merged so the JWT claims built below include the device params, the form fields and md5.
    devParamsMap.putAll(params);

    RequestBody fileRequestBody = RequestBody.create(MediaType.parse("application/octet-stream"), file);

    MultipartBody.Builder multipartBodyBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("file", file.getName(), fileRequestBody);

    for (String s : params.keySet())
      multipartBodyBuilder.addFormDataPart(s, "" + params.get(s));

    CPostRequest cPostRequest = (CPostRequest) new CPostRequest("api/user/UserUpLoadBook").setUseJWT(true);

    String url = cPostRequest.getUrl();

    // The wrapper's progress callback passes progress and total to onUploadProgress.
    Request.Builder builder = new Request.Builder().url(url).post(new ProgressRequestBody(multipartBodyBuilder.build(),new ProgressListener() {
      @Override
      public void onProgress(long progress, long total, File file) {
        UploadBookTask.this.onUploadProgress(progress,total);
      }
    },file));

    Map<String, String> signHeades = ApiClient.buildHeaders(null);
    Map<String, String> jwtClailHeaders=ApiClient.buildJwtClaims(devParamsMap);
    signHeades.putAll(jwtClailHeaders);
    Set<String> headerKeys = signHeades.keySet();
    for (String key : headerKeys)
      builder.addHeader(key, signHeades.get(key));

    Response resposne = HttpClient.execute(builder.build(), null);

    ApiResponse<BookStatus2> result = ResponseParser.getDefaultInstance().handResposne(resposne, new TypeToken<ApiResponse<BookStatus2>>() {
    }.getType());
    // Only a 200 status with data counts as a reply. Book status 0 succeeds, 1 throws a plain
    // exception, 2 throws a TimeoutException, and any other status returns the result unchanged.
    if (result != null && result.getData() != null && result.getStatus() == 200) {
      BookStatus2 bs = result.getData();
      
      if (bs.getStatus() == 0) {
        if (StringUtil.isNotEmpty(bookUploadedUserID)) {
          saveText(md5FilePath, (String) getParams().get("bookTitle"));
        }
      } else if (bs.getStatus() == 1) {
        throw new Exception();
      } else if (bs.getStatus() == 2) {
        throw new TimeoutException();
      }
    } else{
      throw new Exception();
    }
    return result;
  }

  /**
   * Write errors are ignored; a missing marker only means the next upload of the file goes to the
   * server.
   */
  private void saveText(String path, String content) {
    try {
      FileUtil.saveTextToFilePath(path, content);
    } catch (Exception e) {
    }
  }

  /**
   * The marker path is the upload folder plus user id and md5; user u1 with hash abc gives <upload
   * path>u1/abc.
   */
  private String getUploadFilePath(String userId, String md5) {
    return PathUtil.getUploadPath() + userId + "/" + md5;
  }

  int lastProgress=0;
  /**
   * Emits only when the whole percentage changes: 512000 of 2048000 gives 25, and any further 25s
   * are dropped.
   */
  private void onUploadProgress(long progress,long total){
    Progress p=new Progress();
    p.setTaskId(getId());
    p.setTaskType(this.getTaskType());
    p.setCurrent(Long.valueOf(progress).intValue());
    p.setTotal(Long.valueOf(total).intValue());
    int nowProgress = (int) ((p.getCurrent() * 100.0) / p.getTotal());
    p.setScale(nowProgress);
    if (nowProgress== lastProgress) return;
    lastProgress=nowProgress;
    setProgress(p);
  }

  public static <T> void enqueueUpload(MessageSender messageSender, TaskBase<T> taskBase, Book book) {

    HashMap<String, Serializable> paramsMap = new HashMap<String, Serializable>();

    File file = null;

    // The local book copy wins over the temporary import file; with neither, a toast is shown and
    // nothing is queued. An imported book has no URL (ImportBookTask clears it) until the reader
    // copies its file: its file is then the import file.
    String tmpFilePath=book.getTmpImportFilePath(),filePath=StringUtil.isEmpty(book.getBookURL())?tmpFilePath:PathUtil.getBookFilePath(book);

    if(FileUtil2.fileExist(filePath)){
      file=new File(filePath);
    }
    else if(FileUtil2.fileExist(tmpFilePath)){
      file=new File(tmpFilePath);
    }
    if(file==null){
      ToastUtil.show(SupperApplication.getInstance(),"文件不存在");
      return;
    }

    String title = book.getBookTitle();
    // With no title the file name is used, both in the params and in the task name.
    if (StringUtil.isEmpty(title))
      title = file.getName();

    paramsMap.put("bookId", book.getBookID());
    paramsMap.put("bookTitle", title);
    paramsMap.put("bookDesc",book.getBookDesc());
    paramsMap.put("bookAuthor",book.getBookAuthor());
    paramsMap.put("my_book", book);
    UserInfo2 userInfo2 = AppPreferences.getUserInfo();
    if (userInfo2 != null) {
      // Set only for a logged-in user; without it, upload skips the hash marker and sends no
      // userId.
      paramsMap.put("bookUploadedUserID", userInfo2.getUserID());
    }
    paramsMap.put("file_path", file.getAbsolutePath());

    TaskRequest taskRequest = new TaskRequest(TaskService.LOCATION);

    // The book id alone is the task id.
    taskRequest.setTaskId(book.getBookID());

    taskRequest.setTaskName("上传-" + title);

    taskRequest.setClazz(UploadBookTask.class);

    taskRequest.setOperatorFlags(22);

    taskRequest.setTaskFlags(TaskService.FLAG_POLL);

    taskRequest.setParams(paramsMap);

    // A failed upload is not retried automatically.
    taskRequest.setMaxRetryCount(0);

    taskRequest.setWatcher(taskBase);

    messageSender.sendEvent(taskRequest);

  }

}
