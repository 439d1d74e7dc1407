/*
 * Turns the pages of a book in place, using three stacked ReaderView children (previous, current
 * and next) whose left offsets are moved by finger drags or by a Timer. The Timer posts one step
 * every 5 ms to a Handler until a page is fully in or fully out. When a turn completes, the
 * handler asks the PageBuilder helper for the neighbouring page, loads it into the view that has
 * just left the screen and rotates the three references, so the same three views are reused. A
 * long press starts a text selection on the current page, drawn by a SelectionView with two
 * draggable handle images. That selection, or a tap on an existing note, opens a popup menu whose
 * buttons report to a ChapterCallback. A purchase gate in onTouchEventV2 can intercept a tap that
 * would move into a chapter that is not downloaded, and touch handling, layout and the handler all
 * read and write the same offset, state and first/last-page fields.
 */
package com.pelverix.core.wdiget;

import commonutil.BitmapUtils;
import commonutil.DensityUtil;
import commonutil.ErrorUtils;
import commonutil.ClipboardHelper;
import com.pelverix.util.ToastUtil;

import app.reader.ChapterCallback;
import app.reader.PageBuilder;
import app.reader.Showable;

import app.exception.AutoBuyException;

import app.ui.holder.HotBook4ReadHolder;

import analytics.ActionType;
import analytics.StatRecord;

import app.stats.StatUploader;

import com.pelverix.core.ThemeManager;

import com.core.sdk.core.Logger;
import com.core.sdk.task.BackgroundTask;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelverix.R;
import com.pelverix.activity.BookReCommendationActivity;
import com.pelverix.activity.BookReadingActivityNew;
import com.pelverix.base.SupperApplication;
import com.pelverix.core.ErrorHandler;
import com.pelverix.core.PageContent;
import com.pelverix.core.ReadRecord;
import com.pelverix.core.ReaderCallback;
import com.pelverix.core.ReaderPaintUtil;
import com.pelverix.core.ReaderStyle;
import com.pelverix.model.Book;
import com.pelverix.model.BookChapter;
import com.pelverix.model.BookNote;
import com.pelverix.model.NoteRegion;
import com.pelverix.model.TouchListener;
import com.pelverix.task.online.DownloadOnlineFreeBookTask;
import com.pelverix.util.DroidUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Registered as its own long-click listener in init, and as the touch listener of the two
 * selection handles in setSelectView.
 */
public class SimpleReaderView extends RelativeLayout implements View.OnLongClickListener, View.OnTouchListener {

    private static final String TAG = "SimpleReaderView";

    /**
     * Log tag used only by the purchase-gate trace in onTouchEventV2.
     */
    private static final String TT = "ON_TOUCH_EVENT_2";

    /**
     * Direction of the last neighbour load, kept in LAST_ORI; addNextPage and addPrePage restore
     * the helper position first only when the previous load went the other way.
     */
    public static enum PageOrigin{
        PRE,NEXT
    };

    /**
     * 动画类型
     */
    public static enum AnimationType{
        /**
         * NONE moves a page by the whole width in one step; SLIDE_LEFT_RIGHT drags the neighbour
         * along with the moving page; OVERLAP_LEFT_RIGHT keeps the page underneath still and draws
         * a shadow.
         */
        NONE,
        SLIDE_LEFT_RIGHT,
        OVERLAP_LEFT_RIGHT,
        D3
    }

    /**
     * Pixels moved per timer tick. With ticks every 5 ms, a full turn on a 1080 px wide view takes
     * 1080 / 30 = 36 ticks, about 180 ms if the handler keeps up.
     */
    public static final int MOVE_SPEED = 30;

    // 一些状态值
    public static final int STATE_MOVE = 0;  //滑动中

    /**
     * Handler ticks are ignored unless the state is STATE_MOVE, so setting STATE_STOP halts any
     * animation that is still queued.
     */
    public static final int STATE_STOP = 1;  //已停止

    /**
     * Sent on every timer tick after a drag is released; the handler decides whether to finish the
     * turn or snap the page back.
     */
    private static final int WHAT_LOAD_AUTO = 1;

    /**
     * Sent on every timer tick of a tap turn to the next page.
     */
    private static final int WHAT_LOAD_NEXT = 2;

    private static final int WHAT_LOAD_PRE = 3;

    /**
     * Sent once, when a page has fully turned, to load the next page and rotate the views.
     */
    private static final int WHAT_ADD_NEXT = 4;

    /**
     * Sent once, when the previous page has fully slid in, to load the page before it and rotate
     * the views.
     */
    private static final int WHAT_ADD_PRE = 5;

    // 上一页

    private static final int PRE = 2;

    // 本页

    private static final int CURR = 3;

    private static final int Visibility_Init=View.INVISIBLE;

	/**
	 * Size of the default display, read once in initScreenWH; the tap zones and the popup
	 * positions are compared against it.
	 */
	private int SCREEN_WIDTH = 0;

	private int SCREEN_HEIGHT = 0;

    // 阅读帮助类
    private volatile PageBuilder helper = null;

    CurlView d3View=null;

	/**
	 * The three ReaderView fields swap roles on every completed turn, so a field names a role, not
	 * a fixed child view.
	 */
	private ReaderView prePage;

	private ReaderView currPage;

	private ReaderView nextPage;

    private ReaderCallback userActionListener=null;

    /**
     * Receives exceptions from page loads and from the handler's add-page messages; those catch
     * blocks call it directly.
     */
    private volatile ErrorHandler exceptionHandler =null;

    /**
     * True after a long press has produced a selection. While it is set with a selection,
     * onTouchEvent turns no pages, and a new DOWN clears the selection.
     */
    private boolean isTextSelecting=false;

    /**
     * Selection in page-local terms: segment indices into the current page's segment list and
     * character offsets within those segments. callOnTextSelectListener converts it to chapter
     * positions.
     */
    private BookNote tmpSelectPosition=null;

	private SelectionView selView;

	private ImageView ivSelStart;

	private ImageView ivSelEnd;

    /**
     * Raw screen point of the DOWN on a selection handle. MOVE never updates it, so the drag
     * threshold in onTouch is measured from where the drag began.
     */
    float myStartX;

    float myStartY;

    /**
     * 0 during a normal drag and -1 after a second finger goes down or up. At -1 the next MOVE
     * matches neither drag branch and resets it to 0, so one move event is skipped.
     */
    private int mEvents;

    /**
     * Horizontal velocity in pixels per 500 ms from the VelocityTracker; a negative value is a
     * leftward fling toward the next page. startMoving zeroes any value under 20 in magnitude.
     */
    private float speed;

    /**
     * Width of the character picked by the long press. A handle must move at least this far
     * sideways, or one line height vertically, before the selection is recomputed.
     */
    float charWidth=0;

    /**
     * Height last given to the handle images (offsetX + 30). Zero means they have not been sized
     * yet, which makes onTouchEvent size them.
     */
    private int lastImageHeight = 0;

    /**
     * Pixels per dp, computed lazily from the application context.
     */
    private int dipUnit = 0;

    private ChapterCallback onTextSelectedListener = null;

    private SelectionPopupWindow mPopupWindow = null;


    private PopupClickListener onTextSelectClickListener = new PopupClickListener();

    /**
     * Starts a one-character selection at the point recorded by the last DOWN (startX, startY). It
     * refuses while a slide or overlap turn is partway through, on a note, or on a page without
     * segments. Otherwise it finds the line under the press, measures that character, stores a
     * page-local BookNote, lays out both handles and shows the add-note popup. It always returns
     * true, so the long press is consumed even when nothing is selected.
     */
    @Override
    public boolean onLongClick(View view) {
        tmpSelectPosition=null;
        Logger.i(TAG, "onLongClick()----------------------coming------");
        if(is3D()){
            if(d3View.getState()==0){
                return true;
            }
        }else{
            AnimationType type=getCurrentAnimationType();
            if(type==AnimationType.SLIDE_LEFT_RIGHT
                    ||type==AnimationType.OVERLAP_LEFT_RIGHT){
                // A page is partway through a turn when right lies strictly between 0 and the
                // width; no selection is started then.
                if(state==STATE_MOVE){
                    if(right!=0&&right!=mWidth){
                        return true;
                    }
                }
            }
        }
        // 取当前页的PageInfo
        PageContent pageInfo = getCurrentPageInfo();
        if (pageInfo == null) {
            return true;
        }

        // 该点是否命中批注点
        NoteRegion o = pageInfo.findNoteAt(this.startX, startY);
        // A press on an existing note starts no selection; a tap on it is handled in
        // procressOnActionUp instead.
        if (o != null) {

            return true;
        }

        // 开始选择
        try {
            ArrayList<Showable> content = pageInfo.getSegments();

            // 页面内容为空
            if (content == null) {
                return true;
            }
            if (content.size() == 0) {
                return true;
            }
            Paint textPaint = helper.getTextPaint();
            // Scans the page's lines and stops at the first one that yields a selection.
            for (int i = 0; i < content.size(); i++) {
                Showable segment = content.get(i);
                // Y坐标不在范围内
                if (!(startY >= segment.getRawStartY() && startY <= (segment.getRawStartY() + pageInfo.getZoom()))) {
                    continue;
                }
                // A press on a segment of content type 2 ends with no selection.
                if (segment.getContentType() == 2) {
                    return true;
                }
                scrollStartY = segment.getRawStartY();
                // 取得选择的内容
                String selectContent = segment.getContent();
                // 计算选中文字后的开始X坐标
                int charIndex = textPaint.breakText(selectContent, true, startX - pageInfo.getStartOffset(), null);
                String selectedStr = null;
                // A press past the end of a line makes breakText return the full length; one
                // character is dropped so the line's last character becomes the selected one.
                if (charIndex == selectContent.length()) {
                    selectedStr = selectContent.substring(0, charIndex - 1);
                } else if (charIndex < selectContent.length()) {
                    selectedStr = selectContent.substring(0, charIndex);
                }
                // 选择字宽
				float measureText = textPaint.measureText(selectedStr);

				// Adds justification spacing: avgWordPadding multiplied by one less than the
				// number of preceding characters. Example: 3 preceding characters measuring 120 px
				// with padding 2 give 120 + 2 * 2 = 124 px from the start offset.
				float startX11 = (segment.getAvgWordPadding() > 0 ? (measureText + (selectedStr.length() - 1)
						* segment.getAvgWordPadding()) : measureText);
                scrollStartX = startX11 + pageInfo.getStartOffset();

                // The end sits one character further, clamped to the line length, and is measured
                // without padding. Its distance from scrollStartX becomes charWidth, the drag
                // threshold used in onTouch.
                charIndex++;
                if (charIndex > selectContent.length()) {
                    charIndex = selectContent.length();
                }

                selectContent = selectContent.substring(0, charIndex);

				measureText = textPaint.measureText(selectContent);
                scrollEndX = measureText + pageInfo.getStartOffset();
                charWidth = scrollEndX - scrollStartX;
                // 保存结束Y坐标
                scrollEndY = scrollStartY + pageInfo.getZoom();

				isTextSelecting = true;

				BookNote pprTmp = getCurPageInfo().getSelection();
                // Start and end lie in the same segment i and cover offsets n to n + 1, where n is
                // the number of preceding characters; the chapter index and page-start indices
                // come from the current page's selection.
                tmpSelectPosition = new BookNote(i
                        , selectedStr.length()
                        , i
                        , selectedStr.length() + 1,
                        pprTmp.getChapterIndex(), pprTmp.getPageStartShowableIndex(), pprTmp.getPageStartIndexOfShowable());

                break;
            }

            // Handles and the popup are updated only when a line was matched; a press below the
            // last line selects nothing but still returns true.
            if (tmpSelectPosition != null) {
                // 更新开始和结束位于
                updateStartAndEndPosition(pageInfo, textPaint);

                callOnTextSelectListener();
            }


        } catch (Exception e) {
            e.printStackTrace();
        }

        // 长按事件不继续处理（即长按时不选择如图内容）
        return true;
    }


