/*
 * Edits the goods query filter in a window narrower than the screen by density times 80 and pinned
 * to the right edge. bindViews copies the current app.goodsFilter into local fields and views. The
 * picker screens return dates and list positions through onActivityResult. applyFilter checks the
 * dates, writes a new QueryFilter back to app.goodsFilter and finishes with RESULT_OK.
 */
package com.braberel.hcdriver.activity.searchgoods;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.util.NavigationBarHelper;

import com.braberel.hcdriver.HDApplication;
import com.braberel.hcdriver.R;
import com.braberel.hcdriver.activity.SuperActivity;
import com.braberel.hcdriver.activity.common.SelectDateActivity;
import model.QueryFilter;

import java.util.ArrayList;

/**
 * Right-side panel that edits the query filter kept in app.goodsFilter: the start and end dates,
 * the company name, the truck model and the truck length.
 */
public class WaitTranMoreFilterActivity extends SuperActivity {

    // 开始时间文本
    private TextView startTimeText;
    // 开始时间调节器
    private LinearLayout startTimeLayout;
    // 结束时间文本
    private TextView endTimeText;
    // 结束时间调节器
    private LinearLayout endTimeLayout;
    // 公司名称
    private EditText firmNameEdit;
    // 车型调节器
    private LinearLayout truckModelLayout;
    // 车型文本
    private TextView truckModelText;
    // 车长调节器
    private LinearLayout truckLengthLayout;
    // 车长文本
    private TextView truckLengthText;
    // 重置按钮
    private Button resetButton;
    // 完成按钮
    private Button finishButton;
    // 开始时间
    private String startDate = "";
    // 结束时间
    private String endDate = "";

    // 选择日期
    private void selectDate(int requestCode) {
        // The request code decides which date the picked value fills: 1001 for the start date,
        // 1002 for the end date.
        Intent intent = new Intent(this, SelectDateActivity.class);
        startActivityForResult(intent, requestCode);
    }

    // 绑定视图
    private void bindViews() {
        startTimeText = (TextView) findViewById(R.id.textViewStartTime);
        startTimeLayout = (LinearLayout) findViewById(R.id.layoutStartTime);
        startTimeLayout.setOnClickListener(this);
        endTimeText = (TextView) findViewById(R.id.textViewEndTime);
        endTimeLayout = (LinearLayout) findViewById(R.id.layoutEndTime);
        endTimeLayout.setOnClickListener(this);
        firmNameEdit = (EditText) findViewById(R.id.editTextFirmName);
        truckModelLayout = (LinearLayout) findViewById(R.id.layoutTruckModel);
        truckModelLayout.setOnClickListener(this);
        truckModelText = (TextView) findViewById(R.id.textViewTruckModel);
        truckLengthLayout = (LinearLayout) findViewById(R.id.layoutTruckLength);
        truckLengthLayout.setOnClickListener(this);
        truckLengthText = (TextView) findViewById(R.id.textViewTruckLength);
        resetButton = (Button) findViewById(R.id.buttonReset);
        resetButton.setOnClickListener(this);
        finishButton = (Button) findViewById(R.id.buttonFinish);
        finishButton.setOnClickListener(this);
        // Without a stored filter, both dates stay empty and the other views keep their layout
        // text.
        if (app.goodsFilter != null) {
            // 起始时间
            startDate = app.goodsFilter.startDate;
            if (startDate.length() > 0) {
                // Only the text from the sixth character on is displayed; startDate keeps the full
                // string, which applyFilter compares.
                startTimeText.setText(startDate.substring(5));
            }
            // 结束时间
            endDate = app.goodsFilter.endDate;
            if (endDate.length() > 0) {
                endTimeText.setText(endDate.substring(5));
            }
            // 公司名称
            firmNameEdit.setText(app.goodsFilter.firmName);
            // 车型
            truckModelText.setText(app.goodsFilter.carModel);
            // 车长
            truckLengthText.setText(app.goodsFilter.carLength);
        }
    }

