/*
 * Shows a swipeable stack of recommended book cards that are loaded page by page through a date
 * cursor. A like swipe or the collect button adds the top book to the shelf, and a dislike swipe
 * or the delete button only records stats. Each BookShelfTask page is appended to books and
 * indexByBookId, then turned into cards by appendBooks. onCardSwiped moves cardIndex forward each
 * time the adapter drops its top card, and reads the direction that onCardSwiping stored for that
 * card. Opening a card sets pendingBookId, and onResume checks that id against the shelf to remove
 * the card if the book was added meanwhile.
 */
package com.pelverix.activity;

import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.stats.StatUploader;
import app.stats.TimedCode;

import analytics.ActionType;
import analytics.PageName;
import analytics.StatRecord;

import commonutil.DateUtil2;
import commonutil.FileUtil2;
import commonutil.StringUtil;
import com.pelverix.util.ToastUtil;

import com.pelverix.R;
import com.pelverix.adapter.CardStackAdapter;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.base.SupperActivity;
import com.pelverix.fragment.BookShelfFragment;
import com.pelverix.model.Book;
import com.pelverix.model.BookCardItem;
import com.pelverix.model.BookListResult;
import com.pelverix.model.BookRecommend;
import com.pelverix.model.JumpTarget;
import com.pelverix.model.RecommendEmptyItem;
import com.pelverix.task.AddBookTask;
import com.pelverix.task.BookShelfTask;
import com.pelverix.task.LoadAllBookIdFromDB;
import com.pelverix.task.LoadRecentBooksTask;
import com.pelverix.util.ActivityHelper;
import com.pelverix.util.AppPreferences;
import com.pelverix.util.BitmapBlur;
import com.pelverix.util.LandOpener;
import com.pelverix.widget.cardview.BaseCardItem;
import com.pelverix.widget.cardview.StackCardsView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import roboguice.inject.InjectView;

/**
 * 今日必读
 */
public class BookShelfRecommendActivity extends SupperActivity implements View.OnClickListener, StackCardsView.OnCardSwipedListener {

    private CardStackAdapter adapter;

    @InjectView(R.id.id_bf_recommend_close_iv)
    ImageView closeIv;

    @InjectView(R.id.act_bf_recommend_view)
    StackCardsView cardsView;

    @InjectView(R.id.id_bg_recommend_top_layout)
    RelativeLayout topLayout;

    @InjectView(R.id.id_bf_recommend_looked_tv)
    TextView lookedTv;

    @InjectView(R.id.act_bf_commend_del)
    TextView delTv;

    @InjectView(R.id.act_bf_commend_del_tips)
    TextView delTipsTv;

    @InjectView(R.id.act_bf_commend_collect)
    TextView collectTv;

    @InjectView(R.id.act_bf_commend_collect_tips)
    TextView collectTipsTv;

    @InjectView(R.id.act_bf_recommend_bottom)
    LinearLayout bottomLayout;

    @InjectView(R.id.id_bf_recommend_looked_layout)
    LinearLayout lookedLayout;

    @InjectView(R.id.id_bg_recommend_top_title)
    TextView titleTv;

    @InjectView(R.id.id_bg_recommend_top_title_time)
    TextView titleTimeTv;

    @InjectView(R.id.id_bg_recommend_bg_iv)
    ImageView bgIv;

    @InjectView(R.id.id_bf_recommend_today_add_layout)
    RelativeLayout todayAddLayout;

    @InjectView(R.id.id_bf_recommend_today_add_tv)
    TextView todayAddTv;

    /**
     * Count of books added to the shelf today, shown in todayAddTv. loadTodayCount sets it from
     * the database, and a successful add or a shelf match on resume raises it.
     */
    private int addedCount = 0;

    /**
     * Paging cursor passed to BookShelfTask. It is taken from each result's getLastDate and is
     * left unchanged once a page reports the end.
     */
    private String lastDate;

    /**
     * Every recommendation received, in arrival order. cardIndex indexes into this list, so cards
     * and entries must stay in the same order. indexByBookId maps a book id to its position here,
     * and a repeated id keeps its latest position.
     */
    private final List<BookRecommend> books = new ArrayList<>();
    private Map<String, Integer> indexByBookId = new HashMap<>();

