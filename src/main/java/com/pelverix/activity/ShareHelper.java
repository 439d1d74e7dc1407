/*
 * Builds and runs a share: callers set the title, text, link, icon, optional bitmap and book
 * fields, then call showShareDialog. The dialog lists the platforms allowed by the platforms
 * filter, plus a 书友 row for books. A platform row leads to shareTo, which puts the content into an
 * ACTION_SEND intent limited to that platform's app package. When an app takes the intent,
 * onShared runs the queued tasks, syncs the reward for taskType and tells the listener. The 书友 row
 * instead opens the friend list with the book. release2 drops the dialog, the listener and the
 * queued tasks.
 */
package com.pelverix.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import app.bookmodel.BookSummary;

import com.pelverix.R;
import com.pelverix.adapter.UmengShareAdapter;
import com.pelverix.common.ShareListener;
import com.pelverix.model.ApiRequest;
import com.pelverix.model.Book;
import com.pelverix.model.RewardAmount;
import com.pelverix.model.ShareItem;
import com.pelverix.task.RewardSyncTask;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.ArrayList;
import java.util.List;

import commonutil.StringUtil;

/**
 * 分享: 分享面板、分享内容与分享后的奖励。
 * The panel lists the platforms; a pick hands the content to that platform's app with the system
 * share intent. After a share the pending tasks run, the share reward of the task type is synced
 * and the listener is told.
 */
public class ShareHelper implements DialogInterface.OnClickListener {

    private static final String WECHAT_APP_ID = "YOUR_WX_APP_ID";
    private static final String WECHAT_APP_SECRET = "YOUR_WX_APP_SECRET";
    private static final String QQ_APP_ID = "YOUR_QQ_APP_ID";
    private static final String QQ_APP_KEY = "YOUR_QQ_APP_KEY";

    private Activity activity;
    private String title;
    private String text;
    private String url;
    private String icon;
    private CharSequence description;
    private String panelTitle;
    private String platforms;
    private Bitmap bitmap;
    private String bookId;
    private String bookAuthor;
    private int taskType;
    /**
     * This is set back to true after every panel, so removeBookFriendItem affects only the next
     * showShareDialog call.
     */
    private boolean showBookFriend = true;
    private ShareListener listener;
    /**
     * These tasks are queued by callers and run once after the next share that an app accepts,
     * then dropped.
     */
    private final List<Runnable> pendingTasks = new ArrayList<Runnable>();
    private UmengShareAdapter adapter;
    private AlertDialog dialog;

    public ShareHelper(Activity activity) {
        this.activity = activity;
    }

    public static String getWechatAppId() {
        return WECHAT_APP_ID;
    }

    public static String getWechatAppSecret() {
        return WECHAT_APP_SECRET;
    }

    public static String getQqAppId() {
        return QQ_APP_ID;
    }

    public static String getQqAppKey() {
        return QQ_APP_KEY;
    }

    /**
     * 应用下载分享地址
     */
    public static String getAppShareUrl() {
        return ApiRequest.PREFIX_URL_1() + "/share/app";
    }

    public static String buildBookDetailUrl(String bookId) {
        // The book id is URL-encoded, and null becomes an empty parameter. For example, id "a b"
        // ends the link with "?bookId=a%20b".
        return ApiRequest.PREFIX_URL_1() + "/share/book?bookId=" + Uri.encode(bookId == null ? "" : bookId);
    }

    public static String buildBookShareUrl(Book book) {
        return buildBookDetailUrl(book.getBookID());
    }

    public String buildShareText(String bookTitle) {
        return "我正在读《" + (bookTitle == null ? "" : bookTitle) + "》, 一起来读吧";
    }

    public String buildBookShareText(Book book) {
        String s = buildShareText(book.getBookTitle());
        // The author is added in parentheses only when it is not empty, for example 我正在读《T》, 一起来读吧
        // (A).
        return StringUtil.isEmpty(book.getBookAuthor()) ? s : s + " (" + book.getBookAuthor() + ")";
    }