    // 重置条件
    private void resetFilter() {
        // 开始时间
        startDate = "";
        // Truck length and model below are set to the noLimit text rather than cleared, and
        // applyFilter later copies that text into the filter as it is.
        startTimeText.setText("");
        // 结束时间
        endDate = "";
        endTimeText.setText("");
        // 公司名称
        firmNameEdit.setText("");
        // 车长
        truckLengthText.setText(R.string.noLimit);
        // 车型
        truckModelText.setText(R.string.noLimit);
    }

    // 应用条件
    private void applyFilter() {
        // 起始时间必须小于结束时间
        if (startDate.length() > 0 && endDate.length() > 0) {
            // compareTo compares character by character, so the check follows date order only when
            // both strings share the picker's fixed-width format. Equal dates pass, and the check
            // is skipped when either date is empty.
            if (startDate.compareTo(endDate) > 0) {
                showToastMessage("开始时间必须小于结束时间");
                return;
            }
        }
        // A fresh QueryFilter replaces the old one instead of editing it, so every field comes
        // from this screen's current state.
        app.goodsFilter = new QueryFilter();
        // 起始时间
        app.goodsFilter.startDate = startDate;
        // 结束时间
        app.goodsFilter.endDate = endDate;
        // 公司名称
        app.goodsFilter.firmName = firmNameEdit.getText().toString().trim();
        // 车长
        app.goodsFilter.carLength = truckLengthText.getText().toString();
        // 车型
        app.goodsFilter.carModel = truckModelText.getText().toString();
        // When the date check above fails, the method returns before this point, so the panel
        // stays open and app.goodsFilter is unchanged.
        setResult(RESULT_OK);
        finish();
    }

    // 初始化
    protected void initScreen() {
        bindViews();
    }

    // 选择结果回调
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // 开始时间
                case 1001:
                    // These request codes pair with onClick: 1001 and 1002 come from selectDate,
                    // 1003 from the truck length list and 1004 from the truck model list.
                    startDate = data.getStringExtra("dateStr");
                    startTimeText.setText(startDate.substring(5));
                    break;
                // 结束时间
                case 1002:
                    endDate = data.getStringExtra("dateStr");
                    endTimeText.setText(endDate.substring(5));
                    break;
                // 车长调节
                case 1003:
                    // The returned index is looked up in the same app list that onClick passed to
                    // openDataList; a missing extra falls back to index 0.
                    int pos = data.getIntExtra("position", 0);
                    truckLengthText.setText(app.carLengths.get(pos));
                    break;
                // 车型调节
                case 1004:
                    int pos2 = data.getIntExtra("position", 0);
                    truckModelText.setText(app.carModels.get(pos2));
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // 事件响应
    @Override
    public void onClick(View view) {
        super.onClick(view);
        ArrayList<String> list;
        String title;
        int requestCode;
        if (view == startTimeLayout) {
            // 选择开始时间
            selectDate(1001);
        } else if (view == endTimeLayout) {
            // 选择结束时间
            selectDate(1002);
        } else if (view == truckModelLayout) {
            // 选择车型
            list = app.carModels;
            title = "请选择车型";
            requestCode = 1004;
            openDataList(title, list, requestCode);
        } else if (view == truckLengthLayout) {
            // 选择车长
            list = app.carLengths;
            title = "请选择车长";
            requestCode = 1003;
            openDataList(title, list, requestCode);
        } else if (view == resetButton) {
            // 重置选项
            resetFilter();
        } else if (view == finishButton) {
            // 应用条件并返回
            applyFilter();
        }
    }

    // 创建
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wait_tran_more_filter);
        // 设置窗体大小
        Window window = getWindow();
        // 宽度
        int width = (int) (HDApplication.screenWidth - HDApplication.density * 80.0);
        // 高度
        int height = ViewGroup.LayoutParams.MATCH_PARENT;
        // Example: a screenWidth of 1080 and a density of 3.0 give a width of 1080 - 240 = 840 at
        // full height. The layout is set after setContentView and before initScreen binds the
        // views.
        window.setLayout(width, height);
        window.setGravity(Gravity.RIGHT);
        // 初始化视图
        initScreen();
        // 存在导航栏时适配内容区域
        if (NavigationBarHelper.hasNavigationBar(this)) {
            View container = findViewById(android.R.id.content);
            NavigationBarHelper.attach(container);
        }
    }
}
