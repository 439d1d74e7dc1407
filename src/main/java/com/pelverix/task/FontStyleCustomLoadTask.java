/*
 * Scans the folder at PathUtil.fontsPath for font files and turns each into a FontOption whose
 * value is the absolute path prefixed with "[custom]". A missing or empty folder yields an empty
 * list, never null.
 */
package com.pelverix.task;

import android.content.Context;

import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.model.FontOption;
import com.pelverix.util.PathUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FontStyleCustomLoadTask extends BaseRoboAsyncTask {

	@Override
	protected boolean isOpened()
	{
		return false;
	}
	
	@Override
	public Object run() throws Exception {
		return loadCustomFonts();
	}
	
	public FontStyleCustomLoadTask(Context context) {
		super(context);
	}

	public List<FontOption> loadCustomFonts() throws Exception 
	{
		List<FontOption> fontOptions = new ArrayList<FontOption>();
		
		File fontFolder = new File(PathUtil.fontsPath);
		if(!fontFolder.exists()){
			return fontOptions;
		}
		File[] files = fontFolder.listFiles();
		// listFiles returns null when the path is not a readable directory, so null and zero
		// entries both give the empty list.
		if(files == null || files.length == 0){
			return fontOptions;
		}
		for (File file : files) {
			String name = file.getName().toLowerCase(Locale.getDefault());
			// The name is lower-cased first, so "Song.TTF" is accepted; all other files are
			// skipped.
			if(!(name.endsWith(".ttf")|| name.endsWith(".otf") || name.endsWith(".ttc"))){
				continue;
			}
			// String.replace removes every occurrence, e.g. "a.ttf" becomes "a".
			name = name.replace(".ttf", "").replace(".otf", "").replace(".ttc", "");
			FontOption mFontOption = new FontOption(name,"[custom]"+file.getAbsolutePath());
			fontOptions.add(mFontOption);
		}
		
		return fontOptions;
	}
}
