/*
 * Renders book pages as three OpenGL curl meshes (a left page, a right page and the page being
 * curled) and turns touch gestures into animated page turns. onTouch decides whether a gesture
 * curls forward (CURL_RIGHT) or back (CURL_LEFT): a drag past 25 px starts a curl, and so does a
 * tap outside the middle third. startCurl then swaps the meshes and fills them with content from
 * the PageBuilder. updateCurlPos and setCurlPos compute the curl geometry, and onDrawFrame runs a
 * 200 ms release animation before swapping meshes for good and recording the new current page. The
 * builder's reading position is shared state, so the code saves and restores it around fetches and
 * uses LAST_ORI to track which way it last moved. Neighbouring pages are prefetched on a
 * background executor guarded by one loading flag, and touches are refused while a load runs.
 */
package com.pelverix.core.wdiget;

import commonutil.DensityUtil;
import com.pelverix.util.ToastUtil;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;

import app.reader.PageBuilder;

import com.core.sdk.core.Logger;
import com.pelverix.activity.BookReCommendationActivity;
import com.pelverix.base.SupperApplication;
import com.pelverix.core.ErrorHandler;
import com.pelverix.core.PageContent;
import com.pelverix.core.ReadRecord;
import com.pelverix.core.ReaderCallback;
import com.pelverix.model.BookNote;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * This class implements a simple OpenGL view for 3D page curl animations using
 * OpenGL. The class uses simple Java objects to represent 3D meshes of the
 * pages that are curled on top of each other.
 */
@SuppressLint("ClickableViewAccessibility")
public class CurlView extends GLSurfaceView implements View.OnTouchListener, CurlRenderer.PageFlipCallback {
    private static final int MINI_MOVE_SPACE = 0;

    private static final String TAG = "CurlView";

    /**
     * 显示一页.
     */
    public static final int SHOW_ONE_PAGE = 1;
    /**
     * 显示二页.
     */
    public static final int SHOW_TWO_PAGES = 2;
    /**
     * The curl state. We are either curling to left or right. Or not curling at all.
     */
    private static final int CURL_LEFT = 1;
    private static final int CURL_RIGHT = 2;
    private static final int CURL_NONE = 0;
    /**
     * Curl state. We are either curling or not curling.
     */
    private int mCurlState = CURL_NONE;
    /**
     * 初始显示的页面设置(1:一页,2:两页)
     */
    private int mViewMode = SHOW_ONE_PAGE;
    /**
     * 控制是否渲染左侧的页面
     */
    private boolean mRenderLeftPage = true;
    /**
     * Page meshes. Left and right meshes are 'static' while curl is used to show
     * the page that is curled from left to right or from right to left.
     */
    private CurlPage mPageLeft; // Left meshes
    private CurlPage mPageRight; // right meshes
    private volatile CurlPage mPageCurl; // Curl meshes
    private long startTime, endTime;
    /**
     * 滑动初始点坐标
     */
    private PointF startPoint = new PointF();
    /**
     * Curl edge position. This is the primary position for user input.
     */
    private PointF mDragStartPos = new PointF(); // 获取拖动开始的顶点方位
    /**
     * Latest pointer in renderer coordinates after translate(), plus its pressure; touch handling
     * and the release animation both feed it to updateCurlPos.
     */
    private PointerPosition mPointerPos = new PointerPosition();
    /**
     * The current translation of curl position.
     */
    private PointF mCurlPos = new PointF();
    /**
     * Curl direction, from the drag start to the adjusted curl position; setCurlPos may replace it
     * to keep the curl inside the page and then normalises it in place.
     */
    private PointF mCurlDir = new PointF(); // 获取拖动向量
    /**
     * Animation.
     */
    private boolean mAnimate = false;
    /**
     * Set on finger release; onDrawFrame measures elapsed time against it.
     */
    private long mAnimationStartTime;
    /**
     * Length of the release animation in milliseconds.
     */
    private static final long mAnimationDurationTime = 200;
    private PointF mAnimationSource = new PointF();
    private PointF mAnimationTarget = new PointF();
    /**
     * SET_CURL_TO_LEFT or SET_CURL_TO_RIGHT; tells onDrawFrame which meshes to swap when the
     * animation ends.
     */
    private int mAnimationTargetEvent;
    private static final int SET_CURL_TO_LEFT = 1;
    private static final int SET_CURL_TO_RIGHT = 2;
    /**
     * Guards isLoadingPageInfo so the check-and-set in tryStartLoading is atomic across the UI
     * thread and the executor threads; being static, it is one lock for all instances.
     */
    private static final Object objLock = new Object();
    private volatile ReaderCallback listener;
    private volatile ErrorHandler exceptionHandler = null;
    private CurlRenderer mRenderer;

    private PointF currentPoint;

    /**
     * Source of page content and reading position; null until setmBaseReaderHelper and again after
     * freeMeshBitmap, and many paths return early while it is null.
     */
    private volatile PageBuilder mBaseReaderHelper = null;

    /**
     * Direction the builder's reading position last moved, NEXT or PRE. A fetch in the opposite
     * direction first calls handOriChanged to move the position back to a shown page.
     */
    private volatile SimpleReaderView.PageOrigin LAST_ORI = SimpleReaderView.PageOrigin.NEXT;

    /**
     * curPageInfo is the page treated as current; the two tmp fields hold pages prefetched by
     * NextPageLoader and PrePageLoader.
     */
    private volatile PageContent curPageInfo, tmpNextPageInfo, tmpPrePageInfo;

    private boolean mEnableTouchPressure = false;

    /**
     * 是否反向移动
     */

    private boolean isReversMove = false;

    /**
     * Page size reported by the renderer; updateBitmaps does nothing while either value is zero.
     */
    private int mWidth = 0, mHeight = 0;

    /**
     * Set once a drag passes the 25 px threshold and a curl has started for the current gesture.
     */
    private Boolean isStartPageFlip = false;
    /**
     * Set when a gesture runs into the first or last page; the rest of that gesture's moves are
     * ignored and its release only clears the flag.
     */
    private boolean reachBoundry = false;
    /**
     * 1 when idle, 0 while a drag-started flip is in progress; exposed through getState.
     */
    private int state = 1;

    /**
     * Screen size in pixels, used for the tap zones and half-screen tests in onTouch and for the
     * edge start of reverse moves.
     */
    int SCREENWIDTH = 0;
    int SCREENHEIGHT = 0;

    /**
     * Page content last shown; exposed through getDisplayPageInfo.
     */
    volatile PageContent displayPageInfo = null;
    /**
     * Set by onSelfResume and cleared by onSelfPause; after a synchronous neighbour fetch the
     * reading position is restored only while this is true.
     */
    private volatile boolean isScreenOn = false;

    /**
     * Selection of the page just loaded into a mesh by setPrePageInfo or setNextPageInfo; when the
     * turn completes, onDrawFrame restores the builder to it.
     */
    private BookNote selfNewPpr = null;
    /**
     * Clone of the current page's selection; loadCurPageInfo restores it and handOriChanged uses
     * it as a fallback position.
     */
    private BookNote selfCurPpr = null;

    private SelectionView selView = null;

    /**
     * Runs the page loaders; tryStartLoading lets only one load proceed at a time even though two
     * threads are available.
     */
    ExecutorService executor = Executors.newFixedThreadPool(2);
    private volatile boolean isLoadingPageInfo = false;

