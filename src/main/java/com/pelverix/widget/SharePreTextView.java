/*
 * Renders a block of text into a fixed-width view. setText splits the text into paragraphs on
 * "##p#" markers and wraps each one to canvasMaxWidth minus the horizontal padding, with
 * line-break rules for punctuation and for letter runs. It stores the lines in textList and
 * derives the total height from them. onMeasure reports that width and height. onDraw fills the
 * background and draws each line, spreading nearly full lines across the available width character
 * by character. Unless lineColor is -1, it also strokes an underline path under each line. init
 * must run before setText, because wrapping and height depend on the paint and the line metrics it
 * sets.
 */
package com.pelverix.widget;

import commonutil.DensityUtil;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import app.reader.PageBuilder;

import com.core.sdk.core.Logger;
import com.pelverix.util.LinePathUtil;
import com.pelverix.util.old.FileNameUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 分享弹层，文本绘制
 */
public class SharePreTextView extends View {
    private final String TAG = "SharePreTextView";

    /**
     * Offset from the top of a line to its baseline, taken from the font ascent.
     */
    private int base_line;
    private int line_height;
    private Paint paint;
    /**
     * Total content height computed by setText, including top and bottom padding. onMeasure
     * reports it as the view's height.
     */
    private int mAllChildViewHeight = 0;

    private List<String> textList = new ArrayList<String>();

    int paddingTop = 0;
    int paddingLeft = 0;
    int paddingRight = 0;
    int paddingBottom = 0;

    int bgColor = 0;
    int textcolor = 0;

    /**
     * A value of -1 turns underlines off. Any other value, including the default 0, draws them in
     * that color.
     */
    private int lineColor = 0;
    private Paint linePaint = null;
    /**
     * Created the first time onDraw needs an underline, then reused for every line and every later
     * draw.
     */
    Path linePath = null;


    final int canvasMaxWidth;
    /**
     * Kept so that setPaddingBySelf can rewrap the same content.
     */
    final String text;

    /**
     * init runs before setText because wrapping measures with the paint and the height uses
     * base_line and line_height.
     */
    public SharePreTextView(Context context, int canvasMaxWidth, String text, int bgColor,int textColor) {
        super(context);
        this.canvasMaxWidth=canvasMaxWidth;
        this.bgColor=bgColor;
        this.text=text;
        this.textcolor = textColor;
        init(context);
        setText(text);
    }

    public void setLineColor(int lineColor){
        this.lineColor = lineColor;
    }

    /**
     * Changes the paint color directly and leaves the textcolor field as it was. It only
     * invalidates, because size does not change.
     */
    public void setBgColor(int bgColor,int textColor){
        this.bgColor = bgColor;
        this.paint.setColor(textColor);
        invalidate();
    }

    /**
     * Rewraps the text, since the available width depends on the left and right padding and the
     * height on the top and bottom padding.
     */
    public void setPaddingBySelf(int paddingLeft,int paddingTop,int paddingRight,int paddingBottom){
        this.paddingTop=paddingTop;
        this.paddingLeft=paddingLeft;
        this.paddingRight=paddingRight;
        this.paddingBottom=paddingBottom;
        setText(text);
    }

    private void init(Context context) {

        // Default padding: 20dp top and bottom, 15dp left and right.
        int txtSize= DensityUtil.dip2px(context,16);
        int tp= DensityUtil.dip2px(context,20);
        int lp=DensityUtil.dip2px(context,15);

        paint = new Paint();
        paint.setAntiAlias(true);// 设置画笔的锯齿效果
        paint.setColor(this.textcolor);
        paint.setStyle(Paint.Style.FILL);// 设置无边框
        paint.setStrokeWidth(1);// 设置画笔宽度
        paint.setTextSize(txtSize);// 设置字体大小
        paint.setTextAlign(Paint.Align.LEFT);//设置对齐方式

        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        base_line = Math.round(Math.abs(fontMetrics.ascent)+0.5f);//基线
        // Example: ascent -15, descent 4, leading 0 gives round(19.5) = 20, and adding 20 px of
        // spacing gives 40.
        line_height = Math.round(Math.abs(fontMetrics.ascent) + Math.abs(fontMetrics.descent) + Math.abs(fontMetrics.leading) + 0.5f)+20;

        paddingTop=tp;
        paddingLeft=lp;
        paddingRight=lp;
        paddingBottom=tp;
    }

