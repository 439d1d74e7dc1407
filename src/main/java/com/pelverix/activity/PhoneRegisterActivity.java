/*
 * Registers an account from a phone number, a password and a verification code. requestVerifyCode
 * asks NetworkCheckTask to send a code. On success it starts a one-second countdown, driven by the
 * activity's message handler, that keeps the code button disabled. register checks the fields and
 * runs CredentialCheckTask; on success it returns the phone and password to the caller as "uid"
 * and "pwd" extras with RESULT_OK.
 */
package com.pelverix.activity;

import com.pelverix.util.ToastUtil;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.core.sdk.core.ActionBarConfig;
import com.pelverix.R;
import com.pelverix.base.SupperActivity;
import com.pelverix.task.CredentialCheckTask;
import com.pelverix.task.NetworkCheckTask;

import roboguice.inject.InjectView;

/***
 * 手机注册
 */
public class PhoneRegisterActivity extends SupperActivity implements View.OnClickListener {
	
	@InjectView(R.id.act_phone_reg_username)
	EditText usernameEdit;

	@InjectView(R.id.act_phone_reg_password)
	EditText passwordEdit;

	@InjectView(R.id.act_phone_reg_et_authcode)
	EditText authCodeEdit;

	@InjectView(R.id.act_phone_reg_get_code)
	Button getCodeButton;

	@InjectView(R.id.act_phone_reg_register)
	Button registerButton;

	/**
	 * The message what-code for each countdown tick; onDestroy removes pending messages with the
	 * same code.
	 */
	private final int initialMode=1;
	/** 验证码倒计时时长 **/
	private volatile int countdownSeconds=60;
	
	@Override
	protected ActionBarConfig onActionBarCreate() {
		return new ActionBarConfig("注册");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getCodeButton.setOnClickListener(this);
		registerButton.setOnClickListener(this);
	}

	/**
	 *获取验证码
	 */
	private void requestVerifyCode() {
		String phone = usernameEdit.getText().toString().trim();
		if (TextUtils.isEmpty(phone)) {
			ToastUtil.show(PhoneRegisterActivity.this, "请输入手机号");
			return;
		}
		// Accepts only 11-character input that starts with "1"; the remaining characters are not
		// checked here.
		if(!(phone.length()==11&&phone.startsWith("1"))){
			ToastUtil.show(PhoneRegisterActivity.this, "请输入正确的手机号");
			return;
		}
		// Disabled while the request runs; onFinally re-enables it, and after a success the first
		// countdown tick disables it again.
		getCodeButton.setEnabled(false);
		new NetworkCheckTask(this,phone){
			@Override
			protected void onSuccess(Object o) throws Exception {
				handleCodeSent((Boolean) o);
			}

			protected void handleCodeSent(Boolean flag) throws Exception {
				if (flag) {
					ToastUtil.show(PhoneRegisterActivity.this.getApplicationContext(), "验证码发送成功，请注意接收", Toast.LENGTH_LONG);
					// Sends the first tick at once; each tick in executeMessage then schedules the
					// next.
					PhoneRegisterActivity.this.sendEmptyMessage(initialMode);
				} else {
					ToastUtil.show(PhoneRegisterActivity.this.getApplicationContext(), "获取验证码失败，请重试");
				}
			}

			@Override
			protected void onException(Exception e) throws RuntimeException {
				super.onException(e);
				ToastUtil.show(PhoneRegisterActivity.this.getApplicationContext(), "获取验证码失败，请重试");
			}

			@Override
			protected void onFinally() throws RuntimeException {
				getCodeButton.setEnabled(true);
			}
		}.execute();
	}
	
	@Override
	public void executeMessage(Message msg) {
		super.executeMessage(msg);
		if(msg.what == initialMode){
			// Clears any other pending tick so at most one is queued, then stops if the activity
			// is already destroyed.
			removeMessage(initialMode);
			if(destroyed) return;
			countdownSeconds--;
			// Starting from 60, the first tick shows "(59)". After 59 more ticks one second apart
			// the count reaches 0, is reset to 60 for the next request, and the button is
			// restored.
			if(countdownSeconds<=0){
				countdownSeconds=60;
				getCodeButton.setEnabled(true);
				getCodeButton.setText("获取验证码");
			}else{
				getCodeButton.setEnabled(false);
				getCodeButton.setText("("+countdownSeconds+")");
				sendEmptyMessageDelayed(initialMode, 1000L);
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops any pending tick so the countdown no longer touches the button after destruction.
		removeMessage(initialMode);
	}

	@Override
	public void onClick(View v) {
		if (v == getCodeButton) {
			requestVerifyCode();
		}else if(v==registerButton){
			register();
		}
	}
	
	private void register() {
		String phone = usernameEdit.getText().toString().trim();
		if (TextUtils.isEmpty(phone)) {
			ToastUtil.show(PhoneRegisterActivity.this, "请输入手机号");
			return;
		}
		if(!(phone.length()==11&&phone.startsWith("1"))){
			ToastUtil.show(PhoneRegisterActivity.this, "请输入正确的手机号");
			return;
		}

		String password = passwordEdit.getText().toString().trim();
		if (TextUtils.isEmpty(password)) {
			ToastUtil.show(PhoneRegisterActivity.this, "请输入密码");
			return;
		}
		
		String authcode = authCodeEdit.getText().toString().trim();
		if (TextUtils.isEmpty(authcode)) {
			ToastUtil.show(PhoneRegisterActivity.this, "请填写验证码");
			return;
		}

		new CredentialCheckTask(this,phone,password,authcode){
			@Override
            protected void onSuccess(Object o) throws Exception {
                handleRegisterResult((Boolean) o);
            }

            @Override
            protected void onPreExecute() throws Exception {
                PhoneRegisterActivity.this.showProgressDialog("注册中...");
            }

			protected void handleRegisterResult(Boolean flag) throws Exception{
				// Only a true result closes the screen; false just closes the dialog and keeps the
				// fields for another try.
				if (flag) {
					ToastUtil.show(PhoneRegisterActivity.this.getApplicationContext(), "恭喜你注册成功！请登录", Toast.LENGTH_LONG);
					// getPhone and getPassword are read from the task; the caller receives them in
					// the "uid" and "pwd" extras.
					returnResult(getPhone(),getPassword());
				}
			}
            @Override
            protected void onFinally() throws RuntimeException {
                PhoneRegisterActivity.this.closeProgressDialog();
            }
		}.execute();
	}
	
	
	private void returnResult(String uid,String pwd){
		Intent i=new Intent();
		i.putExtra("uid", uid);
		i.putExtra("pwd", pwd);
		setResult(RESULT_OK, i);
		finish();
	}

	@Override
	protected int getContentView() {
		return R.layout.act_phone_reg;
	}
}
