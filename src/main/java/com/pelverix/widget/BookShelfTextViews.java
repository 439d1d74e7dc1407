/*
 * Draws a book title in at most two lines, breaking by measured pixel width, as a custom View.
 * setText stores the trimmed text and asks for a redraw. onDraw has getLinesData split the text,
 * adjusting the break so punctuation does not begin the second line and cutting an overlong second
 * line with "...", then resizes the view to the number of lines and draws each one. If splitting
 * or drawing throws, drawTextByException draws a plain width-based break instead.
 */
package com.pelverix.widget;

import commonutil.StringUtil;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.pelverix.R;

import java.util.ArrayList;
import java.util.List;

public class BookShelfTextViews extends View {

    private final static String TAG=BookShelfTextViews.class.getSimpleName();

    /** 最大行数 */
    private final static int MAX_LINES=2;

    private final static String END_STR="...";

    /** 每行最小字数 */
    private final static int MAX_ONE_LIEN_SIZE=6;

    /**
     * The colour and size come from XML attributes. The size defaults to 28 px, because
     * getDimensionPixelSize returns pixels.
     */
    private int txtColor;
    private float txtSize;

    /**
     * descent minus ascent, used as the baseline step between lines.
     */
    private float tvHeight;
    /**
     * bottom minus top, the full line box, used to size the view.
     */
    private float canvasHeight;
    private Paint tvPaint;

    private String drawTxt ="";

    /**
     * Width kept free for the "..." when the second line is cut.
     */
    private float endStrWidth =0;

    public BookShelfTextViews(Context context) {
        this(context, null);
    }

    public BookShelfTextViews(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BookShelfTextViews(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BookShelfTextViews, defStyle, 0);
        this.txtColor = a.getColor(R.styleable.BookShelfTextViews_bs_txt_color, Color.parseColor("#545454"));
        this.txtSize= a.getDimensionPixelSize(R.styleable.BookShelfTextViews_bs_txt_size,28);
        a.recycle();
        initResource();
    }

    private void initResource() {
        tvPaint = new Paint();
        tvPaint.setAntiAlias(true);//消除锯齿
        tvPaint.setTextSize(txtSize);//字体大小
        tvPaint.setStyle(Paint.Style.FILL);//设置画笔风格
        tvPaint.setColor(txtColor);//设置画笔颜色
        Paint.FontMetrics fontMetrics = tvPaint.getFontMetrics();
        this.tvHeight =fontMetrics.descent-fontMetrics.ascent;
        this.canvasHeight=fontMetrics.bottom-fontMetrics.top;
        this.endStrWidth =tvPaint.measureText(END_STR,0,END_STR.length());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Defaults to two line boxes tall and 100 px wide. EXACTLY takes the spec size, and
        // AT_MOST takes the smaller of the two.
        int wHeight = (int) (canvasHeight *MAX_LINES);
        int wWidth = 100;

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        if (widthMode == MeasureSpec.EXACTLY) {
            wWidth = widthSize;
        } else if (widthMode == MeasureSpec.AT_MOST) {
            wWidth = Math.min(wWidth, widthSize);
        }

        if (heightMode == MeasureSpec.EXACTLY) {
            wHeight = heightSize;
        } else if (heightMode == MeasureSpec.AT_MOST) {
            wHeight = Math.min(wHeight, heightSize);
        }
        setMeasuredDimension(wWidth, wHeight);
    }

