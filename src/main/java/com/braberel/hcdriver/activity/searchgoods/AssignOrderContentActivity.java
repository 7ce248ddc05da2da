/*
 * Displays the order held in app.trade and lets the driver accept or reject it after a
 * confirmation. onCreate binds the views and fills them from app.trade in one pass, so app.trade
 * must be set before the screen opens. The navigation icons copy the origin or destination into
 * app.targetArea and then open NaviToPositionActivity. The distance row hands off to
 * startDistanceCalc and the dial row to CommonUtils.dial. Accept and reject go through
 * showConfirmDialog; onActivityResult turns the returned request code into a flag for request 22,
 * and success opens DeliverGoodsActivity.
 */
package com.braberel.hcdriver.activity.searchgoods;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.net.http.HttpRequestThread;
import app.util.CommonUtils;
import app.util.DateUtils;

import com.braberel.hcdriver.R;
import com.braberel.hcdriver.activity.SuperActivity;
import com.braberel.hcdriver.activity.common.NaviToPositionActivity;
import com.braberel.hcdriver.activity.delivergoods.DeliverGoodsActivity;
import com.braberel.hcdriver.api.ApiConfig;
import com.braberel.hcdriver.api.ApiRequests;
import com.braberel.hcdriver.api.ResponseParser;
import response.ApiResponse;
import model.Area;
import model.CategoryItem;
import model.OrderInfo;

import java.lang.ref.WeakReference;

/**
 * Shows app.trade as a dispatched order and sends the driver's accept or reject choice.
 */
public class AssignOrderContentActivity extends SuperActivity {
	private TextView firmNameView;
	private TextView pubDateView;
	private TextView beginNameView;
	private TextView beginAddressView;
	private TextView distanceView;
	private TextView endNameView;
	private TextView endAddressView;
	private LinearLayout naviIconLayout;
	private ImageView beginNaviView;
	private ImageView endNaviView;
	private TextView trafficPeriodView;
	private LinearLayout distanceCalcLayout;
	private TextView contractManView;
	private LinearLayout dialLayout;
	private TextView waitTranGoodsView;
	private TextView goodsPriceView;
	private TextView setAccModelView;
	private TextView allowLossView;
	private TextView commentView;
	private TextView tranPriceView;
	private TextView tranBondView;
	private Button cancelButton;
	private Button okButton;
	/**
	 * Holds the last parsed result of request 22 and is overwritten on each response.
	 */
	private ApiResponse response;
	/**
	 * Bound to the looper of the thread that builds the activity; onResponse posts message 0 to it
	 * so that onActionSuccess runs on that thread.
	 */
	private OrderActionHandler orderActionHandler = new OrderActionHandler(this);
	
	// Holds the activity weakly so a pending message does not keep it alive.
	private static class OrderActionHandler extends Handler {
		private WeakReference<AssignOrderContentActivity> activityRef;
		
		public OrderActionHandler(AssignOrderContentActivity activity) {
			activityRef = new WeakReference<AssignOrderContentActivity>(activity);
		}
		
		@Override
		public void handleMessage(Message msg) {
			final AssignOrderContentActivity act = activityRef.get();
			// Only message 0 is handled, and only while the activity can still be reached.
			if (msg.what == 0 && act != null) {
				act.onActionSuccess();
			}
			super.handleMessage(msg);
		}
	}
	
	private void sendOrderAction(int flag) {
		// Request id 22 must match the case in onResponse. The flag comes from onActivityResult: 1
		// for code 1001 and 0 for code 1002.
		new HttpRequestThread((byte) 22, ApiConfig.apiUrl, ApiRequests.buildTradeFlagRequest(app.driverInfo, app.trade, flag), this);
	}
	
	private void onActionSuccess() {
		showToastMessage("操作成功");
		// No finish() is called here; the only follow-up step is opening DeliverGoodsActivity.
		openActivity(DeliverGoodsActivity.class);
	}
	
