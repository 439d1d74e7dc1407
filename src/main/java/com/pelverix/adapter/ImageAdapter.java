/*
 * Pages a list of Advert images in a ViewPager. Each page gets a fresh full-size ImageView whose
 * cover is loaded through ImageLoaderUtil, and an AdvertClickListener that opens the advert and
 * reports a click event chosen by sourceType. getItemPosition returns POSITION_NONE, so every
 * notifyDataSetChanged makes the pager rebuild its pages.
 */
package com.pelverix.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pelverix.fragment.AdvertFragment;
import com.pelverix.model.Advert;
import com.pelverix.util.DroidUtil;
import com.pelverix.util.ImageLoaderUtil;

import commonutil.StringUtil;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

public class ImageAdapter extends PagerAdapter {

	private volatile List<Advert> items;

	private Context context;

	private int sourceType;

	/**
	 * Captures the advert, context and sourceType when a page is created, so a click acts on the
	 * item shown on that page.
	 */
	public static class AdvertClickListener implements View.OnClickListener, Serializable {

		private static final long serialVersionUID = 1L;

		protected Advert advert;

		protected Context context;

		private int sourceType = 0;

		public AdvertClickListener(Advert advert, Context context, int sourceType) {
			super();
			this.advert = advert;
			this.context = context;
			this.sourceType = sourceType;
		}

		@Override
		public void onClick(View v) {
			AdvertFragment.handleAdvertClick(advert, context);
			HashMap<String, String> params = new HashMap<>();
			String title = advert.getTitle();
			String reportCode = "";
			
			// Only sources 1, 2, 3 and 22 have an event name; each sends the advert title under
			// that name.
			switch (sourceType) {
			case 1:
				reportCode = "Feature_Focus_Man";
				break;
			case 2:
				reportCode = "Feature_Focus_WoMan";
				break;
			case 3:
				reportCode = "Feature_Focus_Free";
				break;
			case 22:
				reportCode = "Feature_Focus_Publish";
				break;
			}

			// Any other sourceType leaves reportCode empty, so the advert opens without an event.
			if (StringUtil.isNotEmpty(reportCode)) {
				params.put(reportCode, title);
				DroidUtil.reportEventWithParams(context, reportCode, params);
			}
		}

	}

	public ImageAdapter(List<Advert> items, Context context, int sourceType) {
		this.items = items;
		this.context = context;
		this.sourceType = sourceType;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// The cast matches instantiateItem, which returns the ImageView itself as the page key.
		container.removeView((ImageView) object);

	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		final int size = items.size();
		// Wraps the position onto the list, so page 5 of 3 adverts shows item 2. Java keeps the
		// sign of a negative remainder, so -1 % 3 is -1, which is clamped to 0.
		int pos = position % size;
		if (pos < 0) {
			pos = 0;
		}

		Advert advert = items.get(pos);

		ImageView view = new ImageView(container.getContext());
		view.setScaleType(ImageView.ScaleType.FIT_XY);
		ImageLoaderUtil.displayAdImage(advert.getCoverUrl(), advert, view);

		container.addView(view);
		view.setOnClickListener(new AdvertClickListener(advert, context, sourceType));

		return view;
	}

	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}

	@Override
	public boolean isViewFromObject(View container, Object object) {
		// Identity comparison works because the page key and the page view are the same object.
		return (container == object);
	}

}
