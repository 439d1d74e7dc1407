/*
 * Confirms a scanned-code login for the signed-in account under the HIGH login check. It picks the
 * endpoint URL, joins account name, stored password, scan token and the endpoint path with ":::",
 * encrypts that string and posts it with the token through UserService.postWithCookie, returning
 * the service's Boolean.
 */
package com.pelverix.task;

import android.accounts.Account;
import android.content.Context;
import android.support.v4.view.ScrollView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.inject.Inject;
import com.pelverix.account.AccountAuthenticatedTask;
import com.pelverix.util.CryptoUtils;

import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.Map;

import app.api.ConfigManager;
import app.api.UserService;
import commonutil.JsonUtil;
import commonutil.StringUtil;

public class ScanCodeLoginTask extends AccountAuthenticatedTask {

    @Inject
    UserService apiService;

    String scanToken;

    public ScanCodeLoginTask(Context context, String scanToken) {
        super(context);
        this.scanToken = scanToken;
    }

    @Override
    public LoginCheckLevel getCheckLoginLevel() {
        return LoginCheckLevel.HIGH;
    }

    @Override
    protected Object run(Account account) throws Exception {
        return scanLogin(account);
    }

    protected Boolean scanLogin(Account account) throws Exception {
        // The local config under "all_intent_search_url" may hold a JSON map whose
        // "scan_code_login_url" entry replaces the built-in URL; unparsable JSON or an empty entry
        // keeps the default.
        String str = ConfigManager.readLocalConfig(getContext(),"all_intent_search_url");
        String url="https://www.app.example/WebApi/Scan/Login";
        if(StringUtil.isNotEmpty(str)) {
            try {
                Type type = new TypeToken<Map<String, String>>() {}.getType();
                Gson gson = JsonUtil.getGson();
                Map<String, String> mapConfig = gson.fromJson(str, type);
                if (mapConfig != null) {
                    String addv = mapConfig.get("scan_code_login_url");
                    if (StringUtil.isNotEmpty(addv)) {
                        url = addv;
                    }
                }
            }catch (Exception e){
                // keep the default url
            }
        }
        String userName = account.name;
        String userPwd = getLoginPwd();
        String inputStr = new StringBuilder().append(userName).append(
                ":::").append(userPwd).append(":::").append(scanToken).append(":::/WebApi/Scan/Login").toString();
        // The stream from ScrollView.k1() is the key given to CryptoUtils.encrypt; only the
        // encrypted string, not the joined plain text, is passed to the post.
        InputStream publicKey = ScrollView.k1();
        String enStr = CryptoUtils.encrypt(inputStr, publicKey);
        return apiService.postWithCookie(url, enStr, scanToken);
    }

}
