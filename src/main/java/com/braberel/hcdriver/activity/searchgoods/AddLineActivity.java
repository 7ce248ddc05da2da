/*
 * Lets the driver name a route, pick its start and end areas, and send it to the server, closing
 * the screen on success. Tapping either area row opens the area selector with request code 1001 or
 * 1002. onActivityResult then copies app.selectedArea into beginPoint or endPoint. The add button
 * runs submitLine, which checks the input and sends request 32. onResponse passes success through
 * AddLineHandler to onAddSuccess, and passes failures to the inherited handler.
 */
package com.braberel.hcdriver.activity.searchgoods;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.net.http.HttpRequestThread;

import com.braberel.hcdriver.R;
import com.braberel.hcdriver.activity.SuperActivity;
import com.braberel.hcdriver.api.ApiConfig;
import com.braberel.hcdriver.api.ApiRequests;
import com.braberel.hcdriver.api.ResponseParser;
import response.ApiResponse;
import model.Area;
import model.RouteSegment;

import java.lang.ref.WeakReference;

public class AddLineActivity extends SuperActivity {
	private EditText lineNameInput;
	private LinearLayout beginLayout;
	private TextView beginNameView;
	private LinearLayout endLayout;
	private TextView endNameView;
	private Button addButton;
	
	private Area beginPoint, endPoint;
	private RouteSegment lineInfo;
	/**
	 * Created along with the activity, so it is bound to the looper of the thread that builds the
	 * activity. onResponse posts to it so that onAddSuccess runs on that thread.
	 */
	private AddLineHandler addLineHandler = new AddLineHandler(this);
	
	// Holds the activity weakly so a pending message does not keep it alive.
	private static class AddLineHandler extends Handler {
		private WeakReference<AddLineActivity> activityRef;
		
		private AddLineHandler(AddLineActivity activity) {
			activityRef = new WeakReference<AddLineActivity>(activity);
		}
		
		@Override
		public void handleMessage(Message msg) {
			final AddLineActivity act = activityRef.get();
			// Only message 0 is acted on, and only while the activity can still be reached; once
			// it has been collected, the success is dropped without a toast.
			if (msg.what == 0 && act != null) {
				act.onAddSuccess();
			}
			super.handleMessage(msg);
		}
	}
	
	private void onAddSuccess() {
		showToastMessage("添加成功");
		// Sets the shared app.locationReady flag before finish(), so the flag is already true when
		// this screen closes.
		app.locationReady = true;
		finish();
	}
	
	private void bindViews() {
		lineNameInput = (EditText) findViewById(R.id.editTextName);
		beginLayout = (LinearLayout) findViewById(R.id.layoutBegin);
		beginLayout.setOnClickListener(this);
		beginNameView = (TextView) findViewById(R.id.textViewBeginName);
		
		endLayout = (LinearLayout) findViewById(R.id.layoutEnd);
		endLayout.setOnClickListener(this);
		endNameView = (TextView) findViewById(R.id.textViewEndName);
		
		addButton = (Button) findViewById(R.id.buttonAddLine);
		addButton.setOnClickListener(this);
	}

	private void initTitleBar() {
		setupBackButton();
		setTitle(resources.getString(R.string.bottomTab0));
	}
	
	private void sendAddLineRequest() {
		// Request id 32 tags this call, and onResponse matches the same id, so the two values must
		// stay in step. The body is built from app.driverInfo and the lineInfo that submitLine has
		// just filled.
		new HttpRequestThread((byte) 32, ApiConfig.apiUrl, ApiRequests.buildLineRequest(app.driverInfo, lineInfo), this);
	}
	
	private void submitLine() {
		// Trimming makes a name of only spaces count as empty; for example, "  " becomes "" and
		// shows the name hint instead of sending.
		String name = lineNameInput.getText().toString().trim();
		if (name.length() == 0) {
			showToastResId(R.string.hintLineName);
			return;
		}
		// The checks run in the order name, begin, end, so each tap reports only the first missing
		// item.
		if (beginPoint == null) {
			showToastResId(R.string.selectBegin);
			return;
		}
		if (endPoint == null) {
			showToastResId(R.string.selectEnd);
			return;
		}
		// A new RouteSegment is made for each submit; only remark and the two area ids are set.
		lineInfo = new RouteSegment();
		lineInfo.remark = name;
		lineInfo.beginAreaId = beginPoint.areaId;
		lineInfo.endAreaId = endPoint.areaId;
		sendAddLineRequest();
	}
	
	@Override
	public void onResponse(byte requestId, String response) {
		super.onResponse(requestId, response);
		switch (requestId) {
		case 32:
			try {
				ApiResponse result = ResponseParser.parseBaseResult(response);
				if (result.success) {
					addLineHandler.sendEmptyMessage(0);
				} else {
					// pendingMessage is assigned before message 100 is posted. Error code GB2006
					// also posts message 200.
					pendingMessage = result.message;
					handler.sendEmptyMessage(100);
					if ("GB2006".equals(result.code)) {
						handler.sendEmptyMessage(200);
					}
				}
			} catch (Exception ex) {
				// Any exception thrown while parsing or reading the result posts message 101
				// instead.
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
			case 1001:
				beginPoint = app.selectedArea;
				// Clearing the shared slot means a later selection cannot read this stale area.
				app.selectedArea = null;
				beginNameView.setText(beginPoint.areaName);
				break;
			case 1002:
				endPoint = app.selectedArea;
				app.selectedArea = null;
				endNameView.setText(endPoint.areaName);
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		// reqCode stays 0 for any other view, and control falls through to the add-button check.
		int reqCode = 0;
		if (v == beginLayout)
			reqCode = 1001;
		else if (v == endLayout)
			reqCode = 1002;
		if (reqCode > 0) {
			openAreaSelector(reqCode);
			return;
		}
		if (v == addButton) {
			submitLine();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_line);
		initScreen();
	}

}
