/*
 * Draws translucent blue highlight rectangles over page text, either for a text selection or for
 * queued notes. Callers first supply the page layout and text paint through the setters, then call
 * reDraw with a selection or reDrawForYunYin with a note; both request a redraw. Each onDraw pass
 * first takes one queued note. Failing that, it repaints the last queued note once on an unforced
 * pass, or else draws the selection line by line from measured text widths.
 */
package com.pelverix.core.wdiget;

import app.reader.Showable;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.core.sdk.core.Logger;
import com.pelverix.base.SupperApplication;
import com.pelverix.core.PageContent;
import com.pelverix.model.BookNote;

import java.util.ArrayList;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * 选中文字的绘制类
 */
public class SelectionView extends View {

	private String TAG = SelectionView.class.getSimpleName();

	private PageContent pageInfo;

	private Paint textPaint;

	/**
	 * Selection drawn across its showable range; it stays until reDraw replaces it.
	 */
	BookNote tmpRecord = null;

	/**
	 * Note painted by the latest queue-driven pass, kept so that one later unforced pass can paint
	 * it again before it is cleared.
	 */
	BookNote lastTmp = null;

	/**
	 * Set by both reDraw methods and cleared after each draw pass, so it is true only during the
	 * pass a caller asked for.
	 */
	private boolean forceReDraw = false;

	/**
	 * Notes waiting for drawForYunYin; each draw pass removes at most one.
	 */
	Queue<BookNote> que = new LinkedBlockingDeque<BookNote>();

	public SelectionView(Context context) {
		super(context);
	}

	public SelectionView(Context context, AttributeSet set) {
		super(context, set);
	}

