/*
 * Shows one order from app.waitTranOrder, counts down to its limit time and lets the driver grab
 * it. onCreate fills the views from the order and driver profile, starts a background loop that
 * posts a tick every second, and asks for the bound vehicle's plate data. Each network reply comes
 * back through onResponse. A successful reply is handed to ActivityHandler, so the follow-up
 * method runs on the handler's looper, while a failure goes to the inherited handler as code 100,
 * 101 or 200. State is shared through app fields such as waitTranOrder, driverInfo and targetArea.
 */
package com.braberel.hcdriver.activity.searchgoods;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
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
import com.braberel.hcdriver.activity.my.RealNameAuthActivity;
import com.braberel.hcdriver.api.ApiConfig;
import com.braberel.hcdriver.api.ApiRequests;
import com.braberel.hcdriver.api.ResponseParser;
import model.Area;
import model.GoodsInfo;
import model.OrderDetail;
import response.AccessKeyWrapper;
import response.ApiResponse;
import response.ReceiptWrapper;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;

/**
 * Detail screen for a waiting-transport order, showing a countdown and a grab button. Grabbing
 * runs in this order: the confirm dialog with code 1001, then the auth-check request, and then the
 * grab request only when isOpen is "1". Success opens DeliverGoodsActivity. The Runnable drives
 * the once-per-second countdown.
 */
public class WaitTranContentActivity extends SuperActivity implements Runnable {

    // 抢单成功
    private static final int WHAT_GRAB_SUCCESS = 1;
    // 更新倒计时
    private static final int WHAT_UPDATE_TIME = 2;
    // 更新车辆信息
    private static final int WHAT_UPDATE_TRAN_INFO = 3;
    // 抢单
    private static final byte TYPE_GRAB_TRAN = (byte) 20;
    // 抢单前校验
    private static final byte TYPE_GET_AUTH_STATUS = (byte) 28;
    // 获取车辆信息
    private static final byte TYPE_GET_PLATE_INFO = (byte) 60;
    // 天
    private TextView dayText;
    // 小时
    private TextView hourText;
    // 分钟
    private TextView minuteText;
    // 发布时间
    private TextView pubDateText;
    // 起点
    private TextView beginNameText;
    // 始发地
    private TextView beginAddressText;
    // 距离
    private TextView distanceText;
    // 终点
    private TextView endNameText;
    // 目的地
    private TextView endAddressText;
    // 导航图标
    private LinearLayout naviIconLayout;
    // 起点导航按钮
    private ImageView beginNaviButton;
    // 终点导航按钮
    private ImageView endNaviButton;
    // 运程
    private TextView trafficPeriodText;
    // 距离计算器
    private LinearLayout distanceCalcLayout;
    // 签约人
    private TextView contractManText;
    // 拨号图标
    private LinearLayout dialLayout;
    // 待运货物
    private TextView waitTranGoodsText;
    // 货物价格
    private TextView goodsPriceText;
    // 结算方式
    private TextView setAccModelText;
    // 允许损耗
    private TextView allowLossText;
    // 备注
    private TextView commentText;
    // 车牌号
    private TextView carNoText;
    // 重量
    private TextView weightText;
    // 运输费
    private TextView tranPriceText;
    // 运输保证金
    private TextView tranBondText;
    // 提交按钮
    private Button submitButton;
    // 车辆信息响应包
    private ReceiptWrapper receiptWrapper;
    // 抢单前校验响应包
    private AccessKeyWrapper authResponse;
    // 消息处理器
    private ActivityHandler activityHandler = new ActivityHandler(this);
    // 日期格式
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    // 运行标志位
    private boolean running = true;

    // 显示车辆信息
    private void showTranInfo() {
        // Only reached through WHAT_UPDATE_TRAN_INFO after a successful plate-info reply, so
        // receiptWrapper is set by then; its plate and tonnage overwrite what showOrderDetail
        // wrote into the same two views.
        GoodsInfo info = receiptWrapper.vehicle;
        carNoText.setText(info.plateCode);
        weightText.setText(info.loadTon + "吨");
    }

    // 抢单前校验结果
    private void onAuthChecked() {
        // isOpen comes from the auth check reply. Any value other than the exact string "1",
        // including null, blocks the grab and shows the toast.
        String accessKey = authResponse.isOpen;
        if ("1".equals(accessKey)) {
            requestGrab();
        } else {
            showToastMessage("您已有运输中的运单，不能抢单");
        }
    }

