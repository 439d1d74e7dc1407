package promotion;

import ads.RemarkRequest;

import app.api.ApiClient;

import com.google.gson.reflect.TypeToken;
import com.pelverix.model.ApiRequest;
import com.pelverix.model.ApiResponse;
import com.pelverix.model.BaseRequest;

/**
 * The promotion (推广) endpoint: the book and chapter that the ad which brought this install
 * points at, matched by the device.
 */
public class PromotionApi extends ApiClient {

    private static final PromotionApi instance = new PromotionApi();

    public static PromotionApi getInstance() {
        return instance;
    }

    /**
     * The promoted book, or null when the server has none for this device.
     */
    public RemarkRequest fetchPromotionBook() throws Exception {
        BaseRequest req = new ApiRequest("/get_promotion_book");
        ApiResponse<RemarkRequest> resp = requestWithConfig(req, null, new TypeToken<ApiResponse<RemarkRequest>>() {}.getType());
        throwOnBadResult(resp, getFileNameFromUrl(req.getUrl()));
        return resp.getData();
    }
}
