/*
 * Draws a grid chart whose size comes from three string lists. Alternate columns are shaded, one
 * horizontal line is drawn for each y entry after the first, and one vertical line is drawn for
 * each x entry, with a label under every even index. A polyline is built from "x,y" point strings.
 * Row and column spacing are computed once, in onSizeChanged, and every draw step reads them
 * together with tvWidth and tvHeight, so the data has to be set before the view first gets its
 * size; until then the spacing keeps its default of zero. mPaint is shared by the bands, grid
 * lines and polyline, so each step sets its own colour, width and style.
 */
package com.pelverix.widget;

import commonutil.DensityUtil;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.pelverix.R;

import java.util.List;

public class GraphView extends View {

	private static final String TAG=GraphView.class.getSimpleName();;
	private int shaftXColor;
	private int shaftYColor;
	private float shaftXStrokeWidth;
	private float shaftYStrokeWidth;
	private Paint mPaint,mTextPaint;
	private int defaultShaftColor=Color.parseColor("#b9d7ff");
	private float defaultStrokeWid=10;
	private List<String> xValue=null;
	private List<String> yValue=null;
	private List<String> pointData=null;
	/**
	 * Pixel distance between neighbouring horizontal lines and between neighbouring vertical
	 * lines; only onSizeChanged sets them.
	 */
	float rowSpacing,columnSpacing;

	/**
	 * Height reserved at the bottom for x labels and width reserved at the left before the first
	 * vertical line; each stays 0 unless the first entry it is checked against is non-empty.
	 */
	float tvHeight=0,tvWidth=0;
	/**
	 * Lets onSizeChanged compute the spacing only once; it is set only after the data check
	 * passes, so a size change with no data leaves it false.
	 */
	boolean isMeasure=false;

	float lastXLineStrokeWidth=2;

	private Path pointPath;

	public GraphView(Context context) {
		this(context,null);
	}

	public GraphView(Context context,AttributeSet attrs) {
		super(context, attrs);
		// Indices 0 and 2 give the x and y line colours and 1 and 3 their widths, with the
		// defaults used when an attribute is absent.
		TypedArray ta=context.obtainStyledAttributes(attrs, R.styleable.GraphView);
		shaftXColor=ta.getColor(0, defaultShaftColor);
		shaftYColor=ta.getColor(2, defaultShaftColor);
		shaftXStrokeWidth=ta.getDimension(1, defaultStrokeWid);
		shaftYStrokeWidth=ta.getDimension(3, defaultStrokeWid);
		ta.recycle();
		initValue();
	}
	
	private void initValue(){
		mPaint=new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setStyle(Paint.Style.FILL);
		CornerPathEffect cornerPathEffect = new CornerPathEffect(DensityUtil.dip2px(getContext(), 4));
		mPaint.setPathEffect(cornerPathEffect);
		mTextPaint = new Paint();
		mTextPaint.setStyle(Paint.Style.FILL);
		mTextPaint.setAntiAlias(true);
		mTextPaint.setStrokeWidth(shaftXStrokeWidth);
		mTextPaint.setColor(Color.parseColor("#dddddd"));
		mTextPaint.setTextSize(DensityUtil.dip2px(getContext(), 12));
		pointPath = new Path();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if((xValue==null||xValue.size()==0)&&(yValue==null||yValue.size()==0)&&(pointData==null||pointData.size()==0))
			return;
		if(isMeasure){
			return;
		}
		isMeasure=true;
		if(!TextUtils.isEmpty(xValue.get(0)))
			tvHeight=getTextHeight();
		// With a height of 400, a label height of 20 and five y entries, rows come out (400 - 20)
		// / 4 = 95 apart, so the last line sits at the top of the label strip.
		rowSpacing=(getHeight()-tvHeight)/(yValue.size()-1);
		if(!TextUtils.isEmpty(yValue.get(0)))
			tvWidth=getXTvWidthMax();
		columnSpacing=(getWidth()-tvWidth)/(xValue.size()-1);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if(xValue==null||xValue.size()==0)
			return;
		if(yValue==null||yValue.size()==0)
			return;
		if(pointData==null||pointData.size()==0)
			return;

		// Bands are drawn first so the grid lines and polyline paint over them.
		drawRect(canvas);
		drawAllXLine(canvas, rowSpacing);
		drawAllYLine(canvas, columnSpacing);
		drawPointPath(canvas);
	}