    // 抢单成功
    private void onGrabSuccess() {
        // Runs on the handler's looper once the grab reply reports success, which is the last step
        // of the grab chain.
        showToastMessage("抢单成功");
        // The lists drop a confirmed order when they show again.
        app.waitTranOrder.confirmed = true;
        // 跳转到已抢单详情
        openActivity(DeliverGoodsActivity.class);
    }

    // 显示货单
    private void showOrderDetail() {
        // Everything here is read from app.waitTranOrder, so that order must be set before this
        // activity is created; bindViews calls this once during onCreate.
        OrderDetail order = app.waitTranOrder;
        String pubTime = DateUtils.format(order.appDate);
        // 发布时间
        pubDateText.setText(pubTime);
        // 起点
        beginNameText.setText(order.origin.stripProvince(app.areaList));
        // 起点详细地址
        beginAddressText.setText(order.origin.areaName + order.origin.getStreetAddress());
        // 距离
        distanceText.setText("约" + order.distance + "km");
        // 终点
        endNameText.setText(order.destination.stripProvince(app.areaList));
        // 终点详细地址
        endAddressText.setText(order.destination.areaName + order.destination.getStreetAddress());
        // 起点和终点都缺少经纬度时，隐藏导航图标
        if ((order.origin.latitude == 0.0 && order.origin.longitude == 0.0)
                && (order.destination.latitude == 0.0 && order.destination.longitude == 0.0)) {
            // A latitude and longitude both exactly 0.0 count as missing. Example: an origin with
            // real coordinates and a destination at 0.0, 0.0 keeps this layout visible, shows the
            // begin button and hides the end button.
            naviIconLayout.setVisibility(View.GONE);
        } else {
            naviIconLayout.setVisibility(View.VISIBLE);
            // 始发地经纬度设置
            if (order.origin.latitude == 0.0 && order.origin.longitude == 0.0) {
                beginNaviButton.setVisibility(View.GONE);
            } else {
                beginNaviButton.setVisibility(View.VISIBLE);
            }
            // 目的地经纬度设置
            if (order.destination.latitude == 0.0 && order.destination.longitude == 0.0) {
                endNaviButton.setVisibility(View.GONE);
            } else {
                endNaviButton.setVisibility(View.VISIBLE);
            }
        }
        // 运程：起点至终点
        trafficPeriodText.setText(order.startTrafficDate + "至" + order.endTrafficDate);
         // 签约人
        contractManText.setText(order.destination.contactName);
        // 待运货物
        waitTranGoodsText.setText(order.goods.name);
        // 价格
        goodsPriceText.setText(order.goods.price + "元/吨");
        // 结算方式
        setAccModelText.setText(order.settlementMode);
        // 允许损耗
        allowLossText.setText(order.allowLoss + "%");
        // 备注
        commentText.setText(order.note);
        // 吨位
        if (order.wayNum.length() > 0) {
            // The tonnage written here can be replaced twice: by the driver profile below when no
            // car is bound, and later by showTranInfo when the plate-info reply arrives.
            weightText.setText(order.wayNum + "吨");
        }
        // 运输费
        tranPriceText.setText(order.tranPrice+"元");
        // 保证金
        tranBondText.setText("0元");
        // 未绑定车辆时，车牌号和吨位取自司机资料
        if (app.driverInfo.vehicle.carId.length() == 0) {
            // An empty carId also makes requestCarStatus send nothing, so these profile values
            // stay on screen. loadTon is shown only when non-null and non-empty; otherwise the
            // wayNum tonnage or the layout text remains.
            carNoText.setText(app.driverInfo.plateCode);
            if (app.driverInfo.loadTon != null && app.driverInfo.loadTon.length() > 0) {
                weightText.setText(app.driverInfo.loadTon + "吨");
            }
        }
    }

