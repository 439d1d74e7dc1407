/*
 * Configures an ApiRequest as a JWT-flagged POST to the api.bookapp.example host. Its CSI
 * parameters are the device parameters plus the user id, token and environment entries from
 * buildCsiMap.
 */
package com.pelverix.model;

import app.api.ApiClient;

import commonutil.Http;

import java.util.Map;

public class ApiPostRequest extends ApiRequest {
    public ApiPostRequest(String url) {
        super(url);
        setUseJWT(true);
    }

    @Override
    public String getPrefixUrl() {
        return ApiClient.getScheme()+"api.bookapp.example/";
    }

    @Override
    public Http.HttpMethod getMethod() {
        return Http.HttpMethod.POST;
    }

    @Override
    public Map<String, Object> getCSIParamMap() {
        Map<String, Object> m=super.getCSIParamMap();
        m.putAll(buildCsiMap());
        return m;
    }
}