    /**
     * Fetched once, then changed in place on each draw.
     */
    ViewGroup.LayoutParams params=null;

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Empty text draws nothing and leaves the current height alone.
        if(StringUtil.isEmpty(drawTxt))return;
        float mWidth=canvas.getWidth();
        try{
            List<String> txts=getLinesData(drawTxt, mWidth);
            if(params==null){
                params=getLayoutParams();
            }
            // setLayoutParams asks for a new layout, so a one-line title shrinks the view to one
            // line box.
            params.height=(int) (this.canvasHeight*txts.size());
            setLayoutParams(params);
            drawTextByLinesData(canvas,mWidth,txts);
        }catch (Exception e){
            e.printStackTrace();
            // Reached when any part of the split throws, for instance a substring index below 0 on
            // a very short first line.
            drawTextByException(canvas,mWidth);
        }
    }

    /**
     * 发生异常，绘制文本
     * @param canvas
     * @param mWidth
     */
    private void drawTextByException(Canvas canvas, float mWidth) {
        // A simple break by width: no punctuation handling and no ellipsis, and the view is set to
        // two line boxes whenever a second line exists.
        int maxCount=tvPaint.breakText(drawTxt,0,drawTxt.length(),true,mWidth,null);
        String firstLine=drawTxt.substring(0,maxCount);
        canvas.drawText(firstLine,0,tvHeight,tvPaint);

        if(drawTxt.length()>firstLine.length()){
            if(params==null){
                params=getLayoutParams();
            }
            params.height=(int) (this.canvasHeight*MAX_LINES);
            setLayoutParams(params);

            String secondtxt=drawTxt.substring(firstLine.length());
            int secondCount=tvPaint.breakText(secondtxt,0,secondtxt.length(),true,mWidth,null);
            String secondLine=secondtxt.substring(0,secondCount);
            canvas.drawText(secondLine,0,tvHeight*MAX_LINES,tvPaint);
        }

    }


    private void drawTextByLinesData(Canvas canvas,float mWidth,List<String> txts){
        for(int i=0;i<txts.size();i++){
            String name=txts.get(i);
            // The baseline of line i is tvHeight*(i+1), at x 0.
            canvas.drawText(name,0,tvHeight*(i+1), tvPaint);
        }
    }

    private float getFontPadding(float mWidth,String txt){
        txt=checkTxtAppend(txt);
        float dWidth=tvPaint.measureText(txt);
        return (mWidth-dWidth)/(MAX_ONE_LIEN_SIZE-1);
    }


    private String checkTxtAppend(String txt){
        if(txt.length()>MAX_ONE_LIEN_SIZE){
            return txt;
        }
        StringBuilder sb=new StringBuilder(txt);
        int needAppendSize=MAX_ONE_LIEN_SIZE-txt.length();
        String appendCh=String.valueOf(txt.charAt(0));
        for(int i=0;i<needAppendSize;i++){
            sb.append(appendCh);
        }
        return sb.toString();
    }


    private List<String> getLinesData(String txt,float mWidth){
        List<String> rArray=new ArrayList<>();
        // breakText counts how many leading characters fit mWidth.
        int maxCount=tvPaint.breakText(txt,0,txt.length(),true,mWidth,null);
        String firstLine=txt.substring(0,maxCount);
        // A first line with no ASCII letter or digit that ends in punctuation may lose its last
        // two characters; getEndWithNoPointStr keeps the cut only if the result does not end in
        // punctuation.
        if(!checkStrHasLetterOrDigit(firstLine)&&checkStrEndWithPoint(firstLine)){
            firstLine=getEndWithNoPointStr(firstLine);
        }
        String secondtxt="";
        if(txt.length()>firstLine.length()){
            // Example: "ABCDEFGH，IJ" where eight chars fit. The next char "，" is punctuation and
            // neither "ABCDEFGH" nor "ABCDEFG" ends in punctuation, so "H" moves down and the
            // second line starts "H，IJ".
            if(checkStrEndWithPoint(txt.substring(0,firstLine.length()+1))&&!checkStrEndWithPoint(firstLine)&&!checkStrEndWithPoint(firstLine.substring(0,firstLine.length()-1))){
                firstLine=firstLine.substring(0,firstLine.length()-1);
            }
            secondtxt=txt.substring(firstLine.length()).trim();

            float resetWidth=tvPaint.measureText(secondtxt,0,secondtxt.length());
            boolean endStrIsNum=checkStrHasLetterOrDigit(secondtxt);

            if(mWidth-resetWidth<endStrWidth){
                int endIndex=tvPaint.breakText(secondtxt,0,secondtxt.length(),true,mWidth-endStrWidth,null);
                secondtxt=secondtxt.substring(0,endIndex)+END_STR;
            }


        }
        rArray.add(firstLine);
        if(!StringUtil.isEmpty(secondtxt))rArray.add(secondtxt);
        return rArray;
    }

    private String getEndWithNoPointStr(String txt){
        String trimmed=txt.substring(0,txt.length()-2);
        if(!checkStrEndWithPoint(trimmed))return trimmed;
        return txt;
    }

    private boolean checkStrEndWithPoint(String txt){
        // True when the last char is an ASCII or full-width comma, full stop, question mark or
        // exclamation mark.
        return txt.matches(".*[,，.。?？!！]$");
    }

    private boolean checkStrHasLetterOrDigit(String txt){
        // True if any ASCII letter or digit appears anywhere.
        return txt.matches(".*[a-zA-Z0-9]+.*");
    }

    public void setText(String txt){
        // postInvalidate lets this be called from a thread other than the UI thread.
        this.drawTxt=txt.trim();
        postInvalidate();
    }
}
