package com.pelverix.task;

import android.content.Context;

/**
 * Puts the app's built-in books into the given shelf group; false when none could be had.
 */
public class InitBuiltInBookTask extends AddBooksToGroupTask {

    public InitBuiltInBookTask(Context context, int groupId) {
        super(context, groupId);
    }

    @Override
    protected void onSuccess(Object ok) throws Exception {
        onSuccess((Boolean) ok);
    }

    protected void onSuccess(Boolean ok) throws Exception {
        super.onSuccess(ok);
    }
}
