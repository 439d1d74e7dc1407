/*
 * Hosts three stacked chapter purchase pages (previous, current, next) and turns horizontal drags,
 * taps and flings into page turns, recycling the three page views as the reader moves through the
 * chapter list. During a drag, onTouchEvent changes the left offsets that onLayout applies. On
 * release, startMoving schedules a Timer task that posts a message to PageHandler every 5 ms, and
 * the handler steps a page until it reaches either end of its travel. When the current page has
 * fully left, or the previous page has fully arrived, a delayed message calls addNextPage or
 * addPrePage. These reorder the children, rotate the three references, load a chapter into the
 * recycled view and tell the ChapterListener.
 */
package com.pelverix.core.signlebuy;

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
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.core.sdk.core.Logger;
import com.pelverix.R;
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

/**
 * 选择购买页面容器类
 * 
 * <p>
 * 用途：本view包含：上一页，当前页、下一页，具体使用时注意根据实际情况初始化这三个处于容器中的
 * <p>
 * 本view的滑动是建立在左右滑动的模式下的<br>
 */
public class SignleBuyView extends RelativeLayout {

	/**
	 * Pixels a page moves per timer tick in the animated modes; at the 5 ms period a
	 * 1080-pixel-wide view needs 72 ticks, about 360 ms, for one turn.
	 */
	public static final int MOVE_SPEED = 15;
	/**
	 * Under STATE_STOP the handler ignores the LOAD messages, so the timer ticks move nothing.
	 */
	public static final int STATE_MOVE = 0;
	public static final int STATE_STOP = 1;
	/**
	 * The three LOAD codes are posted by the timer on every tick; the two ADD codes are posted
	 * once, 100 ms after a turn completes, to rotate the pages.
	 */
	private static final int WHAT_LOAD_AUTO = 1;
	private static final int WHAT_LOAD_NEXT = 2;
	private static final int WHAT_LOAD_PRE = 3;
	private static final int WHAT_ADD_NEXT = 4;
	private static final int WHAT_ADD_PRE = 5;
	/**
	 * Same value as the platform's LayoutParams.MATCH_PARENT.
	 */
	private static final int MATCH_PARENT = -1;
	/**
	 * These select which page moveLeft and moveRight shift. They share the values 2 and 3 with
	 * WHAT_LOAD_NEXT and WHAT_LOAD_PRE, so startMoving(PRE) runs the load-next branch and
	 * startMoving(CURR) runs the load-previous one.
	 */
	private static final int PRE = 2;
	private static final int CURR = 3;
	/**
	 * startMoving drops fling speeds below this magnitude, in pixels per 500 ms, to 0.
	 */
	private static final float speed_shake = 20;
	/**
	 * A release within this many pixels of the down point on both axes counts as a tap.
	 */
	private static final int INVALID_SIZE = 20;
	private static final String TAG = SignleBuyView.class.getSimpleName();

	public enum PageDirection {
		PRE, NEXT, NONE
	}

	public enum AnimationType {
		NONE, // 无动画
		SLIDE_LEFT_RIGHT, // 左右滑动,left 和 rignt不重叠
		OVERLAP_LEFT_RIGHT, // 左右滑动,left 和 right重叠
		D3 // 3D效果
	}

	/**
	 * X of the previous ACTION_MOVE, so each move applies only the delta since the last event.
	 */
	private float lastX;
	/**
	 * X of the moving page's right edge, where dispatchDraw starts the shadow; 0 or mWidth means
	 * the moving page rests at an end of its travel.
	 */
	private float right;
	private Timer mTimer;
	private int state = STATE_STOP;
	private float speed;// 记录最后滑动的速度
	private MoveTimerTask mTimerTask;

	/**
	 * Display width, used only for the tap zones and not for the view's measured width.
	 */
	private int SCREEN_WIDTH = 0;

	/**
	 * Index of the chapter most recently loaded into a recycled page; it starts as the current
	 * chapter, and LAST_ORI records which side it was loaded on.
	 */
	private int currentSelectedChapterIndex = 0;
	private List<BookChapter> onLineChapterInfoList = new ArrayList<BookChapter>();;

	private BuyView prePage;
	private BuyView currPage;
	private BuyView nextPage;

	/**
	 * Names of the files in the book's online folder, each mapped to "1"; the same map object is
	 * passed to all three pages.
	 */
	Map<String, String> existFileMap = new HashMap<String, String>();

	/**
	 * Makes onMeasure set the starting offsets only on the first measure.
	 */
	private boolean inited = false;

	private VelocityTracker mVelocityTracker;

