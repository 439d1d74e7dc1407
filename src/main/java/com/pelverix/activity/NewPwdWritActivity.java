/*
 * Lets the user type a new password twice and submits it through UserBindTask, either setting a
 * first password (Register) or resetting one (Set). The operation type arrives as an intent extra
 * and is parsed in onActionBarCreate, which also picks the title. Two text watchers keep the
 * complete button enabled only while both fields hold text. On click, the trimmed values are
 * checked and sent, and a successful result returns RESULT_OK and closes the screen.
 */
package com.pelverix.activity;

import commonutil.StringUtil;
import com.pelverix.util.ToastUtil;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.core.sdk.core.ActionBarConfig;
import com.core.sdk.core.BaseApplication;
import com.pelverix.R;
import com.pelverix.base.SupperActivity;
import com.pelverix.task.UserBindTask;
import com.pelverix.task.UserBindTask.BindType;

import roboguice.inject.InjectView;

/**
 * 新录入密码界面
 */
public class NewPwdWritActivity extends SupperActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

	/**
	 * Views are bound by RoboGuice injection, so they are only usable after super.onCreate has set
	 * the content view.
	 */
	@InjectView(R.id.edi_act_newpwd_writ_input)
	EditText passwordInput;
	@InjectView(R.id.edi_act_newpwd_writ_inputrepeat)
	EditText passwordRepeatInput;
	@InjectView(R.id.bt_act_newpwd_writ_complete)
	TextView completeButton;
	@InjectView(R.id.edi_act_newpwd_show_pwd)
	CheckBox showPasswordCheckBox;

	// 操作类型
	private BindType operateType;

	/**
	 * The enum is stored by name(), and onActionBarCreate turns it back with BindType.valueOf, so
	 * both must use the same "operate_type" key.
	 */
	public static Intent createIntent(Context context, BindType operateType, String phoneNum) {
		Intent intent = new Intent(context, NewPwdWritActivity.class);
		intent.putExtra("operate_type", operateType.name());
		intent.putExtra("phoneNum", phoneNum);
		return intent;
	}

	@Override
	protected int getContentView() {
		return R.layout.act_newpwd_writ;
	}

	@Override
	protected ActionBarConfig onActionBarCreate() {
		// This is the only place operateType is assigned, and onCreate reads it after
		// super.onCreate, so it relies on this method having run by then. A missing extra makes
		// valueOf throw.
		operateType = BindType.valueOf(getIntent().getStringExtra("operate_type"));
		if (operateType == BindType.Register) {
			return new ActionBarConfig("设置密码");
		} else if (operateType == BindType.Set) {
			return new ActionBarConfig("重设密码");
		} 
		// Any BindType other than Register or Set gets no action bar config.
		return null;
	}

	/**
	 * Recomputes the button state from both fields whenever the first field changes. For example,
	 * "abc" with an empty repeat field disables it, and "abc" with "x" enables it. Whether the
	 * values match is checked only on click.
	 */
	private TextWatcher passwordWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			if (StringUtil.isNotEmpty(passwordRepeatInput.getText().toString())) {
				if (StringUtil.isEmpty(passwordInput.getText().toString())) {
					completeButton.setEnabled(false);
				} else {
					completeButton.setEnabled(true);
				}
			} else {
				completeButton.setEnabled(false);
			}

		}
	};

	/**
	 * Same rule as passwordWatcher, triggered from the repeat field, so typing in either field
	 * re-evaluates both.
	 */
	private TextWatcher repeatPasswordWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			if (StringUtil.isNotEmpty(passwordInput.getText().toString())) {
				if (StringUtil.isEmpty(passwordRepeatInput.getText().toString())) {
					completeButton.setEnabled(false);
				} else {
					completeButton.setEnabled(true);
				}
			} else {
				completeButton.setEnabled(false);
			}
		}
	};


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initListeners();
		// Only Register changes the hint; Set keeps the layout's hint.
		if (operateType == BindType.Register) {
			passwordInput.setHint("输入密码");
		}
	}

	private void initListeners() {
		// The button starts disabled, so it stays unusable until a watcher sees text in both
		// fields.
		completeButton.setEnabled(false);
		completeButton.setOnClickListener(this);
		showPasswordCheckBox.setOnCheckedChangeListener(this);
		passwordInput.addTextChangedListener(passwordWatcher);
		passwordRepeatInput.addTextChangedListener(repeatPasswordWatcher);
	}

	@Override
	public void onClick(View v) {

		if (v == completeButton) {
			// Values are trimmed before they are checked, so a field holding only spaces passes
			// the watchers but is rejected here as empty, and "abc " equals "abc".
			String passWord = passwordInput.getText().toString().trim();
			String confirm = passwordRepeatInput.getText().toString().trim();
			if (TextUtils.isEmpty(passWord)) {
				ToastUtil.show(this, "请输入密码");
				return;
			}
			if (TextUtils.isEmpty(confirm)) {
				ToastUtil.show(this, "请输入确认密码");
				return;
			}
			if (!passWord.equals(confirm)) {
				ToastUtil.show(this, "两次输入密码不一致");
				return;
			}

			// The phone number is not entered here; it comes from the extra set in createIntent.
			submitNewPassword(passWord, getIntent().getStringExtra("phoneNum"));

		}

	}

	// 提交新密码
	private void submitNewPassword(final String password, String phoneNum) {
		UserBindTask task = new UserBindTask(this, password, operateType, phoneNum) {
			@Override
			protected void onSuccess(Object resultObj) throws Exception {
				// Casts the task result to Boolean and routes it to handleSuccess; a non-Boolean
				// result would throw ClassCastException.
				handleSuccess((Boolean) resultObj);
			}

			@Override
			protected void onException(Exception e) throws RuntimeException {
				super.onException(e);
				if (getBindType() == BindType.Register) {
					ToastUtil.show(getContext(), "设置密码失败!");
				} else {
					ToastUtil.show(getContext(), "重置密码失败!");
				}
				// Re-enables the complete button after a failure so the user can submit again.
				completeButton.setEnabled(true);
				NewPwdWritActivity.this.closeProgressDialog();
			}

			@Override
			protected void onPreExecute() throws Exception {
				super.onPreExecute();
				NewPwdWritActivity.this.showProgressDialog("正在处理...");
			}

			protected void handleSuccess(Boolean result) throws Exception {
				// Runs the base task's success handling before this screen's own handling.
				super.onSuccess(result);
				boolean isSuccess = result;
				// Only a true result goes on to close the dialog, show a toast and finish the
				// screen.
				if (!isSuccess) {
					return;
				}
				NewPwdWritActivity.this.closeProgressDialog();
				if (getBindType() == BindType.Register) {
					ToastUtil.show(getContext(), "设置密码成功!");
					// After a first password is set, a login event is sent using the task's phone
					// number and password and the activity's location.
					MainActivity.sendLoginWithLocationEvent(BaseApplication.getDefaultMessageSender(), NewPwdWritActivity.this.getLocation(), LoginActivityNew.createLogSource(), getTel(), getPassword());

				} else {
					ToastUtil.show(getContext(), "重置密码成功!");
				}
				// Callers started for result receive RESULT_OK for both Register and Set.
				NewPwdWritActivity.this.setResult(Activity.RESULT_OK);
				NewPwdWritActivity.this.finish();
			}
		};

		task.execute();
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Both fields switch together between visible and masked text, so they always share one
		// visibility state.
		if (isChecked) {
			// 显示密码
			passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
			passwordRepeatInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
		} else {
			// 隐藏密码
			passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			passwordRepeatInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
