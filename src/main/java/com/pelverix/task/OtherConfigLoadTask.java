/*
 * Loads the stored OtherConfig through the injected DAO and, when one exists, copies its sort type
 * into app preferences before returning it; a null config is returned as is and preferences stay
 * untouched.
 */
package com.pelverix.task;

import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.db.OtherConfigDao;
import com.pelverix.model.OtherConfig;
import com.pelverix.util.AppPreferences;

public class OtherConfigLoadTask extends BaseRoboAsyncTask {

    @Inject
    OtherConfigDao configStore;

    public OtherConfigLoadTask(Context context) {
        super(context);
    }

    @Override
    protected Object run() throws Exception {
        return loadOtherConfig();
    }

    protected OtherConfig loadOtherConfig() throws Exception {
        OtherConfig otherConfig = configStore.getOtherConfig();
        if (otherConfig != null) {
            AppPreferences.setLastSortTypeByUser(otherConfig.getSortType());
        }
        return otherConfig;
    }
}