	private int mWidth;

	private int mHeight;

	private ChapterListener tabChangedListener;

	/**
	 * Down point, compared with the release point to tell a tap from a drag.
	 */
	private float startX;

	private float startY;

	/**
	 * Horizontal change since the previous move event; its sign picks which page the drag moves.
	 */
	private float moveLenght;

	private float curX;

	private float curY;

	// 处理页面移动/拖拉过程中，控制目标item显示的left值
	private static class PageHandler extends Handler {

		WeakReference<SignleBuyView> viewRef = null;

		public PageHandler(SignleBuyView view) {
			viewRef = new WeakReference<SignleBuyView>(view);
		}

		/**
		 * ADD messages rotate the pages and report the new current chapter, while LOAD messages
		 * move a page one step only under STATE_MOVE. WHAT_LOAD_AUTO first looks at position: a
		 * partly shown previous page is pushed back left when speed is not positive, and a partly
		 * moved current page is pulled back right when speed is not negative. Only after that does
		 * the fling direction turn a page.
		 */
		@Override
		public void handleMessage(Message msg) {

			// The weak reference lets a detached view be collected while messages are still
			// pending; later ticks then do nothing.
			SignleBuyView view = viewRef.get();

			if (view == null) {
				return;
			}

			if (msg.what == WHAT_ADD_NEXT) {
				try {
					view.addNextPage();
					view.tabChangedListener
							.onChapterEvent(view.getCurrentChapterInfo());
				} catch (Exception e) {
					Logger.e(TAG, "handleMessage()->addNextPage()->error:", e);
				}
				return;
			} else if (msg.what == WHAT_ADD_PRE) {
				try {
					view.addPrePage();
					view.tabChangedListener
							.onChapterEvent(view.getCurrentChapterInfo());
				} catch (Exception e) {
					Logger.e(TAG, "handleMessage()->addPrePage()->error:", e);
				}
				return;
			} else if (view.state != STATE_MOVE) {
				return;
			}

			boolean isFirst = view.isFirstPage();
			boolean isLast = view.isLastPage();

			if (msg.what == WHAT_LOAD_AUTO) {
				if (view.prePageLeft > -view.mWidth && view.speed <= 0) {
					view.moveLeft(PRE);
				} else if (view.currPageLeft < 0 && view.speed >= 0) {// 如果CURR<0，就向右移动SignleBuyView.CURR
					view.moveRight(CURR);
				} else if (view.speed < 0 && !isLast) {
					view.moveLeft(CURR);
					// The current page has fully left, so schedule the swap that makes the next
					// page current.
					if (view.currPageLeft == -view.mWidth) {
						view.sendAddPageEmptyMessage(PageDirection.NEXT);
					}
				} else if (view.speed > 0 && !isFirst) {// 从左向右滑动，并且不是第一页，就向右划动SignleBuyView.PRE
					view.moveRight(PRE);
					if (view.prePageLeft == 0) {
						view.sendAddPageEmptyMessage(PageDirection.PRE);
					}
				}
			} else if (msg.what == WHAT_LOAD_NEXT) {
				if (!isLast) {
					view.moveLeft(CURR);
					if (view.currPageLeft == -view.mWidth) {
						view.sendAddPageEmptyMessage(PageDirection.NEXT);
					}
				} else {
					ToastUtil.show(view.getContext(), "当前已经是最后一页!");
					view.releaseMoving();
					view.quitMove();
					view.state = STATE_STOP;
				}
			} else if (msg.what == WHAT_LOAD_PRE) {
				if (!isFirst) {
					view.moveRight(PRE);
					if (view.prePageLeft == 0) {
						view.sendAddPageEmptyMessage(PageDirection.PRE);
					}
				} else {
					ToastUtil.show(view.getContext(), "当前已经是第一页!");
					view.releaseMoving();
					view.quitMove();
					view.state = STATE_STOP;
				}
			}
			// The moving page rests at an end of its travel, so stop the timer, clear the drag
			// direction lock and stop moving.
			if (view.right == 0 || view.right == view.mWidth) {
				view.releaseMoving();
				view.quitMove();
				view.state = STATE_STOP;
			}

			// Only the animated modes need a layout after each step, because onLayout reads the
			// changed offsets.
			if (view.getCurrentAnimationType() == AnimationType.OVERLAP_LEFT_RIGHT
					|| view.getCurrentAnimationType() == AnimationType.SLIDE_LEFT_RIGHT) {
				view.requestLayout();
			}

		}
	}

