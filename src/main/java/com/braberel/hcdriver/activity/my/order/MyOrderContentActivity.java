/*
 * Shows one order's details from the shared app.trade and loads its status history from the
 * server. On create, the title bar and views are bound, and bindOrderInfo fills in the text, the
 * navigation icons and, for statuses 4 to 6, the freight breakdown; the same binding runs again in
 * every onResume. requestOrderDetail sends request 74 with this activity as callback. onResponse
 * parses the reply into the response field and posts message 0, whose handler swaps statusRecords
 * for the parsed list and refreshes the list adapter. Clicks open the modify screen, navigation to
 * either end of the route, or a photo for a tapped status record.
 */
package com.braberel.hcdriver.activity.my.order;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import app.net.http.HttpRequestThread;

import com.braberel.hcdriver.R;
import com.braberel.hcdriver.activity.SuperActivity;
import com.braberel.hcdriver.activity.common.NaviToPositionActivity;
import com.braberel.hcdriver.adapter.LifeCircleAdapter;
import com.braberel.hcdriver.api.ApiConfig;
import com.braberel.hcdriver.api.ApiRequests;
import com.braberel.hcdriver.api.ResponseParser;
import model.Area;
import model.OrderStatusRecord;
import response.StatusListWrapper;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.ArrayList;

public class MyOrderContentActivity extends SuperActivity {
    private ScrollView scrollView;
    private TextView firmNameText;//货主名称
    private TextView beginNameText;//装货地
    private TextView beginAddressText;//装货地
    private TextView distanceText;//距离
    private TextView endNameText;//卸货地
    private TextView endAddressText;//卸货地
    private LinearLayout naviIconLayout;//导航图标菜单
    private ImageView beginNaviImage;//装货导航
    private ImageView endNaviImage;//卸货导航
    private TextView goodsNameText;//品名
    private TextView tranPriceText;//运单价
    private TextView receiptOrderTimeText;//制单时间
    private TextView contractManText;//收货人
    private TextView contractPhoneText;//收货人电话
    private TextView goodsPriceText;//货价
    private TextView allowLossText;//允许损耗
    private TextView settleModeText;//结算模式
    private TextView freightText;//预计运费
    private LinearLayout backCauseLayout;//驳回原因布局
    private TextView backCauseText;//驳回原因
    private TextView commentText;//附言
    private LinearLayout loadDataLayout;//装卸货数据布局
    private TextView loadTonText;//装货吨数
    private TextView unloadTonText;//卸货吨数
    private TextView statusText;//当前状态
    private TextView freightFormulaText;//运费多少吨
    private TextView freightResultText;//运费：0.00元
    private TextView deficitFormulaText;//差亏损多少吨
    private TextView deficitResultText;//总差亏金额为0.00元
    private TextView actualFreightFormulaText;//实际运费多少吨
    private TextView actualFreightResultText;//实际运费为0.00元
    private ListView lifeCircleListView;//load life列表

    private LifeCircleAdapter lifeCircleAdapter;
    /**
     * Status history shown in the list and indexed by the numeric view tags in onClick; it starts
     * empty and is replaced wholesale by response.statuses, never appended to.
     */
    private ArrayList<OrderStatusRecord> statusRecords = new ArrayList<>();
    /**
     * Last parsed reply; onResponse sets it before posting message 0, so updateResponseData reads
     * a filled value on that path.
     */
    private StatusListWrapper response;
    private ActivityHandler detailHandler = new ActivityHandler(MyOrderContentActivity.this);

    /**
     * Holds the activity only weakly, so a message still queued after the activity is gone does
     * not keep it reachable; what 0 is the only message acted on.
     */
    private static class ActivityHandler extends Handler {
        private WeakReference<MyOrderContentActivity> activityRef;

