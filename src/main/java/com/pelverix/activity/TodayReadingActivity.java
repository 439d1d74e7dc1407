/*
 * Shows a horizontal, paged carousel of recommended books over a blurred backdrop, and lets the
 * user open a book or add it to the bookshelf. onCreate logs a page view and calls initContent.
 * initContent starts the background, today's-count and book-list loads as separate async tasks,
 * and wires the carousel's scroll, click and item-state callbacks. Scrolling drives exposure
 * reporting through lastPosition and reportedBookIds. Reading a book stores currentBookId, which
 * onResume checks against the shelf ids so that a book added while reading shows up in the count
 * and on the card. Every statistic is built by createEvent and queued with StatUploader.addToDB.
 */
package com.pelverix.activity;

import commonutil.DateUtil2;
import commonutil.FileUtil2;
import commonutil.StringUtil;
import com.pelverix.util.ToastUtil;

import app.ui.holder.TodayReadState;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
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

import com.core.sdk.ui.adapter.AdapterItem;
import com.core.sdk.ui.adapter.OnItemStateChangeListener;
import com.pelverix.R;
import com.pelverix.adapter.TodayReadingAdapter;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.base.SupperActivity;
import com.pelverix.fragment.BookShelfFragment;
import com.pelverix.gallery.rgallery.GalleryRecyclerView;
import com.pelverix.model.Book;
import com.pelverix.model.BookListResult;
import com.pelverix.model.BookRecommend;
import com.pelverix.model.LandConfig;
import com.pelverix.task.AddBookTask;
import com.pelverix.task.BookShelfTask;
import com.pelverix.task.LoadAllBookIdFromDB;
import com.pelverix.task.LoadRecentBooksTask;
import com.pelverix.util.BitmapBlur;
import com.pelverix.util.LandOpener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import roboguice.inject.InjectView;

