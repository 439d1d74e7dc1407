/*
 * Base request that turns a relative path and optional cbd parameters into a full URL, method,
 * headers and send map. getUrl joins getPrefixUrl with the path, so subclasses change the host or
 * path segment by overriding getPrefixUrl, and needEncryption then inspects that joined URL.
 * getSendMap is final but delegates to buildSendMap, which merges cbd entries with getCSIParamMap,
 * so subclasses reshape the body through those two hooks. buildCsiMap gathers the user id, push
 * token and environment flag for subclasses that add them to their CSI map.
 */
package com.pelverix.model;

import app.api.ApiClient;

import com.pelverix.base.SupperApplication;
import com.pelverix.util.AppPreferences;
import com.pelverix.util.DroidUtil;

import commonutil.Http;
import commonutil.StringUtil;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class ApiRequest extends BaseRequest implements Serializable {

    public static final long serialVersionUID = 1L;
    private Http.HttpMethod method = Http.HttpMethod.GET;
    /**
     * Defaults to false. ApiPostRequest, CPostRequest and WritePostRequest switch it on in their
     * constructors.
     */
    private boolean useJWT = false;

    private final Object lock_map=new Object();
    private volatile Map<String,Object> sm =null;

    public ApiRequest(String url){
        this.url=url;
    }

    private String url="";
    private long timeInterval=0;

    public static String PREFIX_URL_1(){
        return ApiClient.getScheme()+"app.bookapp.example";
    }

    @Override
    public final String getUrl() {
        if(url.startsWith("http://")){
            return this.url;
        }
        return this.getPrefixUrl()+this.url;
    }

    public String getPrefixUrl(){
        return PREFIX_URL_1();
    }

    @Override
    public Http.HttpMethod getMethod() {
        return this.method;
    }

    @Override
    public boolean needEncryption(){
        // Tests the full URL, so the prefix counts: a WritePostRequest with a relative path always
        // matches "/w/".
        String url=getUrl();
        return url.contains("/w/")||url.contains("/u/");
    }

    @Override
    public Map<String, Object> getCSIParamMap() {
        return ApiClient.buildDeviceParams();
    }

    @Override
    public Map<String, String> getHeaderMap() {
        Map<String,String> m = new HashMap<>();
        // The current user id goes out as IrcUserId and is empty when none is stored.
        m.put("IrcUserId",getUserId());
        return m;
    }

    @Override
    public Map<String, String> getVerifyMap() {
        // Null means no verification headers; UserMainGetRequest and WriteMainPostRequest override
        // this.
        return null;
    }

    @Override
    public final Map<String, Object> getSendMap() {
        return buildSendMap();
    }

    protected Map<String,Object> buildSendMap(){
        Map<String,Object> m = new HashMap<>();
        // cbd entries go in first, so a CSI key with the same name overwrites the cbd value.
        if(getCbdParamMap()!=null&&getCbdParamMap().size()>0) {
            m.putAll(getCbdParamMap());
        }
        m.putAll(getCSIParamMap());
        return m;
    }

    @Override
    public long getTimeInterval() {
        return this.timeInterval;
    }

    public static final String getUserId(){
        UserInfo _info= AppPreferences.getUserInfo();
        String _userID=_info!=null?_info.getUserID():"";
        // Missing user info or an empty id both give "".
        if (StringUtil.isEmpty(_userID)){
            _userID="";
        }
        return _userID;
    }

    @Override
    public boolean isUseJWT() {
        return useJWT;
    }

    public ApiRequest setUseJWT(boolean useJWT) {
        this.useJWT = useJWT;
        return this;
    }

    public final Map<String,Object> buildCsiMap(){
        Map<String,Object>m=new HashMap<>();
        Map<String,Object>cbd=this.getCbdParamMap();
        if(cbd!=null&&cbd.size()>0){
            // A "___uid__" entry in cbd takes precedence over the stored user id. Its value is
            // cast to String, so a non-String value throws ClassCastException.
            if(cbd.containsKey("___uid__")){
                m.put("userId",(String)cbd.get("___uid__"));
            }else{
                m.put("userId",getUserId());
            }
        }else{
            m.put("userId",getUserId());
        }

        String token=null;
        // The token is the app channel when tknIsRegisterId holds and the push agent's
        // registration id otherwise. An empty token leaves "tkn" out of the map.
        if(tknIsRegisterId()){
            token=SupperApplication.getChannel();
        }else{
            token=SupperApplication.getPushAgent().getRegistrationId();
        }
        if(StringUtil.isNotEmpty(token)){
            m.put("tkn",token);
        }
        // envType is 0 in debug mode and 1 otherwise.
        m.put("envType",DebugMode.isDebugModel()?0:1);
        return m;
    }

    private boolean tknIsRegisterId(){
        // True when the first ChannelSwitch check holds and DroidUtil reports that push service as
        // supported, or when the second ChannelSwitch check holds.
        if((ChannelSwitch.useOppo()&& DroidUtil.isOppoPushSupported(SupperApplication.getInstance()))||ChannelSwitch.useXiaoMi()){
            return true;
        }
        return false;
    }
}
