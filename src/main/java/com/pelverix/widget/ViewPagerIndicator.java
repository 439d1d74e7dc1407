/*
 * Horizontal tab strip for a ViewPager that builds one equal-width TextView per title, or reuses
 * children declared in XML, and draws an underline indicator beneath them. setTabTitles creates
 * the tabs, then setViewPager registers a page listener. That listener feeds scroll() and the
 * highlight colors and forwards events to an optional PageChangeListener. onSizeChanged computes
 * the indicator's starting offset, scroll() updates its translation, and dispatchDraw paints it
 * over the children. Tab clicks jump the pager; with size scaling on, onScroll resizes and fades
 * the first two tabs.
 */
package com.pelverix.widget;

import commonutil.DensityUtil;
import commonutil.StringUtil;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelverix.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 自定义ViewPagerIndicator
 */
public class ViewPagerIndicator extends LinearLayout
{
	private ViewPager mViewPager;// 传进来的ViewPager

	private List<String> tabTitles;// tab标题集合

	private List<TextView> tabTitleViews;// tab标题view集合

	private static final int COLOR_TEXT_NORMAL = 0xff999999;

	private static final int COLOR_TEXT_HIGHLIGHT_COLOR = 0xff18b0f4;

	/** 标题正常时的颜色 */
	private int mTextNormalColor;

	/** 标题选中时的颜色 */
	private int mTextHighlightColor;

	/**
	 * When true, page selection first sets every tab to the normal color and then the selected one
	 * to the highlight color.
	 */
	private boolean mChangeTextColor = true;

	/**
	 * When true, tab clicks call changeTabA or changeTabB to rescale the first two tabs.
	 */
	private boolean mChangeTextSize = false;

	/** 默认文字大小 */
	private static final int DEFAULT_TEXT_SIZE = 16;

	/** 默认下划线背景颜色 */
	private static final int DEFAULT_INDICATOR_BACKGROUND = 0xffeeeeee;

	/** 默认底部距离 */
	private static final int DEFAULT_BOTTOM_PADDING = 0;

	/** 标题文本大小 */
	private int mTextSize;

	/** 初始指示器左边距 */
	private int mInitTranslationX;

	/** 指示器移动的X轴距离 */
	private float mTranslationX;

	/** 指示器宽度 */
	private int mIndicatorWidth;

	/** 指示器高度 */
	private int mIndicatorHeight;

	/** 是否绘制指示器背景色 */
	private boolean isBackground;

	private int backgroundColor;

	/**
	 * Distance in pixels from the view's bottom edge to the indicator line; a negative attribute
	 * value becomes 0.
	 */
	private int bottomPadding;

	/** 可见选项卡数量 */
	private int mTabVisibleCount;

	/** 屏幕宽度 */
	private static int screenWidth;

	/** 指示器颜色 */
	private int mIndicatorColor;

	/** 指示器画笔 */
	private Paint mPaint;

	private PageChangeListener onPageChangeListener;

	/** 初始默认文字大小 */
	private static float INIT_TEXT_SIZE = 0f;

	/** 文字大小差值 3dp */
	private static float SIZE_DP_3 = 0f;

	/** 记录滚动时tabA的缩放值 */
	private float lastTabAScale = -5f;

	public int getIndicatorColor() {
		return mIndicatorColor;
	}

	/**
	 * 设置指示器颜色
	 * @param mIndicatorColor
	 */
	public void setIndicatorColor(int mIndicatorColor) {
		this.mIndicatorColor = mIndicatorColor;
		// dispatchDraw reuses this paint, so its color must change too; postInvalidate queues the
		// redraw and may be called off the UI thread.
		mPaint.setColor(this.mIndicatorColor);
	    postInvalidate();
	}

	public int getTextNormalColor() {
		return mTextNormalColor;
	}

	/**
	 * 设置文字 正常状态颜色
	 * @param mTextNormalColor
	 */
	public void setTextNormalColor(int mTextNormalColor) {
		this.mTextNormalColor = mTextNormalColor;
		resetTextViewColor();
	}

