/*
 * Saves the user's chosen hobby and favourite categories locally and on the server, and can also
 * pull recommended books for that hobby into the local book table. The server call is keyed by the
 * user id when a logged-in user exists; otherwise it uses the device id and records a page
 * statistic noting the missing user. Afterwards it resets app state through BookHobbySelectAddTask
 * and sends two analytics events. Exceptions from the book fetch, each book save and the analytics
 * calls are caught, so those steps never fail the task.
 */
package com.pelverix.task;

import android.content.Context;

import com.google.inject.Inject;
import analytics.PageName;
import app.api.BookApi;
import app.api.UserService;
import app.stats.TimedCode;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.base.SupperApplication;
import commonutil.StringUtil;
import com.pelverix.db.BookDao;
import com.pelverix.model.AppConfig2;
import com.pelverix.model.Book;
import com.pelverix.model.UserInfo2;
import com.pelverix.service.SettingService;
import com.pelverix.util.AppPreferences;
import com.pelverix.util.ValueUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.List;

public class SyncHobbyTask extends BaseRoboAsyncTask {
  @Inject
  BookApi bookService;
  private int hobbyId;
  @Inject
  BookDao bookDao;
  @Inject
  UserService userService;
  private String categoryIds;
  private boolean fetchBooks;

  @Override
  protected Object run() throws Exception {
    return syncHobby();
  }


  public SyncHobbyTask(Context context, String categoryIds, int hobbyId, boolean fetchBooks) {
    super(context);
    this.categoryIds = categoryIds;
    this.hobbyId = hobbyId;
    this.fetchBooks = fetchBooks;
  }

  protected Boolean syncHobby() throws Exception {
    UserInfo2 userInfo2 = AppPreferences.getUserInfo();
    // The category list is saved locally before the login check, so it is kept even for users
    // without an account.
    AppPreferences.saveFavoriteCid(userInfo2, categoryIds);
    if (userInfo2 != null && StringUtil.isNotEmpty(userInfo2.getUserID())) {
      UserService.getInstance().updatePerfId(userInfo2.getUserID(), hobbyId);
      // Categories go to the server only for a logged-in user and only when the list is not empty.
      if (ValueUtil.isStringNotEmpty(categoryIds)) {
        userService.setFavoriteCategories(categoryIds);
      }
    } else {
      String devID = SettingService.getDeviceID();
      UserService.getInstance().updatePerfId(devID, hobbyId);
      SupperApplication.addPageStat(PageName.pian_hao_xuan_zhe.name(),
              AppConfig2.STAT("偏好上传_用户未创建_A"));
    }

    if (fetchBooks) {
      List<Book> books = null;
      try {
        books = bookService.getNewRecommendBooks(hobbyId).getBooks();
      } catch (Exception e) {
        e.printStackTrace();
      }
      if (books == null || books.size() == 0) {
        SupperApplication.addPageStat(PageName.pian_hao_xuan_zhe.name(),
                AppConfig2.STAT("偏好书籍获取失败"));
      } else {
        // Every saved book gets the same timed code 006 and the same download time.
        TimedCode tc = TimedCode.create("006");
        long t = System.currentTimeMillis();
        for (Book b : books) {
          try {
            b.setPrimaryCategory("1");
            b.setBookSF(tc);
            b.setDownloadTime(t);
            bookDao.saveBook(b);
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
        // Marked only when at least one book came back.
        AppPreferences.markHobbyListDownloaded();
      }
    }
    BookHobbySelectAddTask.resetApp();

    try {
      SupperApplication application = SupperApplication.getInstance();
      HashMap<String,String> tempMap=new HashMap<>();
      // The first event is sent with an empty map; hobby_id is added only for the second.
      MobclickAgent.onEventValue(application, AppPreferences.getHobbyTag(hobbyId), tempMap, 1);
      tempMap.put("hobby_id", String.valueOf(hobbyId));
      MobclickAgent.onEventValue(application, "user_hobby", tempMap, 1);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return true;
  }


  @Override
  protected int getRetryCount() {
    return 1;
  }

  @Override
  protected boolean isOpened() {
    return false;
  }

}
