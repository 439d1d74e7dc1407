/*
 * A zoomable image view that turns touch input into pinch zoom, double-tap zoom steps, panning and
 * page-turn broadcasts. onTouchEvent feeds a ScaleGestureDetector only for multi-finger events,
 * and a GestureDetector whenever no pinch is in progress. It then snaps the image back to scale 1
 * if it shrank below it. The two inner listeners share the view's fields: mCurrentScaleFactor
 * carries the zoom between pinches and double taps, isTurn limits each gesture to one page turn
 * until ACTION_UP clears it, and mbshowTitle, toggled by a centre tap, makes the zoom and pan
 * handlers return early.
 */
package com.solnevik.imagezoom;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewConfiguration;

import com.pelverix.base.SupperApplication;

/**
 * 此类继承于ImageViewTouchBase，为手势触摸类，
 * 手势可以监听到放大缩小手势、双击、滑动手势。
 */
public class ImageViewTouch extends ImageViewTouchBase {
	/**
	 * Lower clamp for pinch and double-tap targets; a result below 1 is pulled back to 1 by
	 * onTouchEvent on the next move or on release.
	 */
	static final float MIN_ZOOM = 0.6f;
	
	public static final String TAG = "ImageViewTouch";
	
	//手势
	protected ScaleGestureDetector mScaleDetector;
	protected GestureDetector mGestureDetector;
	protected int mTouchSlop;
	/**
	 * Scale that a pinch multiplies from; onScale keeps it during a pinch, onZoom keeps it
	 * otherwise, and a double tap sets it directly.
	 */
	protected float mCurrentScaleFactor;
	/**
	 * Step added by a double tap, reset to a third of the max zoom whenever a rotate bitmap is
	 * reset.
	 */
	protected float mScaleFactor;
	/**
	 * 1 means the next double tap zooms in, -1 means it returns to scale 1; a pinch sets -1.
	 */
	protected int mDoubleTapDirection;
	protected GestureListener mGestureListener;
	protected ScaleListener mScaleListener;
	
	protected Bitmap mBitmap = null;
	
	private boolean mbshowTitle = false;
	
	/**
	 * Set by the first scroll at scale 1 or the first fling near it, whether or not a broadcast
	 * went out; cleared on ACTION_UP.
	 */
	private boolean isTurn = false;
	
	/**
	 * Set when the snap back to scale 1 already ran during ACTION_MOVE, so ACTION_UP runs it again
	 * only if the image is still below scale 1.
	 */
	private boolean isTurnFinish = false;
	
	/**
	 * Used to send the page-turn and tap broadcasts.
	 */
	private Context mContext;

	public ImageViewTouch(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}

	public ImageViewTouch(Context context) {
		super(context);
		mContext = context;
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		Log.d(TAG , "setImageDrawable");
		
		// Alternates on each call: with no stored bitmap the drawable must be a BitmapDrawable,
		// and its bitmap is kept and handed to setImageBitmapReset; with one stored, the reference
		// is simply dropped.
		if (mBitmap == null){
			final BitmapDrawable bd = (BitmapDrawable) drawable;
			mBitmap = bd.getBitmap();
			Log.d(TAG , "setImageDrawable" + " : " +  "bmp = " + mBitmap);
			setImageBitmapReset(mBitmap, 0, false);
		}else{
			mBitmap = null;
		}
		
		// A new image leaves title mode, so zoom and pan work again.
		if (mbshowTitle){
			mbshowTitle = false;
		}
	}

	@Override
	protected void init() {
		super.init();
		mTouchSlop = ViewConfiguration.getTouchSlop();
		mGestureListener = new GestureListener();
		mScaleListener = new ScaleListener();
		
		// Both detectors must exist before onTouchEvent runs, since it calls them without checks.
		mScaleDetector = new ScaleGestureDetector(getContext(), mScaleListener);
		mGestureDetector = new GestureDetector( getContext(), mGestureListener, null, true );
		mGestureDetector = new GestureDetector( getContext(), mGestureListener, null );
		
		// Start at scale 1, with the first double tap zooming in.
		mCurrentScaleFactor = 1f;
		mDoubleTapDirection = 1;
	}