    /**
     * Recomputes the selection while a handle is dragged to the raw point (currX, currY). A
     * candidate BookNote takes the four current indices. If the dragged handle crosses the line of
     * the opposite edge, the two handle views first swap roles. The line and offset under the
     * adjusted point then replace the dragged edge, and the handles are laid out again only when
     * the candidate differs from tmpSelectPosition.
     */
    private void updatePageInfoPositionRecordByXY(float currX, float currY, SelectEdge selectEdge, ImageView touchView) {
        PageContent pageInfo = getCurrentPageInfo();
        ArrayList<Showable> content = pageInfo.getSegments();

        if (content == null) {
            return;
        }

        if (content.size() == 0) {
            return;
        }

        // A drag can arrive after resetSelectView has cleared the selection; it is then ignored.
        if (tmpSelectPosition == null) {
            return;
        }

        BookNote pprTmp = new BookNote();
        pprTmp.setStartShowableIndex(tmpSelectPosition.getStartShowableIndex());
        pprTmp.setStartIndexOfShowable(tmpSelectPosition.getStartIndexOfShowable());
        pprTmp.setEndShowableIndex(tmpSelectPosition.getEndShowableIndex());
        pprTmp.setEndIndexOfShowable(tmpSelectPosition.getEndIndexOfShowable());

        // 如果结束标识位于开始时
        if(selectEdge==SelectEdge.end){
            // Y轴坐标低于
            if (currY < scrollStartY) {
                // 交换开始和结束
                ImageView temp = ivSelStart;
                ivSelStart = ivSelEnd;
                ivSelEnd = temp;

                ivSelStart.setTag("start");
                ivSelStart.setBackgroundResource(R.drawable.ic_sel_start);

                ivSelEnd.setTag("end");
                ivSelEnd.setBackgroundResource(R.drawable.ic_sel_end);

				pprTmp.setEndShowableIndex(tmpSelectPosition.getStartShowableIndex());
                pprTmp.setEndIndexOfShowable(tmpSelectPosition.getStartIndexOfShowable());

                scrollEndX = scrollStartX;
                scrollEndY = scrollStartY;

                selectEdge=SelectEdge.start;
            }
        }else if(selectEdge==SelectEdge.start){
            // 开始点位于结束点下边
            if (currY > scrollEndY) {

                // 交换开始和结束
                ImageView temp = ivSelStart;
                ivSelStart = ivSelEnd;
                ivSelEnd = temp;

                ivSelStart.setTag("start");
                ivSelStart.setBackgroundResource(R.drawable.ic_sel_start);

                ivSelEnd.setTag("end");
                ivSelEnd.setBackgroundResource(R.drawable.ic_sel_end);

                pprTmp.setStartShowableIndex(tmpSelectPosition.getEndShowableIndex());
                pprTmp.setStartIndexOfShowable(tmpSelectPosition.getEndIndexOfShowable());

                scrollStartX = scrollEndX;
                scrollStartY = scrollEndY;

                selectEdge=SelectEdge.end;
            }
        }

        Paint textPaint = helper.getTextPaint();

        // 开始点
        if (selectEdge == SelectEdge.start) {
            float measureText;
            String selectedStr = null;

            // The point tested is offset from the finger by half the handle's width to the left
            // and half its height downward.
            float genX = currX - ivSelStart.getWidth() / 2;
            float genY = currY +ivSelStart.getHeight()/2;

            // 按坐标选择文字
            for (int i = 0; i < content.size(); i++) {
                Showable segment = content.get(i);
                float offsetY = segment.getRawStartY() + pageInfo.getZoom();
                if (offsetY < genY) {
                    continue;
                }
                if (segment.getContentType() == 2) {
                    continue;
                }
                scrollStartY = segment.getRawStartY();
                // 取得选择的内容
                String selectContent = segment.getContent();
                // 计算选中文字后的开始X坐标
                // 表示全部被选中
                int charIndex = textPaint.breakText(selectContent, true, genX - pageInfo.getStartOffset(), null);
                if (charIndex == selectContent.length()) {
                    selectedStr = selectContent.substring(0, charIndex);
                } else if (charIndex < selectContent.length()) {
                    selectedStr = selectContent.substring(0, charIndex);
                }
                // 选择字宽
				measureText = textPaint.measureText(selectedStr);
				float startX11 = measureText
						+ (segment.getAvgWordPadding() > 0 ? ((selectedStr.length() - 1) * segment
								.getAvgWordPadding()) : 0);
                scrollStartX = startX11 + pageInfo.getStartOffset();
                pprTmp.setStartShowableIndex(i);

                pprTmp.setStartIndexOfShowable(selectedStr.length());

                break;
            }

        } else {

			float measureText;

            String selectedStr = null;

            // The end handle is tested half its width to the right of the finger and half its
            // height above it.
            float genX = currX + ivSelEnd.getWidth() / 2;
            float genY = currY - ivSelEnd.getHeight()/2;

            // 按坐标选择文字
            for (int i = 0; i < content.size(); i++) {
                Showable segment = content.get(i);

                // 取得选择内容的Y坐标
                float offsetY = segment.getRawStartY() + pageInfo.getZoom();
                if (offsetY < genY) {
                    continue;
                }
                if (segment.getContentType() == 2) {
                    continue;
                }
                // 取得选择的内容
                String selectContent = segment.getContent();
                // 计算选中文字后的开始X坐标
                // 表示全部被选中
                int charIndex = textPaint.breakText(selectContent, true, genX - pageInfo.getStartOffset(), null);
                if (charIndex == selectContent.length()) {
                    selectedStr = selectContent.substring(0, charIndex);
                } else if (charIndex < selectContent.length()) {
                    selectedStr = selectContent.substring(0, charIndex);
                }
				measureText = textPaint.measureText(selectedStr);
				float startX11 = measureText
						+ (segment.getAvgWordPadding() > 0 ? ((selectedStr.length() - 1) * segment
								.getAvgWordPadding()) : 0);
                scrollEndX = startX11 + pageInfo.getStartOffset();
                // scrollEndY is set to the line's bottom so the start-handle crossing check
                // compares against it.
                scrollEndY = segment.getRawStartY() + pageInfo.getZoom();
                pprTmp.setEndShowableIndex(i);

                pprTmp.setEndIndexOfShowable(selectedStr.length());
                break;
            }

        }

        // Only a changed selection is copied back and laid out, so moves that stay within one
        // character cause no relayout.
        if (!tmpSelectPosition.isEq(pprTmp)) {
            tmpSelectPosition.setStartShowableIndex(pprTmp.getStartShowableIndex());
            tmpSelectPosition.setStartIndexOfShowable(pprTmp.getStartIndexOfShowable());
            tmpSelectPosition.setEndShowableIndex(pprTmp.getEndShowableIndex());
            tmpSelectPosition.setEndIndexOfShowable(pprTmp.getEndIndexOfShowable());
            try {
                updateStartAndEndPosition(pageInfo,textPaint);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }


	/**
	 * After 500 ms, applies the saved bounds again to any visible handle. Positions set by direct
	 * layout() calls are not kept in layout params, so the leftStart through bottomEnd fields hold
	 * them.
	 */
	public void onResume() {
        if(d3View!=null){
            d3View.onSelfResume();
        }
		postDelayed(new Runnable() {
			@Override
			public void run() {
				if (ivSelStart.getVisibility() == View.VISIBLE) {
					ivSelStart.layout(leftStart, topStart, rightStart,
							bottomStart);
				}
				if (ivSelEnd.getVisibility() == View.VISIBLE) {
					ivSelEnd.layout(leftEnd, topEnd, rightEnd, bottomEnd);
				}
			}
		}, 500);
	}

    public void onPause() {
        if(d3View!=null){
            d3View.onSelfPause();
        }
	}

    // 图标横向位置修正值
    private int getWuCha(){
        if(dipUnit==4){
            return 16;
        }
        return 0;
    }

    /**
     * 更新开始和结束图标位置
     */
    private void updateStartAndEndPosition(PageContent pageInfo, Paint textPaint) {
        BookNote tmpSelectPosition = this.tmpSelectPosition;
        if (tmpSelectPosition == null) {
            resetSelectIcon();
            return;
        }
        int startIndex = tmpSelectPosition.getStartShowableIndex();
        int endIndex = tmpSelectPosition.getEndShowableIndex();
        ArrayList<Showable> content = pageInfo.getSegments();
        if (dipUnit == 0) {
            dipUnit = DensityUtil.dip2px(SupperApplication.getInstance(), 1);
        }
        // Handles are 32 dp wide and offsetX + 30 px high. Their params are set again only when
        // that height changes, because each setLayoutParams requests a layout.
        int imageHeight = (int) pageInfo.getOffsetX() + 30;
        if (imageHeight != lastImageHeight) {
            Logger.e(TAG, "imageHeight=" + imageHeight);
            BitmapUtils.setLayoutParamsByPX(ivSelStart, dipUnit * 32, imageHeight);
            BitmapUtils.setLayoutParamsByPX(ivSelEnd, dipUnit * 32, imageHeight);
            lastImageHeight = imageHeight;
        }
        // From here imageHeight holds offsetX. Example: offsetX 50, line top 400 and handle height
        // 80 give a start-handle top of 400 - 80 + 50 = 370 and an end-handle top of (50 + 400) -
        // 50 = 400.
        imageHeight -= 30;
        // Only the first and last segment of the selection place a handle; lines in between are
        // passed over.
        for (int i = startIndex; i <= endIndex; i++) {
            Showable segment = content.get(i);
            String selectContent = segment.getContent();
            float rawStartY = segment.getRawStartY();
            float bottomY = pageInfo.getOffsetX() + rawStartY;
            // When both edges are on one line, both handles are computed in the same pass.
            if (startIndex == endIndex) {
                String startStr = selectContent.substring(0, tmpSelectPosition.getStartIndexOfShowable());
                String endStr = selectContent.substring(0, tmpSelectPosition.getEndIndexOfShowable());
                float selStartX = pageInfo.getStartOffset() + textPaint.measureText(startStr)
                        + (startStr.length() - 1) * segment.getAvgWordPadding();
                float selEndX = pageInfo.getStartOffset() + textPaint.measureText(endStr)
                        + (endStr.length() - 1) * segment.getAvgWordPadding();
                leftStart = Math.round(selStartX - ivSelStart.getWidth() / 2) + getWuCha();
                topStart = Math.round(rawStartY - ivSelStart.getHeight()) + imageHeight;
                rightStart = leftStart + ivSelStart.getWidth();
                bottomStart = topStart + ivSelStart.getHeight();
                ivSelStart.layout(leftStart, topStart, rightStart, bottomStart);
                Logger.e(TAG, "leftStart=" + leftStart + ",topStart=" + topStart + ",getLeft=" + ivSelStart.getLeft()
                        + ",getTop=" + ivSelStart.getTop());
                leftEnd = Math.round(selEndX - ivSelEnd.getWidth() / 2) + getWuCha();
                topEnd = Math.round(bottomY) - imageHeight;
                rightEnd = leftEnd + ivSelEnd.getWidth();
                bottomEnd = topEnd + ivSelEnd.getHeight();
                ivSelEnd.layout(leftEnd, topEnd, rightEnd, bottomEnd);
                // The post applies both bounds again after the current layout pass and only then
                // shows the handles, so a layout requested by setLayoutParams above does not leave
                // them at their params position.
                ivSelEnd.post(new Runnable() {
                    @Override
                    public void run() {
                        ivSelStart.layout(leftStart, topStart, rightStart, bottomStart);
                        ivSelEnd.layout(leftEnd, topEnd, rightEnd, bottomEnd);
                        ivSelStart.setVisibility(View.VISIBLE);
                        ivSelEnd.setVisibility(View.VISIBLE);
                    }
                });
            } else {
                if (startIndex >= endIndex) {
                    return;
                }
                if (i == startIndex) {
                    String startStr = selectContent.substring(0, tmpSelectPosition.getStartIndexOfShowable());
                    leftStart = Math.round(pageInfo.getStartOffset() + textPaint.measureText(startStr)
                            + (startStr.length() - 1) * segment.getAvgWordPadding()
                            - ivSelStart.getWidth() / 2) + getWuCha();
                    topStart = Math.round(rawStartY - ivSelStart.getHeight()) + imageHeight;
                    rightStart = leftStart + ivSelStart.getWidth();
                    bottomStart = topStart + ivSelStart.getHeight();
                    ivSelStart.layout(leftStart, topStart, rightStart, bottomStart);
                    if (ivSelStart.getVisibility() != View.VISIBLE) {
                        ivSelStart.setVisibility(View.VISIBLE);
                    }
                } else if (i == endIndex) {
                    String endStr = selectContent.substring(0, tmpSelectPosition.getEndIndexOfShowable());
                    leftEnd = Math.round(pageInfo.getStartOffset() + textPaint.measureText(endStr)
                            + (endStr.length() - 1) * segment.getAvgWordPadding()
                            - ivSelEnd.getWidth() / 2) + getWuCha();
                    topEnd = Math.round(bottomY) - imageHeight;
                    rightEnd = leftEnd + ivSelEnd.getWidth();
                    bottomEnd = topEnd + ivSelEnd.getHeight();
                    ivSelEnd.layout(leftEnd, topEnd, rightEnd, bottomEnd);
                    if (ivSelEnd.getVisibility() != View.VISIBLE) {
                        ivSelEnd.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
        // Draws the highlight from the same selection that positioned the handles.
        selView.reDraw(this.tmpSelectPosition);
    }

    /**
     * Passes an outside note to the selection view's reDrawForYunYin; it does nothing for a null
     * note or before setSelectView.
     */
    public void reDraw(BookNote note) {
        if (note == null) {
            return;
        }
        if (selView == null) {
            return;
        }
        selView.reDrawForYunYin(note);
    }

    // 加载下一页点击次数
    private final AtomicLong next_click_count=new AtomicLong(0);

    // 加载上一页点击次数
    private final AtomicLong pre_click_count=new AtomicLong(0);

    /**
     * Set when the helper returned no previous page and cleared by every forward load.
     * is_first_page checks it before the page's own flag, and startMoving ignores a tap-back while
     * it is set.
     */
    private final AtomicBoolean ab_is_first=new AtomicBoolean(false);

    /**
     * Set when the helper returned no next page and cleared by every backward load; is_last_page
     * checks it first.
     */
    private final AtomicBoolean ab_is_last=new AtomicBoolean(false);

    /**
     * Holds the view only weakly, so messages still queued from the Timer do not keep a destroyed
     * view alive; messages that arrive after the view is collected are dropped.
     */
    private static class PageHandler extends Handler {
        WeakReference<SimpleReaderView> ownerRef = null;

        public PageHandler(SimpleReaderView view) {
            this.ownerRef = new WeakReference<SimpleReaderView>(view);
        }

        /**
         * Runs one step of a turn per message. WHAT_ADD_* messages load a page and rotate the
         * views. WHAT_LOAD_* messages move a page by one step while the state is STATE_MOVE. When
         * the moving page's right edge reaches 0 or the width, the timer is stopped and the state
         * is set to STATE_STOP.
         */
        @Override
        public void handleMessage(Message msg) {// 处理消息
            SimpleReaderView view = ownerRef.get();

            if (view == null) {
                return;
            }
            // Add-page messages are handled before the state check, so a rotation still happens
            // after the final tick has set STATE_STOP.
            if (msg.what == WHAT_ADD_NEXT) {
                try {
                    Logger.e("PAGE_INFO_ERROR", "handleMessage(WHAT_ADD_NEXT)");
                    view.addNextPage();
                } catch (Exception e) {
                    view.exceptionHandler.handleException(e,"SimpleReaderView_D");
                }
                return;
            }

            if (msg.what == WHAT_ADD_PRE) {
                try {
                    Logger.e("PAGE_INFO_ERROR", "handleMessage(WHAT_ADD_PRE)");
                    view.addPrePage();
                } catch (Exception e) {
                    view.exceptionHandler.handleException(e,"SimpleReaderView_E");
                }
                return;
            }

            // Ticks queued before quitMove or a stop may still arrive; they are dropped here.
            if (view.state != STATE_MOVE) {
                return;
            }
            PageContent pageInfo = view.currPage.getPageInfo();

            if (pageInfo == null) {
                return;
            }

            boolean is_first_page_of_chapter = view.is_first_page(pageInfo);
            boolean is_last_page_of_chapter = view.is_last_page(pageInfo);

            // 如果x轴坐标小于0（上一页）
            if (msg.what == WHAT_LOAD_AUTO) {
                if ((view.prePageLeft> -view.mWidth) && view.speed <= 0) {
                    if((view.curX - view.startX) > view.SCREEN_WIDTH / 5
                            && !is_first_page_of_chapter){
                        view.moveRight(PRE);
                        // When the previous page reaches 0 on this tick, the page load is queued
                        // once.
                        if(view.prePageLeft==0){
                            Logger.e("PAGE_INFO_ERROR", "handleMessage(WHAT_LOAD_AUTO),A001");
                            view.sendAddPageEmptyMessage(PageOrigin.PRE);
                        }else{
                            Logger.e("PAGE_INFO_ERROR", "handleMessage(WHAT_LOAD_AUTO),A002");
                        }
                    } else {
                        Logger.e("PAGE_INFO_ERROR", "handleMessage(WHAT_LOAD_AUTO),A003");
                        view.moveLeft(PRE);
                    }

                } else if ((view.currPageLeft < 0) && view.speed >= 0) {
                    if ((view.curX + view.SCREEN_WIDTH / 5) < view.startX
                            && !is_last_page_of_chapter) {
                        view.moveLeft(CURR);
                        if(view.currPageLeft== -view.mWidth){
                            Logger.e("PAGE_INFO_ERROR", "handleMessage(WHAT_LOAD_AUTO),B001");
                            view.sendAddPageEmptyMessage(PageOrigin.NEXT);
                        }else{
                            Logger.e("PAGE_INFO_ERROR", "handleMessage(WHAT_LOAD_AUTO),B002");
                        }
                    } else {
                        Logger.e("PAGE_INFO_ERROR", "handleMessage(WHAT_LOAD_AUTO),B003");
                        view.moveRight(CURR);

                    }
                }
                else if ((view.speed < 0) && !is_last_page_of_chapter) {

                    view.moveLeft(CURR);
                    if(view.currPageLeft== -view.mWidth){
                        Logger.e("PAGE_INFO_ERROR", "handleMessage(WHAT_LOAD_AUTO),C002");
                        view.sendAddPageEmptyMessage(PageOrigin.NEXT);
                    }else{
                        Logger.e("PAGE_INFO_ERROR", "handleMessage(WHAT_LOAD_AUTO),C003");
                    }

                }
                else if ((view.speed > 0) && !is_last_page_of_chapter) {

                    view.moveRight(PRE);
                    if(view.prePageLeft==0){
                        if(!is_first_page_of_chapter){
                            Logger.e("PAGE_INFO_ERROR", "handleMessage(WHAT_LOAD_AUTO),D001");
                            view.sendAddPageEmptyMessage(PageOrigin.PRE);
                        }else{
                            Logger.e("PAGE_INFO_ERROR", "handleMessage(WHAT_LOAD_AUTO),D002");
                        }
                    }else{
                        Logger.e("PAGE_INFO_ERROR", "handleMessage(WHAT_LOAD_AUTO),D003");
                    }

                }else{
                    Logger.e("PAGE_INFO_ERROR", "handleMessage(WHAT_LOAD_AUTO),E000");
                }

            } else if (msg.what == WHAT_LOAD_NEXT) {
                Logger.e("PAGE_INFO_ERROR", "handleMessage(WHAT_LOAD_NEXT)");
                if (!is_last_page_of_chapter) {
                    view.moveLeft(CURR);
                    if(view.currPageLeft== -view.mWidth){
                        view.sendAddPageEmptyMessage(PageOrigin.NEXT);
                    }
                } else {
                    view.gotoActivity();
                }
            } else if (msg.what == WHAT_LOAD_PRE) {
                Logger.e("PAGE_INFO_ERROR", "handleMessage(WHAT_LOAD_PRE)");
                if (!is_first_page_of_chapter) {
                    view.moveRight(PRE);
                    if(view.prePageLeft==0){
                        view.sendAddPageEmptyMessage(PageOrigin.PRE);
                    }
                } else {
                    ToastUtil.show(view.getContext(), "当前已经是第一页!");
                }
            }
            // right at 0 or at the width means the page is fully turned or fully back in place, so
            // the timer and the direction locks are released.
            if(view.right==0||view.right==view.mWidth){
                view.releaseMoving();
                view.quitMove();
                view.state=STATE_STOP;
            }

            // onLayout places the three views from the offset fields, so a relayout makes this
            // step visible.
            if(view.getCurrentAnimationType()==AnimationType.OVERLAP_LEFT_RIGHT
                    ||view.getCurrentAnimationType()==AnimationType.SLIDE_LEFT_RIGHT){
                view.requestLayout();
            }

        }
    }

    /**
     * 手势左右滑动标志
     */
    private boolean mSliding;

    /**
     * 是否来自于滑动
     */
    private final AtomicBoolean ab_sliding=new AtomicBoolean(false);

    /**
     * 速度
     */
    private VelocityTracker mVelocityTracker;

    /**
     * 移动计时器
     */
    private Timer myTimer;

    /**
     * 控件宽
     */
    private int mWidth;

    /**
     * 控件高
     */
    private int mHeight;

    /**
     * 最小滑动间距
     */
    private int mSlop;

    /**
     * 当前状态
     */
    private int state = STATE_STOP;

    private boolean inited = false;

    /**
     * isPreMoving and isCurrMoving lock a drag to one page: the first MOVE that moves a page
     * clears the other flag, so a reversal mid-drag keeps moving the same page. releaseMoving sets
     * both back to true.
     */
    private boolean isPreMoving = true;

    private boolean isCurrMoving = true;


    /**
     * The handler's catch blocks and the load methods call exceptionHandler, so this is needed
     * before any page is turned.
     */
    public void setUserActionListener(ReaderCallback userActionListener,ErrorHandler exceptionHandler){
        this.userActionListener=userActionListener;
        this.exceptionHandler=exceptionHandler;
        if(d3View!=null){
            d3View.setmUserActionListener(userActionListener,exceptionHandler);
        }
    }

    /**
     * Fills the static debug label maps and clears isLoadingForSimple, so a view rebuilt by
     * changeToNewBook does not stay blocked by a load that was in progress.
     */
    private void initMaps(){
        logMap.clear();
        whatMap.clear();
        stateMap.clear();
        // 执行动作描述
        logMap.put(MotionEvent.ACTION_DOWN, "ACTION_DOWN");
        logMap.put(MotionEvent.ACTION_MOVE, "ACTION_MOVE");
        logMap.put(MotionEvent.ACTION_UP, "ACTION_UP");
        logMap.put(MotionEvent.ACTION_CANCEL, "ACTION_CANCEL");

        whatMap.put(WHAT_ADD_NEXT,"添加下一章");
        whatMap.put(WHAT_ADD_PRE,"添加上一章");
        whatMap.put(WHAT_LOAD_AUTO,"自动加载");
        whatMap.put(WHAT_LOAD_NEXT,"加载下一章");
        whatMap.put(WHAT_LOAD_PRE,"加载上一章");

        stateMap.put(STATE_MOVE,"滑动中");
        stateMap.put(STATE_STOP,"已停止");
        isLoadingForSimple=false;

        if(dipUnit==0){
            dipUnit= DensityUtil.dip2px(SupperApplication.getInstance(),1);
        }
    }

    // 事件动作描述
    private static SparseArray<String> logMap=new SparseArray<String>();

    // 已经执行
    private static SparseArray<String> whatMap=new SparseArray<String>();

    // 阅读器状态
    private static SparseArray<String> stateMap=new SparseArray<String>();

    /**
     * Returns the readable name of a touch action, or its number when the action has no entry.
     */
    private static String getActionInfo(int action){
        String action_msg=logMap.get(action);
        if(null==action_msg){
            action_msg=""+action;
        }
        return action_msg;
    }


    /**
     * Calls RelativeLayout's own touch handling, bypassing this override; that base handling
     * detects long presses and fires onLongClick.
     */
    private boolean superInvoke(MotionEvent ev){
        return super.onTouchEvent(ev);
    }

    /**
     * 获取计时器
     *
     * @return
     */
    private Timer getMyTimer() {
        if (myTimer == null) {
            myTimer = new Timer();
        }
        return myTimer;
    }

	/**
	 * Position of the current gesture's DOWN in view coordinates, set by both
	 * onInterceptTouchEvent and onTouchEvent; the long-press and tap hit tests use it.
	 */
	private float startX;

	private float startY;

	/**
	 * Position of the previous MOVE; the drag step and the slop test are measured from it, not
	 * from startX.
	 */
	private float lastX;

	/**
	 * Latest touch position; on release it is compared with startX and startY to tell a tap from a
	 * drag.
	 */
	private float curX;

	private float curY;

    private TouchListener myTouchListener = null;

    /**
     * scrollStartX/Y and scrollEndX/Y hold the selection's edges in page coordinates; the
     * handle-crossing checks compare against the Y values.
     */
    private float scrollStartX;

    private float scrollStartY;

    private float scrollEndX;

    private float scrollEndY;

	// 位移
	private float moveLenght;

    /**
     * Velocities under 20 px per 500 ms count as no fling, so small jitter at release does not
     * pick a direction.
     */
    private static final float speed_shake=20;

    /**
     * Right edge of the page that is moving, equal to the width plus that page's left offset: 0
     * when it is fully off to the left, the width when it is fully in place. It ends the animation
     * and places the overlap shadow.
     */
    private float right;

	/**
	 * Tap tolerance: a release within 20 px of the DOWN on both axes counts as a click.
	 */
	private static final int INVALID_SIZE=20;

	/**
	 * Adds each page view at index 0, so the final child order is nextPage, currPage, prePage, and
	 * prePage draws on top of the others.
	 */
	private void init(Context context) {
        initScreenWH(context);
        setClipChildren(false);
        setClipToPadding(false);
        initMaps();
		prePage=new ReaderView(context);
        addView(prePage,0,
                new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        currPage=new ReaderView(context);
        addView(currPage,0,
                new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        nextPage=new ReaderView(context);
        addView(nextPage,0,
                new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        setOnLongClickListener(this);

        // System touch slop, used by canMove to decide when a drag becomes a slide.
        mSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        Logger.e(TAG,"init(),getCurrentAnimationType()="+getCurrentAnimationType());
	}

	private void initScreenWH(Context context){
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        SCREEN_WIDTH = display.getWidth();
        SCREEN_HEIGHT = display.getHeight();
    }

	/**
	 * Clears any selection and its popup; onTouchEvent calls it on each DOWN and the popup actions
	 * call it after they run.
	 */
	public void resetSelectView() {
        closePopupWindow();
		isTextSelecting = false;
        tmpSelectPosition=null;
		selView.reDraw(null);
		resetSelectIcon();
	}

    public SimpleReaderView(Context context) {
        super(context);
        init(context);
    }

	public SimpleReaderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public SimpleReaderView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

    /**
     * Falls back from the current view to the next and then the previous when a view has no page,
     * so a page is still found during a load.
     */
    private PageContent getCurrentPageInfo(){
        PageContent pageInfo = null;
        if(is3D()){
            pageInfo=d3View.getCurPageInfo();
        }else{
            pageInfo = currPage.getPageInfo();
            if(pageInfo==null){
                pageInfo=nextPage.getPageInfo();
            }
            if(pageInfo==null){
                pageInfo=prePage.getPageInfo();
            }
        }
        return pageInfo;
    }


    /**
     * Uses the same fallback order as getCurrentPageInfo.
     */
    public ReaderView getCurrentReaderView(){
        if(currPage.getPageInfo()!=null){
            return currPage;
        }else if(nextPage.getPageInfo()!=null){
            return nextPage;
        }else{
            return prePage;
        }
    }

    /**
	 * 设置阅读帮助类
	 *
     * @param helper
	 */
	public void setHelper(PageBuilder helper) {
        if (helper == null) {
            return;
        }
        Logger.e(TAG,"setHelper()");
        resetSelfCurPpr();
        this.helper = helper;
        if(this.d3View!=null){
            this.d3View.setmBaseReaderHelper(this.helper,selView);
        }
        changeViewVisibily(this.helper.getSettings().getSimpleFlipEffect());
        getCurrentAnimationType();

	}

    public PageBuilder getHelper() {
        return helper;
    }

    /**
     * 获取当前动画效果
     * @return
     */
    public AnimationType getCurrentAnimationType(){
        AnimationType type=AnimationType.SLIDE_LEFT_RIGHT;
        if(helper==null){
            return type;
        }
        ReaderStyle style=helper.getSettings();
        if(style==null){
            return type;
        }
        if(style.getSimpleFlipEffect()==2){
            type=AnimationType.D3;
        }else if(style.getSimpleFlipEffect()==4){
            type=AnimationType.SLIDE_LEFT_RIGHT;
        }else if(style.getSimpleFlipEffect()==3){
            type=AnimationType.OVERLAP_LEFT_RIGHT;
        }else if(style.getSimpleFlipEffect()==6){
            type=AnimationType.SLIDE_LEFT_RIGHT;
        }else if(style.getSimpleFlipEffect()==5){
            type=AnimationType.SLIDE_LEFT_RIGHT;
        }else if(style.getSimpleFlipEffect()==10){
            type=AnimationType.NONE;
        }
        return type;
    }

    /**
     * Resets the helper, releases the three page views, closes the menu and stops the timer.
     */
    public void destory(){
        Logger.e(TAG,"destory()");
        if(helper!=null){
            helper.reset();
        }
        prePage.destory();
        currPage.destory();
        nextPage.destory();
        if(d3View!=null){
            d3View.destory();
        }
        closePopupWindow();
        quitMove();
        myTouchListener = null;
    }

    /**
     * do final action when change to new book
     */
    public void changeToNewBook(){
        Logger.e(TAG,"changeToNewBook()");
        if(helper!=null){
            helper.reset();
        }
        prePage.destory();
        currPage.destory();
        nextPage.destory();
        if(d3View!=null){
            d3View.destory();
        }
        closePopupWindow();
        this.removeAllViews();
        init(getContext());
        if(userActionListener!=null
                &&exceptionHandler!=null
                &&d3View!=null){
            d3View.setmUserActionListener(userActionListener, exceptionHandler);
        }
    }

    /**
     * Last handle bounds, kept so that onResume and posted runnables can apply them again.
     */
    private int leftStart;

    private int topStart;

    private int rightStart;

    private int bottomStart;

    private int leftEnd;

    private int topEnd;

    private int rightEnd;

    private int bottomEnd;

    /**
	 * 初始化选择View
	 *
     * @param SelectionView
     */
	public void setSelectView(ImageView ivSelStart, ImageView ivSelEnd,
			SelectionView SelectionView) {
        Logger.e(TAG,"setSelectView()");
		this.ivSelStart = ivSelStart;
		this.ivSelEnd = ivSelEnd;
		this.selView = SelectionView;
		resetSelectIcon();
		this.ivSelStart.setOnTouchListener(this);
		this.ivSelEnd.setOnTouchListener(this);
	}

    /**
     * A popup that carries the BookNote its buttons act on; PopupClickListener reads it back with
     * getNote.
     */
    private static class SelectionPopupWindow extends PopupWindow {

        private BookNote note=null;

        public SelectionPopupWindow(View contentView, int width, int height) {
            super(contentView, width, height);
        }

        public BookNote getNote() {
            return note;
        }

        public void setNote(BookNote note) {
            this.note = note;
        }
    }

	/**
	 * 重置图标
	 */
	private void resetSelectIcon() {
		ivSelStart.setVisibility(View.INVISIBLE);
		ivSelEnd.setVisibility(View.INVISIBLE);

		ivSelStart.setTag("start");
		ivSelEnd.setTag("end");

		ivSelStart.setBackgroundResource(R.drawable.ic_sel_start);
		ivSelEnd.setBackgroundResource(R.drawable.ic_sel_end);
	}

	/**
	 * Touch listener for the two handles. DOWN records the raw point; MOVE recomputes the
	 * selection once the finger has moved charWidth sideways or one line height vertically from
	 * that point; UP reports the selection and shows the menu. Any open menu closes first so it
	 * does not stay up during a drag.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
        Logger.e(TAG,"onTouch()");
        // Events from the selection view are consumed without action.
        if(selView==v){
            return true;
        }
        closePopupWindow();
		final int action = event.getAction();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			myStartX = event.getRawX();
			myStartY = event.getRawY();
			break;
		case MotionEvent.ACTION_UP:
			myStartX = 0;
			myStartY = 0;
			callOnTextSelectListener();
			break;
		case MotionEvent.ACTION_MOVE:
			// The tag tells which edge is being dragged; after a swap the tags follow the images.
			boolean isStart = v.getTag().toString().equals("start");
			final float x2 = event.getRawX();
			final float y2 = event.getRawY();

			// Example: with charWidth 40, a horizontal move of 40 px or more from the DOWN point
			// triggers a recompute.
			boolean movedPastThreshold = (Math.abs(x2 - myStartX) >=charWidth) || (Math.abs(y2 - myStartY) >= getCurrentPageInfo().getZoom());
			if (movedPastThreshold) {
				updatePageInfoPositionRecordByXY(x2, y2, isStart?SelectEdge.start:SelectEdge.end,
                        (ImageView) v);
			}
			break;
		// Other actions go to RelativeLayout's onTouchEvent for this view, not for the handle.
		default:
			return super.onTouchEvent(event);
		}
		return true;
	}

    /**
     * Shows the menu for a new selection: full screen width and 53 dp high. It is placed below the
     * end handle when there is more room below that handle than above the start handle, otherwise
     * above the start handle, and centred vertically if either spot would leave the screen.
     * Example: on a 1920 px screen, end bottom 800 and start top 700 give 1120 > 700, so it sits
     * at 800 with the up arrow shown.
     */
    private void showPopupWindowByAdd(final BookNote note) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View menuView = inflater.inflate(ReaderStyle.isNightMode() ? R.layout.popup_book_reading_action_night : R.layout.popup_book_reading_action,
                null);

        menuView.findViewById(R.id.popup_book_reading_action_copy).setOnClickListener(onTextSelectClickListener);
        menuView.findViewById(R.id.popup_book_reading_action_notes).setOnClickListener(onTextSelectClickListener);
        menuView.findViewById(R.id.popup_book_reading_action_share).setOnClickListener(onTextSelectClickListener);
        menuView.findViewById(R.id.popup_book_reading_action_dict).setOnClickListener(onTextSelectClickListener);

        View upArrow = menuView.findViewById(R.id.popup_book_reading_action_arrow_up);
        View downArrow = menuView.findViewById(R.id.popup_book_reading_action_arrow_down);

        View viewHigh = menuView.findViewById(R.id.popup_book_reading_action_high);
        viewHigh.setOnClickListener(onTextSelectClickListener);
        viewHigh.setVisibility(View.VISIBLE);

        int ReadingActionHeight = DensityUtil.dip2px(getContext(), 53);

        closePopupWindow();

// 显示菜单
        mPopupWindow = new SelectionPopupWindow(menuView, SupperApplication.getScreenWidth(),
                ReadingActionHeight);
        mPopupWindow.setBackgroundDrawable(new BitmapDrawable(getResources(), (Bitmap) null));
        mPopupWindow.setOutsideTouchable(false);
        // Not focusable, so the reading view keeps receiving input while this menu is shown.
        mPopupWindow.setFocusable(false);

        int[] ivStartLoc = new int[2];
        ivSelStart.getLocationInWindow(ivStartLoc);

        int[] ivEndLoc = new int[2];
        ivSelEnd.getLocationInWindow(ivEndLoc);

        int ivStartTop = ivStartLoc[1];
        int ivEndButtom = ivEndLoc[1] + ivSelEnd.getHeight();

        // 显示在选择段落下边
        int popY;
        if (SCREEN_HEIGHT - ivEndButtom > ivStartTop) {
            popY = ivEndButtom;
        } else {
            popY = ivStartTop - ReadingActionHeight;
        }

        // A position off either edge of the screen falls back to the vertical centre.
        if (popY < 0 || popY > SCREEN_HEIGHT - ReadingActionHeight) {
            popY = (SCREEN_HEIGHT - ReadingActionHeight) / 2;
        }

        if (popY >= ivEndButtom) {
            upArrow.setVisibility(View.VISIBLE);
        } else {
            downArrow.setVisibility(View.VISIBLE);
        }

        mPopupWindow.showAtLocation(menuView, Gravity.TOP, 0, popY);
        mPopupWindow.setNote(note);
    }

    /**
     * Shows the menu for an existing note, with a delete button tagged with that note. The
     * vertical extent comes from the note's regions on this page instead of from the handles, and
     * the menu is anchored at the left edge.
     */
    private void showPopupWindowByEdit(final BookNote note, PageContent curPageInfo) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View menuView = inflater.inflate(ReaderStyle.isNightMode() ? R.layout.popup_book_reading_action_night : R.layout.popup_book_reading_action,
                null);
        menuView.findViewById(R.id.popup_book_reading_action_copy).setOnClickListener(onTextSelectClickListener);
        menuView.findViewById(R.id.popup_book_reading_action_notes).setOnClickListener(onTextSelectClickListener);
        menuView.findViewById(R.id.popup_book_reading_action_share).setOnClickListener(onTextSelectClickListener);
        menuView.findViewById(R.id.popup_book_reading_action_dict).setOnClickListener(onTextSelectClickListener);

        View upArrow = menuView.findViewById(R.id.popup_book_reading_action_arrow_up);
        View downArrow = menuView.findViewById(R.id.popup_book_reading_action_arrow_down);

        View deleteView = menuView.findViewById(R.id.popup_book_reading_action_delete);
        deleteView.setTag(note);
        deleteView.setOnClickListener(onTextSelectClickListener);
        deleteView.setVisibility(View.VISIBLE);

        int ReadingActionHeight = DensityUtil.dip2px(getContext(), 53);

        closePopupWindow();

// 显示菜单
        mPopupWindow = new SelectionPopupWindow(menuView, SupperApplication.getScreenWidth(),
                ReadingActionHeight);
        mPopupWindow.setBackgroundDrawable(new BitmapDrawable(getResources(), (Bitmap) null));
        mPopupWindow.setOutsideTouchable(false);
        mPopupWindow.setFocusable(true);

        float leftX = 0;

        List<NoteRegion> regions=curPageInfo.getNotesByRid(note.getRid());

        // Takes the top of the note's first region and the bottom of its last; getNotesByRid must
        // return at least one region.
        float ivStartTop = regions.get(0).getStartY();
        float ivEndButtom = regions.get(regions.size() - 1).getEndY();

        // 显示在选择段落下边
        float popY;
        if (SCREEN_HEIGHT - ivEndButtom > ivStartTop) {
            popY = ivEndButtom;
        } else {
            popY = ivStartTop - ReadingActionHeight;
        }

        if (popY < 0 || popY > SCREEN_HEIGHT - ReadingActionHeight) {
            popY = (SCREEN_HEIGHT - ReadingActionHeight) / 2;
        }

        if (popY >= ivEndButtom) {
            upArrow.setVisibility(View.VISIBLE);
        } else {
            downArrow.setVisibility(View.VISIBLE);
        }

        mPopupWindow.showAtLocation(menuView, Gravity.TOP, (int) leftX, (int) popY);
        mPopupWindow.setNote(note);
    }

    /**
     * Shows a bubble with the note's remarks. It is half the screen wide and its height is
     * estimated by wrapping the remarks text, capped at a third of the screen height. It is placed
     * below or above the note's last region, and its arrow is shifted to point at the touched
     * region.
     */
    private void showPopupWindowByNoteTips(final BookNote note, PageContent curPageInfo, NoteRegion curNoteRegion) {

        LayoutInflater inflater = LayoutInflater.from(getContext());
        View menuView = inflater.inflate(R.layout.popup_book_note_tips,
                null);


        boolean isNightMode = "night".equals(ThemeManager.getInstance().getThemeName());

        if(isNightMode){
            View bg = menuView.findViewById(R.id.popup_book_note_tips_shadows);
            bg.setVisibility(View.VISIBLE);
        }

        TextView btnMenu = (TextView) menuView.findViewById(R.id.popup_book_note_tips_remarks);

        btnMenu.setText(note.getRemarksText());
        btnMenu.setOnClickListener(onTextSelectClickListener);
        btnMenu.setTag(note);

        ImageView upArrow = (ImageView) menuView.findViewById(R.id.popup_book_note_tips_arrow_up);
        ImageView downArrow = (ImageView) menuView.findViewById(R.id.popup_book_note_tips_arrow_down);

        // padding
        int max = SupperApplication.getScreenHeight() / 3;
        // p10 holds 20 dp in pixels, the padding allowed for on each axis.
        int p10 = DensityUtil.dip2px(SupperApplication.getInstance(), 20);

        TextPaint textPaint = btnMenu.getPaint();
        String s = note.getRemarksText();

        int pos = 0;
        int len = s.length();

        ReaderStyle settings = helper.getSettings();

        int width = SupperApplication.getScreenWidth() / 2;
        int w = width - p10;

        Paint.FontMetrics metrics = ReaderPaintUtil.resolveFontMetrics(textPaint);
        float maxAscent = ReaderPaintUtil.getAbsAscent(metrics);

        float lineHeight = ReaderPaintUtil.getScaledFontHeight(metrics, 1f);

        float mTextOffsetY = maxAscent;

        // Counts wrapped lines by repeated breakText calls. It stops if no character fits, since
        // pos would then never advance. Example: 5 lines of 30 px with an ascent of 25 give 25 +
        // 150 = 175 px before padding.
        while (pos != len) {
            int measuredLength = textPaint.breakText(s, pos, len, true, w, null);
            if (measuredLength == 0) {
                break;
            }
            pos += measuredLength;
            mTextOffsetY += lineHeight;
        }

        // Adds 20 dp of padding and 16 dp for the arrow area. Example at 3 px per dp: 175 + 60 +
        // 48 = 283 px, under a 640 px cap on a 1920 px screen.
        float height = mTextOffsetY > max ? max : mTextOffsetY;

        height += p10;

        height += dipUnit * 16;

        closePopupWindow();
// 显示菜单
        mPopupWindow = new SelectionPopupWindow(menuView, width, Math.round(height));
        mPopupWindow.setBackgroundDrawable(new BitmapDrawable(getResources(), (Bitmap) null));

        mPopupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setFocusable(true);
        mPopupWindow.update();

        List<NoteRegion> regions=curPageInfo.getNotesByRid(note.getRid());

        float ivStartTop = regions.get(regions.size() - 1).getStartY();
        float ivEndButtom = regions.get(regions.size() - 1).getEndY();

        // 显示在选择段落下边
        float popY;
        // Goes below the last region when the whole bubble fits there, otherwise above it; a
        // position off screen falls back to the vertical centre.
        if (SCREEN_HEIGHT - ivEndButtom > height) {
            popY = ivEndButtom;
        } else {
            popY = ivStartTop - height;
        }

        if (popY < 0 || popY > SCREEN_HEIGHT - height) {
            popY = (SCREEN_HEIGHT - height) / 2f;
        }

        // Starts at the last region's x, pulled left when it would pass the right reading padding.
        int startX=(int) regions.get(regions.size()-1).getStartX();

        if(startX+width>SupperApplication.getScreenWidth()-settings.getPaddingRight()){
            startX=SupperApplication.getScreenWidth()-settings.getPaddingRight()-width;
        }


        int empty_size=dipUnit*15;

        int offset_x;

        int target_x=(int)curNoteRegion.getStartX();

        View arr=null;

        // 箭头位于弹框右边
        if(target_x>startX){
            offset_x=target_x-startX;
            int tmp=(target_x+empty_size)-(SupperApplication.getScreenWidth()-p10);
            if(tmp>0){
                offset_x=offset_x-tmp;
            }
            arr=popY >= ivEndButtom?upArrow:downArrow;
            BackgroundTask.getTaskHandler().postDelayed(new ViewOffsetRunnable(arr,
                    offset_x),500);
        }else{
            // Otherwise the arrow sits 10 dp in and the bubble shifts 10 dp left, so the arrow
            // lines up with the bubble's original left edge.
            offset_x=dipUnit*10;
            arr=popY >= ivEndButtom?upArrow:downArrow;
            BackgroundTask.getTaskHandler().postDelayed(new ViewOffsetRunnable(arr,
                    offset_x),500);
            startX=startX-(dipUnit*10);
        }
        mPopupWindow.showAtLocation(menuView, Gravity.TOP | Gravity.LEFT, startX, (int) popY);
        mPopupWindow.setNote(note);
    }

    /**
     * view偏移类
     */
    private static class ViewOffsetRunnable implements Runnable{

        private WeakReference<View> viewRef= null;

        int offsetX=0;

        public ViewOffsetRunnable(View viewRef, int offsetX) {
            this.viewRef=new WeakReference<View>(viewRef);
            this.offsetX = offsetX;
        }
        @Override
        public void run() {
            View arr=viewRef.get();
            if(arr==null){
                return;
            }
            arr.layout(offsetX, arr.getTop(),offsetX+arr.getWidth(),arr.getTop()+arr.getHeight());
            arr.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 关闭弹出层
     */
    private void closePopupWindow() {
        if (mPopupWindow != null) {
            if (mPopupWindow.isShowing()) {
                try {
                    mPopupWindow.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        mPopupWindow = null;
    }

    /**
     * 选择监听
     */
    private class PopupClickListener implements OnClickListener {

        @Override
        public void onClick(View popupWin) {
            if (null == mPopupWindow) {
                return;
            }

            // The remarks bubble is handled first because its note travels on the clicked view's
            // tag; it returns before resetSelectView.
            if(popupWin.getId()==R.id.popup_book_note_tips_remarks){
                BookNote note = (BookNote) popupWin.getTag();
                String remarks=note.getRemarksText();
                closePopupWindow();
                onTextSelectedListener.onBookResult(remarks,note);
                return;
            }

            // 内容
            String selectcontent = mPopupWindow.getNote().getSelectText();

            Logger.i(TAG, "SelectTextContent=" + selectcontent);

            if (popupWin.getId() == R.id.popup_book_reading_action_copy) {
                // 添加到剪贴板
                ClipboardHelper.copy(selectcontent.replace("##p#", "\n"), popupWin.getContext());

                if(onTextSelectedListener!=null){
                    onTextSelectedListener.onError2(selectcontent);
                }

            } else if (popupWin.getId() == R.id.popup_book_reading_action_high) {
                if(onTextSelectedListener!=null){
                    BookNote note=mPopupWindow.getNote().clone();
                    // Highlight reports a clone of the menu's note with action type 2; the notes
                    // button below uses action type 1.
                    note.setActionType(2);
                    onTextSelectedListener.onBookError(selectcontent,note);
                }
            } else if (popupWin.getId() == R.id.popup_book_reading_action_notes) {
                if(onTextSelectedListener!=null){
                    BookNote note=mPopupWindow.getNote().clone();
                    note.setActionType(1);
                    onTextSelectedListener.onBookResult(selectcontent,note);
                }
            } else if (popupWin.getId() == R.id.popup_book_reading_action_share) {
                if(onTextSelectedListener!=null){
                    onTextSelectedListener.onCancel2(selectcontent);
                }
            } else if(popupWin.getId() == R.id.popup_book_reading_action_delete){
                BookNote note = (BookNote) popupWin.getTag();
                if (note == null) {
                    return;
                }

                // Removes the note through the static PageBuilder call using its rid, then
                // notifies the callback.
                PageBuilder.removeNote(note.getRid());

                if(onTextSelectedListener!=null){
                    onTextSelectedListener.onResult(note);
                }
            } else if (popupWin.getId() == R.id.popup_book_reading_action_dict) {
                if(onTextSelectedListener!=null){
                    onTextSelectedListener.onSkip(selectcontent);
                }
            }
            // Every path that reaches here ends by clearing the selection and closing the menu.
            resetSelectView();
        }
    }

    public enum SelectEdge{
        start,end
    }

    public void setOnTextSelectedListener(ChapterCallback onTextSelectedListener) {
        this.onTextSelectedListener = onTextSelectedListener;
    }

    /**
     * Builds the selected text from tmpSelectPosition and shows the add-note menu for it. Segments
     * with different showable indices are joined with the ##p# paragraph marker. The page-local
     * offsets are converted to showable offsets by adding each edge segment's own start within its
     * showable. Example: a selection starting 5 characters into a segment that begins at offset 30
     * of showable 7 is stored as showable 7, offset 35.
     */
    private void callOnTextSelectListener() {
        if(tmpSelectPosition==null){
            return;
        }
        Logger.e(TAG,"callOnTextSelectListener()");
        PageContent curPageInfo=getCurrentPageInfo();
        ArrayList<Showable> content = curPageInfo.getSegments();
        if (content == null || content.size() == 0) {
            return;
        }


        // 取得选择内容
        StringBuffer selectedStr = new StringBuffer();

        int startParagraphIndex = -1;

        for (int i = tmpSelectPosition.getStartShowableIndex(); i <= tmpSelectPosition.getEndShowableIndex(); i++) {

            Showable segment = content.get(i);

            String selectedContent = segment.getContent();

            // A selection whose start segment is after its end segment yields no text.
            if (tmpSelectPosition.getStartShowableIndex() > tmpSelectPosition.getEndShowableIndex()) {
                break;
            } else if (tmpSelectPosition.getStartShowableIndex() == tmpSelectPosition.getEndShowableIndex()) {

                // 开始和结束相等
                if (startParagraphIndex == -1) {
                    startParagraphIndex = segment.getShowableIndex();
                }
                // 段落已结束
                if (startParagraphIndex != segment.getShowableIndex()) {
                    selectedStr.append("##p#");
                    startParagraphIndex = segment.getShowableIndex();
                }

                // subStrForSelf returns an empty string for an out-of-range pair, so a bad offset
                // yields no text rather than an exception.
                String strTmp = subStrForSelf(selectedContent,
                        tmpSelectPosition.getStartIndexOfShowable(), tmpSelectPosition.getEndIndexOfShowable());
                if (!TextUtils.isEmpty(strTmp)) {
                    selectedStr.append(strTmp);
                }
                break;
            } else {

                // 开始和结束不想等
                if (startParagraphIndex == -1) {
                    startParagraphIndex = segment.getShowableIndex();
                }
                // 段落已结束
                if (startParagraphIndex != segment.getShowableIndex()) {
                    selectedStr.append("##p#");
                    startParagraphIndex = segment.getShowableIndex();
                }

                if (i == tmpSelectPosition.getStartShowableIndex()) {

                    int temp = tmpSelectPosition.getStartIndexOfShowable();
                    // The first segment contributes from the start offset to its end; an offset at
                    // or past the end contributes nothing.
                    if (temp < selectedContent.length()) {
                        selectedStr.append(selectedContent.substring(temp));
                    }
                } else if (i == tmpSelectPosition.getEndShowableIndex()) {

                    int temp = tmpSelectPosition.getEndIndexOfShowable();
                    // The last segment contributes up to the end offset, clamped to its length.
                    if (temp > selectedContent.length()) {
                        temp = selectedContent.length();
                    }

                    selectedStr.append(selectedContent.substring(0, temp));

                } else {
                    selectedStr.append(selectedContent);
                }
            }
        }

        Logger.i(TAG, "(2-1)selectedStr=" + selectedStr);

        // An empty selection shows no menu.
        if (onTextSelectedListener != null
                && selectedStr.length() > 0) {
            BookNote pprTmp=getCurPageInfo().getSelection();
            Showable si_a = curPageInfo.getSegments().get(tmpSelectPosition.getStartShowableIndex());
            Showable si_b = curPageInfo.getSegments().get(tmpSelectPosition.getEndShowableIndex());

            // Uses the progress book id, or the book's own id when the progress has none.
            String bookId=helper.getProgress().getBookId();

            pprTmp.setBookId(bookId==null?helper.getBook().getBookID():bookId);
            pprTmp.setStartShowableIndex(si_a.getShowableIndex());
            pprTmp.setEndShowableIndex(si_b.getShowableIndex());
            pprTmp.setStartIndexOfShowable(si_a.getStartIndexOfShowable()+tmpSelectPosition.getStartIndexOfShowable());
            pprTmp.setEndIndexOfShowable(si_b.getStartIndexOfShowable()+tmpSelectPosition.getEndIndexOfShowable());
            pprTmp.setChapterIndex(si_a.getChapterIndex());
            pprTmp.setChapterTitle(helper.getChapterTitle(si_a.getChapterIndex()));
            pprTmp.setOriginalText(selectedStr.toString());
            pprTmp.setCreateTime(System.currentTimeMillis());
            pprTmp.setSelectText(selectedStr.toString());

            showPopupWindowByAdd(pprTmp);
        }

    }

    /**
     * Returns the D3 view's displayed page only when is3D is true; otherwise null.
     */
    public PageContent getDisplayPageInfo(){
        if(is3D()){
            return d3View.getDisplayPageInfo();
        }
        return null;
    }


    /**
     * Prefers the read record of the page on screen and falls back to the helper's progress.
     * Errors while reading the page are printed and also lead to the fallback.
     */
    public final ReadRecord getCurrentReaderRecord() {
        if (helper == null) {
            return null;
        }
        ReadRecord note = null;
        try {
            PageContent pageInfo = getCurrentPageInfo();
            if (pageInfo != null) {
                note = pageInfo.getReadRecord();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (note == null) {
            note = helper.getProgress();
        }

        return note;
    }

    /**
     * Lists the callers of this method, one per line as Class.method()->line, skipping frame 0,
     * which is this method.
     */
    public static String getMethodInvokeStack() {
        StringBuffer sb = new StringBuffer();
        StackTraceElement[] stackTraceElements = new Throwable().getStackTrace();
        if (stackTraceElements != null && stackTraceElements.length > 1) {
            for (int i = 1; i < stackTraceElements.length; i++) {
                sb.append(stackTraceElements[i].getClassName());
                sb.append("." + stackTraceElements[i].getMethodName() + "()");
                sb.append("->" + stackTraceElements[i].getLineNumber() + "\n");
            }
        }

        return sb.toString();
    }

    /**
     * Only the first measure sets the start offsets: previous page one width to the left, current
     * and next at 0. Later measures keep the offsets of a turn in progress.
     */
    @Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		mWidth = getMeasuredWidth();
		mHeight = getMeasuredHeight();

        if (!inited) {
            prePageLeft = -mWidth;
            currPageLeft = 0;
            nextPageLeft = 0;
            inited = true;
        }

	}

    private int prePageLeft = 0;

    private int currPageLeft = 0;

    private int nextPageLeft = 0;

    /**
     * Nothing is laid out until a helper is set. Each page is placed at its left offset, then
     * invalidate redraws the shadow from dispatchDraw.
     */
    @Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {

        if(helper==null){
            return;
        }

        prePage.layout(prePageLeft, 0, prePageLeft + prePage.getMeasuredWidth(), prePage.getMeasuredHeight());
        currPage.layout(currPageLeft, 0, currPageLeft + currPage.getMeasuredWidth(), currPage.getMeasuredHeight());
        nextPage.layout(nextPageLeft, 0, nextPageLeft + nextPage.getMeasuredWidth(), nextPage.getMeasuredHeight());
        if(d3View!=null){
            d3View.layout(0,0,mWidth,mHeight);
        }
        invalidate();

	}

	// 以下为画笔渐变
	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
        if(getCurrentAnimationType()==AnimationType.OVERLAP_LEFT_RIGHT){
            if (right != 0&&right!=mWidth) {
                RectF rect = new RectF(right, 0, mWidth, mHeight);
                Paint paint = new Paint();
                paint.setAntiAlias(true);
                paint.setShader(new LinearGradient(right, 0, (right + 36), 0, 0x80BBBBBB, 0x00BBBBBB,
                        Shader.TileMode.CLAMP));
                paint.setStyle(Paint.Style.FILL);
                canvas.drawRect(rect, paint);
            }
        }
	}

	/**
	 * Moves a page one step left, or a whole width in NONE mode. CURR slides the current page off
	 * toward -width; in slide mode the next page follows at right. Example: width 1080,
	 * currPageLeft -300 becomes -330, right becomes 750 and nextPageLeft becomes 750.
	 */
	private void moveLeft(int what) {
        AnimationType type=getCurrentAnimationType();
        int plusOrSubL=type==AnimationType.NONE?mWidth:MOVE_SPEED;

		if (what == CURR) {
            currPageLeft-=plusOrSubL;
            if(currPageLeft<-mWidth){
                currPageLeft=-mWidth;
            }
            right=mWidth+currPageLeft;

            if(type==AnimationType.OVERLAP_LEFT_RIGHT){
                nextPageLeft=0;
            }else if(type==AnimationType.SLIDE_LEFT_RIGHT){
                nextPageLeft=(int)right;
                if(nextPageLeft<0){
                    nextPageLeft=0;
                }else if(nextPageLeft>mWidth){
                    nextPageLeft=mWidth;
                }
            }else if(type==AnimationType.NONE){
                nextPageLeft=0;
            }

		} else if (what == PRE) {
            // PRE moves the previous page back out to the left, which cancels a backward turn.
            prePageLeft-= plusOrSubL;
            if(prePageLeft< -mWidth){
                prePageLeft=-mWidth;
            }
            right=mWidth+prePageLeft;
            if(type==AnimationType.OVERLAP_LEFT_RIGHT){
                currPageLeft=0;
            }else if(type==AnimationType.SLIDE_LEFT_RIGHT){
                currPageLeft=(int)right;
                if(currPageLeft<0){
                    currPageLeft=0;
                }else if(currPageLeft>mWidth){
                    currPageLeft=mWidth;
                }
            }else if(type==AnimationType.NONE){
                currPageLeft=0;
            }
		}
	}

	/**
	 * Moves a page one step right. CURR brings the current page back toward 0, which cancels a
	 * forward turn. PRE slides the previous page in toward 0, with the current page following at
	 * right in slide mode. The left offsets are clamped to 0 and right is recomputed.
	 */
	private void moveRight(int what) {
        AnimationType type=getCurrentAnimationType();
        int plusOrSubL=type==AnimationType.NONE?mWidth:MOVE_SPEED;

		if (what == CURR) {
            currPageLeft+= plusOrSubL;
            if(currPageLeft>0){
                currPageLeft=0;
            }
            right=mWidth+currPageLeft;
            if(type==AnimationType.OVERLAP_LEFT_RIGHT){
                nextPageLeft=0;
            }else if(type==AnimationType.SLIDE_LEFT_RIGHT){
                nextPageLeft=(int)right;
                if(nextPageLeft<0){
                    nextPageLeft=0;
                }else if(nextPageLeft>mWidth){
                    nextPageLeft=mWidth;
                }
            }else if(type==AnimationType.NONE){
                nextPageLeft=0;
            }
		} else if (what == PRE) {
            prePageLeft+=plusOrSubL;
            if(prePageLeft>0){
                prePageLeft=0;
            }
            right=mWidth+prePageLeft;

            if(type==AnimationType.OVERLAP_LEFT_RIGHT){
                currPageLeft=0;
            }else if(type==AnimationType.SLIDE_LEFT_RIGHT){
                currPageLeft=(int)right;
                if(currPageLeft<0){
                    currPageLeft=0;
                }else if(currPageLeft>mWidth){
                    currPageLeft=mWidth;
                }
            }else if(type==AnimationType.NONE){
                currPageLeft=0;
            }
		}
	}

    /**
     * Recycles the page's bitmap; that page cannot be drawn again until it is reloaded.
     */
    private void recyclePageInfo(PageContent pageInfo){
        if(pageInfo!=null&&pageInfo.getImage()!=null){
            pageInfo.getImage().recycle();
        }
    }

    /**
     * Blocks re-entry into addNextPage and addPrePage. While it is set, onTouchEvent consumes
     * touches without acting on them.
     */
    private boolean isLoadingForSimple=false;

	/**
	 * Completes a backward turn. The helper fetches the page before the one being turned to; the
	 * result goes into the view that was showing the next page; the references rotate (pre becomes
	 * curr, curr becomes next, and the loaded view becomes pre); and the previous page is parked
	 * one width to the left. The callback's onPrePage runs in the finally block, after success or
	 * failure, but not after the early returns.
	 */
	private void addPrePage() throws Exception {

        if (is_first_page(currPage.getPageInfo())) {
            Logger.e("PAGE_INFO_ERROR","addPrePage(),当前已经是第一页");
            ToastUtil.show(getContext(), "当前已经是第一页。");
            return;
        }
        if(isLoadingForSimple){
            return;
        }
        Logger.e("PAGE_INFO_ERROR","addPrePage()");
        isLoadingForSimple=true;
        // nextPage moves to the end of the child list, the top of the drawing order, because it
        // becomes prePage after the rotation.
        this.removeView(nextPage);
        this.addView(nextPage,-1,
                new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        boolean is_first_page_of_chapter=currPage!=null
                &&currPage.getPageInfo()!=null
                &&currPage.getPageInfo().isLocked();
        try{
            // After a forward load, the helper position is first restored from the previous view's
            // page or, when that view is empty, from selfCurPpr.
            if(LAST_ORI==PageOrigin.NEXT){
                PageContent pi_pre=prePage.getPageInfo();
                if(pi_pre!=null){
                    helper.restorePosition(pi_pre.getSelection());
                }else{
                    if(selfCurPpr!=null){
                        helper.restorePosition(selfCurPpr);
                    }
                }
            }
            LAST_ORI=PageOrigin.PRE;
            PageContent pageInfo = helper.getPrePageInfo2();
            // The page turned back to has the one just left after it.
            ab_is_last.set(false);
            if(pageInfo==null){
                Logger.e("PAGE_INFO_ERROR","addPrePage(),helper.getPrePageInfo() is null");
                ab_is_first.set(true);
            }else{
                ab_is_first.set(false);
                ab_is_last.set(false);

            }
            // The new page, which may be null at the first page, goes into the view that becomes
            // prePage after the rotation.
            nextPage.setPageInfo(pageInfo, "addPrePage()");
            ReaderView tmp = nextPage;
            nextPage = currPage;
            currPage = prePage;
            prePage = tmp;
            prePageLeft = -mWidth;
            updateSelViewView();
            resetSelfCurPpr();
            printView3("addPrePage(normal)");
        }catch (Exception e){
            // On AutoBuyException the rotation still happens and the error is reported. It is
            // rethrown only when the current page's isLocked flag is set and pre_click_count is
            // above 0; otherwise it is swallowed.
            if(e instanceof AutoBuyException){
                ReaderView tmp = nextPage;
                nextPage = currPage;
                currPage = prePage;
                prePage = tmp;
                prePageLeft = -mWidth;
                updateSelViewView();
                resetSelfCurPpr();
                printView3("addPrePage(err-1)");
                Logger.e(TAG,"addPrePage(),is_first_page_of_chapter="+is_first_page_of_chapter);
                DroidUtil.uploadPageInfoError("SimpleReaderView_addPrePage(A):"+e.getMessage());
                if(!is_first_page_of_chapter){
                    return;
                }
                if(pre_click_count.get()<=0){
                    return;
                }
            }else{
                printView3("addPrePage(err-2)");
                DroidUtil.uploadPageInfoError("SimpleReaderView_addPrePage(B):"+ErrorUtils.getStackTrace(e));
            }
            throw e;
        }finally {
            // Slide mode resets all three offsets to their resting places; overlap mode leaves
            // them as they are.
            isLoadingForSimple=false;
            if (getCurrentAnimationType() == AnimationType.OVERLAP_LEFT_RIGHT) {

            } else if (getCurrentAnimationType() == AnimationType.SLIDE_LEFT_RIGHT) {
                prePageLeft = -mWidth;
                currPageLeft = 0;
                nextPageLeft = mWidth;
            }
            if(userActionListener!=null){
                userActionListener.onPrePage();
            }
        }
	}

    /**
     * Completes a forward turn, mirroring addPrePage. It returns the newly fetched page, or null
     * with no helper, on the last page, during another load, or when the fetch threw and the error
     * was swallowed. onPageEnd runs in the finally block.
     */
    private PageContent addNextPage() throws Exception {
        if(helper==null){
            return null;
        }
        if (is_last_page(currPage.getPageInfo())) {
            Logger.e("PAGE_INFO_ERROR","addNextPage(),已是最后一页");
            gotoActivity();
            return null;
        }
        if(isLoadingForSimple){
            return null;
        }
        Logger.e("PAGE_INFO_ERROR","addNextPage()");
        isLoadingForSimple=true;
        // prePage moves to the start of the child list, the bottom of the drawing order; after the
        // rotation it is the view holding the new next page.
        this.removeView(prePage);
        this.addView(prePage,0,
                new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        boolean is_last_page_of_chapter= currPage!=null
                    &&currPage.getPageInfo()!=null
                    &&currPage.getPageInfo().isSelectableContent();
        PageContent pageInfo=null;
        try{
            // After a backward load, the helper position is first restored from selfCurPpr or,
            // failing that, from the next view's selection.
            if(LAST_ORI==PageOrigin.PRE){
                if(selfCurPpr!=null){
                    helper.restorePosition(selfCurPpr);
                }else{
                    PageContent pi_next=nextPage.getPageInfo();
                    if(pi_next!=null){
                        helper.restorePosition(pi_next.getSelection());
                    }
                }
            }
            pageInfo = helper.getNextPageInfo2();
            // The page turned to has the one just left before it.
            ab_is_first.set(false);
            if(pageInfo==null){
                Logger.e("PAGE_INFO_ERROR","addNextPage(),helper.getNextPageInfo() is null");
                ab_is_last.set(true);
            }else{
                ab_is_last.set(false);
                ab_is_first.set(false);
            }
            // The fetched page goes into the old previous view, which becomes nextPage after the
            // rotation.
            prePage.setPageInfo(pageInfo, "addNextPage()");
            LAST_ORI=PageOrigin.NEXT;
            ReaderView tmp = prePage;
            prePage = currPage;
            currPage = nextPage;
            nextPage = tmp;
            currPageLeft = 0;
            updateSelViewView();
            resetSelfCurPpr();
            printView3("addNextPage(normal)");
        }catch (Exception e){
            // On AutoBuyException the views still rotate. The exception is rethrown only when the
            // current page's isSelectableContent flag is set and next_click_count, counted by
            // onTouchEventV2 for events in the right third, is above 0; otherwise it is reported
            // and swallowed.
            if(e instanceof AutoBuyException){
                ReaderView tmp = prePage;
                prePage = currPage;
                currPage = nextPage;
                nextPage = tmp;
                currPageLeft = 0;
                updateSelViewView();
                printView3("addNextPage(err-1)");
                Logger.e(TAG,"addNextPage(),is_last_page_of_chapter="+is_last_page_of_chapter);
                // 已经有点击事件
                if(is_last_page_of_chapter&&next_click_count.get()>0){
                    throw e;
                }
                DroidUtil.uploadPageInfoError("SimpleReaderView_addNextPage(A):"+e.getMessage());
            }else{
                printView3("addNextPage(err-2)");
                DroidUtil.uploadPageInfoError("SimpleReaderView_addNextPage(B):"+ErrorUtils.getStackTrace(e));
                throw e;
            }
        }finally {
            // Unlike addPrePage, the failure path here does not clear selfCurPpr.
            isLoadingForSimple=false;
            if (getCurrentAnimationType() == AnimationType.OVERLAP_LEFT_RIGHT) {

            } else if (getCurrentAnimationType() == AnimationType.SLIDE_LEFT_RIGHT) {
                prePageLeft = -mWidth;
                currPageLeft = 0;
                nextPageLeft = mWidth;
            }
            if(userActionListener!=null){
                userActionListener.onPageEnd();
            }
        }
        return pageInfo;
    }
    /**
     * Gives the selection view the helper's text paint and the page now on screen, so the
     * highlight is drawn against the right page after a turn.
     */
    private void updateSelViewView(){
        if(selView==null){
            return;
        }
        if(helper==null){
            return;
        }
        PageContent pageInfo=getCurrentPageInfo();
        if(pageInfo==null){
            return;
        }
        CurlView.logPageInfoText(TAG,pageInfo);
        selView.setTextPaint(helper.getTextPaint());
        selView.setPageInfo(pageInfo);
    }

	/**
	 * 退出移动
	 */
	public void quitMove() {
		if (mTimerTask != null) {
			mTimerTask.cancel();
			mTimerTask = null;
		}
		if (myTimer != null) {
			myTimer.cancel();
			myTimer = null;
		}
	}

	/**
	 * 释放滑动
	 */
	private void releaseMoving() {
		isPreMoving = true;
		isCurrMoving = true;
	}

    /**
     * Returns false, so every is3D branch takes the three-view path.
     */
    private boolean is3D(){
        return false;
    }

    public TouchListener getMyTouchListener() {
        return myTouchListener;
    }

    public void setMyTouchListener(TouchListener myTouchListener) {
        this.myTouchListener = myTouchListener;
    }

    /**
     * True once the horizontal step reaches the system touch slop from init.
     */
    private boolean canMove(float deltaX) {
		return Math.abs(deltaX) >= mSlop;
	}

	/**
	 * Never intercepts (always returns false). It only records where the gesture began and whether
	 * it moved past the slop; on UP or CANCEL that result is published for isFromSliding.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		final int action = event.getAction();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			startX = curX = event.getX();
			startY = curY = event.getY();
			lastX = startX;
			mSliding = false;
            ab_sliding.set(false);
			break;
		case MotionEvent.ACTION_MOVE:
			float x = event.getX();
			if (canMove(x - lastX)) {
				mSliding = true;
			}
			lastX = x;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
            ab_sliding.set(mSliding);
            mSliding=false;
			break;
		default:
			break;
		}
		return false;
	}

    /**
     * Reports whether the last finished gesture was a slide, as recorded by onInterceptTouchEvent.
     */
    public boolean isFromSliding(){
        return this.ab_sliding.get();
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /**
     * Handles the reader's own touches in a fixed order. It stops on a pending purchase move;
     * sizes the handles; offers the event to myTouchListener; passes it to the base class when
     * there is no helper; clears an active selection; runs the purchase gate; waits out a load;
     * and then runs the drag and release logic. Unless consumed earlier, the event also goes to
     * the base class, which detects long presses.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if(event==null){
            return false;
        }
        // 下一章开始购买
        if(event.getAction()==MotionEvent.ACTION_MOVE){
            if(isNeedBuyFlag){
                return false;
            }
        }

        // 自适应长度
        if(lastImageHeight==0){
            try{

                if(dipUnit==0){
                    dipUnit= DensityUtil.dip2px(SupperApplication.getInstance(),1);
                }

                PageContent pageInfo=getCurPageInfo();
                if(pageInfo!=null){
                    int imageHeight = (int)pageInfo.getOffsetX()+30;
                    BitmapUtils.setLayoutParamsByPX(ivSelStart, dipUnit * 32, imageHeight);
                    BitmapUtils.setLayoutParamsByPX(ivSelEnd,dipUnit*32,imageHeight);
                    lastImageHeight=imageHeight;
                }

            }catch (Exception e){
                e.printStackTrace();
            }
        }

        // 拖动控件处理
        if(myTouchListener!=null&&myTouchListener.onMyTouch(event)){
            return true;
        }

        if(helper==null){
            return superInvoke(event);
        }

        int action = event.getActionMasked();

        // With a selection active, returning false on DOWN means the rest of that gesture does not
        // come back here, so the touch only clears the selection.
        if(isTextSelecting&&tmpSelectPosition!=null) {
            if(MotionEvent.ACTION_DOWN==action){
                resetSelectView();
            }
            return false;
        }

        if(event.getAction()==MotionEvent.ACTION_DOWN){
            resetSelectView();
            startX=event.getX();
            startY=event.getY();
            lastX=startX;
        }

        curX = event.getX();
        curY = event.getY();

        // When the purchase gate claims the event, it skips the drag logic and goes to the base
        // class.
        boolean onTouchEventV2=false;
        try{
            onTouchEventV2 = onTouchEventV2(event);
        }catch (Exception e){
            e.printStackTrace();
        }
        // 购买处理
        if(onTouchEventV2){
            if(MotionEvent.ACTION_DOWN==action){
                isTextSelecting = false;
            }
            if(event.getAction()==MotionEvent.ACTION_MOVE){
                return superInvoke(event);
            }
            return superInvoke(event);
        }else{
            if(is3D()){

                if(MotionEvent.ACTION_DOWN==action){
                    isTextSelecting = false;
                }else if(action==MotionEvent.ACTION_UP
                        ||action==MotionEvent.ACTION_CANCEL){
                    boolean isClick=Math.abs(curX-this.startX) < INVALID_SIZE
                            && Math.abs(curY - this.startY) < INVALID_SIZE;
                    if(isClick&&procressOnActionUp()){
                        return true;
                    }
                }

                d3View.onTouch(d3View,event);
                return superInvoke(event);
            }
        }

        // Touches are swallowed while a page load is running, so no new turn starts against a
        // half-rotated set of views.
        if(isLoadingForSimple){
            return true;
        }

        final int actionMasked = event.getActionMasked();
        switch (actionMasked) {
            case MotionEvent.ACTION_DOWN:
            	// 重置文字选择
                isTextSelecting = false;
                // 创建事件
                initVelocityTracker();
                mVelocityTracker.addMovement(event);
                mEvents = 0;
                break;
            case MotionEvent.ACTION_MOVE: {
                // The slop test is repeated here, since onInterceptTouchEvent may not have seen
                // this MOVE.
                if (!mSliding && canMove(event.getX() - lastX)) {
                    mSliding = true;
                }
                if (mSliding) {
                    final float x0 = event.getX();
                    // 取消移动
                    quitMove();
                    Log.d("index", "mEvents = " + mEvents + ", isPreMoving = " + isPreMoving + ", isCurrMoving = " + isCurrMoving);
                    // 获取最迟速度
                    if (mVelocityTracker == null) {
                        mVelocityTracker = VelocityTracker.obtain();
                    }
                    mVelocityTracker.addMovement(event);
                    // 计算速度，每500毫秒速度
                    mVelocityTracker.computeCurrentVelocity(500);
                    // X轴速度
                    speed = mVelocityTracker.getXVelocity();

                    moveLenght = x0 - lastX;
                    PageContent pageInfo = getCurrentPageInfo();
                    if (pageInfo == null) {
                        return superInvoke(event);
                    }
                    boolean is_first_page_of_chapter = is_first_page(pageInfo);
                    boolean is_last_page_of_chapter = is_last_page(pageInfo);
                    // A rightward step, or a drag already locked to the previous page, moves the
                    // previous page, and only with one finger down. On the first page nothing
                    // moves. Example: prePageLeft -1080 and a step of +40 give -1040, right = 40,
                    // and in slide mode currPageLeft = 40.
                    if ((moveLenght > 0 || !isCurrMoving) && isPreMoving && mEvents == 0) {// 前一页滑动
                        isPreMoving = true;
                        isCurrMoving = false;
                        if(is_first_page_of_chapter){
                            state = STATE_MOVE;
                            releaseMoving();
                        } else {

                             prePageLeft += (int) moveLenght;
                             if (prePageLeft > 0) {
                                 prePageLeft = 0;
                             } else if (prePageLeft < -mWidth) {
                                 prePageLeft = -mWidth;
                                 releaseMoving();
                             }
                            right = mWidth + prePageLeft;
                            state = STATE_MOVE;
                            if(getCurrentAnimationType()==AnimationType.OVERLAP_LEFT_RIGHT){
                                currPageLeft=0;
                            }else if(getCurrentAnimationType()==AnimationType.SLIDE_LEFT_RIGHT){
                                currPageLeft=(int)right;
                                if(currPageLeft<0){
                                    currPageLeft=0;
                                }else if(currPageLeft>mWidth){
                                    currPageLeft=mWidth;
                                }
                            }

                         }
                     } else if ((moveLenght < 0 || !isPreMoving) && isCurrMoving && mEvents == 0) {//向后滑动

                       isPreMoving = false;
                        isCurrMoving = true;
                     if (is_last_page_of_chapter) {
                        state = STATE_STOP;
                        releaseMoving();
                     } else {

                         currPageLeft += (int) moveLenght;
                         if (currPageLeft < -mWidth) {
                             currPageLeft = -mWidth;
                         }
                         else if (currPageLeft > 0) {
                             currPageLeft = 0;
                             releaseMoving();
                         }
                         right = mWidth + currPageLeft;
                             state = STATE_MOVE;
                             if(getCurrentAnimationType()==AnimationType.OVERLAP_LEFT_RIGHT){
                                 nextPageLeft=0;
                             }else if(getCurrentAnimationType()==AnimationType.SLIDE_LEFT_RIGHT){
                                 nextPageLeft=(int)right;
                                 if(nextPageLeft<0) {
                                     nextPageLeft = 0;
                                 }else if(nextPageLeft>mWidth){
                                     nextPageLeft=mWidth;
                                 }
                             }
                        }
                     }else {// 均未开始拖动
                         mEvents = 0;
                     }
                    // 重置x
                    lastX = x0;
                    // The state becomes STATE_MOVE even when no page moved, so a release can still
                    // start the auto move.
                    state = STATE_MOVE;
                    if(getCurrentAnimationType()==AnimationType.OVERLAP_LEFT_RIGHT
                            ||getCurrentAnimationType()==AnimationType.SLIDE_LEFT_RIGHT){
                        this.requestLayout();
                    }
                }
                break;
            }
            case MotionEvent.ACTION_POINTER_DOWN:{
                mEvents = -1;
                break;
            }
            case MotionEvent.ACTION_POINTER_UP:{
                mEvents = -1;
                break;
            }
            // On release, the tracker is recycled. A tap goes to procressOnActionUp; a drag starts
            // WHAT_LOAD_AUTO to finish the turn or snap the page back.
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                try {
                    if (mVelocityTracker != null) {
                        mVelocityTracker.clear();
                        mVelocityTracker.recycle();
                    }
                    mVelocityTracker = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // 正在选去文字
                if(isTextSelecting){
                    return true;
                }
                // Example: DOWN at (500, 900) and UP at (515, 910) is a click, because both
                // differences are under 20 px.
                boolean click=Math.abs(curX-this.startX) < INVALID_SIZE
                        && Math.abs(curY - this.startY) < INVALID_SIZE;

                if(click){
                    if(procressOnActionUp()){
                        return true;
                    }
                }else{
                    // 第一页，通过远动改变页码
                    if(is_first_page(getCurrentPageInfo())){
                        // 触摸点在右半屏，且未向右滑动
                        if(!(startX<(SCREEN_WIDTH*0.5f))&&!(curX>startX)){
                            // On the first page, a drag release starts the auto move only when the
                            // drag began in the right half and did not end further right. Example:
                            // start 800, end 500 on a 1080 px screen.
                            startMoving(WHAT_LOAD_AUTO,"onTouchEvent(WHAT_LOAD_AUTO)");
                        }
                    }else{
                        startMoving(WHAT_LOAD_AUTO,"onTouchEvent(WHAT_LOAD_AUTO)");
                    }
                }
                break;
            }
            default:
            	break;
        }

        return superInvoke(event);
    }

    /**
     * Handles a tap. A tap on a note opens its remarks bubble or its edit menu and returns true.
     * Otherwise the screen is split into thirds: the centre cell calls onStart2; the right third
     * or the bottom-middle cell turns forward; the left third or the top-middle cell turns back.
     * Every path except the note case returns false.
     */
    private boolean procressOnActionUp(){
        if(is3D()&&d3View.getState()==0){
            return false;
        }
        // 取当前页的PageInfo
        PageContent pageInfo = getCurrentPageInfo();
        if (pageInfo != null) {
            NoteRegion region = pageInfo.findNoteAt(this.startX, startY);
            if (region!=null&&region.getPpr()!=null) {
                BookNote note= region.getPpr();
                if(region.isNoteTag()){
                    showPopupWindowByNoteTips(note, pageInfo, region);
                }else{
                    showPopupWindowByEdit(note, pageInfo);
                }

                state = STATE_STOP;

                return true;
            }
            ArrayList<Showable> content = pageInfo.getSegments();
            if (content != null) {
                content.size();
            }
        }

        AnimationType animationType=getCurrentAnimationType();

        if (animationType == AnimationType.SLIDE_LEFT_RIGHT
                || animationType == AnimationType.OVERLAP_LEFT_RIGHT
                || animationType == AnimationType.NONE) {
            // 点击中心部分，响应菜单
            if (curX > SCREEN_WIDTH * (0.33)
                    && curX < SCREEN_WIDTH * (0.66)
                    && curY > SCREEN_HEIGHT * (0.33)
                    && curY < SCREEN_HEIGHT * (0.66)) {// 点击屏幕中部
                if (userActionListener != null) {
                    userActionListener.onStart2();
                }
                state = STATE_STOP;
                return false;
            } else {
                // Example on a 1080 x 1920 screen: a tap at (540, 1500) is in the bottom-middle
                // cell and turns forward, while (540, 300) is in the top-middle cell and turns
                // back.
                if (curX > SCREEN_WIDTH * (0.66)
                        || ( curX > SCREEN_WIDTH * (0.33)
                        && curY > SCREEN_HEIGHT * (0.66))) {// 点击右侧
                    startMoving(WHAT_LOAD_NEXT,"procressOnActionUp(WHAT_LOAD_NEXT)");
                } else if (curX < SCREEN_WIDTH * (0.33)
                        || curX < SCREEN_WIDTH * (0.66)
                        && curY < SCREEN_HEIGHT * (0.33)) {// 点击左侧
                    startMoving(WHAT_LOAD_PRE,"procressOnActionUp(WHAT_LOAD_PRE)");
                }
            }
        }

    return false;
    }

    // 上报广告点击统计
    private void all_upload_tj_page_click(){

	    try{
            // 取当前页的PageInfo
            String chapterContent="null";
            try{
                PageContent pageInfo = helper.getCurPageInfo2();
                chapterContent=pageInfo.getText();
            }catch (Exception e){
                e.printStackTrace();
            }


            final Activity activity= HotBook4ReadHolder.findActivity(this);
            if(activity instanceof BookReadingActivityNew){
                StatRecord statRecord=((BookReadingActivityNew)activity).createPageEvent(ActionType.click,null,"广告");
                statRecord.addParamForAction("chapter_id",chapterContent);
                statRecord.addParamForAction("position","插屏");
                statRecord.addParamForPage("source","百度");
                // 入库记录
                StatUploader.addToDB(statRecord);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Starts a timer-driven turn. It cancels any running timer so only one drives the pages, then
     * schedules a MoveTask that posts what to the handler every 5 ms with no initial delay. A
     * tap-back is ignored while ab_is_first is set.
     */
    private void startMoving(int what,String actionType){

        if (Math.abs(speed) < speed_shake){
            speed=0;
        }
        if(what==WHAT_LOAD_PRE&&ab_is_first.get()){
            Logger.e("PAGE_INFO_ERROR","startMoving(),当前已是第一页,from="+actionType+",will return");
            return;
        }
        Logger.e("PAGE_INFO_ERROR","startMoving(),what=1,from="+actionType);
        quitMove();
        // PRE and CURR share the values 2 and 3 with WHAT_LOAD_NEXT and WHAT_LOAD_PRE, so this
        // test is true for both tap turns and false for WHAT_LOAD_AUTO.
        if(what!=WHAT_LOAD_AUTO&&(what==CURR||what==PRE)){
            state= STATE_MOVE;
        }

        // The handler is created on the thread that first calls this method, and the timer's
        // messages are processed on that thread's looper.
        if(myUpdateHandler==null){
            myUpdateHandler = new PageHandler(this);
        }
        mTimerTask = new MoveTask(myUpdateHandler, what);
        getMyTimer().schedule(mTimerTask, 0, 5);
    }

    /**
	 * 定时发送移动消息
     */
	private static class MoveTask extends TimerTask {
        private int moveType=0;

		private Handler handler;

		public MoveTask(Handler handler,int moveType) {
			this.handler = handler;
            this.moveType=moveType;
		}
		@Override
		public void run() {
            handler.sendEmptyMessage(moveType);
		}
	}

    /**
     * Queues a single add-page message once a page has fully turned; the handler then loads the
     * page and rotates the views.
     */
    private void sendAddPageEmptyMessage(PageOrigin ori) {
        Logger.e(TAG,"sendAddPageEmptyMessage(),ori.name="+ori.name()+",right="+right);
        int what=-1;
        if(ori==PageOrigin.NEXT){
            what=WHAT_ADD_NEXT;
        }else if(ori==PageOrigin.PRE){
            what=WHAT_ADD_PRE;
        }else{
            return;
        }
        if(myUpdateHandler==null){
            myUpdateHandler = new PageHandler(this);
        }
        myUpdateHandler.sendEmptyMessage(what);
	}

    /**
     * 页面移动处理
     */
    private PageHandler myUpdateHandler = null;

    /**
     * 当前页位置
     */
    private volatile BookNote selfCurPpr=null;

    /**
     * 移动任务
     */
    private MoveTask mTimerTask;

    /**
     * Set by onTouchEventV2 on a DOWN that would enter a chapter that is not downloaded. While it
     * is set, MOVE events are refused, and the next UP or CANCEL opens the refresh or purchase
     * flow and clears it.
     */
    boolean isNeedBuyFlag=false;

    /**
     * Chapter targeted by a pending purchase tap; -100 means none.
     */
    int chapterIndex=-100;

    /**
     * Loads the next page for a caller outside touch handling. LAST_ORI is set to NEXT first, so
     * addNextPage restores no position. Errors go to exceptionHandler, and null is returned on
     * failure or at the end.
     */
    public PageContent loadNextPageInfoByTTSHelper(boolean isOnPlaying){
        PageContent pageInfo=null;
        try{
            if(is3D()){
                d3View.setmBaseReaderHelper(helper,selView);
                d3View.setLAST_ORI(PageOrigin.NEXT);
                pageInfo=d3View.loadTmpPageInfoByNext(PageOrigin.NEXT);
            }else{
                LAST_ORI=PageOrigin.NEXT;
                pageInfo=addNextPage();
            }

        }catch (Exception e){
            exceptionHandler.handleException(e,"SimpleReaderView_A");
        }

        return pageInfo;
    }

    /**
     * 加载当前页
     */
    public void loadCurPageInfo(boolean isSimple) {

        if (helper == null) {
            return;
        }
        Logger.e(TAG,"loadCurPageInfo(),loadAll="+isSimple);
        helper.onLayoutChanged();
        try {
            if (is3D()) {
                d3View.loadCurPageInfo();
            } else {
                if (!isSimple) {
                    ReadRecord readRecord = getCurrentReaderRecord();
                    if (readRecord != null) {
                        PageContent pageContent_cur=helper.getTargetPageInfo2(readRecord,true);
                        currPage.setPageInfo(pageContent_cur,"loadCurPageInfo()");
                        currPage.setCurBook(helper.getBook());
                        updateSelViewView();
                    }
                    return;
                }
                PageContent pageInfo_selection=currPage.getPageInfo();
                if(pageInfo_selection!=null){
                    helper.restorePosition(pageInfo_selection.getSelection());
                }
                loadCurPageInfoByFirst("loadCurPageInfo()");

            }
        } catch (Exception e) {
            exceptionHandler.handleException(e,"SimpleReaderView_B");
        }
    }

    /**
     * 更新阅读样式
     *
     * @param mSettings
     */
    public void updateReaderStyle(ReaderStyle mSettings, boolean loadCurrentPage) {

        if (mSettings == null) {
            return;
        }
        // Clears a load flag that may have been left set, so the reload below is not blocked.
        isLoadingForSimple=false;

        // 取当前阅读记录
        if (loadCurrentPage) {
            PageContent curPageInfo = getCurrentPageInfo();
            helper.restorePosition(curPageInfo.getSelection());
        }

        ReaderStyle oldSettings =  helper.getSettings();

        boolean isNeedUpdate = oldSettings.needsRedraw(mSettings);

        helper.setSettings(mSettings);

        // 不需要更新
        if (!isNeedUpdate) {
            return;
        }

        int afterFlipEffect = mSettings.getSimpleFlipEffect();
        if (afterFlipEffect == 2) {
            if (loadCurrentPage) {
                try {
                    recyclePageInfo(currPage.getPageInfo());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    recyclePageInfo(prePage.getPageInfo());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    recyclePageInfo(nextPage.getPageInfo());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                this.loadCurPageInfoByFirst("updateReaderStyle(A)");
            }
        } else {
            if (loadCurrentPage) {
                this.loadCurPageInfoByFirst("updateReaderStyle(B)");
                if(d3View!=null){
                    d3View.recycleBitmaps();
                }
                requestLayout();
            }
        }

        changeViewVisibily(afterFlipEffect);

    }

    /**
     * Flip effect 2 shows the D3 view and hides the three page views; any other value does the
     * reverse.
     */
    private void changeViewVisibily(int afterFlipEffect){

        if (afterFlipEffect == 2) {
            if(d3View!=null){
                d3View.setVisibility(View.VISIBLE);
            }

            currPage.setVisibility(View.GONE);

            prePage.setVisibility(View.GONE);

            nextPage.setVisibility(View.GONE);
        }else{
            if(d3View!=null){
                d3View.setVisibility(View.GONE);
            }
            currPage.setVisibility(View.VISIBLE);

            prePage.setVisibility(View.VISIBLE);

            nextPage.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Rebuilds all three views around the helper's current position. The current page is fetched
     * and saved as selfCurPpr. The helper is then positioned at that page to fetch the previous
     * page, and positioned again to fetch the next, each in its own guard. A missing neighbour
     * sets ab_is_first or ab_is_last. LAST_ORI is set to NEXT in the finally block, even after a
     * failure.
     */
    public void loadCurPageInfoByFirst(String from){
        Logger.e(TAG,"loadCurPageInfoByFirst(),from="+from);
        resetSelfCurPpr();
        try{
            if(!is3D()){
                // The flags are cleared first, since a rebuild can happen anywhere in the book.
                ab_is_first.set(false);
                ab_is_last.set(false);

                PageContent pageInfo = helper.getCurPageInfo2();

                currPage.setPageInfo(pageInfo,"loadCurPageInfoByFirst(CUR)");
                currPage.setCurBook(helper.getBook());

                updateSelViewView();
                setSelfCurPpr(pageInfo);
                try {
                    // A failed neighbour fetch is reported and that view's old page is cleared, as
                    // before a first page; the flags keep their reset values.
                    helper.restorePosition(pageInfo.getSelection().clone());
                    PageContent pageInfo2 = helper.getPrePageInfo2();
                    if (pageInfo2 != null) {
                        prePage.setPageInfo(pageInfo2,"loadCurPageInfoByFirst(PRE)");
                        prePage.setCurBook(helper.getBook());
                    }else{
                        ab_is_first.set(true);
                    }
                } catch (Exception exception) {
                    prePage.clearPageInfo();
                    DroidUtil.uploadPageInfoError("SimpleReaderView_loadCurPageInfoByFirst(PRE):"+ErrorUtils.getStackTrace(exception));
                }
                try {
                    helper.restorePosition(pageInfo.getSelection());
                    PageContent pageInfo3 = helper.getNextPageInfo2();
                    if (pageInfo3 != null) {
                        nextPage.setPageInfo(pageInfo3,"loadCurPageInfoByFirst(NEXT)");
                        nextPage.setCurBook(helper.getBook());
                    }else{
                        ab_is_last.set(true);
                    }
                } catch (Exception exception) {
                    nextPage.clearPageInfo();
                    DroidUtil.uploadPageInfoError("SimpleReaderView_loadCurPageInfoByFirst(NEXT):"+ErrorUtils.getStackTrace(exception));
                }
                if(userActionListener!=null){
                    userActionListener.onTimeTick(-1);
                }
                return;
            }
            d3View.loadCurPageInfoByFirst();
        }catch (Exception e){
            Logger.e(TAG,"loadCurPageInfoByFirst(),from="+from+", err="+ErrorUtils.getErrorMessage(e));
            exceptionHandler.handleException(e,"SimpleReaderView_C");
            return;
        }finally {
            // Afterwards the helper is treated as positioned after a forward load, which
            // addNextPage and addPrePage rely on.
            LAST_ORI=PageOrigin.NEXT;
        }
    }

    public static enum PageDirection{
       PREVIOUS,CURRENT,NEXT,NONE
    }

    // 最后加载方向
    private PageOrigin LAST_ORI=PageOrigin.NEXT;

    /**
     * Keeps the clone() of the page's selection; a page without a selection leaves the saved value
     * unchanged.
     */
    private void setSelfCurPpr(PageContent pageContent){
        if(pageContent==null){
            return;
        }
        if(pageContent.getSelection()==null){
            return;
        }

        selfCurPpr=pageContent.getSelection().clone();

    }

    /**
     * Cleared by every completed turn and by setHelper, so the saved position only lasts until the
     * first turn after a full load.
     */
    private void resetSelfCurPpr(){
        selfCurPpr=null;
    }

    private void printView3(String from){
    }

    public PageContent getCurPageInfo(){
        return getCurrentPageInfo();
    }

    /**
     * Describes a bitmap for logs as "null", "recycled" or its hash code.
     */
    private String getDesc(Bitmap bitmap){
        if(bitmap==null){
            return "null";
        }
        if(bitmap.isRecycled()){
            return "recycled";
        }
        return bitmap.hashCode()+"";
    }

    /**
     * Returns an empty string for negative bounds, start >= end, a null or empty string, or an end
     * past the length. Example: ("abcdef", 2, 4) gives "cd", and ("abcdef", 4, 4) gives "".
     */
    private String subStrForSelf(String str, int start, int end) {
        String res = "";
        if (start < 0 || end < 0 || start >= end) {
            return res;
        }
        if (str == null || str.length() == 0) {
            return res;
        }
        if (end > str.length()) {
            return res;
        }
        try {
            res = str.substring(start, end);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return res;
    }

    /**
     * 初始化速度
     */
    private void initVelocityTracker() {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        } else {
            mVelocityTracker.clear();
        }
    }

    /**
     * At the end of a downloaded book, opens the recommendation screen for it; any other book only
     * shows a toast.
     */
    private void gotoActivity(){
        if(helper!=null
                &&helper.getBook()!=null
                &&helper.getBook().isDownloadBook()){
            getContext().startActivity(BookReCommendationActivity.newIntent(getContext(),helper.getBook()));
            return;
        }
        ToastUtil.show(getContext(),"当前已经是最后一页。");
    }

    /**
     * Purchase gate run for every touch before the drag logic. Each event right of 66% of the
     * width, or left of 33%, bumps the matching click counter. A DOWN in the right third on a page
     * with isSelectableContent targets the next chapter, and one in the left third on a page with
     * isLocked targets the previous chapter. If that chapter is within range and its download
     * status is not STATUS_OK, the flag is set for a book that needs buying whole or an online
     * book. A true result makes onTouchEvent skip the drag logic.
     */
    public boolean onTouchEventV2(MotionEvent event) {
        Logger.e(TAG,"onTouchEventV2()");
        if(helper==null){
            Logger.e(TT, "onTouch(1)");
			return false;
		}
        // 下一页
        int nextOrPre=0;

        if(event.getX()<SupperApplication.getScreenWidth()*0.33f){
            pre_click_count.incrementAndGet();
            nextOrPre=-1;
        }else if(event.getX()>SupperApplication.getScreenWidth()*0.66f){
            next_click_count.incrementAndGet();
            nextOrPre=1;
        }
        // 点击下一页

        if((event.getAction()==MotionEvent.ACTION_UP
                ||event.getAction()==MotionEvent.ACTION_CANCEL)
                &&isNeedBuyFlag){
            // The UP of a gated tap opens the purchase flow. This requires the view's context to
            // be a BookReadingActivityNew, since it is cast without a check.
            if(this.chapterIndex>=0&& chapterIndex<helper.getChapterCount()){
                Logger.e(TT, "onTouch(2-1)");
                isNeedBuyFlag=false;
                BookReadingActivityNew activity=(BookReadingActivityNew)getContext();
                if(helper.getBook().isNeedBuyAll()){
                    Logger.e(TT, "onTouch(5-b)");
                    activity.refreshBookInfo(helper.getBook());
                }else if(helper.getBook().getBookType()== Book.BookType.ONLINE){
                    Logger.e(TT, "onTouch(6-b)");
                    BookChapter bc= helper.getChapter(chapterIndex).getBook();
                    activity.gotoBuyActivity(getContext(),bc, 1, true, SimpleReaderView.class.getName()+"_"+nextOrPre);
                    activity.overridePendingTransition(R.anim.alpha_in_long, R.anim.alpha_out_long);
                }
                return true;
            }
        }
        // 是否滑动
        if(event.getAction()==MotionEvent.ACTION_MOVE
                &&isNeedBuyFlag){
            // MOVE events while the gate is pending are claimed, so no drag starts.
            Logger.e(TT, "onTouch(2-2)");
            return true;
        }

        try{
            if(event.getAction()==MotionEvent.ACTION_DOWN){
                isNeedBuyFlag=false;
                // Once the helper reports the end, no gate applies.
                if(helper.isAtEnd()){
                    Logger.e(TT, "onTouch(3)");
                    return false;
                }
                PageContent pageContent=getCurPageInfo();
                chapterIndex=-100;

                // 点击下一页
                if(nextOrPre==1&&pageContent!=null&&pageContent.isSelectableContent()){
                    // Example: a right-third tap on chapter 4 targets chapter 5; with 5 chapters
                    // in the book (indices 0 to 4), the range check below returns false.
                    this.chapterIndex=pageContent.getReadRecord().getChapterIndex()+nextOrPre;
                }
                // 点击上一页
                else if(nextOrPre==-1
                        &&pageContent!=null
                        &&pageContent.isLocked()){
                    this.chapterIndex=pageContent.getReadRecord().getChapterIndex()+nextOrPre;
                }else{
                    Logger.e(TT, "onTouch(4-1)");
                    return false;
                }

                if(this.chapterIndex>=helper.getChapterCount()){
                    Logger.e(TT, "onTouch(4-2)");
                    return false;
                }

                if(this.chapterIndex<0){
                    Logger.e(TT, "onTouch(4-3),chapterIndex="+this.chapterIndex);
                    return false;
                }

                // Only a chapter whose download status differs from STATUS_OK can set the flag,
                // and only for the two book kinds checked here.
                if(helper.getDownloadStatus(this.chapterIndex)!= DownloadOnlineFreeBookTask.STATUS_OK){
                    if(helper.getBook().isNeedBuyAll()){
                        Logger.e(TT, "onTouch(5-a)");
                        isNeedBuyFlag=true;
                    }else if(helper.getBook().getBookType()== Book.BookType.ONLINE){
                        Logger.e(TT, "onTouch(6-a)");
                        isNeedBuyFlag=true;
                    }
                }
            }



        }catch (Exception e){
            Logger.e(TT, "onTouch(7)");
            e.printStackTrace();
        }

        if(isNeedBuyFlag){
            Logger.e(TT, "onTouch(8)");
            return true;
        }

        return false;
    }



    /**
     * A null previous-page fetch takes priority; otherwise the page's own isAutoTurn flag decides,
     * and a null page counts as not first.
     */
    private boolean is_first_page(PageContent pageInfo){
        if(ab_is_first.get()){
            return true;
        }
        if(pageInfo!=null){
            return pageInfo.isAutoTurn();
        }
        return false;
    }

    /**
     * A null next-page fetch takes priority; otherwise the page's own isBookmarked flag decides,
     * and a null page counts as not last.
     */
    private boolean is_last_page(PageContent pageInfo){
        if(ab_is_last.get()){
            return true;
        }
        if(pageInfo!=null){
            return pageInfo.isBookmarked();
        }
        return false;
    }
}
