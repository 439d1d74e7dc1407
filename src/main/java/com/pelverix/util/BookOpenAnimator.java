/*
 * Plays a book-opening transition over a shelf cover. open() copies the cover image into an
 * overlay FrameLayout that fills the given container. Over 700 ms that copy flips 180 degrees
 * around its left edge, while a background layer grows to cover the container and a loading image
 * and slogan text grow toward its centre. close() runs the same motion backwards after a 500 ms
 * delay, then removes the overlay, recycles the bitmaps and calls CloseCallback. Geometry computed
 * in prepareOpen is kept in fields that both animators read on every frame, and one shared
 * listener chooses the callback from state. Only close moves state off 1, so it must run before
 * another open can succeed.
 */
package com.pelverix.util;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;

import com.core.sdk.core.Logger;
import com.pelverix.R;

import com.pelverix.base.SupperActivity;
import com.pelverix.core.ThemeManager;
import commonutil.DensityUtil;
import commonutil.FileUtil2;
import commonutil.StringUtil;

/**
 * 
 * a 3d book cover animator
 */
public class BookOpenAnimator {

	private static final String TAG = BookOpenAnimator.class.getSimpleName();
	/**
	 * Overwritten on each open; read only when the open animation ends.
	 */
	private OpenCallback openCallback;
	/**
	 * Overwritten on each close; called after the overlay has been released.
	 */
	private CloseCallback closeCallback;
	/**
	 * Set only by the first open that supplies one; later containers are ignored, and release
	 * removes the overlay from this one.
	 */
	private ViewGroup container;
	/**
	 * Used only by startCloseAnimation, to reload the cover from its cache file when pageBitmap is
	 * gone.
	 */
	private String cacheKey;
	private FrameLayout animLayout;
	private ImageView sourceView, pageView,loadingView,backgroundView;
	private TextView textView;
	/**
	 * pageBitmap is the cropped copy shown by pageView and drawingCache is its source; release
	 * recycles both.
	 */
	private Bitmap pageBitmap,drawingCache;
	/**
	 * fullScale is the background's end scale; smallScale is the page's end scale.
	 */
	private float fullScaleX,fullScaleY,smallScaleX, smallScaleY;
	private final float maxRotation = -180f;
	
	/**
	 * All six offsets are recomputed by each successful prepareOpen and are read by both
	 * animators.
	 */
	private float pageOffsetY = 0;
	private float pageOffsetX = 0;
	private float loadingOffsetX = 0;
	private float loadingOffsetY = 0;
	private float textOffsetX = 0;
	private float textOffsetY = 0;
	/** 控件源位置 **/
	private int[] location = { 0, 0 };
	private int backgroundRes = -1;
	private final AccelerateInterpolator interpolator = new AccelerateInterpolator();
	/**
	 * 0 before any open, 1 while opening or open, 2 once closing has started; it stays 2 after the
	 * close ends.
	 */
	private int state = 0;
	/**
	 * Kept so prepareOpen can end a running close and the listener can tell the close animator
	 * apart from an open one.
	 */
	private ValueAnimator closeAnimator;

	/**
	 * 是否未打开
	 */
	public boolean isNotOpening() {
		// True for both 0 and 2.
		return this.state != 1;
	}
	
	public BookOpenAnimator() {

	}
	
	public static BookOpenAnimator newInstance(){
		return new BookOpenAnimator();
	}

	/**
	 * 关闭动画
	 */
	public synchronized void close(CloseCallback closeCallback) {
		// Does nothing unless state is 1, and in that case the callback is never called.
		startCloseAnimation(closeCallback);
	}
	
	/**
	 * 打开动画
	 * 
	 * 
	 * @param srcView
	 * @param callback
	 * @return
	 * <li>-1，已经打开了</li>
	 * <li>-2，无效的源控件</li>
	 * 
	 */
	public synchronized int open(Context context,ViewGroup container,View srcView,String cacheKey,int bgResId,OpenCallback callback) {
		// bgResId, cacheKey and the callback are replaced even when prepareOpen then returns -1.
		if (this.container == null) {
			this.container = container;
		}
		this.backgroundRes = bgResId;
		this.cacheKey = cacheKey;
		this.openCallback = callback;
		return prepareOpen(context,srcView);
	}