        private ActivityHandler(MyOrderContentActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            MyOrderContentActivity activity = activityRef.get();
            switch (msg.what) {
                case 0:
                    // A collected activity makes the message a no-op instead of a null
                    // dereference.
                    if (activity != null) activity.updateResponseData();
                    break;
            }
            super.handleMessage(msg);
        }
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        Class<?> cls;
        Area area;
        if (view == rightButton) cls = RejectedOrderModifyActivity.class; //右边按钮点击响应
        else if (view == beginNaviImage) {
            // Without a trade there is no route to navigate, so the click is ignored.
            if (app.trade == null) return;
            // A fresh Area copies the origin's id, name and coordinates into app.targetArea,
            // shared app state, before the navigation screen is opened.
            area = new Area();
            area.areaId = app.trade.origin.areaId;
            area.displayName = app.trade.origin.areaName;
            area.longitude = app.trade.origin.longitude;
            area.latitude = app.trade.origin.latitude;
            app.targetArea = area;
            cls = NaviToPositionActivity.class;
        } else if (view == endNaviImage) {
            if (app.trade == null) return;
            area = new Area();
            area.areaId = app.trade.destination.areaId;
            area.displayName = app.trade.destination.areaName;
            area.longitude = app.trade.destination.longitude;
            area.latitude = app.trade.destination.latitude;
            app.targetArea = area;
            cls = NaviToPositionActivity.class;
        } else {
            // Any other view is treated as a status-record thumbnail whose tag holds its list
            // index. A null tag, a non-numeric tag or an index outside statusRecords throws, and
            // the catch drops the click silently.
            try {
                String tag = view.getTag().toString();
                if (tag.length() > 0) {
                    int index = Integer.parseInt(tag);
                    // Records with status 3 get the first image type, all others the second.
                    String imageType = statusRecords.get(index).status == 3 ? "CXWL_ZCDJ_FILE" : "CXWL_XCDJ_FILE";
                    Intent intent = new Intent(this, SeePhotoActivity.class);
                    intent.putExtra("imageType", imageType);
                    intent.putExtra("photoUrl", statusRecords.get(index).photo);
                    startActivity(intent);
                }
            } catch (Exception e) {
                // 不处理
            }
            // The photo screen is already started here with its extras, so returning skips
            // openActivity, which would need cls set.
            return;
        }
        openActivity(cls);
    }

    /**
     * Needs app.trade non-null and the views already bound; there are no null checks, so a missing
     * trade, origin, destination or goods throws.
     */
    private void bindOrderInfo() {
        firmNameText.setText(app.trade.firmName);
        beginNameText.setText(app.trade.origin.stripProvince(app.areaList));
        beginAddressText.setText(app.trade.origin.areaName + app.trade.origin.getStreetAddress());
        distanceText.setText("约" + app.trade.distance + "km");
        endNameText.setText(app.trade.destination.stripProvince(app.areaList));
        endAddressText.setText(app.trade.destination.areaName + app.trade.destination.getStreetAddress());
        // Coordinates of exactly 0,0 are read as unknown: the whole icon row hides when both ends
        // lack them, otherwise each icon shows only if its own end has coordinates.
        if (app.trade.origin.latitude == 0 && app.trade.origin.longitude == 0 && app.trade.destination.latitude == 0 && app.trade.destination.longitude == 0) naviIconLayout.setVisibility(View.GONE);
        else {
            naviIconLayout.setVisibility(View.VISIBLE);
            if (app.trade.origin.latitude == 0 && app.trade.origin.longitude == 0) beginNaviImage.setVisibility(View.GONE);
            else {
                beginNaviImage.setVisibility(View.VISIBLE);
            }
            if (app.trade.destination.latitude == 0 && app.trade.destination.longitude == 0) endNaviImage.setVisibility(View.GONE);
            else {
                endNaviImage.setVisibility(View.VISIBLE);
            }
        }
        goodsNameText.setText(app.trade.goods.name);
        tranPriceText.setText(app.trade.tranPrice + resources.getString(R.string.yuanPerTon));
        receiptOrderTimeText.setText(app.trade.addTime);
        contractManText.setText(app.trade.destination.contactName);
        contractPhoneText.setText(app.trade.destination.contactPhone);
        goodsPriceText.setText(app.trade.goods.price + resources.getString(R.string.yuanPerTon));
        allowLossText.setText(app.trade.allowLoss + "%");
        settleModeText.setText(app.trade.settlementMode);
        freightText.setText(app.trade.amount + resources.getString(R.string.yuan));
        commentText.setText(app.trade.note);
        statusText.setText(app.trade.getStatusName());
        // Status 6 is the only one with a rejection cause shown.
        if (app.trade.tradeStatus == 6) {
            backCauseLayout.setVisibility(View.VISIBLE);
            backCauseText.setText(app.trade.backCause);
        } else backCauseLayout.setVisibility(View.GONE);
        // Only statuses 4, 5 and 6 get tonnages and a freight breakdown; this branch never sets
        // loadDataLayout visible, so it relies on the layout's own visibility.
        if (app.trade.tradeStatus == 4 || app.trade.tradeStatus == 5 ||
                app.trade.tradeStatus == 6) {
            loadTonText.setText(app.trade.loadNum + resources.getString(R.string.ton));
            unloadTonText.setText(app.trade.unloadNum + resources.getString(R.string.ton));
            showFreightCalculation();
        } else loadDataLayout.setVisibility(View.GONE);
    }

