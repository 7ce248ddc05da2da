/*
 * Shows the driver's wallet totals and a menu of wallet actions. The views are first filled from
 * the shared app.balance, then a balance request tagged 90 is sent; a successful reply is posted
 * to WalletHandler, which stores it in app.balance and redraws the views. Recharge, withdraw and
 * three menu rows open H5WebContentActivity at a walletUrl page whose TYPE picks the action, with
 * the encoded firmId from buildSignedSuffix appended; the funds-detail row opens
 * MyFundsDetailListActivity instead.
 */
package com.braberel.hcdriver.activity.my.wallet;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import app.net.http.HttpRequestThread;
import app.util.Base64;

import com.braberel.hcdriver.R;
import com.braberel.hcdriver.activity.SuperActivity;
import com.braberel.hcdriver.adapter.MyMenuAdapter;
import com.braberel.hcdriver.api.ApiConfig;
import com.braberel.hcdriver.api.ApiRequests;
import com.braberel.hcdriver.api.ResponseParser;
import model.PartnerInfo;
import response.LoginConfigWrapper;

import java.lang.ref.WeakReference;
import java.net.URLEncoder;

public class MyWalletActivity extends SuperActivity implements AdapterView.OnItemClickListener {
	private TextView titleView;
	private Button rechargeButton;
	private Button withdrawButton;
	private TextView frozenMoneyView;
	private TextView outableMoneyView;

	private ListView menuListView;

	private LoginConfigWrapper walletResponse;

	private WalletHandler walletHandler = new WalletHandler(this);

	/**
	 * 请求参数 firmId：数字 0-8 各加 1，数字 9 转换为 0，其余字符不变，
	 * 再经 base64 编码和 URL 编码后拼接到请求参数里面
	 */
	private String buildSignedSuffix() {
		// Example: driverId "A109" becomes "A210" (1 to 2, 0 to 1, 9 to 0, A kept); that string's
		// UTF-8 bytes are then Base64-encoded and the result URL-encoded.
		String s = app.driverInfo.driverId;
		String firmIdencode = "";
		for (int i = 0; i < s.length(); i++) {
			char schar = s.charAt(i);
			if (schar >= 0x30 && schar <= 0x38) {
				schar++;
				firmIdencode += schar;
			} else if (schar == 0x39) {
				firmIdencode += "0";
			} else {
				firmIdencode += schar;
			}
		}
		String firmId = "";
		try {
			// If encoding throws, firmId keeps its initial value and the page URL is built without
			// a firmId parameter.
			firmId = "&firmId=" + URLEncoder.encode(Base64.encode(firmIdencode.getBytes("utf-8")), "utf-8");
		} catch (Exception e) {

		}
		return firmId;
	}

	private void applyWalletInfo() {
		// Written to the shared app object, which refreshWalletViews then reads back.
		app.balance = walletResponse.balance;
		refreshWalletViews();
	}

	private void refreshWalletViews() {
		PartnerInfo partnerInfo = app.balance;
		// app.balance can be null before any successful reply; the text views then keep their
		// layout text.
		if (partnerInfo != null) {
			titleView.setText(partnerInfo.totalMoney);
			frozenMoneyView.setText(app.balance.frozenMoney);
			outableMoneyView.setText(app.balance.usableMoney);
		}
	}

	private void initWalletViews() {
		titleView = (TextView) findViewById(R.id.textViewMyWallet);
		rechargeButton = (Button) findViewById(R.id.buttonRecharge);
		rechargeButton.setOnClickListener(this);
		withdrawButton = (Button) findViewById(R.id.buttonWithdraw);
		withdrawButton.setOnClickListener(this);
		frozenMoneyView = (TextView) findViewById(R.id.textViewFrzMoney);
		outableMoneyView = (TextView) findViewById(R.id.textViewOutableMoney);
		// Shows the previously stored balance at once, before the request sent from onCreate
		// returns.
		refreshWalletViews();
	}

	private void initMenuList() {
		menuListView = (ListView) findViewById(R.id.listView);
		menuListView.setOnItemClickListener(this);
		int icons[] = { R.mipmap.mywalletlist0icon, R.mipmap.mywalletlist1icon, R.mipmap.mywalletlist2icon,
				R.mipmap.mywalletlist3icon };
		// Titles line up by index with icons and with the positions handled in onItemClick;
		// reordering one array means reordering the other and the switch cases too.
		String titles[] = { resources.getString(R.string.accountManage), resources.getString(R.string.fundsDetail),
				"修改手机号码", "解绑银行卡" };
		MyMenuAdapter menuAdapter = new MyMenuAdapter(this, icons, titles);
		menuListView.setAdapter(menuAdapter);
	}

