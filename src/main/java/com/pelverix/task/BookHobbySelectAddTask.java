/*
 * Records the user's chosen hobby and seeds the library with books recommended for it.
 * saveHobbyAndBooks runs these steps in order, each inside its own try block: store the choice in
 * AppPreferences; send it to UserService under the user ID, or under the device ID when no user
 * exists; optionally fetch and save the recommended books; clear the application tags; and send
 * two analytics events. A failure in one step is printed and the later steps still run.
 */
package com.pelverix.task;

import android.content.Context;

import app.stats.TimedCode;
import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.base.SupperApplication;
import com.pelverix.db.BookDao;
import com.pelverix.model.AppConfig2;
import com.pelverix.model.Book;
import com.pelverix.model.UserInfo2;
import com.pelverix.service.SettingService;
import com.pelverix.util.AppPreferences;
import analytics.PageName;
import app.api.BookApi;
import app.api.UserService;
import commonutil.StringUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.List;

public class BookHobbySelectAddTask extends BaseRoboAsyncTask {

    final int hobbyId;

    @Inject
    BookDao bookDao;

    @Inject
    BookApi bookApi;

    /**
     * Defaults to true. When setSaveBooks(false) is called before the task runs, the hobby is
     * stored and sent but no books are fetched.
     */
    private boolean saveBooks = true ;

    @Override
    public Object run() throws Exception {
        return this.saveHobbyAndBooks();
    }

    @Override
    protected boolean isOpened() {
        return false;
    }

    @Override
    protected int getRetryCount() {
        return 1;
    }

    public BookHobbySelectAddTask(Context context, int hobbyId) {
        super(context);
        this.hobbyId = hobbyId;
    }

    /**
     * Returns true whenever it completes, because every step catches its own exceptions.
     */
    public Boolean saveHobbyAndBooks() throws Exception {
        try {
            // The local flags are written before the server call, so they stay set even if the
            // upload fails.
            AppPreferences.setHobbySelected2(true, "BookHobbySelectAddTask");
            AppPreferences.setHobbyLastSendTagId(hobbyId) ;
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            UserInfo2 userInfo2 = AppPreferences.getUserInfo();
            // Falls back to the device ID when there is no stored user or the user ID is empty. It
            // records a page statistic for that case.
            if (userInfo2 != null && StringUtil.isNotEmpty(userInfo2.getUserID())) {
                UserService.getInstance().updatePerfId(userInfo2.getUserID(), hobbyId);
            } else {
                UserService.getInstance().updatePerfId(SettingService.getDeviceID(), hobbyId);
                SupperApplication.addPageStat(PageName.pian_hao_xuan_zhe.name(), AppConfig2.STAT("偏好上传_用户未创建_A"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (saveBooks) {
            List<Book> books = null;

            try {
                books = bookApi.getNewRecommendBooks(hobbyId).getBooks();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // An empty or failed fetch records a statistic and leaves the stored books and the
            // downloaded flag unchanged.
            if (books == null || books.size() == 0) {
                SupperApplication.addPageStat(PageName.pian_hao_xuan_zhe.name(), AppConfig2.STAT("偏好书籍获取失败"));
            } else {
                TimedCode timedCode = TimedCode.create("006");
                // Every book in the batch shares one download time and one TimedCode, so the whole
                // set carries identical stamps.
                long now = System.currentTimeMillis();
                for (Book book : books) {
                    try {
                        book.setPrimaryCategory("1");
                        book.setBookSF(timedCode);
                        book.setDownloadTime(now);
                        bookDao.saveBook(book);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Set once after the loop, even if some individual saves failed.
                AppPreferences.markHobbyListDownloaded();
            }
        }
        resetApp();
        try {
            Context context = SupperApplication.getInstance();
            HashMap map = new HashMap();
            // The first event is sent while the map is still empty. The hobby_id entry is added
            // before the second event.
            MobclickAgent.onEventValue(context, AppPreferences.getHobbyTag(hobbyId), map, 1);
            map.put("hobby_id",String.valueOf(hobbyId));
            MobclickAgent.onEventValue(context, "user_hobby", map, 1);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return true;
    }

    public void setSaveBooks(boolean saveBooks) {
        this.saveBooks = saveBooks;
    }

    /**
     * Static, so callers outside this task can clear the application tags too. Any exception is
     * printed and swallowed.
     */
    public static void resetApp() {

        try {

            SupperApplication.clearTags();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
