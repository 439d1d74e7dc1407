/*
 * Wraps the app's server calls for accounts, reading progress, notes, sign-in, welfare rewards,
 * community, messaging, ads, recharge and statistics, and turns each reply into a model object, a
 * primitive or an exception. There are two request styles. Endpoint-style methods take a
 * BaseRequest from ApiEndpoints and send a parameter map through requestWithConfig with a Gson
 * TypeToken for ApiResponse, then check the reply with validateResponse or with inline status
 * tests. Legacy methods build a URL with toMainUrl or toWebApiUrl, post or get a raw string, parse
 * it into ResultWrapper, and compare its status string. Failures mostly surface as KeyedException
 * tagged with the endpoint's last path segment, or as plain Exception carrying a Chinese
 * user-facing message. Statistics and error logs skip the inherited helpers and go straight
 * through HttpClient as JSON bodies.
 */
package app.api;

import commonutil.ErrorUtils;
import commonutil.Http;
import commonutil.HttpClient;
import commonutil.JsonUtil;
import commonutil.Md5Util;
import commonutil.StringUtil;
import commonutil.ValidationUtil;

import app.exception.AuthException;
import app.exception.CancelException;
import app.exception.DataException;
import app.exception.KeyedException;
import app.exception.ServerException;

import app.data.ActivityList;
import app.data.BookAccessInfo;
import app.data.ConfigDetailBean;
import app.data.FontList;
import app.data.IrcGeneralInfo;
import app.data.MessageList2;
import app.data.ResponseParser;
import app.data.ScreenList;
import app.data.UrlBean;

import ads.AdPosConfig;
import ads.AdvConfigs;
import ads.BookListBlock;
import ads.ConfigList;
import ads.RewardItem;
import ads.UploadList;

import recharge.Discount;
import recharge.PlaceholderBean;
import recharge.RechargeItem;
import recharge.RewardData;

import app.stats.EmptyRecord;
import app.stats.OrderResult;
import app.stats.PurchaseRecord;
import app.stats.StatUploader;
import app.stats.TokenInfo;
import app.stats.UserResult;

import analytics.DeviceInfo;
import analytics.PageName;
import analytics.StatRecord;
import analytics.StatRecordBatch;
import analytics.StatResponse;

import enums.UserType;
import payment.MxRechargeLevels;
import payment.PayType;

import com.google.gson.reflect.TypeToken;
import com.core.sdk.core.Logger;
import com.pelverix.base.SupperApplication;
import com.pelverix.im.domain.IMUser;
import com.pelverix.model.ApiEndpoints;
import com.pelverix.model.ApiResponse;
import com.pelverix.model.AppConfig;
import com.pelverix.model.AppConfig2;
import com.pelverix.model.AppConfigInfo;
import com.pelverix.model.AppTask;
import com.pelverix.model.AppTaskList;
import com.pelverix.model.ApprenticeConfig;
import com.pelverix.model.BaseRequest;
import com.pelverix.model.BaiduAdInfo;
import com.pelverix.model.BalanceList;
import com.pelverix.model.BannerItem;
import com.pelverix.model.BeanAccount;
import com.pelverix.model.BeanWrapper;
import com.pelverix.model.Book;
import com.pelverix.model.BookFileInfo;
import com.pelverix.model.BookInfo;
import ads.CardFeed;
import com.pelverix.model.BookListResult;
import com.pelverix.model.BookNumInfo2;
import com.pelverix.model.BookSearchHotKeyItem;
import com.pelverix.model.ChannelSwitch;
import com.pelverix.model.ChapterDiscussResult;
import com.pelverix.model.CommentPage;
import com.pelverix.model.CouponRecord;
import com.pelverix.model.DefaultKeywordList;
import com.pelverix.model.DiscussDetail;
import com.pelverix.model.EmptyModel;
import com.pelverix.model.ExchangeStatus;
import com.pelverix.model.HomePageData;
import com.pelverix.model.HotWordsResult;
import com.pelverix.model.LandBanner;
import com.pelverix.model.LuckyUser;
import com.pelverix.model.MessageItem;
import com.pelverix.model.NewCategory;
import com.pelverix.model.OperationResult;
import com.pelverix.model.PersonHomeInfo;
import com.pelverix.model.PopupItem;
import com.pelverix.model.PostList;
import com.pelverix.model.PromoItem;
import com.pelverix.model.PunchPrize;
import com.pelverix.model.PunchWeekInfo;
import com.pelverix.model.RankResult;
import com.pelverix.model.RawNote;
import com.pelverix.model.ReadProgress;
import com.pelverix.model.ReadStats;
import com.pelverix.model.ReadTimeInfo;
import com.pelverix.model.ReceiveRewardResult;
import com.pelverix.model.RelatedBooks;
import com.pelverix.model.RepeatClaimResult;
import com.pelverix.model.ResultData;
import com.pelverix.model.ResultWrapper;
import com.pelverix.model.RewardAmount;
import com.pelverix.model.RewardBalance;
import com.pelverix.model.RewardBalance2;
import com.pelverix.model.RewardInfo;
import com.pelverix.model.ScreenInfo;
import com.pelverix.model.SearchConfig;
import com.pelverix.model.SeriesInfo2;
import com.pelverix.model.SettingItem;
import com.pelverix.model.ShareInfo;
import com.pelverix.model.SxPassCode;
import com.pelverix.model.TagContainer;
import com.pelverix.model.TagPage;
import com.pelverix.model.UserInfo;
import com.pelverix.model.UserInfo2;
import com.pelverix.model.UserSearchResult;
import com.pelverix.model.VipInfoHolder;
import com.pelverix.model.VipMembership;
import com.pelverix.model.WelfareItem;
import com.pelverix.model.WelfarePage;
import com.pelverix.service.SettingService;
import com.pelverix.task.UserBindTask;
import com.pelverix.util.AppPreferences;
import com.pelverix.util.DroidUtil;
import com.pelverix.util.PickUpGoldConfig;
import com.pelverix.util.ValueUtil;

import android.graphics.Bitmap;
import android.support.v4.view.ScrollView;

import java.io.File;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * The request helpers called unqualified throughout are inherited from ApiClient and are not
 * defined here: requestWithConfig, validateResponse, postJson, getJsonWithParams, uploadFiles,
 * postJsonWithHeaders, toMainUrl, toWebApiUrl, getFileNameFromUrl, isNotSuccessCode, isNotOkCode,
 * throwOnBadResult, buildCommonParams and buildDeviceParams. A change in how any of them treats
 * null or status codes changes the behaviour of many methods at once.
 */
public class UserService extends ApiClient {

    private final Type userResultType = new TypeToken<ResultWrapper<UserInfo2>>() {
    }.getType();

    /**
     * Sends no parameters and returns the cats string of the BookAccessInfo payload. The payload
     * is read straight after validateResponse with no check of its own, so that call is the only
     * gate between a bad reply and getData().
     */
    public String getFavoriteCategories() throws Exception {
        BaseRequest req = ApiEndpoints.GET_USER_FAV_CATES();
        // The empty anonymous subclass of TypeToken keeps the full generic type
        // ApiResponse<BookAccessInfo> at run time, which Gson needs to build the nested payload
        // class. A plain class literal would lose the type argument to erasure. The same idiom
        // appears in every typed parse below.
        ApiResponse<BookAccessInfo> resp = requestWithConfig(req, null, new TypeToken<ApiResponse<BookAccessInfo>>() {
        }.getType());
        validateResponse(resp, req);
        return resp.getData().getCats();
    }

    /**
     * 设置用户喜欢的分类
     */
    public boolean setFavoriteCategories(String CSI) throws Exception {
        // The caller's category string goes out unchanged under the key Cats. The reply is typed
        // ApiResponse<Void>, so only its status matters, and true is returned whenever
        // validateResponse returns normally. The method never returns false.
        BaseRequest req = ApiEndpoints.SET_USER_FAV_CATES();
        Map<String, Object> params = new HashMap<>();
        params.put("Cats", CSI);
        ApiResponse<Void> resp = requestWithConfig(req, params, new TypeToken<ApiResponse<Void>>() {
        }.getType());
        validateResponse(resp, req);
        return true;
    }

    /**
     * 获取验证码
     *
     * @return 验证码的图片位图对象
     */
    public Bitmap getCaptchaImage() throws Exception {
        // getJson is given Bitmap.class as the target type, and its Object result is cast back.
        // Any non-Bitmap result fails the cast with ClassCastException, while a null result passes
        // the cast and is returned as null.
        String url = getMainBaseUrl() + "/JpegImage.aspx";
        Object result = getJson(url, Bitmap.class);
        return (Bitmap) result;
    }

    /**
     * 注册用户
     *
     * @param userName 用户名
     * @param password 密码
     * @param email    邮箱
     * @param nickName 昵称
     * @param yzm      验证码
     * @return 注册是否成功
     * @throws Exception 错误时抛出
     */
    public boolean register(String userName, String password, String email, String nickName, String yzm) throws Exception {
        // The five form fields are sent as plain strings to the registration page under the main
        // base URL. The reply is plain text rather than JSON, and the chain below decides the
        // outcome from it.
        Map<String, String> params = new HashMap<>();
        params.put("username", userName);
        params.put("password", password);
        params.put("nickname", nickName);
        params.put("email", email);
        params.put("yzm", yzm);
        String url = this.getMainBaseUrl() + "/CN/RegisterForAjax.aspx";
        Object result = postJson(url, params, String.class);
        // The reply is matched after trimming. "success", ignoring case, returns true. Text whose
        // lower-cased trimmed form starts with "error" is thrown with the untrimmed reply. "yzm
        // error" becomes a ServerException, and it is still reachable because it starts with
        // "yzm". Any other non-blank text is thrown trimmed. Null or blank falls to the busy
        // message. Example: the reply " Error: taken " lower-cases to "error: taken", so the
        // Exception text keeps its spaces.
        if (result != null && result.toString().trim().equalsIgnoreCase("success")) {
            return true;
        } else if (result != null && StringUtil.toLowerCase(String.valueOf(result).trim()).startsWith("error")) {
            throw new Exception(String.valueOf(result));
        } else if (result != null && result.toString().trim().equalsIgnoreCase("yzm error")) {
            throw new ServerException("验证码输入错误，请重新输入!");
        } else if (result != null && result.toString().trim().length() > 0) {
            throw new Exception(String.valueOf(result).trim());
        }
        throw new Exception("服务器繁忙，请稍后再试!");
    }

    /**
     * 登录
     *
     * @param user     用户名
     * @param password 密码
     * @param from     来源
     * @return 用户信息
     */
    public UserInfo login(String user, String password, String type, String idfa, String from) throws Exception {
        // Builds the login form for USER_LOGIN_2. PerfId is added only after a hobby has been
        // selected, and wxUniqueId only when idfa is non-empty, so in other cases those keys are
        // absent rather than blank.
        BaseRequest req = ApiEndpoints.USER_LOGIN_2();
        Map<String, Object> params = new HashMap<>();
        params.put("___uid__", user);
        if (AppPreferences.isHobbySelected()) {
            params.put("PerfId", AppPreferences.getHobbyLastSendTagId());
        }
        params.put("___from__", from);
        params.put("PassWord", password);
        params.put("AppID", "YOUR_APP_ID");
        // IsSanbox is the integer 1 in debug mode and 2 otherwise. It is sent as a number, not a
        // string.
        params.put("IsSanbox", AppConfig2.isDebugModel() ? 1 : 2);
        if (StringUtil.isNotEmpty(idfa)) {
            params.put("wxUniqueId", idfa);
        }
        // source is 1 only for type "solnevik". Any other type, including null, gives 2.
        params.put("source", "solnevik".equals(type) ? 1 : 2);
        params.put("isInstantMessageUser", true);
        // The sign is the lower-cased MD5 of the device id minus its first character. It is
        // computed before the try block, so an empty id throws StringIndexOutOfBoundsException
        // from substring(1) and nothing is sent or uploaded.
        params.put("sign", StringUtil.toLowerCase(Md5Util.toMd5(SettingService.getDeviceID().substring(1))));
        ApiResponse<UserResult> resp;
        // Only failures thrown by requestWithConfig are sent to StatUploader, with the request and
        // the stack trace, and then rethrown unchanged. Problems found later by validateResponse
        // or by the resultType checks are not uploaded.
        try {
            resp = requestWithConfig(req, params, new TypeToken<ApiResponse<UserResult>>() {
            }.getType());
        } catch (Exception e) {
            StatUploader.uploadErrToServer(req, ErrorUtils.getStackTrace(e));
            throw e;
        }
        validateResponse(resp, req);
        UserResult userResult = resp.getData();
        // resultType 1 returns the converted user only when a user object is present. A 1 with a
        // null user falls through to the final "unknown resultType:1" exception. 2 is a generic
        // login failure. 3 is an invalid user name, which turns into the account-cancellation
        // message when isCancerUser() is true. 4 is a wrong password. Any other value is thrown
        // with its number.
        if (userResult.getResultType() == 1) {//成功
            app.stats.UserInfo userInfo = userResult.getUser();
            if (userInfo != null) {
                return userInfo.toUser();
            }
        } else if (userResult.getResultType() == 2) {//失败
            throw new Exception("登录失败");
        } else if (userResult.getResultType() == 3) {//无效的用户名
            if (userResult.isCancerUser()) {
                throw new Exception("您所登录的账号正在注销审核期间，暂时无法登录；如有疑问请联系客服！");
            }
            throw new Exception("无效的用户名");
        } else if (userResult.getResultType() == 4) {//密码错误
            throw new Exception("密码错误");
        }
        throw new Exception("unknown resultType:" + userResult.getResultType());
    }

    /**
     * 注册用户
     *
     * @param openId   openId
     * @param userName 用户名
     * @param iconUrl  头像
     */
    public String registerByOpenId(String openId, String userName, String iconUrl) throws Exception {
        // The open id is sent as username, the display name as nickname, the device id as idfa,
        // and the last sent hobby tag id as the string perfID. postJson's String reply is returned
        // uninterpreted, so callers parse success or failure themselves.
        Map<String, String> params = new HashMap<>();
        params.put("username", openId);
        params.put("nickname", userName);
        params.put("iconurl", iconUrl);
        params.put("idfa", SettingService.getDeviceID());
        params.put("perfID", String.valueOf(AppPreferences.getHobbyLastSendTagId()));
        String url = this.toMainUrl("RegisterForOpenID");
        return postJson(url, params, String.class);
    }

    /**
     * 同步云端书籍进度
     */
    public boolean syncCloudBooks(List<ReadProgress> bookDatas) throws Exception {
        // The whole progress list is serialised by the shared Gson into one JSON string and sent
        // as the single BookData field, so the server receives a string value, not a nested
        // object. The raw ApiResponse token leaves the payload untyped, and success is just
        // validateResponse returning.
        BaseRequest req = ApiEndpoints.SYNC_CLOUD_BOOKS();
        Map<String, Object> params = new HashMap<>();
        params.put("BookData", JsonUtil.getGson().toJson(bookDatas));
        params.put("AppId", "YOUR_APP_ID");
        ApiResponse<Object> resp = requestWithConfig(req, params, new TypeToken<ApiResponse>() {
        }.getType());
        validateResponse(resp, req);
        return true;
    }

