/*
 * Shows the driver's current pending order and lets the driver act on it: navigate to either
 * endpoint, call the contacts, change driver, track the truck, or start loading or unloading.
 * onCreate clears app.trade and binds every view, and each onResume sends request 12. onResponse
 * parses the trade list and posts message 0 to refreshHandler, whose updateOrderView stores the
 * first trade in app.trade and fills the page. Every click handler then reads app.trade, and the
 * navigation icons also write app.targetArea before opening the navigation screen.
 */
package com.braberel.hcdriver.activity.delivergoods;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.net.http.HttpRequestThread;
import app.util.CommonUtils;

import com.braberel.hcdriver.R;
import com.braberel.hcdriver.activity.MainActivity;
import com.braberel.hcdriver.activity.SuperActivity;
import com.braberel.hcdriver.activity.common.NaviToPositionActivity;
import com.braberel.hcdriver.activity.my.MyActivity;
import com.braberel.hcdriver.activity.my.driver.DriverListActivity;
import com.braberel.hcdriver.activity.navi.NaviActivity;
import com.braberel.hcdriver.api.ApiConfig;
import com.braberel.hcdriver.api.ApiRequests;
import com.braberel.hcdriver.api.ResponseParser;
import model.Area;
import model.OrderInfo;
import response.FilterListWrapper;

import java.lang.ref.WeakReference;

/**
 * 交付货物页面
 */
public class DeliverGoodsActivity extends SuperActivity {
	// 收货人与起点名称等的布局
	private RelativeLayout emptyLayout;
	/**
	 * Hidden in bindViews and shown only when a response carries at least one trade; emptyLayout
	 * takes its place otherwise.
	 */
	private RelativeLayout contentLayout;
	private TextView beginNameText;
	private TextView beginAddressText;
	private TextView distanceText;
	private TextView endNameText;
	private TextView endAddressText;

	// 导航等布局对象
	private LinearLayout naviIconLayout;
	private ImageView beginNaviImage;
	private ImageView endNaviImage;

	// 时间指令
	private TextView trafficPeriodText; // 时效
	private LinearLayout distanceCalcLayout; // 里程计算

	// 始发地，目的地信息
	private TextView beginContactText; // 始发地联系人
	private LinearLayout beginDialLayout;
	private TextView endContactText; // 目的地联系人
	private LinearLayout endDialLayout;

	// 司机信息,车头信息
	private TextView driverText; // 司机信息
	private Button changeDriverButton; // 更换司机
	private TextView carNoText; // 车头信息, 车牌号
	private Button monitorButton; // 实时跟踪按钮
	private TextView phoneText; // 联系方式, 电话

	private TextView waitTranGoodsText; // 待运品信息
	private TextView weightText; // 可运吨位信息
	private TextView tranPriceText; // 运单单价
	private TextView tranBondText; // 运单保证金
	private TextView allowLossText; // 允许耗损率

	private RelativeLayout loadTab; // 立即装车页签
	private RelativeLayout unloadTab; // 立即卸货页签

	/**
	 * Filled by selectBottomTab; onClick checks it for null before matching a clicked view against
	 * it.
	 */
	private LinearLayout[] bottomTabs;
	/**
	 * Overwritten by every request-12 response, whether or not it succeeded; updateOrderView reads
	 * it only after message 0, which is sent only on success.
	 */
	private FilterListWrapper response;
	private OrderRefreshHandler refreshHandler = new OrderRefreshHandler(this);

	/**
	 * Holds the activity through a weak reference so a queued message does not keep a finished
	 * activity alive; if the activity is already collected, message 0 is dropped.
	 */
	private static class OrderRefreshHandler extends Handler {
		private WeakReference<DeliverGoodsActivity> activityRef;

		private OrderRefreshHandler(DeliverGoodsActivity activity) {
			activityRef = new WeakReference<DeliverGoodsActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			DeliverGoodsActivity activity = activityRef.get();
			if (msg.what == 0 && activity != null) {
				activity.updateOrderView();
			}

			// Every message reaches the base handler, including ones that are not 0.
			super.handleMessage(msg);
		}
	}