	/**
	 * Runs on the Timer's thread and only posts its code, so the page offsets change on the
	 * handler's thread.
	 */
	private static class MoveTimerTask extends TimerTask {

		private int what = 0;
		private Handler handler;

		public MoveTimerTask(Handler handler, int what) {
			super();
			this.handler = handler;
			this.what = what;
		}

		@Override
		public void run() {
			this.handler.sendEmptyMessage(what);
		}
	}

	/**
	 * chapterIndex must be a valid index into a non-empty chapter list, because get throws
	 * otherwise. Each page is added at child index 0, so the children end up ordered next,
	 * current, previous. The previous page is drawn last and so lies on top, and getChildAt(1) is
	 * the current page; addNextPage and addPrePage keep this order.
	 */
	public SignleBuyView(Context context,
			List<BookChapter> onLineChapterInfoList, Book book,
			int chapterIndex, BuyClickListener buyClickListener,
			ChapterListener tabChangedListener) {
		super(context);
		this.onLineChapterInfoList = onLineChapterInfoList;
		this.currentSelectedChapterIndex = chapterIndex;
		this.tabChangedListener = tabChangedListener;
		if (myUpdateHandler == null) {
			// The no-argument Handler constructor ties PageHandler to the Looper of the thread
			// that builds this view.
			myUpdateHandler = new PageHandler(this);
		}
		loadExistFileMap(book.getBookID());
		LAST_ORI = PageDirection.NONE;

		initScreenWH(context);
		setClipChildren(false);
		setClipToPadding(false);
		mTimer = new Timer();

		// 初始化上一页
		BuyView tempView = (BuyView) LayoutInflater.from(context).inflate(
				R.layout.widget_buy_view, null);
		tempView.setBook(book, onLineChapterInfoList, existFileMap);
		tempView.setClickListener(buyClickListener);
		this.prePage = tempView;
		// For the first chapter the previous page gets no chapter, and isFirstPage blocks moving
		// to it.
		int tempPre = chapterIndex - 1;
		if (tempPre >= 0)// 当到达第一章时候，上一页不显示
		{
			tempView.setChapterInfo(onLineChapterInfoList.get(tempPre), tempPre);
		}
		addView(this.prePage, 0, new RelativeLayout.LayoutParams(MATCH_PARENT,
				MATCH_PARENT));

		// 初始化当前页
		tempView = (BuyView) LayoutInflater.from(context).inflate(
				R.layout.widget_buy_view, null);
		tempView.setBook(book, onLineChapterInfoList, existFileMap);
		tempView.setClickListener(buyClickListener);
		this.currPage = tempView;
		tempView.setChapterInfo(onLineChapterInfoList.get(chapterIndex),
				chapterIndex);
		addView(this.currPage, 0, new RelativeLayout.LayoutParams(MATCH_PARENT,
				MATCH_PARENT));

		// 初始化下一页
		tempView = (BuyView) LayoutInflater.from(context).inflate(
				R.layout.widget_buy_view, null);
		tempView.setBook(book, onLineChapterInfoList, existFileMap);
		tempView.setClickListener(buyClickListener);
		this.nextPage = tempView;
		int tempNext = chapterIndex + 1;
		if (tempNext <= onLineChapterInfoList.size() - 1)// 当到达最后一章时候，下一页不显示
		{
			tempView.setChapterInfo(onLineChapterInfoList.get(tempNext),
					tempNext);
		}
		addView(this.nextPage, 0, new RelativeLayout.LayoutParams(MATCH_PARENT,
				MATCH_PARENT));

	}

	/**
	 * 通知子view，buy map已经发生变化
	 */
	public void notifyBuyedMapChanged(){
		if(nextPage != null){
			nextPage.updateUI();
		}
		if(prePage != null){
			prePage.updateUI();
		}
		if(currPage != null){
			currPage.updateUI();
		}
	}
	
	/**
	 * When the folder is missing or unreadable, File.list returns null and the map stays empty.
	 */
	private void loadExistFileMap(String bookID) {
		this.existFileMap.clear();
		String bookPath = PathUtil.getBookOnlinePath(bookID);
		File bookFile = new File(bookPath);
		String[] childFileName = bookFile.list();
		if (childFileName != null && childFileName.length > 0) {
			for (int i = 0; i < childFileName.length; i++) {
				this.existFileMap.put(childFileName[i], "1");
			}
		}
	}

	private void initScreenWH(Context context) {
		WindowManager manager = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = manager.getDefaultDisplay();
		SCREEN_WIDTH = display.getWidth();
	}

