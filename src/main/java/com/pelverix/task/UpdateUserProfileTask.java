/*
 * Sends nickname, gender, intro and an optional avatar file for the signed-in account through
 * UserService.updateUserDetail under the HIGH login check and returns the service's success flag.
 * Only on success does it copy the three text fields into the local user record, then call
 * FileUtil2.copyFile with the user's icon path and the avatar path and delete the avatar file by
 * rename.
 */
package com.pelverix.task;

import android.accounts.Account;
import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.account.AccountAuthenticatedTask;
import com.pelverix.db.UserDao;
import com.pelverix.model.UserInfo;
import com.pelverix.util.PathUtil;

import java.io.File;

import app.api.UserService;
import commonutil.FileUtil2;

public class UpdateUserProfileTask extends AccountAuthenticatedTask {

    @Inject
    UserService apiService;

    @Inject
    UserDao userDao;

    private String nickname;

    private String gender;

    private String intro;

    private File avatarFile;

    public UpdateUserProfileTask(Context context, String nickname, String gender, String intro, File avatarFile) {
        super(context);
        this.nickname = nickname;
        this.gender = gender;
        this.intro = intro;
        this.avatarFile = avatarFile;
    }

    @Override
    public LoginCheckLevel getCheckLoginLevel() {
        return LoginCheckLevel.HIGH;
    }

    @Override
    protected Object run(Account account) throws Exception {
        return updateProfile(account);
    }

    protected Boolean updateProfile(Account account) throws Exception {
        boolean retFlag = apiService.updateUserDetail(account.name, nickname, gender, intro, avatarFile);
        if (retFlag == true) {
            // 更新本地
            UserInfo userInfo = userDao.getUser(account.name);
            // A user missing from UserDao skips both the record update and the avatar copy, yet
            // the service's true is still returned.
            if (userInfo != null) {
                userInfo.setGender(this.gender);
                userInfo.setUserIntro(this.intro);
                userInfo.setNickName(this.nickname);
                userDao.saveOrUpdateUser(userInfo);
            }
            if (avatarFile != null && userInfo != null) {
                // Copy and delete failures are silently ignored, so a true result does not mean
                // the local icon changed.
                try {
                    String temp = avatarFile.getAbsolutePath();
                    FileUtil2.copyFile(PathUtil.getUserIconPath(userInfo), temp);
                    FileUtil2.deleteFileByRename(temp);
                } catch (Exception e) {
                }
            }
        }
        return retFlag;
    }

}
