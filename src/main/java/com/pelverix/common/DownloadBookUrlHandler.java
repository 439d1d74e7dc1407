package com.pelverix.common;

import commonutil.JsonUtil;
import commonutil.StringUtil;
import com.pelverix.util.ToastUtil;

import android.app.Activity;
import android.net.Uri;
import android.webkit.WebView;

import com.core.sdk.core.Logger;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.pelverix.base.SupperApplication;
import com.pelverix.fragment.BookShelfFragment;
import com.pelverix.model.Book;
import com.pelverix.task.AddBooksToDbTask;
import com.pelverix.task.BookDownloadTask;
import com.pelverix.task.BooksByIdsTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DownloadBookUrlHandler implements UrlHandler {
    @Override
    public boolean handUrl(WebView view, String urlToParse, Activity act, Map<String, String> params) {
        if (urlToParse.startsWith("protocol://downloadbook")) {
            Uri uri = Uri.parse(urlToParse);
            String bookIds = uri.getQueryParameter("jsondata");
            // A missing or empty parameter leaves the link unclaimed.
            if (StringUtil.isEmpty(bookIds)) return false;
            List<String> bids = null;
            try {
                // Text that is not a JSON array makes Gson throw JsonSyntaxException, which is
                // treated like an empty list, so the link is not claimed.
                bids = JsonUtil.getGson().fromJson(bookIds, new TypeToken<List<String>>() {
                }.getType());
            } catch (JsonSyntaxException e) {
                bids = null;
            }
            if (bids == null || bids.size() == 0) return false;
            handDownloadBook(act, bids);
            return true;
        }
        return false;
    }

    private void handDownloadBook(final Activity act, final List<String> bookIds) {
        // Ids are joined with ':::' and none follows the last one, e.g. ["12","34"] becomes
        // "12:::34".
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bookIds.size(); i++) {
            sb.append(bookIds.get(i));
            if (i < bookIds.size() - 1) sb.append(":::");
        }
        BooksByIdsTask task = new BooksByIdsTask(act, sb.toString()) {
            @Override
            protected void onSuccess(List<Book> bks) throws Exception {
                super.onSuccess(bks);
                if (bks == null || bks.size() == 0) {
                    ToastUtil.show(getContext(), "书籍信息获取失败!");
                    return;
                }
                List<Book> onlineBooks = new ArrayList<>();
                for (Book b : bks) {
                    // Write status 0 goes straight to the download queue; other books are kept
                    // only when their type is ONLINE, and the rest are skipped.
                    if(b.getWritestatus() == 0) {
                        BookDownloadTask.enqueueDownload(SupperApplication.getDefaultMessageSender(), null, b);
                    } else {
                        if(b.getBookType() == Book.BookType.ONLINE) {
                            onlineBooks.add(b);
                        }
                    }
                }
                // Online books are stored in a single batch, and only when at least one was
                // collected.
                if (onlineBooks.size() > 0) {
                    downloadOnlineBook(act, onlineBooks);
                }
            }
        };
        task.execute();
    }

    private void downloadOnlineBook(Activity activity, List<Book> books){
        new AddBooksToDbTask(activity,books){
            @Override
            protected void onSuccess(Integer integer) throws Exception {
                super.onSuccess(integer);
                // A null count is shown as 0, e.g. 3 of 5 stored gives the toast 下载成功：3/5.
                int i = integer == null ? 0 : integer;
                Logger.i(tag, "totalCount:" + totalCount() + "  successCount:" + i);
                ToastUtil.show(getContext(), "下载成功：" + i + "/" + totalCount());
                BookShelfFragment.sendReloadEvent();
            }
        }.execute();
    }

}
