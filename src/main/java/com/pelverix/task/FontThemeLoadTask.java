/*
 * Holds a fixed list of reader themes and publishes it to ThemeManager. The run method loads
 * nothing and always yields true through isReady. populateThemes rebuilds the static list from
 * scratch, then fills ThemeManager's list and id-keyed map from it, so repeated calls do not
 * duplicate entries.
 */
package com.pelverix.task;

import android.content.Context;

import com.pelverix.R;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.core.ThemeManager;
import com.pelverix.model.FontTheme;

import java.util.ArrayList;
import java.util.List;

public class FontThemeLoadTask extends BaseRoboAsyncTask {

	/**
	 * Static and shared by all instances, it is the staging list that populateThemes copies into
	 * ThemeManager.
	 */
	private static final List<FontTheme> themeList = new ArrayList<FontTheme>();

	@Override
	public Object run() throws Exception {
		return isReady();
	}

	public FontThemeLoadTask(Context context) {
		super(context);
	}

	public Boolean isReady() throws Exception {

		return true;
	}

	public static void populateThemes(){

		// All three collections are cleared first, so a repeated call replaces the entries instead
		// of appending.
		themeList.clear();
		ThemeManager.getThemeList().clear();
		ThemeManager.getThemeMap().clear();

		// ThemeManager's list receives the themes in the order they are added here.
		themeList.add(new FontTheme("1", "标准", "#333333", R.drawable.themebg_stand, "#faf6ed"));
		themeList.add(new FontTheme("54", "黄色", "#333333", R.drawable.themebg_yellow, "#F6EFD5"));
		themeList.add(new FontTheme("8", "黄色", "#4D2F2E", R.drawable.themebg_lightyellow, "#dfdbc3"));
		themeList.add(new FontTheme("52", "huyan2", "#000000", R.drawable.themebg_huyan2, "#A6BAA8"));
		themeList.add(new FontTheme("51", "huyan1", "#414c41", R.drawable.themebg_huyan1, "#B5EECD"));
		themeList.add(new FontTheme("53", "huyan3", "#331500", R.drawable.themebg_huyan3, "#DED2BC"));
		themeList.add(new FontTheme("2", "柔和", "#737554", R.drawable.themebg_lightyellow, "#dfdbc3"));
		themeList.add(new FontTheme("3", "怀旧", "#333333", R.drawable.themebg_old, "#efe2b6"));
		themeList.add(new FontTheme("10", "清新1", "#333333", R.drawable.themebg_d_1, "#fff8e5"));
		themeList.add(new FontTheme("11", "复古", "#333333", R.drawable.themebg_d_3, "#c1ad78"));
		themeList.add(new FontTheme("12", "复古2", "#333333", R.drawable.themebg_d_2, "#D5C09F"));
		themeList.add(new FontTheme("4", "N-4", "#333333", R.drawable.themebg_dn_1, "#dfdbc3"));
		themeList.add(new FontTheme("5", "N-5", "#333333", R.drawable.themebg_dn_2, "#efe2b6"));
		themeList.add(new FontTheme("7", "N-7", "#646363", R.drawable.themebg_stars_2, "#efe2b6"));

		ThemeManager.getThemeList().addAll(themeList);

		for (FontTheme item : themeList) {
			// Map entries are keyed by getId(); if two themes share an id, the later one replaces
			// the earlier in the map, while both stay in the list.
			ThemeManager.getThemeMap().put(item.getId(), item);
		}


	}

}
