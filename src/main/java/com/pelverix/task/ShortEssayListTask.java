/*
 * Queries short essays with the given request through SignedApiClient and turns each returned
 * item's JSON data into an Essay, marking it read when ShortEssayDao has a record for its id. A
 * missing result or item list gives an empty list, while a missing or non-200 base response is
 * thrown as ApiResponseException carrying that response.
 */
package com.pelverix.task;

import android.content.Context;

import com.google.gson.Gson;
import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.db.ShortEssayDao;

import java.util.ArrayList;
import java.util.List;

import app.api.SignedApiClient;
import essay.ApiResult;
import essay.Essay;
import essay.EssayRequest;

public class ShortEssayListTask extends BaseRoboAsyncTask {

    /**
     * Unchecked exception that carries the base response, so a caller can read its code after the
     * task fails.
     */
    @SuppressWarnings("serial")
    public static class ApiResponseException extends IllegalArgumentException {
        ApiResult.BaseResponse response;

        public ApiResponseException(ApiResult.BaseResponse response) {
            this.response = response;
        }

        public ApiResult.BaseResponse getResponse() {
            return response;
        }

    }

    @Inject
    SignedApiClient essayService;

    @Inject
    ShortEssayDao essayDao;

    EssayRequest request;

    public ShortEssayListTask(Context context, EssayRequest request) {
        super(context);
        this.request = request;
    }

    protected List<Essay> loadEssays() throws Exception {
        ApiResult result = essayService.queryData(this.request);
        List<Essay> essays = new ArrayList<>();
        if (result == null) {
            return essays;
        }
        if (result.getBaseResponse() == null) {
            // A missing base response is reported as code 501, so callers handle both failures
            // through the same exception and code field.
            ApiResult.BaseResponse response = new ApiResult.BaseResponse();
            response.setCode(501);
            throw new ApiResponseException(response);
        }
        // 响应不成功
        if (result.getBaseResponse().getCode() != 200) {
            throw new ApiResponseException(result.getBaseResponse());
        }
        List<ApiResult.Item> items = result.getItems();
        if (items == null) {
            return essays;
        }
        for (ApiResult.Item item : items) {
            Essay e = new Gson().fromJson(item.getData(), Essay.class);
            // 查询文章阅读记录
            if(essayDao.getShortEssayRecord(e.getId())!=null) {
                e.setHasRead(true);
            }
            essays.add(e);
        }
        return essays;
    }

    @Override
    protected Object run() throws Exception {
        return this.loadEssays();
    }
}