	/**
	 * Updates all three pages so a recycled page already shows the balances when it becomes
	 * current.
	 */
	public void updateGoldNumberForBuyView(int goldNumber,int coinNumber) {
		this.prePage.updateUserGoldNubmer(goldNumber,coinNumber);
		this.currPage.updateUserGoldNubmer(goldNumber,coinNumber);
		this.nextPage.updateUserGoldNubmer(goldNumber,coinNumber);
	}
	
	/**
	 * On the first measure the previous page is hidden one view width to the left (for example
	 * -1080 for a 1080-pixel view), and the current and next pages sit at 0. Later measures update
	 * the size but keep the offsets.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// 记录容器本身的宽度和高度
		mWidth = this.getMeasuredWidth();
		mHeight = this.getMeasuredHeight();
		if (!inited) {
			setMyLeft(-mWidth, "omMeasure()");
			currPageLeft = 0;
			nextPageLeft = 0;
			inited = true;
		}
	}

	private int getMyLeft() {
		return prePageLeft;
	}

	/**
	 * Left offset of the previous page: -mWidth when hidden, 0 when fully shown.
	 */
	private int prePageLeft = 0;

	private void setMyLeft(int left, String v) {
		prePageLeft = left;
		Logger.e(TAG, "setMyLeft(),left=" + left + ",from=" + v);
	}

	/**
	 * The current page's offset runs from 0 down to -mWidth as it slides away; in overlap mode
	 * nextPageLeft stays 0 because the next page lies still beneath it.
	 */
	private int currPageLeft = 0;
	private int nextPageLeft = 0;

