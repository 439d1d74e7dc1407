/*
 * Pages BannerItem images in a ViewPager, using rounded ImageViews that are created once in the
 * constructor, one per item, and reused by index. instantiateItem shows a bundled drawable when
 * getLocImgId is non-zero and otherwise loads the remote image. It then moves the view into the
 * pager, detaching it first from any parent it still has.
 */
package com.pelverix.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pelverix.model.BannerItem;
import com.pelverix.util.ImageLoaderUtil;
import com.pelverix.widget.RoundImageView;

import commonutil.DensityUtil;

import java.util.ArrayList;
import java.util.List;

public class JXImageItemAdapter extends PagerAdapter {

	private volatile List<BannerItem> items;
	private volatile List<ImageView> imageViews;
	private Context context;
	private int pageLimit=2;
	
	public JXImageItemAdapter(List<BannerItem> items, Context context) {
		this.items = items;
		imageViews=new ArrayList<ImageView>();
		// Builds one view per item that exists at construction, each with an 8dp corner radius
		// converted to pixels for this screen.
		for(int i=0;i<items.size();i++){
			RoundImageView imageView = new RoundImageView(context.getApplicationContext());
			imageView.setBorderRadius(DensityUtil.dip2px(context,8.0F));
			imageViews.add(imageView);
		}
		this.context = context;
		
	}
	
	public void setPageLimit(int pageLimit){
		this.pageLimit=pageLimit;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((ImageView) object);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		final int size = items.size();
		int pos = position % size;
		if (pos < 0) {
			pos = 0;
		}
		final BannerItem advert = items.get(pos);

		// The same ImageView object serves a given index every time, so the image is set again on
		// each instantiation.
		ImageView view  = imageViews.get(pos);
		view.setScaleType(ImageView.ScaleType.FIT_XY);
		int res = advert.getLocImgId();
		if (res != 0) {
			view.setImageResource(res);
		} else {
			ImageLoaderUtil.displayBannerImage(advert.getImg(), advert, view);
		}
		
		// A View can have only one parent, and addView throws IllegalStateException on a view that
		// is still attached, so the old parent is cleared first.
		ViewGroup parent=(ViewGroup) view.getParent();
		if(parent!=null){
			parent.removeAllViews();
		}
		container.addView(view);
		return view;
	}

	public List<BannerItem> getItems() {
		return items;
	}

	/**
	 * Empties both lists together so that item and view indices stay aligned.
	 */
	public void clearItems() {
		this.items.clear();
		this.imageViews.clear();
	}

	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}

	@Override
	public boolean isViewFromObject(View container, Object object) {
		return (container == object);
	}

}
