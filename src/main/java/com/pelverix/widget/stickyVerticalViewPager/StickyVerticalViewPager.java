/*
 * Vertical pager that stacks page children (StickyChildViewBase) and hint TextView children top to
 * bottom, and moves between them by changing its own scrollY. onMeasure sorts children into pages
 * and hints and sets the total height, and onLayout places them. dispatchTouchEvent decides when a
 * drag belongs to the pager rather than the current page. onTouchEvent drags with damping and, on
 * release, starts a Scroller snap. computeScroll runs that animation and settles currentPage. One
 * page stride is parentHeight + textHintHeight, which assumes each page is followed by one hint.
 */
package com.pelverix.widget.stickyVerticalViewPager;

import commonutil.DensityUtil;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class StickyVerticalViewPager extends ViewGroup {
	private int mLastY, parentWidth, parentHeight;
	private Scroller mScroller;
	private int mTouchSlop;
	/**
	 * scrollY at release; compared with mScrollStart to choose the snap direction.
	 */
	private int mScrollEnd;
	/**
	 * scrollY when the current drag began; reset while moves are not taken over.
	 */
	private int mScrollStart;
	/**
	 * Only updated when scrollY settles on a stride boundary, or when a drag hits the top or
	 * bottom edge.
	 */
	private int currentPage = 0;
	/**
	 * A drag longer than 40dp from its start snaps to the neighbouring page; a shorter one springs
	 * back.
	 */
	private int scrollThreshold;
	/**
	 * Finger movement is multiplied by this, so at 0.5 a 100px drag scrolls 50px.
	 */
	private float stickyRatio = 0.5f;
	private String TAG = "ssvp";
	private List<String> mPageTextHint;
	/**
	 * mTextViews is rebuilt in onMeasure from the TextView children. mFootTextViews is filled only
	 * by addFootView, and is indexed in step with mTextViews.
	 */
	private List<TextView> mTextViews = new ArrayList<>(),mFootTextViews = new ArrayList<>();
	private List<StickyChildViewBase> mChildViewBases = new ArrayList<>();
	/**
	 * Recomputed in every onMeasure, and becomes 0 when there are no hint children.
	 */
	private int textHintHeight = DensityUtil.dip2px(getContext(), 80);
	private int mScrollDuration = 600;
	/**
	 * Cleared when a move hits the top or bottom edge, so the following ACTION_UP skips snapping.
	 */
	private boolean needCorrectActionUp = true;
	private int actionDownY;
	/**
	 * Set when dispatchTouchEvent routes a move here. onTouchEvent ignores moves without it, and
	 * ACTION_UP is routed here only while it is set.
	 */
	private boolean mIsHandledTouchEvent = false;
	private OnPageChangeListener mOnPageChangeListener;
	/**
	 * Set by the programmatic jumps so the next settle does not notify the page listener.
	 */
	private boolean skipNotifyListener = false;
	private OnScrollChangedListener mScrollListener;
	/**
	 * Total content height from onMeasure; the largest scrollY allowed is this minus parentHeight.
	 */
	private int resultParentHeight;

	public StickyVerticalViewPager(Context context) {
		super(context);
		init();
	}

	public StickyVerticalViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public StickyVerticalViewPager(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	/**
	 * Foot views are only listed, not added as children. setHintText needs at least one per hint
	 * TextView, in the same order.
	 */
	public void addFootView(TextView textView){
		mFootTextViews.add(textView);
	}

	private void init() {
		mPageTextHint				= new ArrayList<>();
		mScroller 					= new Scroller(getContext());
		ViewConfiguration vf		= ViewConfiguration.get(getContext());
		mTouchSlop					= vf.getScaledTouchSlop();
		scrollThreshold				= DensityUtil.dip2px(getContext(),40);
	}

	/**
	 * Needs exactly one more label than there are hint TextViews: hint i names labels i and i+1.
	 */
	public void setPageTextHint(List<String> pageTextHint) {
		mPageTextHint.clear();
		mPageTextHint.addAll(pageTextHint);
	}

	public void setOnStickyVerticalViewPagerScrollChangedListener(OnScrollChangedListener scrollListener){
		this.mScrollListener = scrollListener;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// Fires for every scroll change, including each Scroller animation step.
		if(mScrollListener != null){
			mScrollListener.onScrollChanged2(l,t,oldl,oldt);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Running counts of the pages and hints placed so far give each child's top. With
		// parentHeight 1000 and 200px hints, a page, a hint and a page land at tops 0, 1000 and
		// 1200. Children of neither type are not laid out.
		int childCount = getChildCount();
        int childViewCount = 0;
        int hintViewCount = 0;
		for (int i = 0; i < childCount; i++) {
			View childView = getChildAt(i);
			if(childView instanceof StickyChildViewBase){
				// The pre-increment in the bottom expression moves the count on only after the top
				// has been computed.
				childView.layout(getPaddingLeft(), childViewCount * parentHeight + hintViewCount * textHintHeight, parentWidth - getPaddingRight(), ++childViewCount * parentHeight + hintViewCount * textHintHeight);
			}
			if(childView instanceof TextView){
				childView.layout(getPaddingLeft(), childViewCount * parentHeight + hintViewCount * textHintHeight, parentWidth - getPaddingRight(), ++hintViewCount * textHintHeight + childViewCount * parentHeight);
			}
		}
	}

	public void setStickyRatio(float ratio){
		stickyRatio = ratio;
	}

	/**
	 * 添加一个用于显示分类切换提示的TextView
	 */
	public void addTextHint(){
		// The hint is appended after the existing children, so calling this between page additions
		// places it between those pages.
		TextView textView = new TextView(getContext());
		textView.setTextColor(0xff929292);
		textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				DensityUtil.dip2px(getContext(),80)));
		textView.setGravity(Gravity.CENTER);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,12);
		addView(textView);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int childCount = getChildCount();
		mTextViews.clear();
		mChildViewBases.clear();
		parentWidth = MeasureSpec.getSize(widthMeasureSpec);
		// The spec height becomes the height of every page in layout and in the scroll arithmetic.
		parentHeight = MeasureSpec.getSize(heightMeasureSpec);
		for (int i = 0; i < childCount; i++) {
			measureChild(getChildAt(i), widthMeasureSpec, heightMeasureSpec);
			if(getChildAt(i) instanceof StickyChildViewBase){
				mChildViewBases.add((StickyChildViewBase) getChildAt(i));
			}
			if(getChildAt(i) instanceof TextView){
				mTextViews.add((TextView) getChildAt(i));
			}
		}
        // With no hints, the stride collapses to parentHeight, so snapping still lines up with the
        // pages.
        if(mTextViews.size() == 0){
            textHintHeight = 0;
        }
        else{
            textHintHeight = DensityUtil.dip2px(getContext(),80);
        }
		// For example, 3 pages of 1000px plus 2 hints of 200px give 3400px.
		resultParentHeight = mChildViewBases.size() * parentHeight
				+ mTextViews.size() * textHintHeight;
		setMeasuredDimension(parentWidth, resultParentHeight);
	}

	public int getParentHeight(){
		return parentHeight;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The raw getAction() is compared, so pointer-indexed actions fall through to the default
		// branch.
		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			float deltaY = ev.getY() - mLastY;
			// Only considered once the finger has moved past the touch slop from its down
			// position.
			if(Math.abs(actionDownY - ev.getY()) > mTouchSlop){
				// At a stride boundary, the pager takes the drag only if the current page reports
				// being ready in that direction. Otherwise the event reaches the children
				// normally.
				if (getScrollY() % (parentHeight + textHintHeight) == 0) {
					if (deltaY > 0 ) {//下拉
						if(isReadyForPullDown()){
							mIsHandledTouchEvent = true;
							if(onTouchEvent(ev)){
								return true;
							}
							else{
								return super.dispatchTouchEvent(ev);
							}
						}
					}
					if (deltaY < 0 ) {//上拉
						if(isReadyForPullUp()){
							mIsHandledTouchEvent = true;
							if(onTouchEvent(ev)){
								return true;
							}
							else{
								return super.dispatchTouchEvent(ev);
							}
						}
					}
				}
				else{
					// Between two boundaries, the pager owns every move.
					mIsHandledTouchEvent = true;
					return onTouchEvent(ev);
				}
			}
			// A move not taken over resets the drag origin, so a later takeover measures its snap
			// from the point where it began.
			mIsHandledTouchEvent = false;
			mLastY = (int) ev.getY();
			mScrollStart = getScrollY();
			break;
		case MotionEvent.ACTION_DOWN:
			actionDownY = (int) ev.getY();
			mLastY = (int) ev.getY();
			mScrollStart = getScrollY();
			mIsHandledTouchEvent = false;
			break;
		case MotionEvent.ACTION_UP:
			// Falls through to normal dispatch when the pager never took the gesture.
			if(mIsHandledTouchEvent){
				return onTouchEvent(ev);
			}
		default:
			break;
		}
		return super.dispatchTouchEvent(ev);
	}

	private boolean isScrolling;
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// While a snap runs, touches go to the base handler and cannot start a new drag.
		if(isScrolling)
			return super.onTouchEvent(ev);
		int action = ev.getAction();
		int currentY = (int) ev.getY();
		// Every event feeds the velocity tracker, which is recycled on ACTION_UP.
		obtainVelocity(ev);
		switch (action) {
			case MotionEvent.ACTION_DOWN: {
				skipNotifyListener = false;
				mScrollStart = getScrollY();         //滑动起始的scrollY，Edge时的scrollY也要。
				mLastY = currentY;
			}
			break;
			case MotionEvent.ACTION_MOVE: {
				if(!mIsHandledTouchEvent){
					return false;
				}
				needCorrectActionUp = true;           //重置修正标志为true
				if (!mScroller.isFinished()) {       //如果scroller还在滑动，那么停止computeScrollOffset()中的滑动事件
					mScroller.abortAnimation();
				}
				// The finger moving up gives a positive delta, which scrolls toward later pages.
				int deltaY = (int) ((mLastY - currentY) * stickyRatio);
				int currentScrollY = getScrollY();
				// Top edge: scrollY 30 with deltaY -50 gives scrollBy(-30), landing at 0. The
				// gesture is then handed back and the release will not snap.
				if (deltaY < 0 && currentScrollY + deltaY <= 0) {//已滑到顶部，不再继续滚动
					int page = getScrollY()/(parentHeight + textHintHeight);
					if(page != currentPage){
						currentPage = page;
					}
					needCorrectActionUp = false;
					int scrollBy = -currentScrollY % parentHeight;
					scrollBy(0,scrollBy);
					mIsHandledTouchEvent = false;
					return false;
				}
				// Bottom edge: the pager is clamped to resultParentHeight - parentHeight, for
				// example 3400 - 1000 = 2400, and the gesture is handed back.
				if(deltaY > 0 && currentScrollY + deltaY >= resultParentHeight - parentHeight){//最后一页，不允许下滑
					int page = getScrollY()/(parentHeight + textHintHeight);
					if(page != currentPage){
						currentPage = page;
					}
					needCorrectActionUp = false;
					int scrollBy = resultParentHeight - parentHeight - currentScrollY;
					scrollBy(0,scrollBy);
					mIsHandledTouchEvent = false;
					return false;
				}
				// Hints are updated from the scroll position before this step is applied.
				setHintText();
				scrollBy(0, deltaY);                   //滑动，使用scrollBy
				mLastY = currentY;                     //不断给mLastY赋值
			}
			break;

			case MotionEvent.ACTION_UP: {
				if(!needCorrectActionUp){
					return true;
				}
				mScrollEnd = getScrollY();

				int dScrollY = mScrollEnd - mScrollStart;

				// Forward case: the drag ended past its start.
				if(wantScrollToNext() && mScrollEnd > 0){           //上拉状态,Edge则不往下滚了
					int dy;
					if(shouldScrollToNext()){          //满足了向下交界的条件，则回弹到下一页的直接顶部
						// Distance to the next boundary. With stride 1200 and end 1300, dy = 1200
						// - 100 = 1100, landing at 2400.
						dy = (parentHeight + textHintHeight) - (mScrollEnd % (parentHeight + textHintHeight));
						if ((getScrollY() + dy) % (parentHeight + textHintHeight) != 0) {     //往下滚动到下一页
							dy = dy + parentHeight + textHintHeight - (getScrollY() + dy) % (parentHeight + textHintHeight);
						}
                        // Never goes past the last page's top.
                        if (getScrollY() + dy > resultParentHeight - parentHeight) {//最后一页，直接不往下面滚动了。
                            dy = (resultParentHeight - parentHeight) - getScrollY();
                        }
					}
					else{            //没满足了向下交界的条件，则回到原位置
						// Springs back to the boundary below the end position. Java's % keeps the
						// sign, so an end of 1300 gives dy -100, landing at 1200.
						dy = -mScrollEnd % (parentHeight + textHintHeight);
						if ((getScrollY() + dy) % (parentHeight + textHintHeight) != 0) {
							dy = (parentHeight + textHintHeight) - (getScrollY() % (parentHeight + textHintHeight));
						}
					}
					mScroller.startScroll(0, getScrollY(), 0, dy, mScrollDuration);
					isScrolling = true;
				}
				// Backward case, mirroring the forward one.
				if(wantScrollToPre() && mScrollEnd < resultParentHeight){       //下拉状态,Edge则不往上滚了
					int dy;
					if(shouldScrollToPre()){
						// Targets one stride above the start. Start 2400 and end 2300 give
						// dScrollY -100 and dy = -1200 + 100 = -1100, landing at 1200.
						dy = -(parentHeight + textHintHeight) - dScrollY;          //即要滚动到指定pageContainer的上一页的顶部。
						if ((getScrollY() + dy) % (parentHeight + textHintHeight) != 0) {
							// If the start was off a boundary, the leftover remainder is
							// subtracted so the snap still lands on a boundary.
							dy = dy - (getScrollY() + dy) % (textHintHeight + parentHeight);

						}
						// Clamped so scrollY never goes below 0.
						if (getScrollY() + dy < 0) {
							dy = -getScrollY();
						}
					}else {
						dy = -dScrollY;
						if ((getScrollY() + dy) % (parentHeight + textHintHeight) != 0) {
							// The start was unaligned, so the snap goes to the boundary at or
							// below the current scrollY.
							dy = -getScrollY() % (parentHeight + textHintHeight);
						}
					}
					mScroller.startScroll(0, getScrollY(), 0, dy, mScrollDuration);
					isScrolling = true;
				}
				// Triggers computeScroll, which steps the Scroller.
				postInvalidate();
				recycleVelocity();
			}
			break;

			default:
				break;
		}
		return true;
	}

	/**
	 * 根据滑动位置更新提示文字：超过半屏时显示上一个分类的提示，小于半屏时显示下一个分类的提示
     */
	private void setHintText() {
		// Runs only when there is exactly one more label than hint views, and updates every hint
		// from the same offset within the current stride. mFootTextViews must hold at least as
		// many views, or get(i) throws.
		if(mTextViews.size() + 1 == mPageTextHint.size()){
			for (int i = 0; i < mTextViews.size(); i++) {
				// Past half a page, hint i names label i, with the "release" wording once a
				// backward drag passes scrollThreshold. At exactly half, neither branch runs.
				if (getScrollY() % (parentHeight + textHintHeight) > (parentHeight / 2) ) {
					if(shouldScrollToPre()){
						mTextViews.get(i).setText("松开查看"+mPageTextHint.get(i)+"分类");
					}
					else{
						mTextViews.get(i).setText("继续下滑查看"+mPageTextHint.get(i)+"分类");
					}
					mFootTextViews.get(i).setText(" ");
					mTextViews.get(i).setGravity(Gravity.BOTTOM|Gravity.CENTER);
					mTextViews.get(i).setPadding(0,0,0, DensityUtil.dip2px(getContext(), 14));
				}
				// Below half a page, the hint is blanked and foot i names label i+1.
				if (getScrollY() % (parentHeight + textHintHeight) < (parentHeight / 2) ) {
					mTextViews.get(i).setText(" ");
					if(shouldScrollToNext()){
						mFootTextViews.get(i).setText("松开查看"+mPageTextHint.get(i+1)+"分类");
					}
					else{
						mFootTextViews.get(i).setText("继续上滑查看"+mPageTextHint.get(i+1)+"分类");
					}
					mTextViews.get(i).setGravity(Gravity.TOP|Gravity.CENTER);
					mTextViews.get(i).setPadding(0,0,0,0);
				}
			}
		}
	}

	private boolean isReadyForPullUp(){
		// currentPage indexes the page list, so it must be lower than the number of page children.
		return mChildViewBases.get(currentPage).isReadyForPullUp();
	}

	private boolean isReadyForPullDown(){
		return mChildViewBases.get(currentPage).isReadyForPullDown();
	}

	/**
	 * 使用动画跳到指定页
	 * @param index 跳转页码
     */
	public void setCurrentPosition(int index) {
		// Does nothing when already on that page.
		if(index == currentPage){
			return;
		}
		skipNotifyListener = true;
		mIsHandledTouchEvent = false;
		for(TextView textView:mTextViews){
			textView.setText("");
		}
		for(TextView textView:mFootTextViews){
			textView.setText(" ");
		}
		// Target scrollY is index times the stride; index 2 with stride 1200 scrolls to 2400.
		// currentPage changes only when computeScroll settles.
		int dy = index * (parentHeight + textHintHeight) - getScrollY();
		mScroller.startScroll(0, getScrollY(), 0, dy, mScrollDuration);
		postInvalidate();
	}

    /**
     * 清空数据
     */
	public void clear(){
		// Hint labels and foot views are dropped as well, so both must be supplied again.
		removeAllViews();
		scrollTo(0,0);
		mTextViews.clear();
		mFootTextViews.clear();
		mPageTextHint.clear();
		mChildViewBases.clear();
	}

    /**
     * 立刻跳到指定页，不使用动画
     * @param index 跳转页码
     */
	public void setCurrentPositionImmediately(int index){
		if(index == currentPage){
			return;
		}
		skipNotifyListener = true;
		mIsHandledTouchEvent = false;
		for(TextView textView:mTextViews){
			textView.setText("");
		}
		for(TextView textView:mFootTextViews){
			textView.setText(" ");
		}
		// No animation. currentPage is updated by computeScroll on a later draw, once scrollY lies
		// on a boundary.
		scrollTo(0,index * (parentHeight + textHintHeight));
	}

	/**
	 * The want methods compare the release position with the start; the should methods compare the
	 * current scrollY with the start plus the threshold.
	 */
	private boolean shouldScrollToNext() {
		return getScrollY() - mScrollStart > scrollThreshold ;
	}

	private boolean wantScrollToNext() {
		return mScrollEnd > mScrollStart;
	}

	private boolean shouldScrollToPre() {
		return - getScrollY() + mScrollStart > scrollThreshold;
	}

	private boolean wantScrollToPre() {
		return mScrollEnd < mScrollStart;
	}

	/**
	 * 注意如果使用动画，viewPager是通过ScrollX、ScrollY在移动，而不是平移View
	 */
	@Override
	public void computeScroll() {
		super.computeScroll();
		// While the Scroller runs, scrollY follows it and another frame is requested. Once it is
		// done on a boundary, a page change resets the page above the new one and notifies the
		// listener unless a jump set the skip flag. isScrolling is cleared in every finished case,
		// which reopens onTouchEvent.
		if (mScroller.computeScrollOffset()) {
			scrollTo(0, mScroller.getCurrY());
			postInvalidate();
		} else {
			if (getScrollY() % (parentHeight + textHintHeight) == 0) {
				int page = getScrollY()/(parentHeight + textHintHeight);
				if(page != currentPage){
					currentPage = page;
					if(page > 0){
						mChildViewBases.get(page-1).scrollToHead();
					}
					if(mOnPageChangeListener != null && !skipNotifyListener){
						mOnPageChangeListener.onPageChanged(page);
					}
					skipNotifyListener = false;
				}
				isScrolling = false;
			}
			else{
				isScrolling = false;
			}
		}
	}

	private VelocityTracker mVelocityTracker;

	private int getVelocity() {
		// Units of 1000 give pixels per second.
		mVelocityTracker.computeCurrentVelocity(1000);
		return (int) mVelocityTracker.getYVelocity();
	}

	private void recycleVelocity() {
		if (mVelocityTracker != null) {
			mVelocityTracker.recycle();
			// Nulled so obtainVelocity allocates a new tracker for the next gesture.
			mVelocityTracker = null;
		}
	}

	private void obtainVelocity(MotionEvent event) {
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(event);
	}

	public void setOnPageChangeListener(OnPageChangeListener listener){
		this.mOnPageChangeListener = listener;

	}

	public interface OnPageChangeListener{
		/**
		 * Receives the zero-based index after a snap settles on a different page.
		 */
		void onPageChanged(int pageNum);
	}

	public interface OnScrollChangedListener{
		/**
		 * Receives every scroll change of the pager, forwarded from onScrollChanged.
		 */
		void onScrollChanged2(int l, int t, int oldl, int oldt);
	}
}