    /**
     * 获取验证码
     *
     * @param deviceId 设备标识
     * @param tel      手机号
     */
    public boolean sendValidCode(String deviceId, String tel) throws Exception {
        // This is the signed SMS-code request on the main host. Unlike getVerifyCode, it reads a
        // ResultWrapper whose returnJSON map must carry msg equal to success. It sends the same
        // deviceId under two parameter names, and the sign ties those fields together.
        String url = this.toMainUrl("SendValidCode");
        String device = ScrollView.k3();
        String channel = SupperApplication.getChannelName();
        String uPaa = "com.pelverix|" + SettingService.getVersionName();
        // Nine fields are joined with underscores in this fixed order: tel, pass id, uPaa,
        // deviceId, "Android", app id, channel, deviceId again, then the ScrollView.k3() value.
        // The first eight mirror the sent parameters (deviceId goes out as both deviceID and
        // idfa). The ninth is signed but never sent. Changing one side without the other changes
        // the hash. Example: with version "5.0", uPaa reads "com.pelverix|5.0".
        String sign = Md5Util.toMd5(String.format("%s_%s_%s_%s_%s_%s_%s_%s_%s", tel, "YOUR_PASS_ID", uPaa, deviceId, "Android", "YOUR_APP_ID", channel, deviceId, device));

        Map<String, String> pms = new HashMap<>();
        pms.put("phone_num", ValidationUtil.getAnonymousPhoneNum(tel));
        Map<String, String> params = new HashMap<>();
        params.put("tel", tel);
        params.put("passID", "YOUR_PASS_ID");
        params.put("idAndVer", uPaa);
        params.put("deviceID", deviceId);
        params.put("deviceType", "Android");
        params.put("appID", "YOUR_APP_ID");
        params.put("channelID", channel);
        params.put("idfa", deviceId);
        params.put("sign", sign);
        // fileName is the text after the last slash of the URL and tags every KeyedException
        // below. A URL ending in /SendValidCode gives SendValidCode. A URL with no slash would be
        // used whole, since lastIndexOf returns -1 and substring(0) keeps everything. The same
        // derivation recurs in most legacy methods.
        String fileName = url.substring(url.lastIndexOf("/") + 1);
        String result;
        // Transport failures are wrapped as KeyedException with the endpoint key and the original
        // exception. An empty reply gets its own "respStr is empty" text just after.
        try {
            result = getJsonWithParams(url, params, String.class);
        } catch (Exception e) {
            throw new KeyedException(fileName, e);
        }
        if (StringUtil.isEmpty(result)) {
            throw new KeyedException(fileName, "respStr is empty");
        }
        Type type = new TypeToken<ResultWrapper<HashMap<String, String>>>() {
        }.getType();
        ResultWrapper<HashMap<String, String>> res = null;
        // Parse errors are swallowed here, so a malformed body and a body that Gson maps to null,
        // such as the literal null, both end in the same "data convert exception".
        try {
            res = JsonUtil.getGson().fromJson(result, type);
        } catch (Exception ignored) {
        }
        if (res == null) {
            throw new KeyedException(fileName, "data convert exception");
        }
        // Success needs a non-empty returnJSON map whose msg entry equals success, ignoring case
        // and surrounding spaces. Any other msg becomes the KeyedException text, and a missing msg
        // gives a null message.
        HashMap<String, String> data = res.getReturnJSON();
        if (data == null || data.size() == 0) {
            throw new KeyedException(fileName, "data empty");
        }
        String status = data.get("msg");
        if (status == null || !status.trim().equalsIgnoreCase("success")) {
            throw new KeyedException(fileName, status);
        }
        return true;
    }

    /**
     * 发送验证码
     *
     * @param phoneNumber 手机号
     */
    public boolean getVerifyCode(String phoneNumber) throws Exception {
        // This SMS-code call goes through the endpoint registry. The phone number is its only
        // parameter, and the outcome is carried by the OperationResult payload rather than by
        // text.
        BaseRequest req = ApiEndpoints.GET_VERIFY_CODE_POST();
        String url = req.getUrl();
        String fileName = url.substring(url.lastIndexOf("/") + 1);
        Map<String, Object> params = new HashMap<>();
        params.put("tel", phoneNumber);
        ApiResponse<OperationResult> response;
        try {
            response = requestWithConfig(req, params, new TypeToken<ApiResponse<OperationResult>>() {
            }.getType());
        } catch (Exception e) {
            throw new KeyedException(fileName, e);
        }
        // A null response is reported like a parse failure, tagged with the endpoint key taken
        // from the request URL.
        if (response == null) {
            throw new KeyedException(fileName, "data convert exception");
        }
        int status = response.getStatus();
        // The payload is checked before the status. A non-200 reply without data therefore reports
        // the generic send-failed message, not the status code. Only a reply that has data and a
        // non-200 status shows the code.
        OperationResult operationResult = response.getData();
        if (operationResult == null) {
            throw new Exception("验证码发送失败，稍后再试");
        }
        if (status != 200) {
            throw new Exception("获取验证码失败，错误码：" + status);
        }
        // resultType 0 returns true. 1 to 4 map to fixed messages: illegal phone number,
        // send-count limit exceeded, send interval not yet passed, and send failed. Any other
        // value is thrown with its number, e.g. 7 gives the message ending "错误码：7".
        int resultType = operationResult.getResultType();
        if (resultType == 0) {
            return true;
        } else if (resultType == 1) {
            throw new Exception("非法的电话号码");
        } else if (resultType == 2) {
            throw new Exception("超出发送次数上限");
        } else if (resultType == 3) {
            throw new Exception("未超过发送时间间隔");
        } else if (resultType == 4) {
            throw new Exception("验证码发送失败");
        }
        throw new Exception("获取验证码失败，错误码：" + resultType);
    }

    /**
     * 注册
     */
    public boolean registerByTel(String userName, String password, String inputCode) throws Exception {
        // The phone number doubles as the account name and is sent as tel, together with the
        // password and the SMS code under yzm.
        String url = this.toMainUrl("RegisterByTel");
        Map<String, String> params = new HashMap<>();
        params.put("tel", userName);
        params.put("password", password);
        params.put("yzm", inputCode);
        Map<String, String> pms = new HashMap<>();
        pms.put("phone_num", ValidationUtil.getAnonymousPhoneNum(userName));
        String fileName = url.substring(url.lastIndexOf("/") + 1);
        String respStr;
        try {
            respStr = postJson(url, params, String.class);
        } catch (Exception e) {
            throw new KeyedException(fileName, e);
        }
        // Replies are plain text. "success" returns true. Text that starts with telexists once
        // trimmed, stripped of all spaces and lower-cased means the number is already registered,
        // so "Tel Exists!" matches. "yzm error" becomes a ServerException. Anything else, null
        // included, becomes a KeyedException whose text is "err =" plus the reply, e.g. "err
        // =null".
        if (respStr != null && respStr.trim().equalsIgnoreCase("success")) {
            return true;
        } else if (respStr != null && StringUtil.toLowerCase(respStr.trim().replace(" ", "")).startsWith("telexists")) {
            throw new Exception("该手机已注册");
        } else if (respStr != null && respStr.trim().equalsIgnoreCase("yzm error")) {
            throw new ServerException("验证码输入错误，请重新获取!");
        }
        throw new KeyedException(fileName, "err =" + respStr);
    }

    /**
     * 上报任务完成
     *
     * @param source 来源
     */
    public Map<String, Integer> getTaskSuccessCounts(String userId, String source) throws Exception {
        // Posts the user id and source, and returns the returnJSON map of task counts. The status
        // must equal "1" after StringUtil.replaceTrim_R_N. Because the literal is on the left of
        // equals, a null status fails the check instead of throwing NullPointerException.
        String url = this.toWebApiUrl("/User/TaskSuccess");
        Map<String, String> params = new HashMap<>();
        params.put("userID", userId);
        params.put("Source", source);
        String fileName = url.substring(url.lastIndexOf("/") + 1);
        String respStr;
        try {
            respStr = postJson(url, params, String.class);
        } catch (Exception e) {
            throw new KeyedException(fileName, e);
        }
        if (StringUtil.isEmpty(respStr)) {
            throw new KeyedException(fileName, "respStr is empty");
        }
        ResultWrapper<Map<String, Integer>> res = null;
        try {
            res = JsonUtil.getGson().fromJson(respStr, new TypeToken<ResultWrapper<Map<String, Integer>>>() {
            }.getType());
        } catch (Exception ignored) {
        }
        if (res == null) {
            throw new KeyedException(fileName, "data convert exception");
        }
        if (!"1".equals(StringUtil.replaceTrim_R_N(res.getStatus()))) {
            throw new KeyedException(fileName, res.getMessage());
        }
        return res.getReturnJSON();
    }

    /**
     * 校验验证码
     *
     * @param code    验证码
     * @param number  电话号码
     * @param isValid isValid
     * @return 结果
     */
    public ResultWrapper<String> validateCodeDaHan(String code, String number, String isValid) throws Exception {
        // postJson is given the ResultWrapper<String> type directly, so the reply is parsed by
        // that helper. No status check happens here, and callers must inspect the wrapper
        // themselves.
        String url = this.toMainUrl("ValidCodeByDaHan");
        Map<String, String> params = new HashMap<>();
        params.put("code", code);
        params.put("phone", number);
        params.put("isValid", isValid);
        return postJson(url, params, new TypeToken<ResultWrapper<String>>() {
        }.getType());
    }

    /**
     * 修改密码
     *
     * @param userName 用户名
     * @param password 密码
     * @param type     类型
     * @param phone    手机号
     * @return 是否成功
     */
    public boolean changePassword(String userName, String password, UserBindTask.BindType type, String phone) throws Exception {
        // type.name() is called before any request, so type must not be null. The enum constant's
        // name, such as Set, Bind or Register, is what the server receives.
        String url = this.toMainUrl("ChangePwd");
        Map<String, String> params = new HashMap<>();
        params.put("userID", userName);
        params.put("newPwd", password);
        params.put("type", type.name());
        params.put("oldPwd", "");
        params.put("phone", phone);
        String result = postJson(url, params, String.class);
        // A non-blank reply other than "0" is a server answer. In Bind mode, "phone exists" throws
        // DataException and "user exists" a plain Exception. Then exactly "1" returns true and any
        // other text is thrown. A null, blank or "0" reply falls to a per-type failure message,
        // and other types get "操作失败,type=" plus the name. Example: Set with reply "0" throws the
        // password-recovery failure.
        if (result != null && result.trim().length() != 0 && !result.trim().equalsIgnoreCase("0")) {
            if (type == UserBindTask.BindType.Bind) {
                if (result.trim().equalsIgnoreCase("phone exists")) {
                    throw new DataException("该手机号已经被使用");
                } else if (result.trim().equalsIgnoreCase("user exists")) {
                    throw new Exception("该用户已经绑定手机");
                }
            }
            if (result.trim().equalsIgnoreCase("1")) {
                return true;
            } else {
                throw new Exception(result.trim());
            }
        } else if (type == UserBindTask.BindType.Set) {
            throw new Exception("找回密码失败");
        } else if (type == UserBindTask.BindType.Bind) {
            throw new Exception("绑定手机失败");
        } else if (type == UserBindTask.BindType.Register) {
            throw new Exception("注册失败");
        }
        throw new Exception("操作失败,type=" + type);
    }

    /**
     * 获取用户VIP信息
     *
     * @param userId   用户ID
     * @param userType 用户类型
     * @return VIP信息
     */
    public VipInfoHolder getUserVip(String userId, UserType userType) throws Exception {
        // The map is filled in a set order. userId, idfa and userType go in before putAll, so a
        // device-info entry with the same key overwrites them. macAddress, channelId and the
        // interval key go in after putAll, so they win over the device map. The device map is
        // merged only when it is non-null and non-empty.
        String url = this.toMainUrl("/Api/User/GetUserVip");
        Map<String, String> params = new HashMap<>();
        params.put("userId", userId);
        params.put("idfa", SettingService.getDeviceID());
        params.put("userType", userType.name());
        Map<String, String> deviceInfo = com.pelverix.util.DeviceInfo.getDeviceInfo();
        if (deviceInfo != null && deviceInfo.size() > 0) {
            params.putAll(deviceInfo);
        }
        params.put("macAddress", SettingService.getMacAddress());
        params.put("channelId", SupperApplication.getChannelName());
        // The interval key is sent inside the same parameter map as the server fields, as the
        // string "10000", i.e. 10 * 1000.
        params.put("__KEY_INVOKE_TIME_INTERVAL__", String.valueOf(10 * 1000));
        String fileName = url.substring(url.lastIndexOf("/") + 1);
        String resultStr;
        try {
            resultStr = postJson(url, params, String.class);
        } catch (Exception e) {
            throw new KeyedException(fileName, e);
        }
        Type type = new TypeToken<ResultWrapper<VipInfoHolder>>() {
        }.getType();
        ResultWrapper<VipInfoHolder> result = null;
        try {
            result = JsonUtil.getGson().fromJson(resultStr, type);
        } catch (Exception ignored) {
        }
        if (result == null) {
            throw new KeyedException(fileName, "data convert exception");
        }
        // Any status other than "1", compared ignoring case but untrimmed, throws a plain
        // Exception that carries both the message and the status, e.g. "expired,status=0".
        if (!"1".equalsIgnoreCase(result.getStatus())) {
            throw new Exception(result.getMessage() + ",status=" + result.getStatus());
        }
        // A null payload is returned as null rather than thrown. Otherwise the nested
        // VipMembership, when present, is given the userId that was asked for, whatever the reply
        // held.
        VipInfoHolder infoHolder = result.getReturnJSON();
        if (infoHolder == null) {
            return null;
        }
        VipMembership vm = infoHolder.getVipInfo();
        if (vm != null) {
            vm.setUserID(userId);
        }
        return infoHolder;
    }

    /**
     * 验证验证码
     *
     * @param zone   区号
     * @param number 电话号码
     * @param code   验证码
     * @param isO    isValid
     * @return 结果
     */
    public ResultWrapper<String> validateCodeByShareSdk(String zone, String number, String code, String isO) throws Exception {
        // Posts the fixed appkey with the zone, phone, code and isValid flag. After a successful
        // parse the wrapper is returned without any status check, so a well-formed failure reply
        // reaches the caller as a normal result.
        String url = this.toMainUrl("ValidateCodeByShareSDK");
        Map<String, String> params = new HashMap<>();
        params.put("appkey", "YOUR_SHARESDK_APP_KEY");
        params.put("zone", zone);
        params.put("phone", number);
        params.put("code", code);
        params.put("isValid", isO);
        String fileName = url.substring(url.lastIndexOf("/") + 1);
        String respStr;
        try {
            respStr = postJson(url, params, String.class);
        } catch (Exception e) {
            throw new KeyedException(fileName, e);
        }
        Type type = new TypeToken<ResultWrapper<String>>() {
        }.getType();
        ResultWrapper<String> res = null;
        try {
            res = JsonUtil.getGson().fromJson(respStr, type);
        } catch (Exception ignored) {
        }
        if (res == null) {
            throw new KeyedException(fileName, "data convert exception");
        }
        return res;
    }

    /**
     * 根据设备标识获取用户列表
     *
     * @return 用户列表，失败时返回null
     */
    public List<UserInfo2> getUsersByIdfa() {
        // This lookup never throws. Network errors are swallowed, a reply that
        // StringUtil.isValidJsonStr rejects returns null, a parse failure returns null, and
        // otherwise the returnJSON list, itself possibly null, is returned. Callers must treat
        // null as "unknown", not as "no accounts".
        String url = this.toMainUrl("getUsersByIdfa");
        Map<String, String> params = new HashMap<>();
        params.put("idfa", SettingService.getDeviceID());
        String resStr = "";
        try {
            resStr = postJson(url, params, String.class);
        } catch (Exception ignored) {
        }
        if (!StringUtil.isValidJsonStr(resStr)) {
            return null;
        }
        Type type = new TypeToken<ResultWrapper<List<UserInfo2>>>() {
        }.getType();
        ResultWrapper<List<UserInfo2>> result = null;
        try {
            result = JsonUtil.getGson().fromJson(resStr, type);
        } catch (Exception ignored) {
        }
        if (result == null) {
            return null;
        }
        return result.getReturnJSON();
    }

    /**
     * 获取捡金币配置
     */
    public PickUpGoldConfig getPickGoldNumConfig() throws Exception {
        // Posts with no parameters. A null, blank or literal "0" reply throws the fetch-failed
        // message, but a reply that cannot be parsed returns null instead of throwing, so callers
        // must handle both an exception and null.
        String url = this.toMainUrl("GetPickGoldNumConfig");
        String result = postJson(url, null, String.class);
        if (result == null ||
                result.trim().length() == 0 ||
                result.trim().equalsIgnoreCase("0")) {
            throw new Exception("获取捡金币参数失败");
        }
        ResultWrapper<PickUpGoldConfig> data = null;
        Type type = new TypeToken<ResultWrapper<PickUpGoldConfig>>() {
        }.getType();
        try {
            data = JsonUtil.getGson().fromJson(result, type);
        } catch (Exception ignored) {
        }
        if (data == null) {
            return null;
        }
        return data.getReturnJSON();
    }

