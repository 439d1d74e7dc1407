/*
 * Holds one recommended book's display data and turns it into a card view for a card widget built
 * on BaseCardItem. getView inflates the card layout and fills in the title, the description, the
 * first tag and up to two categories. It also fills a top banner whose label comes from
 * getTopTipsBySubscript and whose text comes from getTapDescBySubscript. That text depends on the
 * subscript code, the stored VIP state and the expire time. Clicks go to the supplied listener,
 * and buildParamsMap packs the book id, request id and replace type into request parameters.
 */
package com.pelverix.model;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.api.ApiClient;
import com.pelverix.R;
import com.pelverix.util.AppPreferences;
import com.pelverix.util.ImageLoaderUtil;
import com.pelverix.widget.cardview.BaseCardItem;
import commonutil.DateUtil2;
import commonutil.StringUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BookCardItem extends BaseCardItem {

    private String bookId;
    private String      requestId;

    private String title;
    private int readPeopleCount;
    private String bookCover;
    private String bookName;
    private String recommendTxt;
    /**
     * Code that drives the top banner: 0 and 1 hide it, 200 marks a VIP book, and 3 to 8 or 101 to
     * 199 count as promotions with a countdown.
     */
    private int subscript;
    private List<String> categories;
    private List<String> tags;
    /**
     * Promotion end time as text; it is parsed with the pattern yyyy-MM-dd HH:mm:ss, and only when
     * the subscript is a promotion code.
     */
    private String expire;
    private float bookScore;
    private int replaceType;
    /**
     * Copied into each CardViewHolder.dataIndex by getView, so it stays 0 unless setIndex is
     * called before the view is built.
     */
    private int index;
    private String time;

    /**
     * May be null; both click handlers check it before calling.
     */
    private OnCardItemClickListener mOnStacksCardViewItemClickListener;

    public BookCardItem(Context context, String bookId,
                        String title,
                        int readPeopleCount,
                        String bookCover,
                        String bookName,
                        String recommendTxt,
                        int subscript,
                        List<String> categories,
                        List<String> tags,
                        String expire,
                        float bookScore,
                        String requestId,
                        OnCardItemClickListener onStacksCardViewItemClickListener) {
        super(context);
        this.bookId = bookId;
        this.title = title;
        this.readPeopleCount = readPeopleCount;
        this.bookCover = bookCover;
        this.bookName = bookName;
        this.recommendTxt = recommendTxt;
        this.subscript = subscript;
        this.categories = categories;
        this.tags = tags;
        this.expire = expire;
        this.bookScore = bookScore;
        this.requestId = requestId;
        this.mOnStacksCardViewItemClickListener = onStacksCardViewItemClickListener;
    }

    /**
     * Inflates a new view on every call instead of reusing v. It tags the view with a
     * CardViewHolder, so code holding the view can reach the love and delete views and the data
     * index through getTag().
     */
    @Override
    public View getView(View v, ViewGroup parent) {
        View v1 = View.inflate(mContext, R.layout.item_bf_recommend, null);
        ImageView item_bf_recommend_iv = (ImageView) v1.findViewById(R.id.item_bf_recommend_iv);
        TextView item_bf_recommend_tv = (TextView) v1.findViewById(R.id.item_bf_recommend_tv);
        TextView item_bf_recommend_desc = (TextView) v1.findViewById(R.id.item_bf_recommend_desc);
        TextView ivLove = (TextView) v1.findViewById(R.id.iv_love);
        TextView ivDel = (TextView) v1.findViewById(R.id.iv_del);


        LinearLayout item_bf_recommend_tv_tag_layout = (LinearLayout) v1.findViewById(R.id.item_bf_recommend_tv_tag_layout);
        TextView item_bf_recommend_tv_tag_first = (TextView) v1.findViewById(R.id.item_bf_recommend_tv_tag_first);
        TextView item_bf_recommend_tv_category_name_one = (TextView) v1.findViewById(R.id.item_bf_recommend_tv_category_name_one);
        TextView item_bf_recommend_tv_category_name_two = (TextView) v1.findViewById(R.id.item_bf_recommend_tv_category_name_two);
        TextView item_bf_recommend_read_try_tv = (TextView) v1.findViewById(R.id.item_bf_recommend_read_try_tv);


        LinearLayout item_bf_recommend_top_tag_layout = (LinearLayout) v1.findViewById(R.id.item_bf_recommend_top_tag_layout);
        TextView item_bf_recommend_top_tag_tv = (TextView) v1.findViewById(R.id.item_bf_recommend_top_tag_tv);
        TextView item_bf_recommend_top_tag_desc_tv = (TextView) v1.findViewById(R.id.item_bf_recommend_top_tag_desc_tv);

        CardViewHolder cardViewHolder = new CardViewHolder();
        cardViewHolder.ivDel = ivDel;
        cardViewHolder.ivLove = ivLove;
        cardViewHolder.dataIndex = this.index;
        v1.setTag(cardViewHolder);


        // A click anywhere on the card reports type 0, and the read_try view below reports type 1,
        // so the listener can tell the two apart.
        v1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnStacksCardViewItemClickListener != null) {
                    mOnStacksCardViewItemClickListener.onCardItemClick(bookId, title, 0);
                }
            }
        });
        item_bf_recommend_read_try_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnStacksCardViewItemClickListener != null) {
                    mOnStacksCardViewItemClickListener.onCardItemClick(bookId, title, 1);
                }
            }
        });

        item_bf_recommend_tv.setText(title);
        item_bf_recommend_desc.setText(recommendTxt);

        // The tag row is made visible only when at least one tag or category exists, and missing
        // pieces inside it are hidden one by one. For example, empty tags and categories [A] show
        // only A.
        if ((tags != null && tags.size() > 0)
                || (categories != null && categories.size() > 0)) {
            item_bf_recommend_tv_tag_layout.setVisibility(View.VISIBLE);
            if (tags != null && tags.size() > 0) {
                item_bf_recommend_tv_tag_first.setText(tags.get(0));
            } else {
                item_bf_recommend_tv_tag_first.setVisibility(View.GONE);
            }
            if (categories != null && categories.size() > 0) {
                item_bf_recommend_tv_category_name_one.setText(categories.get(0));
                if (categories.size() > 1) {
                    item_bf_recommend_tv_category_name_two.setText(categories.get(1));
                } else {
                    item_bf_recommend_tv_category_name_two.setVisibility(View.GONE);
                }
            } else {
                item_bf_recommend_tv_category_name_one.setVisibility(View.GONE);
                item_bf_recommend_tv_category_name_two.setVisibility(View.GONE);
            }
        }
        // Subscripts 0 and 1 make the banner INVISIBLE. For other codes the banner is shown only
        // when the description is non-empty and is not the expired string; otherwise it keeps the
        // visibility the layout declares.
        if (subscript != 0 && subscript != 1) {
            String tagDesc = getTapDescBySubscript(subscript);
            if (StringUtil.isNotEmpty(tagDesc) && !tagDesc.equals("活动已过期")) {
                item_bf_recommend_top_tag_layout.setVisibility(View.VISIBLE);
                item_bf_recommend_top_tag_tv.setText(getTopTipsBySubscript(subscript));
                item_bf_recommend_top_tag_desc_tv.setText(tagDesc);
            }
        } else {
            item_bf_recommend_top_tag_layout.setVisibility(View.INVISIBLE);
        }
        // The cover goes through ApiClient.toGoodBooksUrl before loading; the same URL is passed
        // as both URL arguments, with ic_book_default as the drawable resource.
        String url = ApiClient.toGoodBooksUrl(bookCover);
        ImageLoaderUtil.displayDefaultImage(url, url, item_bf_recommend_iv, R.drawable.ic_book_default);

        return v1;
    }

    /**
     * Picks the banner text in priority order. Promotion codes always give a countdown or the
     * expired string. Otherwise code 200 gives one of two VIP texts, depending on whether the user
     * has VIP. Any other code gives the discount text only for a VIP user with a bookScore above
     * 0, and an empty string in every other case.
     */
    private String getTapDescBySubscript(int subscript) {
        String result = "";
        boolean isVipBook = subscript == 200;
        VipInfo vipInfo = AppPreferences.getVipInfo();
        // A missing VipInfo counts as free time 0, so hasVip is false instead of failing on null.
        long vipFreeTime = vipInfo != null ? vipInfo.getVipFreeTime() : 0L;
        boolean hasVip = vipFreeTime > 0;
        if (isPromotion()) {
            long expireLong = DateUtil2.getMillonsByDateStr(this.expire, "yyyy-MM-dd HH:mm:ss");
            long now = System.currentTimeMillis();
            // Checked before the split, so the countdown never shows negative values.
            if (now > expireLong) return "活动已过期";
            // Splits the remaining milliseconds into days, leftover hours and leftover minutes.
            // For example, 2 days, 3 hours and 5 minutes left gives 仅剩2天3时5分. Under a day the day
            // part is dropped, as in 仅剩0时45分.
            long time = expireLong - now;
            long day = time / (1000 * 60 * 60 * 24);
            long hour = time % (1000 * 60 * 60 * 24) / (1000 * 60 * 60);
            long min = (time % (1000 * 60 * 60)) / (1000 * 60);
            StringBuilder timeSB = new StringBuilder();
            timeSB.append("仅剩");
            if (day > 0) timeSB.append(day).append("天");
            timeSB.append(hour).append("时").append(min).append("分");
            return timeSB.toString();
        }
        if (isVipBook) {
            if (hasVip) {
                result = "可享免费畅读特权";
            } else {
                result = "开通VIP，免费阅读此书";
            }
        } else {
            if (hasVip) {
                if (this.bookScore > 0) {
                    result = "可享8折优惠特权";
                } else result = "";
            } else {
                result = "";
            }
        }
        return result;
    }

    /**
     * True for codes 3 to 8 inclusive and 101 to 199; 100 and 200 fall outside, so 200 takes the
     * VIP branch.
     */
    private boolean isPromotion() {
        return (this.subscript >= 3 && this.subscript <= 8) || (this.subscript > 100 && this.subscript < 200);
    }

    public String getBookId() {
        return bookId;
    }

    public String getRequestId() {
        return requestId;
    }

    public String getTitle() {
        return title;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public int getSubscript() {
        return subscript;
    }

    /**
     * Always carries book_id and repeat. trace_info is added only for a non-empty request id, so
     * it is absent rather than empty for items without one.
     */
    public Map<String, Object> buildParamsMap() {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("book_id", getBookId());
        if (StringUtil.isNotEmpty(getRequestId())) {
            map.put("trace_info", getRequestId());
        }
        map.put("repeat", getReplaceType());
        return map;
    }

    public int getReplaceType() {
        return replaceType;
    }

    /**
     * Maps a subscript to its banner label. 0, 1 and any code without a case, such as 102, give an
     * empty string, and 4 and 7 share a label.
     */
    public static String getTopTipsBySubscript(int subscript) {
        String result = "";
        switch (subscript) {
            case 0:
                result = "";
                break;
            case 1:
                result = "";
                break;
            case 2:
                result = "精品推荐";
                break;
            case 3:
                result = "限时免费";
                break;
            case 4:
                result = "限时优惠";
                break;
            case 5:
                result = "千字优惠";
                break;
            case 6:
                result = "章节免费";
                break;
            case 7:
                result = "限时优惠";
                break;
            case 8:
                result = "按本打折";
                break;
            case 101:
                result = "一分一章";
                break;
            case 200:
                result = "VIP";
                break;
        }
        return result;
    }


    /**
     * Stored as the card view's tag by getView; dataIndex is the item index at the time the view
     * was built.
     */
    public static class CardViewHolder {
        public int dataIndex;
        public TextView ivLove;
        public TextView ivDel;
    }

    /**
     * type is 0 for a click on the card body and 1 for the read_try view.
     */
    public interface OnCardItemClickListener {
        void onCardItemClick(String bookID, String title, int type);
    }
}