    // 绑定视图
    private void bindViews() {
        dayText = (TextView) findViewById(R.id.textViewDay);
        hourText = (TextView) findViewById(R.id.textViewHour);
        minuteText = (TextView) findViewById(R.id.textViewMinute);
        pubDateText = (TextView) findViewById(R.id.textViewPubDate);
        beginNameText = (TextView) findViewById(R.id.textViewBeginName);
        beginAddressText = (TextView) findViewById(R.id.textViewBeginAddress);
        distanceText = (TextView) findViewById(R.id.textViewDistance);
        endNameText = (TextView) findViewById(R.id.textViewEndName);
        endAddressText = (TextView) findViewById(R.id.textViewEndAddress);
        naviIconLayout = (LinearLayout) findViewById(R.id.layoutNaviIcon);
        beginNaviButton = (ImageView) findViewById(R.id.imageViewBeginNavi);
        // Every click listener is this activity, and onClick tells the sources apart by comparing
        // the clicked view against these fields.
        beginNaviButton.setOnClickListener(this);
        endNaviButton = (ImageView) findViewById(R.id.imageViewEndNavi);
        endNaviButton.setOnClickListener(this);
        trafficPeriodText = (TextView) findViewById(R.id.textViewTrafficPeriod);
        distanceCalcLayout = (LinearLayout) findViewById(R.id.layoutDistanceCalc);
        distanceCalcLayout.setOnClickListener(this);
        contractManText = (TextView) findViewById(R.id.textViewContractMan);
        dialLayout = (LinearLayout) findViewById(R.id.layoutDial);
        dialLayout.setOnClickListener(this);
        waitTranGoodsText = (TextView) findViewById(R.id.textViewWaitTranGoods);
        goodsPriceText = (TextView) findViewById(R.id.textViewGoodsPrice);
        setAccModelText = (TextView) findViewById(R.id.textViewSetAccModel);
        allowLossText = (TextView) findViewById(R.id.textViewAllowLoss);
        commentText = (TextView) findViewById(R.id.textViewComment);
        carNoText = (TextView) findViewById(R.id.textViewCarNo);
        weightText = (TextView) findViewById(R.id.textViewWeight);
        tranPriceText = (TextView) findViewById(R.id.textViewTranPrice);
        tranBondText = (TextView) findViewById(R.id.textViewTranBond);
        submitButton = (Button) findViewById(R.id.buttonSubmit);
        submitButton.setOnClickListener(this);
        // Must come after all the lookups above, because it writes into those views.
        showOrderDetail();
    }

    // 准备标题栏
    private void setupTitleBar() {
        // 返回按钮
        setupBackButton();
        // 标题
        setTitle("待运详情");
    }

    // 更新倒计时
    private void updateCountdown() {
        // Called once per tick from the handler. Example: a limitTime 90061 seconds ahead gives
        // minutes 1501, hours 25 and days 1, shown as 01, 01 and 01 after the modulo and zero
        // padding.
        long currTime = System.currentTimeMillis();
        long createTime = 0;
        try {
            // Parsed in the device's default time zone. If limitTime is null or malformed,
            // createTime stays 0, remain goes negative and is clamped, so 00/00/00 is shown.
            createTime = dateFormat.parse(app.waitTranOrder.limitTime).getTime();
        } catch (Exception e) {
        }
        // Integer division drops the partial second, and seconds below a whole minute are never
        // shown.
        long remain = (createTime - currTime) / 1000;
        if (remain < 0) {
            remain = 0;
        }
        long minutes = remain / 60;
        long hours = minutes / 60;
        long days = hours / 24;
        // 天数
        String day = days + "";
        // Only single digits are padded; a day count of 100 or more is shown in full.
        if (day.length() == 1) {
            day = "0" + day;
        }
        dayText.setText(day);
        // 小时数
        String hour = (hours % 24) + "";
        if (hour.length() == 1) {
            hour = "0" + hour;
        }
        hourText.setText(hour);
        // 分钟数
        String minite = (minutes % 60) + "";
        if (minite.length() == 1) {
            minite = "0" + minite;
        }
        minuteText.setText(minite);
    }

    // 获取车辆信息
    private void requestCarStatus() {
        // 未绑定车辆时不请求
        if (app.driverInfo.vehicle.carId.length() == 0) {
            return;
        }
        // 发出请求
        new HttpRequestThread(TYPE_GET_PLATE_INFO, ApiConfig.apiUrl, ApiRequests.buildPlateInfoRequest(app.driverInfo), this);
    }

    // 抢单申请
    private void requestGrab() {
        // Reached only from onAuthChecked after the server returns isOpen "1".
        new HttpRequestThread(TYPE_GRAB_TRAN, ApiConfig.apiUrl, ApiRequests.buildObjectRequest(app.driverInfo, app.waitTranOrder), this);
    }

    // 抢单前校验
    private void requestAuthCheck() {
        // Sent after the confirm dialog returns. Its reply arrives in onResponse under
        // TYPE_GET_AUTH_STATUS and, on success, reaches onAuthChecked through message 0.
        new HttpRequestThread(TYPE_GET_AUTH_STATUS, ApiConfig.apiUrl, ApiRequests.buildObjectDetailRequest(app.driverInfo, app.waitTranOrder), this);
    }

