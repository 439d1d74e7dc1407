/*
 * TextView that shows fixed Chinese sample text and, once setReaderStyle is called, draws it with
 * the reader's typeface, size, boldness and line spacing. Extra line spacing in pixels is 42 plus
 * a font-size term, a line-space-rate term and a per-font offset from fontSizeMap. Before
 * setReaderStyle, the default TextView paint is used.
 */
package com.pelverix.model;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.TextView;

import com.pelverix.core.ReaderStyle;
import commonutil.DensityUtil;

import java.util.HashMap;
import java.util.Map;

public class LineSpacePreView extends TextView{
	private Map<String, Integer> fontSizeMap = null;
	private int dipPx = 0;
	private ReaderStyle readerStyle = null;
	private final String drawTxt = "就是因为年轻，所有的悲伤和快乐都显得那么深刻，轻轻一碰就惊天动地。"
			+ "时间在让你成长的同时，也让你看开了许多，没什么非你不可，也没什么不可失去，尽管艰难，依然坚强。";


	/**
	 * Passes the application context down the chain; init runs in the three-argument constructor
	 * and again in each delegating one, and every run resets the same text and map.
	 */
	public LineSpacePreView(Context context) {
		this(context.getApplicationContext(), null);
		init();
	}

	public LineSpacePreView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
		init();
	}

	public LineSpacePreView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		setText(drawTxt);
		// Pixels in one dp; the per-font offsets and the rate term are multiples of it.
		dipPx = DensityUtil.dip2px(getContext(), 1);
		fontSizeMap = new HashMap<String, Integer>();
		// Extra pixels per font label; "默认" adds 0, and labels missing from the map add nothing.
		fontSizeMap.put("方正宋刻本秀楷体", dipPx * 2);
		fontSizeMap.put("方正萤雪体", dipPx * 2);
		fontSizeMap.put("方正龙爪体", dipPx);
		fontSizeMap.put("方正喵呜体", dipPx * 3);
		fontSizeMap.put("方正书宋体", dipPx * 3);
		fontSizeMap.put("方正仿宋体", dipPx * 3);
		fontSizeMap.put("方正楷体", dipPx * 4);
		fontSizeMap.put("方正黑体", dipPx * 3);
		fontSizeMap.put("默认", 0);
	}

	/**
	 * The style is stored before the paint is updated, because getRowSpaceByReaderStyle reads the
	 * field; a null style leaves the paint as it was.
	 */
	public void setReaderStyle(ReaderStyle readerStyle){
		this.readerStyle=readerStyle;
		this.initTextPaintByReaderStyle(readerStyle);
		this.invalidate();
	}

	private void initTextPaintByReaderStyle(ReaderStyle readStyle) {
		if (readStyle == null) {
			return;
		}
		if (getPaint() != null) {
			getPaint().setTypeface(FontOption.getTypeface(readStyle.getFontStyle(), getContext()));
			getPaint().setTextSize(readStyle.getFontSize());
			if (readStyle.isBolded()) {
				getPaint().setFakeBoldText(true);
			} else {
				getPaint().setFakeBoldText(false);
			}
			// Spacing is added in pixels with a multiplier of 1, so only the computed extra
			// changes the line height.
			setLineSpacing(getRowSpaceByReaderStyle(), 1f);
		}
	}

	/**
	 * Example: font size 60 gives (20 - 18) * 3 = 6 and rate 10.6 gives 0, so 42 + 6 = 48; with
	 * "方正楷体" and dipPx 3 it adds 12, for 60.
	 */
	private int getRowSpaceByReaderStyle() {
		int spaceByTextSize = getRowSpaceByTextSize(readerStyle
				.getFontSize());
		int spaceByLineSpaceRate = getRowSpaceByLineSpaceRate(readerStyle
				.getLineSpaceRate());
		int lineSpace = 42 + spaceByTextSize + spaceByLineSpaceRate;
		String curFontLabel = FontOption.getFontStyleLable(readerStyle);
		if (fontSizeMap.containsKey(curFontLabel)) {
			lineSpace += fontSizeMap.get(curFontLabel);
		}
		return lineSpace;
	}

	/**
	 * Integer division makes steps of 3: size 54 gives 0, 57 gives 3 and 50 gives (16 - 18) * 3 =
	 * -6.
	 */
	private static int getRowSpaceByTextSize(int textSize) {
		return (textSize / 3 - 18) * 3;
	}

	/**
	 * 根据阅读器的行间距，返回需要增加的高度值
	 */
	private int getRowSpaceByLineSpaceRate(float spaceRate) {
		// Only rates from 10.1 to 11.1 change spacing, centred on 10.6; 10.9 gives round(0.3 * 10)
		// = 3, so 3 * dipPx, and 10.3 gives -3 * dipPx.
		int retHeight = 0;

		if (spaceRate < 10.1f) {
			return 0;
		} else if (spaceRate > 11.1f) {
			return 0;
		}

		// An exact match returns early, and rates within 0.05 of 10.6 also round to 0 below.
		if (spaceRate == 10.6f) {
			return 0;
		}

		float diff = spaceRate - 10.6f;
		retHeight = Math.round(Math.abs(diff) * 10);
		retHeight = retHeight * dipPx;

		if (diff > 0) {
			return retHeight;
		}

		retHeight *= -1;

		return retHeight;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}
}