	public SelectionView(Context context, AttributeSet set, int defStyle) {
		super(context, set, defStyle);
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		// Reset only after super.draw has run onDraw, so passes triggered elsewhere count as
		// unforced.
		forceReDraw = false;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		BookNote tmp = que.poll();

		if (tmp != null) {
			drawForYunYin(canvas, tmp);
			lastTmp = tmp;
			return;
		}

		// Without a selection, a forced pass draws nothing, while an unforced pass repaints
		// lastTmp once and then forgets it.
		if (tmpRecord == null) {
			if (forceReDraw) {
				return;
			}
			if (lastTmp != null) {
				drawForYunYin(canvas, lastTmp);
				lastTmp = null;
			}
			return;
		}
		int start = tmpRecord.getStartShowableIndex();
		int end = tmpRecord.getEndShowableIndex();

		ArrayList<Showable> allShowables = pageInfo.getSegments();

		// Walks each line from the first selected showable to the last; the label lets the catch
		// and the else branch stop the whole walk.
		loop: for (int index = start; index <= end; index++) {
			try {
				Showable each = allShowables.get(index);
				String str = each.getContent();
				float startLeft = each.getRawStartY();
				float bottom = startLeft + pageInfo.getOffsetX();

				float left = 0, right = 0;
				// Left and right are the widths of the text before the start and end character
				// indexes, each widened by one average word padding per gap; a three-character
				// prefix adds two paddings.
				if (start == end) {
					String preStr = str.substring(0, tmpRecord.getStartIndexOfShowable());
					String sameLineStr = str.substring(0, tmpRecord.getEndIndexOfShowable());
					left = pageInfo.getStartOffset() + textPaint.measureText(preStr) + (preStr.length() - 1) * each.getAvgWordPadding();
					right = pageInfo.getStartOffset() + textPaint.measureText(sameLineStr) + (sameLineStr.length() - 1) * each.getAvgWordPadding();
				} else if (start < end) {
					// The first line runs from the start character to the line end, middle lines
					// span the whole line, and the last line runs from the line start to the end
					// character.
					if (index == start) {
						String preStr = str.substring(0, tmpRecord.getStartIndexOfShowable());
						left = pageInfo.getStartOffset() + textPaint.measureText(preStr) + (preStr.length() - 1) * each.getAvgWordPadding();
						right = pageInfo.getStartOffset() + textPaint.measureText(str) + (str.length() - 1) * each.getAvgWordPadding();
					} else if (index == end) {
						String endStr = str.substring(0, tmpRecord.getEndIndexOfShowable());
						left = pageInfo.getStartOffset();
						right = pageInfo.getStartOffset() + textPaint.measureText(endStr) + (endStr.length() - 1) * each.getAvgWordPadding();
					} else if (index >= end) {
						right = 0;
					} else {
						left = pageInfo.getStartOffset();
						right = pageInfo.getStartOffset() + textPaint.measureText(str) + (str.length() - 1) * each.getAvgWordPadding();
					}
				} else {
					break loop;
				}

				RectF rectF = new RectF(left, startLeft, right, bottom);
				Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
				paint.setAntiAlias(true);
				paint.setFlags(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
				paint.setTextAlign(Paint.Align.LEFT);
				paint.setARGB(100, 82, 155, 255);
				canvas.drawRect(rectF, paint);
			} catch (Exception e) {
				e.printStackTrace();
				Logger.e(TAG, "绘制选中的文字的时候出错！");
				break loop;
			}
		}

	}

	private void drawForYunYin(Canvas canvas, BookNote record) {

		ArrayList<Showable> allShowables = pageInfo.getSegments();

		// Width left for text between the left and right page offsets.
		int tel = SupperApplication.getScreenWidth() - (pageInfo.getStartOffset() + pageInfo.getEndOffset());

		for (int index = 0; index < allShowables.size(); index++) {
			try {
				Showable each = allShowables.get(index);

				// Only the segment at the note's start showable index is highlighted.
				if (each.getShowableIndex() == record.getStartShowableIndex()) {
					String str = each.getContent();
					// The rectangle reaches 5 pixels above the line top and 5 below its height.
					float startLeft = each.getRawStartY() - 5;
					float bottom = pageInfo.getOffsetX() + 10.0F + startLeft;

					float left = 0, right = 0;
					left = pageInfo.getStartOffset();
					// Skips a leading indentation of two full-width spaces.
					if (str.startsWith("　　"))
						left = left + textPaint.measureText("　　");

					char[] chs = str.toCharArray();
					float text_tel = textPaint.measureText(chs, 0, chs.length);

					// With tel 1000 and text 960 over 20 characters, a is 40 and b is 96, so the
					// highlight runs to the right margin.
					float a = tel - text_tel;
					float b = (text_tel / chs.length) * 2;

					// the line nearly fills the width: extend the highlight to the right margin
					if (a <= b)
						right = SupperApplication.getScreenWidth() - pageInfo.getEndOffset();
					else
						right = pageInfo.getStartOffset() + text_tel;

					RectF rectF = new RectF(left, startLeft, right, bottom);
					Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
					paint.setAntiAlias(true);
					paint.setFlags(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
					paint.setTextAlign(Paint.Align.LEFT);
					paint.setARGB(100, 82, 155, 255);
					canvas.drawRect(rectF, paint);

				}
			} catch (Exception e) {
				e.printStackTrace();
				Logger.e(TAG, "绘制选中的文字的时候出错！", e);
				break;
			}
		}

	}

	public void reDraw(BookNote bookNote) {
		forceReDraw = true;
		this.tmpRecord = bookNote;
		invalidate();
	}

	public void reDrawForYunYin(BookNote bookNote) {
		forceReDraw = true;
		// Queued rather than stored, so several notes requested before a draw are painted one per
		// pass.
		que.offer(bookNote);
		invalidate();
	}

	public PageContent getPageInfo() {
		return pageInfo;
	}

	/**
	 * Must be set before any draw with a selection or note pending, since both drawing paths read
	 * segments and offsets from it.
	 */
	public void setPageInfo(PageContent pageInfo) {
		this.pageInfo = pageInfo;
	}

	public Paint getTextPaint() {
		return textPaint;
	}

	public void setTextPaint(Paint textPaint) {
		this.textPaint = textPaint;
	}

}