    /**
     * True while a page request is in flight, so an overlapping loadBooks call is dropped rather
     * than queued. It also stays true across a chained request for an empty page.
     */
    private boolean loading;

    /**
     * Set when the server reports that no pages remain. It stops prefetching in onCardSwiped and
     * lets that method hide the controls after the last book.
     */
    private boolean endReached;

    /**
     * 返回页面时检查刚打开的书是否已在书架中
     */
    private void checkPendingBookInShelf() {


        // Returns at once when no card was opened since the last check.
        if(StringUtil.isEmpty(pendingBookId)){
            return;
        }

        // Reloads the shelf ids for the opened book. The resulting map replaces shelfBookIds,
        // which onCardSwiped then reads to skip books already on the shelf.
        new LoadAllBookIdFromDB(BookShelfRecommendActivity.this, pendingBookId) {
            @Override
            protected void onSuccess(Object o) throws Exception {
                super.onSuccess(o);
                handleBookIds((Map<String, String>) o);
            }

            protected void handleBookIds(Map<String, String> bookIds) throws Exception {
                shelfBookIds = bookIds;
                // The book was added while the reader was open, so after 500 ms the top card is
                // dismissed with direction 2, the value onCardSwiping treats as a like, and the
                // today count goes up by one.
                if (shelfBookIds.containsKey(pendingBookId)) {
                    collectTv.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            cardsView.removeCover(2);
                            addedCount++;
                            updateTodayAddText();
                        }
                    }, 500);
                }
            }


            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                // Cleared in onFinally, so a failed query also uses up the pending id and later
                // resumes do not repeat the check.
                pendingBookId = "";
            }

            @Override
            protected boolean isOpened() {
                return false;
            }
        }.execute();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets up the adapter, the listeners, the blurred background and the today count before
        // the first page is requested.
        initCards();
        StatUploader.addToDB(createEvent(ActionType.view, PageName.page_self.name(), null).addPageHistoryMap(getBehaviorPath()));

        // An empty date requests the first page, and true shows the progress dialog for this
        // request only.
        loadBooks("", true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        applyFullscreen();
        // Runs on every resume, so returning from the book opened by cardClickListener triggers
        // the shelf check.
        checkPendingBookInShelf();
    }

    private void initCards() {
        ActivityHelper.reportEventByName("Today_PV");
        // The header title comes from the intent extra "title". It is replaced by the past-days
        // title when a card carries a time.
        String vTitle = getIntent().getStringExtra("title");
        titleTv.setText(vTitle);

        adapter = new CardStackAdapter();
        cardsView.setAdapter(adapter);

        closeIv.setOnClickListener(this);
        cardsView.addOnCardSwipedListener(this);

        delTv.setOnClickListener(this);
        collectTv.setOnClickListener(this);

        todayAddLayout.setOnClickListener(this);

        loadBackground();
        loadTodayCount();
    }


    /**
     * 加载今日已加入书架的书籍数量
     */
    private void loadTodayCount() {

        // Today's date in yyyy-MM-dd form selects the books that LoadRecentBooksTask returns.
        String vTodayStr = DateUtil2.formatDate(System.currentTimeMillis(), "yyyy-MM-dd");

        new LoadRecentBooksTask(BookShelfRecommendActivity.this, vTodayStr) {
            @Override
            protected void onSuccess(Object o) throws Exception {
                super.onSuccess(o);
                handleRecentBooks((List<Book>) o);
            }

            protected void handleRecentBooks(List<Book> bookList) throws Exception {
                // An empty or null list leaves addedCount at 0, so the label keeps the text from
                // the layout.
                if (bookList == null || bookList.size() == 0) {
                    return;
                }
                addedCount = bookList.size();
                updateTodayAddText();
            }
        }.execute();
    }

    private void updateTodayAddText() {
        // A zero count never overwrites the label, which keeps its layout text until the first
        // add.
        if (addedCount != 0) {
            todayAddTv.setText(String.format("%d", addedCount));
        }
    }

    private void loadBackground() {
        // The background is a blurred copy of the cover image saved by BookShelfFragment. When
        // that file does not exist, the view stays plain black.
        final String path = BookShelfFragment.getTempCoverPath();
        if (!FileUtil2.fileExist(path)) {
            bgIv.setBackgroundColor(Color.BLACK);
            return;
        }

        new BaseRoboAsyncTask(this) {

            @Override
            protected Object run() throws Exception {
                return blurBitmap();
            }


            @Override
            protected boolean isOpened() {
                return false;
            }

            protected Bitmap blurBitmap() throws Exception {
                BitmapFactory.Options vOptions = new BitmapFactory.Options();
                // A sample size of 4 decodes a quarter of the width and height, so a 1080x1920
                // file becomes 270x480. This makes the blur cheaper.
                vOptions.inSampleSize = 4;
                Bitmap vSrcBitmap = BitmapFactory.decodeFile(path, vOptions);
                return BitmapBlur.blur(BookShelfRecommendActivity.this, 20.0F, vSrcBitmap);
            }

            @Override
            protected void onSuccess(Object o) throws Exception {
                super.onSuccess(o);
                handleBlurred((Bitmap) o);
            }

            protected void handleBlurred(Bitmap bitmap) throws Exception {
                if (bitmap != null) {
                    bgIv.setImageBitmap(bitmap);
                }
            }

            @Override
            protected void onException(Exception e) throws RuntimeException {
                super.onException(e);
                // A failed decode or blur falls back to the same black background as a missing
                // file.
                bgIv.setBackgroundColor(Color.BLACK);
            }
        }.execute();
    }

    private void loadBooks(String date, final boolean showProgress) {
        // Only one page request runs at a time. Callers such as the prefetch in onCardSwiped rely
        // on this guard instead of checking loading themselves.
        if (loading) {
            return;
        }
        loading = true;
        new BookShelfTask(this, date) {
            // Set when this task started a follow-up request for an empty page. onFinally then
            // leaves loading alone, because the follow-up already set it back to true and clearing
            // it would allow a duplicate request.
            private boolean chained;

            @Override
            protected void onSuccess(Object o) throws Exception {
                super.onSuccess(o);
                handleBookList((BookListResult) o);
            }

            @Override
            protected void onPreExecute() throws Exception {
                super.onPreExecute();
                if (showProgress) {
                    showProgressDialog("正在加载数据...");
                }

            }

            protected void handleBookList(BookListResult result) throws Exception {
                // Refreshes the shelf ids from this task on every reply, before the null check.
                shelfBookIds = getBookIdMap();
                if (result == null) {
                    return;
                }
                final List<BookRecommend> bookList = result.getBooks();

                if (bookList == null || bookList.size() == 0) {
                    // The "no more" tip card is shown here when the end arrives with no books.
                    if (result.isEnd()) {
                        // An empty final page still ends the stack with the "no more" card.
                        endReached = true;
                        showTipCard("没有更多了哟~");

                        return;
                    }
                    // An empty page that is not the last one is skipped. The request is repeated
                    // with the next date without a dialog, and loading is cleared first so that
                    // the guard in loadBooks lets it through.
                    loading = false;

                    lastDate = result.getLastDate();
                    chained = true;
                    loadBooks(lastDate, false);

                    return;
                }

                // Each book is stored with its list position. For example, a second page of 5
                // books after a first page of 10 gets positions 10 to 14.
                for (int i = 0; i < bookList.size(); i++) {
                    BookRecommend Recommend = bookList.get(i);
                    books.add(Recommend);
                    indexByBookId.put(Recommend.getBookId(), books.size() - 1);
                }
                appendBooks(bookList);
                if (!result.isEnd()) {
                    // The cursor moves only while more pages exist.
                    lastDate = result.getLastDate();
                }
                endReached = result.isEnd();
                // The tip card is appended after this page's books, so it becomes the last card.
                // Swiping the last book then makes cardIndex equal books.size().
                if (endReached) {
                    showTipCard("没有更多了哟~");
                }


            }

            @Override
            protected void onException(Exception e) throws RuntimeException {
                super.onException(e);
                // The error card replaces the screen only when the task reports no update time.
                // Its button leads back to the shelf, and swiping it finishes the activity through
                // the cardIndex > books.size() branch.
                if (StringUtil.isEmpty(getUpdateTime())) {
                    showTipCard("数据获取异常,请稍后再试");
                    bottomLayout.setVisibility(View.INVISIBLE);
                    lookedLayout.setVisibility(View.INVISIBLE);
                    titleTv.setVisibility(View.INVISIBLE);
                    titleTimeTv.setVisibility(View.INVISIBLE);
                }

            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                // Left true when a chained request owns the flag, as explained at the chained
                // field.
                if (!chained) {
                    loading = false;
                }
                if (showProgress) {
                    closeProgressDialog();
                }

            }
        }.execute();
    }


    public Map<String, String> getShelfBookIds() {
        // Creates an empty map on first use so callers never get null. handleBookIds and
        // handleBookList may later replace it.
        if (shelfBookIds == null) {
            shelfBookIds = new HashMap<>();
        }
        return shelfBookIds;
    }

    private void showTipCard(String msg) {
        List<BaseCardItem> itemList = new ArrayList<>();

        // A single non-book card showing msg, whose button opens MainActivity on tab 0.
        RecommendEmptyItem emptyItem = new RecommendEmptyItem(this, msg, new RecommendEmptyItem.OnReturnBookShelfListener() {
            @Override
            public void onReturnBookShelf() {
                BookShelfRecommendActivity.this.startActivity(MainActivity.createIntentForTab(BookShelfRecommendActivity.this, 0));
            }
        });

        itemList.add(emptyItem);
        adapter.addItems(itemList);

    }

    private void appendBooks(List<BookRecommend> books) {

        List<BaseCardItem> items = new ArrayList<>();
        for (int i = 0; i < books.size(); i++) {
            BookRecommend vItem = books.get(i);
            // cardClickListener is passed to every card, but it acts only on clicks from the card
            // currently on top.
            BookCardItem cardItem = new BookCardItem(this, vItem.getBookId(),
                    vItem.getTitle(),
                    vItem.getReadPeopleCount(),
                    vItem.getBookCover(), vItem.getBookName(), vItem.getRecommendTxt(),
                    vItem.getSubscript(),
                    vItem.getCategories(),
                    vItem.getTags(),
                    vItem.getExpire(),
                    vItem.getBookScore(),
                    vItem.getRequestId(),
                    cardClickListener);
            cardItem.setTime(vItem.getTime());
            // Gives the card its position in books, which was stored in indexByBookId just before
            // this call.
            cardItem.setIndex(indexByBookId.get(vItem.getBookId()));
            // 15 equals 1|2|4|8, the four direction values that onCardSwiping handles.
            cardItem.dismissDir = 15;
            cardItem.fastDismissAllowed = true;
            items.add(cardItem);
        }

        // The caller passes a non-empty list, so the first book exists. The header shows this book
        // only when no card is displayed yet, and after that onCardSwiped keeps the header
        // current.
        BookRecommend book = books.get(0);
        if (adapter.getCount() == 0) {
            lookedTv.setText(book.getReadPeopleCount() + " ");

            if (StringUtil.isNotEmpty(book.getTime())) {
                titleTv.setText("往日必读");
                titleTimeTv.setText(book.getTime());
                titleTimeTv.setVisibility(View.VISIBLE);
            }

            trackCardView("Today_Card_PV", book.getTime(), book.getTitle(), book.getSubscript());
            // The view event for the first top card is logged here, and later top cards are logged
            // in onCardSwiped.
            StatUploader.addToDB(createEvent(ActionType.view, "书籍_item", book.buildParamsMap()));
        }

        adapter.addItems(items);
    }

    private void trackCardView(String pName, String time, String title, int subScript) {
        String mTitle = "";
        // Builds the event label. For title "X" with a time and the tip "T", the label is
        // "往_<<X>>_T". Without a time or a tip it is "<<X>>".
        if (StringUtil.isEmpty(time)) {
            mTitle = String.format("<<%s>>", title);
        } else {
            mTitle = String.format("往_<<%s>>", title);
        }

        String tips = BookCardItem.getTopTipsBySubscript(subScript);

        if(StringUtil.isNotEmpty(tips)){
            mTitle=mTitle+"_"+tips;
        }

        ActivityHelper.reportEventWithKeyValue(pName, mTitle);
    }

    private int cardIndex = 0;
    private int cardViewCount = 0;

    @Override
    protected void onPause() {
        super.onPause();
        // cardViewCount is never reset, so each pause reports the running total of swiped cards
        // since the activity was created.
        if (cardViewCount != 0) {
            ActivityHelper.reportEventWithKeyValue("Today_Card_PV_Count", cardViewCount + "");
        }

    }

    /**
     * Set by the collect and delete buttons just before they dismiss the top card. The next swipe
     * then skips its own slip stats, because trackChoice already logged a button event, and clears
     * the flag.
     */
    private boolean likeTracked;
    private boolean dislikeTracked;

    @Override
    public void onCardSwiped(int horizontalPos) {
        cardViewCount++;
        // Drops the swiped card from the adapter. The next line keeps cardIndex pointing at the
        // book that is now on top.
        adapter.removeItem(0);
        cardIndex++;
        // Past the last book, for example with the tip card on top, the header is left as it was.
        if (cardIndex < books.size()) {
            BookRecommend book = books.get(cardIndex);
            if (StringUtil.isNotEmpty(book.getTime())) {
                titleTv.setText("往日必读");
                titleTimeTv.setText(book.getTime());
                titleTimeTv.setVisibility(View.VISIBLE);
            }
            lookedTv.setText(book.getReadPeopleCount() + " ");
            trackCardView("Today_Card_PV", book.getTime(), book.getTitle(), book.getSubscript());
            StatUploader.addToDB(createEvent(ActionType.view, "书籍_item", books.get(cardIndex).buildParamsMap()));
        }
        boolean isLiked = false;

        // The swiped card is at cardIndex - 1. SparseIntArray.get returns 0 for a card that never
        // reported a direction, so that card counts as disliked. Swiping the tip card after 3
        // books makes cardIndex 4, so this lookup is skipped.
        if (cardIndex <= books.size()) {
            int dir = swipeDirections.get(cardIndex - 1);
            // Directions 2 and 4 are the ones that onCardSwiping shows with the love icon.
            isLiked = dir == 2 || dir == 4;
        }

        int bookIndex = cardIndex - 1;
        if (isLiked) {
            //喜欢的书籍
            if (bookIndex >= 0 && books.size() > 0) {
                BookRecommend Recommend = books.get(bookIndex);
                int currIndex = bookIndex;
                // A book that is already on the shelf is neither added nor logged again. This
                // covers a book the reader added while it was open.
                if (!getShelfBookIds().containsKey(books.get(currIndex).getBookId())) {
                    if (!likeTracked) {
                        StatUploader.addToDB(createEvent(ActionType.click, "加入书架_slip", Recommend.buildParamsMap()));
                        trackCardView("Today_Book_Like_Slide", Recommend.getTime(), Recommend.getTitle(), Recommend.getSubscript());
                    }

                    addBookToShelf(Recommend.getBookId());
                }
                likeTracked = false;
            }
        } else {
            //不喜欢的书籍
            if (bookIndex < books.size() && bookIndex >= 0 && books.size() > 0) {
                BookRecommend Recommend = books.get(bookIndex);
                if (!dislikeTracked) {
                    StatUploader.addToDB(createEvent(ActionType.click, "不感兴趣_slip", Recommend.buildParamsMap()));
                    trackCardView("Today_Book_Dislike_Slide", Recommend.getTime(), Recommend.getTitle(), Recommend.getSubscript());
                }
                dislikeTracked = false;
            }
        }
        // All books are swiped and no pages remain, so the controls are hidden and only the tip
        // card is left.
        if (cardIndex == books.size() && endReached) {
            lookedLayout.setVisibility(View.INVISIBLE);
            bottomLayout.setVisibility(View.INVISIBLE);
            topLayout.setVisibility(View.INVISIBLE);
        } else if (cardIndex > books.size() && !loading) {
            finish();
        }
        // A like-side drag leaves collectTv fully opaque and dims delTv, so true fades delTv back
        // in. Otherwise collectTv is the dimmed button.
        animateButtons(collectTv.getAlpha() == 1.0f);

        // Prefetches when 3 or fewer unseen books remain. With 10 books and cardIndex 7, the next
        // page is requested.
        if (books.size() - cardIndex <= 3 && !endReached) {
            loadBooks(lastDate, false);
        }
    }

    private void animateButtons(final boolean horizontal) {
        collectTv.clearAnimation();
        delTv.clearAnimation();
        // Starts at 0.5, the lowest alpha that onCardSwiping gives a button (progress 1), and
        // returns it to full opacity in 50 ms.
        ValueAnimator animation = ValueAnimator.ofFloat(0.5f, 1f);
        animation.setDuration(50);
        animation.start();
        animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                if (horizontal) {
                    delTv.setAlpha(value);
                } else {
                    collectTv.setAlpha(value);
                }
            }
        });
    }

    private SparseIntArray swipeDirections = new SparseIntArray();

    @Override
    public void onCardSwiping(View view, float progress, int direction) {
        // Only book cards react to dragging, so the tip card leaves the buttons and icons
        // unchanged.
        if (!(view.getTag() instanceof BookCardItem.CardViewHolder)) {
            return;
        }

        BookCardItem.CardViewHolder holder = (BookCardItem.CardViewHolder) view.getTag();
        // Keeps the latest direction for each card index. onCardSwiped reads it after the card
        // leaves, so the direction at release decides like or dislike.
        swipeDirections.put(holder.dataIndex, direction);
        if (progress > 0) {
            // The opposite button fades to half and the matching card icon fades in with progress.
            // For example, direction 2 at progress 0.6 sets delTv to 0.7 and ivLove to 0.6.
            switch (direction) {
                case 1:
                    delTv.setAlpha(1.0f);
                    collectTv.setAlpha(1.0f - 0.5f * progress);
                    holder.ivLove.setAlpha(0f);
                    holder.ivDel.setAlpha(progress);
                    break;
                case 2:
                    delTv.setAlpha(1.0f - 0.5f * progress);
                    collectTv.setAlpha(1.0f);
                    holder.ivLove.setAlpha(progress);
                    holder.ivDel.setAlpha(0f);
                    break;
                case 4:
                    delTv.setAlpha(1.0f - 0.5f * progress);
                    collectTv.setAlpha(1.0f);
                    holder.ivLove.setAlpha(progress);
                    holder.ivDel.setAlpha(0f);
                    break;
                case 8:
                    delTv.setAlpha(1.0f);
                    collectTv.setAlpha(1.0f - 0.5f * progress);
                    holder.ivLove.setAlpha(0f);
                    holder.ivDel.setAlpha(progress);
                    break;
            }
        } else {
            // A drag that returns to zero progress restores both buttons and hides both icons.
            holder.ivLove.setAlpha(0f);
            holder.ivDel.setAlpha(0f);
            collectTv.setAlpha(1.0f);
            delTv.setAlpha(1.0f);
        }
    }

    private BookCardItem.OnCardItemClickListener cardClickListener = new BookCardItem.OnCardItemClickListener() {
        @Override
        public void onCardItemClick(String bookId,final String time, int index) {
            BaseCardItem vData = adapter.getItem(0);
            if (vData == null) {
                return;
            }
            if (vData instanceof BookCardItem) {
                final BookCardItem vTempData = (BookCardItem) vData;
                // Only the card currently on top may open a book, and clicks from cards below it
                // are ignored.
                if (!bookId.equals(vTempData.getBookId())) {
                    return;
                }
                // Remembered so checkPendingBookInShelf can check the shelf when this activity resumes.
                pendingBookId=bookId;
                trackCardView("Today_Card_Read", vTempData.getTime(), time, vTempData.getSubscript());

                // A jump target that carries the book id as its only parameter, which LandOpener
                // uses to open the reader.
                JumpTarget target = new JumpTarget();
                target.setLandType(30);
                target.setParam1(bookId);
                target.setParamCount(1);
                LandOpener.openLand(BookShelfRecommendActivity.this, target, new LandOpener.LandCallback() {
                    @Override
                    public void onLoadStart() {
                        showProgressDialog("正在处理...");
                    }

                    @Override
                    public void onLoadError(String error) {
                        ToastUtil.show(BookShelfRecommendActivity.this, error);
                    }

                    @Override
                    public void onLoadEnd() {
                        closeProgressDialog();
                    }
                });
                StatUploader.addToDB(createEvent(ActionType.click, "书籍_item", vTempData.buildParamsMap()));
            }
        }
    };

    @Override
    public void onClick(View v) {
        if (v == closeIv) {
            BookShelfRecommendActivity.this.finish();
        } else if (v == delTv) {
            // The flag must be set before removeCover so the following swipe callback does not log
            // a second dislike.
            dislikeTracked = true;
            // Runs before removeCover because trackChoice reads the card that is still on top.
            trackChoice(false);
            cardsView.removeCover(1);
            // The guide tip shows for 3 seconds and is marked as seen only when that delayed hide
            // runs.
            if (!AppPreferences.isBfrGuideTipsShown(1)) {
                delTipsTv.setVisibility(View.VISIBLE);
                delTipsTv.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        delTipsTv.setVisibility(View.INVISIBLE);
                        AppPreferences.markBfrGuideTipsShown(1);
                    }
                }, 3000);
            }
        } else if (v == collectTv) {
            // Set before removeCover for the same reason as dislikeTracked. Unlike the delete
            // button, the like is still acted on in onCardSwiped.
            likeTracked = true;
            trackChoice(true);
            cardsView.removeCover(2);
            if (!AppPreferences.isBfrGuideTipsShown(2)) {
                collectTipsTv.setVisibility(View.VISIBLE);
                collectTipsTv.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        collectTipsTv.setVisibility(View.INVISIBLE);
                        AppPreferences.markBfrGuideTipsShown(2);
                    }
                }, 3000);
            }

        } else if (v == todayAddLayout) {
            StatUploader.addToDB(createEvent(ActionType.click, "今日已加入书架_button", null));
            startActivity(BookShelfRecommendAddActivity.createIntent(this));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        cardsView.removeOnCardSwipedListener(this);
        books.clear();
    }

    private Map<String, String> shelfBookIds;

    private String pendingBookId;


    private void addBookToShelf(final String pBookId) {


        // The request shows its own progress dialog and closes it in onFinally, whatever the
        // outcome.
        new AddBookTask(this, pBookId, true) {
            @Override
            protected void onSuccess(Object o) throws Exception {
                super.onSuccess(o);
                handleAddSuccess((String) o);
            }

            @Override
            protected void onPreExecute() throws Exception {
                super.onPreExecute();
                showProgressDialog("正在处理...");

            }

            protected void handleAddSuccess(String vMessage) throws Exception {
                ToastUtil.show(getContext(), vMessage);
                // Tells the shelf screen to reload so that the new book appears there.
                BookShelfFragment.sendReloadEvent();
                // Only a reply that includes an added book raises the today count.
                if (getAddedBook() != null) {
                    addedCount++;
                    updateTodayAddText();
                }
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                closeProgressDialog();
            }
        }.setBookSource(TimedCode.create("005")).execute();
    }


    private void trackChoice(boolean isAdd) {
        // Any failure while reading the card or logging is swallowed, so onClick still goes on to
        // dismiss the card.
        try {
            if (adapter.getItem(0) instanceof BookCardItem) {
                BookCardItem vData = (BookCardItem) adapter.getItem(0);
                if (isAdd) {
                    StatUploader.addToDB(createEvent(ActionType.click, "加入书架_button", vData.buildParamsMap()));
                    trackCardView("Today_Book_Like", vData.getTime(), vData.getTitle(), vData.getSubscript());
                } else {
                    trackCardView("Today_Book_Dislike", vData.getTime(), vData.getTitle(), vData.getSubscript());
                    StatUploader.addToDB(createEvent(ActionType.click, "不感兴趣_button", vData.buildParamsMap()));
                }
            }
        } catch (Exception ex) {

        }


    }

    @Override
    protected int getContentView() {
        return R.layout.act_bf_recommend;
    }

    protected void applyFullscreen() {
        // API 12 to 18 hide the navigation and status bars. API 19 and later add IMMERSIVE_STICKY,
        // a flag that exists only from API 19. API 11 and below are left unchanged.
        if (Build.VERSION.SDK_INT > 11 && Build.VERSION.SDK_INT < 19) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
        } else if (Build.VERSION.SDK_INT >= 19) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
    }

    private StatRecord createEvent(ActionType pActionType, String pTarget, Map<String, Object> pParams) {

        // Every event gets this screen's page name and the current page key as its parent. The
        // params are added only when given.
        StatRecord vRecord = StatRecord.getNewInstance();
        vRecord.setPage(PageName.jin_ri_bi_du.name());
        if (pParams != null) {
            vRecord.addParamForAction(pParams);
        }
        vRecord.setParentPage(getPageKey());
        vRecord.setAction(pActionType.name());
        vRecord.setTarget(pTarget);
        return vRecord;
    }

}
