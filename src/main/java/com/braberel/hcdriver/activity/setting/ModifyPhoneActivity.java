/*
 * Changes the driver's phone number in two round trips. The get-code button validates the new
 * number and clears and focuses the SMS field. It then opens an image-code picker with request
 * 3001 when app.loginSettings.smsCaptchaEnabled is set, or sends the SMS request tagged 62
 * directly; onActivityResult sends it after picking up the picker's image code and captchaToken.
 * Submit sends the password, new phone and SMS code tagged 122. onResponse routes 62 and 122 to
 * separate parsers, and ModifyPhoneHandler turns message 0 into an SMS-sent toast and 1 into
 * saving the number and finishing.
 */
package com.braberel.hcdriver.activity.setting;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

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
 * 更改手机界面
 * 
 */
public class ModifyPhoneActivity extends SuperActivity {

	private TextView oldPhoneView;
	private EditText loginPasswordEdit;
	private EditText newPhoneEdit;
	private EditText smsCodeEdit;

	private Button getCodeButton;
	private Button submitButton;

	private ApiResponse smsResult;
	private ApiResponse modifyResult;

	/**
	 * Holds the token from the last picker result; until one arrives, SMS requests send the empty
	 * starting value.
	 */
	private String captchaToken = "";

	/**
	 * Shared between the code flow and submit; each rewrites it from the edit field, and
	 * onModifySuccess copies whatever it holds into driverInfo.phone.
	 */
	private String newPhone = "";

	private ModifyPhoneHandler phoneHandler = new ModifyPhoneHandler(
			this);

	/**
	 * 请求短信验证码
	 */
	private void requestSmsCode(String phone, String imgCode) {
		new HttpRequestThread((byte) 62,
				ApiConfig.apiUrl,
				ApiRequests.buildCaptchaSmsRequest(phone, imgCode,
						this.captchaToken),
				this);
	}

	/**
	 * The weak reference keeps a pending message from holding the activity; 0 and 1 are the only
	 * codes acted on, and both are dropped once the activity is gone.
	 */
	private static class ModifyPhoneHandler extends Handler {

		private WeakReference<ModifyPhoneActivity> activityRef;

		private ModifyPhoneHandler(ModifyPhoneActivity activity) {
			this.activityRef = new WeakReference<ModifyPhoneActivity>(
					activity);
		}

		@Override
		public void handleMessage(Message msg) {
			ModifyPhoneActivity activity = activityRef.get();
			switch (msg.what) {
				case 0 :
					if (activity != null) {
						activity.showSmsSent();
					}
					break;
				case 1 :
					if (activity != null) {
						activity.onModifySuccess();
					}
					break;
				default :
					break;
			}
			super.handleMessage(msg);
		}
	}

	/**
	 * 点击事件获取验证码
	 */
	private void onGetCodeClick() {
		this.newPhone = this.newPhoneEdit.getText().toString().trim();
		if (this.newPhone.length() == 0) {
			this.showToastResId(R.string.pleaseInputPhone);
		} else if (!PhoneUtils.isValidPhone(this.newPhone)) {
			this.showToastMessage("手机号码非法");
		} else {
			// Clearing first means text from an earlier code is not left in the field for the new
			// number.
			this.smsCodeEdit.setText("");
			this.smsCodeEdit.requestFocus();

			if (this.app.loginSettings.smsCaptchaEnabled) {
				this.openImageCodePicker(3001);
			} else {
				// Without captcha the image code is empty and the current captchaToken is sent as
				// is.
				this.requestSmsCode(this.newPhone, "");
			}
		}
	}

	private void showSmsSent() {
		this.showToastResId(R.string.getSMSCheckcodeSuccess);
	}