    /**
     * Runs once from initScreen and ends by filling the data, so on first display bindOrderInfo
     * runs here and again from onResume.
     */
    private void bindViews() {
        scrollView = (ScrollView) findViewById(R.id.scrollview);
        firmNameText = (TextView) findViewById(R.id.textViewFirmName);
        beginNameText = (TextView) findViewById(R.id.textViewBeginName);
        beginAddressText = (TextView) findViewById(R.id.textViewBeginAddress);
        distanceText = (TextView) findViewById(R.id.textViewDistance);
        endNameText = (TextView) findViewById(R.id.textViewEndName);
        endAddressText = (TextView) findViewById(R.id.textViewEndAddress);
        naviIconLayout = (LinearLayout) findViewById(R.id.layoutNaviIcon);
        beginNaviImage = (ImageView) findViewById(R.id.imageViewBeginNavi);
        beginNaviImage.setOnClickListener(this);
        endNaviImage = (ImageView) findViewById(R.id.imageViewEndNavi);
        endNaviImage.setOnClickListener(this);
        goodsNameText = (TextView) findViewById(R.id.textViewSpmc);
        tranPriceText = (TextView) findViewById(R.id.textViewTranPrice);
        receiptOrderTimeText = (TextView) findViewById(R.id.textViewReceiptOrderTime);
        contractManText = (TextView) findViewById(R.id.textViewContractMan);
        contractPhoneText = (TextView) findViewById(R.id.textViewContractPhone);
        goodsPriceText = (TextView) findViewById(R.id.textViewGoodsPrice);
        allowLossText = (TextView) findViewById(R.id.textViewAllowLoss);
        settleModeText = (TextView) findViewById(R.id.textViewSetAccModel);
        freightText = (TextView) findViewById(R.id.textViewFreight);
        backCauseLayout = (LinearLayout) findViewById(R.id.layoutBackCause);
        backCauseText = (TextView) findViewById(R.id.textViewBackCause);
        commentText = (TextView) findViewById(R.id.textViewComment);
        loadDataLayout = (LinearLayout) findViewById(R.id.layoutLoadAndUnloadData);
        loadTonText = (TextView) findViewById(R.id.textViewLoadTruckNum);
        unloadTonText = (TextView) findViewById(R.id.textViewUnloadTruckNum);
        statusText = (TextView) findViewById(R.id.textViewStatus);
        freightFormulaText = (TextView) findViewById(R.id.textViewFreight0);
        freightResultText = (TextView) findViewById(R.id.textViewFreight1);
        deficitFormulaText = (TextView) findViewById(R.id.textViewDeficit0);
        deficitResultText = (TextView) findViewById(R.id.textViewDeficit1);
        actualFreightFormulaText = (TextView) findViewById(R.id.textViewActualFreight0);
        actualFreightResultText = (TextView) findViewById(R.id.textViewActualFreight1);
        lifeCircleListView = (ListView) findViewById(R.id.listViewLifeCircle);
        // A transparent selector keeps tapped rows from highlighting.
        lifeCircleListView.setSelector(android.R.color.transparent);
        bindOrderInfo();
    }