    /**
     * 获取APP广告列表
     */
    public List<AppTask> getAppAdList() throws Exception {
        // Reads the task list from a fixed ad host rather than the main API. A network error is
        // swallowed and leaves result at its initial value, which must then pass
        // StringUtil.isValidJsonStr or the data-format exception is thrown.
        String url = "http://ads.example/android/YOUR_AD_APP_ID/YOUR_AD_APP_KEY";
        AppTaskList appTaskList = null;
        String result = "";
        try {
            result = getJsonWithParams(url, null, String.class);
        } catch (Exception ignored) {
        }
        if (!StringUtil.isValidJsonStr(result)) {
            throw new Exception("数据格式异常!");
        }
        // The body is parsed straight into AppTaskList, not through ResultWrapper, and the items
        // list is returned as parsed, possibly null.
        Type type = new TypeToken<AppTaskList>() {
        }.getType();
        try {
            appTaskList = JsonUtil.getGson().fromJson(result, type);
        } catch (Exception ignored) {
        }
        if (appTaskList == null) {
            throw new Exception("获取应用信息失败");
        }
        return appTaskList.getItems();
    }

    /**
     * 应用广告点击
     */
    public String reportAdClick(int adId, String idFa, String uid) throws Exception {
        // Starts from buildCommonParams and adds the user id, the ad id as appid, and the device
        // id twice (as uuid and idfa2). It also adds the caller's idFa and the app version name
        // under osversion. Keys put here overwrite any with the same name from the common map.
        Map<String, String> params = buildCommonParams();
        params.put("userId", uid);
        params.put("appid", String.valueOf(adId));
        params.put("uuid", SettingService.getDeviceID());
        params.put("idfa", idFa);
        params.put("idfa2", SettingService.getDeviceID());
        params.put("osversion", SettingService.getVersionName());
        String url = "http://ads.example/click/YOUR_AD_APP_ID/YOUR_AD_APP_KEY";
        // Any failure, whatever its cause, is replaced with one generic server-error Exception,
        // and the original cause is not attached.
        try {
            return getJsonWithParams(url, params, String.class);
        } catch (Exception e) {
            throw new Exception("服务器错误,请稍候再试!");
        }
    }

    /**
     * 模糊搜索联想词
     */
    public RelatedBooks searchLenovo(String keyWord) throws Exception {
        // Sends the typed keyword under keyword and returns the RelatedBooks payload unchanged
        // once validateResponse accepts the reply.
        BaseRequest req = ApiEndpoints.GET_SEARCH_LENOVO();
        Map<String, Object> params = new HashMap<>();
        params.put("keyword", keyWord);
        ApiResponse<RelatedBooks> resp = requestWithConfig(req, params, new TypeToken<ApiResponse<RelatedBooks>>() {
        }.getType());
        validateResponse(resp, req);
        return resp.getData();
    }

    /**
     * 更新个人信息
     *
     * @param userId       userId
     * @param nickName     昵称
     * @param gender       性别
     * @param introduction 简介
     * @param file         头像文件
     */
    public boolean updateUserDetail(String userId, String nickName, String gender, String introduction, File file) throws Exception {
        // Text fields use the capitalised keys NickName, Gender and Intro, next to a lower-case
        // userId.
        String url = this.toMainUrl("/Api/User/UpdateUserDetail");
        Map<String, String> params = new HashMap<>();
        params.put("userId", userId);
        params.put("NickName", nickName);
        params.put("Gender", gender);
        params.put("Intro", introduction);

        Map<String, File> files = null;
        // The avatar is attached under userIconFile only when the file is non-null and non-empty.
        // File.length() is 0 for a missing file too. Otherwise files stays null and uploadFiles
        // gets only the text fields.
        if (file != null && file.length() > 0) {
            files = new HashMap<>();
            files.put("userIconFile", file);
        }
        String fileName = url.substring(url.lastIndexOf("/") + 1);
        String respStr;
        try {
            respStr = uploadFiles(files, url, params, String.class);
        } catch (Exception e) {
            throw new KeyedException(fileName, e);
        }
        if (StringUtil.isEmpty(respStr)) {
            throw new KeyedException(fileName, "respStr is empty");
        }
        ResultWrapper<String> res = null;
        Type type = new TypeToken<ResultWrapper<String>>() {
        }.getType();
        try {
            res = JsonUtil.getGson().fromJson(respStr, type);
        } catch (Exception ignored) {
        }
        if (res == null) {
            throw new KeyedException(fileName, "data convert exception");
        }
        // The upload counts as done only when the status is "1". The returned string payload is
        // parsed but not used.
        if (!"1".equals(StringUtil.replaceTrim_R_N(res.getStatus()))) {
            throw new KeyedException(fileName, res.getMessage());
        }
        return true;
    }

    /**
     * 获取我的等级
     *
     * @param userId 用户id
     */
    public ReadStats getUserExperience(String userId) throws Exception {
        // Follows the legacy GET pattern: string reply, non-empty check, ResultWrapper parse,
        // status "1" check, then returnJSON. That returnJSON may itself be null, since only the
        // wrapper is required.
        String url = this.toWebApiUrl("/User/FindUserExperience");
        Map<String, String> params = new HashMap<>();
        params.put("UserId", userId);
        String fileName = url.substring(url.lastIndexOf("/") + 1);
        String respStr;
        try {
            respStr = getJsonWithParams(url, params, String.class);
        } catch (Exception e) {
            throw new KeyedException(fileName, e);
        }
        if (StringUtil.isEmpty(respStr)) {
            throw new KeyedException(fileName, "respStr is empty");
        }
        ResultWrapper<ReadStats> res = null;
        try {
            res = JsonUtil.getGson().fromJson(respStr, new TypeToken<ResultWrapper<ReadStats>>() {
            }.getType());
        } catch (Exception ignored) {
        }
        if (res == null) {
            throw new KeyedException(fileName, "data convert exception");
        }
        if (!"1".equals(StringUtil.replaceTrim_R_N(res.getStatus()))) {
            throw new KeyedException(fileName, res.getMessage());
        }
        return res.getReturnJSON();
    }

    /**
     * 获取喜欢的分类集合
     *
     * @param userId 用户ID
     */
    public List<NewCategory> getUserFavoriteCategories(String userId) throws Exception {
        // Same checks as getUserExperience, with UserId capitalised as the key. A status of "1"
        // with no list returns null rather than an empty list.
        String url = this.toWebApiUrl("/User/FindUserFavoriteCategories");
        Map<String, String> params = new HashMap<>();
        params.put("UserId", userId);
        String fileName = url.substring(url.lastIndexOf("/") + 1);
        String respStr;
        try {
            respStr = getJsonWithParams(url, params, String.class);
        } catch (Exception e) {
            throw new KeyedException(fileName, e);
        }
        if (StringUtil.isEmpty(respStr)) {
            throw new KeyedException(fileName, "respStr is empty");
        }
        ResultWrapper<List<NewCategory>> res = null;
        try {
            res = JsonUtil.getGson().fromJson(respStr, new TypeToken<ResultWrapper<List<NewCategory>>>() {
            }.getType());
        } catch (Exception ignored) {
        }
        if (res == null) {
            throw new KeyedException(fileName, "data convert exception");
        }
        if (!"1".equals(StringUtil.replaceTrim_R_N(res.getStatus()))) {
            throw new KeyedException(fileName, res.getMessage());
        }
        return res.getReturnJSON();
    }

    /**
     * 获取每日阅读时长
     *
     * @param userId 用户id
     */
    public List<ReadTimeInfo> getUserReadTimes(String userId) throws Exception {
        // Same GET-and-check sequence for the daily reading-time list. The returned list is
        // whatever Gson built from returnJSON, or null when that field is absent.
        String url = this.toWebApiUrl("/User/FindUserReadTimes");
        Map<String, String> params = new HashMap<>();
        params.put("UserId", userId);
        String fileName = url.substring(url.lastIndexOf("/") + 1);
        String respStr;
        try {
            respStr = getJsonWithParams(url, params, String.class);
        } catch (Exception e) {
            throw new KeyedException(fileName, e);
        }
        if (StringUtil.isEmpty(respStr)) {
            throw new KeyedException(fileName, "respStr is empty");
        }
        ResultWrapper<List<ReadTimeInfo>> res = null;
        try {
            res = JsonUtil.getGson().fromJson(respStr, new TypeToken<ResultWrapper<List<ReadTimeInfo>>>() {
            }.getType());
        } catch (Exception ignored) {
        }
        if (res == null) {
            throw new KeyedException(fileName, "data convert exception");
        }
        if (!"1".equals(StringUtil.replaceTrim_R_N(res.getStatus()))) {
            throw new KeyedException(fileName, res.getMessage());
        }
        return res.getReturnJSON();
    }

    /**
     * 获取充值banner
     *
     * @param userId userId
     */
    public PlaceholderBean getRechargeBanner(String userId) throws Exception {
        // The user id is sent as userID. The PlaceholderBean payload comes back unchanged after
        // validateResponse.
        BaseRequest req = ApiEndpoints.GET_RECHARGE_BANNER();
        Map<String, Object> params = new HashMap<>();
        params.put("userID", userId);
        ApiResponse<PlaceholderBean> resp = requestWithConfig(req, params, new TypeToken<ApiResponse<PlaceholderBean>>() {
        }.getType());
        validateResponse(resp, req);
        return resp.getData();
    }

