/*
 * Runs the registration form: it loads a picture auth code on start and on each refresh, checks
 * the typed fields, and sends them with a RegisterTask. Both loads run as tasks whose callbacks
 * update the form. loadingAuthCode and the disabled refresh button keep auth-code loads from
 * overlapping. On success the activity returns RESULT_OK with two extras to its caller and
 * finishes.
 */
package com.pelverix.activity;

import com.pelverix.util.ToastUtil;

import app.exception.ServerException;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.core.sdk.core.ActionBarConfig;
import com.core.sdk.core.Logger;
import com.pelverix.R;
import com.pelverix.base.SupperActivity;
import com.pelverix.task.LoadAuthCodeTask;
import com.pelverix.task.RegisterTask;

import roboguice.inject.InjectView;

/**
 * 用户注册
 */
public class UserRegisterActivity extends SupperActivity implements android.view.View.OnClickListener {

    @InjectView(R.id.act_reg_username)
    EditText username;


    @InjectView(R.id.act_reg_nickname)
    EditText nickname;

    @InjectView(R.id.act_reg_password1)
    EditText password;

    @InjectView(R.id.act_reg_password2)
    EditText confirmPassword;

    @InjectView(R.id.act_reg_email)
    EditText email;


    @InjectView(R.id.act_reg_register)
    Button registerButton;

    @InjectView(R.id.act_reg_reset)
    Button resetButton;

    @InjectView(R.id.act_reg_img_authcode)
    ImageView authCodeImage;

    @InjectView(R.id.act_reg_et_authcode)
    EditText authCodeInput;

    @InjectView(R.id.act_reg_img_refresh)
    Button refreshAuthCodeButton;

    /**
     * The bitmap shown in authCodeImage; this activity owns it and recycles it when a newer one
     * replaces it or when the screen is destroyed.
     */
    private Bitmap authCodeBitmap;

    private boolean loadingAuthCode = false;

    @Override
    protected ActionBarConfig onActionBarCreate() {
        ActionBarConfig actionBarConfig = new ActionBarConfig("注册");
        return actionBarConfig;
    }

    @Override
    protected int getContentView() {
        return R.layout.act_reg;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        registerButton.setOnClickListener(this);
        resetButton.setOnClickListener(this);
        refreshAuthCodeButton.setOnClickListener(this);
        loadAuthCode();

    }

    private void loadAuthCode() {
        // A refresh tap while a load is running is ignored; the flag is set in onPreExecute and
        // cleared in onFinally even when the load fails.
        if (loadingAuthCode) return;
        new LoadAuthCodeTask(UserRegisterActivity.this) {
            @Override
            protected void onSuccess(Object arg0) throws Exception {
                showAuthCode((Bitmap) arg0);
            }

            @Override
            protected void onPreExecute() throws Exception {
                loadingAuthCode = true;
                refreshAuthCodeButton.setEnabled(false);
            }


            protected void showAuthCode(Bitmap bitmap) throws Exception {
                // A null bitmap leaves the current image untouched.
                if (bitmap == null) {
                    return;
                }
                // The new bitmap goes on the view before the old one is recycled, so the view
                // never holds a recycled bitmap.
                authCodeImage.setImageBitmap(bitmap);
                if (authCodeBitmap != null && !authCodeBitmap.isRecycled()) {
                    authCodeBitmap.recycle();
                }
                authCodeBitmap = bitmap;
            }

            @Override
            protected void onException(Exception exception) throws RuntimeException {
                super.onException(exception);
                Logger.e(this.tag, "Exception:", exception);
            }

            @Override
            protected void onFinally() throws RuntimeException {
                refreshAuthCodeButton.setEnabled(true);
                loadingAuthCode = false;
            }
        }.execute();
    }


    @Override
    public void onClick(View v) {

        if (v == registerButton) {
            register();
        } else if (v == resetButton) {
            resetInputs();
        } else if (v == refreshAuthCodeButton) {
            loadAuthCode();
        }

    }

    private void register() {
        // Every field is trimmed, so whitespace-only input counts as empty and passwords are
        // compared without surrounding spaces.
        String uidValue = username.getText().toString().trim();
        String nicknameTxt = nickname.getText().toString().trim();
        String pwdValue = password.getText().toString().trim();
        String pwdConfirmValue = confirmPassword.getText().toString().trim();
        String emailValue = email.getText().toString().trim();
        String authcode = authCodeInput.getText().toString().trim();
        // Checks run in a fixed order: username, nickname, auth code, password, confirmation,
        // email, then email form. Only the first failure is shown as a toast, and nothing is sent.
        if (TextUtils.isEmpty(uidValue)) {
            ToastUtil.show(this, "请输入用户名");
            return;
        }
        if (TextUtils.isEmpty(nicknameTxt)) {
            ToastUtil.show(this, "请输入昵称");
            return;
        }
        if (TextUtils.isEmpty(authcode)) {
            ToastUtil.show(this, "请输入验证码");
            return;
        }
        if (TextUtils.isEmpty(pwdValue)) {
            ToastUtil.show(this, "请输入密码");
            return;
        }
        if (TextUtils.isEmpty(pwdConfirmValue) || !pwdValue.equals(pwdConfirmValue)) {
            ToastUtil.show(this, "两次密码输入不一致");
            return;
        }
        if (TextUtils.isEmpty(emailValue)) {
            ToastUtil.show(this, "请输入邮箱");
            return;
        }
        // The email only needs an @ that is neither first nor last: a@b passes, while ab, @b and
        // a@ are rejected.
        if (emailValue.indexOf("@") < 0 || emailValue.trim().startsWith("@") || emailValue.trim().endsWith("@")) {
            ToastUtil.show(this, "请输入正确的邮箱");
            return;
        }
        new RegisterTask(this, uidValue, pwdValue, emailValue, nicknameTxt, authcode) {

            @Override
            protected void onSuccess(Object arg0) throws Exception {
                onRegistered((boolean) arg0);
            }

            @Override
            protected void onPreExecute() throws Exception {
                showProgressDialog("正在为你注册...");
            }

            // A false result shows nothing, and the progress dialog still closes in onFinally. On
            // true, the task's getPhone and getCode values go back as the uid and pwd extras.
            protected void onRegistered(boolean success) throws Exception {
                if (success) {
                    ToastUtil.show(UserRegisterActivity.this, "恭喜你注册成功！请登录", 1);
                    returnResult(this.getPhone(), this.getCode());
                }
            }

            @Override
            protected void onException(Exception exception) throws RuntimeException {
                super.onException(exception);
                // A server-side failure clears the typed auth code so the user types it again;
                // other failures keep it.
                if (exception instanceof ServerException) {
                    authCodeInput.setText("");
                }
            }

            @Override
            protected void onFinally() throws RuntimeException {
                closeProgressDialog();
            }
        }.execute();
    }

    /**
     * Clears the five text fields but leaves the auth-code input and image as they are.
     */
    private void resetInputs() {
        username.setText("");
        nickname.setText("");
        password.setText("");
        confirmPassword.setText("");
        email.setText("");
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The view drops the bitmap before the bitmap is recycled, and the field is set to null
        // afterwards.
        authCodeImage.setImageBitmap(null);
        if (authCodeBitmap != null && !authCodeBitmap.isRecycled()) {
            authCodeBitmap.recycle();
        }
        authCodeBitmap = null;
    }

    /**
     * Puts the two values under uid and pwd, sets RESULT_OK and finishes, so the caller receives
     * them in its result callback.
     */
    private void returnResult(String phone, String code) {
        Intent intent = new Intent();
        intent.putExtra("uid", phone);
        intent.putExtra("pwd", code);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }
}
