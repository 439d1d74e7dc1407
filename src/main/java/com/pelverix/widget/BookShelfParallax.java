/*
 * A pull-to-refresh header for the Parallax interface of the ptr library. It is a frame with a
 * centre-cropped background image under a centre-inside slogan image, and both images span the
 * full width at wrapped height. getLayoutTop places the header so that the slogan's measured
 * height sits above the parent's content top until the header is pulled. The offset and multiplier
 * setters only store values, which the library reads back through the getters. Callers supply the
 * images through setSloganAndBackground.
 */
package com.pelverix.widget;

import commonutil.DensityUtil;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;

import in.srain.cube.views.ptr.parallax.Parallax;

/**
 * 下拉刷新的视差头部
 */
public class BookShelfParallax extends FrameLayout implements Parallax
{

    /**
     * imageview with backgound
     */
    private AppCompatImageView mBackground;

    /**
     * imageview with slogan
     */
    private AppCompatImageView mSlogan;

    /**
     * the imageview offset
     */
    private int offsetY;

    /**
     * the multiplier of parallax, default is 0.4
     */
    private float multiplier = 0.4F;

    public BookShelfParallax(Context context) {
        super(context);
        init(context);
    }


    public BookShelfParallax(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BookShelfParallax(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * The slogan is created first but added last, so it draws on top of the background in the
     * FrameLayout's child order.
     */
    private void init(Context context)
    {
        mSlogan = new AppCompatImageView(context);
        mBackground = new AppCompatImageView(context);
        setImageSloganProp(context);
        setImageBackgroundProp();
        addView(mBackground);
        addView(mSlogan);
    }

    private void setImageSloganProp(Context context)
    {
        ViewGroup.LayoutParams lps = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        mSlogan.setLayoutParams(lps);
        // The 30dp top padding moves the slogan down. It also counts in the measured height that
        // getHideHeight returns.
        mSlogan.setPadding(0, DensityUtil.dip2px(context,30),0,0);
        mSlogan.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
    }

    private void setImageBackgroundProp()
    {
        ViewGroup.LayoutParams lps = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        mBackground.setLayoutParams(lps);
        mBackground.setScaleType(ImageView.ScaleType.CENTER_CROP);
    }

    /**
     * @param slogan     the resource id of slogan 顶部居中的logo图片
     * @param background the resource id of backgound 背景图片
     */
    public void setSloganAndBackground(int slogan, int background)
    {
        // init sets both views in every constructor.
        if (mSlogan != null && mBackground != null)
        {
            mSlogan.setImageResource(slogan);
            mBackground.setImageResource(background);
        }
    }

    public int getHideHeight()
    {
        // Returns 0 until the first measure pass has run.
        return mSlogan == null ? 0 : mSlogan.getMeasuredHeight();
    }

    @Override
    public int getLayoutTop() {
        // Requires the parent to give this view MarginLayoutParams; any other type fails the cast.
        MarginLayoutParams lp = (MarginLayoutParams) getLayoutParams();
        ViewParent parent = getParent();
        int parentPaddingTop = 0;
        if (parent instanceof ViewGroup) {
            parentPaddingTop = ((ViewGroup) parent).getPaddingTop();
        }
        // Example: topMargin 0, parent padding 10 and a slogan 150 tall give -140, which puts the
        // top 140 px above the parent's edge.
        return lp.topMargin + parentPaddingTop - getHideHeight();
    }

    @Override
    public void setOffsetY(int offsetY) {
        // Only stored here; the library reads it back through getOffsetY.
        this.offsetY = offsetY;
    }

    @Override
    public int getOffsetY() {
        return offsetY;
    }

    @Override
    public void setParallaxMultiplier(float multiplier) {
        // Replaces the 0.4 default, which is only stored for the library to read.
        this.multiplier = multiplier;
    }

    @Override
    public float getParallaxMultiplier() {
        return multiplier;
    }

    @Override
    public View getView() {
        return this;
    }
}