	@Override
	public void setImageRotateBitmapReset(RotateBitmap bitmap, boolean reset) {
		
		super.setImageRotateBitmapReset( bitmap, reset );		
		// Example: a max zoom of 3 gives a double-tap step of 1.
		mScaleFactor = getMaxZoom() / 3;
		Log.d(TAG , "setImageRotateBitmapReset" + " : " +  "mScaleFactor = " + mScaleFactor);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		//手势处理
		 // 两个手指事件
		if ( event.getPointerCount() >= 2 )
			mScaleDetector.onTouchEvent( event );
		
		// Pinch and tap/scroll handling exclude each other: while a pinch runs, the gesture
		// detector gets no events.
		if ( !mScaleDetector.isInProgress() ){
			mGestureDetector.onTouchEvent( event );
		}
		
		int action = event.getAction();
		switch ( action & MotionEvent.ACTION_MASK ) {
	        case MotionEvent.ACTION_UP:
	        	// On release, snap back to 1 unless the move phase already did so and the image
	        	// has since stayed at or above 1; e.g. scale 0.8 at release calls zoomTo(1, 50).
	        	if (!isTurnFinish || getScale() < 1.0f){
	        		float scale = getScale();
			    	if ( scale < 1.0f){
						zoomTo( 1.0f, 50 );
					}
	        	}
        		// Both flags are reset so the next gesture may snap back and turn a page again.
        		isTurnFinish = false;
				isTurn = false;
				break;
		    case MotionEvent.ACTION_MOVE:
		    	// Moves snap back at most once per gesture, guarded by isTurnFinish.
		    	if (!isTurnFinish){
		    		float scale = getScale();
			    	if ( scale < 1.0f){
						zoomTo( 1.0f, 50 );
						isTurnFinish = true;
					}
		    	}
        	break;
		}
		
		// Returning true consumes every event, so the view keeps receiving the whole gesture.
		return true;
	}
	
	@Override
	protected void onZoom( float scale ) {
		super.onZoom( scale );
		// During a pinch onScale keeps mCurrentScaleFactor itself; outside one, any zoom reported
		// here becomes the new pinch base.
		if ( !mScaleDetector.isInProgress() )
			mCurrentScaleFactor = scale;
	}