    /**
     * 带会话Cookie的post请求
     */
    public boolean postWithCookie(String url, String params, String sessionId) throws Exception {
        // The caller's params string is wrapped under the single key param. The session id goes
        // into a Cookie header as ASP.NET_SessionId=<id>, and postJsonWithHeaders sends both.
        Map<String, String> pms = new HashMap<>();
        pms.put("param", params);
        Map<String, String> headers = new HashMap<>();
        headers.put("Cookie", "ASP.NET_SessionId="+sessionId);
        String fileName = url.substring(url.lastIndexOf("/") + 1);
        String result;
        try {
            result = postJsonWithHeaders(url, pms, String.class, headers);
        } catch (Exception e) {
            throw new KeyedException(fileName, e);
        }
        if (StringUtil.isEmpty(result)) {
            throw new KeyedException(fileName, "respStr is empty");
        }
        ResultWrapper<String> res = null;
        // Unlike most parsers here, a parse error is printed rather than silently ignored. Either
        // way it ends as "data convert exception".
        try {
            res = JsonUtil.getGson().fromJson(result, new TypeToken<ResultWrapper<String>>() {
            }.getType());
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (res == null) {
            throw new KeyedException(fileName, "data convert exception");
        }
        // Only status "0" is a failure and throws the server message. Any other status, "1" or
        // something else, returns true. The status is dereferenced directly, so it must be
        // present.
        if (res.getStatus().equals("0")) {
            throw new Exception(res.getMessage());
        }
        return true;
    }

    /**
     * 获取默认搜索词
     */
    public DefaultKeywordList getSearchDefaultWords() throws Exception {
        // bigTagType carries the last sent hobby tag id as an int, so the default words requested
        // match the stored preference.
        BaseRequest req = ApiEndpoints.GET_SEARCH_DEFAULT_WORDS();
        Map<String, Object> params = new HashMap<>();
        params.put("bigTagType", AppPreferences.getHobbyLastSendTagId());
        ApiResponse<DefaultKeywordList> resp = requestWithConfig(req, params, new TypeToken<ApiResponse<DefaultKeywordList>>() {
        }.getType());
        validateResponse(resp, req);
        return resp.getData();
    }

    /**
     * 更换手机号
     *
     * @param oldMobile 旧手机号
     * @param newMobile 新手机号
     * @param code      验证码
     * @return 状态
     */
    public boolean changeTel(String oldMobile, String newMobile, String code) throws Exception {
        // Sends the old and new numbers with the SMS code. The reply's returnJSON is typed as a
        // string array but only its status is read.
        String url = this.toMainUrl("ChangeTel");
        Map<String, String> params = new HashMap<>();
        params.put("oldphone", oldMobile);
        params.put("newphone", newMobile);
        params.put("code", code);
        String fileName = url.substring(url.lastIndexOf("/") + 1);
        String respStr;
        try {
            respStr = postJson(url, params, String.class);
        } catch (Exception e) {
            throw new KeyedException(fileName, e);
        }
        if (StringUtil.isEmpty(respStr)) {
            throw new KeyedException(fileName, "respStr is empty");
        }
        ResultWrapper<String[]> res = null;
        try {
            res = JsonUtil.getGson().fromJson(respStr, new TypeToken<ResultWrapper<String[]>>() {
            }.getType());
        } catch (Exception ignored) {
        }
        if (res == null) {
            throw new KeyedException(fileName, "data convert exception");
        }
        // The status is matched in turn: "0" server error, "2" user already exists, "3" wrong
        // code, "99" bad parameters. Anything else other than "1" throws a KeyedException with the
        // server message. Example: status "3" throws the wrong-code message before the final check
        // runs.
        if (res.getStatus().equals("0")) {
            throw new Exception("服务器异常!");
        }
        if (res.getStatus().equals("2")) {
            throw new Exception("用户已经存在!");
        }
        if (res.getStatus().equals("3")) {
            throw new Exception("验证码错误!");
        }
        if (res.getStatus().equals("99")) {
            throw new Exception("params is Exception!");
        }
        if (!res.getStatus().equals("1")) {
            throw new KeyedException(fileName, res.getMessage());
        }
        return true;
    }

    /**
     * 获取分类信息
     */
    public UploadList getCategory() throws Exception {
        // Sends no parameters and returns the UploadList payload after validateResponse.
        BaseRequest req = ApiEndpoints.GET_CATEGORY();
        ApiResponse<UploadList> resp = requestWithConfig(req, null, new TypeToken<ApiResponse<UploadList>>() {
        }.getType());
        validateResponse(resp, req);
        return resp.getData();
    }

    /**
     * 获取用户进度
     *
     * @param userName 用户ID
     * @param passWord 密码
     * @return 返回阅读进度
     */
    public List<ReadProgress> getProgressBooksByUser(String userName, String passWord) throws Exception {
        // The user id and password are sent as form fields. The status is not inspected. Only a
        // null returnJSON is an error, so an empty list is a valid result.
        String url = this.toMainUrl("GetProgressBookByUserID");
        Map<String, String> params = new HashMap<>();
        params.put("userid", userName);
        params.put("password", passWord);
        String fileName = url.substring(url.lastIndexOf("/") + 1);
        String respStr;
        try {
            respStr = postJson(url, params, String.class);
        } catch (Exception e) {
            throw new KeyedException(fileName, e);
        }
        if (StringUtil.isEmpty(respStr)) {
            throw new KeyedException(fileName, "respStr is empty");
        }
        ResultWrapper<List<ReadProgress>> res = null;
        try {
            res = JsonUtil.getGson().fromJson(respStr, new TypeToken<ResultWrapper<List<ReadProgress>>>() {
            }.getType());
        } catch (Exception ignored) {
        }
        if (res == null) {
            throw new KeyedException(fileName, "data convert exception");
        }
        if (res.getReturnJSON() == null) {
            throw new KeyedException(fileName, "data empty");
        }
        return res.getReturnJSON();
    }

    /**
     * 根据分类获取进度
     *
     * @param userName   用户ID
     * @param passWord   密码
     * @param categoryId 分类ID
     * @param curPage    第几页
     * @return 返回阅读进度
     */
    public List<ReadProgress> getProgressBooksByCategory(String userName, String passWord,
                                                         String categoryId, String curPage) throws Exception {
        // curPage and categoryId go out as the caller's strings under pageNumber and categoryID.
        // As in getProgressBooksByUser, only a null list is an error.
        String url = this.toMainUrl("getProgrossBookByCategoryID");
        Map<String, String> params = new HashMap<>();
        params.put("userid", userName);
        params.put("password", passWord);
        params.put("pageNumber", curPage);
        params.put("categoryID", categoryId);
        String fileName = url.substring(url.lastIndexOf("/") + 1);
        String respStr;
        try {
            respStr = postJson(url, params, String.class);
        } catch (Exception e) {
            throw new KeyedException(fileName, e);
        }
        if (StringUtil.isEmpty(respStr)) {
            throw new KeyedException(fileName, "respStr is empty");
        }
        ResultWrapper<List<ReadProgress>> res = null;
        try {
            res = JsonUtil.getGson().fromJson(respStr, new TypeToken<ResultWrapper<List<ReadProgress>>>() {
            }.getType());
        } catch (Exception ignored) {
        }
        if (res == null) {
            throw new KeyedException(fileName, "data convert exception");
        }
        if (res.getReturnJSON() == null) {
            throw new KeyedException(fileName, "data empty");
        }
        return res.getReturnJSON();
    }

    /**
     * 删除阅读进度
     *
     * @param userName 用户名
     * @param bookId   书籍Id
     */
    public boolean deleteBookProgress(String userName, String bookId) throws Exception {
        // Any status other than "1" fails with the server message. The string-array payload is
        // parsed but never read.
        String url = this.toMainUrl("DeleteBookProgressByID");
        Map<String, String> params = new HashMap<>();
        params.put("userID", userName);
        params.put("bookID", bookId);
        String fileName = url.substring(url.lastIndexOf("/") + 1);
        String respStr;
        try {
            respStr = postJson(url, params, String.class);
        } catch (Exception e) {
            throw new KeyedException(fileName, e);
        }
        if (StringUtil.isEmpty(respStr)) {
            throw new KeyedException(fileName, "respStr is empty");
        }
        ResultWrapper<String[]> res = null;
        try {
            res = JsonUtil.getGson().fromJson(respStr, new TypeToken<ResultWrapper<String[]>>() {
            }.getType());
        } catch (Exception ignored) {
        }
        if (res == null) {
            throw new KeyedException(fileName, "data convert exception");
        }
        if (!res.getStatus().equals("1")) {
            throw new KeyedException(fileName, res.getMessage());
        }
        return true;
    }

    /**
     * 搜索书籍阅读进度
     */
    public List<ReadProgress> searchProgressBooks(String userId, String keyword) throws Exception {
        // Searches the user's progress entries by keyword. The status is ignored, and only a
        // missing returnJSON list is an error.
        String url = this.toMainUrl("GetProgrossBooksByKeyWords");
        Map<String, String> params = new HashMap<>();
        params.put("userID", userId);
        params.put("keywords", keyword);
        String fileName = url.substring(url.lastIndexOf("/") + 1);
        String respStr;
        try {
            respStr = postJson(url, params, String.class);
        } catch (Exception e) {
            throw new KeyedException(fileName, e);
        }
        if (StringUtil.isEmpty(respStr)) {
            throw new KeyedException(fileName, "respStr is empty");
        }
        ResultWrapper<List<ReadProgress>> res = null;
        try {
            res = JsonUtil.getGson().fromJson(respStr, new TypeToken<ResultWrapper<List<ReadProgress>>>() {
            }.getType());
        } catch (Exception ignored) {
        }
        if (res == null) {
            throw new KeyedException(fileName, "data convert exception");
        }
        if (res.getReturnJSON() == null) {
            throw new KeyedException(fileName, "data empty");
        }
        return res.getReturnJSON();
    }

    /**
     * 上传笔记进度
     *
     * @param userName   用户名
     * @param updateDate 需要更新的数据
     * @return 是否更新成功
     */
    public boolean updateNoteProgress(String userName, String updateDate) throws Exception {
        // updateDate is passed through unchanged as jsonData, so the caller must serialise the
        // notes. Only transport errors, an empty body or an unparseable body throw. The status
        // decides the boolean result.
        String url = this.toMainUrl("UpdateUserNoteProgress");
        Map<String, String> params = new HashMap<>();
        params.put("userID", userName);
        params.put("platFormType", "android");
        params.put("jsonData", updateDate);
        String fileName = url.substring(url.lastIndexOf("/") + 1);
        String respStr;
        try {
            respStr = postJson(url, params, String.class);
        } catch (Exception e) {
            throw new KeyedException(fileName, e);
        }
        if (StringUtil.isEmpty(respStr)) {
            throw new KeyedException(fileName, "respStr is empty");
        }
        ResultWrapper<String[]> res = null;
        try {
            res = JsonUtil.getGson().fromJson(respStr, new TypeToken<ResultWrapper<String[]>>() {
            }.getType());
        } catch (Exception ignored) {
        }
        if (res == null) {
            throw new KeyedException(fileName, "data convert exception");
        }
        // Status "1" gives true and any other status gives false, so a server-side refusal is
        // reported as a return value, not an exception.
        return res.getStatus().equals("1");
    }

    /**
     * 获取笔记书籍Id
     *
     * @param userName 用户名
     * @return 返回书籍id集合
     */
    public List<BookNumInfo2> getNoteBookIds(String userName) throws Exception {
        // The platform is fixed to "android". A null returnJSON throws "data empty", but an empty
        // list is returned.
        String url = this.toMainUrl("getUserNoteBookIDForUserID");
        Map<String, String> params = new HashMap<>();
        params.put("userID", userName);
        params.put("platFormType", "android");
        String fileName = url.substring(url.lastIndexOf("/") + 1);
        String respStr;
        try {
            respStr = postJson(url, params, String.class);
        } catch (Exception e) {
            throw new KeyedException(fileName, e);
        }
        if (StringUtil.isEmpty(respStr)) {
            throw new KeyedException(fileName, "respStr is empty");
        }
        ResultWrapper<List<BookNumInfo2>> res = null;
        try {
            res = JsonUtil.getGson().fromJson(respStr, new TypeToken<ResultWrapper<List<BookNumInfo2>>>() {
            }.getType());
        } catch (Exception ignored) {
        }
        if (res == null) {
            throw new KeyedException(fileName, "data convert exception");
        }
        if (res.getReturnJSON() == null) {
            throw new KeyedException(fileName, "data empty");
        }
        return res.getReturnJSON();
    }

    /**
     * 获取笔记进度
     *
     * @param userName 用户名
     * @param bookId   书籍Id
     * @return 返回集合
     */
    public List<RawNote> getNoteProgressByBook(String userName, String bookId) throws Exception {
        // This reader is stricter than the other list readers: an empty list also counts as "data
        // empty", so a book without notes ends in an exception, not an empty result.
        String url = this.toMainUrl("getUserNoteProgressByBookID");
        Map<String, String> params = new HashMap<>();
        params.put("userID", userName);
        params.put("bookID", bookId);
        params.put("platFormType", "android");
        String fileName = url.substring(url.lastIndexOf("/") + 1);
        String respStr;
        try {
            respStr = postJson(url, params, String.class);
        } catch (Exception e) {
            throw new KeyedException(fileName, e);
        }
        if (StringUtil.isEmpty(respStr)) {
            throw new KeyedException(fileName, "respStr is empty");
        }
        ResultWrapper<List<RawNote>> res = null;
        try {
            res = JsonUtil.getGson().fromJson(respStr, new TypeToken<ResultWrapper<List<RawNote>>>() {
            }.getType());
        } catch (Exception ignored) {
        }
        if (res == null) {
            throw new KeyedException(fileName, "data convert exception");
        }
        if (res.getReturnJSON() == null || res.getReturnJSON().size() == 0) {
            throw new KeyedException(fileName, "data empty");
        }
        return res.getReturnJSON();
    }

    /**
     * 获取签到幸运详情列表
     */
    public List<LuckyUser> getSignLuckyDetails() throws Exception {
        // The only parameters are those from buildCommonParams. returnJSON is returned without a
        // status check and may be null.
        String url = this.toMainUrl("getSignLuckyDetails");
        String fileName = url.substring(url.lastIndexOf("/") + 1);
        String respStr;
        try {
            respStr = postJson(url, buildCommonParams(), String.class);
        } catch (Exception e) {
            throw new KeyedException(fileName, e);
        }
        if (StringUtil.isEmpty(respStr)) {
            throw new KeyedException(fileName, "respStr is empty");
        }
        ResultWrapper<List<LuckyUser>> res = null;
        try {
            res = JsonUtil.getGson().fromJson(respStr, new TypeToken<ResultWrapper<List<LuckyUser>>>() {
            }.getType());
        } catch (Exception ignored) {
        }
        if (res == null) {
            throw new KeyedException(fileName, "data convert exception");
        }
        return res.getReturnJSON();
    }

    /**
     * 检查用户充值状态
     *
     * @param userId 用户Id
     * @return 返回充值状态
     */
    public String checkFirstRecharge(String userId) throws Exception {
        // Status "0" fails with the server message. Any other status goes on to the extendInfo
        // map, which must be non-empty. Its rechargestatus entry is returned, or null when that
        // key is absent.
        String url = this.toMainUrl("CheckUserFirstRecharge");
        Map<String, String> params = new HashMap<>();
        params.put("userID", userId);
        String fileName = url.substring(url.lastIndexOf("/") + 1);
        String respStr;
        try {
            respStr = postJson(url, params, String.class);
        } catch (Exception e) {
            throw new KeyedException(fileName, e);
        }
        if (StringUtil.isEmpty(respStr)) {
            throw new KeyedException(fileName, "respStr is empty");
        }
        ResultWrapper<String[]> res = null;
        try {
            res = JsonUtil.getGson().fromJson(respStr, new TypeToken<ResultWrapper<String[]>>() {
            }.getType());
        } catch (Exception ignored) {
        }
        if (res == null) {
            throw new KeyedException(fileName, "data convert exception");
        }
        if (res.getStatus().equals("0")) {
            throw new KeyedException(fileName, res.getMessage());
        }
        if (res.getExtendInfo() == null || res.getExtendInfo().size() == 0) {
            throw new KeyedException(fileName, "data empty");
        }
        return res.getExtendInfo().get("rechargestatus");
    }

    /**
     * 获取用户详细信息
     *
     * @param userId 用户id
     */
    public UserInfo getUserDetail(String userId) throws Exception {
        // Fetches the user detail with a GET. The status must be "1", and the UserInfo in
        // returnJSON is returned as is, possibly null.
        String url = this.toMainUrl("/Api/User/UserDetail");
        Map<String, String> params = new HashMap<>();
        params.put("userId", userId);
        String fileName = url.substring(url.lastIndexOf("/") + 1);
        String respStr;
        try {
            respStr = getJsonWithParams(url, params, String.class);
        } catch (Exception e) {
            throw new KeyedException(fileName, e);
        }
        if (StringUtil.isEmpty(respStr)) {
            throw new KeyedException(fileName, "respStr is empty");
        }
        ResultWrapper<UserInfo> res = null;
        try {
            res = JsonUtil.getGson().fromJson(respStr, new TypeToken<ResultWrapper<UserInfo>>() {
            }.getType());
        } catch (Exception ignored) {
        }
        if (res == null) {
            throw new KeyedException(fileName, "data convert exception");
        }
        if (!"1".equals(StringUtil.replaceTrim_R_N(res.getStatus()))) {
            throw new KeyedException(fileName, res.getMessage());
        }
        return res.getReturnJSON();
    }

    /**
     * 获取用户书籍阅读进度列表
     *
     * @param userId 用户ID
     */
    public List<Book> getBookProgressList(String userId, String page) throws Exception {
        // The WebApi path is joined through toMainUrl, and page is sent as the caller's string. A
        // status of "1" with no list returns null.
        String url = this.toMainUrl("/WebApi/User/FindBookProgressList");
        Map<String, String> params = new HashMap<>();
        params.put("userId", userId);
        params.put("page", page);
        String fileName = url.substring(url.lastIndexOf("/") + 1);
        String respStr;
        try {
            respStr = getJsonWithParams(url, params, String.class);
        } catch (Exception e) {
            throw new KeyedException(fileName, e);
        }
        if (StringUtil.isEmpty(respStr)) {
            throw new KeyedException(fileName, "respStr is empty");
        }
        ResultWrapper<List<Book>> res = null;
        try {
            res = JsonUtil.getGson().fromJson(respStr,
                    new TypeToken<ResultWrapper<List<Book>>>() {
                    }.getType());
        } catch (Exception ignored) {
        }
        if (res == null) {
            throw new KeyedException(fileName, "data convert exception");
        }
        if (!"1".equals(StringUtil.replaceTrim_R_N(res.getStatus()))) {
            throw new KeyedException(fileName, res.getMessage());
        }
        return res.getReturnJSON();
    }

    /**
     * 获取用户分类
     *
     * @param userId 用户ID
     */
    public List<String> getUserCategories(String userId) throws Exception {
        // Same GET-and-status pattern. The returned list holds category strings straight from
        // returnJSON.
        String url = this.toMainUrl("/WebApi/User/FindUserCategories");
        Map<String, String> params = new HashMap<>();
        params.put("userId", userId);
        String fileName = url.substring(url.lastIndexOf("/") + 1);
        String respStr;
        try {
            respStr = getJsonWithParams(url, params, String.class);
        } catch (Exception e) {
            throw new KeyedException(fileName, e);
        }
        if (StringUtil.isEmpty(respStr)) {
            throw new KeyedException(fileName, "respStr is empty");
        }
        ResultWrapper<List<String>> res = null;
        try {
            res = JsonUtil.getGson().fromJson(respStr,
                    new TypeToken<ResultWrapper<List<String>>>() {
                    }.getType());
        } catch (Exception ignored) {
        }
        if (res == null) {
            throw new KeyedException(fileName, "data convert exception");
        }
        if (!"1".equals(StringUtil.replaceTrim_R_N(res.getStatus()))) {
            throw new KeyedException(fileName, res.getMessage());
        }
        return res.getReturnJSON();
    }

    /**
     * 保存用户选中分类
     *
     * @param userId   用户ID
     * @param category 分类ID
     * @return 返回是否成功
     */
    public boolean saveUserCategory(String userId, String category) throws Exception {
        // CategoryIds carries the caller's category string unchanged.
        String url = this.toMainUrl("/WebApi/User/SaveUserCategory");
        Map<String, String> params = new HashMap<>();
        params.put("userId", userId);
        params.put("CategoryIds", category);
        String fileName = url.substring(url.lastIndexOf("/") + 1);
        String respStr;
        try {
            respStr = postJson(url, params, String.class);
        } catch (Exception e) {
            throw new KeyedException(fileName, e);
        }
        if (StringUtil.isEmpty(respStr)) {
            throw new KeyedException(fileName, "respStr is empty");
        }
        // The reply is read as a bare JSON object, not as a ResultWrapper, and its isSuccess
        // boolean is returned.
        JSONObject res = null;
        try {
            res = new JSONObject(respStr);
        } catch (Exception ignored) {
        }
        // A body that is not a JSON object and one whose isSuccess getBoolean cannot read both end
        // in a KeyedException with the text "respStr is empty". That text therefore also covers
        // these two non-empty cases.
        if (res == null) {
            throw new KeyedException(fileName, "respStr is empty");
        }
        try {
            return res.getBoolean("isSuccess");
        } catch (Exception e) {
            throw new KeyedException(fileName, "respStr is empty");
        }
    }

    /**
     * 获取用户分类书籍
     *
     * @param userId 用户ID
     * @return 返回书籍集合
     */
    public List<Book> getUserCategoryBooks(String userId) throws Exception {
        // Same GET-and-status pattern as getBookProgressList, without a page parameter.
        String url = this.toMainUrl("/WebApi/User/FindUserCategoryBooks");
        Map<String, String> pms = new HashMap<>();
        pms.put("userId", userId);
        String fileName = url.substring(url.lastIndexOf("/") + 1);
        String resultStr;
        try {
            resultStr = getJsonWithParams(url, pms, String.class);
        } catch (Exception e) {
            throw new KeyedException(fileName, e);
        }
        if (StringUtil.isEmpty(resultStr)) {
            throw new KeyedException(fileName, "respStr is empty");
        }
        Type type = new TypeToken<ResultWrapper<List<Book>>>() {
        }.getType();
        ResultWrapper<List<Book>> result = null;
        try {
            result = JsonUtil.getGson().fromJson(resultStr, type);
        } catch (Exception ignored) {
        }
        if (result == null) {
            throw new KeyedException(fileName, "data convert exception");
        }
        if (!"1".equals(StringUtil.replaceTrim_R_N(result.getStatus()))) {
            throw new KeyedException(fileName, result.getMessage());
        }
        return result.getReturnJSON();
    }

    /**
     * 获取用户书籍的MD5
     *
     * @param userId 用户ID
     * @return 返回书籍MD5
     */
    public List<BookFileInfo> getMd5ByUserId(String userId) throws Exception {
        // Posts the user id and returns the BookFileInfo list after a status "1" check. The list
        // may be null.
        String url = this.toMainUrl("GetMD5ByUserID");
        Map<String, String> pms = new HashMap<>();
        pms.put("userId", userId);
        String fileName = url.substring(url.lastIndexOf("/") + 1);
        String resultStr;
        try {
            resultStr = postJson(url, pms, String.class);
        } catch (Exception e) {
            throw new KeyedException(fileName, e);
        }
        if (StringUtil.isEmpty(resultStr)) {
            throw new KeyedException(fileName, "respStr is empty");
        }
        Type type = new TypeToken<ResultWrapper<List<BookFileInfo>>>() {
        }.getType();
        ResultWrapper<List<BookFileInfo>> result = null;
        try {
            result = JsonUtil.getGson().fromJson(resultStr, type);
        } catch (Exception ignored) {
        }
        if (result == null) {
            throw new KeyedException(fileName, "data convert exception");
        }
        if (!"1".equals(StringUtil.replaceTrim_R_N(result.getStatus()))) {
            throw new KeyedException(fileName, result.getMessage());
        }
        return result.getReturnJSON();
    }

    /**
     * 发现页配置
     */
    public ConfigList getFoundConfigs() throws Exception {
        // buildDeviceParams supplies the whole parameter map for this request.
        BaseRequest req = ApiEndpoints.GET_FOUND_CONFIGS();
        req.getUrl();
        ApiResponse<ConfigList> resp = requestWithConfig(req, buildDeviceParams(), new TypeToken<ApiResponse<ConfigList>>() {
        }.getType());
        validateResponse(resp, req);
        return resp.getData();
    }

    /**
     * 获取用户的余额
     */
    public RewardBalance2 getBalance() throws Exception {
        // Sends no parameters. A non-null balance is logged at error level with its coin and
        // coupon amounts before it is returned, and a null payload is returned as null without
        // logging.
        BaseRequest req = ApiEndpoints.GET_BALANCE();
        ApiResponse<RewardBalance2> resp = requestWithConfig(req, null, new TypeToken<ApiResponse<RewardBalance2>>() {
        }.getType());
        validateResponse(resp, req);
        RewardBalance2 balance = resp.getData();
        if (balance != null) {
             Logger.e("HW_PAY_TAG_DEBUG", "UserService.loadUserBalaceData(),coin=" + balance.getCoin() + "," + "coupon=" + balance.getCoupon());
        }
        return balance;
    }

    /**
     * 获取优惠券列表
     */
    public String getCouponList(String userId) throws Exception {
        // Returns the raw reply string. Only transport failure and an empty body are errors, and
        // parsing is left to the caller.
        String url = this.toWebApiUrl("/User/FindCouponList");
        Map<String, String> params = new HashMap<>();
        params.put("UserId", userId);
        String fileName = url.substring(url.lastIndexOf("/") + 1);
        String respStr;
        try {
            respStr = postJson(url, params, String.class);
        } catch (Exception e) {
            throw new KeyedException(fileName, e);
        }
        if (StringUtil.isEmpty(respStr)) {
            throw new KeyedException(fileName, "respStr is empty");
        }
        return respStr;
    }

    /**
     * 获取优惠券记录
     *
     * @param userId 用户名
     * @param date   日期
     */
    public List<CouponRecord> getCouponItemList(String userId, String date) throws Exception {
        // Posts UserId and Date, and returns the coupon records once the status is "1".
        String url = this.toWebApiUrl("/User/FindCouponItemList");
        Map<String, String> params = new HashMap<>();
        params.put("UserId", userId);
        params.put("Date", date);
        String fileName = url.substring(url.lastIndexOf("/") + 1);
        String respStr;
        try {
            respStr = postJson(url, params, String.class);
        } catch (Exception e) {
            throw new KeyedException(fileName, e);
        }
        if (StringUtil.isEmpty(respStr)) {
            throw new KeyedException(fileName, "respStr is empty");
        }
        ResultWrapper<List<CouponRecord>> res = null;
        try {
            res = JsonUtil.getGson().fromJson(respStr, new TypeToken<ResultWrapper<List<CouponRecord>>>() {
            }.getType());
        } catch (Exception ignored) {
        }
        if (res == null) {
            throw new KeyedException(fileName, "data convert exception");
        }
        if (!"1".equals(StringUtil.replaceTrim_R_N(res.getStatus()))) {
            throw new KeyedException(fileName, res.getMessage());
        }
        return res.getReturnJSON();
    }

    /**
     * 获取弹窗活动
     *
     * @param userId 用户id
     */
    public List<PopupItem> getDialogActivities(String userId, String channelId) throws Exception {
        // The tag id is turned into a string by concatenation, unlike the int form other calls
        // send.
        BaseRequest req = ApiEndpoints.GET_DIALOG_ACTIVITY();
        ApiResponse<ActivityList> resp;
        Map<String, Object> params = new HashMap<>();
        params.put("userId", userId);
        params.put("channelId", channelId);
        params.put("Predilection", "" + AppPreferences.getHobbyLastSendTagId());
        // A request failure is logged and resp is set to null instead of being rethrown. What
        // follows for that case depends on how validateResponse treats a null response.
        try {
            resp = requestWithConfig(req, params, new TypeToken<ApiResponse<ActivityList>>() {
            }.getType());
        } catch (Exception e) {
            Logger.e(TAG, "Exception:", e);
            resp = null;
        }
        validateResponse(resp, req);
        // The list size is logged when the list is present. A null list is returned as null.
        List<PopupItem> lst = resp.getData().getAcivities();
        if (lst != null) {
            Logger.e(TAG, "loadHuoDongModel,lst.size()=" + lst.size());
        }
        return lst;
    }

    /**
     * 获取签到详情
     *
     * @param userId 用户id
     */
    public ResultWrapper<PunchWeekInfo> getSignDetails(String userId) throws Exception {
        // Starts from buildCommonParams and adds userID.
        String url = this.toWebApiUrl("/User/FindSignDetails");
        Map<String, String> params = buildCommonParams();
        params.put("userID", userId);
        String fileName = url.substring(url.lastIndexOf("/") + 1);
        String respStr;
        try {
            respStr = postJson(url, params, String.class);
        } catch (Exception e) {
            throw new KeyedException(fileName, e);
        }
        if (StringUtil.isEmpty(respStr)) {
            throw new KeyedException(fileName, "respStr is empty");
        }
        ResultWrapper<PunchWeekInfo> res = null;
        try {
            res = JsonUtil.getGson().fromJson(respStr, new TypeToken<ResultWrapper<PunchWeekInfo>>() {
            }.getType());
        } catch (Exception ignored) {
        }
        if (res == null) {
            throw new KeyedException(fileName, "data convert exception");
        }
        // The whole wrapper is returned rather than just returnJSON, so callers also get its
        // message and other fields. A status other than "1" throws a plain Exception prefixed with
        // "msg:".
        if (!"1".equalsIgnoreCase(StringUtil.replaceTrim_R_N(res.getStatus()))) {
            throw new Exception("msg:" + res.getMessage());
        }
        return res;
    }

    /**
     * 签到
     *
     * @param userId 用户id
     */
    public RewardInfo sign(String userId) throws Exception {
        // Uses the same common parameters as getSignDetails. The endpoint key is computed before
        // the map is built, and only the RewardInfo payload is returned.
        String url = this.toWebApiUrl("/User/Sign");
        String fileName = url.substring(url.lastIndexOf("/") + 1);
        Map<String, String> params = buildCommonParams();
        params.put("userID", userId);
        String respStr;
        try {
            respStr = postJson(url, params, String.class);
        } catch (Exception e) {
            throw new KeyedException(fileName, e);
        }
        if (StringUtil.isEmpty(respStr)) {
            throw new KeyedException(fileName, "respStr is empty");
        }
        ResultWrapper<RewardInfo> res = null;
        try {
            res = JsonUtil.getGson().fromJson(respStr, new TypeToken<ResultWrapper<RewardInfo>>() {
            }.getType());
        } catch (Exception ignored) {
        }
        if (res == null) {
            throw new KeyedException(fileName, "data convert exception");
        }
        if (!"1".equalsIgnoreCase(StringUtil.replaceTrim_R_N(res.getStatus()))) {
            throw new Exception("msg:" + res.getMessage());
        }
        return res.getReturnJSON();
    }

    /**
     * 补签
     *
     * @param userId     用户id
     * @param repairDate 补签日期
     * @param isVip      是否是vip
     */
    public RewardInfo repairSign(String userId, String repairDate, boolean isVip) throws Exception {
        // isVip is sent as the text "true" or "false" via String.valueOf, and RepairDate is passed
        // in the caller's format.
        String url = this.toWebApiUrl("/User/RepairSign");
        String fileName = url.substring(url.lastIndexOf("/") + 1);
        Map<String, String> params = buildCommonParams();
        params.put("userID", userId);
        params.put("RepairDate", repairDate);
        params.put("isVip", String.valueOf(isVip));
        String respStr;
        try {
            respStr = postJson(url, params, String.class);
        } catch (Exception e) {
            throw new KeyedException(fileName, e);
        }
        if (StringUtil.isEmpty(respStr)) {
            throw new KeyedException(fileName, "respStr is empty");
        }
        ResultWrapper<RewardInfo> res = null;
        try {
            res = JsonUtil.getGson().fromJson(respStr, new TypeToken<ResultWrapper<RewardInfo>>() {
            }.getType());
        } catch (Exception ignored) {
        }
        if (res == null) {
            throw new KeyedException(fileName, "data convert exception");
        }
        if (!"1".equalsIgnoreCase(StringUtil.replaceTrim_R_N(res.getStatus()))) {
            throw new Exception("msg:" + res.getMessage());
        }
        return res.getReturnJSON();
    }

    /**
     * 获取签到幸运详情
     *
     * @param userId 用户id
     */
    public PunchPrize getSignLuckyDetail(String userId) throws Exception {
        String url = this.toWebApiUrl("/User/FindSignLuckyDetail");
        Map<String, String> params = buildCommonParams();
        params.put("userID", userId);
        // Here the endpoint key comes from getFileNameFromUrl instead of the inline substring used
        // by the older methods above.
        String fileName = getFileNameFromUrl(url);
        String respStr;
        try {
            respStr = postJson(url, params, String.class);
        } catch (Exception e) {
            throw new KeyedException(fileName, e);
        }
        if (StringUtil.isEmpty(respStr)) {
            throw new KeyedException(fileName, "respStr is empty");
        }
        ResultWrapper<PunchPrize> res = null;
        try {
            res = JsonUtil.getGson().fromJson(respStr, new TypeToken<ResultWrapper<PunchPrize>>() {
            }.getType());
        } catch (Exception ignored) {
        }
        if (res == null) {
            throw new KeyedException(fileName, "data convert exception");
        }
        if (!"1".equalsIgnoreCase(StringUtil.replaceTrim_R_N(res.getStatus()))) {
            throw new Exception("msg:" + res.getMessage());
        }
        return res.getReturnJSON();
    }

    /**
     * 获取消息
     *
     * @param userId 用户id
     */
    public List<MessageItem> getMessageListC(String userId) throws Exception {
        // The checks are done inline instead of through validateResponse: a null response, then
        // isNotSuccessCode on the status, then a null payload, each with its own message. The msgs
        // list inside the payload may still be null.
        BaseRequest req = ApiEndpoints.GET_MESSAGE_LIST_C();
        String url = req.getUrl();
        Map<String, Object> params = new HashMap<>();
        params.put("UserID", userId);
        String fileName = getFileNameFromUrl(url);
        ApiResponse<MessageList2> resp;
        Type type = new TypeToken<ApiResponse<MessageList2>>() {
        }.getType();
        resp = requestWithConfig(req, params, type);
        if (resp == null) {
            throw new KeyedException(fileName, "data convert exception");
        }
        if (isNotSuccessCode(resp.getStatus())) {
            throw new KeyedException(fileName, "status invalid");
        }
        if (resp.getData() == null) {
            throw new KeyedException(fileName, "data empty");
        }
        return resp.getData().getMsgs();
    }

    /**
     * 获取消息---用户
     *
     * @param userId 用户id
     */
    public List<MessageItem> getMessageListU(String userId) throws Exception {
        // Same request shape as getMessageListC, but checked through validateResponse. The msgs
        // list is returned as held by the payload.
        BaseRequest req = ApiEndpoints.GET_MESSAGE_LIST_U();
        Map<String, Object> params = new HashMap<>();
        params.put("UserID", userId);
        ApiResponse<MessageList2> resp = requestWithConfig(req, params, new TypeToken<ApiResponse<MessageList2>>() {
        }.getType());
        validateResponse(resp, req);
        return resp.getData().getMsgs();
    }

    /**
     * 获取开屏广告
     */
    public List<ScreenInfo> getOpenScreens() throws Exception {
        // An empty map, not null, is sent as parameters.
        BaseRequest baseRequest = ApiEndpoints.GET_OPEN_SCREEN_INFO();
        HashMap<String, Object> map = new HashMap<>();
        ApiResponse<ScreenList> response = requestWithConfig(baseRequest, map, new TypeToken<ApiResponse<ScreenList>>() {
        }.getType());
        validateResponse(response, baseRequest);
        return response.getData().getScreens();
    }

    /**
     * 获取字体列表
     */
    public List<SettingItem> getFontList() throws Exception {
        BaseRequest req = ApiEndpoints.GET_FONT_LIST();
        ApiResponse<FontList> resp = requestWithConfig(req, null, new TypeToken<ApiResponse<FontList>>() {
        }.getType());
        validateResponse(resp, req);
        List<SettingItem> fontItems = resp.getData().getFonts();

        // A missing or empty font list is an error keyed by the endpoint name, so a returned list
        // always has at least one item.
        if (fontItems == null || fontItems.size() == 0) {
            String fileName = getFileNameFromUrl(req.getUrl());
            throw new KeyedException(fileName, "data empty");
        }
        return fontItems;
    }

    /**
     * 获取APP配置
     */
    public Map<String, String> getAppConfigs() throws Exception {

        // The configuration map must be non-empty. An empty map throws "data empty" rather than
        // being returned.
        BaseRequest req = ApiEndpoints.GET_APP_CONFIGS();
        String url = req.getUrl();
        Map<String, Object> params = new HashMap<>();
        String fileName = getFileNameFromUrl(url);
        ApiResponse<ConfigDetailBean> resp = requestWithConfig(req, params, new TypeToken<ApiResponse<ConfigDetailBean>>() {
        }.getType());
        validateResponse(resp, req);
        Map<String, String> configs = resp.getData().getConfigDetail();
        if (configs == null || configs.size() == 0) {
            throw new KeyedException(fileName, "data empty");
        }
        return configs;
    }

    /**
     * 获取章节书评
     */
    public ChapterDiscussResult getChapterDiscuss(String chapterId, int pageIndex, int pageSize) throws Exception {
        // Sends ChapterId, PageIndex and PageSize as given, with no bounds checks. Paging limits
        // are left to the server.
        BaseRequest req = ApiEndpoints.GET_CHAPTER_DISCUSS();
        Map<String, Object> params = new HashMap<>();
        params.put("ChapterId", chapterId);
        params.put("PageIndex", pageIndex);
        params.put("PageSize", pageSize);
        ApiResponse<ChapterDiscussResult> resp = requestWithConfig(req, params, new TypeToken<ApiResponse<ChapterDiscussResult>>() {
        }.getType());
        validateResponse(resp, req);
        return resp.getData();
    }

    /**
     * 获取章节书评回复
     */
    public DiscussDetail getChapterDiscussReply(String discussId, int pageIndex, int pageSize) throws Exception {
        // Same paging pair as getChapterDiscuss, keyed by the discussion id under Id.
        BaseRequest req = ApiEndpoints.GET_CHAPTER_DISCUSS_REPLY();
        Map<String, Object> params = new HashMap<>();
        params.put("Id", discussId);
        params.put("PageIndex", pageIndex);
        params.put("PageSize", pageSize);
        ApiResponse<DiscussDetail> resp = requestWithConfig(req, params, new TypeToken<ApiResponse<DiscussDetail>>() {
        }.getType());
        validateResponse(resp, req);
        return resp.getData();
    }

    /**
     * 发表章节书评
     */
    public boolean createDiscuss(String chapterId, String content) throws Exception {
        // The raw ApiResponse token means the reply is not typed. True is returned whenever
        // validateResponse returns normally.
        BaseRequest req = ApiEndpoints.CREATE_DISCUSS();
        Map<String, Object> params = new HashMap<>();
        params.put("ChapterId", chapterId);
        params.put("Content", content);
        ApiResponse<Object> resp = null;
        resp = requestWithConfig(req, params, new TypeToken<ApiResponse>() {
        }.getType());
        validateResponse(resp, req);
        return true;
    }

    /**
     * 点赞书评
     */
    public boolean praiseDiscuss(String discussId) throws Exception {
        // Sends only DiscussId. As with createDiscuss, the method cannot return false.
        BaseRequest req = ApiEndpoints.PRAISE_DISCUSS();
        Map<String, Object> params = new HashMap<>();
        params.put("DiscussId", discussId);
        ApiResponse<Object> resp = null;
        resp = requestWithConfig(req, params, new TypeToken<ApiResponse>() {
        }.getType());
        validateResponse(resp, req);
        return true;
    }

    /**
     * 回复书评
     */
    public boolean createDiscussReply(String discussId, String replyId, String content) throws Exception {
        BaseRequest req = ApiEndpoints.CREATE_DISCUSS_REPLY();
        Map<String, Object> params = new HashMap<>();
        params.put("DiscussId", discussId);
        // An empty or null replyId becomes the Integer 0. ReplyId therefore holds either an
        // Integer or the caller's String, which serialise differently.
        params.put("ReplyId", StringUtil.isEmpty(replyId) ? Integer.valueOf(0) : replyId);
        params.put("Content", content);
        ApiResponse<Object> resp = null;
        resp = requestWithConfig(req, params, new TypeToken<ApiResponse>() {
        }.getType());
        validateResponse(resp, req);
        return true;
    }

    /**
     * 更新推送token
     */
    public boolean updateDeviceToken(int tag, boolean push) throws Exception {
        // favTag is the caller's tag, and switch is 1 when push is enabled, else 0.
        BaseRequest req = ApiEndpoints.UPDATE_DEVICE_TOKEN();
        Map<String, Object> params = new HashMap<>();
        params.put("favTag", tag);
        params.put("switch", push ? 1 : 0);
        String token = "";
        // pushType is chosen from the ChannelSwitch checks in order. The first branch needs both
        // its switch and DroidUtil's support check. The second needs only its switch. When neither
        // applies, the key is left out.
        if (ChannelSwitch.useOppo() && DroidUtil.isOppoPushSupported(SupperApplication.getInstance())) {
            token = "oppo";
        } else if (ChannelSwitch.useXiaoMi()) {
            token = "xiaomi";
        } else {
            token = "";
        }
        if (StringUtil.isNotEmpty(token)) {
            params.put("pushType", token);
        }
        // pushFlag is always the literal "2 | " followed by ChannelSwitch.getPushDescByPushFlag(),
        // e.g. "2 | abc" when that returns abc.
        params.put("pushFlag", "2 | " + ChannelSwitch.getPushDescByPushFlag());

        ApiResponse<Object> resp = null;
        resp = requestWithConfig(req, params, new TypeToken<ApiResponse>() {
        }.getType());
        validateResponse(resp, req);
        return true;
    }

    /**
     * 获取单聊群聊相关
     */
    public IrcGeneralInfo getIrcGeneralInfo() throws Exception {
        // Sends an empty map and returns the IrcGeneralInfo payload after validateResponse.
        BaseRequest req = ApiEndpoints.GET_IRC_GENERAL_INFO();
        Map<String, Object> params = new HashMap<>();
        ApiResponse<IrcGeneralInfo> resp = requestWithConfig(req, params, new TypeToken<ApiResponse<IrcGeneralInfo>>() {
        }.getType());
        validateResponse(resp, req);
        return resp.getData();
    }

    /**
     * 获取用户主页
     */
    public PersonHomeInfo getUserHomePage(String id) throws Exception {
        // Sends the profile owner's id under Id. The PersonHomeInfo payload is returned unchanged.
        BaseRequest req = ApiEndpoints.GET_USER_HOME_PAGE();
        Map<String, Object> params = new HashMap<>();
        params.put("Id", id);
        ApiResponse<PersonHomeInfo> resp = requestWithConfig(req, params, new TypeToken<ApiResponse<PersonHomeInfo>>() {
        }.getType());
        validateResponse(resp, req);
        return resp.getData();
    }

    /**
     * 获取用户动态
     */
    public CommentPage getUserDynamics(String id, int pageIndex) throws Exception {
        BaseRequest req = ApiEndpoints.GET_USER_DYNAMICS();
        Map<String, Object> params = new HashMap<>();
        params.put("Id", id);
        params.put("PageIndex", pageIndex);
        // The page size is fixed at 50. Only the page index comes from the caller.
        params.put("PageSize", 50);
        ApiResponse<CommentPage> resp = requestWithConfig(req, params, new TypeToken<ApiResponse<CommentPage>>() {
        }.getType());
        validateResponse(resp, req);
        return resp.getData();
    }

    /**
     * 获取周阅读时长
     */
    public ExchangeStatus getWeekReadTimes() throws Exception {
        // Sends no parameters. The weekly reading-time status comes back as an ExchangeStatus
        // payload.
        BaseRequest req = ApiEndpoints.GET_USER_WEEK_READ_TIMES();
        ApiResponse<ExchangeStatus> resp = requestWithConfig(req, null, new TypeToken<ApiResponse<ExchangeStatus>>() {
        }.getType());
        validateResponse(resp, req);
        return resp.getData();
    }

    /**
     * 时长兑换
     */
    public RewardBalance getTimeExchangeCoupon() throws Exception {
        BaseRequest req = ApiEndpoints.GET_TIME_EXCHANGE_COUPON();
        String fileName = getFileNameFromUrl(req.getUrl());
        // Two status tests apply. isNotSuccessCode throws, while a status that passes it but fails
        // isNotOkCode returns null instead of data. Callers must treat null as a normal outcome.
        ApiResponse<RewardBalance> resp = requestWithConfig(req, null, new TypeToken<ApiResponse<RewardBalance>>() {
        }.getType());
        if (resp == null) {
            throw new KeyedException(fileName, "data convert exception");
        }
        if (isNotSuccessCode(resp.getStatus())) {
            throw new KeyedException(fileName, "status invalid");
        }
        if (isNotOkCode(resp.getStatus())) {
            return null;
        }
        return resp.getData();
    }

    /**
     * 获取用户阅读进度列表
     */
    public ResultData getBookProgressListPage(String userId, int pageIndex) throws Exception {
        BaseRequest req = ApiEndpoints.GET_BOOK_PROGRESS_LIST();
        String fileName = getFileNameFromUrl(req.getUrl());
        Map<String, Object> params = new HashMap<>();
        params.put("OtherUserId", userId);
        params.put("PageIndex", pageIndex);
        // The page size is fixed at 15, and the user whose progress is listed is sent as
        // OtherUserId.
        params.put("PageSize", 15);
        ApiResponse<ResultData> resp = requestWithConfig(req, params, new TypeToken<ApiResponse<ResultData>>() {
        }.getType());
        if (resp == null) {
            throw new KeyedException(fileName, "data convert exception");
        }
        if (isNotSuccessCode(resp.getStatus())) {
            throw new KeyedException(fileName, "status invalid");
        }
        ResultData data = resp.getData();
        if (data == null) {
            throw new KeyedException(fileName, "data empty");
        }
        return data;
    }

    /**
     * 获取分享地址
     */
    public String getShareUrl(String url) throws Exception {
        // Sends the caller's url and returns the url field of the payload. A null response, a
        // failing status and a missing payload each get their own KeyedException text.
        BaseRequest req = ApiEndpoints.SHARE_URL();
        String requestUrl = req.getUrl();
        Map<String, Object> params = new HashMap<>();
        params.put("url", url);
        String fileName = getFileNameFromUrl(requestUrl);
        ApiResponse<UrlBean> resp;
        resp = requestWithConfig(req, params, new TypeToken<ApiResponse<UrlBean>>() {
        }.getType());
        if (resp == null) {
         throw new KeyedException(fileName, "data convert exception");
        }
        if (isNotSuccessCode(resp.getStatus())) {
            throw new KeyedException(fileName, "status invalid");
        }
        if (resp.getData() == null) {
            throw new KeyedException(fileName, "data empty");
        }
        return resp.getData().getUrl();
    }

    /**
     * 兑换码兑换
     */
    public RewardItem exchange(String code) throws Exception {
        // Sends the redemption code under Code and returns the RewardItem payload after
        // validateResponse.
        BaseRequest req = ApiEndpoints.EXCHANGE();
        Map<String, Object> params = new HashMap<>();
        params.put("Code", code);
        ApiResponse<RewardItem> resp = requestWithConfig(req, params, new TypeToken<ApiResponse<RewardItem>>() {
        }.getType());
        validateResponse(resp, req);
        return resp.getData();
    }

    /**
     * 获取Widget配置信息
     */
    public BookListBlock getAppWidgetConfig() throws Exception {
        // The hobby tag id is read from preferences on each call, so the widget config follows the
        // latest stored choice.
        int tagId = AppPreferences.getHobbyLastSendTagId();
        BaseRequest req = ApiEndpoints.GET_APP_WIDGET_CONFIG_INFO();
        Map<String, Object> params = new HashMap<>();
        params.put("tagId", tagId);
        ApiResponse<BookListBlock> resp = requestWithConfig(req, params, new TypeToken<ApiResponse<BookListBlock>>() {
        }.getType());
        validateResponse(resp, req);
        return resp.getData();
    }

    /**
     * Returns the instance held by InstanceHolder. It is created the first time this method runs,
     * because the JVM initialises the nested class only on first use, once, under its own lock.
     */
    public static UserService getInstance() {
        return InstanceHolder.INSTANCE;
    }


    /**
     * Holder class whose static field is initialised when the class is first touched, which within
     * this file happens only through getInstance.
     */
    private static class InstanceHolder {
        private static final UserService INSTANCE = new UserService();
    }

    /**
     * 判断公众号是否领取
     */
    public boolean isWechatPublicTaken() throws Exception {
        BaseRequest req = ApiEndpoints.GET_WECHAT_PUBLIC();
        ApiResponse<Map<String, Object>> resp;
        resp = requestWithConfig(req, null, new TypeToken<ApiResponse<Map<String, Object>>>() {
        }.getType());
        validateResponse(resp, req);
        // The payload is a generic map. hasTaked is cast to Boolean and unboxed, so a missing key
        // throws NullPointerException and a non-boolean value throws ClassCastException.
        Map<String, Object> data = resp.getData();
        return (Boolean) data.get("hasTaked");
    }

    /**
     * 获取js
     */
    public String getBookJs(String bookId) throws Exception {
        BaseRequest req = ApiEndpoints.GET_BOOK_JS();
        Map<String, Object> params = new HashMap<>();
        // BookId is the only parameter. The url entry of the map payload is converted with
        // toString, so it must be present.
        params.put("BookId", bookId);
        ApiResponse<Map<String, Object>> resp;
        resp = requestWithConfig(req, params, new TypeToken<ApiResponse<Map<String, Object>>>() {
        }.getType());
        validateResponse(resp, req);
        Map<String, Object> data = resp.getData();
        return data.get("url").toString();
    }

    /**
     * 获取月偏好
     */
    public int getMonthPrefer() throws Exception {
        BaseRequest req = ApiEndpoints.GET_MONTH_PERFER();
        HashMap<String, Object> params = new HashMap<>();
        String fileName = getFileNameFromUrl(req.getUrl());
        ApiResponse<BookAccessInfo> resp = requestWithConfig(req, params, new TypeToken<ApiResponse<BookAccessInfo>>() {
        }.getType());
        // throwOnBadResult with the endpoint key replaces validateResponse here. The bigTagType of
        // the payload is then returned as an int.
        throwOnBadResult(resp, fileName);
        return resp.getData().getBigTagType();
    }

    /**
     * 根据日期获取推荐的书目
     */
    public BookListResult getRecBooksByDate(String date) throws Exception {
        BaseRequest req = ApiEndpoints.GET_REC_BOOKS_BY_DATE();
        HashMap<String, Object> params = null;
        // When date is null or empty, params stays null and no date is sent at all.
        if (StringUtil.isNotEmpty(date)) {
            params = new HashMap<>();
            params.put("date", date);
        }
        ApiResponse<BookListResult> resp = requestWithConfig(req, params, new TypeToken<ApiResponse<BookListResult>>() {
        }.getType());
        validateResponse(resp, req);
        return resp.getData();
    }

    /**
     * 偏好上传
     */
    public void updatePerfId(String userId, int tagId) throws Exception {
        BaseRequest req = ApiEndpoints.UPDATE_PERF_ID();
        Map<String, Object> params = new HashMap<>();
        params.put("PerfId", tagId);
        params.put("UserId", userId);
        ApiResponse<Object> resp = null;
        try {
            // A start stat is recorded before the request.
            SupperApplication.addPageStat(PageName.background.name(), AppConfig2.STAT("偏好上传_开始"));
            resp = requestWithConfig(req, params, new TypeToken<ApiResponse<Void>>() {
            }.getType());
        } catch (Exception e) {
            StatUploader.uploadErrToServer(req, ErrorUtils.getStackTrace(e));
            SupperApplication.addPageStat(PageName.background.name(), AppConfig2.STAT("偏好上传_失败_A"));
            throw e;
        }
        try {
            validateResponse(resp, req);
            SupperApplication.addPageStat(PageName.background.name(), AppConfig2.STAT("偏好上传_成功"));
        } catch (Exception e) {
            SupperApplication.addPageStat(PageName.background.name(), AppConfig2.STAT("偏好上传_失败_B"));
            e.printStackTrace();
        }
    }

    /**
     * 获取用户token
     */
    public TokenInfo getTokenForUid(String userId) throws Exception {
        BaseRequest req = ApiEndpoints.GET_TOKEN_FOR_UID();
        Map<String, Object> params = new HashMap<>();
        params.put("userId", userId);
        ApiResponse<TokenInfo> resp;
        resp = requestWithConfig(req, params, new TypeToken<ApiResponse<TokenInfo>>() {
        }.getType());
        validateResponse(resp, req);
        TokenInfo data = resp.getData();
        // The payload is given the local clock in milliseconds as its creation time before it is
        // returned, so it must be non-null.
        data.setCreateTime(System.currentTimeMillis());
        return data;
    }

    /**
     * 记录购买来源
     */
    public EmptyRecord createUserSource(PurchaseRecord purchaseRecord) throws Exception {
        BaseRequest req = ApiEndpoints.CREATE_USER_SOURCE();
        Map<String, Object> params = new HashMap<>();
        // Each field is copied from the record under its own key. Params carries getMapStr(), and
        // the EmptyRecord payload is returned unchanged.
        params.put("BookId", purchaseRecord.getBookId());
        params.put("Method", purchaseRecord.getMethod());
        params.put("Source", purchaseRecord.getSource());
        params.put("SourceDate", purchaseRecord.getSourceDate());
        params.put("Money", purchaseRecord.getMoney());
        params.put("Gold", purchaseRecord.getGold());
        params.put("Params", purchaseRecord.getMapStr());
        ApiResponse<EmptyRecord> resp;
        resp = requestWithConfig(req, params, new TypeToken<ApiResponse<EmptyRecord>>() {
        }.getType());
        validateResponse(resp, req);
        return resp.getData();
    }

    /**
     * 获取书尾推荐
     */
    public TagPage getBookTailRecommend(int tagId, int pageIndex, String bookId) throws Exception {
        BaseRequest req = ApiEndpoints.GET_BOOK_TAIL_RECOMMEND();

        Map<String, Object> params = new HashMap<>();
        params.put("bigTagType", tagId);
        params.put("brPageIndex", pageIndex);
        // Two books per page are requested under the br-prefixed keys. BookId is sent only when it
        // is non-empty.
        params.put("brPageSize", 2);
        if (StringUtil.isNotEmpty(bookId)) {
            params.put("BookId", bookId);
        }
        ApiResponse<TagPage> resp;
        resp = requestWithConfig(req, params, new TypeToken<ApiResponse<TagPage>>() {
        }.getType());
        validateResponse(resp, req);
        return resp.getData();
    }

    /**
     * 获取更多书尾推荐
     */
    public ResultData getBookTailRecommendMore(String tagId, int pageIndex) throws Exception {
        BaseRequest req = ApiEndpoints.GET_BOOK_TAIL_RECOMMEND_MORE();

        Map<String, Object> params = new HashMap<>();
        params.put("tagId", tagId);
        params.put("pageIndex", pageIndex);
        // The page size is fixed at 20, and tagId is sent as the caller's string.
        params.put("pageSize", 20);
        ApiResponse<ResultData> resp;
        resp = requestWithConfig(req, params, new TypeToken<ApiResponse<ResultData>>() {
        }.getType());
        validateResponse(resp, req);
        return resp.getData();
    }

    /**
     * 获取福利
     */
    public WelfarePage getWelfareConfigs() throws Exception {
        // Sends no parameters and returns the WelfarePage payload after validateResponse.
        BaseRequest req = ApiEndpoints.GET_WELFARE_CONFIGS();
        ApiResponse<WelfarePage> resp = requestWithConfig(req, null, new TypeToken<ApiResponse<WelfarePage>>() {
        }.getType());
        validateResponse(resp, req);
        return resp.getData();
    }

    /**
     * One page of the sign-in page's card feed.
     */
    public CardFeed getCardFeed(int page) throws Exception {
        BaseRequest req = ApiEndpoints.GET_CARD_FEED();
        Map<String, Object> params = new HashMap<>();
        // page is the only parameter. The CardFeed payload is returned as parsed.
        params.put("page", page);
        ApiResponse<CardFeed> resp = requestWithConfig(req, params, new TypeToken<ApiResponse<CardFeed>>() {
        }.getType());
        validateResponse(resp, req);
        return resp.getData();
    }

    /**
     * 获取福利卡片
     */
    public TagContainer getWelfareCards() throws Exception {
        BaseRequest req = ApiEndpoints.GET_WELFARE_CARDS();
        Map<String, Object> params = new HashMap<>();
        // tagType is the last sent hobby tag id, read from preferences on each call.
        params.put("tagType", AppPreferences.getHobbyLastSendTagId());
        ApiResponse<TagContainer> resp = requestWithConfig(req, params, new TypeToken<ApiResponse<TagContainer>>() {
        }.getType());
        validateResponse(resp, req);
        return resp.getData();
    }

    /**
     * Maps a welfare type to its endpoint: 1 first gift, 4 first recharge, 5 read times, 6
     * new-user free. Types 2, 3 and any other value throw before a request is made. Example:
     * takeWelfare(5) posts TAKE_READ_TIMES with no parameters and returns its ReceiveRewardResult.
     */
    public ReceiveRewardResult takeWelfare(int type) throws Exception {
        BaseRequest req = null;
        if (type == 1) {
            req = ApiEndpoints.TAKE_FIRST_GIFT();
        } else if (type == 4) {
            req = ApiEndpoints.TAKE_FIRST_RECHARGE();
        } else if (type == 5) {
            req = ApiEndpoints.TAKE_READ_TIMES();
        } else if (type == 6) {
            req = ApiEndpoints.TAKE_NEW_USER_FREE();
        }
        if (req == null) {
            throw new Exception("welfare type is error, please check");
        }
        ApiResponse<ReceiveRewardResult> resp = requestWithConfig(
                req,
                null,
                new TypeToken<ApiResponse<ReceiveRewardResult>>() {
                }.getType());
        validateResponse(resp, req);
        return resp.getData();
    }

    /**
     * tagType -1 selects the search hot-word endpoint with no parameters. Any other value selects
     * the recommendation endpoint and sends tagType. Both replies parse into HotWordsResult, and
     * its search hot-word list is returned.
     */
    public List<BookSearchHotKeyItem> getHotWords(int tagType) throws Exception {
        BaseRequest req;
        Map<String, Object> params = null;
        if (tagType == -1) {
            req = ApiEndpoints.GET_SEARCH_HOT_WORDS();
        } else {
            req = ApiEndpoints.GET_RECOMMEND_HOT_WORDS();
            params = new HashMap<>();
            params.put("tagType", tagType);
        }
        ApiResponse<HotWordsResult> resp = requestWithConfig(req, params, new TypeToken<ApiResponse<HotWordsResult>>() {
        }.getType());
        validateResponse(resp, req);
        return resp.getData().getSearchHotWords();
    }

    /**
     * 上传统计数据
     *
     * @param statRecords 需要上传的数据
     * @return 是否上传成功
     */
    public boolean uploadStats(List<StatRecord> statRecords) throws Exception {
        // Null or empty input returns false at once, before any event is reported. Every other
        // call reports STAT_TOTAL_COUNT as success or failure.
        boolean isSuccess = false;
        if (statRecords == null || statRecords.size() == 0) {
            return false;
        }
        StatResponse<Object> response = null;
        StatRecordBatch statRecordBatch;
        try {
            statRecordBatch = new StatRecordBatch();
            statRecordBatch.setRecords(statRecords);
            DeviceInfo deviceInfo = DeviceInfo.getDefault();
            // Any failure while reading the version, such as pageParams not being a JSON object or
            // lacking app_ver, is printed and ignored, so the version from DeviceInfo.getDefault()
            // stays.
            try {
                // 以第一条记录中的版本号作为上报的应用版本
                StatRecord topStatRecord = statRecords.get(0);
                if (topStatRecord != null) {
                    String pageParams = topStatRecord.getPageParams();
                    if (pageParams != null) {
                        JSONObject jsonObject = new JSONObject(pageParams);
                        String app_ver = jsonObject.getString("app_ver");
                        if (StringUtil.isNotEmpty(app_ver)) {
                            deviceInfo.setAppVersion(app_ver);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            statRecordBatch.setBase(deviceInfo);
            // The batch is sent as one JSON body to the stats host through HttpClient directly,
            // rather than through the inherited request helpers.
            RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), JsonUtil.getGson().toJson(statRecordBatch));
            Response out = HttpClient.execute(new Request.Builder()
                    .url("https://stat.example/stat")
                    .post(requestBody)
                    .addHeader("Content-Type", "application/json")
                    .build(), null);
            // handResposne is given the StatResponse token and its result is cast. Any exception
            // from building, sending or parsing is printed and leaves response null, which counts
            // as failure.
            response = (StatResponse<Object>) ResponseParser.getDefaultInstance().handResposne(out, new TypeToken<StatResponse<Object>>() {
            }.getType());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Success takes either the isSuccess flag or code 200, so a reply with code 200 counts
        // even when isSuccess is false.
        if (response != null && (response.isSuccess() || response.getCode() == 200)) {
            isSuccess = true;
        }

        DroidUtil.reportEventWithKeyValue("STAT_TOTAL_COUNT", isSuccess ? "成功" : "失败");
        return isSuccess;
    }

    /**
     * 上传错误日志
     *
     * @param req 出错的请求
     * @param err 错误信息
     * @return 是否上传成功
     */
    public boolean uploadErrLog(BaseRequest req, String err) throws Exception {
        StatResponse<Object> response = null;
        try {
            // A raw Map holds values of mixed types: strings, the sent map and the parameter map.
            // Gson then serialises each value by its runtime type.
            Map parameters = new HashMap<>();
            parameters.put("triggerTime", String.valueOf(System.currentTimeMillis()));
            parameters.put("url", req.getUrl());
            parameters.put("method", req.getMethod().name());
            parameters.put("message", err);
            parameters.put("apiParameters", req.getSendMap());
            parameters.put("sysParameters", req.getCSIParamMap());
            String content = JsonUtil.getGson().toJson(parameters);
            RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), content);
            Response out = HttpClient.execute(new Request.Builder()
                    .url("https://stat.example/api_logs")
                    .post(requestBody)
                    .addHeader("Content-Type", "application/json")
                    .build(), null);
            response = (StatResponse<Object>) ResponseParser.getDefaultInstance().handResposne(out, new TypeToken<StatResponse<Object>>() {
            }.getType());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Same success rule as uploadStats, reported as STAT_ERR_TOTAL_COUNT. A null req throws
        // inside the try, is printed, and gives false.
        boolean isSuccess = (response != null && (response.isSuccess() || response.getCode() == 200));
        DroidUtil.reportEventWithKeyValue("STAT_ERR_TOTAL_COUNT", isSuccess ? "成功" : "失败");
        return isSuccess;
    }

    /**
     * Sends the author name with a fixed page size of 10. masterBookId is sent only when bookId is
     * non-empty.
     */
    public SeriesInfo2 getBookAuthorInfo(String author, int pageIndex, String bookId) throws Exception {
        BaseRequest req = ApiEndpoints.GET_BOOK_AUTHOR_INFO();
        Map<String, Object> params = new HashMap<>();
        params.put("bookAuthor", author);
        params.put("pageIndex", pageIndex);
        params.put("pageSize", 10);
        if (StringUtil.isNotEmpty(bookId)) {
            params.put("masterBookId", bookId);
        }
        ApiResponse<SeriesInfo2> resp = requestWithConfig(req, params, new TypeToken<ApiResponse<SeriesInfo2>>() {
        }.getType());
        validateResponse(resp, req);
        return resp.getData();
    }

    /**
     * The endpoint key is derived inline from the request URL and handed to throwOnBadResult in
     * place of validateResponse.
     */
    public BannerItem getActivityConfig() throws Exception {
        BaseRequest req = ApiEndpoints.GET_ACTIVITY_CONFIG();
        String url = req.getUrl();
        Map<String, Object> params = new HashMap<>();
        String fileName = url.substring(url.lastIndexOf("/") + 1);
        ApiResponse<BannerItem> resp = requestWithConfig(req, params, new TypeToken<ApiResponse<BannerItem>>() {
        }.getType());
        throwOnBadResult(resp, fileName);
        return resp.getData();
    }

    /**
     * Sends no parameters and returns the SearchConfig payload after validateResponse.
     */
    public SearchConfig getRichConfigInfo() throws Exception {
        BaseRequest req = ApiEndpoints.GET_RICH_CONFIG_INFO();
        ApiResponse<SearchConfig> resp = requestWithConfig(
                req,
                null,
                new TypeToken<ApiResponse<SearchConfig>>() {
                }.getType());
        validateResponse(resp, req);
        return resp.getData();
    }

    /**
     * Sends no parameters. The HomePageData payload is returned unchanged.
     */
    public HomePageData getCommunityHpTop() throws Exception {
        BaseRequest req = ApiEndpoints.GET_COMMUNITY_HP_TOP();

        ApiResponse<HomePageData> resp = requestWithConfig(req, null, new TypeToken<ApiResponse<HomePageData>>() {
        }.getType());
        validateResponse(resp, req);
        return resp.getData();
    }

    /**
     * The page size is fixed at 20. order and type go out as the caller's ints, and refreshStamp
     * is added only when it is non-empty.
     */
    public PostList getCommunityHpPost(int pageIndex, int order, int type, String refreshStamp) throws Exception {
        BaseRequest req = ApiEndpoints.GET_COMMUNITY_HP_POST();

        Map<String, Object> params = new HashMap<>();
        params.put("pageIndex", pageIndex);
        params.put("pageSize", 20);
        params.put("order", order);
        params.put("type", type);
        if (StringUtil.isNotEmpty(refreshStamp)) {
            params.put("refreshStamp", refreshStamp);
        }
        ApiResponse<PostList> resp = requestWithConfig(req, params, new TypeToken<ApiResponse<PostList>>() {
        }.getType());
        validateResponse(resp, req);
        return resp.getData();
    }

    /**
     * Both paging values come from the caller and are sent under capitalised keys.
     */
    public BalanceList getBalancePost(int pageIndex, int pageSize) throws Exception {
        BaseRequest req = ApiEndpoints.GET_BALANCE_POST();
        Map<String, Object> params = new HashMap<>();
        params.put("PageIndex", pageIndex);
        params.put("PageSize", pageSize);
        ApiResponse<BalanceList> resp = requestWithConfig(
                req,
                params,
                new TypeToken<ApiResponse<BalanceList>>() {
                }.getType());
        validateResponse(resp, req);
        return resp.getData();
    }

    /**
     * Sends no parameters and returns the LandBanner payload after validateResponse.
     */
    public LandBanner getBannerInfo() throws Exception {
        BaseRequest req = ApiEndpoints.GET_BANNER_INFO();
        ApiResponse<LandBanner> resp = requestWithConfig(
                req,
                null,
                new TypeToken<ApiResponse<LandBanner>>() {
                }.getType());
        validateResponse(resp, req);
        return resp.getData();
    }

    public EmptyModel getGoldBeanShareUrl() throws Exception {
        BaseRequest req = ApiEndpoints.GET_GOLD_BEAN_SHARE_URL();
        Map<String, Object> params = new HashMap<>();
        // time carries the current millisecond clock, so no two calls send identical parameters.
        params.put("time", System.currentTimeMillis());
        ApiResponse<EmptyModel> resp = requestWithConfig(req, params, new TypeToken<ApiResponse<EmptyModel>>() {
        }.getType());
        validateResponse(resp, req);
        return resp.getData();
    }

    /**
     * Sends the same clock-based time parameter as getGoldBeanShareUrl and returns the BeanAccount
     * payload.
     */
    public BeanAccount getGoldBean() throws Exception {
        BaseRequest req = ApiEndpoints.GET_GOLD_BEAN();
        Map<String, Object> params = new HashMap<>();
        params.put("time", System.currentTimeMillis());
        ApiResponse<BeanAccount> resp = requestWithConfig(req, params, new TypeToken<ApiResponse<BeanAccount>>() {
        }.getType());
        validateResponse(resp, req);
        return resp.getData();
    }

    /**
     * Sends the caller's code and returns the BeanWrapper payload after validateResponse.
     */
    public BeanWrapper getApprentice(String code) throws Exception {
        BaseRequest req = ApiEndpoints.APPRENTICE();
        Map<String, Object> params = new HashMap<>();
        params.put("code", code);
        ApiResponse<BeanWrapper> resp = requestWithConfig(req, params, new TypeToken<ApiResponse<BeanWrapper>>() {
        }.getType());
        validateResponse(resp, req);
        return resp.getData();
    }

    /**
     * result is unboxed from a Map<String, Boolean>. A missing key throws NullPointerException on
     * unboxing instead of returning false.
     */
    public boolean isReceive() throws Exception {
        BaseRequest req = ApiEndpoints.IS_RECEIVE();
        ApiResponse<Map<String, Boolean>> resp = requestWithConfig(req, null, new TypeToken<ApiResponse<Map<String, Boolean>>>() {
        }.getType());
        validateResponse(resp, req);
        Map<String, Boolean> data = resp.getData();
        return data.get("result");
    }

    /**
     * The code field is checked before the status. Code 3001 throws CancelException, and 1001
     * returns RepeatClaimResult.getRepeatResult(). Status 200 or 304 then returns the data,
     * possibly null. 201 throws the server msg, and 202 throws the server-napping message. Any
     * other status throws "data empty" without a payload, or the bare status otherwise. Example:
     * code 0, status 500 and a payload throw Exception("500").
     */
    public RepeatClaimResult receiveGoldBean() throws Exception {
        BaseRequest req = ApiEndpoints.RECEIVE_GOLD_BEAN();
        ApiResponse<RepeatClaimResult> resp = requestWithConfig(req, null, new TypeToken<ApiResponse<RepeatClaimResult>>() {
        }.getType());
        String fileName = getFileNameFromUrl(req.getUrl());
        if (resp == null) {
            throw new KeyedException(fileName, fileName + " : result is empty");
        }
        if (resp.getCode() == 3001) {
            throw new CancelException();
        }
        if (resp.getCode() == 1001) {
            return RepeatClaimResult.getRepeatResult();
        }
        if (resp.getStatus() == 200 || resp.getStatus() == 304) {
            return resp.getData();
        } else if (resp.getStatus() == 201) {
            throw new Exception(resp.getMsg());
        } else if (resp.getStatus() == 202) {
            throw new Exception("[202] 服务器打盹了");
        } else if (resp.getData() == null) {
            throw new KeyedException(fileName, "data empty");
        } else {
            throw new Exception("" + resp.getStatus());
        }
    }

    /**
     * type is sent as a string. The ShareInfo payload is returned as parsed.
     */
    public ShareInfo getShareCopywriting(int type) throws Exception {
        BaseRequest req = ApiEndpoints.GET_SHARE_COPYWRITING();
        Map<String, Object> params = new HashMap<>();
        params.put("type", String.valueOf(type));
        ApiResponse<ShareInfo> resp = requestWithConfig(req, params, new TypeToken<ApiResponse<ShareInfo>>() {
        }.getType());
        validateResponse(resp, req);
        return resp.getData();
    }

    public List<WelfareItem> getBeansWelfares(String path) throws Exception {
        BaseRequest req = ApiEndpoints.GET_BEANS_WELFARES();
        Map<String, Object> params = null;
        // The welfare key is sent only when ValueUtil.isStringNotEmpty accepts path. Otherwise
        // params stays null.
        if (ValueUtil.isStringNotEmpty(path)) {
            params = new HashMap<>();
            params.put("welfare", path);
        }
        ApiResponse<WelfarePage> resp = requestWithConfig(req, params, new TypeToken<ApiResponse<WelfarePage>>() {
        }.getType());
        validateResponse(resp, req);
        return resp.getData().getWelfares();
    }

    /**
     * Differs from receiveGoldBean in three ways: 201 raises AuthException with the server msg,
     * there is no 1001 case, and any status other than 201 or 202 returns data when present.
     * Example: status 500 with a payload returns it.
     */
    public RewardAmount getWelfareReward(int source) throws Exception {
        BaseRequest req = ApiEndpoints.WELFARE_REWARD();
        Map<String, Object> params = new HashMap<>();
        params.put("source", source);
        ApiResponse<RewardAmount> resp = requestWithConfig(req, params, new TypeToken<ApiResponse<RewardAmount>>() {
        }.getType());
        String fileName = getFileNameFromUrl(req.getUrl());
        if (resp == null) {
            throw new KeyedException(fileName, fileName + " : result is empty");
        }
        if (resp.getCode() == 3001) {
            throw new CancelException();
        }
        if (resp.getStatus() == 201) {
            throw new AuthException(resp.getMsg());
        } else if (resp.getStatus() == 202) {
            throw new Exception("[202] 服务器打盹了");
        } else if (resp.getData() == null) {
            throw new KeyedException(fileName, "data empty");
        } else {
            return resp.getData();
        }
    }

    /**
     * Sends no parameters and returns the ApprenticeConfig payload after validateResponse.
     */
    public ApprenticeConfig getInvitationConfig() throws Exception {
        BaseRequest req = ApiEndpoints.INVITATION_CONFIG();
        ApiResponse<ApprenticeConfig> resp = requestWithConfig(req, null, new TypeToken<ApiResponse<ApprenticeConfig>>() {
        }.getType());
        validateResponse(resp, req);
        return resp.getData();
    }

    /**
     * The page size is fixed at 50, and only the page index comes from the caller.
     */
    public RankResult searchBookWithoutData(int page) throws Exception {
        BaseRequest req = ApiEndpoints.BOOK_SEARCH_WITHOUT_DATA();
        Map<String, Object> params = new HashMap<>();
        params.put("pageIndex", page);
        params.put("pageSize", 50);
        ApiResponse<RankResult> resp = requestWithConfig(req, params, new TypeToken<ApiResponse<RankResult>>() {
        }.getType());
        validateResponse(resp, req);
        return resp.getData();
    }

    /**
     * The caller's map is sent as is, null included. Nothing is added to it here.
     */
    public RewardData receiveReward(Map<String, Object> params) throws Exception {
        BaseRequest req = ApiEndpoints.RECEIVE_REWARD();
        ApiResponse<RewardData> resp = requestWithConfig(
                req,
                params,
                new TypeToken<ApiResponse<RewardData>>() {
                }.getType());
        validateResponse(resp, req);
        return resp.getData();
    }

    /**
     * Always asks for page 1 with 100 results, both sent as strings, and returns the users list
     * from the payload.
     */
    public List<IMUser> searchFriends(String key) throws Exception {
        BaseRequest req = ApiEndpoints.GET_SEARCH_FRIENDS();
        Map<String, Object> params = new HashMap<>();
        params.put("Nick", key);
        params.put("PageIndex", "1");
        params.put("PageSize", "100");
        ApiResponse<UserSearchResult> resp = requestWithConfig(
                req,
                params,
                new TypeToken<ApiResponse<UserSearchResult>>() {
                }.getType());
        validateResponse(resp, req);
        return resp.getData().getUsers();
    }

    /**
     * The id list is put into the parameter map as a List, and how it is encoded is left to
     * requestWithConfig. The users entry of the map payload is returned, or null if it is absent.
     */
    public List<IMUser> getFriendsByIds(List<String> ids) throws Exception {
        BaseRequest req = ApiEndpoints.GET_FRIENDS_BY_IDS();
        Map<String, Object> params = new HashMap<>();
        params.put("friendIds", ids);
        ApiResponse<Map<String, List<IMUser>>> resp = requestWithConfig(
                req,
                params,
                new TypeToken<ApiResponse<Map<String, List<IMUser>>>>() {
                }.getType());
        validateResponse(resp, req);
        return resp.getData().get("users");
    }

    /**
     * The page size is fixed at 20. Keywords and PageIndex come from the caller.
     */
    public BookInfo getTopUploadBooks(String key, int index) throws Exception {
        BaseRequest req = ApiEndpoints.GET_TOP_UPLOAD_BOOKS_LIST();
        Map<String, Object> params = new HashMap<>();
        params.put("PageIndex", index);
        params.put("PageSize", 20);
        params.put("Keywords", key);
        ApiResponse<BookInfo> resp = requestWithConfig(
                req,
                params,
                new TypeToken<ApiResponse<BookInfo>>() {
                }.getType());
        validateResponse(resp, req);
        return resp.getData();
    }

    /**
     * The page size is fixed at 20 for the user's extended home-page listing.
     */
    public ResultData getUserHomePageExtend(int index, String userId) throws Exception {
        BaseRequest req = ApiEndpoints.GET_USER_HOME_PAGE_EXTEND();
        Map<String, Object> params = new HashMap<>();
        params.put("UserId", userId);
        params.put("PageIndex", index);
        params.put("PageSize", 20);
        ApiResponse<ResultData> resp = requestWithConfig(
                req,
                params,
                new TypeToken<ApiResponse<ResultData>>() {
                }.getType());
        validateResponse(resp, req);
        return resp.getData();
    }

    /**
     * Same 20-item paging as getTopUploadBooks, limited to one user's uploads by UserId.
     */
    public ResultData searchOtherUploadBook(int index, String key, String userId) throws Exception {
        BaseRequest req = ApiEndpoints.SEARCH_OTHER_UPLOAD_BOOK();
        Map<String, Object> params = new HashMap<>();
        params.put("PageIndex", index);
        params.put("PageSize", 20);
        params.put("Keywords", key);
        params.put("UserId", userId);
        ApiResponse<ResultData> resp = requestWithConfig(
                req,
                params,
                new TypeToken<ApiResponse<ResultData>>() {
                }.getType());
        validateResponse(resp, req);
        return resp.getData();
    }

    public boolean checkNewImMsg() throws Exception {
        BaseRequest req = ApiEndpoints.CHECK_NEW_IM_MSG();
        ApiResponse<Map<String, Boolean>> resp = requestWithConfig(req, null, new TypeToken<ApiResponse<Map<String, Boolean>>>() {
        }.getType());
        validateResponse(resp, req);
        Map<String, Boolean> data = resp.getData();
        // isExist is unboxed, so a missing key throws NullPointerException instead of returning
        // false.
        return data.get("isExist");
    }

    /**
     * The status entry is unboxed to int, so the payload must contain it.
     */
    public int getFriendStatus(String id) throws Exception {
        BaseRequest req = ApiEndpoints.GET_FRIEND_STATUS();
        Map<String, Object> params = new HashMap<>();
        params.put("FriendUserID", id);
        ApiResponse<Map<String, Integer>> resp = requestWithConfig(req, params, new TypeToken<ApiResponse<Map<String, Integer>>>() {
        }.getType());
        validateResponse(resp, req);
        return resp.getData().get("status");
    }

    public AdvConfigs getShowAdvertConfigs() throws Exception {
        BaseRequest req = ApiEndpoints.GET_SHOW_ADVERT_CONFIGS();
        HashMap<String, Object> params = new HashMap<>();
        ApiResponse<AdPosConfig> resp = requestWithConfig(req, params, new TypeToken<ApiResponse<AdPosConfig>>() {
        }.getType());
        validateResponse(resp, req);
        // The payload is converted with toAdvPosResult, and a non-null result is stamped with the
        // local time of this fetch.
        AdvConfigs advConfigs = resp.getData().toAdvPosResult();
        if (advConfigs != null) {
            advConfigs.setUpdateTime(System.currentTimeMillis());
        }
        return advConfigs;
    }

    /**
     * AdPosition carries the caller's position id. The operateAds list of the payload is returned.
     */
    public List<PromoItem> getContentAdvertSelf(String positionId) throws Exception {
        BaseRequest req = ApiEndpoints.GET_CONTENT_ADVERT_SELF();
        Map<String, Object> params = new HashMap<>();
        params.put("AdPosition", positionId);
        ApiResponse<AdPosConfig> resp = requestWithConfig(req, params, new TypeToken<ApiResponse<AdPosConfig>>() {
        }.getType());
        validateResponse(resp, req);
        return resp.getData().getOperateAds();
    }

    public boolean hasApplyMsg() throws Exception {
        BaseRequest req = ApiEndpoints.GET_APPLY_MSG_FLAG();
        ApiResponse<Map<String, Boolean>> resp = requestWithConfig(req, null, new TypeToken<ApiResponse<Map<String, Boolean>>>() {
        }.getType());
        validateResponse(resp, req);
        Map<String, Boolean> data = resp.getData();
        // Same unboxing rule as checkNewImMsg: isExist must be present in the payload map.
        return data.get("isExist");
    }

    public String getAlipayPassCode() throws Exception {
        BaseRequest req = ApiEndpoints.GET_ALIPAY_PASS_CODE();
        ApiResponse<Map<String, String>> resp = requestWithConfig(req, null, new TypeToken<ApiResponse<Map<String, String>>>() {
        }.getType());
        validateResponse(resp, req);
        // The passcode entry of the string map is returned, or null when the key is absent.
        return resp.getData().get("passcode");
    }

    /**
     * Sends the caller's key under Key and returns the SxPassCode payload after validateResponse.
     */
    public SxPassCode getSxPassCode(String key) throws Exception {
        BaseRequest req = ApiEndpoints.GET_SX_PASS_CODE();
        Map<String, Object> params = new HashMap<>();
        params.put("Key", key);
        ApiResponse<SxPassCode> resp = requestWithConfig(req, params, new TypeToken<ApiResponse<SxPassCode>>() {
        }.getType());
        validateResponse(resp, req);
        return resp.getData();
    }

    public String getRechargeHelp() throws Exception {
        BaseRequest req = ApiEndpoints.GET_RECHARGE_HELP();
        ApiResponse<Map<String, String>> resp = requestWithConfig(req, null, new TypeToken<ApiResponse<Map<String, String>>>() {
        }.getType());
        validateResponse(resp, req);
        // Returns the result entry of the string map, or null when it is missing.
        return resp.getData().get("result");
    }

    /**
     * Sends no parameters and returns the BaiduAdInfo payload after validateResponse.
     */
    public BaiduAdInfo getBaiduAdInfo() throws Exception {
        BaseRequest req = ApiEndpoints.GET_BAIDU_AD_INFO();
        ApiResponse<BaiduAdInfo> resp = requestWithConfig(req, null, new TypeToken<ApiResponse<BaiduAdInfo>>() {
        }.getType());
        validateResponse(resp, req);
        return resp.getData();
    }

    /**
     * Sends no parameters and returns the AppConfig payload after validateResponse.
     */
    public AppConfig getGlobalServerConfig() throws Exception {
        BaseRequest req = ApiEndpoints.GET_GLOBAL_SERVER_CONFIG();
        ApiResponse<AppConfig> resp = requestWithConfig(req, null, new TypeToken<ApiResponse<AppConfig>>() {
        }.getType());
        validateResponse(resp, req);
        return resp.getData();
    }

    public AppConfigInfo getLocationByIp(String key, String secretKey) throws Exception {
        Map<String, String> params = new HashMap<>();
        // Only the key query is signed. Example: key "k" and secret "s" hash the text
        // "/ws/location/v1/ip?key=ks".
        String sig = buildSignature("/ws/location/v1/ip", "key=" + key, secretKey);
        params.put("key", key);
        params.put("sig", sig);
        String url = HttpClient.appendParams("https://apis.map.qq.com/ws/location/v1/ip", params);
        // A plain GET is built and run through HttpClient directly, and the body is read as a
        // string by the default ResponseParser.
        Response resp = HttpClient.execute(HttpClient.buildRequest(url, Http.Method.GET, null, null), null);
        String respStr = ResponseParser.getDefaultInstance().handResposne(resp, String.class);
        if (StringUtil.isEmpty(respStr)) {
            throw new KeyedException("ws/location/v1/ip", "respStr is empty");
        }
        AppConfigInfo data = null;
        try {
            JSONObject jsonObject = new JSONObject(respStr);
            // Only the result object of the reply is parsed into AppConfigInfo. A reply without
            // result leaves data null, and null is returned.
            if (jsonObject.has("result")) {
                String resultStr = String.valueOf(jsonObject.get("result"));
                data = JsonUtil.getGson().fromJson(resultStr, new TypeToken<AppConfigInfo>() {
                }.getType());
            }
        } catch (Exception e) {
            throw e;
        }
        // An adcode of 0 throws only when ad_info is present. A missing ad_info passes through and
        // data is returned as is.
        if (data != null && data.getAd_info() != null && data.getAd_info().getAdcode() == 0) {
            throw new KeyedException("ws/location/v1/ip", "adCode is error");
        }
        return data;
    }

    /**
     * 地图接口签名：md5(路径?参数+密钥)的小写形式
     */
    private String buildSignature(String url, String queryString, String secretKey) {
        // No separator is placed between the query and the secret, so the secret is appended
        // straight after the last query character.
        StringBuilder stringBuilder = new StringBuilder(url).append("?").append(queryString).append(secretKey);
        return Md5Util.toMd5(stringBuilder.toString()).toLowerCase();
    }

    /**
     * 获取MX充值等级
     */
    public List<RechargeItem> getMxRechargeLevels() throws Exception {
        // Sends no parameters and returns the levels list of the MxRechargeLevels payload.
        BaseRequest req = ApiEndpoints.GET_MX_RECHARGE_LEVEL();
        ApiResponse<MxRechargeLevels> resp = requestWithConfig(
                req,
                null,
                new TypeToken<ApiResponse<MxRechargeLevels>>() {
                }.getType());
        validateResponse(resp, req);
        return resp.getData().getLevels();
    }

    /**
     * OrderType comes from item.toRc2OrderType().getValue(), PayMoney from item.getMoney(), and
     * AppOrderPayMethod from payType.getValue(). Both item and payType must be non-null.
     */
    public OrderResult createMxAppOrder(RechargeItem item, PayType payType) throws Exception {
        BaseRequest req = ApiEndpoints.CREATE_MX_APP_ORDER();
        Map<String, Object> params = new HashMap<>();
        params.put("OrderType", item.toRc2OrderType().getValue());
        params.put("PayMoney", item.getMoney());
        params.put("AppOrderPayMethod", payType.getValue());
        ApiResponse<OrderResult> resp = requestWithConfig(
                req,
                params,
                new TypeToken<ApiResponse<OrderResult>>() {
                }.getType());
        validateResponse(resp, req);
        return resp.getData();
    }

    /**
     * The reply is typed ApiResponse<Void>. True is returned whenever validateResponse returns
     * normally.
     */
    public boolean receiveFirstRechargeDiscount() throws Exception {
        BaseRequest req = ApiEndpoints.RECEIVE_FIRST_RECHARGE_DISCOUNT();
        ApiResponse<Void> resp = requestWithConfig(req, null, new TypeToken<ApiResponse<Void>>() {
        }.getType());
        validateResponse(resp, req);
        return true;
    }

    /**
     * Sends no parameters and returns the Discount payload after validateResponse.
     */
    public Discount loadUserDiscount() throws Exception {
        BaseRequest req = ApiEndpoints.LOAD_USER_DISCOUNT();
        ApiResponse<Discount> resp = requestWithConfig(req, null, new TypeToken<ApiResponse<Discount>>() {
        }.getType());
        validateResponse(resp, req);
        return resp.getData();
    }

    public String loadAnnualCard() throws Exception {
        BaseRequest req = ApiEndpoints.LOAD_ANNUAL_CARD();
        Map<String, Object> params = new HashMap<>();
        // VIPUserID is taken from SupperApplication.getUserID() at call time, not from a
        // parameter. The end-date string of the payload is returned.
        params.put("VIPUserID", SupperApplication.getUserID());
        ApiResponse<BookAccessInfo> resp = requestWithConfig(req, params, new TypeToken<ApiResponse<BookAccessInfo>>() {
        }.getType());
        validateResponse(resp, req);
        return resp.getData().getEndDate();
    }
}