    // 抢单
    private void onGrabClick() {
        // The status checked depends on whether a car is bound: carStatus with a carId,
        // individualDriverStatus without. In both branches, 1 means under review, 2 opens the
        // confirm dialog with request code 1001, and any other value sends the driver to
        // RealNameAuthActivity.
        if (app.driverInfo.vehicle.carId.length() > 0) {
            // 已绑定车辆，检查车辆认证状态
            if (app.driverInfo.carStatus == 1) {
                showToastMessage("资料认证中，请等待审核通过后再抢单");
            } else if (app.driverInfo.carStatus == 2) {
                showConfirmDialog("确定要抢单吗？", 1001);
            } else {
                showToastMessage("请首先认证司机资料");
                openActivity(RealNameAuthActivity.class);
            }
        } else {
            // 未绑定车辆，检查司机认证状态
            if (app.driverInfo.individualDriverStatus == 1) {
                showToastMessage("资料认证中，请等待审核通过后再抢单");
            } else if (app.driverInfo.individualDriverStatus == 2) {
                showConfirmDialog("确定要抢单吗？", 1001);
            } else {
                showToastMessage("请首先认证司机资料");
                openActivity(RealNameAuthActivity.class);
            }
        }
    }

    // 响应
    @Override
    public void onResponse(byte type, String response) {
        // Each case parses the raw reply with its own parser. Success hands the result to
        // activityHandler. A failure reply stores its message in pendingMessage and posts 100 to
        // the inherited handler, plus 200 for code GB2006. A parse exception posts 101 instead.
        super.onResponse(type, response);
        switch (type) {
            // 车辆信息响应包
            case TYPE_GET_PLATE_INFO:
                try {
                    // Kept in a field because showTranInfo reads it later, when the handler runs
                    // the update message.
                    receiptWrapper = ResponseParser.parsePlateInfo(response);
                    if (receiptWrapper.success) {
                        // 更新车辆信息
                        activityHandler.sendEmptyMessage(WHAT_UPDATE_TRAN_INFO);
                    } else {
                        pendingMessage = receiptWrapper.message;
                        handler.sendEmptyMessage(100);
                        // 错误码 GB2006 另行通知
                        if ("GB2006".equals(receiptWrapper.code)) {
                            handler.sendEmptyMessage(200);
                        }
                    }
                } catch (Exception e) {
                    handler.sendEmptyMessage(101);
                }
                break;
            // 抢单响应包
            case TYPE_GRAB_TRAN:
                try {
                    ApiResponse apiResponse = ResponseParser.parseBaseResult(response);
                    if (apiResponse.success) {
                        // 抢单成功
                        activityHandler.sendEmptyMessage(WHAT_GRAB_SUCCESS);
                    } else {
                        pendingMessage = apiResponse.message;
                        handler.sendEmptyMessage(100);
                        // 错误码 GB2006 另行通知
                        if ("GB2006".equals(apiResponse.code)) {
                            handler.sendEmptyMessage(200);
                        }
                    }
                } catch (Exception e) {
                    handler.sendEmptyMessage(101);
                }
                break;
            // 抢单前校验响应包
            case TYPE_GET_AUTH_STATUS:
                try {
                    // Stored in a field for the same reason: onAuthChecked reads isOpen from it
                    // after message 0 is handled.
                    authResponse = ResponseParser.parseOpenStatus(response);
                    if (authResponse.success) {
                        // 处理校验结果
                        activityHandler.sendEmptyMessage(0);
                    } else {
                        pendingMessage = authResponse.message;
                        handler.sendEmptyMessage(100);
                        // 错误码 GB2006 另行通知
                        if ("GB2006".equals(authResponse.code)) {
                            handler.sendEmptyMessage(200);
                        }
                    }
                } catch (Exception e) {
                    handler.sendEmptyMessage(101);
                }
                break;
        }
    }

    // 初始化
    protected void initScreen() {
        // 标题栏
        setupTitleBar();
        // 绑定视图
        bindViews();
    }