	/**
	 * Returns the next double-tap target and flips the direction. Example with max zoom 3 and step
	 * 1: from scale 1, 1 + 2 ≤ 3, so it returns 2; from 1.5, 3.5 > 3, so it returns 3; the tap
	 * after either returns 1.
	 */
	protected float onDoubleTapPost( float scale, float maxZoom ) {
		if ( mDoubleTapDirection == 1 ) {
			if ( (scale + ( mScaleFactor * 2 )) <= maxZoom ) {
				mDoubleTapDirection = -1;
				return scale + mScaleFactor;
			} else {
				mDoubleTapDirection = -1;
				return maxZoom;
			}
		} else {
			mDoubleTapDirection = 1;			
			return 1f;
		}
	}
	
	
	/**
	 * @Description: 缩放手势监听类
	 * 
	 */
	class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		@Override
		public boolean onScale( ScaleGestureDetector detector ) {
			
			if (mbshowTitle)
				return false;
			
			float span = detector.getScaleFactor();
			// Each event multiplies the running scale, then clamps it to [MIN_ZOOM, max]; e.g. 1.0
			// × 1.2 gives 1.2, while 2.8 × 1.2 = 3.36 clamps to 3 when max is 3.
			float targetScale = mCurrentScaleFactor * span;
			targetScale = Math.min( getMaxZoom(), Math.max( targetScale, MIN_ZOOM ) );
			zoomTo( targetScale, detector.getFocusX(), detector.getFocusY() );
			mCurrentScaleFactor = Math.min( getMaxZoom(), Math.max( targetScale, MIN_ZOOM ) );
			// After a pinch, the next double tap resets to 1 instead of zooming further.
			mDoubleTapDirection = -1;
			invalidate();
			return true;
		}
	}

	
	/**
	 * @Description: 手势监听类
	 * 
	 */
	class GestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDoubleTap( MotionEvent e ) {
			
			if (mbshowTitle)
				return false;
			
			float scale = getScale();
			
			Log.d(TAG, "onDoubleTapm" + " : " +  "scale = " + scale );
			// The target comes from onDoubleTapPost, which also flips the direction, and is
			// clamped like a pinch.
			scale = onDoubleTapPost(scale, getMaxZoom());
			float targetScale = scale;
			
			targetScale = Math.min( getMaxZoom(), Math.max( targetScale, MIN_ZOOM ) );
			mCurrentScaleFactor = targetScale;
			Log.d(TAG, "onDoubleTapm" + " : " +  "mCurrentScaleFactor = " + mCurrentScaleFactor );
			zoomTo( mCurrentScaleFactor,  e.getX(), e.getY(), 300f );
			invalidate();
			return super.onDoubleTap( e );
		}
		
		
		@Override
		public boolean onScroll( MotionEvent e1, MotionEvent e2, float distanceX, float distanceY ) {
			
			if ( e1 == null || e2 == null )
				return false;

			if ( e1.getPointerCount() > 1 || e2.getPointerCount() > 1 )
				return false;

			if ( mScaleDetector.isInProgress() )
				return false;

			
			// Only at exactly scale 1 does a scroll turn pages, and only on the first scroll of a
			// gesture. distanceX is the previous x minus the current x, so a finger moving right
			// gives a negative value and "turning_last". A move within 5 px sends nothing but
			// still sets isTurn.
			if (getScale() == 1.0f){
				if (isTurn){
					return false;
				}else{
					Intent intent = null;
					isTurn = true;
					if (distanceX < -5){
						intent = new Intent("turning_last");
						mContext.sendBroadcast(intent);
					}else if (distanceX > 5){
						intent = new Intent("turning_next");
						mContext.sendBroadcast(intent);
					}
				}
			}
			
			// Title mode stops panning but not the page turn above.
			if (mbshowTitle){
				return false;
			}
			
			// Negated so the image follows the finger.
			float xMoveDistance = -distanceX;
			Log.d(TAG, "onScroll" + " : " +  "-distanceX = " + xMoveDistance);
			
			float yMoveDistance = -distanceY;
			Log.d(TAG, "onScroll" + " : " +  "-distanceY = " + yMoveDistance);
			
			scrollBy( xMoveDistance, yMoveDistance );
			
			invalidate();
			return super.onScroll( e1, e2, distanceX, distanceY );
		}
		
		
		@Override
		public boolean onFling( MotionEvent e1, MotionEvent e2, float velocityX, float velocityY ) {
			if ( e1.getPointerCount() > 1 || e2.getPointerCount() > 1 )
				return false;

			if ( mScaleDetector.isInProgress() )
				return false;
			

			if (mbshowTitle){
				return false;
			}
			
			// Near rest scale (up to 1.05) the first fling turns the page when the start-to-end x
			// difference exceeds 5 px, then returns without panning; e.g. from x 500 to 300 gives
			// 200 and "turning_next".
			if(!isTurn && (getScale() <= 1.05f)){
				isTurn = true;
				if(e1.getX() - e2.getX() > 5){
					Log.i(TAG, "onFling" + " : " +  "should turning Right!");
					final Intent intent = new Intent("turning_next");
					mContext.sendBroadcast(intent);
				}else if(e2.getX() - e1.getX() > 5){
					Log.i(TAG, "onFling" + " : " +  "should turning LEFT!");
					final Intent intent = new Intent("turning_last");
					mContext.sendBroadcast(intent);
				}
				return false;
			}
			

			final float diffX = e2.getX() - e1.getX();
			final float diffY = e2.getY() - e1.getY();
			
			Log.d(TAG, "onFling" + " : " +  "diffX = " + diffX );
			Log.d(TAG, "onFling" + " : " +  "scale = " + getScale() );
			
			
			// Only a fast fling, over 800 on either axis, pans, and then by half the finger
			// displacement; e.g. a 400 px drag right passes 200 to scrollBy.
			if ( Math.abs( velocityX ) > 800 || Math.abs( velocityY ) > 800 ) {
				scrollBy( diffX / 2, diffY / 2, 300 );
				invalidate();
			}
			return super.onFling( e1, e2, velocityX, velocityY );
		}
		
		
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			final float x = e.getX();
			// The screen splits into quarters: the left quarter broadcasts "turning_last", the
			// right quarter "turning_next", and the middle half sends a third broadcast and
			// toggles title mode; e.g. width 1080 gives bounds 270 and 810.
			final int screenWidth = SupperApplication.getScreenWidth();
			
			if(x < (screenWidth / 4)){
				final Intent intent = new Intent("turning_last");
				mContext.sendBroadcast(intent);
			}else if(x > (screenWidth * 3 / 4)){
				final Intent intent = new Intent("turning_next");
				mContext.sendBroadcast(intent);
			}else{
				Intent intent = new Intent("show_you_sisiter");
				mContext.sendBroadcast(intent);
				
				mbshowTitle = !mbshowTitle;
			}
			
			return super.onSingleTapConfirmed(e);
		}
	}
	
	
	/**
	 * Requires a stored bitmap; it is recycled and must not be drawn again, and the next
	 * setImageDrawable takes the store-and-reset branch.
	 */
	public void clearBitmap(){
		mBitmap.recycle();
		mBitmap = null;
	}
	
	
}