	/**
	 * 初始化控件
	 */
	private void initViews() {
		this.oldPhoneView = (TextView) this
				.findViewById(R.id.textViewOldPhone);
		this.loginPasswordEdit = (EditText) this
				.findViewById(R.id.editTextLoginPassword);
		this.newPhoneEdit = (EditText) this
				.findViewById(R.id.editTextNewPhone);
		this.smsCodeEdit = (EditText) this
				.findViewById(R.id.editTextSMSCheckcode);

		this.getCodeButton = (Button) this
				.findViewById(R.id.buttonGetCheckcode);
		this.getCodeButton.setOnClickListener(this);

		this.submitButton = (Button) this.findViewById(R.id.buttonSubmit);
		this.submitButton.setOnClickListener(this);

		// Shows the current number from driverInfo; it is not refreshed while the screen stays
		// open.
		this.oldPhoneView.setText(this.app.driverInfo.phone);
	}

	/**
	 * 初始化标题
	 */
	private void initTitle() {
		this.setupBackButton();
		this.setTitle("修改手机号码");
	}

	private void onModifySuccess() {
		this.showToastMessage("修改成功");
		// Updates the in-memory record only after the server accepts, using the number read at the
		// last submit.
		this.app.driverInfo.phone = this.newPhone;
		this.finish();
	}

	/**
	 * 提交修改
	 */
	private void submit() {
		String password = this.loginPasswordEdit.getText().toString().trim();
		this.newPhone = this.newPhoneEdit.getText().toString().trim();
		String smsCode = this.smsCodeEdit.getText().toString().trim();

		if (password.length() == 0) {
			this.showToastMessage("请输入登录密码");
		} else if (this.newPhone.length() == 0) {
			this.showToastMessage("请输入新的手机号");
		} else if (smsCode.length() == 0) {
			this.showToastMessage("请输入短信验证码");
		} else {
			new HttpRequestThread((byte) 122, ApiConfig.apiUrl,
					ApiRequests.buildChangePhoneRequest(this.app.driverInfo,
							password, this.newPhone, smsCode),
					this);
		}
	}

	@Override
	public void onResponse(byte responseCode, String responseData) {
		super.onResponse(responseCode, responseData);
		// super.onResponse sees every code first; 62 and 122 are this screen's two requests.
		switch (responseCode) {
			case 62 :
				this.onSmsCodeReply(responseData);
				break;
			case 122 :
				this.onModifyReply(responseData);
				break;
			default :
				break;
		}
	}

	/**
	 * 响应返回结果
	 */
	private void onModifyReply(String responseData) {
		try {
			// Parsed with parseUserId rather than parseBaseResult; only its success flag and
			// message are used here.
			modifyResult = ResponseParser
					.parseUserId(responseData);
			if (modifyResult.success) {
				phoneHandler.sendEmptyMessage(1);
			} else {
				pendingMessage = modifyResult.message;
				handler.sendEmptyMessage(100);
			}
		} catch (Exception e) {
			handler.sendEmptyMessage(101);
		}
	}

	/**
	 * 响应返回结果
	 */
	private void onSmsCodeReply(String responseData) {
		try {
			// A failed SMS reply leaves the entered number and the cleared code field as they are.
			smsResult = ResponseParser
					.parseBaseResult(responseData);
			if (smsResult.success) {
				phoneHandler.sendEmptyMessage(0);
			} else {
				pendingMessage = smsResult.message;
				handler.sendEmptyMessage(100);
			}
		} catch (Exception e) {
			handler.sendEmptyMessage(101);
		}
	}

	protected void initScreen() {
		this.initTitle();
		this.initViews();

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		if (resultCode == RESULT_OK) {
			// 短信发送
			if (requestCode == 3001) {
				// newPhone is the value captured when the get-code button was tapped, not re-read
				// here. captchaToken must be stored before requestSmsCode reads it.
				String code = data.getStringExtra("imageCode");
				this.captchaToken = data.getStringExtra("captchaToken");
				this.requestSmsCode(this.newPhone, code);
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v == this.getCodeButton) {
			this.onGetCodeClick();
		} else if (v == this.submitButton) {
			this.submit();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_modify_phone);

		this.initScreen();
	}
}
