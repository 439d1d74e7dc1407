/*
 * GET request under PREFIX_URL_1() + "/u/main/" that always asks for encryption and signs its
 * query string. getVerifyMap rebuilds the URL with the send-map parameters and returns its MD5 as
 * the xVeri header. The JWT flag stays off.
 */
package com.pelverix.model;

import app.api.ApiClient;
import app.api.ConfigManager;

import commonutil.Http;
import commonutil.HttpClient;
import commonutil.Md5Util;
import commonutil.StringUtil;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import okhttp3.Request;

public class UserMainGetRequest extends ApiRequest {
    public UserMainGetRequest(String url) {
        super(url);
    }

    @Override
    public String getPrefixUrl() {
        return PREFIX_URL_1()+"/u/main/";
    }

    @Override
    public Http.HttpMethod getMethod() {
        return Http.HttpMethod.GET;
    }

    @Override
    public Map<String, String> getVerifyMap() {
        String url=this.getUrl();
        Map<String,String>hm=new HashMap<>();
        String salt1= ConfigManager.getSalt1();
        if(this.getMethod()==Http.HttpMethod.GET){
            // Parameters are appended and parsed through OkHttp, so the hash covers the query
            // string as HttpUrl reports it rather than the raw map. An unparseable URL makes
            // Request.Builder.url throw IllegalArgumentException.
            String urlN= HttpClient.appendParams(url,getSendMap());
            Request.Builder r =new Request.Builder();
            Request request=r.url(urlN).get().build();
            String verifySource=String.format(Locale.CHINA,"%s-%s_VERIFY_SALT_PLACEHOLDER",salt1,request.url().query());
            // The source is salt1, a dash, the query and a fixed suffix, and the MD5 is
            // lower-cased before use.
            String verify= StringUtil.toLowerCase(Md5Util.toMd5(verifySource));
            hm.put("xVeri",verify);
            if(DebugMode.isDebugModel()) {
                String fileName=ApiClient.getFileNameFromUrl(url);
                com.core.sdk.core.Logger.e(ApiRequest.class.getSimpleName(),"getVerifyMap("+fileName+"-U),afterStr=" + verify + ",beforeStr=" + verifySource);
            }
        }
        return hm;
    }

    @Override
    public boolean needEncryption() {
        return true;
    }
}
