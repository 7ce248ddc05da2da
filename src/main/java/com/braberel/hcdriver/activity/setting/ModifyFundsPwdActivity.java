/*
 * Changes the funds password. submit reads and trims the old, new and confirm fields and checks
 * them in order: each must be non-empty, new must equal confirm, and new must pass
 * PhoneUtils.isValidPassword. It stops at the first failure with a toast; otherwise it sends a
 * change request tagged 121, built from app.driverInfo and both passwords. onResponse handles only
 * code 121 replies: success posts message 0 to ModifyFundsPwdHandler, which toasts and finishes,
 * and failure hands the server message to the inherited handler.
 */
package com.braberel.hcdriver.activity.setting;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import app.net.http.HttpRequestThread;
import app.util.PhoneUtils;

import com.braberel.hcdriver.R;
import com.braberel.hcdriver.activity.SuperActivity;
import com.braberel.hcdriver.api.ApiConfig;
import com.braberel.hcdriver.api.ApiRequests;
import com.braberel.hcdriver.api.ResponseParser;
import response.ApiResponse;

import java.lang.ref.WeakReference;

/**
 * 修改资金密码界面
 * 
 */
public class ModifyFundsPwdActivity extends SuperActivity {

	private EditText oldPasswordEdit;
	private EditText newPasswordEdit;
	private EditText confirmPasswordEdit;

	private Button submitButton;

	private String newPassword = "";

	private ModifyFundsPwdHandler fundsPwdHandler = new ModifyFundsPwdHandler(this);

	/**
	 * 更改密码
	 */
	private void submitChange(String oldPwd, String newPwd) {
		new HttpRequestThread((byte) 121,
				ApiConfig.apiUrl, ApiRequests.buildChangeMoneyPwdRequest(
						this.app.driverInfo, oldPwd, newPwd),
				this);
	}

	/**
	 * Static holder of a weak reference so queued messages do not pin the activity; message 0 is
	 * ignored once the activity is gone, and other codes do nothing.
	 */
	private static class ModifyFundsPwdHandler extends Handler {

		private WeakReference<ModifyFundsPwdActivity> activityRef;

		private ModifyFundsPwdHandler(ModifyFundsPwdActivity activity) {
			this.activityRef = new WeakReference<ModifyFundsPwdActivity>(
					activity);
		}

		@Override
		public void handleMessage(Message msg) {
			ModifyFundsPwdActivity activity = activityRef.get();
			switch (msg.what) {
			case 0:
				if (activity != null) {
					activity.onChangeSuccess();
				}
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	}

	/**
	 * 初始化控件
	 */
	private void initViews() {
		oldPasswordEdit = (EditText) this
				.findViewById(R.id.editTextOldPassword);
		newPasswordEdit = (EditText) this
				.findViewById(R.id.editTextNewPassword);
		confirmPasswordEdit = (EditText) this
				.findViewById(R.id.editTextConfirmPassword);

		submitButton = (Button) this.findViewById(R.id.buttonSubmit);
		submitButton.setOnClickListener(this);

	}

	/**
	 * 初始化标题
	 */
	private void initTitle() {
		this.setupBackButton();
		this.setTitle("修改资金密码");
	}

	private void onChangeSuccess() {
		this.showToastMessage("修改成功");
		this.finish();
	}

	/**
	 * 提交修改请求
	 */
	private void submit() {
		String oldPwd = oldPasswordEdit.getText().toString().trim();
		// Assigned before validation, so the field reflects the last attempt, valid or not.
		newPassword = newPasswordEdit.getText().toString().trim();
		String confirmPwd = confirmPasswordEdit.getText().toString().trim();

		if (oldPwd.length() == 0) {
			this.showToastResId(R.string.hintOldFundsPassword);
			return;
		}

		if (newPassword.length() == 0) {
			this.showToastMessage("请输入新的密码");
			return;
		}

		if (confirmPwd.length() == 0) {
			this.showToastResId(R.string.hintConfirmPassword);
			return;
		}

		// 判断新的密码与确定密码是否相同
		if (!newPassword.equals(confirmPwd)) {
			this.showToastMessage("新的密码和确认密码不相同");
			return;
		}

		// 验证新密码格式
		if (!PhoneUtils.isValidPassword(newPassword)) {
			this.showToastResId(R.string.passwordNotMatch);
			return;
		}

		// Only reached after all five checks pass, so no request goes out for blank or mismatched
		// input.
		this.submitChange(oldPwd, newPassword);
	}

	@Override
	public void onResponse(byte responseCode, String responseData) {
		super.onResponse(responseCode, responseData);
		// super.onResponse has already seen every code; this class only reacts to its own 121.
		if (responseCode != 121) {
			return;
		}

		try {
			ApiResponse baseResult = ResponseParser
					.parseBaseResult(responseData);
			if (baseResult.success) {
				fundsPwdHandler.sendEmptyMessage(0);
			} else {
				pendingMessage = baseResult.message;
				handler.sendEmptyMessage(100);
				// GB2006 adds message 200 after 100, so both reach the inherited handler in that
				// order.
				if ("GB2006".equals(baseResult.code)) {
					handler.sendEmptyMessage(200);
				}
			}
		} catch (Exception e) {
			// A reply that fails to parse posts 101 instead of any toast or finish here.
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
		if (v == submitButton) {
			this.submit();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_modify_funds_pwd);

		this.initScreen();
	}
}
