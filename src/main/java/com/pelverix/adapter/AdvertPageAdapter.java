/*
 * Gives a pager one new AdvertFragment per page and cycles through the advert list. With more than
 * one advert, the page count is Integer.MAX_VALUE, so swiping never reaches an end.
 */
package com.pelverix.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.core.sdk.ui.adapter.BaseTabStatePagerAdapter;
import com.pelverix.fragment.AdvertFragment;
import com.pelverix.model.Advert;

import java.util.List;

/**
 * 广告列表
 */
public class AdvertPageAdapter extends BaseTabStatePagerAdapter {
	private List<Advert> adverts;

	public AdvertPageAdapter(FragmentManager fm, List<Advert> adverts) {
		super(fm);
		this.adverts = adverts;
	}

	@Override
	public Fragment getItem(int position) {
		// Example: with 3 adverts, position 7 maps to index 7 % 3 = 1.
		int pos=position%adverts.size();
		AdvertFragment advertFragment=new AdvertFragment();
		advertFragment.setAdvert(adverts.get(pos));
		return advertFragment;
	}

	@Override
	public int getCount() {
		// 多于一条时返回极大值，以便循环翻页
		return (adverts==null||adverts.size()==0)?0:(adverts.size()==1)?1:Integer.MAX_VALUE;
	}
}