	/**
	 * selIdx must be 0 to 3, or the array lookups throw. Only the selected tab's text colour and
	 * icon change; the other three keep their layout defaults. For example, initPage passes 1, so
	 * textViewBottom1 gets mainColor and imageViewBottom1 gets bottomicon1s.
	 */
	private void selectBottomTab(int selIdx) {
		int[] layoutIDs = new int[] { R.id.layoutBottom0, R.id.layoutBottom1,
				R.id.layoutBottom2, R.id.layoutBottom3 };
		bottomTabs = new LinearLayout[layoutIDs.length];

		for (int i = 0; i < bottomTabs.length; i++) {
			bottomTabs[i] = (LinearLayout) findViewById(layoutIDs[i]);
			bottomTabs[i].setOnClickListener(this);
		}

		int[] textViewIDs = new int[] { R.id.textViewBottom0,
				R.id.textViewBottom1, R.id.textViewBottom2,
				R.id.textViewBottom3 };

		((TextView) findViewById(textViewIDs[selIdx]))
				.setTextColor(resources.getColor(R.color.mainColor));

		// iconResIDs and imageViewIDs are parallel arrays: index i pairs an icon with the image
		// view of tab i.
		int[] iconResIDs = new int[] { R.mipmap.bottomicon0s,
				R.mipmap.bottomicon1s, R.mipmap.bottomicon2s,
				R.mipmap.bottomicon3s };
		int[] imageViewIDs = new int[] { R.id.imageViewBottom0,
				R.id.imageViewBottom1, R.id.imageViewBottom2,
				R.id.imageViewBottom3 };
		((ImageView) findViewById(imageViewIDs[selIdx]))
				.setImageResource(iconResIDs[selIdx]);
	}

