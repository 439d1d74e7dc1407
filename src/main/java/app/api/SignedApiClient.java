package app.api;

import commonutil.JsonUtil;

import java.util.HashMap;
import java.util.Map;

import essay.ApiResult;
import essay.EssayRequest;

/**
 * The content feed (短文) client: each request goes as a JSON body, signed by the "sign" header,
 * the MD5 of the body and the app's salt.
 */
public class SignedApiClient extends ApiClient {

    public ApiResult queryData(EssayRequest request) throws Exception {
        String body = JsonUtil.getGson().toJson(request);
        Map<String, String> headers = new HashMap<>();
        headers.put("sign", md5(body + ConfigManager.getSalt1()));
        return postBody(toWebApiUrl("/Essay/Query"), request, ApiResult.class, headers);
    }
}
