/*
 * Wraps the friend-related endpoints of the app's HTTP API on top of ApiClient. Each method takes
 * a BaseRequest from ApiEndpoints, builds a parameter map mostly keyed by "friendId", calls
 * requestWithConfig with a Gson TypeToken describing the expected ApiResponse, and runs
 * validateResponse on the result. It then returns either the payload or whether the status equals
 * 200. Calls return only after the response arrives and rethrow request exceptions unchanged,
 * which is why ContactRepository runs them on its executor.
 */
package com.pelverix.im;

import android.text.TextUtils;

import app.api.ApiClient;

import com.google.gson.reflect.TypeToken;
import com.pelverix.im.domain.Contacts;
import com.pelverix.im.domain.IMUser;
import com.pelverix.model.ApiEndpoints;
import com.pelverix.model.ApiResponse;
import com.pelverix.model.BaseRequest;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FriendApi extends ApiClient {

    /**
     * A null or empty friendId sends no parameter; ContactRepository passes "" to get the whole
     * list, and only the users field of the Contacts payload is returned.
     */
    public List<IMUser> fetchFriends(String friendId) throws Exception {
        BaseRequest request = ApiEndpoints.FETCH_LIST_FRIENDS();
        Map<String, Object> params = new HashMap<>();
        if(!TextUtils.isEmpty(friendId)){
            params.put("friendId", friendId);
        }
        ApiResponse<Contacts> response;
        try {
            // The anonymous TypeToken subclass keeps the full generic type at runtime, so Gson can
            // parse the nested Contacts payload; the cast itself is unchecked.
            response = (ApiResponse<Contacts>) requestWithConfig(request, params, new TypeToken<ApiResponse<Contacts>>(){}.getType());
        } catch (Exception e){
             throw e;
        }
        validateResponse(response, request);
        Contacts data = response.getData();
        return data.users;
    }

    /**
     * Returns the parsed IMUser payload; the user ID goes out under the same friendId key as the
     * other calls.
     */
    public IMUser getContact (String userId) throws Exception{
        BaseRequest request = ApiEndpoints.GET_CONTACT_INF();
        Map<String, Object> params = new HashMap<>();
        if(!TextUtils.isEmpty(userId)){
            params.put("friendId", userId);
        }
        ApiResponse<IMUser> response;
        try {
            response = (ApiResponse<IMUser>) requestWithConfig(request, params, new TypeToken<ApiResponse<IMUser>>(){}.getType());
        } catch (Exception e){
            throw e;
        }
        validateResponse(response, request);
        return response.getData();
    }

    /**
     * True only when the validated response carries status 200.
     */
    public boolean addFriend(String userId) throws Exception {
        BaseRequest request = ApiEndpoints.CREATE_FRIENDSHIP();
        Map<String, Object> params = new HashMap<>();
        params.put("friendId", userId);
        ApiResponse<?> response;
        try {
            // The raw ApiResponse type leaves the payload unparsed into any specific class, since
            // only the status is read.
            response = (ApiResponse<?>) requestWithConfig(request, params, new TypeToken<ApiResponse>(){}.getType());
        }catch (Exception e){
            throw e;
        }
        validateResponse(response, request);
        return 200 == response.getStatus();
    }

    /**
     * Same request shape as addFriend, against the remove-friendship endpoint.
     */
    public boolean removeFriend(String userId) throws Exception {
        BaseRequest request = ApiEndpoints.REMOVE_FRIENDSHIP();
        Map<String, Object> params = new HashMap<>();
        params.put("friendId", userId);
        ApiResponse<?> response;
        try {
            response = (ApiResponse<?>) requestWithConfig(request, params, new TypeToken<ApiResponse>(){}.getType());
        }catch (Exception e){
            throw e;
        }
        validateResponse(response, request);
        return 200 == response.getStatus();
    }

    /**
     * Sends null parameters, so the request carries no friendId.
     */
    public boolean removeInstantMessageFlag() throws Exception{
        BaseRequest request = ApiEndpoints.REMOVE_INSTANT_MESSAGEFLAG();
        ApiResponse<?> response;
        try {
            response = (ApiResponse<?>) requestWithConfig(request,null,new TypeToken<ApiResponse>(){}.getType());
        }catch (Exception e){
            throw e;
        }
        validateResponse(response, request);
        return 200 == response.getStatus();
    }

    /**
     * Flags an apply message for the given friend; the result is true only on status 200.
     */
    public boolean markApplyMessage(String userId) throws Exception{
        BaseRequest request = ApiEndpoints.MARK_APPLY_MESSAGEFLAG();
        Map<String, Object> params = new HashMap<>();
        params.put("friendId", userId);
        ApiResponse<?> response;
        try {
            response = (ApiResponse<?>) requestWithConfig(request,params,new TypeToken<ApiResponse>(){}.getType());
        }catch (Exception e){
            throw e;
        }
        validateResponse(response, request);
        return 200 == response.getStatus();
    }

    /**
     * Like removeInstantMessageFlag, it takes no parameters.
     */
    public boolean removeApplyMessageFlag() throws Exception{
        BaseRequest request = ApiEndpoints.REMOVE_APPLY_MESSAGEFLAG();
        ApiResponse<?> response;
        try {
            response = (ApiResponse<?>) requestWithConfig(request,null,new TypeToken<ApiResponse>(){}.getType());
        }catch (Exception e){
            throw e;
        }
        validateResponse(response, request);
        return 200 == response.getStatus();
    }

    /**
     * Flags an instant message for the given friend ID.
     */
    public boolean markInstantMessage(String userId) throws Exception{
        BaseRequest request = ApiEndpoints.MARK_INSTANT_MESSAGEFLAG();
        Map<String, Object> params = new HashMap<>();
        params.put("friendId", userId);
        ApiResponse<?> response;
        try {
            response = (ApiResponse<?>) requestWithConfig(request,params,new TypeToken<ApiResponse>(){}.getType());
        }catch (Exception e){
            throw e;
        }
        validateResponse(response, request);
        return 200 == response.getStatus();
    }

    /**
     * The only call with two parameters: the friend ID and the message text.
     */
    public boolean sendSysMessage(String friendId, String message) throws Exception{
        BaseRequest request = ApiEndpoints.SEND_SYS_MESSAGE();
        Map<String, Object> params = new HashMap<>();
        params.put("friendId", friendId);
        params.put("message", message);
        ApiResponse<?> response;
        try {
            response = (ApiResponse<?>) requestWithConfig(request,params,new TypeToken<ApiResponse>(){}.getType());
        }catch (Exception e){
            throw e;
        }
        validateResponse(response, request);
        return 200 == response.getStatus();
    }

}
