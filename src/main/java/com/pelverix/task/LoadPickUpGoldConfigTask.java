/*
 * Returns the pick-up-gold configuration, using a JSON file under the config path as a one-day
 * cache in front of the user service. A cached config whose save time is less than a day old is
 * returned directly. Otherwise the service is asked, and a fresh result is stamped with the
 * current time and written back. If the service fails or returns null, the stale cache is used;
 * with no cache, a built-in default is returned. The method therefore never returns null.
 */
package com.pelverix.task;

import android.content.Context;

import com.google.gson.reflect.TypeToken;
import com.google.inject.Inject;
import app.api.UserService;
import com.pelverix.base.BaseRoboAsyncTask;
import commonutil.FileUtil;
import commonutil.JsonUtil;
import commonutil.StringUtil;
import com.pelverix.model.ResultWrapper;
import com.pelverix.util.PathUtil;
import com.pelverix.util.PickUpGoldConfig;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class LoadPickUpGoldConfigTask extends BaseRoboAsyncTask {

    @Inject
    UserService service;

    final String configPath = PathUtil.getConfPath() + "pick_up_gold_config.data";

    public LoadPickUpGoldConfigTask(Context context) {
        super(context);
    }

    @Override
    protected Object run() throws Exception {
        return loadPickUpGoldConfig();
    }


    protected PickUpGoldConfig loadPickUpGoldConfig() throws Exception {

        PickUpGoldConfig localConfig = null, result = null;
        String tmp = FileUtil.getTextByFilePath(configPath);
        if (StringUtil.isNotEmpty(tmp)) {
            Type tmptype = new TypeToken<PickUpGoldConfig>() {
            }.getType();
            // A parse failure leaves localConfig null, which is treated the same as having no
            // cache.
            try {
                localConfig = JsonUtil.getGson().fromJson(tmp, tmptype);
            } catch (Exception e) {
            }
        }

        if (localConfig != null) {
            result = localConfig;
        }

        if (result != null) {
            PickUpGoldConfig _result = result;
            // Example: a config saved at time T is returned as is at T plus 23 hours; at T plus 25
            // hours the service is asked.
            long st = _result.getSaveTime();
            // the cached config is used for up to one day
            if ((System.currentTimeMillis() - st) < 86400000L) {
                return result;
            }
        }
        PickUpGoldConfig _result = null;
        try {
            _result = service.getPickGoldNumConfig();
        } catch (Exception e) {

        }
        // A service exception is swallowed and handled the same as a null answer.
        if (_result == null) {
            if (result != null) {
                return result;
            }
            // The default is not saved, so the next run asks the service again.
            return defaultPickUpGoldConfig();
        }

        // saveConfig sets the save time before serialising, so the written file carries the time
        // of this fetch.
        saveConfig(_result);

        return _result;
    }

    private PickUpGoldConfig defaultPickUpGoldConfig() {
        Map<String, Integer> pickUpConfig = new HashMap<String, Integer>();
        pickUpConfig.put("1", 50);
        pickUpConfig.put("2", 40);
        pickUpConfig.put("5", 10);
        return new PickUpGoldConfig(pickUpConfig, 2000, 5, System.currentTimeMillis());
    }

    private void saveConfig(PickUpGoldConfig pickUpGoldConfig) {

        pickUpGoldConfig.setSaveTime(System.currentTimeMillis());

        String tmp = JsonUtil.getGson().toJson(pickUpGoldConfig);
        try {
            FileUtil.saveTextToFilePath(configPath, tmp);
        } catch (Exception e) {

        }
    }

}
