/*
 * Lets the user pick a province, then optionally a city and county, from the tree in app.areaList
 * using three chained spinners. The deepest chosen area is returned through app.selectedArea
 * rather than the result intent. Each spinner lists a leading "all" entry before the real areas,
 * so a position above zero maps to the child list at position minus one. Choosing at one level
 * rebuilds and enables the next spinner and clears everything below it; the ok button then stores
 * the choice and finishes with RESULT_OK.
 */
package com.braberel.hcdriver.activity.common;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;

import com.braberel.hcdriver.R;
import com.braberel.hcdriver.activity.SuperActivity;
import model.Area;

import java.util.ArrayList;

public class CommonSelectAreaActivity extends SuperActivity implements AdapterView.OnItemSelectedListener {

	// 控件
	private Spinner provinceSpinner;		// 省
	private Spinner citySpinner;			// 市
	private Spinner countySpinner;			// 县
	private Button okButton;				// 确定按钮
	
	/**
	 * Read from the intent extra "type". Any value other than 0 lets the user confirm with no
	 * province chosen, which stores null in app.selectedArea.
	 */
	private int selectLevel = 0;			// 选择类型--0时至少须选择省份
	
	private Area province;
	private Area city;
	private Area county;
	
	// 创建下拉数组(带“全部”)
	private String[] buildNameArray(ArrayList<Area> areas) {
		// One extra slot holds the leading entry. For example, three areas give a four-item array,
		// and the area at list index 1 is shown at position 2.
		String[] names = new String[areas.size() + 1];
		names[0] = "全部";
		for (int i=0; i < areas.size(); i++) {
			names[i + 1] = areas.get(i).areaName;
		}
		
		return names;
	}
	
	// 事件处理--控件初始化
	
	// 列表
	private void initSpinners() {
		this.provinceSpinner = (Spinner)findViewById(R.id.spinnerProvince);
		this.provinceSpinner.setOnItemSelectedListener(this);
		this.citySpinner = (Spinner)findViewById(R.id.spinnerCity);
		this.citySpinner.setOnItemSelectedListener(this);
		this.countySpinner = (Spinner)findViewById(R.id.spinnerCounty);
		this.countySpinner.setOnItemSelectedListener(this);
		
		// 确定按钮
		this.okButton = (Button)findViewById(R.id.buttonOk);
		this.okButton.setOnClickListener(this);
		
		// 初始
		this.setupSpinner(this.provinceSpinner, this.buildNameArray(this.app.areaList));
	}
	
	// 标题、数据
	private void initTitle() {
		// 后退
		this.setupBackButton();
		
		// 标题
		this.setTitle("选择地区");
	}

	// 事件处理--刷新屏幕参数
	protected void initScreen() {
		// 控件初始化
		this.initTitle();
		this.initSpinners();
	}

	// 处理确定选择事件
	private void confirmSelection() {
		if (this.selectLevel == 0) {
			Area tempArea = this.province;
			if (tempArea == null) {
				this.showToastMessage("请至少选择省份");
				return;
			}
			// The deepest non-null level wins: with a province and city chosen and the county left
			// at "all", the city is stored.
			tempArea = this.city != null ? this.city : tempArea;
			tempArea = this.county != null ? this.county : tempArea;
			this.app.selectedArea = tempArea;
		} else {
			this.app.selectedArea = this.province;
			if (this.city != null) {
				this.app.selectedArea = this.city;
			}
			if (this.county != null) {
				this.app.selectedArea = this.county;
			}
		}
		
		this.setResult(Activity.RESULT_OK);
		finish();
	}
	
	// 事件处理--对用户交互事件进行处理
	@Override
	public void onClick(View v) {
		super.onClick(v);
		
		if (v == this.okButton) {
			this.confirmSelection();
		}
	}

	// 活动--创建
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_common_select_area);

		this.selectLevel = getIntent().getIntExtra("type", 0);
		
		// 初始化
		this.initScreen();
	}

	// 选择列表项
	@Override
	public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
		if (parent == this.provinceSpinner) {
			// Position 0 is the leading entry, so the province is cleared and the city spinner is
			// emptied and disabled.
			if (position > 0) {
				this.province = this.app.areaList.get(position - 1);
				this.setupSpinner(this.citySpinner, this.buildNameArray(this.province.children));
				this.citySpinner.setEnabled(true);
			} else {
				this.province = null;
				this.setupSpinner(this.citySpinner, new String[]{});
				this.citySpinner.setEnabled(false);
			}
			// Any province change invalidates the lower levels, so the county spinner is emptied
			// and both city and county are cleared.
			this.setupSpinner(this.countySpinner, new String[]{});
			this.countySpinner.setEnabled(false);
			this.city = null;
			this.county = null;
		} else if (parent == this.citySpinner) {
			if (position > 0) {
				// Reachable only with a province set, since the city spinner gets entries and is
				// enabled only after a province is picked.
				this.city = this.province.children.get(position - 1);
				this.setupSpinner(this.countySpinner, this.buildNameArray(this.city.children));
				this.countySpinner.setEnabled(true);
			} else {
				this.city = null;
				this.setupSpinner(this.countySpinner, new String[]{});
				this.countySpinner.setEnabled(false);
			}
			this.county = null;
		} else if (parent == this.countySpinner) {
			if (position > 0) {
				this.county = this.city.children.get(position - 1);
			} else {
				this.county = null;
			}
		}
	}

	/**
	 * Losing the selection leaves province, city and county as they were.
	 */
	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		
	}
}
