/*
 * Shows one limited-time free book as a recycler row. findViews looks up the cover, title, price
 * and countdown views and wires the read button. refresh fills them from the current item through
 * bindInfo and bindCover. The read button opens the book details only when the host activity is a
 * FreeLimitActivity; it then stores a click stat and reports a tracking event. The countdown text
 * is computed from the book's tag and end date at refresh time, so it changes only when the row is
 * refreshed again.
 */
package app.ui.holder;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelverix.activity.BookDetailsActivity;
import com.pelverix.activity.FreeLimitActivity;
import com.pelverix.model.Book;
import com.pelverix.util.DroidUtil;
import com.pelverix.util.ImageLoaderUtil;
import com.yc.mxxs.R;
import commonutil.StringUtil;
import analytics.ActionType;
import analytics.StatRecord;
import app.stats.StatUploader;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class FreeLimitHolder extends BaseRecyclerHolder<Book> {

    private ImageView coverView;
    private TextView titleView, originalPriceView,
            currentPriceView, timeLimitView;

    public FreeLimitHolder(View itemView, Context context) {
        super(itemView, context);
    }

    @Override
    protected void findViews(View parentView) {
        bindViews2(parentView);
    }

    private void bindViews2(View parentView) {
        coverView = parentView.findViewById(R.id.item_free_limit_list_iv);
        titleView = parentView.findViewById(R.id.item_free_limit_book_title);
        originalPriceView = parentView.findViewById(R.id.item_free_limit_book_ori_price);
        currentPriceView = parentView.findViewById(R.id.item_free_limit_book_cur_price);
        timeLimitView = parentView.findViewById(R.id.item_free_limit_book_time_limit);
        // The click reads the item when the button is pressed, not when the row is bound, so a
        // recycled row opens the book it currently shows; a null item does nothing.
        parentView.findViewById(R.id.item_free_limit_read_btn)
                .setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        Book book = getItemData();
                        if (book == null) return;
                        // Other hosts are ignored because both the page origin and the stat record
                        // come from FreeLimitActivity.
                        Activity act = HotBook4ReadHolder.findActivity(view);
                        if (act instanceof FreeLimitActivity) {
                            BookDetailsActivity.openBook(book, act, ((FreeLimitActivity) act).getPageFromUrl());
                            // A failure while building or storing the stat is printed and
                            // swallowed, so the tracking event below still runs after the book
                            // opens.
                            try {
                                Map<String, String> eventParams = new HashMap<String, String>();
                                eventParams.put("book_id", book.getBookID());
                                eventParams.put("saleType", "限时免费");
                                StatRecord stat = ((FreeLimitActivity) act).buildStat(ActionType.click, "阅读_button", eventParams);
                                StatUploader.addToDB(stat);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            trackEvent(act, "Discounts_Book_Read", "限时优惠书籍阅读按钮点击数");
                        }
                    }
                });
    }

    /**
     * Reports one event whose parameter map holds a single entry, the id mapped to the value.
     */
    protected void trackEvent(Context context, String id, String value) {
        Map<String, String> map = new HashMap<String, String>();
        map.put(id, value);
        DroidUtil.reportEventWithParams(context, id, map);
    }

    /**
     * Left empty; all binding happens in refresh.
     */
    @Override
    protected void bindData() {

    }

    @Override
    protected void refresh() {
        bindInfo();
        bindCover();
    }

    @Override
    protected void onRecycle() {

    }

    private void bindInfo() {
        Book book = getItemData();
        titleView.setText(book.getBookTitle());
        // The original price is prefixed with the "原价：" label; the current price is shown exactly
        // as the book returns it.
        String priceRadio = "原价：" + book.getTempRow1();
        originalPriceView.setText(priceRadio);
        currentPriceView.setText(book.getTempRow2());
        timeLimitView.setText(formatCountdown(book));
    }

    private void bindCover() {
        loadCover(getItemData().getGenericBookCoverURL(), coverView);
    }

    /**
     * A blank URL or any exception from the loader both show the default cover instead of leaving
     * the view as it was.
     */
    private void loadCover(String coverUrl, ImageView coverView) {
        try {
            if (StringUtil.isEmpty(coverUrl)) {
                coverView.setImageResource(R.drawable.ic_book_default);
                return;
            }
            ImageLoaderUtil.displayDefaultImage(coverUrl, coverUrl, coverView, R.drawable.ic_book_default);
        } catch (Exception e) {
            coverView.setImageResource(R.drawable.ic_book_default);
        }
    }

    private String formatCountdown(Book book) {
        int bookTag = book.getBookTag();
        // && binds tighter than ||, so only tags 3 to 8 and 101 to 199 carry a countdown; every
        // other tag shows the expired text.
        boolean isLimitTag = bookTag >= 3 && bookTag <= 8 || bookTag > 100 && bookTag < 200;
        if (isLimitTag) {
            long limitTime = book.getMillisByEndDate();
            long now = System.currentTimeMillis();
            if (limitTime <= now) {
                return "活动已过期";
            } else {
                // limitTime is later than now on this branch, so the span is positive. It splits
                // into whole days, hours and minutes with seconds dropped: 90,061,000 ms gives 1
                // day 1 hour 1 minute.
                long timeSpan = Math.abs(limitTime - now);
                long days = timeSpan / (1000 * 60 * 60 * 24);
                long hours = timeSpan % (1000 * 60 * 60 * 24) / (1000 * 60 * 60);
                long minutes = timeSpan % (1000 * 60 * 60) / (1000 * 60);
                return String.format(Locale.CHINA, "还剩 %d 天 %d 时 %d 分", days, hours, minutes);
            }
        } else {
            return "活动已过期";
        }
    }
}
