/*
 * Shows a list of limited-time discount books: cached banner books go in a header and in the first
 * rows, and sections loaded by a background task follow, each with a header card and book rows
 * laid out by the section's layout number. A fixed footer links to a wider free-books list.
 * Scrolling reports impressions for rows that newly come into view, so each card and book is sent
 * once until the next render clears the caches. Taps on rows open book details or the section's
 * full list and record click stats; cardCount marks where the banner rows end.
 */
package com.pelverix.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import analytics.ActionType;
import analytics.PageName;
import analytics.StatRecord;
import commonutil.DensityUtil;
import commonutil.JsonUtil;
import app.stats.StatUploader;
import app.task.TaskRunner;

import com.core.sdk.core.ActionBarConfig;
import com.pelverix.R;
import com.pelverix.adapter.HotAdapter;
import com.pelverix.base.SupperActivity;
import com.pelverix.fragment.BookShelfFragment;
import com.pelverix.model.Book;
import app.bookmodel.BookSummary;
import com.pelverix.model.BookTag2;
import com.pelverix.model.CardModel;
import com.pelverix.model.ListItemModel;
import com.pelverix.model.SectionCard;
import com.pelverix.model.SendStat;
import com.pelverix.task.GetBookShelfBannerTask;
import com.pelverix.task.LoadFreeLimitTask;
import com.pelverix.util.AppPreferences;
import com.pelverix.widget.HotListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import roboguice.inject.InjectView;

/**
 * 优惠列表界面
 */
public class FreeLimitActivity extends SupperActivity implements AdapterView.OnItemClickListener, ListItemModel.ItemActionListener {

    /**
     * Builds a plain intent with no extras; the channel is not passed here but read from
     * preferences in onCreate.
     */
    public static Intent createIntent(Context ctx) {
        Intent intent = new Intent(ctx, FreeLimitActivity.class);
        return intent;
    }

    @Override
    protected int getContentView() {
        return R.layout.act_free_limit;
    }

    @Override
    protected ActionBarConfig onActionBarCreate() {
        return new ActionBarConfig("限时优惠");
    }

    @InjectView(R.id.act_free_limit_root)
    ViewGroup rootView;
    @InjectView(R.id.act_free_limit_list_view)
    HotListView listView;
    HotAdapter adapter;
    /**
     * Preference tag id captured once in onCreate; it picks the tab name, the header color, the
     * flow-name suffix and whether initFlowType does anything.
     */
    private int channelType;
    /**
     * Becomes true once the banner header is added; showBanners then returns early, so a retry
     * never adds a second header, and renderSections uses it to decide whether to build banner
     * rows.
     */
    private boolean bannerShown = false;

    /**
     * Guards addMoreFooter so reloads never stack a second footer view.
     */
    private boolean footerShown = false;

    private List<Book> banners; // 限时优惠banner数据

    /**
     * Adapter row count taken right after the banner rows are added, so banners plus the
     * separators between them; for example 3 banners give 3 rows of type 19 and 2 of type 7, so 5.
     * It stays 0 when there are no banners, which turns off the flow branches in the reporting
     * code.
     */
    private volatile int cardCount = 0;

    /**
     * Last reported visible range in ListView positions, headers included; starting at -1 makes
     * the first scroll report every visible row.
     */
    private int firstVisible = -1, lastVisible = -1;

    /**
     * Set only by initFlowType, from the preference tag id.
     */
    private int flowType;

    /**
     * Maps the adapter position of each section header row (type 3) to that section's card, so
     * reportVisibleItems can find a card from a visible position.
     */
    final SparseArray<CardModel> cards = new SparseArray<>();
    /**
     * Card id string to card model, filled while rendering; header-row taps use it to get the
     * title for the full list, and a repeated id overwrites the earlier entry.
     */
    private Map<String, CardModel> cardMap = new HashMap<>();
    /**
     * Used as a set of impression keys already sent; the value is only a placeholder. Keys take
     * the form of the view action, then "_", then either the card title plus "_card" or the book
     * id.
     */
    private volatile Map<String, String> pvMap = new HashMap<>();

