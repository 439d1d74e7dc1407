/*
 * Loads the saved reader style; if its theme id is not among the known themes, it takes the theme
 * ThemeManager resolves for that id and saves the changed style. Only then are two analytics
 * events sent, one for font size with screen width and one for the background. Any failure is
 * printed, and the style read so far, which may be null, is returned.
 */
package com.pelverix.task;

import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.base.SupperApplication;
import com.pelverix.core.ReaderStyle;
import com.pelverix.core.ThemeManager;
import com.pelverix.model.FontTheme;
import com.pelverix.util.DroidUtil;

import java.util.HashMap;

/**
 * 阅读器样式加载任务
 * 
 */
public class ReadStyleLoadTask extends BaseRoboAsyncTask {

	@Inject
	com.pelverix.db.ReadStyleDao readStyleStore;
	
	public ReadStyleLoadTask(Context context) {
		super(context);
	}

	@Override
	public Object run() throws Exception {
		return loadReadStyle();
	}
	
	public ReaderStyle loadReadStyle() throws Exception {
		ReaderStyle result=null;
		try {
			result = readStyleStore.getReadStyle();
			String themeId=result.getThemeId();
			FontTheme currentTheme=null;
			if(!ThemeManager.getThemeMap().containsKey(themeId)){
				currentTheme=ThemeManager.getThemeById(themeId);;
				result.setThemeId(currentTheme.getId());
				readStyleStore.saveReadStyle(result);
			}

			if(currentTheme!=null) {
				DroidUtil.reportEventWithKeyValue("Read_Nav_Click", "字号" + result.getFontSize() + "_" + SupperApplication.getScreenWidth());
				HashMap<String, String> themeMap = new HashMap<String, String>();
				// Maps theme ids to the numbers used in the background label; an id outside these
				// four makes the label end in "null".
				themeMap.put("1", "1");
				themeMap.put("54", "2");
				themeMap.put("8", "3");
				themeMap.put("52", "4");
				DroidUtil.reportEventWithKeyValue("Read_Nav_Click", "背景" + themeMap.get(currentTheme.getId()));
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

}