	public int getTextHighlightColor() {
		return mTextHighlightColor;
	}

	/**
	 * 设置文字 选中状态颜色
	 * @param mTextHighlightColor
	 */
	public void setTextHighlightColor(int mTextHighlightColor) {
		this.mTextHighlightColor = mTextHighlightColor;
		// Reads mViewPager, so setViewPager must have been called first.
		highLightTextView(mViewPager.getCurrentItem());
	}

	/**
	 * 指示器初始化配置
	 * @param context
	 * @param attrs
	 */
	public ViewPagerIndicator(Context context, AttributeSet attrs) {
		
		super(context, attrs);
		// Fills the static screenWidth that createTabViews later divides among the tabs.
		getScreenWidth();
		
		TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.ViewPagerIndicator);

		// Defaults to three visible tabs; setTabTitles later replaces this with the number of
		// titles.
		mTabVisibleCount = ta.getInt(R.styleable.ViewPagerIndicator_vpi_tab_count, 3);
		if (mTabVisibleCount < 0) { throw new IllegalArgumentException("show tabs is negative"); }

		mChangeTextSize = ta.getBoolean(R.styleable.ViewPagerIndicator_vpi_change_text_size_scale, false);
		mChangeTextColor = ta.getBoolean(R.styleable.ViewPagerIndicator_vpi_change_text_color, true);
		mIndicatorWidth = ta.getDimensionPixelOffset(R.styleable.ViewPagerIndicator_vpi_indicator_width, 0);
		// The default of 6 is in raw pixels; it becomes the paint's stroke width, that is, the
		// line thickness.
		mIndicatorHeight = ta.getDimensionPixelOffset(R.styleable.ViewPagerIndicator_vpi_indicator_height, 6);
		mIndicatorColor = ta.getColor(R.styleable.ViewPagerIndicator_vpi_indicator_color, COLOR_TEXT_HIGHLIGHT_COLOR);

		mTextSize = DensityUtil.dip2px(context, DEFAULT_TEXT_SIZE);
		// Falls back to 16dp converted to pixels when the attribute is absent.
		int mTextSizeTmp = ta.getDimensionPixelSize(R.styleable.ViewPagerIndicator_vpi_text_size, mTextSize);
		// 如果文字大小无效，则设置为默认大小
		mTextSize = mTextSizeTmp > 0 ? mTextSizeTmp : mTextSize;

		mTextNormalColor = ta.getColor(R.styleable.ViewPagerIndicator_vpi_text_normal_color, COLOR_TEXT_NORMAL);
		if (mChangeTextColor) {
			mTextHighlightColor = ta.getColor(R.styleable.ViewPagerIndicator_vpi_text_highlight_color, COLOR_TEXT_HIGHLIGHT_COLOR);
		}
		if (this.isBackground = ta.getBoolean(R.styleable.ViewPagerIndicator_vpi_background, false)) {
			this.backgroundColor = ta.getColor(R.styleable.ViewPagerIndicator_vpi_background_color, DEFAULT_INDICATOR_BACKGROUND);
		}

		this.bottomPadding = (int) ta.getDimension(R.styleable.ViewPagerIndicator_vpi_bottom_padding, DEFAULT_BOTTOM_PADDING);
		if (bottomPadding < 0)
			bottomPadding = DEFAULT_BOTTOM_PADDING;

		ta.recycle();

