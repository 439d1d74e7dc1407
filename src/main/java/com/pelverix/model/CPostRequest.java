/*
 * Configures an ApiRequest as a JWT-flagged POST under PREFIX_URL_1() + "/c/", adding buildCsiMap
 * entries to the device parameters. needEncryption stays false unless the path itself contains
 * "/w/" or "/u/".
 */
package com.pelverix.model;

import commonutil.Http;

import java.util.Map;

public class CPostRequest extends ApiRequest {

    public CPostRequest(String url) {
        super(url);
        setUseJWT(true);
    }

    @Override
    public String getPrefixUrl() {
        return PREFIX_URL_1()+"/c/";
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
