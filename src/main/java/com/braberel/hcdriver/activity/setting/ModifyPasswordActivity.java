/*
 * Changes the login password and keeps the in-memory driver record in step. submit trims the three
 * fields and stops with a toast at the first empty one or when new and confirm differ. Otherwise
 * it sends a change request tagged 120. A successful code 120 reply posts message 0 to
 * ModifyPasswordHandler, which toasts, copies the new password into app.driverInfo.password and
 * finishes. Server errors and parse failures go to the inherited handler as 100, 200 and 101.
 */
package com.braberel.hcdriver.activity.setting;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import app.net.http.HttpRequestThread;

import com.braberel.hcdriver.R;
import com.braberel.hcdriver.activity.SuperActivity;
import com.braberel.hcdriver.api.ApiConfig;
import com.braberel.hcdriver.api.ApiRequests;
import com.braberel.hcdriver.api.ResponseParser;
import response.ApiResponse;

import java.lang.ref.WeakReference;

/**
 * 修改登录密码界面
 * 
 */
public class ModifyPasswordActivity extends SuperActivity {

	private EditText oldPasswordEdit;
	private EditText newPasswordEdit;
	private EditText confirmPasswordEdit;

	private Button submitButton;

	/**
	 * Carries the submitted new password from submit to onChangeSuccess, which runs later, once
	 * the reply arrives.
	 */
	private String newPassword = "";

	private ModifyPasswordHandler passwordHandler = new ModifyPasswordHandler(
			this);

	/**
	 * 提交修改密码
	 */
	private void submitChange(String oldPwd, String newPwd) {
		new HttpRequestThread((byte) 120,
				ApiConfig.apiUrl,
				ApiRequests.buildChangePasswordRequest(
						this.app.driverInfo, oldPwd, newPwd),
				this);
	}

	/**
	 * Static with a weak reference so a late reply cannot keep the closed screen alive; if the
	 * activity is gone, the password copy is skipped.
	 */
	private static class ModifyPasswordHandler extends Handler {
		private WeakReference<ModifyPasswordActivity> activityRef;

		private ModifyPasswordHandler(ModifyPasswordActivity activity) {
			this.activityRef = new WeakReference<ModifyPasswordActivity>(
					activity);
		}

		@Override
		public void handleMessage(Message msg) {
			ModifyPasswordActivity activity = activityRef.get();
			switch (msg.what) {
				case 0 :
					if (activity != null) {
						activity.onChangeSuccess();
					}
					break;
				default :
					break;
			}
			super.handleMessage(msg);
		}
	}

	/**
	 * 初始化控件
	 */
	private void initViews() {
		this.oldPasswordEdit = (EditText) this
				.findViewById(R.id.editTextOldPassword);
		this.newPasswordEdit = (EditText) this
				.findViewById(R.id.editTextNewPassword);
		this.confirmPasswordEdit = (EditText) this
				.findViewById(R.id.editTextConfirmPassword);

		this.submitButton = (Button) this.findViewById(R.id.buttonSubmit);
		this.submitButton.setOnClickListener(this);

	}

	/**
	 * 初始化标题
	 */
	private void initTitle() {
		this.setupBackButton();
		this.setTitle("修改密码");
	}

	private void onChangeSuccess() {
		this.showToastMessage("修改成功");
		// Written only after the server reports success, so a failed change leaves the stored
		// password untouched.
		this.app.driverInfo.password = newPassword;
		this.finish();
	}

	/**
	 * 提交修改
	 */
	private void submit() {
		String oldPwd = this.oldPasswordEdit.getText().toString().trim();
		// Set before validation runs, so the field always holds the most recent attempt.
		this.newPassword = this.newPasswordEdit.getText().toString().trim();
		String confirmPwd = this.confirmPasswordEdit.getText().toString()
				.trim();

		if (oldPwd.length() == 0) {
			this.showToastResId(R.string.hintOldPassword);
			return;
		}

		if (this.newPassword.length() == 0) {
			this.showToastMessage("请输入新的密码");
			return;
		}

		if (confirmPwd.length() == 0) {
			this.showToastResId(R.string.hintConfirmPassword);
			return;
		}

		// 判断新密码与确定密码是否相同
		if (!this.newPassword.equals(confirmPwd)) {
			this.showToastMessage("新的密码和确认密码不相同");
			return;
		}

		this.submitChange(oldPwd, this.newPassword);
	}

	@Override
	public void onResponse(byte responseCode, String responseData) {
		super.onResponse(responseCode, responseData);
		// Only the 120 reply is handled; the superclass has already been given every code.
		if (responseCode != 120) {
			return;
		}

		try {
			ApiResponse baseResult = ResponseParser
					.parseBaseResult(responseData);
			if (baseResult.success) {
				passwordHandler.sendEmptyMessage(0);
			} else {
				pendingMessage = baseResult.message;
				handler.sendEmptyMessage(100);
				if ("GB2006".equals(baseResult.code)) {
					handler.sendEmptyMessage(200);
				}
			}
		} catch (Exception e) {
			// Parse failures post 101 and leave the screen open.
			handler.sendEmptyMessage(101);
		}
	}

	protected void initScreen() {
		this.initTitle();
		this.initViews();
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v == this.submitButton) {
			this.submit();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_modify_password);

		this.initScreen();
	}
}
