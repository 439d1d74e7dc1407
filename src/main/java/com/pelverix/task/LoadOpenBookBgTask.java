/*
 * Resolves the background drawable used when a book is opened, based on the saved read style's
 * theme. loadBackground() uses the theme's background resource when it is positive and otherwise
 * falls back to the default drawable. The chosen ID is kept in bgRes for getBackgroundRes().
 */
package com.pelverix.task;

import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.R;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.core.ThemeManager;
import com.pelverix.db.ReadStyleDao;
import com.pelverix.model.FontTheme;

/**
 * 打开图书时，背景设置
 */
public class LoadOpenBookBgTask extends BaseRoboAsyncTask {

    @Inject
    ReadStyleDao readStyleDao;

    private int bgRes = R.drawable.themebg_huyan3;

    public LoadOpenBookBgTask(Context context) {
        super(context);
    }

    @Override
    protected Object run() throws Exception {
        return loadBackground();
    }

    protected Integer loadBackground() throws Exception {
        FontTheme fontTheme = ThemeManager.getThemeById(readStyleDao.getReadStyle().getThemeId());
        // Reset before the check, so a theme with no background, or a missing theme, gives the
        // default rather than a value left from an earlier run.
        bgRes = R.drawable.themebg_huyan3;
        if (fontTheme != null && fontTheme.getBgRes() > 0) {
            bgRes = fontTheme.getBgRes();
        }
        return bgRes;
    }

    public int getBackgroundRes() {
        return bgRes;
    }

    @Override
    protected boolean isOpened() {
        return false;
    }
}