	/**
	 * Runs only from message 0, after onResponse parsed a successful response, so response is
	 * non-null here.
	 */
	private void updateOrderView() {
		// Only the first entry is shown. It becomes app.trade, which every click handler
		// reads.
		if (response.trades.size() > 0) {
			emptyLayout.setVisibility(View.GONE);
			contentLayout.setVisibility(View.VISIBLE);
			OrderInfo oi = response.trades.get(0);
			app.trade = oi;

			fillOrderDetails();
		} else {
			emptyLayout.setVisibility(View.VISIBLE);
			contentLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * With no order, only the monitor button is hidden and the other texts keep what they had.
	 * bindViews calls this right after onCreate cleared app.trade, so the page starts with
	 * the monitor hidden.
	 */
	private void fillOrderDetails() {
		// Reads the shared app.trade rather than response, so the page shows whatever trade was
		// stored last.
		OrderInfo oi = app.trade;

		if (oi != null) {
			// 始发地, 目的地
			beginNameText.setText(oi.origin.stripProvince(app.areaList));
			beginAddressText.setText(oi.origin.areaName
					+ oi.origin.getStreetAddress());

			// A distance of 120 is shown as "约120km".
			distanceText.setText("约" + oi.distance + "km");

			endNameText.setText(oi.destination.stripProvince(app.areaList));
			endAddressText.setText(oi.destination.areaName
					+ oi.destination.getStreetAddress());

			// 时效
			trafficPeriodText.setText(oi.startTrafficDate + "至" + oi.endTrafficDate);

			// 导航: 如果任一方存在定位点，则显示导航按钮, 在右侧相关联按钮, 且相关位置显示导航按钮
			if (oi.origin.latitude == 0.0d
					&& oi.origin.longitude == 0.0d
					&& oi.destination.latitude == 0.0d
					&& oi.destination.longitude == 0.0d) {
				// Reached only when all four coordinates are exactly 0.0, which is taken as
				// neither endpoint having a location.
				naviIconLayout.setVisibility(View.GONE);
			} else {
				// Each icon is hidden on its own. For example, an origin at (0.0, 0.0) with a
				// destination at (30.5, 114.3) shows the layout with only the end icon. A point
				// with just one coordinate at zero still counts as located.
				naviIconLayout.setVisibility(View.VISIBLE);

				if (oi.origin.latitude == 0.0d
						&& oi.origin.longitude == 0.0d) {
					beginNaviImage.setVisibility(View.GONE);
				} else {
					beginNaviImage.setVisibility(View.VISIBLE);
				}
				if (oi.destination.latitude == 0.0d
						&& oi.destination.longitude == 0.0d) {
					endNaviImage.setVisibility(View.GONE);
				} else {
					endNaviImage.setVisibility(View.VISIBLE);
				}
			}

			// 始发地联系方式
			beginContactText.setText(oi.origin.contactName + " "
					+ oi.origin.contactPhone);
			// 目的地联系方式
			endContactText.setText(oi.destination.contactName + " "
					+ oi.destination.contactPhone);

			// 司机信息
			driverText.setText(oi.tmFirmName);
			// 车头信息
			carNoText.setText(oi.plateCode);
			// Shown whenever an order is present and hidden only in the null branch below.
			monitorButton.setVisibility(View.VISIBLE);
			// 电话信息
			phoneText.setText(oi.tmFirmTel);

			// 待运品信息
			waitTranGoodsText.setText(oi.goods.name);
			// 可运吨位 - 货物的计划吨位
			weightText.setText(oi.weight
					+ resources.getString(R.string.ton));
			// 运单单价
			tranPriceText.setText(oi.tranPrice
					+ resources.getString(R.string.yuanPerTon));
			// 运单保证金
			tranBondText.setText("0元");
			// 允许耗损率
			allowLossText.setText(oi.allowLoss + "%");
			// 装货和卸货选项卡选择对应的激活还是禁用
			if (oi.tradeStatus == 3) { // 已装车待卸货
				// Status 3 shows only the unload tab, and every other status shows the load tab.
				// onClick checks the status again, so pressing the load tab for a status other
				// than 2 gives a toast.
				loadTab.setVisibility(View.GONE);
				unloadTab.setVisibility(View.VISIBLE);
			} else {
				loadTab.setVisibility(View.VISIBLE);
				unloadTab.setVisibility(View.GONE);
			}
		} else {
			monitorButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Must run after setContentView. It registers this activity as click listener on each
	 * clickable view, then calls fillOrderDetails once.
	 */
	private void bindViews() {
		// 收货人与起点名称等
		emptyLayout = (RelativeLayout) findViewById(R.id.layoutEmpty);
		contentLayout = (RelativeLayout) findViewById(R.id.layoutContent);
		// Starts hidden so no empty fields show before the first response arrives.
		contentLayout.setVisibility(View.GONE);

		beginNameText = (TextView) findViewById(R.id.textViewBeginName);
		beginAddressText = (TextView) findViewById(R.id.textViewBeginAddress);
		distanceText = (TextView) findViewById(R.id.textViewDistance);
		endNameText = (TextView) findViewById(R.id.textViewEndName);
		endAddressText = (TextView) findViewById(R.id.textViewEndAddress);

		// 导航信息
		naviIconLayout = (LinearLayout) findViewById(R.id.layoutNaviIcon);
		beginNaviImage = (ImageView) findViewById(R.id.imageViewBeginNavi);
		beginNaviImage.setOnClickListener(this);
		endNaviImage = (ImageView) findViewById(R.id.imageViewEndNavi);
		endNaviImage.setOnClickListener(this);

		// 时间指令
		trafficPeriodText = (TextView) findViewById(R.id.textViewTrafficPeriod);
		distanceCalcLayout = (LinearLayout) findViewById(R.id.layoutDistanceCalc);
		distanceCalcLayout.setOnClickListener(this);

		// 联系方式
		beginContactText = (TextView) findViewById(R.id.textViewBeginContactMan);
		beginDialLayout = (LinearLayout) findViewById(R.id.layoutBeginDial);
		beginDialLayout.setOnClickListener(this);

		endContactText = (TextView) findViewById(R.id.textViewEndContactMan);
		endDialLayout = (LinearLayout) findViewById(R.id.layoutEndDial);
		endDialLayout.setOnClickListener(this);

		// 司机信息
		driverText = (TextView) findViewById(R.id.textViewDriver);
		changeDriverButton = (Button) findViewById(R.id.buttonChangeDriver);
		changeDriverButton.setOnClickListener(this);

		// 车头信息
		carNoText = (TextView) findViewById(R.id.textViewCarNo);
		monitorButton = (Button) findViewById(R.id.buttonMonitor);
		monitorButton.setOnClickListener(this);

		// 联系方式
		phoneText = (TextView) findViewById(R.id.textViewPhone);

		// 待运品加载信息
		waitTranGoodsText = (TextView) findViewById(R.id.textViewWaitTranGoods);
		weightText = (TextView) findViewById(R.id.textViewWeight);
		tranPriceText = (TextView) findViewById(R.id.textViewTranPrice);
		tranBondText = (TextView) findViewById(R.id.textViewTranBond);
		allowLossText = (TextView) findViewById(R.id.textViewAllowLoss);

		// 立即装车页签
		loadTab = (RelativeLayout) findViewById(R.id.layoutBottomTab0);
		loadTab.setOnClickListener(this);
		// 立即卸货页签
		unloadTab = (RelativeLayout) findViewById(R.id.layoutBottomTab1);
		unloadTab.setOnClickListener(this);

		// At this point app.trade is null (onCreate cleared it), so this call only hides the
		// monitor button.
		fillOrderDetails();
	}

	private void setupTitle() {
		this.setTitle(resources.getString(R.string.bottomTab1));
	}

	/**
	 * Built from app.driverInfo, which must already be set. The result comes back through
	 * onResponse under function id 12.
	 */
	private void requestOrder() {
		// 12 为该请求的功能编号, 在 onResponse 中据此区分响应
		new HttpRequestThread((byte) 12,
				ApiConfig.apiUrl,
				ApiRequests.buildPendingStatusRequest(app.driverInfo), this);
	}

	@Override
	public void onResponse(byte funcId, String responseString) {
		// The base class sees every response first; only id 12 is handled here.
		super.onResponse(funcId, responseString);

		if (funcId == 12) {
			try {
				response = ResponseParser.parseTradeList(responseString);

				// Views are not touched here; the refresh goes through refreshHandler, which calls
				// updateOrderView.
				if (response.success) {
					refreshHandler.sendEmptyMessage(0);
				} else {
					// The failure text is stored in pendingMessage before message 100 is sent;
					// when the code equals "GB2006", message 200 follows 100.
					pendingMessage = response.message;
					handler.sendEmptyMessage(100);

					if ("GB2006".equals(response.code)) {
						handler.sendEmptyMessage(200);
					}
				}
			} catch (Exception e) {
				// Any exception while parsing or dispatching, such as a malformed body, ends in
				// message 101 instead of propagating.
				handler.sendEmptyMessage(101);
			}
		}
	}

	/**
	 * The order matters: bindViews must set the fields before selectBottomTab, and both need the
	 * layout set in onCreate.
	 */
	protected void initPage() {
		setupTitle();
		bindViews();
		selectBottomTab(1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful result from the change-driver screen (request 1010) updates the page,
		// and data must be non-null then. Only the label changes, not app.trade, so the next
		// fillOrderDetails restores tmFirmName.
		if (resultCode == RESULT_OK) {
			// 1010: 更换司机的请求码
			if (requestCode == 1010) {
				String name = data.getStringExtra("name");
				driverText.setText(name);
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// Back always leads home instead of the default finish.
		goHome();
	}

	@Override
	public void onClick(View sender) {
		super.onClick(sender);

		// Set by the branches that open a screen and opened at the end; branches that return early
		// open nothing.
		Class<?> activityClass = null;

		if (sender == distanceCalcLayout) {
			// Without a trade, the click does nothing. Both endpoints are resolved against
			// app.areaList before the distance calculation starts.
			if (app.trade != null) {
				Area beginArea = app.trade.origin
						.findAreaNode(app.areaList);
				Area endArea = app.trade.destination
						.findAreaNode(app.areaList);
				startDistanceCalc(beginArea, endArea);
			}
		} else if (sender == beginNaviImage) {
			if (app.trade == null) {
				return;
			}

			// Only areaId, areaName and coordinates are copied into a new Area, so app.targetArea does
			// not share the order's point object.
			Area targetArea = new Area();
			targetArea.areaId = app.trade.origin.areaId;
			targetArea.displayName = app.trade.origin.areaName;
			targetArea.longitude = app.trade.origin.longitude;
			targetArea.latitude = app.trade.origin.latitude;
			app.targetArea = targetArea;

			activityClass = NaviToPositionActivity.class;
		} else if (sender == endNaviImage) {
			if (app.trade == null) {
				return;
			}

			// Same copy as the begin icon, taken from the destination.
			Area targetArea = new Area();
			targetArea.areaId = app.trade.destination.areaId;
			targetArea.displayName = app.trade.destination.areaName;
			targetArea.longitude = app.trade.destination.longitude;
			targetArea.latitude = app.trade.destination.latitude;
			app.targetArea = targetArea;

			activityClass = NaviToPositionActivity.class;
		} else if (sender == beginDialLayout) {
			// The catch also covers app.trade being null, which turns into the same toast.
			try {
				CommonUtils.dial(this,
						app.trade.origin.contactPhone);
			} catch (Exception e) {
				showToastMessage("拨打电话失败");
			}
		} else if (sender == endDialLayout) {
			try {
				CommonUtils.dial(this,
						app.trade.destination.contactPhone);
			} catch (Exception e) {
				showToastMessage("拨打电话失败");
			}
		} else if (sender == changeDriverButton) {
			// The "type" extra is 1, and request code 1010 is the one onActivityResult checks.
			if (app.trade != null) {
				Intent i = new Intent(this, DriverListActivity.class);
				i.putExtra("type", 1);
				startActivityForResult(i, 1010);
			}
		} else if (sender == monitorButton) {
			// No trade check here; the button is visible only while fillOrderDetails has an order.
			activityClass = OrderTrajectoryActivity.class;
		} else if (sender == loadTab) {
			if (app.trade != null && app.trade.tradeStatus == 2) { // 待装货
				// Only the driver whose login account is the order's truck owner's phone may load.
				// app.driverInfo must be non-null here.
				if (app.driverInfo.account
						.equals(app.trade.tmFirmTel)) {
					activityClass = LoadTruckActivity.class;
				} else {
					showToastMessage("只有当前主驾可以操作运单");
					return;
				}
			} else {
				// Covers both a missing trade and any status other than 2.
				showToastMessage("当前状态无法装车");
				return;
			}
		} else if (sender == unloadTab) {
			// Same owner check as loading, but status 3 is required.
			if (app.trade != null && app.trade.tradeStatus == 3) { // 待卸货
				if (app.driverInfo.account
						.equals(app.trade.tmFirmTel)) {
					activityClass = UnloadTruckActivity.class;
				} else {
					showToastMessage("只有当前主驾可以操作运单");
					return;
				}
			} else {
				showToastMessage("当前状态无法卸车");
				return;
			}
		} else {
			// Any other view is treated as a bottom tab. A view that is not one of them falls
			// through the loop and returns without action.
			if (bottomTabs == null || bottomTabs.length == 0) {
				return;
			}

			for (int i = 0; i < bottomTabs.length; i++) {
				if (sender == bottomTabs[i]) {
					if (i == 0) {
						activityClass = MainActivity.class;
					} else if (i == 1) { // 交付货物
						// 当前页面, 不用跳转
						return;
					} else if (i == 2) {
						activityClass = NaviActivity.class;
					} else if (i == 3) {
						activityClass = MyActivity.class;
					} else {
						return;
					}

					// Tab switches open without a transition animation, unlike the screens opened
					// at the end of this method.
					openActivity(activityClass);
					overridePendingTransition(0, 0);
					return;
				}
			}
			return;
		}

		if (activityClass != null) {
			openActivity(activityClass);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_deliver_goods);

		// Cleared before initPage so a trade left by another screen is neither shown nor used by
		// the click handlers until this page's own request returns.
		app.trade = null;
		initPage();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Runs on every return to the foreground, so the order is fetched again after loading,
		// unloading or changing driver.
		requestOrder();
	}
}