    /**
     * 领取奖励弹窗
     */
    public static void showReceiveRewardPopup(Activity act, int coupon, int bean) {
        // Nothing is shown when the activity is null or finishing, or when both amounts are zero
        // or below.
        if (act == null || act.isFinishing() || (coupon <= 0 && bean <= 0)) {
            return;
        }
        StringBuilder sb = new StringBuilder("恭喜获得");
        if (coupon > 0) {
            sb.append(coupon).append("代金券");
        }
        if (bean > 0) {
            // The comma appears only when a coupon amount came first. Coupon 5 and bean 10 give
            // 恭喜获得5代金券, 10金豆, while coupon 0 and bean 10 give 恭喜获得10金豆.
            sb.append(coupon > 0 ? ", " : "").append(bean).append("金豆");
        }
        new AlertDialog.Builder(act).setTitle("领取奖励").setMessage(sb.toString()).setPositiveButton("确定", null).show();
    }

    public void setShareTitle(String title) {
        this.title = title;
    }

    public void setShareDescription(CharSequence description) {
        this.description = description;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public void setTaskType(int taskType) {
        this.taskType = taskType;
    }

    public void setShareListener(ShareListener listener) {
        this.listener = listener;
    }

    public void addPendingTask(Runnable task) {
        pendingTasks.add(task);
    }

    /**
     * The next panel offers no "书友" entry.
     */
    public void removeBookFriendItem() {
        showBookFriend = false;
    }

    public void setShareContentWithBitmap(String text, String url, Bitmap bitmap) {
        this.text = text;
        this.url = url;
        this.bitmap = bitmap;
    }

    public void setShareInfo(String title, String text, String url, String icon) {
        this.title = title;
        this.text = text;
        this.url = url;
        this.icon = icon;
    }

    public void setShareDataWithListener(String title, String url, String text, String icon, String panelTitle, ShareListener listener) {
        setShareInfo(title, text, url, icon);
        this.panelTitle = panelTitle;
        this.listener = listener;
    }

    /**
     * platforms is a comma-separated list of SHARE_MEDIA names that addPlatform filters on. When
     * it is empty, every platform is offered.
     */
    public void setShareInfoWithDesc(String title, String url, String text, String icon, String platforms, String panelTitle, ShareListener listener) {
        setShareDataWithListener(title, url, text, icon, panelTitle, listener);
        this.platforms = platforms;
    }

    public void setBookShareInfo(Book book) {
        if (book == null) {
            return;
        }
        setShareInfo(book.getBookTitle(), buildBookShareText(book), buildBookShareUrl(book), book.getBookCoverURL());
        this.bookId = book.getBookID();
        this.bookAuthor = book.getBookAuthor();
    }

    /**
     * After this, shareTo finds no bitmap and sends text only.
     */
    public void recycleBitmap() {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        bitmap = null;
    }

    private void addPlatform(SHARE_MEDIA media, int imgId, String name) {
        // A platform is kept only when its enum name matches a whole comma-separated entry,
        // ignoring case. For example, "weixin,qq" keeps WEIXIN and QQ but not WEIXIN_CIRCLE or
        // QZONE, because the list is wrapped in commas before the search.
        if (StringUtil.isEmpty(platforms) || ("," + platforms.toUpperCase() + ",").contains("," + media.name() + ",")) {
            adapter.addItem(new ShareItem(imgId, name, media), null);
        }
    }

    public void showShareDialog() {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // The adapter is rebuilt for each panel, and onClick maps the tapped row index back
        // through it.
        adapter = new UmengShareAdapter(activity);
        addPlatform(SHARE_MEDIA.WEIXIN, R.drawable.umeng_socialize_wechat, "微信");
        addPlatform(SHARE_MEDIA.WEIXIN_CIRCLE, R.drawable.umeng_socialize_wxcircle, "朋友圈");
        addPlatform(SHARE_MEDIA.QQ, R.drawable.umeng_socialize_qq, "QQ");
        addPlatform(SHARE_MEDIA.QZONE, R.drawable.umeng_socialize_qzone, "QQ空间");
        addPlatform(SHARE_MEDIA.SINA, R.drawable.umeng_socialize_sina, "新浪微博");
        // The 书友 row carries a null share type, which is how onClick tells it apart from the
        // platform rows.
        if (showBookFriend && StringUtil.isNotEmpty(bookId)) {
            adapter.addItem(new ShareItem(R.drawable.umeng_socialize_qq, "书友", null), null);
        }
        showBookFriend = true;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(StringUtil.isEmpty(panelTitle) ? "分享到" : panelTitle)
                .setAdapter(adapter, this)
                .setNegativeButton("取消", null);
        // A description replaces the plain title with a two-line header: the panel title, then the
        // description.
        if (description != null) {
            // a dialog's message takes its list's place: the words stand under the title, above the platforms
            View head = View.inflate(activity, android.R.layout.simple_list_item_2, null);
            ((TextView) head.findViewById(android.R.id.text1)).setText(StringUtil.isEmpty(panelTitle) ? "分享到" : panelTitle);
            ((TextView) head.findViewById(android.R.id.text2)).setText(description);
            builder.setCustomTitle(head);
        }
        // The dialog is kept so that release2 can dismiss it if it is still showing.
        dialog = builder.show();
    }

    @Override
    public void onClick(DialogInterface d, int which) {
        // which is the tapped row's position in the adapter that was built for the panel now on
        // screen.
        SHARE_MEDIA media = adapter.getItem(which).getData().getShareType();
        if (media == null) {
            // 书友: the book goes to the friend chosen on 选择书友
            BookSummary book = new BookSummary();
            book.setId(bookId);
            book.setTitle(title);
            book.setImg(icon);
            book.setAuthor(bookAuthor);
            activity.startActivity(BookFriendListActivity.createIntent(activity, book));
            return;
        }
        shareTo(media);
    }

    /**
     * Gives the app package each platform's share intent is limited to. For any other platform,
     * null leaves the intent open to every app that takes ACTION_SEND.
     */
    private static String packageOf(SHARE_MEDIA media) {
        switch (media) {
            case WEIXIN:
            case WEIXIN_CIRCLE:
                return "com.tencent.mm";
            case QQ:
            case QZONE:
                return "com.tencent.mobileqq";
            case SINA:
                return "com.sina.weibo";
            default:
                return null;
        }
    }

    /**
     * Hands the content to the platform's app. A platform that is not installed fails the share.
     */
    public void shareTo(SHARE_MEDIA media) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        StringBuilder sb = new StringBuilder();
        // Title, text and link are joined with newlines, and empty ones are skipped. For example,
        // title "T", empty text and link "U" give "T\nU".
        for (String s : new String[]{title, text, url}) {
            if (StringUtil.isNotEmpty(s)) {
                sb.append(sb.length() > 0 ? "\n" : "").append(s);
            }
        }
        intent.putExtra(Intent.EXTRA_TEXT, sb.toString());
        if (StringUtil.isNotEmpty(title)) {
            intent.putExtra(Intent.EXTRA_SUBJECT, title);
        }
        intent.setType("text/plain");
        // The bitmap goes into the media store so that other apps can read it by content Uri. If
        // the insert returns null, the share stays text/plain.
        if (bitmap != null && !bitmap.isRecycled()) {
            String image = MediaStore.Images.Media.insertImage(activity.getContentResolver(), bitmap, title, text);
            if (image != null) {
                intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(image));
                intent.setType("image/*");
            }
        }
        intent.setPackage(packageOf(media));
        // When no app takes the intent, the listener gets onFailed, and the queued tasks and
        // reward are left for a later share.
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            Toast.makeText(activity, "未安装该应用", Toast.LENGTH_SHORT).show();
            if (listener != null) {
                listener.onFailed(this);
            }
            return;
        }
        activity.startActivity(intent);
        // onShared runs right after the intent is handed over, so handing it to the app counts as
        // the share.
        onShared(media);
    }

    private void onShared(SHARE_MEDIA media) {
        // Tasks run in the order they were added and are cleared afterwards, so each runs at most
        // once.
        for (Runnable task : pendingTasks) {
            task.run();
        }
        pendingTasks.clear();
        // A taskType of 0, the default, skips the reward sync.
        if (taskType > 0) {
            new RewardSyncTask(activity, taskType) {
                @Override
                protected void onSuccess(Object o) throws Exception {
                    super.onSuccess(o);
                    // The task result is read as a RewardAmount, and the popup shows only when an
                    // amount came back.
                    RewardAmount amount = (RewardAmount) o;
                    if (amount != null) {
                        showReceiveRewardPopup(activity, amount.getCoupon(), amount.getBean());
                    }
                }
            }.execute();
        }
        if (listener != null) {
            listener.onSuccess(media, this);
        }
    }

    /**
     * The dialog, listener and queued tasks are dropped here, while the bitmap is left for
     * recycleBitmap to release.
     */
    public void release2() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
        listener = null;
        pendingTasks.clear();
    }
}
