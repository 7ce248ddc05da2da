/*
 * Shows the settings menu and dispatches each row. initViews fills the list from settingArray, and
 * onItemClick maps fixed positions to screens, a version check, the help page or logout. The
 * version check sends a request tagged 123; onResponse parses the reply into updateResult and
 * posts message 0. SettingListHandler then calls promptUpdate, which either asks to update or
 * toasts that the app is current. A confirmed dialog returns through onActivityResult.
 */
package com.braberel.hcdriver.activity.setting;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import app.net.http.HttpRequestThread;
import app.storage.PrefUtils;

import com.braberel.hcdriver.R;
import com.braberel.hcdriver.activity.SuperActivity;
import com.braberel.hcdriver.activity.user.LoginActivity;
import com.braberel.hcdriver.adapter.SettingAdapter;
import com.braberel.hcdriver.api.ApiConfig;
import com.braberel.hcdriver.api.ApiRequests;
import com.braberel.hcdriver.api.ResponseParser;
import response.SettingsWrapper;

import java.lang.ref.WeakReference;

/**
 * 设置列表界面
 * 
 */
public class SettingListActivity extends SuperActivity
		implements
			AdapterView.OnItemClickListener {

	private ListView settingsListView;

	/**
	 * Written only in onResponse for code 123 and read later by promptUpdate and onActivityResult,
	 * so both rely on a version reply having arrived.
	 */
	private SettingsWrapper updateResult;

	private SettingListHandler settingHandler = new SettingListHandler(
			this);

	/**
	 * The weak reference lets the screen be collected while a version reply is queued; message 0
	 * is then ignored.
	 */
	private static class SettingListHandler extends Handler {

		private WeakReference<SettingListActivity> activityRef;

		public SettingListHandler(SettingListActivity activity) {
			this.activityRef = new WeakReference<SettingListActivity>(
					activity);
		}

		@Override
		public void handleMessage(Message msg) {
			SettingListActivity activity = activityRef.get();
			switch (msg.what) {
				case 0 :
					if (activity != null) {
						activity.promptUpdate();
					}
					break;
				default :
					break;
			}
			super.handleMessage(msg);
		}
	}

	/**
	 * 提示更新
	 */
	private void promptUpdate() {
		// updateResult is assigned before message 0 is sent, so it is set here. Code "1" opens
		// the update dialog, and any other code means up to date.
		if (this.updateResult.code.equals("1")) {
			// Confirming comes back through onActivityResult with 3001, which opens the file
			// from this same updateResult.
			this.showConfirmDialog("发现新版本，是否更新？", 3001);
		} else {
			this.showToastMessage("当前是最新版本，无需升级");
		}
	}

	/**
	 * 初始化
	 */
	private void initViews() {
		this.settingsListView = (ListView) this
				.findViewById(R.id.listViewSetting);
		this.settingsListView.setOnItemClickListener(this);

		// Row order in settingArray must match the position cases in onItemClick, since rows are
		// matched by index only.
		SettingAdapter adapter = new SettingAdapter(this,
				this.resources.getStringArray(R.array.settingArray));
		this.settingsListView.setAdapter(adapter);
	}

	/**
	 * 初始化标题
	 */
	private void initTitle() {
		this.setupBackButton();
		this.setTitle("设置");
	}

	/**
	 * 请求退出
	 */
	private void requestLogout() {
		// The trailing false is passed to HttpRequestThread as is; no reply to code 114 is handled
		// in this class.
		new HttpRequestThread((byte) 114, ApiConfig.apiUrl,
				ApiRequests.buildLogoutRequest(
						this.app.driverInfo),
				this, false);
	}

	/**
	 * 检查版本
	 */
	private void checkVersion() {
		new HttpRequestThread((byte) 123, ApiConfig.apiUrl,
				ApiRequests.buildVersionRequest(), this);
	}

	@Override
	public void onResponse(byte responseCode, String responseData) {
		super.onResponse(responseCode, responseData);
		if (responseCode != 123) {
			return;
		}

		try {
			this.updateResult = ResponseParser
					.parseUpdateInfo(responseData);
			if (this.updateResult.success) {
				settingHandler.sendEmptyMessage(0);
			} else {
				pendingMessage = this.updateResult.message;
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
		// Cancelling the dialog, or any other request code, skips the file and goes straight to
		// the superclass.
		if (resultCode == RESULT_OK) {
			if (requestCode == 3001) {
				this.openFile(this.updateResult.updateInfo.file);
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_setting_list);

		this.initScreen();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (parent == this.settingsListView) {
			Class<?> c = null;
			// Positions 2 and 4 act in place and leave c null, so no activity opens; positions
			// above 7 do nothing.
			switch (position) {
				case 0 :
					c = ModifyPasswordActivity.class;
					break;
				case 1 :
					c = FeedbackActivity.class;
					break;
				case 2 :
					this.checkVersion();
					break;
				case 3 :
					c = AboutActivity.class;
					break;
				case 4 :
					this.openWebContent("帮助中心", "", "", "help.html");
					break;
				case 5 :
					// The request is built from driverInfo, so it must be created before the token
					// is blanked and the reference nulled.
					this.requestLogout();

					this.app.driverInfo.token = "";
					// The saved userInfo still holds the driver record, but with an empty token.
					PrefUtils.setPref(this, "userInfo",
							this.app.driverInfo.toJson());
					// After this, anything reading app.driverInfo gets null until it is set again.
					this.app.driverInfo = null;

					c = LoginActivity.class;
					break;
				case 6 :
					c = ModifyFundsPwdActivity.class;
					break;
				case 7 :
					c = ModifyPhoneActivity.class;
					break;
				default :
					break;
			}

			if (c != null) {
				this.openActivity(c);
			}
		}
	}
}
