/*
 * Loads the special tags for the fixed key "BookList" from BookPacketService and returns them
 * unchanged; run only delegates to loadSpecialTags.
 */
package com.pelverix.task;

import android.content.Context;

import app.api.BookPacketService;

import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.model.SpecialTag;

import java.util.List;

/**
 * 标签信息<br />
 */
public class SpecialTagsTask extends BaseRoboAsyncTask {


    @Inject
    BookPacketService tagService;

    public SpecialTagsTask(Context context) {
        super(context);
    }
    @Override
    protected Object run() throws Exception {
        return loadSpecialTags();
    }

    protected List<SpecialTag> loadSpecialTags() throws Exception {
        return tagService.getSpecialTags("BookList");
    }

}