    /**
     * Derives freight, shortage deficit and net freight from the trade's string fields. Example:
     * price 50, load 30, unload 29.5, allowLoss 0.5, goods price 2000 gives freight
     * 50*29.5=1475.00, shortage 30-29.5-0.15=0.35 t, deficit 2000*0.35=700.00 and net
     * 1475.00-700.00=775.00.
     */
    private void showFreightCalculation() {
        double price = 0, loadTonNum = 0, unloadTonNum = 0, freight = 0, kunhaoliang = 0, lossPrice = 0;
        DecimalFormat decimalFormat = new DecimalFormat("0.00");
        // Parsing stops at the first failure; values parsed so far are kept and the rest stay 0.
        // An unload above load is capped to load, so freight is never computed on more than was
        // loaded.
        try {
            price = Double.parseDouble(app.trade.tranPrice);
            loadTonNum = Double.parseDouble(app.trade.loadNum);
            unloadTonNum = Double.parseDouble(app.trade.unloadNum);
            if (unloadTonNum > loadTonNum) unloadTonNum = loadTonNum;
            lossPrice = Double.parseDouble(app.trade.goods.price);
            kunhaoliang = Double.parseDouble(app.trade.allowLoss);
        } catch (Exception ignored) {
        }
        // Missing or non-positive load, unload or goods price leaves the breakdown texts as the
        // layout set them.
        if (!(loadTonNum > 0 && unloadTonNum > 0 && lossPrice > 0)) return;
        // Built from raw doubles, so 29.5 and 50 show as "29.5*50.0=" without two-decimal
        // formatting.
        freightFormulaText.setText(unloadTonNum + "*" + price + "=");
        freight = price * unloadTonNum;
        freightResultText.setText(decimalFormat.format(freight) + "元");
        // Shortage beyond the allowance: allowLoss is a percent of the loaded weight, so 0.5 on 30
        // t allows 0.15 t.
        double t1 = loadTonNum - unloadTonNum - loadTonNum * kunhaoliang * 0.01; //差亏损
        // The int cast cuts to two decimals instead of rounding, so 0.356 becomes 0.35. The tiny
        // margin keeps binary error from losing a cent: 0.29 * 100 is 28.999… as a double. A
        // hundredfold value beyond int range is clamped to Integer.MAX_VALUE.
        t1 = (int) (t1 * 100 + 1e-6) / 100d;
        // A shortage inside the allowance counts as no deficit; for example, an unload of 29.9 out
        // of 30 with 0.5% gives -0.05, which becomes 0.
        if (t1 < 0) t1 = 0;
        double t2 = lossPrice * t1; //差亏损总金额
        t2 = (int) (t2 * 100 + 1e-6) / 100d;
        deficitFormulaText.setText(decimalFormat.format(lossPrice) + "*" + decimalFormat.format(t1) + "=");
        deficitResultText.setText(decimalFormat.format(t2) + "元");
        // Freight and deficit are truncated to cents before subtracting, so the formula text
        // matches the numbers actually used.
        freight = (int) (freight * 100 + 1e-6) / 100d;
        t1 = (int) (t2 * 100 + 1e-6) / 100d;
        actualFreightFormulaText.setText(decimalFormat.format(freight) + "-" + decimalFormat.format(t1) + "=");
        // No floor here: a deficit larger than the freight prints a negative net amount.
        t2 = freight - t1;
        actualFreightResultText.setText(decimalFormat.format(t2) + "元");
    }

    /**
     * Called only from updateResponseData; the first call wraps the current statusRecords in a new
     * adapter, and later calls only notify the existing one.
     */
    private void refreshAdapter() {
        if (lifeCircleAdapter == null) {
            lifeCircleAdapter = new LifeCircleAdapter(MyOrderContentActivity.this, statusRecords);
            lifeCircleListView.setAdapter(lifeCircleAdapter);
        } else lifeCircleAdapter.notifyDataSetChanged();
    }

    protected void initScreen() {
        setupTitleBar();
        bindViews();
    }

    private void setupTitleBar() {
        setupBackButton();
        setTitle("运单详情");
        // A status-6 trade gets a right-hand button, which onClick maps to
        // RejectedOrderModifyActivity.
        if (app.trade.tradeStatus == 6)
            setTitleRightText("修改");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_order_content);
        initScreen();
        // The detail request starts after the views exist, since its reply ends in refreshAdapter
        // and a scrollView call.
        requestOrderDetail();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Binds again on every resume, so the fields show the current app.trade after coming
        // back from another screen.
        bindOrderInfo();
    }

    private void updateResponseData() {
        // Replaces the list reference rather than copying into it.
        statusRecords = response.statuses;
        refreshAdapter();
        // Returns the page to the top once the history list is filled.
        scrollView.smoothScrollTo(0, 0);
    }

    private void requestOrderDetail() {
        // Task id 74 is the key onResponse matches; the request body is built from the driver and
        // the current trade.
        new HttpRequestThread((byte) 74, ApiConfig.apiUrl, ApiRequests.buildTradeDetailRequest(app.driverInfo, app.trade), this);
    }

    @Override
    public void onResponse(byte taskId, String responseText) {
        super.onResponse(taskId, responseText);
        // Replies for other task ids are left to the superclass.
        if (taskId == 74) {
            try {
                response = ResponseParser.parseTraceList(responseText);
                // On success, the list update is handed to detailHandler as message 0 rather than
                // done here.
                if (response.success) detailHandler.sendEmptyMessage(0);
                else {
                    // A failure stores the server's message in pendingMessage before posting 100,
                    // so whatever handles 100 can read it; code "GB2006" additionally posts 200.
                    pendingMessage = response.message;
                    handler.sendEmptyMessage(100);
                    if ("GB2006".equals(response.code)) handler.sendEmptyMessage(200);
                }
            } catch (Exception e) {
                // A reply that fails to parse posts 101 instead.
                handler.sendEmptyMessage(101);
            }
        }
    }
}