	private void drawPointPath(Canvas canvas){
		pointPath.reset();

		mPaint.setColor(getContext().getResources().getColor(R.color.col_529bff));

		mPaint.setStrokeWidth(6);
		mPaint.setStyle(Paint.Style.STROKE);
		// The x span leaves out the reserved left width; a point x of 16 maps to its right end,
		// and 4 maps to a quarter of the way across.
		float total_width = canvas.getWidth() - tvWidth;
		float fromx,fromy;
		float totalHeight = rowSpacing*(yValue.size()-1);
		// The path starts at the left edge at the height of the last point, then runs through the
		// points in list order.
		String str = pointData.get(pointData.size()-1);
		String[] splitStr = str.split(",");
		// Each unit of the point's y rises two rows from the bottom line: in the example, y = 1
		// gives 380 - 2 * 95 = 190.
		fromy = totalHeight-rowSpacing*2*Float.parseFloat(splitStr[1]);
		// Heights at or below the bottom are clamped 12 px above it, and a height of exactly 0 is
		// moved down 6 px, so the 6 px stroke is not cut at the bottom line or the top edge.
		float height = totalHeight - 12;
		if(fromy >= height){
			fromy = height;
		}else if(fromy==0){
			fromy = fromy + 6;
		}
		pointPath.moveTo(0,fromy);
		for(int i=0;i<pointData.size();i++){
			String point = pointData.get(i);
			String[] splitPoint = point.split(",");
			fromx  = total_width*Float.parseFloat(splitPoint[0])/16;
			fromy  = totalHeight-rowSpacing*2*Float.parseFloat(splitPoint[1]);
			if(fromy >= height){
				fromy = height;
			}else if(fromy==0){
				fromy = fromy + 6;
			}
			pointPath.lineTo(fromx, fromy);
		}
		canvas.drawPath(pointPath, mPaint);
		pointPath.close();
	}

	//画所有横向的线
	private void drawAllXLine(Canvas canvas, float rowSpacing){
		// Index 0 is skipped, so no line falls on the top edge; with five rows 95 px apart, lines
		// land at 95, 190, 285 and 380.
		mPaint.setColor(shaftXColor);
		mPaint.setStrokeWidth(shaftXStrokeWidth);
		for(int i=0; i<yValue.size(); i++){
			if(i==0)continue;
			float currentHeight = i*rowSpacing;
			if(i==yValue.size()-1){//最具底部
				mPaint.setColor(Color.parseColor("#e4ecf8"));
				mPaint.setStrokeWidth(lastXLineStrokeWidth);
				// The bottom line is lifted by its own stroke width, from 380 to 378 in the
				// example, so it is drawn fully inside the view.
				currentHeight = currentHeight-lastXLineStrokeWidth;
			}
			canvas.drawLine(tvWidth, currentHeight, getWidth(), currentHeight, mPaint);


		}
	}

	//画所有纵向的线
	private void drawAllYLine(Canvas canvas, float columnSpacing){
		mPaint.setColor(shaftYColor);
		mPaint.setStrokeWidth(shaftYStrokeWidth);

		// All labels are offset by the widest x label, so every label gets the same shift.
		float maxTextWidth = getXTvWidthMax();
		for(int i=0; i<xValue.size(); i++){
			float _from=i*columnSpacing;

			float point_x = _from-maxTextWidth/2;//drawText()要调整文本的位置

			if(i==0){
				//最左边的线避开左侧文本
				_from+=shaftYStrokeWidth;

				// The first label starts at the first line rather than being centred on it, which
				// keeps it inside the view.
				point_x=_from+tvWidth;
			}else if(i==(xValue.size()-1)){
				//最右边的线避开右侧文本
				_from-=shaftYStrokeWidth;
				// The last label is moved left by the full widest-label width rather than half, so
				// it ends short of the right edge.
				point_x = _from-maxTextWidth;
			}


			canvas.drawLine(_from+tvWidth, 0, _from+tvWidth, getHeight()-tvHeight, mPaint);

			// Labels go under even indices only, with their baseline at the view's bottom, inside
			// the strip reserved by tvHeight.
			if(i%2==0){canvas.drawText(xValue.get(i), point_x, getHeight(), mTextPaint);}
		}

	}
	//每一间隔画矩形
	private void drawRect(Canvas canvas){

		// Only even-index columns get a band one column wide, so shaded and plain columns
		// alternate; the first band starts past the left line's stroke.
		mPaint.setColor(Color.parseColor("#f9fbff"));
		mPaint.setStrokeWidth(1);
		mPaint.setStyle(Paint.Style.FILL);
		for(int i=0; i<xValue.size(); i++){
			if(i%2!=0){continue;}
			float left = i*columnSpacing;
			if(i==0){
				left+=shaftYStrokeWidth+1;
			}

			float right =  (i+1)*columnSpacing;
			float top = 0;

			float bottom = getHeight()-tvHeight-lastXLineStrokeWidth-1;
			canvas.drawRect(new RectF(left, top, right, bottom), mPaint);
		}
	}

	/**
	 * This is the only setter that requests a redraw; setData, setxValue and setyValue just store
	 * the lists, and none of them recompute the spacing.
	 */
	public void setPoint(final List<String> data){
		pointData = data;
		postInvalidate();
	}

	public void setxValue(List<String> data) {
		this.xValue = data;
	}

	public void setData(List<String> xValue,List<String> yValue,List<String> pointData){
		this.xValue=xValue;
		this.yValue=yValue;
		this.pointData=pointData;
	}

	public void setyValue(List<String> data) {
		this.yValue = data;
	}

	private float getTextWidth(String content) {
		return mTextPaint.measureText(content, 0, content.length());
	}

	public float getTextHeight(){
		Paint.FontMetrics fm = mTextPaint.getFontMetrics();
		// Ascent is negative, so the difference is the full text line height.
		return fm.descent-fm.ascent;
	}

	private float getXTvWidthMax(){
		float max_x = 0;
		for(int i=0; i<xValue.size(); i++){
			String str = xValue.get(i);
			max_x = Math.max(max_x, getTextWidth(str));
		}
		return max_x;
	}

	
	

}
