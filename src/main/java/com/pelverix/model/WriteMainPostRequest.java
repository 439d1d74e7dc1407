/*
 * POST request under PREFIX_URL_1() + "/w/main/" whose body nests caller parameters under "cbd"
 * and client info under "csi". Its two verification headers are chained MD5 hashes of that body's
 * JSON. getVerifyMap calls getSendMap itself, so the body is built again for hashing, and any
 * change to buildSendMap or the CSI map changes both hashes. Unlike the other POST types here, it
 * does not set the JWT flag.
 */
package com.pelverix.model;

import app.api.ApiClient;
import app.api.ConfigManager;

import commonutil.Http;
import commonutil.JsonUtil;
import commonutil.Md5Util;
import commonutil.StringUtil;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class WriteMainPostRequest extends ApiRequest {
    public WriteMainPostRequest(String url) {
        super(url);
    }

    @Override
    public String getPrefixUrl() {
        return PREFIX_URL_1()+"/w/main/";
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

    @Override
    public Map<String, String> getVerifyMap() {
        String url=this.getUrl();
        Map<String,String>hm=new HashMap<>();
        String salt1= ConfigManager.getSalt1();
        String salt2= ConfigManager.getSalt2();
        String sendJson=JsonUtil.getGson().toJson(this.getSendMap());
        String verifySource=String.format(Locale.CHINA,"%s-%s_VERIFY_SALT_PLACEHOLDER",salt1,sendJson);
        String verify1=StringUtil.toLowerCase(Md5Util.toMd5(verifySource));
        // verify2 hashes salt2 and verify1 joined by an underscore, so it depends on verify1 and
        // cannot be computed alone.
        String verify2=StringUtil.toLowerCase(Md5Util.toMd5(String.format(Locale.CHINA,"%s_%s",salt2,verify1)));
        hm.put("xVeri1",verify1);
        hm.put("xVeri2",verify2);
        if(DebugMode.isDebugModel()) {
            String fileName=ApiClient.getFileNameFromUrl(url);
            com.core.sdk.core.Logger.e(ApiRequest.class.getSimpleName(),"getVerifyMap("+fileName+"-W),ver1=" + verify1 + ",ver2=" + verify2 + ",beforeStr=" + verifySource);
        }
        return hm;
    }

    @Override
    protected Map<String, Object> buildSendMap() {
        Map<String,Object>m=new HashMap<>();
        Map<String,Object>cbd=this.getCbdParamMap();
        // An empty or null cbd leaves the "cbd" key out entirely, while "csi" is always present.
        if(cbd!=null&&cbd.size()>0) {
            m.put("cbd",cbd);
        }
        Map<String,Object>csi=this.getCSIParamMap();
        if(cbd!=null&&cbd.containsKey("___uid__")){
            String uid=(String)cbd.get("___uid__");
            // Only a non-empty "___uid__" replaces the csi userId. buildCsiMap has already put the
            // raw value there, so an empty one stays as given.
            if(StringUtil.isNotEmpty(uid)){
                csi.put("userId",uid);
            }
        }
        m.put("csi",csi);
        return m;
    }

    @Override
    public boolean needEncryption() {
        return true;
    }
}