	/**
	 * Returns 0 once the animation starts, -1 while state is 1, and -2 if srcView is not a
	 * ViewGroup or lacks the cover image view. A close still running is ended first.
	 */
	private int prepareOpen(Context context, View srcView) {
		// Nothing is built and no field but those set in open changes.
		if (this.state == 1) {
			return -1;
		}
		if (this.closeAnimator != null && this.closeAnimator.isStarted()) {
			// Ending the close fires the shared listener at once, which releases the old overlay
			// and calls its close callback before a new overlay is built.
			this.closeAnimator.end();
		}
		ViewGroup parent = null;
		if (srcView instanceof ViewGroup) {
			parent = (ViewGroup) srcView;
		}
		if (parent == null) {
			return -2;
		}
		this.sourceView = parent.findViewById(R.id.item_book_shelf_iv);
		if(sourceView==null){
			return -2;
		}
		// Writes into location in place, so an array given through setLocation has its contents
		// overwritten.
		sourceView.getLocationInWindow(location);

		if (!SupperActivity.isTranslucentSupported(context)) {
			// Without translucent status bar support, the window y is reduced by the status bar
			// height before it is used as a translation inside the overlay.
			location[1] -= DensityUtil.getStatusBarHeightByContext(context);
		}
		animLayout = new FrameLayout(context);
		container.addView(animLayout,this.createLayoutParams());
		
		
		ScaleType scaleType=sourceView.getScaleType();
		pageView = new ImageView(context);
		// The cover's scale type is reused, with CENTER_CROP as the fallback.
		pageView.setScaleType(scaleType==null?ScaleType.CENTER_CROP:scaleType);
		pageView.setBackgroundColor(Color.parseColor("#000000"));
		
		pageView.setX(location[0]);
		pageView.setY(location[1]);
		
		// Destroying first forces buildDrawingCache to capture the cover's current content.
		sourceView.destroyDrawingCache();
		sourceView.setDrawingCacheEnabled(true);
		sourceView.buildDrawingCache();
		drawingCache = sourceView.getDrawingCache();
		int o=DensityUtil.dip2px(context, 6);
		// Crops 6 dp from every side; if 6 dp is 12 px, a 200x300 cache gives a 176x276 bitmap
		// starting at (12,12).
		pageBitmap = Bitmap.createBitmap(drawingCache,o,o,drawingCache.getWidth()-2* o, drawingCache.getHeight()-2* o);
		pageView.setImageBitmap(pageBitmap);
		
		boolean isNightTheme = ThemeManager.getInstance().getThemeName()
				.equals("night");
		
		backgroundView = new ImageView(context);
		backgroundView.setScaleType(scaleType==null?ScaleType.CENTER_CROP:scaleType);
		if(isNightTheme){
			backgroundView.setBackgroundColor(context.getResources().getColor(R.color.col_101418));
		}else{
			backgroundView.setBackgroundResource(backgroundRes);
		}
		
		backgroundView.setX(location[0]);
		backgroundView.setY(location[1]);
		
		
		// The loading image is 98x62 dp; the text box starts 30 dp larger in each dimension.
		int width = DensityUtil.dip2px(context, 98);
		int height = DensityUtil.dip2px(context, 62);
		int txtMarginTop_=DensityUtil.dip2px(context, 30);
		int txtHeight=height+txtMarginTop_;
		int txtWidth=width+txtMarginTop_;
		
		// Extra upward shift shared by the loading and text end positions.
		int target=DensityUtil.dip2px(context, 35);

		loadingView = new ImageView(context);
		loadingView.setScaleType(scaleType==null?ScaleType.CENTER_CROP:scaleType);
		
		if(isNightTheme){
			loadingView.setImageResource(R.drawable.book_read_loading_night);
		}else{
			loadingView.setImageResource(R.drawable.book_read_loading);
		}
		FrameLayout.LayoutParams loadingLP=new FrameLayout.LayoutParams(width, height);
		
		// textview text
		textView = new TextView(context);
		String txt = context.getResources().getString(R.string.app_slogan);
		textView.setText(txt);
		if(isNightTheme){
			textView.setTextColor(context.getResources().getColor(R.color.col_1c232c));
		}else{
			textView.setTextColor(Color.parseColor("#4D252728"));
		}
		textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		textView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
		
		try {
			// The measured text width replaces txtWidth; if measuring throws or gives 0, the width
			// stays 98+30 = 128 dp.
			float tmp=textView.getPaint().measureText(txt, 0, txt.length());
			if(tmp>0){
				txtWidth=(int)tmp;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		FrameLayout.LayoutParams txtLP=new FrameLayout.LayoutParams(txtWidth, txtHeight);
		int topOffset=DensityUtil.dip2px(context, 5);
		// The same 5 dp is also subtracted from both Y offsets.
		txtLP.setMargins(0, topOffset, 0, topOffset);
		
		// FrameLayout draws later children on top, so pageView covers the other layers. Background
		// and page take the cover's layout params so they start at its size.
		animLayout.addView(backgroundView,sourceView.getLayoutParams());
		animLayout.addView(loadingView,loadingLP);
		animLayout.addView(textView,txtLP);
		animLayout.addView(pageView,sourceView.getLayoutParams());
		
		
		Resources resources = context.getResources();
		DisplayMetrics displayMetrics = resources.getDisplayMetrics();
		int windowWidth = displayMetrics.widthPixels;
		// Height comes from the container and width from the display metrics.
		int windowHeight = this.container == null ? displayMetrics.heightPixels : this.container.getHeight();
		
		// Taking the larger ratio makes the scaled cover span both dimensions: with a 1080x1920
		// area and a 270x400 cover, 4.0 and 4.8 give 4.8.
		float widthScale = windowWidth / (float) sourceView.getWidth()*1f;
		float tmpScale = windowHeight / (float) sourceView.getHeight()*1f;
		fullScaleX= Math.max(widthScale, tmpScale);
		fullScaleY=fullScaleX;
		
		// The page ends a third as wide but full height: 1.6 by 4.8 in that example.
		smallScaleX = fullScaleX*1f/3f;
		smallScaleY =fullScaleY;

		// The offsets are recomputed on every open from the winning ratio. With a 1080x1920 container and a 270x400 cover,
		// pageOffsetX = (1080 - 270*4.8)/2 = -108 and pageOffsetY = (1920 - 400)/2 = 760.
		if (widthScale < tmpScale) {
			// pivotX is 0, so the scaled width extends right from the translation and must be
			// centred as a whole. pivotY is mid-height, so vertical scaling is symmetric and
			// centring the unscaled height is enough.
			pageOffsetX = (windowWidth - sourceView.getWidth() * tmpScale) / 2f;
			pageOffsetY = (windowHeight - sourceView.getHeight())/2f ;
		} else {
			pageOffsetX = (windowWidth - sourceView.getWidth() * widthScale) / 2f;
			pageOffsetY = (windowHeight - sourceView.getHeight())/2f ;
		}
		
		int wcenter=DensityUtil.dip2px(context, 10);
		// Loading is centred horizontally and raised above centre by 35+5+10 dp plus half its
		// height.
		loadingOffsetX=windowWidth / 2f - width/2f;
		loadingOffsetY=(windowHeight / 2) - height /2 - target - topOffset-wcenter;
		
		textOffsetX=windowWidth / 2f - txtWidth/2f;
		// Text is raised by 35+5 dp only, so it sits below the loading image.
		textOffsetY=windowHeight / 2f - txtHeight/2f- target - topOffset;
		
		if (SupperActivity.isTranslucentSupported(context)) {
			// With translucent status bars, both are moved down by half the status bar height.
			loadingOffsetY+=DensityUtil.getStatusBarHeightByContext(context)/2f;
			textOffsetY+=DensityUtil.getStatusBarHeightByContext(context)/2f;
		}

		Logger.e(TAG, "OpenBookAnimation()");
		// Set only on success; the -2 returns happen before any view is added.
		this.state = 1;
		startOpenAnimation();
		return 0;
	}

	private void startOpenAnimation() {
		// All four layers pivot on the left edge at half the cover's height, so the page turns
		// like a hinged cover.
		this.pageView.setPivotX(0f);
		this.pageView.setPivotY(sourceView.getHeight() / 2f);
		
		this.backgroundView.setPivotX(0f);
		this.backgroundView.setPivotY(sourceView.getHeight() / 2f);
		
		this.loadingView.setPivotX(0f);
		this.loadingView.setPivotY(sourceView.getHeight() / 2f);

		this.textView.setPivotX(0f);
		this.textView.setPivotY(sourceView.getHeight() / 2f);


		// Animates 0 to 1 as a shared progress; every property is derived from it through
		// interpolate.
		ValueAnimator bitmapAnim = ObjectAnimator
				.ofFloat(new float[] { 0.0f, 1.0f });
		
		bitmapAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				final float progress = ((Float) animation.getAnimatedValue())
						.floatValue();
				// Rotates from 0 to -180 degrees about the Y axis while moving from the cover's
				// spot to the centred offsets.
				BookOpenAnimator.this.pageView.setRotationY(interpolate(0, maxRotation, progress));
				BookOpenAnimator.this.pageView.setScaleX(interpolate(1, smallScaleX, progress));
				BookOpenAnimator.this.pageView.setScaleY(interpolate(1, smallScaleY, progress));
				BookOpenAnimator.this.pageView.setTranslationX(interpolate(location[0],pageOffsetX , progress));
				BookOpenAnimator.this.pageView.setTranslationY(interpolate(location[1],pageOffsetY , progress));
				
				
				// Loading and text grow from 0.3 to full size.
				BookOpenAnimator.this.loadingView.setScaleX(interpolate(0.3f, 1, progress));
				BookOpenAnimator.this.loadingView.setScaleY(interpolate(0.3f, 1, progress));
				BookOpenAnimator.this.loadingView.setTranslationX(interpolate(location[0],loadingOffsetX , progress));
				BookOpenAnimator.this.loadingView.setTranslationY(interpolate(location[1],loadingOffsetY , progress));
				
				BookOpenAnimator.this.textView.setScaleX(interpolate(0.3f, 1, progress));
				BookOpenAnimator.this.textView.setScaleY(interpolate(0.3f, 1, progress));
				BookOpenAnimator.this.textView.setTranslationX(interpolate(location[0], textOffsetX, progress));
				BookOpenAnimator.this.textView.setTranslationY(interpolate(location[1],textOffsetY , progress));


				// The background takes the same translation as the page but grows to fullScale,
				// filling the container.
				BookOpenAnimator.this.backgroundView.setScaleX(interpolate(1, fullScaleX, progress));
				BookOpenAnimator.this.backgroundView.setScaleY(interpolate(1, fullScaleY, progress));
				BookOpenAnimator.this.backgroundView.setTranslationX(interpolate(location[0],pageOffsetX , progress));
				BookOpenAnimator.this.backgroundView.setTranslationY(interpolate(location[1],pageOffsetY , progress));
			}
		});
		bitmapAnim.setStartDelay(0L);
		bitmapAnim.setDuration(700L);
		bitmapAnim.setInterpolator(this.interpolator);
		// The shared listener calls onOpened only if state is still 1 when this ends.
		bitmapAnim.addListener(this.animListener);
		bitmapAnim.start();
	}

	/**
	 * The array is read on every frame of both animations, so replacing it moves the point the
	 * close animation returns to. prepareOpen overwrites its contents.
	 */
	public void setLocation(int[] location) {
		this.location = location;
	}

	/**
	 * A bitmap that was never set counts as recycled.
	 */
	private boolean isBitmapRecycled(){
		if(this.pageBitmap == null || this.pageBitmap.isRecycled())
			return true;
		return false;
	}
	
	private void startCloseAnimation(CloseCallback closeCallback) {
		// Only state 1 can close; otherwise the callback is dropped.
		if(isNotOpening())
			return;
		if(isBitmapRecycled()){
			// Reloads from the cover cache file: it crops 20 px off left and top and shrinks each
			// side by 35, so 300x450 gives 265x415. Failures are printed and the close still runs.
			String path=PathUtil.getCoverCachePath(cacheKey);
			if(StringUtil.isNotEmpty(path)&&FileUtil2.fileExist(path)){
				try {
					drawingCache=BitmapFactory.decodeFile(path);
					pageBitmap = Bitmap.createBitmap(drawingCache,20,20,drawingCache.getWidth()-35, drawingCache.getHeight()-35);
					pageView.setImageBitmap(pageBitmap);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
		}
		// An open animator still running when close starts ends with state 2, so onOpened is never
		// called for it.
		this.state = 2;
		this.closeCallback = closeCallback;

		ValueAnimator bitmapAnim = ObjectAnimator.ofFloat(new float[] { 0.0F,
				1.0F });
		bitmapAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float progress = ((Float) animation.getAnimatedValue())
						.floatValue();

				// Each property runs its open path in reverse.
				pageView.setRotationY(interpolate(maxRotation, 0, progress));

				BookOpenAnimator.this.pageView.setScaleX(interpolate(smallScaleX,			1.0f, progress));
				BookOpenAnimator.this.pageView.setScaleY(interpolate(smallScaleY,			1.0f, progress));
				BookOpenAnimator.this.pageView.setTranslationX(interpolate(pageOffsetX, location[0], progress));
				BookOpenAnimator.this.pageView.setTranslationY(interpolate(pageOffsetY, location[1], progress));
				
				
				// Loading and text shrink to 0, not back to 0.3.
				BookOpenAnimator.this.loadingView.setScaleX(interpolate(1,			0.0f, progress));
				BookOpenAnimator.this.loadingView.setScaleY(interpolate(1,			0.0f, progress));
				BookOpenAnimator.this.loadingView.setTranslationX(interpolate(loadingOffsetX,location[0] , progress));
				BookOpenAnimator.this.loadingView.setTranslationY(interpolate(loadingOffsetY,location[1] , progress));
			
				BookOpenAnimator.this.textView.setScaleX(interpolate(1, 0, progress));
				BookOpenAnimator.this.textView.setScaleY(interpolate(1, 0, progress));
				BookOpenAnimator.this.textView.setTranslationX(interpolate(
						textOffsetX, location[0], progress));
				BookOpenAnimator.this.textView.setTranslationY(interpolate(
								textOffsetY, location[1], progress));
				
				BookOpenAnimator.this.backgroundView.setScaleX(interpolate(fullScaleX,1, progress));
				BookOpenAnimator.this.backgroundView.setScaleY(interpolate(fullScaleY,1, progress));
				BookOpenAnimator.this.backgroundView.setTranslationX(interpolate(pageOffsetX, location[0], progress));
				BookOpenAnimator.this.backgroundView.setTranslationY(interpolate(pageOffsetY, location[1], progress));
				
			}
		});
		// The overlay is released about 1100 ms after close is called.
		bitmapAnim.setStartDelay(500L);
		bitmapAnim.setDuration(600L);
		// Stored before start so the listener's identity check matches this animator.
		this.closeAnimator = bitmapAnim;
		bitmapAnim.setInterpolator(this.interpolator);
		bitmapAnim.addListener(this.animListener);
		bitmapAnim.start();
	}

	private WindowManager.LayoutParams createLayoutParams() {
		// Fills the container; the object is passed to addView as ordinary layout params.
		WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.MATCH_PARENT, 0, 0, 1000, 1024, 1);
		return layoutParams;
	}

	public void release() {
		// Cleared before recycling so the view no longer holds the bitmap about to be recycled.
		if (pageView != null) {
			pageView.setImageBitmap(null);
		}
		if (this.pageBitmap != null && !this.pageBitmap.isRecycled()) {
			this.pageBitmap.recycle();
		}
		if (this.drawingCache != null && !this.drawingCache.isRecycled()) {
			this.drawingCache.recycle();
		}
		// Nulling animLayout makes repeated calls skip removal.
		if (this.animLayout != null) {
			this.container.removeView(this.animLayout);
			this.animLayout = null;
		}
	}
	
	/**
	 * These getters return null before the first open; release does not clear them.
	 */
	public ImageView getBackgroundView() {
		return this.backgroundView;
	}

	public TextView getTextView() {
		return textView;
	}

	public ImageView getLoadingView() {
		return loadingView;
	}

 
	/**
	 * Listens to both the open and close animators.
	 */
	private Animator.AnimatorListener animListener = new Animator.AnimatorListener() {

		@Override
		public void onAnimationStart(Animator animation) {

		}

		@Override
		public void onAnimationRepeat(Animator animation) {

		}

		@Override
		public void onAnimationEnd(Animator animation) {

			// State 1 means the open animator finished without a close starting.
			if (BookOpenAnimator.this.state == 1) {
				if (null != BookOpenAnimator.this.openCallback) {
					BookOpenAnimator.this.openCallback.onOpened();
				}
			} else if (BookOpenAnimator.this.state == 2 && animation == BookOpenAnimator.this.closeAnimator) {
				// Release runs first, so onClosed sees the overlay already removed.
				BookOpenAnimator.this.release();
				if (null != BookOpenAnimator.this.closeCallback) {
					BookOpenAnimator.this.closeCallback.onClosed();
				}
			}
		}

		@Override
		public void onAnimationCancel(Animator animation) {

		}
	};
	
	/**
	 * Linear blend, e.g. from 1 to 4.8 at 0.5 gives 2.9.
	 */
	private float interpolate(float from, float to,
			float fraction) {
		return from + (to - from) * fraction;
	}

	/**
	 * Called once the close animation ends and the overlay is removed.
	 */
	public static interface CloseCallback {
		void onClosed();
	}

	/**
	 * Called when the open animation ends, if close has not started.
	 */
	public static interface OpenCallback {
		void onOpened();
	}
}
