/*
 * Shows a yes/no dialog whose title, message and optional button labels come from the launching
 * intent, and reports the choice to the caller before closing: RESULT_OK for the ok button,
 * RESULT_CANCELED for the cancel button. onCreate reads the extras first and only then calls
 * initScreen, so the views are filled with the caller's text.
 */
package com.braberel.hcdriver.activity.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.braberel.hcdriver.R;
import com.braberel.hcdriver.activity.SuperActivity;

// 通用询问提示框
public class CommonConfirmActivity extends SuperActivity {
	private String titleText = "";
	private String infoText = "";
	private String leftText = "";
	private String rightText = "";
	
	// 控件
	private Button okButton;					// 确定
	private Button cancelButton;				// 取消

	// 控件--初始化
	
	// 文字
	private void initTexts() {
		TextView textView = (TextView)findViewById(R.id.textViewDialogTitle);
		textView.setText(this.titleText);
		
		textView = (TextView)findViewById(R.id.textViewInfo);
		textView.setText(this.infoText);
	}
	
	// 按钮
	private void initButtons() {
		this.okButton = (Button)findViewById(R.id.buttonOk);
		this.okButton.setOnClickListener(this);
		
		this.cancelButton = (Button)findViewById(R.id.buttonCancel);
		this.cancelButton.setOnClickListener(this);
		
		// An absent or empty label keeps the button's text from the layout; only a non-empty extra
		// replaces it.
		if ((this.leftText != null) && (this.leftText.length() > 0)) {
			this.okButton.setText(this.leftText);
		}
		if ((this.rightText != null) && (this.rightText.length() > 0)) {
			this.cancelButton.setText(this.rightText);
		}
	}
	
	// 事件处理--刷新屏幕参数
	protected void initScreen() {
		// 控件--初始化
		
		// 文字
		this.initTexts();
		
		// 按钮
		this.initButtons();
	}

	// 事件处理--对用户交互事件进行处理
	@Override
	public void onClick(View v) {
		super.onClick(v);

		int resultCode;
		if (v == this.okButton) {
			resultCode = Activity.RESULT_OK;
		} else if (v == this.cancelButton) {
			resultCode = Activity.RESULT_CANCELED;
		} else {
			// Clicks on other views return here without setting a result or closing; the
			// superclass has already handled them.
			return;
		}
		
		setResult(resultCode);
		finish();
	}

	// 活动--创建
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_common_confirm);
		
		// 读取参数
		Intent intent = getIntent();
		// getStringExtra returns null for a missing key, so these fields can be null. initTexts
		// sets them as given, while initButtons checks for null.
		this.titleText = intent.getStringExtra("titleStr");
		this.infoText = intent.getStringExtra("info");
		this.leftText = intent.getStringExtra("leftStr");
		this.rightText = intent.getStringExtra("rightStr");
		
		this.initScreen();
	}
}