	/**
	 * Places each page at its offset with its full measured size, then invalidates so the shadow
	 * is redrawn at the new edge.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		prePage.layout(prePageLeft, 0, prePageLeft + prePage.getMeasuredWidth(),
				prePage.getMeasuredHeight());
		currPage.layout(currPageLeft, 0, currPageLeft
				+ currPage.getMeasuredWidth(), currPage.getMeasuredHeight());
		nextPage.layout(nextPageLeft, 0, nextPageLeft
				+ nextPage.getMeasuredWidth(), nextPage.getMeasuredHeight());
		invalidate();
	}

	/**
	 * While a page is partway across, fills from right to the view's right side with a gradient.
	 * It changes from its start colour to its end colour over 18 pixels, and CLAMP keeps the end
	 * colour for the rest of the rectangle.
	 */
	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (right != 0 && right != mWidth) {
			RectF rect = new RectF(right, 0, mWidth, mHeight);// 矩形区域 left, top, right, bottom
			// 创建出一个画笔
			Paint paint = new Paint();
			// 抗锯齿
			paint.setAntiAlias(true);
			// Shader:渲染对象类,包含LinearGradient、BitmapShader、RadialGradient、ComposeShader、SweepGradient
			paint.setShader(new LinearGradient(right, 0, 18 + right, 0,
					0x80bbbbbb, 0x00bbbbbb, Shader.TileMode.CLAMP));// 线性梯度,从...到....,然后渲染,Shader.TileMode.CLAMP模式（当渐变的梯度范围之外的区域该显示为什么颜色
			paint.setStyle(Paint.Style.FILL);
			canvas.drawRect(rect, paint);
		}
	}

	/**
	 * Shifts the chosen page left by one step (a full width in NONE mode), clamps it at -mWidth
	 * and sets right to its right edge. In slide mode the page beside it follows right, clamped to
	 * 0..mWidth. Example: mWidth 1000, currPageLeft -990 and step 15 give -1005, clamped to -1000,
	 * so right becomes 0.
	 */
	private void moveLeft(int viewIndex) {
		AnimationType type = getCurrentAnimationType();
		int step = 0;
		if (type == AnimationType.NONE) {
			step = this.mWidth;
		} else {
			step = MOVE_SPEED;
		}
		if (viewIndex == PRE) {
			setMyLeft(getMyLeft() - step, "moveLeft(1)");
			if (prePageLeft < -mWidth) {
				setMyLeft(-mWidth, "moveLeft(2)");
			}
			right = prePageLeft + mWidth;
			if (type == AnimationType.OVERLAP_LEFT_RIGHT) {
				currPageLeft = 0;
			} else if (type == AnimationType.SLIDE_LEFT_RIGHT) {
				int temp = (int) right;
				if (temp < 0) {
					temp = 0;
				} else if (temp > mWidth) {
					temp = mWidth;
				}
				currPageLeft = temp;
			} else if (type == AnimationType.NONE) {
				currPageLeft = 0;
			}
		} else if (viewIndex == CURR) {
			currPageLeft = currPageLeft - step;
			if (currPageLeft < -mWidth) {
				currPageLeft = -mWidth;
			}
			right = mWidth + currPageLeft;
			if (type == AnimationType.OVERLAP_LEFT_RIGHT) {
				nextPageLeft = 0;
			} else if (type == AnimationType.SLIDE_LEFT_RIGHT) {
				int temp = (int) right;
				if (temp < 0) {
					temp = 0;
				} else if (temp > mWidth) {
					temp = mWidth;
				}
				nextPageLeft = temp;
			} else if (type == AnimationType.NONE) {
				nextPageLeft = 0;
			}
		}
	}

	/**
	 * 向右划动
	 * 
	 * @param viewIndex
	 */
	private void moveRight(int viewIndex) {
		// Mirror of moveLeft: the previous page and the current page both clamp at 0, so right
		// ends at mWidth.
		AnimationType type = getCurrentAnimationType();
		int step = 0;
		if (type == AnimationType.NONE) {
			step = this.mWidth; // 无动画方式下
		} else {
			step = MOVE_SPEED;
		}
		if (viewIndex == PRE) {
			setMyLeft(getMyLeft() + step, "moveRight(1)");
			if (prePageLeft > 0) {
				setMyLeft(0, "moveRight(2)");
			}
			right = prePageLeft + mWidth;

			if (type == AnimationType.OVERLAP_LEFT_RIGHT) {
				currPageLeft = 0;
			} else if (type == AnimationType.SLIDE_LEFT_RIGHT) {
				int temp = (int) right;
				if (temp < 0) {
					temp = 0;
				} else if (temp > mWidth) {
					temp = mWidth;
				}
				currPageLeft = temp;
			} else if (type == AnimationType.NONE) {
				currPageLeft = 0;
			}
		} else if (viewIndex == CURR) {
			currPageLeft += step;
			if (currPageLeft > 0) {
				currPageLeft = 0;
			}
			right = mWidth + currPageLeft;
			if (type == AnimationType.OVERLAP_LEFT_RIGHT) {
				nextPageLeft = 0;
			} else if (type == AnimationType.SLIDE_LEFT_RIGHT) {
				int temp = (int) right;
				if (temp < 0) {
					temp = 0;
				} else if (temp > mWidth) {
					temp = mWidth;
				}
				nextPageLeft = temp;
			} else if (type == AnimationType.NONE) {
				nextPageLeft = 0;
			}
		}
	}

	/**
	 * Cancels only the pending task; the Timer itself stays ready for the next startMoving.
	 */
	public void quitMove() {
		if (mTimerTask != null) {
			mTimerTask.cancel();
			mTimerTask = null;
		}
	}

	/**
	 * A cancelled Timer cannot schedule again, so it is dropped here and startMoving builds a new
	 * one when needed.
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
	 * 重置拖动方向标记
	 */
	private void releaseMoving() {
		// Lets the next move pick either page again.
		isPreMoving = true;
		isCurrMoving = true;
	}

	/**
	 * Set to -1 when a secondary pointer goes down or up. The next move then skips paging and only
	 * resets lastX, so the change of finger does not make the page jump.
	 */
	private int mEvents;
	/**
	 * Direction lock for one drag: once a drag takes one page, the other flag is cleared, so moves
	 * in the opposite direction keep moving that same page until releaseMoving.
	 */
	private boolean isPreMoving = true;
	private boolean isCurrMoving = true;
	/**
	 * Side on which currentSelectedChapterIndex was last loaded; NONE means it still names the
	 * current chapter.
	 */
	private PageDirection LAST_ORI = PageDirection.NONE; // 上次加载页面方向
	private PageHandler myUpdateHandler = null;

	/**
	 * While the current page reports that it is loading, touches go straight to the superclass.
	 * Otherwise a drag moves pages directly, and on release a tap or drag starts the timer
	 * animation that finishes or undoes the turn.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		if (event == null) {
			return false;
		}

		int action = event.getActionMasked();
		View view = getChildAt(1);

		if (view instanceof BuyView && ((BuyView) view).isLoading()) {
			return superInvoke(event);
		}

		curX = event.getX();
		curY = event.getY();

		switch (action) {
		// 多点触摸时的非第一个手指按下/抬起事件
		case MotionEvent.ACTION_POINTER_UP:
		case MotionEvent.ACTION_POINTER_DOWN: {
			mEvents = -1;
			break;
		}
		case MotionEvent.ACTION_DOWN: {
			startX = event.getX();
			startY = event.getY();
			lastX = event.getX();
			initVelocityTracker();
			mVelocityTracker.addMovement(event);
			mEvents = 0;
			break;
		}
		case MotionEvent.ACTION_MOVE: {
			// A new move stops any running animation, so the finger takes over from the page's
			// present offset.
			quitMove();
			Log.d("index", "mEvents = " + mEvents + ", isPreMoving = "
					+ isPreMoving + ", isCurrMoving = " + isCurrMoving);
			if (mVelocityTracker == null) {
				mVelocityTracker = VelocityTracker.obtain();
			}
			mVelocityTracker.addMovement(event);
			// Velocity in pixels per 500 ms; its sign is the fling direction used by
			// WHAT_LOAD_AUTO.
			mVelocityTracker.computeCurrentVelocity(500);
			speed = mVelocityTracker.getXVelocity();
			moveLenght = event.getX() - lastX;
			boolean isFirst = isFirstPage();
			boolean isLast = isLastPage();
			// Rightward drag, or a drag already locked to the previous page: slide the previous
			// page in over the current one.
			if ((moveLenght > 0 || !isCurrMoving) && isPreMoving && mEvents == 0) {
				isCurrMoving = false;
				isPreMoving = true;
				// The first chapter has no previous page, so nothing moves and the lock is
				// cleared.
				if (isFirst) {
					state = STATE_MOVE;
					releaseMoving();
				} else {
					setMyLeft(getMyLeft() + (int) moveLenght,
							"Action_Move_1");
					if (prePageLeft > 0) {
						setMyLeft(0, "Action_Move_2");
					} else if (prePageLeft < -mWidth) {
						// Pushed back to its hidden position, so the gesture may switch to the
						// current page.
						setMyLeft(-mWidth, "Action_Move_3");
						releaseMoving();
					}
					right = mWidth + prePageLeft;
					state = STATE_MOVE;
					if (getCurrentAnimationType() == AnimationType.OVERLAP_LEFT_RIGHT) {
						currPageLeft = 0;
					} else if (getCurrentAnimationType() == AnimationType.SLIDE_LEFT_RIGHT) {
						int temp = (int) right;
						if (temp < 0) {
							temp = 0;
						} else if (temp > mWidth) {
							temp = mWidth;
						}
						currPageLeft = temp;
					}
				}
			} else if ((moveLenght < 0 || !isPreMoving) && isCurrMoving
					&& mEvents == 0) {
				// Leftward drag, or a drag locked to the current page: slide the current page off
				// to reveal the next page beneath.
				isCurrMoving = true;
				isPreMoving = false;
				if (isLast) {
					state = STATE_STOP;
					releaseMoving();
				} else {
					currPageLeft = currPageLeft + (int) moveLenght;
					if (currPageLeft < -mWidth) {
						currPageLeft = -mWidth;
					} else if (currPageLeft > 0) {
						// Pulled back to its home position, so the lock is released.
						currPageLeft = 0;
						releaseMoving();
					}
					right = currPageLeft + mWidth;
					state = STATE_MOVE;

					if (getCurrentAnimationType() == AnimationType.OVERLAP_LEFT_RIGHT) {
						nextPageLeft = 0;
					} else if (getCurrentAnimationType() == AnimationType.SLIDE_LEFT_RIGHT) {
						int temp = (int) right;
						if (temp < 0) {
							temp = 0;
						} else if (temp > mWidth) {
							temp = mWidth;
						}
						nextPageLeft = temp;
					}
				}
			} else {
				// Reached when mEvents is -1 or when a move has no horizontal change; resetting
				// mEvents lets later moves page normally.
				mEvents = 0;
			}
			lastX = event.getX();
			state = STATE_MOVE;
			if (getCurrentAnimationType() == AnimationType.OVERLAP_LEFT_RIGHT
					|| getCurrentAnimationType() == AnimationType.SLIDE_LEFT_RIGHT) {
				requestLayout();
			}
			break;
		}
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP: {
			try {
				if (mVelocityTracker != null) {
					mVelocityTracker.clear();// 清空数据，以便下次使用时重新计算速率
					mVelocityTracker.recycle();
				}
				mVelocityTracker = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (Math.abs(curX - startX) < INVALID_SIZE
					&& Math.abs(curY - startY) < INVALID_SIZE) {
				if (procressOnActionUp()) {
					return true;
				}
			} else {
				// A leftward drag of 20 px or more loads the next page, 20 px or more to the right
				// loads the previous one, and anything shorter settles by velocity.
				if (curX - startX <= -INVALID_SIZE) {
					startMoving(PRE);
				} else if (curX - startX >= INVALID_SIZE) {
					startMoving(CURR);
				} else {
					startMoving(WHAT_LOAD_AUTO);
				}
			}
			break;
		}
		}
		return superInvoke(event);
	}

	/**
	 * Hands the event to RelativeLayout's own touch handling.
	 */
	private boolean superInvoke(MotionEvent event) {
		return super.onTouchEvent(event);
	}

	/**
	 * ACTION_UP中处理相关点击事件
	 * 
	 * @return true-停止向onTouchEvent父类进行事件分发
	 */
	private boolean procressOnActionUp() {
		// Splits the screen width into thirds: a tap in the right third turns forward, one in the
		// left third turns back, and one in the middle only stops. It returns false on every path,
		// so the event still reaches the superclass.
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
	 * Replaces any running task with a 5 ms tick loop that posts v to the handler. Zeroing slow
	 * speeds lets a gentle release settle by position in WHAT_LOAD_AUTO. Only codes 2 and 3 set
	 * STATE_MOVE here; WHAT_LOAD_AUTO relies on the state left by ACTION_MOVE.
	 */
	private void startMoving(int v) {
		if (Math.abs(speed) < speed_shake) {
			speed = 0; // 取消惯性
		}

		quitMove();
		if (v == CURR || v == PRE) {
			state = STATE_MOVE;
		}
		if (mTimer == null) {
			mTimer = new Timer();
		}
		mTimerTask = new MoveTimerTask(myUpdateHandler, v);
		mTimer.schedule(mTimerTask, 0, 5);
	}

	/**
	 * Posts the swap 100 ms later; PageDirection.NONE posts nothing.
	 */
	private void sendAddPageEmptyMessage(PageDirection ori) {
		int what = -1;
		if (ori == PageDirection.NEXT) {
			what = WHAT_ADD_NEXT;
		} else if (ori == PageDirection.PRE) {
			what = WHAT_ADD_PRE;
		} else {
			return;
		}
		myUpdateHandler.sendEmptyMessageDelayed(what, 100);

	}

	/**
	 * Child 1 is the current page under the child order the constructor and the swap methods keep.
	 */
	private BookChapter getCurrentChapterInfo() {
		return ((BuyView) getChildAt(1)).getChapterInfo();
	}

	/**
	 * 获取页面切换动画类型
	 */
	public AnimationType getCurrentAnimationType() {
		// Overlap mode: the current page slides off over a still next page, and the previous page
		// slides in over a still current page.
		return AnimationType.OVERLAP_LEFT_RIGHT;
	}

	/**
	 * Compares the current chapter id with the last one in the list, ignoring case; a one-chapter
	 * list counts as both first and last.
	 */
	private boolean isLastPage() {

		if (onLineChapterInfoList.size() == 1) {
			return true;
		}

		BookChapter chapter = getCurrentChapterInfo();
		String lastChapterID = onLineChapterInfoList.get(onLineChapterInfoList
				.size() - 1).getId();
		if (chapter.getId().equalsIgnoreCase(lastChapterID)) {
			return true;
		}

		return false;
	}

	/**
	 * Same test against the first chapter's id.
	 */
	private boolean isFirstPage() {

		if (onLineChapterInfoList.size() == 1) {
			return true;
		}

		BookChapter chapter = getCurrentChapterInfo();
		String firstChapterID = onLineChapterInfoList.get(0).getId();

		if (chapter.getId().equalsIgnoreCase(firstChapterID)) {
			return true;
		}

		return false;
	}

	/**
	 * Called after the current page has fully left. Moving the previous page to child 0 and then
	 * rotating the references keeps the order next, current, previous. The old current page
	 * becomes the previous page, laid out at prePageLeft, and the old previous page is recycled as
	 * the new next page.
	 */
	private void addNextPage() throws Exception {

		if (isLastPage()) {
			ToastUtil.show(getContext(), "当前已经是最后一页。");
			return;
		}

		removeView(prePage);

		addView(prePage, 0,
				new RelativeLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

		try {

			// Finds the index two past the new current chapter. Example with chapters 0..9 and
			// current 4: NONE gives 6, which goes into the recycled page while 5 becomes current,
			// and a following NEXT gives 7. After a PRE the index held the chapter before the old
			// current, so +3 lands two past the new one.
			if (LAST_ORI == PageDirection.NONE) {
				BookChapter nextChapter = nextPage.getChapterInfo();
				if (nextChapter != null) {
					currentSelectedChapterIndex += 2;
				} else {
					currentSelectedChapterIndex += 1;
				}
			} else if (LAST_ORI == PageDirection.NEXT) {
				currentSelectedChapterIndex += 1;
			} else if (LAST_ORI == PageDirection.PRE) {
				currentSelectedChapterIndex += 3;
			}
			// Past the end: the recycled page keeps its old chapter, and isLastPage refuses the
			// next forward turn.
			if (currentSelectedChapterIndex >= onLineChapterInfoList.size()) {
				// 到达尾页，没有后一页了
				currentSelectedChapterIndex = onLineChapterInfoList.size() - 1;
				LAST_ORI = PageDirection.NONE;
			} else {
				BookChapter newText = onLineChapterInfoList
						.get(currentSelectedChapterIndex);
				prePage.setChapterInfo(newText, currentSelectedChapterIndex);
				Logger.i(TAG, "newText=" + newText.getName() + ",index="
						+ currentSelectedChapterIndex);
				LAST_ORI = PageDirection.NEXT;
			}
			BookChapter curText = getCurrentChapterInfo();
			Logger.i(TAG, "curText=" + curText.getName());
			BuyView temp = prePage;
			prePage = currPage;
			currPage = nextPage;
			nextPage = temp;
			// The new current page was already lying at 0 beneath the old one.
			currPageLeft = 0;

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Only slide mode resets the offsets so the new pages sit side by side.
			if (getCurrentAnimationType() != AnimationType.OVERLAP_LEFT_RIGHT) {
				if (getCurrentAnimationType() == AnimationType.SLIDE_LEFT_RIGHT) {
					setMyLeft(-mWidth, "addNextPage()");
					currPageLeft = 0;
					nextPageLeft = mWidth;
				}
			}
		}
	}
	
	public BuyView getCurView(){
		return currPage;
	}

	/**
	 * Called after the previous page has fully arrived. Appending the next page as the last child
	 * and then rotating keeps the order next, current, previous; the old next page is recycled as
	 * the new previous page and hidden at -mWidth.
	 */
	private void addPrePage() throws Exception {

		if (isFirstPage()) {
			ToastUtil.show(getContext(), "当前已经是第一页。");
			return;
		}

		removeView(nextPage);

		addView(nextPage, -1,
				new RelativeLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

		try {

			// Mirror of addNextPage: the index moves to two before the new current chapter, using
			// -3 when it last held a next-side chapter.
			if (LAST_ORI == PageDirection.NONE) {
				BookChapter preChapter = prePage.getChapterInfo();
				if (preChapter != null) {
					currentSelectedChapterIndex -= 2;
				} else {
					currentSelectedChapterIndex -= 1;
				}
			} else if (LAST_ORI == PageDirection.NEXT) {
				currentSelectedChapterIndex -= 3;
			} else if (LAST_ORI == PageDirection.PRE) {
				currentSelectedChapterIndex -= 1;
			}

			// Before the start: the recycled page keeps its old chapter, and isFirstPage refuses
			// the next backward turn.
			if (currentSelectedChapterIndex < 0) {
				// 首页，没了
				currentSelectedChapterIndex = 0;
				LAST_ORI = PageDirection.NONE;
			} else {
				BookChapter newText = onLineChapterInfoList
						.get(currentSelectedChapterIndex);
				nextPage.setChapterInfo(newText, currentSelectedChapterIndex);
				Logger.i(TAG, "newText=" + newText.getName() + ",index="
						+ currentSelectedChapterIndex);
				LAST_ORI = PageDirection.PRE;
			}

			BookChapter curText = getCurrentChapterInfo();
			Logger.i(TAG, "curText=" + curText.getName());
			BuyView temp = nextPage;
			nextPage = currPage;
			currPage = prePage;
			prePage = temp;
			setMyLeft(-mWidth, "addPrePage()");
		} catch (Exception e) {
			// Unlike in addNextPage, a failure here reaches the handler, which logs it and skips
			// the listener call.
			throw e;
		} finally {
			if (getCurrentAnimationType() != AnimationType.OVERLAP_LEFT_RIGHT) {
				if (getCurrentAnimationType() == AnimationType.SLIDE_LEFT_RIGHT) {
					currPageLeft = 0;
					nextPageLeft = mWidth;
				}
			}
		}
	}

	/**
	 * 初始化VelocityTracker
	 */
	private void initVelocityTracker() {
		if (mVelocityTracker == null) {// 使用obtain初始化速率追踪器
			mVelocityTracker = VelocityTracker.obtain();
		} else {
			mVelocityTracker.clear();
		}
	}

}