	/**
	 * Needs app.trade with both places set, and the views already bound.
	 */
	private void fillDetails() {
		OrderInfo info = app.trade;
		firmNameView.setText(info.firmName);
		pubDateView.setText(DateUtils.format(info.addTime));
		CategoryItem begin = info.origin;
		CategoryItem end = info.destination;
		// The name line passes through stripProvince with app.areaList, while the address line
		// below starts with the full areaName.
		beginNameView.setText(begin.stripProvince(app.areaList));
		// The address is the area name followed directly by the street address.
		beginAddressView.setText(begin.areaName + begin.getStreetAddress());
		// The distance is shown as given between a prefix and a "km" suffix; for example, 12.5
		// becomes 约12.5km.
		distanceView.setText("约" + info.distance + "km");
		endNameView.setText(end.stripProvince(app.areaList));
		endAddressView.setText(end.areaName + end.getStreetAddress());
		
		// A point at exactly 0.0, 0.0 is treated as having no coordinates. If both points lack
		// coordinates, the whole icon row is hidden; otherwise each icon is shown or hidden on its
		// own. For example, an origin at 0,0 and a destination at 30.5,114.3 leave the row visible
		// with only the destination icon.
		if (begin.latitude == 0.0 && begin.longitude == 0.0 && end.latitude == 0.0 && end.longitude == 0.0) {
			naviIconLayout.setVisibility(View.GONE);
		} else {
			naviIconLayout.setVisibility(View.VISIBLE);
			if (begin.latitude == 0.0 && begin.longitude == 0.0) {
				beginNaviView.setVisibility(View.GONE);
			} else {
				beginNaviView.setVisibility(View.VISIBLE);
			}
			if (end.latitude == 0.0 && end.longitude == 0.0) {
				endNaviView.setVisibility(View.GONE);
			} else {
				endNaviView.setVisibility(View.VISIBLE);
			}
		}
		
		// The two dates are joined with a hyphen as stored, without the DateUtils.format used for
		// addTime above.
		trafficPeriodView.setText(info.startTrafficDate + "-" + info.endTrafficDate);
		// The contact shown is the destination's contactName, not the origin's.
		contractManView.setText(end.contactName);
		waitTranGoodsView.setText(info.goods.name);
		goodsPriceView.setText(info.goods.price + "元/吨");
		setAccModelView.setText(info.settlementMode);
		allowLossView.setText(info.allowLoss + "%");
		commentView.setText(info.note);
		tranPriceView.setText(info.tranPrice + "元");
		// The bond is always shown as 0元 and is never read from the order.
		tranBondView.setText("0元");
	}
	
	private void bindViews() {
		firmNameView = (TextView) findViewById(R.id.textViewFirmName);
		pubDateView = (TextView) findViewById(R.id.textViewPubDate);
		beginNameView = (TextView) findViewById(R.id.textViewBeginName);
		beginAddressView = (TextView) findViewById(R.id.textViewBeginAddress);
		distanceView = (TextView) findViewById(R.id.textViewDistance);
		endNameView = (TextView) findViewById(R.id.textViewEndName);
		endAddressView = (TextView) findViewById(R.id.textViewEndAddress);
		naviIconLayout = (LinearLayout) findViewById(R.id.layoutNaviIcon);
		beginNaviView = (ImageView) findViewById(R.id.imageViewBeginNavi);
		beginNaviView.setOnClickListener(this);
		endNaviView = (ImageView) findViewById(R.id.imageViewEndNavi);
		endNaviView.setOnClickListener(this);
		trafficPeriodView = (TextView) findViewById(R.id.textViewTrafficPeriod);
		distanceCalcLayout = (LinearLayout) findViewById(R.id.layoutDistanceCalc);
		distanceCalcLayout.setOnClickListener(this);
		contractManView = (TextView) findViewById(R.id.textViewContractMan);
		dialLayout = (LinearLayout) findViewById(R.id.layoutDial);
		dialLayout.setOnClickListener(this);
		waitTranGoodsView = (TextView) findViewById(R.id.textViewWaitTranGoods);
		goodsPriceView = (TextView) findViewById(R.id.textViewGoodsPrice);
		setAccModelView = (TextView) findViewById(R.id.textViewSetAccModel);
		allowLossView = (TextView) findViewById(R.id.textViewAllowLoss);
		commentView = (TextView) findViewById(R.id.textViewComment);
		tranPriceView = (TextView) findViewById(R.id.textViewTranPrice);
		tranBondView = (TextView) findViewById(R.id.textViewTranBond);
		
		cancelButton = (Button) findViewById(R.id.buttonCancel);
		cancelButton.setOnClickListener(this);
		okButton = (Button) findViewById(R.id.buttonOk);
		okButton.setOnClickListener(this);
		
		// Filling runs last, after every view has been found, because fillDetails writes to all of
		// them.
		fillDetails();
	}