    /**
     * Taps released while a load was running; a finishing loader that sees a non-zero count resets
     * it and calls onStateChanged.
     */
    private final AtomicInteger atoClickCountOnLoading = new AtomicInteger();

    public CurlView(Context context) {
        super(context);
        init(context);
    }

    public CurlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Must be called before touches have any effect: onTouch returns false while the builder is
     * null.
     */
    public void setmBaseReaderHelper(PageBuilder mBaseReaderHelper, SelectionView selView) {
        this.mBaseReaderHelper = mBaseReaderHelper;
        this.selView = selView;
    }

    /**
     * Overrides the recorded direction; the next setPrePageInfo or setNextPageInfo compares
     * against it to decide whether to reposition the builder first.
     */
    public void setLAST_ORI(SimpleReaderView.PageOrigin orgin) {
        this.LAST_ORI = orgin;
    }

    /**
     * Delegates to the two-argument constructor, so defStyle has no effect.
     */
    public CurlView(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs);
    }

    /**
     * Called by the renderer each frame and only does work during the release animation. Before
     * the 200 ms are up it moves the pointer from mAnimationSource toward mAnimationTarget. At the
     * end it swaps meshes so the curled page becomes the new right or left page, and for a
     * completed turn it records the new current page.
     */
    @Override
    public void onDrawFrame() {
        if (!mAnimate)
            return;
        long currentTime = System.currentTimeMillis();
        if (currentTime >= mAnimationStartTime + mAnimationDurationTime) {// 动画结束
            // The curl returns to the right: the curl mesh becomes the right page, and the old
            // right mesh is taken off the renderer and kept as the spare curl mesh.
            if (mAnimationTargetEvent == SET_CURL_TO_RIGHT) { // 从左向右翻页
                // Switch curled page to right.
                CurlPage right = mPageRight;
                CurlPage curl = mPageCurl;
                // The curl takes the right page rect and an unflipped texture, the same setup
                // startCurl gives a right page.
                curl.setRect(mRenderer.getPageRect(2));
                curl.setFlipTexture(false);
                curl.reset();
                mRenderer.removeCurlMesh(right);
                mPageCurl = right;
                mPageRight = curl;
                // Only a back curl (CURL_LEFT) that ends on the right is a completed turn; a
                // forward curl that springs back to the right changes no page state.
                if (mCurlState == CURL_LEFT) {//记录当前页位置信息
                    // Moves the builder to the previous page's selection, makes that page current
                    // with direction PRE and prefetches the page before it.
                    if (selfNewPpr != null) {
                        mBaseReaderHelper.restorePosition(selfNewPpr);
                        setCurPageInfo(mPageRight.getPageInfo(), SimpleReaderView.PageOrigin.PRE);
                        loadPre(SimpleReaderView.PageOrigin.PRE);
                    }
                    listener.onPrePage();
                }
            } else if (mAnimationTargetEvent == SET_CURL_TO_LEFT) {// 从右向左翻页
                // The curl leaves to the left: the curl mesh becomes the left page, and it is kept
                // out of the renderer when left pages are not rendered.
                CurlPage left = mPageLeft;
                CurlPage curl = mPageCurl;
                curl.setRect(mRenderer.getPageRect(1));
                curl.setFlipTexture(true);
                curl.reset();

                mRenderer.removeCurlMesh(left);
                if (!mRenderLeftPage) {
                    mRenderer.removeCurlMesh(curl);
                }
                mPageCurl = left;
                mPageLeft = curl;
                // A forward curl (CURL_RIGHT) that ends on the left is a completed turn: the right
                // page, already filled by setNextPageInfo, becomes current with direction NEXT and
                // the page after it is prefetched.
                if (mCurlState == CURL_RIGHT) {//记录当前页位置信息
                    if (selfNewPpr != null) {
                        mBaseReaderHelper.restorePosition(selfNewPpr);
                        setCurPageInfo(mPageRight.getPageInfo(), SimpleReaderView.PageOrigin.NEXT);
                        loadNext(SimpleReaderView.PageOrigin.NEXT);
                    }
                    listener.onPageEnd();
                }
            }
            // In both cases the gesture ends here, and one more frame is requested to draw the
            // final state.
            mCurlState = CURL_NONE;
            mAnimate = false;
            requestRender();
        } else {
            mPointerPos.position.set(mAnimationSource);
            // Ease-out: the fraction is the square root of elapsed time over duration. At 50 ms of
            // 200, sqrt(0.25) gives 0.5, so the curl is already halfway; at 150 ms it is at about
            // 0.87.
            float ratio = (float) Math.sqrt((currentTime - mAnimationStartTime) / (double) mAnimationDurationTime);
            mPointerPos.position.x += (mAnimationTarget.x - mAnimationSource.x) * ratio;
            mPointerPos.position.y += (mAnimationTarget.y - mAnimationSource.y) * ratio;
            // The interpolated point goes through the same path as a drag, so the animation looks
            // like the user finishing the swipe.
            updateCurlPos(mPointerPos);
        }
    }

    /**
     * Called by the renderer with the page size. Page bitmaps are reloaded only when the size
     * differs, and failures go to the error handler. The size is stored before loading because
     * updateBitmaps skips a zero size.
     */
    @Override
    public void onPageSizeChanged(int w, int h) {
        boolean changed = false;
        if (mWidth != w || mHeight != h) {
            changed = true;
        }
        mWidth = w;
        mHeight = h;
        if (changed) {
            try {
                loadCurPageInfo();
            } catch (Exception e) {
                exceptionHandler.handleException(e, TAG + "_onPageSizeChanged()");
            }
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        // The view draws only when dirty, so a resize must request a frame.
        requestRender();
    }

    @Override
    public void onSurfaceCreated() {
        // Called on a new GL surface; each of the three meshes resets its texture state.
        mPageLeft.resetTexture();
        mPageRight.resetTexture();
        mPageCurl.resetTexture();
    }

    /**
     * Begins a curl from startPoint: records the curl type and reverse flag, restarts the timer
     * used for the fast-release test and sets up the meshes through myInitCurl.
     */
    public void startPageFlip(int curlType, boolean isReversMove, PointF startPoint) {
        this.mCurlState = curlType;
        this.isReversMove = isReversMove;
        this.startPoint = startPoint;
        startTime = System.currentTimeMillis();
        myInitCurl(startPoint, curlType);
    }

    /**
     * Sets the drag start for a new curl. A reverse move starts the pointer at a screen edge: x =
     * 0 for CURL_LEFT, SCREENWIDTH for CURL_RIGHT. The start y is clamped to the page's vertical
     * span, and these comparisons treat top as the larger y. x snaps to the page's left or right
     * edge by the half it falls in, except on the first or last page. The method always returns
     * true.
     */
    private boolean myInitCurl(PointF startPoint, int curlType) {
        RectF pageRect = mRenderer.getPageRect(2);
        mPointerPos.position.set(startPoint.x, startPoint.y);
        if (isReversMove) {
            if (curlType == CURL_LEFT)
                mPointerPos.position.set(0, startPoint.y);
            else
                mPointerPos.position.set(SCREENWIDTH, startPoint.y);
        }
        // Converts the screen point into renderer coordinates in place; all later geometry works
        // in these.
        mRenderer.translate(mPointerPos.position);
        mPointerPos.pressure = 0;
        mDragStartPos.set(mPointerPos.position);
        if (mDragStartPos.y > pageRect.top)
            mDragStartPos.y = pageRect.top;
        else if (mDragStartPos.y < pageRect.bottom)
            mDragStartPos.y = pageRect.bottom;
        float xc = (pageRect.right + pageRect.left) / 2;
        boolean isFirst = isFirstPageForSelf();
        boolean isLast = isLastPageForSelf();
        if (mDragStartPos.x < xc && !isFirst)
            mDragStartPos.x = pageRect.left;
        else if (mBaseReaderHelper != null && mDragStartPos.x >= xc && !isLast)
            mDragStartPos.x = pageRect.right;
        startCurl(curlType);
        return true;
    }

    public int getState() {
        return this.state;
    }

    /**
     * Turns touches into curls. It returns false, leaving the event unconsumed, while animating,
     * without a builder, during a load, at a page boundary or on a menu tap. A drag past 25 px
     * starts a curl that follows the finger, a tap outside the middle third flips by side, and a
     * release starts the animation.
     */
    @Override
    public boolean onTouch(View view, MotionEvent me) {
        if (mAnimate || mBaseReaderHelper == null)
            return false;
        // While a page is loading, taps are only counted so the loader can report them when it
        // finishes.
        if (isLoading()) {
            if (me.getAction() == MotionEvent.ACTION_UP) {
                addClickCount();
            }
            return false;
        }
        /* Get motionEvent */
        me.getActionMasked();
        currentPoint = new PointF(me.getX(), me.getY());

        // Get the page rects.
        RectF pageRect = mRenderer.getPageRect(2);
        RectF pageRectLeft = mRenderer.getPageRect(1);

        // Store pointer position.
        mPointerPos.position.set(me.getX(), me.getY());
        // In a reverse move the curl began at a screen edge, so the pointer is offset by how far
        // the finger travelled from startPoint. Example: for CURL_RIGHT with SCREENWIDTH 1080,
        // start x 800 and finger at 850 give 850 + 280 = 1130.
        if (isReversMove) {
            if (this.mCurlState == CURL_LEFT)
                mPointerPos.position.set(me.getX() - this.startPoint.x, me.getY());
            else
                mPointerPos.position.set(me.getX() + (SCREENWIDTH - this.startPoint.x), me.getY());
        }
        mRenderer.translate(mPointerPos.position);
        // With pressure disabled the curl radius stays at its full width/3.
        if (mEnableTouchPressure) {
            mPointerPos.pressure = me.getPressure();
        } else {
            mPointerPos.pressure = 0;
        }

        /* Depending on current state, start dragging or flipping the page. */
        switch (me.getAction()) {
            // Resets the per-gesture state and clamps the drag start y into the page; x stays
            // where the finger touched.
            case MotionEvent.ACTION_DOWN: {
                isStartPageFlip = false;
                reachBoundry = false;
                startPoint = new PointF(me.getX(), me.getY());
                startTime = System.currentTimeMillis();
                // Remember where we started (for dragging)
                mDragStartPos.set(mPointerPos.position);
                //判断拖动顶点的位置
                if (mDragStartPos.y > pageRect.top)
                    mDragStartPos.y = pageRect.top; //上
                else if (mDragStartPos.y < pageRect.bottom)
                    mDragStartPos.y = pageRect.bottom; //下
                state = 1;
            }
            // ACTION_DOWN falls through to the move handling.
            case MotionEvent.ACTION_MOVE: {
                if (reachBoundry)
                    return false;
                // A drag starts a curl once it moves more than 25 px horizontally. It is a reverse
                // move when it heads toward the nearer edge: from the left half further left, or
                // from the right half further right.
                if (!isStartPageFlip && Math.abs(currentPoint.x - startPoint.x) > 25) {//开始翻页
                    boolean isReverse = false;
                    if (this.startPoint.x < SCREENWIDTH / 2 && this.currentPoint.x < this.startPoint.x)
                        isReverse = true;
                    if (this.startPoint.x > SCREENWIDTH / 2 && this.currentPoint.x > this.startPoint.x)
                        isReverse = true;
                    boolean isFirst = isFirstPageForSelf();
                    // On the first page, block a forward drag from the left half and a reverse
                    // drag from the right half. Both move right and would curl back (CURL_LEFT).
                    if (isFirst && (isReverse && this.startPoint.x > SCREENWIDTH / 2 || !isReverse && this.startPoint.x < SCREENWIDTH / 2)) {
                        this.reachBoundry = true;
                        ToastUtil.show(this.getContext(), "当前已是第一页");
                        return false;
                    }
                    boolean isLast = isLastPageForSelf();
                    // On the last page, block the mirror cases, which move left and would curl
                    // forward (CURL_RIGHT); gotoActivity runs instead.
                    if (isLast && (isReverse && this.startPoint.x < SCREENWIDTH / 2 || !isReverse && this.startPoint.x > SCREENWIDTH / 2)) {
                        this.reachBoundry = true;
                        gotoActivity();
                        return false;
                    }
                    this.state = 0;
                    // Moving right curls the previous page in (CURL_LEFT); moving left curls the
                    // current page away (CURL_RIGHT).
                    this.startPageFlip(currentPoint.x > this.startPoint.x ? CURL_LEFT : CURL_RIGHT, isReverse, this.currentPoint);
                    this.isStartPageFlip = true;
                }
                if (this.isStartPageFlip && !reachBoundry)
                    updateCurlPos(mPointerPos);
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                state = 1;
                if (reachBoundry) {
                    reachBoundry = false;
                    return false;
                }
                // A release with no curl started is a tap. The middle third of the screen opens
                // the menu through onStart2. Elsewhere the boundary checks use where the finger
                // went down, and the flip side uses where it came up.
                if (this.isStartPageFlip == false) {
                    //判断是否点击了弹出菜单
                    if (currentPoint.x > SCREENWIDTH * 0.33 && currentPoint.x < SCREENWIDTH * 0.66) {
                        if (listener != null) {
                            listener.onStart2();
                        }
                        return false;
                    }
                    // 判断是否可以翻页
                    boolean isFirst = isFirstPageForSelf();
                    boolean isLast = isLastPageForSelf();
                    if (isFirst && startPoint.x < SCREENWIDTH / 2) {
                        ToastUtil.show(getContext(), "当前已是第一页");
                        return false;
                    }
                    if (isLast && startPoint.x > SCREENWIDTH / 2) {
                        this.gotoActivity();
                        return false;
                    }
                    // A tap on the right half curls forward and the left half back, starting at
                    // the tap point and drawing the curl once before it is animated.
                    startPageFlip(currentPoint.x > SCREENWIDTH / 2 ? CURL_RIGHT : CURL_LEFT, false, currentPoint);
                    this.updateCurlPos(mPointerPos);
                }
                // Only a curl in progress is animated; a tap blocked at a boundary has already
                // returned.
                if (mCurlState == CURL_LEFT || mCurlState == CURL_RIGHT) {
                    // A release within 1000 ms of the flip start counts as fast. A fast release
                    // finishes the turn in the curl's own direction; otherwise the pointer's
                    // position decides.
                    endTime = System.currentTimeMillis();
                    // 快速的拖动固定的格式
                    boolean fastMove = (endTime - startTime < 1000
                            && Math.abs(me.getX() - startPoint.x) >= 0);
                    // Animation source is the point from where animation starts.
                    // Also it's handled in a way we actually simulate touch events meaning the output is quite exactly the
                    // same as user would have done the drag it self.
                    mAnimationSource.set(mPointerPos.position);
                    // The target keeps the drag start y. In one-page mode, a pointer right of the
                    // page middle sends the curl back to the right edge. Otherwise the curl goes
                    // to the left edge of the left page rect, or of the right rect for a one-page
                    // back curl.
                    mAnimationStartTime = System.currentTimeMillis();
                    // 翻页
                    if (mViewMode == SHOW_ONE_PAGE && mPointerPos.position.x > (pageRect.left + pageRect.right) / 2) {
                        mAnimationTarget.set(mDragStartPos);
                        mAnimationTarget.x = mRenderer.getPageRect(2).right;
                        mAnimationTargetEvent = SET_CURL_TO_RIGHT;
                    } else {
                        mAnimationTarget.set(mDragStartPos);
                        if (mCurlState == CURL_RIGHT || mViewMode == SHOW_TWO_PAGES) {
                            // Curl to left.
                            mAnimationTarget.x = pageRectLeft.left;
                        } else {
                            mAnimationTarget.x = pageRect.left;
                        }
                        mAnimationTargetEvent = SET_CURL_TO_LEFT;
                    }
                    // A fast forward curl always completes to the left and a fast back curl always
                    // completes to the right, whatever the pointer's position.
                    if (fastMove) {
                        mAnimationSource.set(mPointerPos.position);
                        mAnimationTargetEvent = (mCurlState == CURL_RIGHT) ? SET_CURL_TO_LEFT : SET_CURL_TO_RIGHT;
                        if (mAnimationTargetEvent == SET_CURL_TO_RIGHT) {
                            mAnimationTarget.x = mRenderer.getPageRect(2).right;
                        } else {
                            if (mCurlState == CURL_RIGHT || mViewMode == SHOW_TWO_PAGES) {
                                // Curl to left.
                                mAnimationTarget.x = pageRectLeft.left;
                            } else {
                                mAnimationTarget.x = pageRect.left;
                            }
                        }
                    }
                    // Enable animation
                    mAnimate = true;
                    requestRender();
                }
                break;
            }
        }
        return true;
    }

    @Override
    public void setBackgroundColor(int color) {
        // The colour goes to the GL renderer, which draws the background, not to the view.
        mRenderer.setBackgroundColor(color);
        requestRender();
    }

    public void setEnableTouchPressure(boolean mEnableTouchPressure) {
        this.mEnableTouchPressure = mEnableTouchPressure;
    }

    public void setMargins(float left, float top, float right, float bottom) {
        mRenderer.setMargins(left, top, right, bottom);
    }

    public void setRenderLeftPage(boolean mRenderLeftPage) {
        this.mRenderLeftPage = mRenderLeftPage;
    }

    public void setViewMode(int viewMode) {
        // Values other than SHOW_ONE_PAGE and SHOW_TWO_PAGES are ignored, leaving the mode
        // unchanged.
        switch (viewMode) {
            case SHOW_ONE_PAGE:
                mViewMode = viewMode;
                mRenderer.setViewMode(1);
                break;
            case SHOW_TWO_PAGES:
                mViewMode = viewMode;
                mRenderer.setViewMode(2);
                break;
        }
    }

    /**
     * Shared by the constructors. It takes the application's screen size, falling back to the
     * display size when either value is zero. It installs the renderer in render-when-dirty mode
     * so frames come only from requestRender, then builds the three meshes.
     */
    private void init(Context context) {
        setIsLoading(false);
        SCREENWIDTH = SupperApplication.getScreenWidth();
        SCREENHEIGHT = SupperApplication.getScreenHeight();
        if (SCREENWIDTH == 0 || SCREENHEIGHT == 0) {
            Display display = DensityUtil.getDisplay(context);
            SCREENWIDTH = display.getWidth();
            SCREENHEIGHT = display.getHeight();
        }
        mRenderer = new CurlRenderer(this);
        setRenderer(mRenderer);
        setRenderMode(RENDERMODE_WHEN_DIRTY);
        // Mesh resolution is the screen width over 16, clamped to 10..100: a width of 1080 gives
        // 67, 2000 gives 100 and 120 gives 10.
        int cardSize = SCREENWIDTH / 16;
        if (cardSize < 10)
            cardSize = 10;
        if (cardSize > 100)
            cardSize = 100;
        mPageLeft = new CurlPage(cardSize);
        mPageRight = new CurlPage(cardSize);
        mPageCurl = new CurlPage(cardSize);
        // The left page draws its texture flipped and the right page unflipped; startCurl and
        // onDrawFrame set these flags again after each swap.
        mPageLeft.setFlipTexture(true);
        mPageRight.setFlipTexture(false);
    }

    /**
     * Keeps the curl inside the page before handing it to the mesh, changing pos and dragStartPos
     * in place. Forward curls and one-page back curls use the right page rect; other back curls
     * use the left one. A curl past the page's outer edge hides the curl mesh. Otherwise x is
     * capped to the page. If the curl line would cross the top or bottom edge, the direction
     * becomes perpendicular to the line from pos to that corner.
     */
    private void setCurlPos(PointF pos, PointF dragStartPos, double radius) {
        // First reposition pages so that curl position is left of the right page.
        // Then reposition curled page so that it's tilted to left of the right
        // page.
        if (mCurlState == CURL_RIGHT || mCurlState == CURL_LEFT && mViewMode == SHOW_ONE_PAGE) {
            RectF rect = mRenderer.getPageRect(2);
            if (pos.x >= rect.right) { // We curled the page out of the visible
                // right side.
                mPageCurl.reset(); // Turn off whole curl page
                requestRender();
                return;
            }
            if (pos.x < rect.left) // Cap x at left of right page
                pos.x = rect.left;
            if (dragStartPos.y != 0) {
                // The curl line runs perpendicular to the direction through pos; k is its y shift
                // between pos and the page's left edge, so yLeftEdgeBound is where it meets that
                // edge.
                float k = (pos.x - rect.left) * dragStartPos.x / dragStartPos.y; // Left
                // edge
                float yLeftEdgeBound = pos.y + k;
                // position.
                if (dragStartPos.y < 0 && yLeftEdgeBound < rect.top) { // Upper
                    // half
                    // of the
                    // left
                    // edge
                    // bound
                    // violated.
                    dragStartPos.x = pos.y - rect.top;
                    dragStartPos.y = rect.left - pos.x;
                } else if (dragStartPos.y > 0 && yLeftEdgeBound > rect.bottom) { // Lower
                    // half
                    // of the
                    // left
                    // edge
                    // bound
                    // violated.
                    dragStartPos.x = rect.bottom - pos.y;
                    dragStartPos.y = pos.x - rect.left;
                }
            }
        } else if (mCurlState == CURL_LEFT) {
            RectF rect = mRenderer.getPageRect(1);
            if (pos.x <= rect.left) { // We curled the page out of the visible
                // left side.
                mPageCurl.reset(); // Turn off curl.
                requestRender();
                return;
            }
            if (pos.x > rect.right) // Cap x at right of left page
                pos.x = rect.right;
            if (dragStartPos.y != 0) {
                // The same test mirrored on the left page: yRightEdgeBound is where the curl line
                // meets the page's right edge.
                float k = (pos.x - rect.right) * dragStartPos.x / dragStartPos.y; // Right
                // edge
                float yRightEdgeBound = pos.y + k;
                // position.
                if (dragStartPos.y < 0 && yRightEdgeBound < rect.top) { // Upper
                    // half
                    // of the
                    // right
                    // edge
                    // bound
                    // violated.
                    dragStartPos.x = (rect.top - pos.y);
                    dragStartPos.y = (pos.x - rect.right);
                } else if (dragStartPos.y > 0 && yRightEdgeBound > rect.bottom) { // Lower
                    // half
                    // of the
                    // right
                    // edge
                    // bound
                    // violated.
                    dragStartPos.x = pos.y - rect.bottom;
                    dragStartPos.y = (rect.right - pos.x);
                }
            }
        }
        // Normalize direction vector
        double dist = Math.sqrt(dragStartPos.x * dragStartPos.x + dragStartPos.y * dragStartPos.y);
        if (dist != 0) {
            dragStartPos.x /= dist;
            dragStartPos.y /= dist;
            mPageCurl.curl(pos, dragStartPos, radius);
        } else {
            mPageCurl.reset();
        }
        requestRender();
    }

    /**
     * Initializes curl pages.
     */
    //每次循环调用处理好下一页内容
    private void startCurl(int page) {
        // Rearranges the meshes for a new curl. All three are removed first so each is added at
        // most once and in draw order, with the background pages first and the curl on top.
        switch (page) {
            // Once right side of the page is curled, show next page on left and
            // curled page at right.
            case CURL_RIGHT: {
                //Make sure we use right meshes.
                mRenderer.removeCurlMesh(mPageLeft);
                mRenderer.removeCurlMesh(mPageRight);
                mRenderer.removeCurlMesh(mPageCurl);

                // Forward: the right mesh, holding the current page, becomes the curl. The old
                // curl mesh becomes the right page, which receives the next page through
                // setNextPageInfo.
                CurlPage right = mPageCurl;
                mPageCurl = mPageRight;
                mPageRight = right;

                // First show curl, then background (left page with next
                // contents).
                if (!this.isFirstPageForSelf()) {
                    mPageLeft.setRect(mRenderer.getPageRect(1));
                    mPageLeft.reset();
                    if (mRenderLeftPage) {
                        mRenderer.addCurlMesh(mPageLeft);
                    }
                }
                boolean isLast = isLastPageForSelf();
                if (mBaseReaderHelper != null && !isLast) {
                    setNextPageInfo();// 取下一页
                    mPageRight.setRect(mRenderer.getPageRect(2));
                    mPageRight.setFlipTexture(false);
                    mPageRight.reset();
                    mRenderer.addCurlMesh(mPageRight);
                }
                // Show curl on top.
                mPageCurl.setRect(mRenderer.getPageRect(2));
                mPageCurl.setFlipTexture(false);
                mPageCurl.reset();

                // Render curl
                mRenderer.addCurlMesh(mPageCurl);
                mCurlState = CURL_RIGHT;
                break;
            }
            // Once left side of the page is curled, show previous page on right and
            // curled page at left.
            case CURL_LEFT: {
                // Take correct meshes to use.
                mRenderer.removeCurlMesh(mPageLeft);
                mRenderer.removeCurlMesh(mPageRight);
                mRenderer.removeCurlMesh(mPageCurl);

                // Back: the left mesh, holding the previous page, becomes the curl. The old curl
                // mesh becomes the left page, which receives the page before that through
                // setPrePageInfo.
                CurlPage left = mPageCurl;
                mPageCurl = mPageLeft;
                mPageLeft = left;

                // First show curl, then background.
                if (!isFirstPageForSelf()) {
                    setPrePageInfo();// 取上一页
                    mPageLeft.setRect(mRenderer.getPageRect(1));
                    mPageLeft.setFlipTexture(true);
                    mPageLeft.reset();
                    if (mRenderLeftPage) {
                        mRenderer.addCurlMesh(mPageLeft);
                    }
                }
                boolean isLast = isLastPageForSelf();
                if (mBaseReaderHelper != null && !isLast) {
                    mPageRight.setRect(mRenderer.getPageRect(2));
                    mPageRight.reset();
                    mRenderer.addCurlMesh(mPageRight);
                }
                // Show curl on top.
                if (mViewMode == SHOW_ONE_PAGE) {
                    mPageCurl.setRect(mRenderer.getPageRect(2));
                    mPageCurl.setFlipTexture(false);
                } else {
                    mPageCurl.setRect(mRenderer.getPageRect(1));
                    mPageCurl.setFlipTexture(true);
                }
                mPageCurl.reset();
                // Render curl.
                mRenderer.addCurlMesh(mPageCurl);
                mCurlState = CURL_LEFT;
                break;
            }
        }
    }

    // 加载上一页数据
    public void setPrePageInfo() {
        // Fills the left mesh with the previous page. If the last move was NEXT, handOriChanged
        // repositions the builder first and the page is fetched synchronously, with the saved
        // position restored afterwards while the screen is on. Otherwise the page prefetched by
        // PrePageLoader is used. In both cases selfNewPpr takes the page's selection.
        Logger.d(TAG, "setPrePageInfo(),LAST_ORI=" + LAST_ORI.name());
        if (mBaseReaderHelper == null)
            return;
        //如果上次翻页方向相反,需先还原阅读位置
        if (LAST_ORI == SimpleReaderView.PageOrigin.NEXT && mPageCurl != null) {
            this.handOriChanged();
            try {
                PageContent dspPageContent = this.mBaseReaderHelper.getPrePageInfo2();
                if (dspPageContent != null) {
                    this.mPageLeft.setPageInfo(dspPageContent);
                    setSelfNewPpr(dspPageContent.getSelection());
                }
            } catch (Exception e) {
                exceptionHandler.handleException(e, TAG + "_setPrePageInfo(A)");
            } finally {
                // 还原读书进度
                if (isScreenOn) {
                    BookNote notepage = this.mBaseReaderHelper.getSavedPosition();
                    if (notepage != null) {
                        this.mBaseReaderHelper.restorePosition(notepage.clone());
                    }
                }
            }
        } else {
            try {
                this.mPageLeft.setPageInfo(this.tmpPrePageInfo);
                setSelfNewPpr(this.tmpPrePageInfo.getSelection());
            } catch (Exception e) {
                exceptionHandler.handleException(e, TAG + "_setPrePageInfo(B)");
            }
        }
    }

    // 加载下一页数据
    public PageContent setNextPageInfo() {
        // Fills the right mesh with the next page and returns what it holds. After a PRE move,
        // handOriChanged repositions the builder, the page is fetched synchronously and the
        // earlier position is put back while the screen is on. A prefetched page with a usable
        // bitmap that the right mesh does not already show is taken as is. Otherwise the right
        // mesh keeps its content, and a background load starts if it is empty.
        Logger.d(TAG, "setNextPageInfo(),LAST_ORI=" + LAST_ORI.name());
        PageContent dspPageContent = null;
        if (mBaseReaderHelper == null)
            return null;
        //如果上次翻页方向相反,需先还原阅读位置
        if (LAST_ORI == SimpleReaderView.PageOrigin.PRE && mPageCurl != null) {
            this.handOriChanged();
            Logger.i(TAG, "--------exec getNextPageInfo()");
            // 纪录当前书本进度位置
            BookNote curPosition = this.mBaseReaderHelper.getSavedPosition();
            if (curPosition != null)
                curPosition = curPosition.clone();
            try {
                dspPageContent = this.mBaseReaderHelper.getNextPageInfo2();
                this.mPageRight.setPageInfo(dspPageContent);
                setSelfNewPpr(dspPageContent.getSelection());
            } catch (Exception e) {
                exceptionHandler.handleException(e, TAG + "_setNextPageInfo(A)");
            } finally {
                // 当前进度位置
                if (isScreenOn && curPosition != null) {
                    this.mBaseReaderHelper.restorePosition(curPosition);
                }
            }
            return dspPageContent;
        }
        if (this.tmpNextPageInfo != null && this.tmpNextPageInfo.getImage() != null
                && !this.tmpNextPageInfo.getImage().isRecycled()
                && this.tmpNextPageInfo != this.mPageRight.getPageInfo()) {
            try {
                this.mPageRight.setPageInfo(this.tmpNextPageInfo);
                setSelfNewPpr(this.tmpNextPageInfo.getSelection());
            } catch (Exception e) {
                exceptionHandler.handleException(e, TAG + "_setNextPageInfo(B)");
            }
            return this.tmpNextPageInfo;// 已分析过,直接取出
        }
        this.displayPageInfo = this.mPageRight.getPageInfo();// 取出右页数据内容
        if (this.displayPageInfo == null) {
            this.loadNext(SimpleReaderView.PageOrigin.NEXT);
        }
        return this.mPageRight.getPageInfo();
    }

    public PageContent getDisplayPageInfo() {
        return this.displayPageInfo;
    }

    public void onSelfPause() {
        isScreenOn = false;
    }

    public void onSelfResume() {
        isScreenOn = true;
    }

    public void freeMeshBitmap() {
        // Releases the meshes and drops them along with the renderer and the builder. This must be
        // the last call; destory runs recycleBitmaps before it because that method reads the
        // meshes.
        this.mPageLeft.release();
        this.mPageRight.release();
        this.mPageCurl.release();
        mRenderer.removeCurlMesh(mPageLeft);
        mRenderer.removeCurlMesh(mPageRight);
        mRenderer.removeCurlMesh(mPageCurl);
        this.mPageLeft = null;
        this.mPageRight = null;
        this.mPageCurl = null;
        this.mBaseReaderHelper = null;
        this.mRenderer = null;
    }

    private void setSelfNewPpr(BookNote ppr) {
        this.selfNewPpr = ppr;
    }

    public void setSelfCurPpr(BookNote ppr) {
        this.selfCurPpr = ppr;
    }

    // 更新图片
    private void updateBitmaps() throws Exception {
        // Rebuilds the static pages from the builder's position: the previous page on the left
        // unless at the start, the current page on the right, then a prefetch of the next one.
        // Progress is copied first and restored after the previous-page fetch, so the current page
        // is read from the same place.
        if (mBaseReaderHelper == null || mWidth == 0 || mHeight == 0) {
            return;
        }
        mCurlState = CURL_NONE;
        mRenderer.removeCurlMesh(mPageLeft);// 左侧页面
        mRenderer.removeCurlMesh(mPageRight);// 右侧页面
        mRenderer.removeCurlMesh(mPageCurl);// 卷曲页面
        PageContent prePageInfo = null;
        PageContent firstPageInfo = null;
        // 保存当前阅读进度
        ReadRecord record = mBaseReaderHelper.getProgress().copy();
        try {
            if (!this.mBaseReaderHelper.isAtStart()) {// 如果不是第一页,先取上一页数据
                prePageInfo = this.mBaseReaderHelper.getPrePageInfo2();
            }
        } catch (Exception e) {
            Logger.e(TAG, "Exception by getPrePageInfo:", e);
        } finally {
            this.mBaseReaderHelper.setProgress(record);
        }
        try {
            firstPageInfo = this.mBaseReaderHelper.getCurPageInfo2();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // 取不到当前页时还原进度后重取
            if (firstPageInfo == null) {
                // If the current page could not be read, one retry runs from the restored progress
                // outside the try, so a second failure reaches the caller.
                this.mBaseReaderHelper.setProgress(record);
                firstPageInfo = this.mBaseReaderHelper.getCurPageInfo2();
            }
        }
        // 更新左侧页面内容
        if (mPageLeft != null && prePageInfo != null) {
            this.mPageLeft.setPageInfo(prePageInfo);
            this.mPageLeft.setRect(mRenderer.getPageRect(1));
            this.mPageLeft.reset();
            if (mRenderLeftPage) { // 如果渲染左侧的页面
                mRenderer.addCurlMesh(mPageLeft);
            }
        }
        // 更新右侧页面内容
        if (mPageRight != null && firstPageInfo != null) {
            this.mPageRight.setPageInfo(firstPageInfo);
            this.mPageRight.setRect(mRenderer.getPageRect(2));
            this.mPageRight.reset();
            // The right page is made current with direction NEXT before the prefetch is queued.
            this.setCurPageInfo(firstPageInfo, SimpleReaderView.PageOrigin.NEXT);
            this.loadNext(SimpleReaderView.PageOrigin.NEXT);
            this.mRenderer.addCurlMesh(this.mPageRight);
        }
        requestRender();
    }

    // 加载当前页面的内容
    public void loadCurPageInfo() throws Exception {
        // Moves the builder back to the last current page's selection, if any, before rebuilding,
        // so a resize keeps the reader on the same page.
        if (selfCurPpr != null && this.mBaseReaderHelper != null) {
            this.mBaseReaderHelper.restorePosition(selfCurPpr);
        }
        updateBitmaps();
    }

    public void loadCurPageInfoByFirst() throws Exception {
        // Clearing selfCurPpr makes the rebuild start from wherever the builder currently is.
        this.setSelfCurPpr(null);
        this.updateBitmaps();
    }

    private void setCurPageInfo(PageContent pageContent, SimpleReaderView.PageOrigin oriChanged) {
        // Null is ignored so the current page is never cleared; otherwise the page also becomes
        // the displayed page, selfCurPpr takes a clone of its selection and the selection view is
        // refreshed.
        if (pageContent == null)
            return;// 防止赋值为空,导致程序异常
        this.curPageInfo = pageContent;
        this.displayPageInfo = pageContent;
        this.LAST_ORI = oriChanged;
        Logger.d(TAG, "setCurPageInfo(),LAST_ORI=" + oriChanged.name());
        this.setSelfCurPpr(pageContent.getSelection().clone());
        updateSelViewView();
    }

    public static String logPageInfoText(String tag, PageContent pageContent) {
        // Logs the page's selection and at most the first 20 characters of its text, returning
        // that text, or an empty string for a null page.
        if (pageContent == null) {
            return "";
        }
        String text = pageContent.getText();
        if (text != null && text.length() > 20) {
            text = text.substring(0, 20);
        }
        Logger.i(tag, pageContent.getSelection().toStr());
        Logger.i(tag, "CUR_TEXT=" + text);
        return text;
    }

    // 获取当前页面的内容
    public PageContent getCurPageInfo() {
        // When no current page has been set, falls back to the right mesh's content, then the
        // curl's, then the left's.
        if (this.curPageInfo != null) {
            return this.curPageInfo;
        } else {
            PageContent tmpContent = this.mPageRight.getPageInfo();
            if (tmpContent == null) {
                tmpContent = this.mPageCurl.getPageInfo();
                if (tmpContent == null) {
                    tmpContent = this.mPageLeft.getPageInfo();
                }
            }
            return tmpContent;
        }
    }

    // 标记高亮显示view
    private void updateSelViewView() {
        // Points the selection view at the current page with the builder's text paint; skipped
        // when there is no view, builder or page.
        if (this.selView == null) {
            return;
        }
        if (mBaseReaderHelper == null) {
            return;
        }
        PageContent pageContent = getCurPageInfo();
        if (pageContent == null) {
            return;
        }
        logPageInfoText(TAG, pageContent);
        this.selView.setTextPaint(this.mBaseReaderHelper.getTextPaint());
        this.selView.setPageInfo(pageContent);
    }

    /**
     * 释放对象
     */
    public void destory() {
        // Order matters: page bitmaps are recycled while the meshes still exist, then the meshes
        // are freed, then prefetched bitmaps are recycled and the loaders are stopped with
        // shutdownNow.
        this.recycleBitmaps();
        this.freeMeshBitmap();
        if (this.tmpNextPageInfo != null && this.tmpNextPageInfo.getImage() != null
                && !this.tmpNextPageInfo.getImage().isRecycled()) {
            PageBuilder.debugBitmap(this.tmpNextPageInfo.getImage(),false,TAG+"-destroy-1");
            this.tmpNextPageInfo.getImage().recycle();
        }
        if (this.tmpPrePageInfo != null && this.tmpPrePageInfo.getImage() != null && !this.tmpPrePageInfo.getImage().isRecycled()) {
            PageBuilder.debugBitmap(this.tmpPrePageInfo.getImage(),false,TAG+"-destroy-2");
            this.tmpPrePageInfo.getImage().recycle();
        }
        executor.shutdownNow();
        setIsLoading(false);
    }

    public void recycleBitmaps() {
        // Recycles the bitmaps of all three meshes' pages; recyclePageInfo skips pages with no
        // bitmap or one already recycled.
        this.recyclePageInfo(this.mPageCurl.getPageInfo());
        this.recyclePageInfo(this.mPageLeft.getPageInfo());
        this.recyclePageInfo(this.mPageRight.getPageInfo());
    }

    private void recyclePageInfo(PageContent pageContent) {
        if (pageContent == null) {
            return;
        }
        if (pageContent.getImage() == null) {
            return;
        }
        if (pageContent.getImage().isRecycled()) {
            return;
        }
        PageBuilder.debugBitmap(pageContent.getImage(),false,TAG+"-recyclePageInfo");
        pageContent.getImage().recycle();
    }

    private void updateCurlPos(PointerPosition pointerPos) {
        // Turns a pointer position into the curl position, direction and radius passed to
        // setCurlPos. The radius starts at a third of the page width and shrinks with pressure:
        // 0.4 leaves 60%, and 1 or more leaves 0.
        if (mRenderer == null) {
            return;
        }
        // 卷曲半径,按压越重半径越小
        double adjust = (mRenderer.getPageRect(2).width() / 3);
        adjust *= Math.max(1.0f - pointerPos.pressure, 0);
        mCurlPos.set(pointerPos.position);
        // For forward curls and two-page back curls, the curl is pulled back so the finger sits on
        // the curled part. Example with width 300 and radius 100: a drag of 400 leaves 200 of the
        // 600 limit, below the half circumference 314.16. So curlLen becomes 200 and the radius
        // 63.66, and the curl moves 100 back toward the drag start.
        if (mCurlState == CURL_RIGHT || (mCurlState == CURL_LEFT && mViewMode == SHOW_TWO_PAGES)) {
            mCurlDir.x = mCurlPos.x - mDragStartPos.x;
            mCurlDir.y = mCurlPos.y - mDragStartPos.y;
            // Get the drag distance.
            float dist = (float) Math.sqrt(mCurlDir.x * mCurlDir.x + mCurlDir.y * mCurlDir.y);
            float pageWidth = mRenderer.getPageRect(2).width();
            // Length of the curled part.
            double curlLen = adjust * Math.PI;
            float maxDist = pageWidth * 2;
            // Shrink the radius when the curl would leave the page.
            if (dist > maxDist - curlLen) {
                curlLen = Math.max(maxDist - dist, 0.0f);
                adjust = curlLen / Math.PI;
            }
            if (dist >= curlLen) {
                double translate = (dist - curlLen) / 2;
                mCurlPos.x -= mCurlDir.x * translate / dist;
                mCurlPos.y -= mCurlDir.y * translate / dist;
            } else {
                // For drags shorter than curlLen the curl moves forward by a sine bump that is
                // zero at the start, peaks at a quarter of curlLen and is zero again at curlLen.
                double angle = Math.sin(Math.sqrt(dist / curlLen) * Math.PI) * adjust;
                mCurlPos.x += mCurlDir.x * angle / dist;
                mCurlPos.y += mCurlDir.y * angle / dist;
            }
            setCurlPos(mCurlPos, mCurlDir, adjust);
        } else if (mCurlState == CURL_LEFT) {//从左到右翻页
            // One-page back curl: the radius is limited to the pointer's distance from the page's
            // left edge, and the curl x moves left by at most the gap to the right edge. Example
            // with page 0..300, radius 100 and x 250: the radius stays 100 and x becomes 200.
            float left = mRenderer.getPageRect(2).left;
            adjust = Math.max(Math.min(mCurlPos.x - left, adjust), 0);
            float right = mRenderer.getPageRect(2).right;
            mCurlPos.x -= Math.min(right - mCurlPos.x, adjust);//得到x的落点
            mCurlDir.x = mCurlPos.x + this.mDragStartPos.x;
            mCurlDir.y = mCurlPos.y - mDragStartPos.y;
            setCurlPos(mCurlPos, mCurlDir, adjust);
        }
    }

    public void setmUserActionListener(ReaderCallback listener, ErrorHandler exceptionHandler) {
        // The listener receives page-turn, menu, tick and load-state callbacks; the error handler
        // receives load failures tagged with the failing method.
        this.listener = listener;
        this.exceptionHandler = exceptionHandler;
    }

    private boolean isFirstPageForSelf() {//判断当前页是否为第一页
        // With no page known yet, asks the builder whether it is at the start; otherwise reports
        // the current page's isAutoTurn flag.
        PageContent pageInfo = this.getCurPageInfo();
        if (pageInfo == null) {
            if (this.mBaseReaderHelper != null) {
                return this.mBaseReaderHelper.isAtStart();
            } else {
                return false;
            }
        } else {
            return pageInfo.isAutoTurn();
        }
    }

    private boolean isLastPageForSelf() {
        // The same pattern for the end: the builder's isAtEnd when no page is known, else the
        // current page's isBookmarked flag.
        PageContent pageInfo = this.getCurPageInfo();
        if (pageInfo == null) {
            if (this.mBaseReaderHelper != null) {
                return this.mBaseReaderHelper.isAtEnd();
            } else {
                return false;
            }
        } else {
            return pageInfo.isBookmarked();
        }
    }

    @Override
    public void onDrawFrameEnd(long frame) {
        // Forwards the renderer's frame tick to the listener.
        if (this.listener != null)
            this.listener.onTimeTick(frame);

    }

    /**
     * Fetches the next page into tmpNextPageInfo, first repositioning the builder if the last move
     * was PRE. On failure the handler is called and the earlier prefetched page, if any, is
     * returned.
     */
    public PageContent loadTmpPageInfoByNext(SimpleReaderView.PageOrigin oriChanged) {
        PageContent pageContent = null;
        if (this.mBaseReaderHelper == null) {
            return pageContent;
        }
        if (oriChanged == SimpleReaderView.PageOrigin.PRE && this.mPageCurl != null) {
            this.handOriChanged();
        }

        try {
            pageContent = this.mBaseReaderHelper.getNextPageInfo2();
            this.tmpNextPageInfo = pageContent;
        } catch (Exception e) {
            exceptionHandler.handleException(e,
                    TAG + "_loadTmpPageInfoByNext(" + oriChanged.name() + ")");
        }
        return this.tmpNextPageInfo;
    }

    /**
     * Fetches the previous page into tmpPrePageInfo, first repositioning the builder if the last
     * move was NEXT.
     */
    private void loadTmpPageInfoByPre(SimpleReaderView.PageOrigin oriChanged) {
        if (this.mBaseReaderHelper == null) {
            return;
        }
        PageContent pageContent = null;
        if (oriChanged == SimpleReaderView.PageOrigin.NEXT && this.mPageCurl != null) {
            this.handOriChanged();
        }
        try {
            pageContent = this.mBaseReaderHelper.getPrePageInfo2();
            this.tmpPrePageInfo = pageContent;
        } catch (Exception e) {
            exceptionHandler.handleException(e,
                    TAG + "_loadTmpPageInfoByPre(" + oriChanged.name() + ")");
        }
    }

    private void loadNext(SimpleReaderView.PageOrigin oriChanged) {
        // Only queues the work; the loader drops it if another load holds the flag.
        executor.submit(new NextPageLoader(oriChanged));
    }

    /**
     * 读取上一页
     *
     * @param oriChanged
     */
    private void loadPre(SimpleReaderView.PageOrigin oriChanged) {
        executor.submit(new PrePageLoader(oriChanged));
    }

    /**
     * Background prefetch of the next page. It holds the loading flag while it runs, so onTouch
     * refuses touches meanwhile. Exceptions are swallowed so the flag is cleared afterwards, and
     * any counted taps are then reported with onStateChanged(true).
     */
    private class NextPageLoader implements Runnable {
        SimpleReaderView.PageOrigin oriChanged;

        public NextPageLoader(SimpleReaderView.PageOrigin oriChanged) {
            this.oriChanged = oriChanged;
        }

        @Override
        public void run() {
            if (!tryStartLoading()) {
                return;
            }
            try {
                loadTmpPageInfoByNext(this.oriChanged);
            } catch (Exception e) {

            }
            setIsLoading(false);
            if (listener != null && getClickCount() > 0) {
                resetClickCount();
                listener.onStateChanged(true);
            }
        }

    }

    /**
     * Mirror of NextPageLoader for the previous page; counted taps are reported with
     * onStateChanged(false).
     */
    private class PrePageLoader implements Runnable {
        SimpleReaderView.PageOrigin oriChanged;

        public PrePageLoader(SimpleReaderView.PageOrigin oriChanged) {
            this.oriChanged = oriChanged;
        }

        @Override
        public void run() {
            if (!tryStartLoading()) {
                return;
            }
            try {
                loadTmpPageInfoByPre(this.oriChanged);
            } catch (Exception e) {

            }
            setIsLoading(false);
            if (listener != null && getClickCount() > 0) {
                resetClickCount();
                listener.onStateChanged(false);
            }
        }
    }

    private boolean isLoading() {
        synchronized (objLock) {
            return isLoadingPageInfo;
        }
    }

    private void setIsLoading(boolean para) {
        synchronized (objLock) {
            this.isLoadingPageInfo = para;
        }
    }

    /**
     * Atomic test-and-set: returns false if a load already holds the flag, otherwise takes it and
     * returns true.
     */
    private boolean tryStartLoading() {
        synchronized (objLock) {
            if (this.isLoadingPageInfo) {
                return false;
            }
            this.isLoadingPageInfo = true;
            return true;
        }
    }

    private void addClickCount() {
        this.atoClickCountOnLoading.incrementAndGet();
    }

    private void reduceClickCount() {
        this.atoClickCountOnLoading.decrementAndGet();
    }

    private int getClickCount() {
        return this.atoClickCountOnLoading.get();
    }

    private void resetClickCount() {
        this.atoClickCountOnLoading.set(0);
    }

    /**
     * 渲染前一页内容有方向变更
     *
     * @return true：已还原阅读位置;false：未还原
     */
    private boolean handOriChanged() {
        // Moves the builder to a position before a fetch in the new direction. The preferred
        // position is the selection of the curl mesh's page. If that page's chapter index differs
        // by more than one from the current page's, the current page is used instead. With no curl
        // page, or as a last resort, selfCurPpr is used. Returns whether any position was
        // restored.
        PageContent pageContent = this.mPageCurl.getPageInfo();
        boolean isExec = false;
        if (pageContent == null) {
            if (selfCurPpr != null) {
                this.mBaseReaderHelper.restorePosition(selfCurPpr);
                isExec = true;
            }
        }
        if (!isExec) {
            pageContent = this.mPageCurl.getPageInfo();
            try {
                PageContent activePageInfo = this.getCurPageInfo();
                if (pageContent != null && activePageInfo != null) {
                    if (Math.abs(pageContent.getSelection().getChapterIndex()
                            - activePageInfo.getSelection().getChapterIndex()) > 1) {
                        pageContent = activePageInfo;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (pageContent != null) {
                BookNote np = pageContent.getSelection();
                this.mBaseReaderHelper
                        .restorePosition(np);
                isExec = true;
            }
        }
        if (!isExec) {
            if (this.selfCurPpr != null) {// 进行最后一次尝试,回到当前位置
                this.mBaseReaderHelper.restorePosition(this.selfCurPpr);
                isExec = true;
            }
        }
        return isExec;
    }

    /**
     * 可下载的书籍跳转推荐页,否则提示已是最后一页
     */
    private void gotoActivity() {
        // A downloadable book opens the recommendation screen at its end; any other book shows the
        // last-page toast.
        if (this.mBaseReaderHelper != null && this.mBaseReaderHelper.getBook() != null
                && this.mBaseReaderHelper.getBook().isDownloadBook()) {
            Intent recommenTag = BookReCommendationActivity.newIntent(getContext(), this.mBaseReaderHelper.getBook());
            getContext().startActivity(recommenTag);
        } else {
            ToastUtil.show(getContext(), "当前已是最后一页");
        }
    }

    /**
     * Pointer position in renderer coordinates with its pressure, which is 0 when pressure is
     * disabled.
     */
    private static class PointerPosition {
        PointF position = new PointF();
        float pressure;
    }
}