		// 初始化指示器
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setColor(mIndicatorColor);
		mPaint.setStrokeWidth(mIndicatorHeight);
		mPaint.setStyle(Paint.Style.FILL);

	}

	public ViewPagerIndicator(Context context){
		this(context,null);
	}
	/**
	 * 计算指示器初始左边距，使其在第一个tab中居中
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Centers the indicator in the first tab using integer division: width 1080, 3 tabs and
		// indicator 120 give 1080/3/2 - 60 = 120.
		mInitTranslationX = getWidth() / mTabVisibleCount / 2 - mIndicatorWidth / 2;
	}

	/**
	 * 绘制指示器 画线效果
	 */
	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Runs after the children draw, so the lines appear on top of the tab text.
		super.dispatchDraw(canvas);
		// 保存状态
		canvas.save();
		// The background line is drawn first so the indicator covers it; both sit at the height
		// minus bottomPadding.
		drawIndicatorBackground(canvas);
		canvas.drawLine(mInitTranslationX + mTranslationX, getHeight() - bottomPadding, mInitTranslationX + mTranslationX + mIndicatorWidth, getHeight() - bottomPadding, mPaint);
		canvas.restore();
	}

	/**
	 * 设置指示器背景底色
	 * @param canvas
	 */
	private void drawIndicatorBackground(Canvas canvas) {
		if (!isBackground)
			return;
		Paint mBackPaint = new Paint();
		mBackPaint.setAntiAlias(true);
		mBackPaint.setColor(backgroundColor);
		mBackPaint.setStrokeWidth(mIndicatorHeight);
		mBackPaint.setStyle(Paint.Style.FILL);
		canvas.drawLine(0, getHeight() - bottomPadding, getWidth(), getHeight() - bottomPadding, mBackPaint);
	}

	public void setIndicatorWidth(int mIndicatorWidth) {
		this.mIndicatorWidth = mIndicatorWidth;
	}

	public void setVisibleTabCount(int mVisibleTabCount) {
		// Does not relayout; scroll and onSizeChanged divide by this value, and setTabTitles
		// overwrites it.
		this.mTabVisibleCount = mVisibleTabCount;
	}

	/**
	 * 根据标题集合生成TextView
	 */
	private void createTabViews() {
		if (tabTitles == null || tabTitles.size() == 0) { return; }
		removeAllViews();
		// Makes every title visible at once, so each tab gets an equal share of the strip.
		setVisibleTabCount(tabTitles.size());

		int tab = screenWidth / mTabVisibleCount;
		// An unset or too-wide indicator is clamped to one tab's width, e.g. a screen of 1080 with
		// 4 titles gives 270.
		if (mIndicatorWidth <= 0 || mIndicatorWidth > tab) {
			mIndicatorWidth = tab;
		}

		if (tabTitleViews == null) {
			tabTitleViews = new ArrayList<TextView>();
		} else {
			tabTitleViews.clear();
		}

		for (String text : tabTitles) {
			TextView tv = generateTextView(text);
			this.addView(tv);
			tabTitleViews.add(tv);
		}
		setItemClickEvent();
	}

	public List<String> getTabTitles() {
		return tabTitles;
	}

	public void setTabTitles(List<String> tabTitles) {
		this.tabTitles = tabTitles;
		createTabViews();
	}

	/**
	 * 设置指示器监听
	 */
	public void setOnPageChangeListener(PageChangeListener onPageChangeListener) {
		this.onPageChangeListener = onPageChangeListener;
	}

	/**
	 * 关联ViewPager 关联ViewPager同时 设置默认状态并重新绘制
	 * @param viewPager
	 * @param pos
	 */
	public void setViewPager(ViewPager viewPager, int pos) {
		this.mViewPager = viewPager;
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				if (mChangeTextColor) {
					// Every tab is reset first because the previously selected index is not
					// stored.
					resetTextViewColor();
					highLightTextView(position);
				}
				if (onPageChangeListener != null) {
					onPageChangeListener.pageSelected(position);
				}

			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				scroll(position, positionOffset);
				// 回调
				if (onPageChangeListener != null) {
					onPageChangeListener.pageScrolled(position, positionOffset, positionOffsetPixels);
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				if (onPageChangeListener != null) {
					onPageChangeListener.pageScrollStateChanged(state);
				}
			}
		});
		viewPager.setCurrentItem(pos);
		if (mChangeTextColor) {
			highLightTextView(pos);
		}
	}

	/**
	 * 高亮文本
	 * @param position
	 */
	protected void highLightTextView(int position) {
		// getChildAt returns null for an index outside the children, which the instanceof test
		// rejects, so an invalid position does nothing.
		View view = getChildAt(position);
		if (view instanceof TextView) {
			((TextView) view).setTextColor(mTextHighlightColor);
		}
	}

	/**
	 * 重置文本颜色
	 */
	private void resetTextViewColor() {
		for (int i = 0; i < getChildCount(); i++) {
			View view = getChildAt(i);
			if (view instanceof TextView) {
				((TextView) view).setTextColor(mTextNormalColor);
			}
		}
	}

	/**
	 * 设置点击事件
	 */
	public void setItemClickEvent() {
		int cCount = getChildCount();
		for (int i = 0; i < cCount; i++) {
			final int j = i;
			View view = getChildAt(i);
			view.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					mViewPager.setCurrentItem(j, false);
					if (mChangeTextSize) {
						// Compares against the first generated tab, so this needs tabs built by
						// setTabTitles; any other tab counts as tabB.
						if (view == tabTitleViews.get(0)) {
							changeTabA();
						} else {
							changeTabB();
						}
					}

				}
			});
		}

	}

	/**
	 * 根据标题生成TextView
	 * @param text
	 * @return
	 */
	private TextView generateTextView(String text) {
		TextView tv = new TextView(getContext());
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT);
		// A width of 0 with weight 1 splits the strip evenly among the tabs.
		lp.weight = 1;
		tv.setGravity(Gravity.CENTER);
		tv.setTextColor(mTextNormalColor);
		tv.setText(text);
		tv.getPaint().setTextSize(mTextSize);
		// 记录初始文字大小
		if (INIT_TEXT_SIZE == 0) {
			// INIT_TEXT_SIZE is static, so the first tab generated by any instance fixes the base
			// size that onScroll uses.
			INIT_TEXT_SIZE = tv.getPaint().getTextSize();
		}
		tv.setLayoutParams(lp);
		return tv;
	}

	/**
	 * 指示器跟随手指滚动，以及容器滚动
	 * @param position
	 * @param positionOffset
	 */
	public void scroll(int position, float positionOffset) {
		// The integer division happens first: width 1080, 3 tabs, position 1 and offset 0.5 give
		// 360 * 1.5 = 540.
		mTranslationX = getWidth() / mTabVisibleCount * (position + positionOffset);
		int tabwidth = getWidth() / mTabVisibleCount;
		// 容器滚动：滑到倒数第二个可见tab之后，且tab数多于可见数时
		if (positionOffset > 0 && position >= (mTabVisibleCount - 2) && getChildCount() > mTabVisibleCount) {
			if (mTabVisibleCount == 1) {
				scrollTo(position * tabwidth + (int) (tabwidth * positionOffset), 0);
			} else {
				// Keeps the dragged tab one slot from the right edge: 3 visible tabs, tab width
				// 360, position 2 and offset 0.5 scroll to (2-1)*360 + 180 = 540.
				scrollTo((position - (mTabVisibleCount - 2)) * tabwidth + (int) (tabwidth * positionOffset), 0);
			}
		}

		invalidate();
	}

	/**
	 * 布局加载完成后，使子View均分宽度并设置点击事件
	 */
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		int cCount = getChildCount();

		if (cCount == 0) { return; }

		// Children declared in XML get the same equal-width, full-height layout that generated
		// tabs use.
		for (int i = 0; i < cCount; i++) {
			View view = getChildAt(i);
			LinearLayout.LayoutParams lp = (LayoutParams) view.getLayoutParams();
			lp.height=LayoutParams.MATCH_PARENT;
			lp.weight = 1;
			lp.width=0;
			view.setLayoutParams(lp);
		}

		setItemClickEvent();

	}

	/**
	 * 获取屏幕宽度
	 * @return
	 */
	private int getScreenWidth() {
		WindowManager wm = (WindowManager) getContext().getSystemService(
				Context.WINDOW_SERVICE);
		DisplayMetrics outMetrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(outMetrics);
		screenWidth = outMetrics.widthPixels;
		return screenWidth;
	}

	/**
	 * 页面滚动监听
	 *
	 */
	public interface PageChangeListener {

		public void pageScrolled(int position, float positionOffset, int positionOffsetPixels);

		public void pageSelected(int position);

		public void pageScrollStateChanged(int state);
	}

	/**
	 * 方法：实现tabA与tabB页面互滑时，文字大小缩放效果
	 * @param r
	 * @param sed
	 */
	public void onScroll(float r, float sed) {
		if (tabTitleViews == null || tabTitleViews.size() == 0)
			return;
		if (r < -1 || r > 1 || sed < -1 || sed > 1) {
			return;
		}
		// 当前拖动位置大小没改变时，直接返回
		if (lastTabAScale > -5 && Math.abs(r - lastTabAScale) < 0.01f) {
			return;
		}

		if (SIZE_DP_3 == 0) {
			SIZE_DP_3 = DensityUtil.dip2px(getContext(), 3);
		}
		String colorHex = "";
		try {
			// For an opaque color such as 0xff999999 this gives "ff999999", and the alpha byte is
			// then stripped to leave "999999".
			colorHex = Integer.toHexString(mTextNormalColor);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		if (StringUtil.isNotEmpty(colorHex) && colorHex.length() == 8) {
			colorHex = colorHex.substring(2);
		}

		float FULL_ALPHA = 1f;
		float TAB_ALPHA = 0.45f;
		if (TAB_ALPHA > FULL_ALPHA) {
			FULL_ALPHA = TAB_ALPHA;
		}
		// With these constants rangAlpha = round(140.25) = 140 and alphaValue = round(114.75) =
		// 115, so alpha spans 115..255 and always prints as two hex digits.
		int rangAlpha = Math.round(255 * (FULL_ALPHA - TAB_ALPHA));
		int alphaValue = Math.round(255 * TAB_ALPHA);

		// ##实现tabA文字缩放
		TextView tVa = tabTitleViews.get(0);
		// Index 1 must exist, so this needs at least two tabs.
		TextView tVb = tabTitleViews.get(1);
		float minTextSize = INIT_TEXT_SIZE - SIZE_DP_3;

		// tabA往左滚动
		if (r < 0) {
			// r runs from -1, where tabA is smallest, to 0, where it is full size: r = -0.5 gives
			// the minimum plus 1.5dp.
			float textSizeA = minTextSize + SIZE_DP_3 * (r + 1);
			tVa.setTextSize(0, textSizeA);
			lastTabAScale = r;
			try {
				if (StringUtil.isNotEmpty(colorHex) && colorHex.length() == 6) {
					StringBuilder sb = new StringBuilder();
					sb.append("#");
					// Alpha grows with size: at r = -0.5 it is 140*0.5 + 115 = 185, giving
					// "#b9999999" for the default normal color.
					sb.append(Integer.toHexString((int) (rangAlpha * ((textSizeA - minTextSize) / SIZE_DP_3)) + alphaValue));
					sb.append(colorHex);
					tVa.setTextColor(Color.parseColor(sb.toString()));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (sed > 0) {
			// sed runs the other way: sed near 1 shrinks tabB to the minimum, and sed near 0
			// restores it close to full size.
			float textSizeB = minTextSize + SIZE_DP_3 * (1 - sed);
			tVb.setTextSize(0, textSizeB);
			try {
				if (StringUtil.isNotEmpty(colorHex) && colorHex.length() == 6) {
					StringBuilder sb = new StringBuilder();
					sb.append("#");
					sb.append(Integer.toHexString(alphaValue + (int) (rangAlpha * ((textSizeB - minTextSize) / SIZE_DP_3))));
					sb.append(colorHex);
					tVb.setTextColor(Color.parseColor(sb.toString()));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * tabA被选中时的UI变化
	 */
	public void changeTabA() {
		// Clearing the sentinel forces onScroll past its unchanged check; r near 0 gives tabA
		// almost full size and sed = 1 gives tabB the minimum.
		lastTabAScale = -5;
		onScroll(-0.001f, 1f);
	}

	/**
	 * tabB被选中时的UI变化
	 */
	public void changeTabB() {
		lastTabAScale = -5;
		// The mirror case: r = -1 shrinks tabA to the minimum and sed near 0 brings tabB close to
		// full size.
		onScroll(-1f, 0.001f);
	}
}