    /**
     * Send-from title of each card already reported; once one card with a given send-from title is
     * reported, later cards with the same send-from title get no impression even if their titles
     * differ.
     */
    final Map<String, String> sendFromMap = new HashMap<>();

    private boolean morePvSent = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be read before initFlowType and the load task, since both depend on channelType.
        this.channelType = AppPreferences.getHobbyLastSendTagId();
        // Created here but not attached; renderSections attaches it once data arrives.
        adapter = new HotAdapter(this);
        listView.setOnItemClickListener(this);
        initFlowType();
        loadFreeLimitBooks();
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // With no visible rows this gives first minus one, so the loop in
                // reportVisibleItems runs zero times.
                int last = firstVisibleItem + visibleItemCount - 1;
                reportVisibleItems(firstVisibleItem, last);
            }
        });

        try {
            // Page-view stat with the behavior path; any failure is only printed, so analytics can
            // never stop the screen from opening.
            StatUploader.addToDB(buildStat(ActionType.view, PageName.page_self.name(), null)
                    .addPageHistoryMap(getBehaviorPath()));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // [自埋点]限时优惠-PV
        recordEventWithParam("Discounts_PV", "限时优惠页面展示数");
    }

    @Override
    protected void onRetryClick() {
        // Reloads everything; the guards in showBanners and addMoreFooter keep the header and
        // footer from being added twice.
        loadFreeLimitBooks();
    }

    @Override
    protected  void onDestroy(){
        super.onDestroy();
        if(adapter!=null){
            adapter.destroy();
            this.adapter=null;
        }
    }
    /**
     * Adds a header showing the number of cached banner books; it does nothing if the header is
     * already there or the cache is empty. The cached list is used without a null check, so the
     * cache must return a list.
     */
    private void showBanners(){
        if(bannerShown){
            return;
        }
        banners = GetBookShelfBannerTask.getCachedBanners();
        if(banners.size()==0){
            bannerShown=false;return;
        }
        // Clears any error view from an earlier failed load so the list can be seen again.
        removeErrorView();
        // Inflated against the list so its layout params fit, but not attached, because
        // addHeaderView attaches it.
        LinearLayout headerView = (LinearLayout) inflater.inflate(R.layout.header_act_free_limit, listView,false);
        TextView countView = (TextView) headerView.findViewById(R.id.header_act_free_limit_book_count);
        countView.setText("共 " + banners.size() + " 本");
        listView.addHeaderView(headerView);
        bannerShown = true;
    }

    /**
     * Shows a progress dialog and runs the load task for the current channel. onFinally runs after
     * onException too, so after a failure the screen still renders with whatever getResult()
     * returns; renderSections treats null or empty as no sections, and banners can still appear.
     */
    private void loadFreeLimitBooks(){
        showProgressDialog("");
        new LoadFreeLimitTask(this, channelType){
            @Override
            protected void onException(Exception e) throws RuntimeException {
                super.onException(e);
                FreeLimitActivity.this.showErrorView(rootView,e);
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                try {
                    FreeLimitActivity.this.renderSections(getResult());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                FreeLimitActivity.this.closeProgressDialog();
            }
        }.execute();
    }

    /**
     * Rebuilds all adapter rows. Banners are handled first so bannerShown is current for the empty
     * check, and the empty view is shown only when there are neither banners nor sections. Rows go
     * in this order: banner rows, a type-18 split row, then each section as a spacer row (5), a
     * header row (3) and its book rows.
     */
    private void renderSections(List<BookTag2> sections){
        showBanners();
        boolean hasHotList = sections!=null&&sections.size()>0;

        if(!hasHotList && !bannerShown){
            showEmptyView(rootView);
            return;
        }

        if(hasHotList || bannerShown){
            addMoreFooter();
        }

        // The adapter is attached only once, and recreated if onDestroy released it.
        if(listView.getAdapter()==null){
            if(adapter==null){
                adapter=new HotAdapter(this);
            }
            listView.setAdapter(adapter);
        }
        // Caches are cleared before the rows are rebuilt so the position keys in cards match the
        // new rows and impressions can be sent again.
        clearCaches();
        adapter.clear();

        if(bannerShown){
            // Each banner becomes a type-19 row with an empty SendStat, so openBook still acts on
            // it, and a type-7 separator goes between banners but not after the last one.
            int count = banners.size();
            for (int i = 0; i < count; i++) {
                Book book = banners.get(i);
                SendStat stat = new SendStat();
                ListItemModel item=new ListItemModel<>(19,book);
                item.setStat(stat);
                adapter.add(item);
                if(i!=count-1){
                    adapter.add(new ListItemModel(7));
                }
            }
            adapter.notifyDataSetChanged();

            cardCount = adapter.getCount();

        }

        if(!hasHotList){
            return;
        }

        // The split row is added only when at least one section exists, so banner-only pages end
        // right after the banners.
        ListItemModel splitListItem = new ListItemModel<>(18);
        adapter.add(splitListItem);

        int size = sections.size();
        for (int i = 0; i < size; i++) {
            BookTag2 section = sections.get(i);

            final String cardId = section.getId() + "";
            final String title = section.getName();

            CardModel cardModel = section.getTempCard();
            cardMap.put(cardId, cardModel);

            // One SendStat is shared by every book row of this section.
            SendStat sendStat = new SendStat();
            sendStat.setFrom(section.getTagDataSource());
            sendStat.setTagName(title);
            sendStat.setTabName(channelTitle());
            int maxItems = BookShelfFragment.getFixedHeaderCount();

            int layout = section.getLayout();
            List<BookSummary> books = section.getBooks();
            if(books==null|| books.size()==0){
                continue;
            }

            // Only sections with 3 to 15 books are shown; a section with 2 or 16 books adds
            // nothing, not even its header.
            if (books.size() >= 3 && books.size() <= 15) {
                for (BookSummary bs : books) {
                    // The card name set here becomes part of the click and impression targets in
                    // openBook and reportBookPv.
                    bs.setTempCardName(title);
                    bs.setTempCard(section.getSimpleClone());
                }

                // The header's "more" flag depends on the server's total count, not on how many
                // books are shown.
                boolean more = section.getTempTotalCount() > 3;

                // Layout 1 and 12–17 list every book as a type-4 row with separators between them.
                if (layout == 1
                    || (layout >= 12 && layout <= 17)
                        ) {
                    ListItemModel item1 = new ListItemModel<>(5);
                    adapter.add(item1);

                    ListItemModel item = new ListItemModel<>(3);

                    SectionCard item1Data = new SectionCard<>(title, cardId, getChannelColor(), more);
                    item1Data.setCard(section.getSimpleClone());
                    item.setData(item1Data);

                    // The count taken before adding the header equals the header's own adapter
                    // position; for example 5 banner rows plus the split row put the spacer at 6
                    // and the header at 7, so the card is stored under 7.
                    putCard(adapter.getCount(), section.getTempCard());

                    adapter.add(item);
                    if (books.size() > 0) {
                        final int allSize = books.size();
                        for (int j = 0; j < allSize; j++) {
                            BookSummary info = books.get(j);
                            Book book = info.toBook();
                            ListItemModel bookItem = new ListItemModel<>(4);
                            bookItem.setStat(sendStat);
                            bookItem.setData(book);
                            adapter.add(bookItem);
                            if (j != allSize - 1) {
                                adapter.add(new ListItemModel(7));
                            }
                        }
                    }
                }
                else if (layout == 2
                        ) {
                    ListItemModel item1 = new ListItemModel<>(5);
                    adapter.add(item1);

                    ListItemModel item = new ListItemModel<>(3);

                    SectionCard item1Data = new SectionCard<>(title, cardId, getChannelColor(), more);
                    item1Data.setCard(section.getSimpleClone());
                    item.setData(item1Data);
                    putCard(adapter.getCount(), section.getTempCard());

                    adapter.add(item);
                    if (books.size() > 0) {
                        Book bookModel = books.get(0).toBook();
                        ListItemModel bookItem = new ListItemModel<>(4);
                        bookItem.setStat(sendStat);
                        bookItem.setData(bookModel);
                        adapter.add(bookItem);
                        final int allSize = books.size();
                        for (int j = 1; j < allSize; j++) {
                            BookSummary info = books.get(j);
                            Book book = info.toBook();
                            bookItem = new ListItemModel<>(8);
                            bookItem.setStat(sendStat);
                            bookItem.setData(book);
                            adapter.add(bookItem);
                            if (j != allSize - 1) {
                                adapter.add(new ListItemModel(7));
                            }
                        }
                    }

                }
                else if (layout == 3
                        ) {
                    ListItemModel item1 = new ListItemModel<>(5);
                    adapter.add(item1);

                    ListItemModel item = new ListItemModel<>(3);

                    SectionCard item1Data = new SectionCard<>(title, cardId, getChannelColor(), more);
                    item1Data.setCard(section.getSimpleClone());
                    item.setData(item1Data);
                    putCard(adapter.getCount(), section.getTempCard());

                    adapter.add(item);
                    if (books.size() > 0) {
                        Book bookModel = books.get(0).toBook();
                        ListItemModel bookItem = new ListItemModel<>(6);
                        bookItem.setStat(sendStat);
                        bookItem.setData(bookModel);
                        adapter.add(bookItem);
                        List<Book> bookList = new ArrayList<>();

                        final int allSize = books.size();
                        for (int j = 1; j < allSize; j++) {
                            BookSummary info = books.get(j);
                            Book book = info.toBook();
                            bookList.add(book);
                        }
                        ListItemModel listItem = new ListItemModel<>(0);
                        listItem.setCcb(this);
                        listItem.setStat(sendStat);
                        listItem.setData(bookList);
                        adapter.add(listItem);
                    }

                }else if (layout == 6
                        || layout == 7
                        || layout == 9
                        ) {
                    ListItemModel item1 = new ListItemModel<>(5);
                    adapter.add(item1);

                    ListItemModel item = new ListItemModel<>(3);
                    SectionCard item1Data = new SectionCard<>(title, cardId, getChannelColor(), more);
                    item1Data.setCard(section.getSimpleClone());
                    item.setData(item1Data);
                    putCard(adapter.getCount(), section.getTempCard());

                    adapter.add(item);
                    if (books.size() > 0) {
                        // 每3本书一组，不足3本的剩余部分不显示
                        List<Book> bookList =null;
                        List<List<Book>> bookGroups = new ArrayList<>();

                        int allSize = books.size();

                        for (int j = 0; j < allSize; j++) {
                            BookSummary info = books.get(j);
                            if(bookList==null){
                                bookList=new ArrayList<>();
                            }
                            bookList.add(info.toBook());
                            if(bookList.size()>=3){
                                bookGroups.add(bookList);
                                bookList=null;
                            }
                        }
                        int k = 0;
                        for (List<Book> group:bookGroups){
                            ListItemModel listItem = new ListItemModel<>(k==0 ? 0 : 14);
                            listItem.setCcb(this);
                            listItem.setStat(sendStat);
                            listItem.setData(group);
                            adapter.add(listItem);
                            k++;
                        }
                    }
                } else {
                    List<Book> list = new ArrayList<>();
                    List<Book> msg = new ArrayList<>();
                    for (BookSummary summary : books) {
                        if (list.size() < maxItems) {
                            list.add(summary.toBook());
                        } else {
                            msg.add(summary.toBook());
                        }
                    }
                    final ListItemModel item1 = new ListItemModel<>(5);
                    adapter.add(item1);
                    ListItemModel item = new ListItemModel<>(3);
                    SectionCard item1Data = new SectionCard<>(title, cardId, getChannelColor(), more);
                    item1Data.setCard(section.getSimpleClone());
                    item.setData(item1Data);
                    putCard(adapter.getCount(), section.getTempCard());
                    adapter.add(item);

                    ListItemModel listItem1 = new ListItemModel<>(0);
                    listItem1.setCcb(this);
                    listItem1.setData(list);
                    listItem1.setStat(sendStat);
                    adapter.add(listItem1);

                    adapter.add(new ListItemModel(7));
                    int mSize = msg.size();
                    for (int k = 0; k < mSize; k++) {
                        Book book = msg.get(k);
                        ListItemModel bookItem = new ListItemModel<>(1);
                        bookItem.setStat(sendStat);
                        bookItem.setData(book);
                        adapter.add(bookItem);
                        if (k != mSize - 1) {
                            adapter.add(new ListItemModel(7));
                        }
                    }
                }
            }
        }

        // A single notify after all sections are added refreshes the list once.
        adapter.notifyDataSetChanged();
    }

    /**
     * Tab name stored on each section's SendStat; any channel not listed, 2 included, gets the
     * last name.
     */
    private String channelTitle(){
        int send = channelType;
        switch (send) {
            case 1:
                return "男生免费";
            case 66:
                return "漫画免费";
            case 3:
                return "免费";
            case 22:
                return "出版免费";
            case 55:
                return "VIP免费";
            default:
        }
        return "女生免费";
    }

    /**
     * Header color for the section cards; channels not listed, such as 55 or 66, get the same
     * value as channel 1, which is also the footer button's color.
     */
    private int getChannelColor(){
         if(channelType==1){
            return -11363329;
        }else if(channelType==2){
            return -30790;
        }else if(channelType==3){
            return -10567175;
        }else if(channelType==22){
            return -8595090;
        }
        return -11363329;
    }


    /**
     * Builds the footer in code. The layout subclass reports a footer impression whenever its
     * window becomes visible, and reportMoreFooterPv limits that to one stat per activity.
     */
    private void addMoreFooter() {

        if(footerShown) {
            return;
        }

        LinearLayout moreLayout = new LinearLayout(this) {
            @Override
            protected void onWindowVisibilityChanged(int visibility) {
                super.onWindowVisibilityChanged(visibility);

                if (visibility == View.VISIBLE) {
                    reportMoreFooterPv();
                }
            }
        };

        moreLayout.setOrientation(LinearLayout.HORIZONTAL);
        moreLayout.setGravity(Gravity.CENTER);
        // Keeps the inner button from taking focus in the list; the button handles its own taps.
        moreLayout.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
        moreLayout.setLayoutParams(params);
        // Sizes are given in dp and converted to pixels for this screen's density.
        int moreTip = DensityUtil.dip2px(this, 20f);
        moreLayout.setPadding(moreTip, moreTip, moreTip, moreTip);

        TextView tv = new TextView(this);
        tv.setTextColor(Color.WHITE);
        tv.setText("更多免费好书");
        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        int moreBtnHorMargin = DensityUtil.dip2px(this, 50f);
        int moreBtnVerMargin = DensityUtil.dip2px(this, 12f);
        tv.setPadding(moreBtnHorMargin, moreBtnVerMargin, moreBtnHorMargin, moreBtnVerMargin);


        GradientDrawable gd = new GradientDrawable();
        gd.setColor(-11363329);
        gd.setCornerRadius(DensityUtil.dip2px(this, 25f));
        tv.setBackgroundDrawable(gd);

        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the wider list with channel argument 3 and the free label, whatever the
                // current channel is.
                FreeLimitActivity.this.startActivity(HotActivity.createIntent(FreeLimitActivity.this, 3, "免费"));

                // [自埋点]限时优惠-底部更多免费好书-点击数、底部更多免费好书的内容名称
                try {
                    StatUploader.addToDB(buildStat(ActionType.click, "更多免费好书", null));
                    recordEventWithParam("Discounts_More_Click", "页面底部“更多免费好书”点击数");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        moreLayout.addView(tv);

        listView.addFooterView(moreLayout);

        footerShown = true;
    }

    @Override
    public void onItemClick(AdapterView<?> itemAdapterView, View view, int position, long id) {

        if (itemAdapterView == listView) {
            // ListView positions count header rows, so the header count is taken away; footer taps
            // fall past the adapter count and are ignored.
            int pos = position - listView.getHeaderViewsCount();
            if (pos < 0 || pos >= adapter.getCount()) {
                return;
            }

            ListItemModel listItem = adapter.getItemAt(pos);

            if(listItem==null){
                return;
            }

            int type = listItem.getItemViewType();

            // Spacers, separators and grid rows are ignored here; books inside grid rows arrive
            // through callback.
            if (type == 5
                    || type == 7
                    || type == 0
                    || type == 2) {
                return;
            }
            if (type == 9) {
                return;
            }

            // Single-book rows open details; banner rows (19) pass false so the tap is recorded as
            // a discount-book click, not a card-item click. Types 14 and 18 match no branch and do
            // nothing.
            if (type == 1
                    || type == 4
                    || type == 6
                    || type == 8
                    ||type == 19
                ) {
                openBook(position, (Book) listItem.getData(), listItem.getStat(), type == 19?false:true);
            }
            // 卡片更多
            else if (type == 3) {
                SectionCard card = (SectionCard) listItem.getData();
                String cardTypeId = card.getCardTypeId();
                // The id comes from a header built in the same render that filled cardMap, so the
                // lookup finds the card that render stored.
                String cardName = cardMap.get(cardTypeId).getTitle();
                startActivity(NewBookListActivity.buildBookTagIntent(this, cardTypeId, cardName));

                // [自埋点]限时优惠-卡片-更多，当前操作卡片名称_更多
                try {
                    String target =  card.getTitle() + "_更多_button";
                    StatRecord statRecord = buildStat(ActionType.click, target, card.getCard());
                    StatUploader.addToDB(statRecord);
                    recordEvent("Discounts_Card_More_Click", target);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void callback(Book book, int i, int i1, SendStat sendStat) {
        openBook(i, book, sendStat, true);
    }

    /**
     * Acts only on the free channel (3); it then maps preference id 1, 2 or 22 to flow type 4, 5
     * or 6, and any other id leaves flowType at 0.
     */
    private void initFlowType() {

        if (!isFreeChannel()) return;

        // 根据当前频道初始化占比类型
        int sourceTypeId = AppPreferences.getHobbyLastSendTagId();
        if (sourceTypeId == 1) {
            flowType = 4;
        } else if (sourceTypeId == 2) {
            flowType = 5;
        } else if (sourceTypeId == 22) {
            flowType = 6;
        }
    }

    private boolean isFreeChannel() {
        // 是否为“免费”频道
        int sourceTypeId = this.channelType;
        return sourceTypeId == 3;
    }


    /**
     * Does nothing when sendStat is null. It reports a recommendation click or a view event
     * depending on isDG, opens the details screen with this class name as the source, and then
     * records the click stat. Stat failures are only printed, after the screen has already opened.
     */
    private void openBook(int position, Book book, SendStat sendStat, boolean reportUnder) {

        if (sendStat != null) {

            if (sendStat.isDG()) {
                TaskRunner.reportEvent(book.getBookID(), app.event.ActionType.Rec_click, book.getRequestId());
            } else {
                TaskRunner.reportEvent(book.getBookID(), app.event.ActionType.View, book.getRequestId());
            }

            startActivity(BookDetailsActivity.createIntent(this, book, FreeLimitActivity.class.getSimpleName()));

            Map<String, String> map = null;
            try {
                String item = "";

                // For true, the target is the card name plus "_item" with no params; for false,
                // the target is the discount item and the params carry the book id and a sale
                // type, where book tag 3 means limited-time free.
                if(reportUnder){
                    // [自埋点]限时优惠-某卡片内容-点击数、卡片中点击的当前书籍名称_当前内容卡片名称_卡片item
                    item = book.getTempCardName() + "_item";
                    recordEvent("Discounts_Card_Click", book.getBookTitle()
                            + "_" + book.getTempCardName() + "_cardItem");
                }else{
                    item = "优惠_item";
                    // [自埋点]限时优惠-书籍内容-点击数、书籍限时优惠的saleType、当前点击的书籍名称_优惠_item
                    map = new HashMap<>();
                    map.put("book_id", book.getBookID());
                    map.put("saleType", book.getBookTag() == 3 ? "限时免费" : "限时优惠");
                    recordEvent("Discounts_Book_Click", book.getBookTitle() + "_优惠_item");
                }
                StatRecord statRecord = buildStat(ActionType.click, item, map);
                statRecord.addParamForAction(book.buildParamsMap());
                StatUploader.addToDB(statRecord);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }


    private void putCard(int position, CardModel card) {
        cards.put(position, card);
    }

    private void markPv(String cardId) {
        pvMap.put(cardId, "-");
    }

    // 清理缓存记录
    private void clearCaches() {
        cardMap.clear();
        sendFromMap.clear();
        cards.clear();
        pvMap.clear();

    }

    private boolean hasPv(String key) {
        return pvMap.containsKey(key);
    }

    /**
     * For example channel 2 gives "FreeLimit_FlowPV_W"; channels with no suffix, such as 55 or 66,
     * give just "FreeLimit_FlowPV_".
     */
    private String getFlowPvName() {
        StringBuilder sb = new StringBuilder();
        sb.append("FreeLimit_FlowPV_");
        return appendFlowSuffix(sb);
    }

    private String appendFlowSuffix(StringBuilder sb) {
        int sourceTypeId = this.channelType;
        if (sourceTypeId == 1) {
            sb.append("M");
        } else if (sourceTypeId == 2) {
            sb.append("W");
        } else if (sourceTypeId == 3) {
            sb.append("F");
        } else if (sourceTypeId == 22) {
            sb.append("P");
        }
        return sb.toString();
    }

    /**
     * The suffix is "default" unless banners exist and the given first visible position is at or
     * past the banner rows. Cards are filtered twice, first by send-from title and then by the
     * card-title key in pvMap; the suffix is stored but not added to the sent stat.
     */
    private void reportCardPv(CardModel card, int firstVisible) {

        if (card == null) return;

        String suffix = "default";
        if (cardCount > 0 && firstVisible >= cardCount) {
            suffix = getFlowPvName();
        }

        String sendFromTitle = card.getSendFromTitle();
        if (sendFromMap.containsKey(sendFromTitle)) {
            return;
        }
        sendFromMap.put(sendFromTitle, suffix);

        String key = "";

        // [自埋点]限时优惠-卡片-PV、卡片名称
        try {
            key = ActionType.view + "_" + card.getTitle() + "_card";
            if (!hasPv(key)) {
                String title = card.getTitle();
                StatRecord statRecord = buildStat(ActionType.view, title + "_card", card.getCard());
                StatUploader.addToDB(statRecord);
                // Marked only after the stat is queued, so a failed attempt can be retried on a
                // later scroll.
                markPv(key);
                recordEventWithParam("Discounts_Card_PV", title);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Called on every scroll callback but works only when the range changes, and only on positions
     * outside the previous range. For example going from 0–4 to 2–7 looks only at 5, 6 and 7.
     * After a fast jump, rows scrolled past between two callbacks are never seen.
     */
    private void reportVisibleItems(int firstVisibleItem, int lastVisibleItem) {

        if (firstVisible == firstVisibleItem && lastVisible == lastVisibleItem) {
            return;
        }

        boolean hasCard = cards.size() > 0;

        for (int i = firstVisibleItem; i <= lastVisibleItem; i++) {

            if (i < firstVisible || i > lastVisible) {

                // Header rows give a negative position; cards.get then returns null and the range
                // check below skips them.
                int pos = i - listView.getHeaderViewsCount();

                if (hasCard) {
                    CardModel card = cards.get(pos);
                    if (card != null) {
                        reportCardPv(card, firstVisibleItem);
                    }
                }

                // ListView positions also count header and footer rows, so the header count is
                // subtracted and indices outside the adapter's items are skipped here.
                if (pos >= 0 && pos < adapter.getCount()) {

                    ListItemModel listItem = adapter.getItemAt(pos);
                    Object listData = listItem.getData();

                    // Past the banner rows, any book row and any list of books is reported as a
                    // section item; one failing element ends reporting for the rest of that row.
                    if (cardCount > 0 && firstVisibleItem > cardCount) {
                        try {
                            if (listData instanceof Book) {
                                reportBookPv((Book) listData, false);
                            } else if (listData instanceof List) {
                                List bs = (List) listData;
                                if(bs.size()>0){
                                    for (Object object : bs) {
                                        reportBookPv((Book) object, false);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        if (listData instanceof Book) {
                            final Book book = (Book) listData;
                            // Before that point, banner rows report as discount books and other
                            // single-book rows as section items; list rows are reported only for
                            // grid types 0 and 14.
                            if (listItem.getItemViewType() == 19) {
                                try {
                                    reportBookPv(book, true);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                try {
                                    reportBookPv(book, false);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        } else if (listItem.getItemViewType() == 0
                                || listItem.getItemViewType() == 14) {
                            try {
                                List bs = (List) listData;
                                if (bs != null && bs.size() > 0) {
                                    for (Object object : bs) {
                                        reportBookPv((Book) object, false);
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

            }
        }

        // Stored last, so the next callback compares against the range just handled.
        firstVisible = firstVisibleItem;
        lastVisible = lastVisibleItem;
    }

    /**
     * De-duplicates by book id, so a book that appears both in a banner and in a section is
     * reported only the first time it is seen, with that row's target. Banner impressions also
     * send the custom event with the sale type.
     */
    private void reportBookPv(Book book, boolean isBannerView) {

        try {
            String id = book.getBookID();
            String key = ActionType.view.name() + "_" + id;

            if (!hasPv(key)) {
                Map<String, String> map = null;
                String target = "";

                if(isBannerView){
                    // [自埋点]限时优惠-书籍内容-展示数、书籍限时优惠的saleType、当前书籍名称_优惠_item
                    target = "优惠_item";
                    map = new HashMap<>();
                    map.put("book_id", id);
                    map.put("saleType", book.getBookTag() == 3 ? "限时免费" : "限时优惠");
                    recordEventWithParam("Discounts_Book_PV", book.getBookTitle() + "_优惠_item");
                }else {
                    target = book.getTempCardName() + "_item";
                }

                StatRecord statRecord = buildStat(ActionType.view, target, map);
                statRecord.addParamForAction(book.buildParamsMap());
                StatUploader.addToDB(statRecord);
                markPv(key);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The flag is set only after the stat is queued. The custom event is sent on each call until
     * that succeeds, so a failing stat can send it again on later visibility changes.
     */
    private void reportMoreFooterPv() {

        if (morePvSent) {
            return;
        }

        try {
            StatRecord statRecord = buildStat(ActionType.view, "更多免费好书", null);
            StatUploader.addToDB(statRecord);
            morePvSent = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // [自埋点]限时优惠-底部更多免费好书-展示数
        recordEventWithParam("Discounts_More_PV", "页面底部“更多免费好书”展示数");
    }

    /**
     * Every stat carries this fixed page name, the parent page key and the behavior extras; params
     * of any shape are turned into JSON with Gson only when they are not null.
     */
    public StatRecord buildStat(ActionType actionType, String target, Object params) {

        StatRecord statRecord = StatRecord.getNewInstance();
        statRecord.setPage("书架优惠页面");
        statRecord.setParentPage(getPageKey());
        statRecord.addParamForPage(getBehaviorExtras());
        if (params != null) {
            statRecord.setActionParams(JsonUtil.getGson().toJson(params));
        }
        statRecord.setAction(actionType.name());
        statRecord.setTarget(target);
        return statRecord;
    }

    @Override
    public boolean onReadBtnClick(SendStat sendStat, Book book, int i, Object o) {
        return false;
    }
}