    public Paint getPaint(){
        return paint;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Ignores the parent's constraints. The width is always canvasMaxWidth and the height is
        // whatever setText last computed.
        int w = View.MeasureSpec.makeMeasureSpec(canvasMaxWidth, MeasureSpec.EXACTLY);
        int h = View.MeasureSpec.makeMeasureSpec(mAllChildViewHeight, MeasureSpec.EXACTLY);
        setMeasuredDimension(w, h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Logger.e(TAG, "onDraw(),canvas.width=" + canvas.getWidth() + ",canvas.height=" + canvas.getHeight() + ",mAllChildViewHeight=" + mAllChildViewHeight);
        // With no lines, nothing is drawn at all, not even the background.
        if (textList.size() == 0) {
            return;
        }
        canvas.drawColor(this.bgColor);
        // Baseline y of the current line. It starts base_line below the top padding and moves down
        // by line_height per line.
        int i = base_line + paddingTop;//基线

        int x = paddingLeft;
        int space_x = canvasMaxWidth - paddingLeft - paddingRight;
        if(this.lineColor!=-1){
            if(this.linePath==null){
                linePath = new Path();
                linePaint = new Paint();
                linePaint.setStyle(Paint.Style.STROKE);
                linePaint.setStrokeWidth(6);
            }
            linePaint.setColor(this.lineColor);
        }

        for (int j = 0; j < textList.size(); j++) {
            String text = textList.get(j);
            char[] array = text.trim().toCharArray();
            float charTotalLength = this.paint.measureText(array, 0, array.length);
            float diffLength = space_x - charTotalLength;
            // Spreads the leftover width over the gaps between characters. Example: space_x 300,
            // measured width 280 and 11 characters give 20 / 10 = 2 px per gap.
            float space_y_diff = (space_x - charTotalLength) * 1.0f / (array.length - 1);
            // Twice the average character width. Lines whose leftover is at most this count as
            // full and are justified, while shorter lines are drawn as they are. Example: 280 / 11
            // * 2 ≈ 50.9, so a leftover of 20 is justified.
            float maxLen = charTotalLength / (float) array.length * 2;

            float lineExtraWidth=0;

            if (diffLength <= maxLen) {
                // 两端对齐：逐字绘制并均分剩余宽度
                float charX = x;
                for (int k = 0; k < array.length; k++) {
                    float charWidth = this.paint.measureText(array, k, 1);
                    if (k == array.length - 1) {
                        // The last character is shifted right by the PageBuilder offset times its
                        // own width, and only when that offset is positive.
                        float padding = PageBuilder.getFontSizeOffset(array[array.length - 1]);
                        if (padding > 0) {
                            charX += padding * charWidth;
                        }
                    }
                    canvas.drawText(array, k, 1, charX, i, this.paint);
                    charX += charWidth + space_y_diff;
                }
                // Widens the underline by the leftover so it covers the justified width.
                if(this.lineColor!=-1){
                    lineExtraWidth+=diffLength;
                }
            } else {
                canvas.drawText(text, x, i, this.paint);
            }

            if(this.lineColor!=-1){
                // The underline sits 20 px below the baseline.
                int y = i + 20;

                int lineX=x;
                float lineWidth = charTotalLength;
                // trim() does not remove U+3000, so two leading ideographic spaces are part of the
                // measured width. The underline starts after them and is shortened by their width.
                if(text.startsWith("\u3000\u3000")){
                    float tPadding = this.paint.measureText("\u3000\u3000");
                    lineX=(int)(lineX+tPadding);
                    lineWidth -= tPadding;
                }
                LinePathUtil.addLinePath(this.linePath,lineX,y,lineX+lineWidth+lineExtraWidth,y,6,30,0);
                canvas.drawPath(this.linePath,this.linePaint);
            }

            i += line_height;
        }
    }

    /**
     * 设置内容
     *
     * @param text
     */
    public void setText(String text) {
        // Cleared first so that each call replaces the previous lines instead of appending to
        // them.
        textList.clear();

        List<String> list = spiltToList(text);
        if (list != null && list.size() > 0) {
            textList.addAll(list);
        }
        // Example: 3 lines, base_line 15, line_height 40 and 20 + 20 padding give 15 + 80 + 40 =
        // 135. With no lines, the (size - 1) term takes one line_height away.
        mAllChildViewHeight = (base_line + ((textList.size() - 1) * line_height)) + paddingTop + paddingBottom;
        Logger.e(TAG, "setText(),mAllChildViewHeight=" + mAllChildViewHeight + ",textList.size()=" + textList.size());
    }

    public int getAllChildViewHeight() {
        return mAllChildViewHeight;
    }


    /**
     * 将长文本根据文本的宽度分割成多行显示
     */
    private List<String> spiltToList(String text) {

        // Each "##p#"-separated paragraph starts on a new line. text must be non-null.
        String[] paragraphs=text.split("##p#");
        List<String> textList = new ArrayList<String>();
        for (String paragraph :paragraphs) {
            int length = paragraph.length();
            char[] chars = paragraph.toCharArray();
            float[] widths = {1};
            int measureWidth = canvasMaxWidth - paddingLeft - paddingRight;
            int before = 0;

            while(before<length){
                // Measures at most 100 characters per call, so no line is longer than 100
                // characters.
                int len = length - before < 100 ? (length - before) : 100;

                // Returns how many characters from before fit within measureWidth. Zero stops this
                // paragraph and drops the rest of it.
                int brkCount = paint.breakText(chars,before,len, measureWidth, widths);
                if (brkCount <= 0) {
                    break;
                }

                int end = brkCount + before;
                int lineCount;
                // The line ends inside the paragraph, so the character that would start the next
                // line is checked.
                if (end < paragraph.length()) {

                    String ss = paragraph.substring(end, end + 1);//截取一个字符
                    // Holding back one character keeps the punctuation off the start of the next
                    // line; the held-back character moves down with it.
                    if(ss!=null&&(ss.equals("，")||ss.equals("。")||ss.equals("；")
                            ||ss.equals("、")||ss.equals("！")||ss.equals("？")||ss.equals("\u201d")
                            ||ss.equals(".")||ss.equals(","))){
                        //下一个字符是标点，本行少取一个字符
                        lineCount=brkCount-1;
                    }else{
                        lineCount=brkCount;
                    }

                    //判断是否为特殊符号
                    if(ss!=null&&ss.toCharArray().length==1&&FileNameUtil.isLetterOrApostrophe(ss.toCharArray()[0])){
                        int cc = 0;
                        for (; cc < 20 && lineCount > 0; lineCount--) {
                            cc++;
                            String strt = paragraph.substring(end-1, end);
                            if(strt.toCharArray().length!=1||!FileNameUtil.isLetterOrApostrophe(strt.toCharArray()[0])){
                                break;
                            }
                            end--;
                        }
                    }
                } else {
                    lineCount = brkCount;
                }
                // A lineCount of 0 would stop the loop from advancing. In that case brkCount is
                // kept and the line breaks at the width limit.
                if (lineCount > 0 || brkCount == 0) {
                    brkCount = lineCount;
                }

                String retVal = new String(chars, before, brkCount);
                textList.add(retVal);
                before += brkCount;
                // Ends the paragraph once no characters are left.
                if (before >= length) {
                    break;
                }
            }
        }
        return textList;
    }


}
