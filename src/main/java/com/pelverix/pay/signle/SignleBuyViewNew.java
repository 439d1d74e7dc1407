/*
 * Shows a book's chapters as three stacked purchase pages (previous, current and next) and turns
 * between them by drag, tap or fling. Touch moves change the left offsets prePageLeft and
 * currPageLeft, onLayout applies them, and dispatchDraw shades the edge of whichever page is
 * mid-flight. On release, startMoving schedules a Timer task every 5 ms that posts to
 * UpdateHandler, which steps the offsets on the handler's thread until a page reaches an edge. A
 * page that fully leaves or enters then triggers a delayed add message, and addNextPage or
 * addPrePage rotate the three views, load a chapter into the reused one and notify the
 * ChapterListener. The current page must stay at child index 1, since getCurrentChapterInfo,
 * isFirstPage and isLastPage read it from there.
 */
package com.pelverix.pay.signle;

import com.pelverix.util.ToastUtil;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.core.sdk.core.Logger;
import com.pelverix.R;
import com.pelverix.core.signlebuy.BuyView;
import com.pelverix.core.signlebuy.BuyViewClickListener;
import com.pelverix.core.signlebuy.ChapterListener;
import com.pelverix.model.BookChapter;
import com.pelverix.model.Book;
import com.pelverix.util.PathUtil;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class SignleBuyViewNew extends RelativeLayout {

    /**
     * Full display width in pixels, set by initScreenWH and used only to split taps into thirds in
     * procressOnActionUp.
     */
    private int SCREEN_WIDTH = 0;

    public enum AnimationType {
        NONE, SLIDE_LEFT_RIGHT, OVERLAP_LEFT_RIGHT, D3
    };

    /**
     * Pixels that each timer tick moves a page in moveLeft and moveRight. At one tick per 5 ms, a
     * 1080 px page takes 72 ticks, about 360 ms, to cross. NONE animation replaces this with the
     * full width.
     */
    public static final int MOVE_SPEED = 15;

    public enum PageDirection {
        PRE, NEXT, NONE
    };

    /**
     * In the constructor this is the index of the shown chapter. After a page turn it is the index
     * of the chapter last loaded into the reused page, and LAST_ORI tells whether that page is the
     * next or the previous one.
     */
    private int currentSelectedChapterIndex = 0;

    private List<BookChapter> onLineChapterInfoList = new ArrayList<BookChapter>();

    /**
     * Fling speeds below this, in pixels per 500 ms, are zeroed in startMoving, so WHAT_LOAD_AUTO
     * treats the release as having no direction.
     */
    private static final float speed_shake = 20;

    /**
     * File names found in the book's online folder, each mapped to "1"; the same map is handed to
     * all three pages.
     */
    Map<String, String> existFileMap = new HashMap<String, String>();

    public static final int STATE_MOVE = 0;

    public static final int STATE_STOP = 1;

    /**
     * Timer message codes: AUTO, NEXT and PRE step an animation on each tick, while ADD_NEXT and
     * ADD_PRE rotate the pages once an animation has ended.
     */
    private static final int WHAT_LOAD_AUTO = 1;

    private static final int WHAT_LOAD_NEXT = 2;

    private static final int WHAT_LOAD_PRE = 3;

    private static final int WHAT_ADD_NEXT = 4;

    private static final int WHAT_ADD_PRE = 5;

    private BuyViewNew prePage;

    private BuyViewNew currPage;

    private BuyViewNew nextPage;

    private int mWidth;

    private int mHeight;

    /**
     * Horizontal distance between this ACTION_MOVE and the previous one; its sign picks which page
     * the drag moves.
     */
    private float moveLenght;

    private PageMoveTask mTimerTask;

    /**
     * Reused across animations; only mTimerTask is cancelled between them, because a cancelled
     * Timer cannot accept new tasks.
     */
    private Timer mTimer;

    private float startX;

    private float startY;

    private float curX;

    private float curY;

    private float lastX;

    /**
     * X velocity from the VelocityTracker in pixels per 500 ms; a negative value means leftward.
     */
    private float speed;

    /**
     * X of the moving page's right edge, that is its offset plus mWidth. A value of 0 or mWidth
     * means no page is mid-flight, which stops the timer and suppresses the edge shadow.
     */
    private float right;

    /**
     * Set after the first measure, so later measures do not reset the page offsets in the middle
     * of a gesture.
     */
    private boolean inited = false;

    /**
     * Selectors telling moveLeft and moveRight whether to shift the previous page or the current
     * page.
     */
    private static final int PRE = 2;

    private static final int CURR = 3;

    /**
     * These lock a drag to one page. When a drag starts on the previous page, isCurrMoving goes
     * false, and the reverse for the current page. Reversing direction therefore keeps moving the
     * same page until releaseMoving clears the lock once that page is back at rest.
     */
    private boolean isPreMoving = true;

    private boolean isCurrMoving = true;

    /**
     * Left offsets applied in onLayout; at rest the previous page sits at -mWidth and the other
     * two at 0.
     */
    private int prePageLeft = 0;

    private int currPageLeft = 0;

    private int nextPageLeft = 0;

    /**
     * Only STATE_MOVE lets timer ticks in UpdateHandler step the animation; under STATE_STOP the
     * ticks do nothing.
     */
    private int state = STATE_STOP;

    private static final String TAG = SignleBuyViewNew.class.getSimpleName();

    private VelocityTracker mVelocityTracker;

    /**
     * Runs on the Timer's background thread and only posts its code to the handler, so every
     * offset and layout change happens on the handler's thread.
     */
    private static class PageMoveTask extends TimerTask {

        private Handler handler = null;

        private int what = 0;

        public PageMoveTask(Handler handler, int what) {
            this.handler = handler;
            this.what = what;
        }

        @Override
        public void run() {
            handler.sendEmptyMessage(what);
        }
    }

    private ChapterListener tabChangedListener;

    /**
     * Holds the view weakly, so queued messages and a running timer do not keep a detached view
     * alive; if the view has been collected, messages are dropped. It is built in the constructor
     * with the no-argument Handler constructor, so it runs on the constructing thread's Looper.
     */
    private static class UpdateHandler extends Handler {

        WeakReference<SignleBuyViewNew> owner = null;

        public UpdateHandler(SignleBuyViewNew owner) {
            this.owner = new WeakReference<SignleBuyViewNew>(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            SignleBuyViewNew buyView = owner.get();
            if (buyView == null)
                return;
            // Add messages are handled before the state check, because the tick that posted them
            // already reset state to STATE_STOP at the end-of-move check below. Any exception from
            // the rotation or from the listener is logged and dropped.
            if (msg.what == WHAT_ADD_NEXT) {
                try {
                    buyView.addNextPage();
                    buyView.tabChangedListener.onChapterEvent(buyView.getCurrentChapterInfo());
                } catch (Exception e) {
                    Logger.e(TAG, "handleMessage()->addNextPage()->error:", e);
                }
                return;
            }

            if (msg.what == WHAT_ADD_PRE) {
                try {
                    buyView.addPrePage();
                    buyView.tabChangedListener.onChapterEvent(buyView.getCurrentChapterInfo());
                } catch (Exception e) {
                    Logger.e(TAG, "handleMessage()->addPrePage()->error:", e);
                }
                return;
            }
            if (buyView.state != STATE_MOVE) {
                return;
            }
            boolean isFirstPage = buyView.isFirstPage();
            boolean isLastPage = buyView.isLastPage();

            // Auto-settle after a short or vertical release. An open previous page closes unless
            // the fling points right, and a shifted current page returns unless the fling points
            // left; otherwise a fling turns the page in its direction. For example, prePageLeft
            // -500 with speed 0 steps the previous page left by 15 px per tick until it reaches
            // -mWidth.
            if (msg.what == WHAT_LOAD_AUTO) {
                if (buyView.prePageLeft > -buyView.mWidth && buyView.speed <= 0) {
                    // Move left
                    buyView.moveLeft(PRE);
                } else if (buyView.currPageLeft < 0 && buyView.speed >= 0) {
                    // Move Right
                    buyView.moveRight(CURR);
                } else if (buyView.speed < 0 && !isLastPage) {
                    buyView.moveLeft(CURR);
                    // Once the current page has fully left, the next page lies uncovered beneath
                    // it; the rotation is posted 100 ms later rather than done inside this tick.
                    if (buyView.currPageLeft == -buyView.mWidth) {
                        buyView.sendAddPageEmptyMessage(PageDirection.NEXT);
                    }
                } else if (buyView.speed > 0 && !isFirstPage) {
                    buyView.moveRight(PRE);
                    if (buyView.prePageLeft == 0) {
                        buyView.sendAddPageEmptyMessage(PageDirection.PRE);
                    }
                }
            } else if (msg.what == WHAT_LOAD_NEXT) {
                if (!isLastPage) {
                    buyView.moveLeft(CURR);
                    if (buyView.currPageLeft == -buyView.mWidth) {
                        buyView.sendAddPageEmptyMessage(PageDirection.NEXT);
                    }
                } else {
                    ToastUtil.show(buyView.getContext(), "当前已经是最后一页!");
                    buyView.releaseMoving();
                    buyView.quitMove();
                    buyView.state = STATE_STOP;
                }
            } else if (msg.what == WHAT_LOAD_PRE) {
                if (!isFirstPage) {
                    buyView.moveRight(PRE);
                    if (buyView.prePageLeft == 0) {
                        buyView.sendAddPageEmptyMessage(PageDirection.PRE);
                    }
                } else {
                    ToastUtil.show(buyView.getContext(), "当前已经是第一页!");
                    buyView.releaseMoving();
                    buyView.quitMove();
                    buyView.state = STATE_STOP;
                }
            }
            // Stops once the moving page's edge sits at 0 or mWidth, that is fully out or fully
            // in. This check is also why the ADD messages above arrive with state already at STOP.
            if (buyView.right == 0 || buyView.right == buyView.mWidth) {
                buyView.releaseMoving();
                buyView.quitMove();
                // Do not shake
                buyView.state = STATE_STOP;
            }
            // Offsets only reach the screen through onLayout, so a layout pass is requested for
            // the two animated modes; NONE gets none here.
            if (buyView.getCurrentAnimationType() == AnimationType.OVERLAP_LEFT_RIGHT
                    || buyView.getCurrentAnimationType() == AnimationType.SLIDE_LEFT_RIGHT) {
                buyView.requestLayout();
            }
        }
    }

    private UpdateHandler myUpdateHandler = null;

    /**
     * Requires currentSelectedChapterIndex to be a valid index into a non-empty list, since the
     * current chapter is fetched without a check; at either end of the list the neighbouring page
     * is left without a chapter. Each child is inserted at index 0, so the final stacking is next
     * (bottom, index 0), current (index 1) and previous (top, index 2).
     */
    public SignleBuyViewNew(Context context, List<BookChapter> onLineChapterInfoList, Book book, int currentSelectedChapterIndex,
                            BuyViewClickListener clickListener, ChapterListener l) {
        super(context);
        this.onLineChapterInfoList = onLineChapterInfoList;
        this.currentSelectedChapterIndex = currentSelectedChapterIndex;
        this.tabChangedListener = l;

        if (myUpdateHandler == null) {
            myUpdateHandler = new UpdateHandler(this);
        }
        // Filled before the pages are built, so each setBook call receives the map already loaded.
        loadExistFileMap(book.getBookID());

        LAST_ORI = PageDirection.NONE;
        initScreenWH(context);
        setClipChildren(false);
        setClipToPadding(false);
        mTimer = new Timer();
        prePage = (BuyViewNew) LayoutInflater.from(context).inflate(R.layout.widget_buy_view_new, null);
        prePage.setBook(book, onLineChapterInfoList, existFileMap);
        prePage.setClickListener(clickListener);
        int previndex = currentSelectedChapterIndex - 1;
        if (previndex >= 0) {
            prePage.setChapterInfo(onLineChapterInfoList.get(previndex), previndex);
        }
        addView(prePage, 0, new RelativeLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        currPage = (BuyViewNew) LayoutInflater.from(context).inflate(R.layout.widget_buy_view_new, null);
        currPage.setBook(book, onLineChapterInfoList, existFileMap);
        currPage.setClickListener(clickListener);
        currPage.setChapterInfo(onLineChapterInfoList.get(currentSelectedChapterIndex), currentSelectedChapterIndex);// 当前Text对象
        addView(currPage, 0, new RelativeLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        nextPage = (BuyViewNew) LayoutInflater.from(context).inflate(R.layout.widget_buy_view_new, null);
        nextPage.setBook(book, onLineChapterInfoList, existFileMap);
        nextPage.setClickListener(clickListener);
        int nextindex = currentSelectedChapterIndex + 1;
        if (nextindex <= this.onLineChapterInfoList.size() - 1) {
            nextPage.setChapterInfo(onLineChapterInfoList.get(nextindex), nextindex);
        }
        addView(nextPage, 0, new RelativeLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    }

    /**
     * Refreshes all three pages, including the off-screen ones, so whichever page slides in next
     * is up to date.
     */
    public void notifyBuyedMapChanged() {
        if (nextPage != null) {
            nextPage.updateUI();
        }
        if (prePage != null) {
            prePage.updateUI();
        }
        if (currPage != null) {
            currPage.updateUI();
        }
    }

    /**
     * A missing or unreadable folder makes File.list return null, which leaves the map empty.
     */
    private void loadExistFileMap(String bookID) {
        existFileMap.clear();
        String folder = PathUtil.getBookOnlinePath(bookID);
        File d = new File(folder);
        String[] filenames = d.list();
        if (filenames != null && filenames.length > 0) {
            int len = filenames.length;
            for (int i = 0; i < len; i++) {
                existFileMap.put(filenames[i], "1");
            }
        }
    }

    /**
     * Uses the whole display width, not this view's measured width.
     */
    private void initScreenWH(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        SCREEN_WIDTH = wm.getDefaultDisplay().getWidth();
    }

    public void setAdvertButtonVisible(boolean visible) {
        prePage.setAdvertButtonShow(visible);
        currPage.setAdvertButtonShow(visible);
        nextPage.setAdvertButtonShow(visible);
    }

    public void updateGoldNumberForBuyView(int finalValue, int subscribeTuitionScale) {
        prePage.updateUserGoldNubmer(finalValue, subscribeTuitionScale);
        currPage.updateUserGoldNubmer(finalValue, subscribeTuitionScale);
        nextPage.updateUserGoldNubmer(finalValue, subscribeTuitionScale);
    }

    /**
     * Same value as LayoutParams.MATCH_PARENT.
     */
    private static final int MATCH_PARENT = -1;

    /**
     * Pixel threshold that separates a tap from a drag on release; it is also the minimum
     * horizontal travel that turns a page.
     */
    private static final int INVALID_SIZE = 20;

    /**
     * Width and height are refreshed on every measure, but the starting offsets are set only once:
     * the previous page is parked one width to the left, and the current and next pages sit at 0.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        mWidth = getMeasuredWidth();
        mHeight = getMeasuredHeight();
        if (!inited) {
            setMyLeft(-mWidth, "omMeasure()");
            currPageLeft = 0;
            nextPageLeft = 0;
            inited = true;
        }
    }

    /**
     * The single write path for prePageLeft; the from tag in the log names the caller.
     */
    private void setMyLeft(int newLeft, String from) {
        prePageLeft = newLeft;
        Logger.e(TAG, "setMyLeft(),left=" + newLeft + ",from=" + from);
    }

    private int getMyLeft() {
        return prePageLeft;
    }

    /**
     * Ignores the given bounds and places each page at its own left offset with its measured size.
     * The invalidate call makes dispatchDraw repaint the edge shadow for the new position.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        prePage.layout(prePageLeft, 0, prePageLeft + prePage.getMeasuredWidth(), prePage.getMeasuredHeight());
        currPage.layout(currPageLeft, 0, currPageLeft + currPage.getMeasuredWidth(), currPage.getMeasuredHeight());
        nextPage.layout(nextPageLeft, 0, nextPageLeft + nextPage.getMeasuredWidth(), nextPage.getMeasuredHeight());
        invalidate();
    }

    /**
     * Draws an 18 px shadow just right of the moving page's edge. The gradient runs from
     * semi-transparent grey at right to transparent at right + 18, and CLAMP keeps the rest of the
     * rectangle transparent. Nothing is drawn while the page is at rest, with right at 0 or
     * mWidth.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (right == 0 || right == mWidth)
            return;
        RectF mMask = new RectF(right, 0, mWidth, mHeight);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setShader(new LinearGradient(right, 0f, right + 18, 0f, 0x80BBBBBB, 0x00BBBBBB, Shader.TileMode.CLAMP));
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(mMask, paint);
    }

    /**
     * Moves the chosen page one step left, clamped at -mWidth, then updates right; in slide mode
     * the page under it follows that edge. Example with mWidth 1080: prePageLeft -1070 goes to
     * -1085 and is clamped to -1080, so right becomes 0 and the move ends.
     */
    private void moveLeft(int what) {
        int speedAdd = MOVE_SPEED;
        AnimationType animationType = getCurrentAnimationType();
        // NONE jumps the whole width in a single tick.
        if (animationType == AnimationType.NONE)
            speedAdd = mWidth;
        if (what == PRE) {
            // Move left
            setMyLeft(getMyLeft() - speedAdd, "moveLeft(1)");
            if (prePageLeft < -mWidth) {
                setMyLeft(-mWidth, "moveLeft(2)");
            }
            right = prePageLeft + mWidth;

            if (animationType == AnimationType.OVERLAP_LEFT_RIGHT) {
                currPageLeft = 0;
            } else if (animationType == AnimationType.SLIDE_LEFT_RIGHT) {
                currPageLeft = (int) right;
                if (currPageLeft < 0) {
                    currPageLeft = 0;
                } else if (currPageLeft > mWidth) {
                    currPageLeft = mWidth;
                }
            } else if (animationType == AnimationType.NONE) {
                currPageLeft = 0;
            }
        } else if (what == CURR) {
            currPageLeft -= speedAdd;
            if (currPageLeft < -mWidth) {
                currPageLeft = -mWidth;
            }
            right = currPageLeft + mWidth;
            if (animationType == AnimationType.OVERLAP_LEFT_RIGHT) {
                nextPageLeft = 0;
            } else if (animationType == AnimationType.SLIDE_LEFT_RIGHT) {
                nextPageLeft = (int) right;
                if (nextPageLeft < 0) {
                    nextPageLeft = 0;
                } else if (nextPageLeft > mWidth) {
                    nextPageLeft = mWidth;
                }
            } else if (animationType == AnimationType.NONE) {
                nextPageLeft = 0;
            }
        }
    }

    /**
     * Mirror of moveLeft that clamps at 0 instead: the previous page moves in until it fully
     * covers, and the current page moves back until it rests. Example: currPageLeft -10 plus 15 is
     * clamped to 0, which gives right == mWidth and stops the move.
     */
    private void moveRight(int what) {
        int speedAdd = MOVE_SPEED;
        AnimationType animationType = getCurrentAnimationType();
        if (animationType == AnimationType.NONE) {
            speedAdd = mWidth;
        }

        if (what == PRE) {
            setMyLeft(getMyLeft() + speedAdd, "moveRight(1)");
            if (prePageLeft > 0) {
                setMyLeft(0, "moveRight(2)");
            }
            right = prePageLeft + mWidth;

            if (animationType == AnimationType.OVERLAP_LEFT_RIGHT) {
                currPageLeft = 0;
            } else if (animationType == AnimationType.SLIDE_LEFT_RIGHT) {
                currPageLeft = (int) right;
                if (currPageLeft < 0) {
                    currPageLeft = 0;
                } else if (currPageLeft > mWidth) {
                    currPageLeft = mWidth;
                }
            } else if (animationType == AnimationType.NONE) {
                currPageLeft = 0;
            }
        } else if (what == CURR) {
            currPageLeft += speedAdd;
            if (currPageLeft > 0) {
                currPageLeft = 0;
            }
            right = currPageLeft + mWidth;

            if (animationType == AnimationType.OVERLAP_LEFT_RIGHT) {
                nextPageLeft = 0;
            } else if (animationType == AnimationType.SLIDE_LEFT_RIGHT) {
                nextPageLeft = (int) right;
                if (nextPageLeft < 0) {
                    nextPageLeft = 0;
                } else if (nextPageLeft > mWidth) {
                    nextPageLeft = mWidth;
                }
            } else if (animationType == AnimationType.NONE) {
                nextPageLeft = 0;
            }
        }
    }

    /**
     * Cancels only the scheduled task and keeps mTimer for the next startMoving.
     */
    public void quitMove() {
        if (mTimerTask != null) {
            mTimerTask.cancel();
            mTimerTask = null;
        }
    }

    /**
     * The Timer is cancelled and dropped here; startMoving builds a new one if the view is used
     * again.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        quitMove();
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    /**
     * Clears the one-page lock so the next drag may pick either page.
     */
    private void releaseMoving() {
        isPreMoving = true;
        isCurrMoving = true;
    }

    /**
     * @see RelativeLayout#onTouchEvent(MotionEvent)
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event == null) {
            return false;
        }
        int action = event.getActionMasked();
        // Index 1 holds the current page under the child order kept by the constructor and the add
        // methods. While that page is loading, touches go straight to the RelativeLayout handling.
        View currentDispatchEventView = getChildAt(1);

        if (currentDispatchEventView instanceof BuyView) {
            BuyViewNew buyView = (BuyViewNew) currentDispatchEventView;
            if (buyView.isLoading()) {
                return superInvoke(event);
            }
        }

        curX = event.getX();
        curY = event.getY();
        switch (action) {
            // A pointer being added or removed marks the gesture, so the next ACTION_MOVE only
            // re-bases lastX instead of moving a page by the jump between fingers.
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                mEvents = -1;
                break;
            case MotionEvent.ACTION_DOWN:
                startX = event.getX();
                startY = event.getY();
                lastX = event.getX();
                initVelocityTracker();
                mVelocityTracker.addMovement(event);
                mEvents = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                // Any running settle animation stops as soon as the finger moves again.
                quitMove();
                Log.d("index", "mEvents = " + mEvents + ", isPreMoving = " + isPreMoving + ", isCurrMoving = " + isCurrMoving);
                if (mVelocityTracker == null) {
                    mVelocityTracker = VelocityTracker.obtain();
                }
                mVelocityTracker.addMovement(event);
                // 速度单位：每500毫秒移动的像素数
                mVelocityTracker.computeCurrentVelocity(500);
                speed = mVelocityTracker.getXVelocity();

                moveLenght = event.getX() - lastX;

                boolean isFirstPage = isFirstPage();
                boolean isLastPage = isLastPage();
                // A rightward drag, or a drag already locked to the previous page, moves the
                // previous page. Example with mWidth 1080: prePageLeft -1080 plus a 40 px right
                // move gives -1040. A following 60 px left move keeps the lock, clamps at -1080
                // and calls releaseMoving.
                if ((moveLenght > 0 || !isCurrMoving) && isPreMoving && mEvents == 0) {
                    isPreMoving = true;
                    isCurrMoving = false;
                    // On the first chapter there is no previous page to drag, so the lock is
                    // cleared and nothing moves.
                    if (isFirstPage) {
                        state = STATE_MOVE;
                        releaseMoving();
                    } else {
                        setMyLeft(getMyLeft() + (int) moveLenght, "Action_Move_1");
                        if (prePageLeft > 0) {
                            setMyLeft(0, "Action_Move_2");
                        } else if (prePageLeft < -mWidth) {
                            setMyLeft(-mWidth, "Action_Move_3");
                            releaseMoving();
                        }
                        right = prePageLeft + mWidth;
                        state = STATE_MOVE;
                        if (getCurrentAnimationType() == AnimationType.OVERLAP_LEFT_RIGHT) {
                            currPageLeft = 0;
                        } else {
                            if (getCurrentAnimationType() == AnimationType.SLIDE_LEFT_RIGHT) {
                                currPageLeft = (int) right;
                                if (currPageLeft < 0) {
                                    currPageLeft = 0;
                                } else if (currPageLeft > mWidth) {
                                    currPageLeft = mWidth;
                                }
                            }
                        }
                    }
                } else if ((moveLenght < 0 || !isPreMoving) && isCurrMoving && mEvents == 0) {
                    isPreMoving = false;
                    isCurrMoving = true;
                    if (isLastPage) {
                        state = STATE_STOP;
                        releaseMoving();
                    } else {
                        currPageLeft += (int) moveLenght;
                        if (currPageLeft < -mWidth) {
                            currPageLeft = -mWidth;
                        } else if (currPageLeft > 0) {
                            currPageLeft = 0;
                            releaseMoving();
                        }
                        right = currPageLeft + mWidth;
                        state = STATE_MOVE;
                        if (getCurrentAnimationType() == AnimationType.OVERLAP_LEFT_RIGHT) {
                            nextPageLeft = 0;
                        } else {
                            if (getCurrentAnimationType() == AnimationType.SLIDE_LEFT_RIGHT) {
                                nextPageLeft = (int) right;
                                if (nextPageLeft < 0) {
                                    nextPageLeft = 0;
                                } else if (nextPageLeft > mWidth) {
                                    nextPageLeft = mWidth;
                                }
                            }
                        }
                    }
                } else {
                    mEvents = 0;
                }

                // lastX advances on every move, including skipped ones, so each delta is measured
                // from the previous event.
                lastX = event.getX();
                state = STATE_MOVE;
                if (getCurrentAnimationType() == AnimationType.OVERLAP_LEFT_RIGHT
                        || getCurrentAnimationType() == AnimationType.SLIDE_LEFT_RIGHT) {
                    requestLayout();
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The tracker is recycled here, while speed keeps the last value computed during
                // the moves for use by startMoving.
                try {
                    if (mVelocityTracker != null) {
                        mVelocityTracker.clear();
                        mVelocityTracker.recycle();
                    }
                    mVelocityTracker = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Movement under INVALID_SIZE (20 px) on both axes counts as a tap. Otherwise a
                // leftward travel of at least 20 px pages forward, a rightward one pages back,
                // and anything shorter settles back to rest.
                if (Math.abs(curX - startX) < INVALID_SIZE
                        && Math.abs(curY - startY) < INVALID_SIZE) {
                    // procressOnActionUp always returns false, so a tap still reaches the
                    // RelativeLayout handling.
                    if (procressOnActionUp()) {
                        return true;
                    }
                } else if (curX - startX <= -INVALID_SIZE) {
                    startMoving(WHAT_LOAD_NEXT);
                } else if (curX - startX >= INVALID_SIZE) {
                    startMoving(WHAT_LOAD_PRE);
                } else {
                    startMoving(WHAT_LOAD_AUTO);
                }
                break;
        }
        return superInvoke(event);
    }

    private boolean superInvoke(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    /**
     * In overlap mode, splits a tap into display thirds. On a 1080 px display, x up to about 356
     * pages back, x from about 713 pages forward, and the middle third only sets STATE_STOP.
     * Values at exactly 0.33 or 0.66 of the width land in the middle branch, since it is tested
     * first.
     */
    private boolean procressOnActionUp() {
        if (getCurrentAnimationType() == AnimationType.OVERLAP_LEFT_RIGHT) {
            if (curX >= SCREEN_WIDTH * 0.33 && curX <= SCREEN_WIDTH * 0.66) {
                state = STATE_STOP;
            } else if (curX >= SCREEN_WIDTH * 0.66) {
                startMoving(WHAT_LOAD_NEXT);
            } else if (curX <= SCREEN_WIDTH * 0.33) {
                startMoving(WHAT_LOAD_PRE);
            }
        }
        return false;
    }

    /**
     * 0 while a single pointer drives the drag; -1 after a pointer is added or removed, until the
     * next move resets it.
     */
    private int mEvents;

    /**
     * Schedules the tick task at once and then every 5 ms. NEXT and PRE force STATE_MOVE, while
     * AUTO keeps the state left by the drag, so AUTO ticks only act if a move put the view into
     * STATE_MOVE.
     */
    private void startMoving(int what) {
        if (Math.abs(speed) < speed_shake) {
            speed = 0;
        }
        quitMove();
        if (what == WHAT_LOAD_AUTO) {
        } else if (what == WHAT_LOAD_NEXT || what == WHAT_LOAD_PRE) {
            state = STATE_MOVE;
        }
        if (mTimer == null) {
            mTimer = new Timer();
        }
        mTimerTask = new PageMoveTask(myUpdateHandler, what);
        mTimer.schedule(mTimerTask, 0, 5);
    }

    /**
     * Records which neighbour page received the chapter at currentSelectedChapterIndex in the last
     * rotation; it is NONE before any rotation or after clamping. The add methods use it to turn
     * that index into the next one to load.
     */
    private PageDirection LAST_ORI = PageDirection.NONE;

    /**
     * Posted 100 ms late, after the tick that finished the move.
     */
    private void sendAddPageEmptyMessage(PageDirection direction) {
        int what;
        if (direction == PageDirection.NEXT) {
            what = WHAT_ADD_NEXT;
        } else if (direction == PageDirection.PRE) {
            what = WHAT_ADD_PRE;
        } else {
            return;
        }
        myUpdateHandler.sendEmptyMessageDelayed(what, 100);
    }

    /**
     * Reads the chapter from child index 1, which holds the current page as long as the child
     * order is kept.
     */
    private BookChapter getCurrentChapterInfo() {
        return ((BuyViewNew) getChildAt(1)).getChapterInfo();
    }

    /**
     * Always returns OVERLAP_LEFT_RIGHT, so the previous page slides over a fixed current page and
     * the current page slides off a fixed next page.
     */
    public AnimationType getCurrentAnimationType() {
        return AnimationType.OVERLAP_LEFT_RIGHT;
    }

    /**
     * A one-chapter list counts as both first and last. Otherwise the current page's chapter id is
     * compared case-insensitively with the last chapter's id, so the current page must hold a
     * chapter.
     */
    private boolean isLastPage() {
        if (onLineChapterInfoList.size() == 1) {
            return true;
        } else {
            BookChapter currChapterDO = getCurrentChapterInfo();
            String currChapterOrder = onLineChapterInfoList.get(onLineChapterInfoList.size() - 1).getId();
            return currChapterDO.getId().equalsIgnoreCase(currChapterOrder);
        }
    }

    private boolean isFirstPage() {
        if (onLineChapterInfoList.size() == 1) {
            return true;
        } else {
            BookChapter currChapterDO = getCurrentChapterInfo();
            String currChapterOrder = onLineChapterInfoList.get(0).getId();
            return currChapterDO.getId().equalsIgnoreCase(currChapterOrder);
        }
    }

    /**
     * Runs after the current page has slid fully left. The old previous page is reused as the new
     * next page and loaded with the chapter after the new current one. The views then rotate, so
     * the old next page becomes current and the old current page becomes previous.
     */
    private void addNextPage() throws Exception {
        if (isLastPage()) {
            ToastUtil.show(getContext(), "当前已经是最后一页。");
            return;
        }

        // Moving it to index 0 leaves the old next page at index 1, where the new current page has
        // to be.
        removeView(prePage);
        addView(prePage, 0, new RelativeLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        try {
            // Turns currentSelectedChapterIndex into the index to load. Example: from chapter 5
            // with LAST_ORI NONE and a filled next page, the index becomes 7 (new current 6, load
            // 7). After a PRE rotation the index names current minus one, so +3 is needed.
            if (LAST_ORI == PageDirection.NONE) {
                if (nextPage.getChapterInfo() != null) {
                    currentSelectedChapterIndex += 2;
                } else {
                    currentSelectedChapterIndex += 1;
                }
            } else if (LAST_ORI == PageDirection.NEXT) {
                currentSelectedChapterIndex += 1;
            } else if (LAST_ORI == PageDirection.PRE) {
                currentSelectedChapterIndex += 3;
            }

            // Past the end, nothing is loaded into the reused page; the index is clamped and
            // LAST_ORI is reset.
            if (currentSelectedChapterIndex >= onLineChapterInfoList.size()) {
                currentSelectedChapterIndex = onLineChapterInfoList.size() - 1;
                LAST_ORI = PageDirection.NONE;
            } else {
                BookChapter another = onLineChapterInfoList.get(currentSelectedChapterIndex);
                prePage.setChapterInfo(another, currentSelectedChapterIndex);
                Logger.i(TAG, "newText=" + another.getName() + ",index=" + currentSelectedChapterIndex);
                LAST_ORI = PageDirection.NEXT;
            }
            Logger.i(TAG, "curText=" + getCurrentChapterInfo().getName());
            // Switch buyViews
            BuyViewNew newPre = currPage;
            BuyViewNew newCurr = nextPage;
            BuyViewNew newNext = prePage;
            prePage = newPre;
            currPage = newCurr;
            nextPage = newNext;
            // The new current page, which was the old next, already sits at 0; the old current
            // page, now previous, is placed by prePageLeft.
            currPageLeft = 0;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (getCurrentAnimationType() == AnimationType.OVERLAP_LEFT_RIGHT) {
            } else if (getCurrentAnimationType() == AnimationType.SLIDE_LEFT_RIGHT) {
                setMyLeft(-mWidth, "addNextPage()");
                currPageLeft = 0;
                nextPageLeft = mWidth;
            }
        }
    }

    public BuyViewNew getCurView() {
        return currPage;
    }

    /**
     * Mirror of addNextPage, run after the previous page has slid fully in. The old next page is
     * moved to the top of the stack and reused as the new previous page, loaded with the chapter
     * before the new current one.
     */
    private void addPrePage() throws Exception {
        if (isFirstPage()) {
            ToastUtil.show(getContext(), "当前已经是第一页。");
            return;
        }
        removeView(nextPage);
        // Index -1 appends, which puts the page on top; the old previous page is then at index 1
        // as the new current page.
        addView(nextPage, -1, new RelativeLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        try {
            // Example: from chapter 5 with LAST_ORI NONE and a filled previous page, the index
            // becomes 3 (new current 4, load 3). After a NEXT rotation it names current plus one,
            // so -3 is needed.
            if (LAST_ORI == PageDirection.NONE) {
                if (prePage.getChapterInfo() != null) {
                    currentSelectedChapterIndex -= 2;
                } else {
                    currentSelectedChapterIndex -= 1;
                }
            } else if (LAST_ORI == PageDirection.NEXT) {
                currentSelectedChapterIndex -= 3;
            } else if (LAST_ORI == PageDirection.PRE) {
                currentSelectedChapterIndex -= 1;
            }
            if (currentSelectedChapterIndex < 0) {
                currentSelectedChapterIndex = 0;
                LAST_ORI = PageDirection.NONE;
            } else {
                BookChapter another = onLineChapterInfoList.get(currentSelectedChapterIndex);
                nextPage.setChapterInfo(another, currentSelectedChapterIndex);
                Logger.i(TAG, "newText=" + another.getName() + ",index=" + currentSelectedChapterIndex);
                LAST_ORI = PageDirection.PRE;
            }
            Logger.i(TAG, "curText=" + getCurrentChapterInfo().getName());
            BuyViewNew newPre = nextPage;
            BuyViewNew newCurr = prePage;
            BuyViewNew newNext = currPage;
            prePage = newPre;
            currPage = newCurr;
            nextPage = newNext;
            // The reused page becomes the previous one and is parked off-screen to the left, ready
            // to slide in again.
            setMyLeft(-mWidth, "addPrePage()");
        } finally {
            if (getCurrentAnimationType() == AnimationType.OVERLAP_LEFT_RIGHT) {
            } else if (getCurrentAnimationType() == AnimationType.SLIDE_LEFT_RIGHT) {
                currPageLeft = 0;
                nextPageLeft = mWidth;
            }
        }
    }

    /**
     * Reuses the existing tracker by clearing it, so velocities from an earlier gesture do not
     * carry over.
     */
    private void initVelocityTracker() {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        } else {
            mVelocityTracker.clear();
        }
    }
}
