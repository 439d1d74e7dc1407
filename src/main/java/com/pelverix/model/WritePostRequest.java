/*
 * Configures an ApiRequest as a JWT-flagged POST under PREFIX_URL_1() + "/w/", adding buildCsiMap
 * entries to the device parameters. The "/w/" segment makes the inherited needEncryption return
 * true for relative paths.
 */
package com.pelverix.model;

import commonutil.Http;

import java.util.Map;

public class WritePostRequest extends ApiRequest {
    public WritePostRequest(String url) {
        super(url);
        setUseJWT(true);
    }


    @Override
    public String getPrefixUrl() {
        return PREFIX_URL_1()+"/w/";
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