public class TodayReadingActivity extends SupperActivity implements View.OnClickListener, GalleryRecyclerView.OnItemClickListener
        {
            /**
             * 监听item上的"读读看"和"加书架"操作
             */
            private OnItemStateChangeListener itemStateListener = new OnItemStateChangeListener()
            {
                // Adapter callback for the buttons on a card. ids[0] is the card's adapter
                // position and ids[1] picks the action: 0 starts reading, 1 adds the book to the
                // bookshelf. Other values, and item data that is not a BookRecommend, do nothing.
                @Override
                public void onStateChanged(AdapterItem item, View view, int ... ids)
                {
                    if(item.getData() instanceof BookRecommend)
                    {
                        String id = ((BookRecommend) item.getData()).getBookId();
                        if(ids[1] == 0)
                            startReading(id);
                        if(ids[1] == 1)
                        {
                            // 已添加的按钮不能再点击
                            if(((TodayReadState) item.getState()).getSelected())
                                return;
                            // The position is passed on so that the matching card can be marked
                            // selected once the add succeeds.
                            addToBookshelf(id, ids[0]);
                        }
                    }
                }
            };

            public static Intent getStartIntent(Context ctx)
            {
                Intent intent = new Intent(ctx, TodayReadingActivity.class);
                return intent;
            }

            /** 加载书籍，防止并发时重复加载 */
            private boolean loadingBooks;

            /** 最近点击阅读的书籍ID */
            private String currentBookId;

            /** 已添加到书架的 BookId 集合 */
            private Map<String, String> addedBookIds;

            @Override
            protected int getContentView()
            {
                return R.layout.act_today_read_layout;
            }

            @Override
            protected void onCreate(Bundle savedInstanceState)
            {
                super.onCreate(savedInstanceState);
                // Logs the page view before any content loads, with the map from getBehaviorPath
                // attached as page history.
                StatUploader.addToDB(createEvent(ActionType.view, PageName.page_self.name(), null,
                        null).addPageHistoryMap(getBehaviorPath()));
                initContent();
            }

            /**
             * The adapter must exist before the recycler receives it and before loadBooks fills
             * it. The background and count loads run on their own tasks and touch only their own
             * views.
             */
            private void initContent()
            {
                loadBackground();
                loadTodayCount();
                this.adapter = new TodayReadingAdapter(this);
                LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this,
                        LinearLayoutManager.HORIZONTAL, false);
                this.recycleView.setLayoutManager(linearLayoutManager);
                this.recycleView.setAdapter(this.adapter);
                // These gallery settings go straight to GalleryRecyclerView, and this activity
                // registers itself as the gallery's item click listener.
                this.recycleView.initFlingSpeed(9000).initPageParams(0, 45).setAnimFactor(0.15F)
                        .setAnimType(0).setOnItemClickListener(this);
                this.recycleView.addOnScrollListener(new RecyclerView.OnScrollListener()
                {
                    @Override
                    public void onScrollStateChanged(RecyclerView recyclerView, int newState)
                    {
                        super.onScrollStateChanged(recyclerView, newState);
                        // State 0 is RecyclerView.SCROLL_STATE_IDLE. Once the carousel settles,
                        // the read-count badge returns to full opacity and shows the count of the
                        // card now in view; while dragging or settling, the badge is dimmed to
                        // 0.7.
                        if (newState == 0)
                        {
                            lookedLayout.setAlpha(1.0F);
                            if (TodayReadingActivity.this.adapter.getItemCount() == 0)
                                return;
                            int position = TodayReadingActivity.this.recycleView.getScrolledPosition();
                            // Guards against a scrolled position past the last item, for example 5
                            // when only indices 0 to 4 exist.
                            if (position > TodayReadingActivity.this.adapter.getItemCount() - 1)
                                return;
                            BookRecommend bookRecommend = (BookRecommend)
                                    (TodayReadingActivity.this.adapter.getItem(position)).getData();
                            TodayReadingActivity.this.lookedTextView
                                    .setText(bookRecommend.getReadPeopleCount() + " ");
                        }
                        else
                        {
                            lookedLayout.setAlpha(0.7F);
                        }
                    }

                    public void onScrolled(RecyclerView recyclerView, int dx, int dy)
                    {
                        super.onScrolled(recyclerView, dx, dy);
                        // Exposure is checked on every scroll step. reportVisibleBooks returns early
                        // unless the position has moved beyond what was already reported.
                        reportVisibleBooks();
                    }
                });
                this.closeImageView.setOnClickListener(this);
                this.addLayout.setOnClickListener(this);
                loadBooks();
            }

            /** 已上报曝光的最大位置 */
            private int lastPosition = 0;

            /** 已上报的书籍ID */
            private Map<String, Object> reportedBookIds = new HashMap<>();

            /**
             * Reports each book card as exposed once, scanning from lastPosition up to one card
             * past the card in view. Example: lastPosition 0, scrolled to 2, 10 items gives
             * visualPosition 3. Items 0 to 3 are checked, any id not yet in reportedBookIds is
             * logged, and lastPosition becomes 3. A later scroll to 3 returns early because 3 <=
             * 3. Scrolling backwards never reports, since the position cannot exceed lastPosition.
             */
            private void reportVisibleBooks()
            {
                if (this.adapter == null)
                    return;
                if (this.adapter.getItemCount() < 1)
                    return;
                int visualPosition = this.recycleView.getScrolledPosition();
                if (visualPosition <= this.lastPosition)
                    return;
                // The card after the centred one is counted as well, unless the centred card is
                // the last item.
                if (visualPosition + 1 < this.adapter.getItemCount())
                    visualPosition++;
                try
                {
                    for (int i = this.lastPosition; i <= visualPosition; i++)
                    {
                        if ((this.adapter.getItem(i)).getData() instanceof BookRecommend)
                        {
                            BookRecommend bookRecommend = (BookRecommend)
                                    (this.adapter.getItem(i)).getData();
                            // Ids already reported are skipped, so revisiting a card, or the same
                            // id on several cards, yields one event per id.
                            if (!this.reportedBookIds.containsKey(bookRecommend.getBookId()))
                            {
                                StatUploader.addToDB(
                                        createEvent(ActionType.view, "书籍_item",
                                        bookRecommend.buildParamsMap(), null));
                                this.reportedBookIds.put(bookRecommend.getBookId(), "");
                            }
                        }
                    }
                    // lastPosition only advances after the whole loop finishes. If getItem throws,
                    // the range is scanned again on the next scroll, and reportedBookIds filters
                    // out the ids already logged.
                    this.lastPosition = visualPosition;
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

            /** 今日已加入书架的书籍数量 */
            private int todayReadCount = 0;

            /**
             * Uses today's date from the device clock, formatted yyyy-MM-dd, as the key for
             * LoadRecentBooksTask. The size of the returned list becomes todayReadCount.
             */
            private void loadTodayCount()
            {
                String todayDate = DateUtil2.formatDate(System.currentTimeMillis(), "yyyy-MM-dd");
                (new LoadRecentBooksTask(this, todayDate)
                {
                    protected void onSuccess(Object books) throws Exception
                    {
                        handleBooks((List<Book>) books);
                    }


                    protected void handleBooks(List<Book> books) throws Exception
                    {
                        // Calls super.onSuccess from handleBooks so that base-class success
                        // handling still runs before the count is used.
                        super.onSuccess(books);
                        // A null or empty list leaves the count at 0 and the label untouched.
                        if (books == null || books.size() == 0)
                            return;
                        TodayReadingActivity.this.todayReadCount = books.size();
                        updateReadCountText();
                    }
                }).execute();
            }

            /**
             * A count of zero never overwrites the label, so the layout's own text stays until at
             * least one book is counted. A count of 3 shows "3".
             */
            private void updateReadCountText()
            {
                if (this.todayReadCount == 0)
                    return;
                this.addTextView.setText(String.format("%d", new Object[]{Integer.valueOf(this.todayReadCount)}));
            }

            /**
             * The loadingBooks flag rejects a second call while a request is running. onFinally
             * clears the flag together with closing the progress dialog.
             */
            private void loadBooks()
            {
                if (this.loadingBooks)
                    return;
                this.loadingBooks = true;
                (new BookShelfTask(this, "")
                {
                    protected void onSuccess(Object books) throws Exception
                    {
                        handleBookList((BookListResult)books);
                    }

                    protected void onPreExecute() throws Exception
                    {
                        super.onPreExecute();
                        TodayReadingActivity.this.showProgressDialog("正在加载数据...");
                    }

                    protected void handleBookList(BookListResult result) throws Exception
                    {
                        super.onSuccess(result);
                        // Takes the shelf id map from the task before the null checks, so
                        // addedBookIds is refreshed even when no recommendations come back.
                        TodayReadingActivity.this.addedBookIds = getBookIdMap();
                        if (result == null)
                            return;
                        List<BookRecommend> list = result.getBooks();
                        if (list == null || list.size() == 0)
                            return;
                        // Each book gets its own new TodayReadState and the shared
                        // itemStateListener, so selection is tracked per card.
                        for (int i = 0; i < list.size(); i++)
                        {
                            TodayReadingActivity.this.adapter
                                    .addItem(list.get(i), new TodayReadState(),
                                            TodayReadingActivity.this.itemStateListener);
                        }
                        TodayReadingActivity.this.adapter.notifyDataSetChanged();
                        // The badge starts with the first card's read count because the carousel
                        // opens on position 0. Later updates come from the scroll listener.
                        TodayReadingActivity.this.lookedTextView
                                .setText(list.get(0).getReadPeopleCount() + "");
                    }

                    protected void onFinally() throws RuntimeException
                    {
                        super.onFinally();
                        TodayReadingActivity.this.loadingBooks = false;
                        TodayReadingActivity.this.closeProgressDialog();
                    }
                }).execute();
            }

            /**
             * Both clicks come from listeners registered in initContent.
             */
            public void onClick(View v)
            {
                if (v == this.closeImageView)
                    finish();
                else if (v == this.addLayout)
                {
                    // Logs the click before opening BookShelfRecommendAddActivity.
                    StatUploader.addToDB(createEvent(ActionType.click, "今日已加入书架_button",
                            null, null));
                    startActivity(BookShelfRecommendAddActivity.createIntent(this));
                }
            }

            @InjectView(R.id.id_bf_recommend_close_iv)
            ImageView closeImageView;

            @InjectView(R.id.act_today_read_add_layout)
            RelativeLayout addLayout;

            @InjectView(R.id.act_today_read_add_tv)
            TextView addTextView;

            @InjectView(R.id.act_today_read_looked_tv)
            TextView lookedTextView;

            @InjectView(R.id.act_today_read_looked_layout)
            LinearLayout lookedLayout;

            @InjectView(R.id.act_today_read_bg_iv)
            ImageView bgImageView;

            /**
             * Created in initContent and released in onDestroy. Callbacks check it for null before
             * use.
             */
            private TodayReadingAdapter adapter;

            @InjectView(R.id.act_today_read_recycle_view)
            GalleryRecyclerView recycleView;

            /**
             * Tapping a side card only scrolls it to the centre; tapping the card already centred
             * logs a click and opens it for reading. Example: with card 2 centred, tapping 3
             * scrolls to 3, and tapping 3 again starts reading.
             */
            @Override
            public void onItemClick(View view, int position)
            {
                if (this.adapter == null)
                    return;
                if (this.adapter.getItemCount() == 0)
                    return;
                if (this.recycleView.getScrolledPosition() != position)
                {
                    this.recycleView.smoothScrollToPosition(position);
                }
                else
                {
                    BookRecommend bookRecommend = (BookRecommend)
                            (this.adapter.getItem(position)).getData();
                    StatUploader.addToDB(createEvent(ActionType.click, "书籍_item",
                            bookRecommend.buildParamsMap(), null));
                    startReading(bookRecommend.getBookId());
                }
            }

            /**
             * 开始阅读
             */
            private void startReading(String bookId)
            {
                // Both the card tap and the read button reach this point, so both log the
                // read-button click with the book_id parameter.
                StatUploader.addToDB(createEvent(ActionType.click, "读读看_button",
                        buildBookParams(bookId), null));
                // Remembered so that onResume can check, after the user returns from reading,
                // whether this book was added to the shelf.
                this.currentBookId = bookId;
                // Hands LandOpener land type 30 with the book id as its only parameter. The
                // callback shows and closes the progress dialog and turns load errors into a
                // toast.
                LandConfig config = new LandConfig();
                config.setLandType(30);
                config.setParam1(bookId);
                config.setParamCount(1);
                LandOpener.openLand(this, config, new LandOpener.LandCallback()
                {
                    @Override
                    public void onLoadStart()
                    {
                        showProgressDialog("正在处理...");
                    }

                    @Override
                    public void onLoadError(String msg)
                    {
                        ToastUtil.show(TodayReadingActivity.this, msg);
                    }

                    @Override
                    public void onLoadEnd()
                    {
                        closeProgressDialog();
                    }
                });
            }

            /**
             * Builds the one-entry map {book_id: id} used by the read and add click events.
             */
            private Map<String, Object> buildBookParams(String bookId)
            {
                Map<String, Object> params = new HashMap<>();
                params.put("book_id", bookId);
                return params;
            }

            /**
             * 将书籍添加到书架中
             * @param bookId    书籍ID
             * @param position  书籍所在适配器的位置
             */
            private void addToBookshelf(String bookId, int position)
            {
                // Logs the add click with the book id before the task starts.
                StatUploader.addToDB(createEvent(ActionType.click, "加书架_button",
                        buildBookParams(bookId), null));
                (new AddBookTask(this, bookId, true)
                {
                    protected void onSuccess(Object msg) throws Exception
                    {
                        handleAddResult((String)msg);
                    }

                    protected void onPreExecute() throws Exception
                    {
                        super.onPreExecute();
                        TodayReadingActivity.this.showProgressDialog("正在处理...");
                    }

                    protected void handleAddResult(String msg) throws Exception
                    {
                        super.onSuccess(msg);
                        ToastUtil.show(getContext(), msg);
                        BookShelfFragment.sendReloadEvent();
                        // The toast and the bookshelf reload event always run. Only a non-null
                        // getAddedBook counts as added: the count goes up, the id is recorded so
                        // that onResume skips it, and the card at position is marked selected.
                        if (getAddedBook() != null)
                        {
                            TodayReadingActivity.this.todayReadCount++;
                            addedBookIds.put(bookId, "");
                            updateReadCountText();
                            AdapterItem item = TodayReadingActivity.this.adapter
                                    .getItem(position);
                            if (item.getState() instanceof TodayReadState)
                            {
                                ((TodayReadState) item.getState()).setSelected(true);
                                // Passing the class name as a payload asks the adapter to rebind
                                // just this card rather than refresh the whole list.
                                TodayReadingActivity.this.adapter.notifyItemChanged(position,
                                        TodayReadingActivity.class.getName());
                            }
                        }
                    }

                    protected void onFinally() throws RuntimeException
                    {
                        super.onFinally();
                        TodayReadingActivity.this.closeProgressDialog();
                    }
                }).setBookSource(TimedCode.create("005")).execute();
            }

            /**
             * Runs on first start as well, but loadAddedBookIds returns at once until startReading
             * has set currentBookId.
             */
            protected void onResume()
            {
                super.onResume();
                loadAddedBookIds();
            }

            /**
             * 检查最近阅读的书籍是否已加入书架
             */
            private void loadAddedBookIds()
            {
                if(StringUtil.isEmpty(currentBookId))
                    return;
                // A book already known to be on the shelf needs no lookup.
                if (this.addedBookIds != null && this.addedBookIds.containsKey(this.currentBookId))
                    return;
                (new LoadAllBookIdFromDB(this, this.currentBookId)
                {
                    protected void onSuccess(Object client) throws Exception
                    {
                        handleLoadedIds((Map<String, String>) client);
                    }


                    protected void handleLoadedIds(Map<String, String> ids) throws Exception
                    {
                        super.onSuccess(ids);
                        // The loaded map replaces addedBookIds wholesale.
                        TodayReadingActivity.this.addedBookIds = ids;
                        if (!TodayReadingActivity.this.addedBookIds
                                .containsKey(TodayReadingActivity.this.currentBookId))
                            return;
                        // After 500 ms, and only if the adapter has items, the count goes up by
                        // one. The card at the current scrolled position, not looked up by id, is
                        // marked selected, then the whole list is refreshed and scrolled to that
                        // position.
                        recycleView.postDelayed(new Runnable()
                        {
                            public void run()
                            {
                                if (adapter == null || adapter.getItemCount() == 0)
                                    return;
                                TodayReadingActivity.this.todayReadCount++;
                                updateReadCountText();
                                int position = recycleView.getScrolledPosition();
                                AdapterItem item = adapter.getItem(position);
                                if (item.getState() instanceof TodayReadState)
                                {
                                    ((TodayReadState) item.getState()).setSelected(true);
                                    adapter.notifyDataSetChanged();
                                    recycleView.smoothScrollToPosition(position);
                                }
                            }
                        }, 500L);
                    }

                    protected void onFinally() throws RuntimeException
                    {
                        super.onFinally();
                        // Cleared after every lookup, so each return from reading triggers at most
                        // one check.
                        TodayReadingActivity.this.currentBookId = "";
                    }

                    protected boolean isOpened()
                    {
                        return false;
                    }
                }).execute();
            }

            /**
             * 加载模糊背景图
             */
            private void loadBackground()
            {
                // Decodes and blurs the cover image whose path BookShelfFragment provides inside a
                // background task. When the file is missing, or decoding throws, the backdrop is
                // plain black.
                final String path = BookShelfFragment.getTempCoverPath();
                if (!FileUtil2.fileExist(path))
                {
                    this.bgImageView.setBackgroundColor(Color.BLACK);
                }
                else
                {
                    (new BaseRoboAsyncTask(this)
                    {
                        protected void onSuccess(Object bitmap) throws Exception
                        {
                            showBackground((Bitmap)bitmap);
                        }


                        protected Object run() throws Exception
                        {
                            return decodeBackground();
                        }

                        /** 解码模糊 */
                        protected Bitmap decodeBackground() throws Exception
                        {
                            BitmapFactory.Options op = new BitmapFactory.Options();
                            // An inSampleSize of 4 decodes at a quarter of each dimension, so
                            // 1080×1920 becomes 270×480 (a sixteenth of the pixels) before the
                            // blur with radius 20.
                            op.inSampleSize = 4;
                            Bitmap bit = BitmapFactory.decodeFile(path, op);
                            bit = BitmapBlur.blur(TodayReadingActivity.this, 20.0F, bit);
                            return bit;
                        }


                        protected void showBackground(Bitmap bitmap) throws Exception
                        {
                            super.onSuccess(bitmap);
                            // A null bitmap leaves the view unchanged.
                            if (bitmap == null)
                                return;
                            bgImageView.setImageBitmap(bitmap);
                        }


                        protected void onException(Exception e) throws RuntimeException
                        {
                            super.onException(e);
                            bgImageView.setBackgroundColor(Color.BLACK);
                        }


                        protected boolean isOpened()
                        {
                            return false;
                        }
                    }).execute();
                }
            }

            protected void onDestroy()
            {
                super.onDestroy();
                // The adapter is released only if initContent created it.
                if (this.adapter != null)
                    this.adapter.release();
            }

            /**
             * Stamps every event with page jin_ri_bi_du, the parent page key from getPageKey, the
             * action name and the target. Null maps are skipped, so callers pass null for the
             * parts they do not use.
             */
            private StatRecord createEvent(ActionType actionType, String target,
                                          Map<String, Object> paramMap,
                                          Map<String, Object> pageMap)
            {
                StatRecord statRecord = StatRecord.getNewInstance();
                statRecord.setPage(PageName.jin_ri_bi_du.name());
                statRecord.setAction(actionType.name());
                statRecord.setParentPage(getPageKey());
                statRecord.setTarget(target);
                if (paramMap != null)
                    statRecord.addParamForAction(paramMap);
                if (pageMap != null)
                    statRecord.addParamForPage(pageMap);
                return statRecord;
            }
        }
