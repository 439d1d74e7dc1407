/*
 * Shows one limited-time free book as a plain item holder. findViews looks up the views and wires
 * the read button. refresh fills the title, prices and countdown, and bindData loads the cover, so
 * text and image are set by separate calls. The read button opens the book details only inside a
 * FreeLimitActivity; it then stores a click stat and reports a tracking event. The countdown is
 * worked out from the book's tag and end date each time refresh runs.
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

public class FreeLimitListHolder extends BaseItemHolder<Book> {

    private ImageView coverView;
    private TextView titleView, originalPriceView,
            currentPriceView, timeLimitView;

    @Override
    public void findViews(View parentView) {
        coverView = parentView.findViewById(R.id.item_free_limit_list_iv);
        titleView = parentView.findViewById(R.id.item_free_limit_book_title);
        originalPriceView = parentView.findViewById(R.id.item_free_limit_book_ori_price);
        currentPriceView = parentView.findViewById(R.id.item_free_limit_book_cur_price);
        timeLimitView = parentView.findViewById(R.id.item_free_limit_book_time_limit);
        parentView.findViewById(R.id.item_free_limit_read_btn)
                .setOnClickListener(new View.OnClickListener() {
                    // getData() is read at click time, so the button acts on whatever book is
                    // bound at that moment; a null book does nothing.
                    public void onClick(View view) {
                        Book book = getData();
                        if (book == null) return;
                        Activity act = HotBook4ReadHolder.findActivity(view);
                        // Only a FreeLimitActivity host supplies the page origin and builds the
                        // stat, so other hosts get no action.
                        if (act instanceof FreeLimitActivity) {
                            BookDetailsActivity.openBook(book, act, ((FreeLimitActivity) act).getPageFromUrl());
                            // Stat errors are printed and swallowed so the tracking call below
                            // still runs.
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
     * Sends a one-entry map keyed by the event id as the reported parameters.
     */
    protected void trackEvent(Context context, String id, String value) {
        Map<String, String> map = new HashMap<String, String>();
        map.put(id, value);
        DroidUtil.reportEventWithParams(context, id, map);
    }

    @Override
    public void refresh() {
        // Text only; the cover image is loaded separately in bindData.
        Book book = getData();
        titleView.setText(book.getBookTitle());
        String priceRadio = "原价：" + book.getTempRow1();
        originalPriceView.setText(priceRadio);
        currentPriceView.setText(book.getTempRow2());
        timeLimitView.setText(formatCountdown(book));
    }

    @Override
    public void bindData() {
        loadCover(getData().getGenericBookCoverURL(), coverView);
    }

    /**
     * A blank URL or a loader exception both fall back to the default cover image.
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
        // && binds tighter than ||, so this covers tags 3 to 8 or 101 to 199; any other tag shows
        // the expired text.
        boolean isLimitTag = bookTag >= 3 && bookTag <= 8 || bookTag > 100 && bookTag < 200;
        if (isLimitTag) {
            long limitTime = book.getMillisByEndDate();
            long now = System.currentTimeMillis();
            if (limitTime <= now) {
                return "活动已过期";
            } else {
                // The span is positive on this branch; for example, 3,720,000 ms left gives 0 days
                // 1 hour 2 minutes, with leftover seconds dropped.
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