    // 确认对话框回调
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a RESULT_OK return from the dialog started with code 1001 continues the grab; any
        // other result ends the flow here.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1001:
                    // 继续抢单
                    requestAuthCheck();
                    break;
            }
        }
        // Called after the switch for every request and result code, including the one handled
        // above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    // 事件响应
    @Override
    public void onClick(View view) {
        super.onClick(view);
        Area target;
        // Both navigation branches copy the chosen end's area name and coordinates into a new
        // Area, store it in app.targetArea and then open NaviToPositionActivity.
        if (view == beginNaviButton) {
            // 始发地导航
            if (app.waitTranOrder == null) {
                return;
            }
            // The same longitude and latitude are tested against 0.0 in showOrderDetail.
            target = new Area();
            target.displayName = app.waitTranOrder.origin.areaName;
            target.longitude = app.waitTranOrder.origin.longitude;
            target.latitude = app.waitTranOrder.origin.latitude;
            app.targetArea = target;
            // 打开活动
            openActivity(NaviToPositionActivity.class);
        } else if(view == endNaviButton) {
            // 目的地导航
            if (app.waitTranOrder == null) {
                return;
            }
            target = new Area();
            target.displayName = app.waitTranOrder.destination.areaName;
            target.longitude = app.waitTranOrder.destination.longitude;
            target.latitude = app.waitTranOrder.destination.latitude;
            app.targetArea = target;
            // 打开活动
            openActivity(NaviToPositionActivity.class);
        } else if (view == distanceCalcLayout) {
            // 距离计算器
            Area begin = app.waitTranOrder.origin.findAreaNode(app.areaList);
            Area end = app.waitTranOrder.destination.findAreaNode(app.areaList);
            startDistanceCalc(begin, end);
        } else if (view == dialLayout) {
            // 拨打电话
            if (app.waitTranOrder != null) {
                // An empty phone number does nothing, and an exception from the dial call is
                // caught and shown as a toast.
                if (app.waitTranOrder.contactTel.length() > 0) {
                    try {
                        CommonUtils.dial(this, app.waitTranOrder.contactTel);
                    } catch (Exception e) {
                        showToastMessage("拨打电话失败");
                    }
                }
            }
        } else if (view == submitButton) {
           // 抢单
            onGrabClick();
        }
    }

    // 创建
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must precede initScreen, because bindViews looks up views from this layout.
        setContentView(R.layout.activity_wait_tran_content);
        // 初始化
        initScreen();
        // 启动倒计时线程
        new Thread(this).start();
        // 获取车辆信息
        requestCarStatus();
    }

    // 销毁
    @Override
    public void onDestroy() {
        super.onDestroy();
        // The countdown loop checks this flag once per pass, so it stops after its current sleep;
        // one last tick may still be posted.
        running = false;
    }

    // 线程
    @Override
    public void run() {
        // loop() is never called on this thread. Messages go to activityHandler, which is bound to the
        // looper of the thread that built the activity.
        Looper.prepare();
        try {
            // 更新时间
            while (running) {
                // Sleeping before the first post means the countdown labels keep their layout text
                // for the first second. An interrupt during the sleep ends the loop through the
                // catch below.
                Thread.sleep(1000L);
                // 通知主线程更新
                activityHandler.sendEmptyMessage(WHAT_UPDATE_TIME);
            }
        } catch (Exception e) {
        }
    }

    // Activity 处理器
    private static class ActivityHandler extends Handler {

        // 弱引用
        private WeakReference<WaitTranContentActivity> activityRef;

        // 构造器
        private ActivityHandler(WaitTranContentActivity activity) {
            // The weak reference keeps queued messages from holding the activity in memory. Once
            // the activity is collected, handleMessage gets null and skips the work.
            activityRef = new WeakReference<WaitTranContentActivity>(activity);
        }

        // 消息处理
        @Override
        public void handleMessage(Message msg) {
            WaitTranContentActivity activity = activityRef.get();
            // Message 0 carries the auth check result and is kept apart from the three named codes
            // 1 to 3.
            switch (msg.what) {
                // 抢单成功
                case WHAT_GRAB_SUCCESS:
                    if (activity != null) {
                        activity.onGrabSuccess();
                    }
                    break;
                // 更新时间
                case WHAT_UPDATE_TIME:
                    if (activity != null) {
                        activity.updateCountdown();
                    }
                    break;
                // 更新车辆信息
                case WHAT_UPDATE_TRAN_INFO:
                    if (activity != null) {
                        activity.showTranInfo();
                    }
                    break;
                // 抢单前校验结果
                case 0:
                    if (activity != null) {
                        activity.onAuthChecked();
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    }
}