	private void initTitleBar() {
		setupBackButton();
		setTitle("派单详情");
	}
	
	@Override
	public void onResponse(byte requestId, String response) {
		super.onResponse(requestId, response);
		switch (requestId) {
		case 22:
			try {
				// Success posts 0 to orderActionHandler. A failure sets pendingMessage, then posts
				// message 100, plus 200 for code GB2006. Any exception posts 101.
				this.response = ResponseParser.parseBaseResult(response);
				if (this.response.success)  {
					orderActionHandler.sendEmptyMessage(0);
				} else {
					pendingMessage = this.response.message;
					handler.sendEmptyMessage(100);
					if ("GB2006".equals(this.response.code)) {
						handler.sendEmptyMessage(200);
					}
				}
			} catch (Exception ex) {
				handler.sendEmptyMessage(101);
			}
			break;
		}
	}

	protected void initScreen() {
		initTitleBar();
		bindViews();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			// Code 1001 comes from the cancel button and sends flag 1; code 1002 comes from the OK
			// button and sends flag 0. Any other code, or a result other than RESULT_OK, sends
			// nothing.
			case 1001:
				sendOrderAction(1);
				break;
			case 1002:
				sendOrderAction(0);
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		// Each navigation tap returns at once if app.trade is null. Otherwise it builds a new Area
		// from that end's id, name and coordinates, and stores it in app.targetArea before opening
		// NaviToPositionActivity.
		if (v == beginNaviView) {
			if (app.trade == null)
				return;
			Area areaNode = new Area();
			CategoryItem begin = app.trade.origin;
			areaNode.areaId = begin.areaId;
			areaNode.displayName = begin.areaName;
			areaNode.longitude = begin.longitude;
			areaNode.latitude = begin.latitude;
			app.targetArea = areaNode;
			openActivity(NaviToPositionActivity.class);
			return;
		}
		if (v == endNaviView) {
			if (app.trade == null)
				return;
			Area areaNode = new Area();
			CategoryItem end = app.trade.destination;
			areaNode.areaId = end.areaId;
			areaNode.displayName = end.areaName;
			areaNode.longitude = end.longitude;
			areaNode.latitude = end.latitude;
			app.targetArea = areaNode;
			openActivity(NaviToPositionActivity.class);
			return;
		}
		if (v == distanceCalcLayout) {
			// Both places are resolved to Area nodes through findAreaNode over app.areaList before
			// the distance calculation starts.
			Area origin = app.trade.origin.findAreaNode(app.areaList);
			Area destination = app.trade.destination.findAreaNode(app.areaList);
			startDistanceCalc(origin, destination);
			return;
		}
		if (v == dialLayout) {
			String dialNumber;
			// The number is taken from app.waitTranOrder, not app.trade. With no such order or an
			// empty contactTel, an empty string is passed to dial. Any exception from dialling
			// shows a failure toast instead of propagating.
			if (app.waitTranOrder == null || app.waitTranOrder.contactTel.length() <= 0)
				dialNumber = "";
			else
				dialNumber = app.waitTranOrder.contactTel;
			try {
				CommonUtils.dial(this, dialNumber);
			} catch (Exception ex) {
				showToastMessage("拨打电话失败");
			}
			return;
		}
		// The value -1 marks a view that is neither button, so such a tap does nothing.
		int requestCode = -1;
		String msg = "";
		if (v == cancelButton) {
			requestCode = 1001;
			msg = "确定要拒绝该运单吗？";
		} else if (v == okButton) {
			requestCode = 1002;
			msg = "确定要承接该运单吗？";
		}
		if (requestCode > -1) {
			// These are the same request codes that onActivityResult maps to the accept and reject
			// flags.
			showConfirmDialog(msg, requestCode);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_assign_order_content);
		initScreen();
	}

}
