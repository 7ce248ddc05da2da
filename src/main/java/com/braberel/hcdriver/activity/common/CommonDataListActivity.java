package com.braberel.hcdriver.activity.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.braberel.hcdriver.R;
import com.braberel.hcdriver.activity.SuperActivity;
import com.braberel.hcdriver.adapter.CommonDataAdapter;

// 通用数据列表界面
public class CommonDataListActivity extends SuperActivity implements AdapterView.OnItemClickListener {

	private String titleText = "";
	
	// 控件
	private ListView listView;

	// 事件处理--控件初始化
	
	// 列表
	private void initList() {
		this.listView = (ListView)findViewById(R.id.listViewData);
		
		// Rows come from app.dataListRows, so the returned position indexes that list.
		CommonDataAdapter adapter =new CommonDataAdapter(this,app.dataListRows);
		this.listView.setAdapter(adapter);
		this.listView.setOnItemClickListener(this);
	}
	
	// 标题、数据
	private void initTitleAndData() {
		// 后退
		this.setupBackButton();
		
		// 标题
		this.setTitle(this.titleText);
	}

	// 事件处理--刷新屏幕参数
	protected void initScreen() {
		// 列表
		this.initTitleAndData();
		this.initList();
	}

	// 活动--创建
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_common_data_list);
		
		// 读参数
		Intent intent = getIntent();
		// The title is read before initScreen so that setTitle gets the caller's text.
		this.titleText = intent.getStringExtra("titleStr");
		
		this.initScreen();
	}

	// 点选列表项
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		if (parent == this.listView) {
			Intent intent = new Intent();
			// The caller receives only the zero-based row index under "position", not the row's
			// data.
			intent.putExtra("position", position);
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
	}

}