	private void initTitleBar() {
		setupBackButton();
		setTitle(resources.getString(R.string.myWallet));
	}

	private void requestWalletInfo() {
		new HttpRequestThread((byte) 90, ApiConfig.apiUrl, ApiRequests.buildBalanceRequest(app.driverInfo), this, false);
	}

	@Override
	public void onResponse(byte msgWhat, String value) {
		super.onResponse(msgWhat, value);
		try {
			switch (msgWhat) {
			case 90:
				walletResponse = ResponseParser.parseBalance(value);
				// Only a successful reply reaches WalletHandler; a failure leaves app.balance and
				// the views unchanged, stores the reply's message and sends handler message 100,
				// plus 200 for code GB2006.
				if (walletResponse.success) {
					walletHandler.sendEmptyMessage(0);
				} else {
					pendingMessage = walletResponse.message;
					handler.sendEmptyMessage(100);
					if ("GB2006".equals(walletResponse.code)) {
						handler.sendEmptyMessage(200);
					}
				}
				break;
			}
		} catch (Exception e) {
			handler.sendEmptyMessage(101);
		}
	}

	protected void initScreen() {
		initTitleBar();
		initWalletViews();
		initMenuList();
	}

	@Override
	public void onClick(View view) {
		super.onClick(view);
		if (view == rechargeButton) {
			Intent intent = new Intent(this, H5WebContentActivity.class);
			// The suffix is rebuilt on each click from the current driverId.
			intent.putExtra("url", ApiConfig.walletUrl + "bzbtl-adapter/BUSDEAL/SKIPVIEW?TYPE=INMONEY"
					+ buildSignedSuffix());
			startActivity(intent);
		} else if (view == withdrawButton) {
			Intent intent = new Intent(this, H5WebContentActivity.class);
			intent.putExtra("url", ApiConfig.walletUrl + "bzbtl-adapter/BUSDEAL/SKIPVIEW?TYPE=OUTMONEY"
					+ buildSignedSuffix());
			startActivity(intent);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_wallet);
		initScreen();
		requestWalletInfo();
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		if (adapterView == menuListView) {
			// Positions match the order of titles and icons built in initMenuList.
			switch (position) {
			case 0:
				Intent intent = new Intent(this, H5WebContentActivity.class);
				intent.putExtra("url", ApiConfig.walletUrl + "bzbtl-adapter/BUSDEAL/SKIPVIEW?TYPE=SIGN"
						+ buildSignedSuffix()); // 账户管理
				startActivity(intent);

				break;

			case 1:
				// 流水
				openActivity(MyFundsDetailListActivity.class);
				break;
			case 2:
				Intent intent2 = new Intent(this, H5WebContentActivity.class);
				intent2.putExtra("url", ApiConfig.walletUrl + "bzbtl-adapter/BUSDEAL/SKIPVIEW?TYPE=UPDATETEL"
						+ buildSignedSuffix()); // 修改手机号
				startActivity(intent2);

				break;
			case 3:
				Intent intent3 = new Intent(this, H5WebContentActivity.class);
				intent3.putExtra("url", ApiConfig.walletUrl + "bzbtl-adapter/BUSDEAL/SKIPVIEW?TYPE=ACTIUNCARD"
						+ buildSignedSuffix()); // 解绑银行卡

				startActivity(intent3);
				break;
			}
		}
	}

	/**
	 * Runs applyWalletInfo for message 0, reaching the activity through a WeakReference so a
	 * queued message does not keep a closed screen alive; if it has been collected, the update is
	 * dropped.
	 */
	private static class WalletHandler extends Handler {

		private WeakReference<MyWalletActivity> activityRef;

		private WalletHandler(final MyWalletActivity aAct) {
			activityRef = new WeakReference<>(aAct);
		}

		@Override
		public void handleMessage(Message msg) {
			MyWalletActivity activity = activityRef.get();
			switch (msg.what) {
			case 0:
				if (activity != null) {
					activity.applyWalletInfo();
				}
				break;
			}
			super.handleMessage(msg);
		}
	}
}
