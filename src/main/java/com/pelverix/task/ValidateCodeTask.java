/*
 * Checks an SMS verification code through one of two user-service endpoints and turns the reply's
 * status into true or an exception. When AppPreferences.isNotSupported returns true for the area
 * code, the ShareSdk endpoint is used; otherwise validateCodeDaHan is used, with type sent as a
 * string. On status "1" or "4", the reply's extend info is kept for the caller.
 */
package com.pelverix.task;

import android.content.Context;

import app.api.UserService;
import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.model.ResultWrapper;
import com.pelverix.util.AppPreferences;

import java.util.Map;

import commonutil.StringUtil;

public class ValidateCodeTask extends BaseRoboAsyncTask {

    @Inject
    UserService remoteService;

    public String phone;

    private String areaCode;
    private String code;

    public Map<String, String> extendInfo = null;

    private int type;

    public ValidateCodeTask(Context context, String areaCode, String phone, String validateCode, int type) {
        super(context);
        this.areaCode = areaCode;
        this.phone = phone;
        this.code = validateCode;
        this.type = type;
    }

    protected Boolean doValidate() throws Exception {
        // The default is written back into the field, so both endpoint choices and any later run
        // see "86".
        if (StringUtil.isEmpty(areaCode)) {
            areaCode = "86";
        }
        ResultWrapper rw = null;
        if (AppPreferences.isNotSupported(areaCode)) {
            rw = remoteService.validateCodeByShareSdk(areaCode, phone, code, String.valueOf(type));
        } else {
            rw = remoteService.validateCodeDaHan(code, phone, String.valueOf(type));
        }
        // A null reply or a blank status counts as a server error. The status is trimmed, so " 1 "
        // counts as success.
        if (rw == null || rw.getStatus() == null || rw.getStatus().trim().length() == 0) {
            throw new Exception("服务器返回异常");
        } else {
            String st = rw.getStatus().trim();
            if (st.equals("1") || st.equals("4")) {
                extendInfo = rw.getExtendInfo();
                return true;
            } else if (st.equals("2")) {
                throw new Exception("未找到该用户");
            } else if (st.equals("3")) {
                throw new Exception("验证码错误");
            } else if (st.equals("99")) {
                throw new Exception("参数错误");
            } else {
                // Unknown codes carry both the status and the server message, for example
                // "错误代码:5,message=" followed by that message.
                throw new Exception("错误代码:" + st + ",message=" + rw.getMessage());
            }
        }
    }

    @Override
    protected Object run() throws Exception {
        return doValidate();
    }

    public Map<String, String> getExtendInfo() {
        return extendInfo;
    }


}
