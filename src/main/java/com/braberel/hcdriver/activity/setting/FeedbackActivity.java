/*
 * Lets the driver send a free-text suggestion. Tapping submit trims the text and rejects an empty
 * entry with a toast. Otherwise it builds a suggestion request from app.driverInfo and the
 * message, tagged with request code 27. onResponse picks out code 27 replies and parses them. On
 * success it posts message 0 to FeedbackHandler, which shows a thanks toast and finishes; failures
 * store pendingMessage and post codes to the inherited handler instead.
 */
package com.braberel.hcdriver.activity.setting;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import app.net.http.HttpRequestThread;

import com.braberel.hcdriver.R;
import com.braberel.hcdriver.activity.SuperActivity;
import com.braberel.hcdriver.api.ApiConfig;
import com.braberel.hcdriver.api.ApiRequests;
import com.braberel.hcdriver.api.ResponseParser;
import response.ApiResponse;

import java.lang.ref.WeakReference;

public class FeedbackActivity extends SuperActivity {

    private EditText contentEdit;
    private Button submitButton;

    /**
     * Built in a field initializer, so it is bound to the looper of the thread that creates the
     * activity.
     */
    private FeedbackHandler feedbackHandler = new FeedbackHandler(this);

    private void sendSuggestion(String message) {
        new HttpRequestThread((byte) 27,ApiConfig.apiUrl,ApiRequests.buildSuggestionRequest(app.driverInfo,message),this);
    }

    /**
     * Static with a WeakReference so a queued message does not keep a finished activity reachable;
     * if the activity has been collected, message 0 is dropped.
     */
    private static class FeedbackHandler extends Handler {
        private WeakReference<FeedbackActivity> activityRef;

        private FeedbackHandler(FeedbackActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            FeedbackActivity activity = this.activityRef.get();
            if (msg.what == 0 && activity != null) {
                activity.showSuccessAndFinish();
            }

            super.handleMessage(msg);
        }
    }

    private void showSuccessAndFinish() {
        showToastMessage("感谢您的宝贵意见和建议");
        finish();
    }

    private void initViews() {
        this.contentEdit = (EditText) this.findViewById(R.id.editTextContent);
        this.submitButton = (Button) this.findViewById(R.id.buttonSubmit);
        this.submitButton.setOnClickListener(this);
    }

    private void initTitle() {
        this.setupBackButton();
        this.setTitle("意见反馈");
    }

    private void submit() {
        String message = this.contentEdit.getText().toString().trim();
        // Whitespace-only input counts as empty because of the trim above.
        if (message.length() == 0) {
            showToastMessage("反馈内容不能为空");
        } else {
            this.sendSuggestion(message);
        }
    }

    @Override
    public void onResponse(byte responseCode, String responseData) {
        super.onResponse(responseCode, responseData);
        // Every code has already gone to the superclass; this class reacts only to its own 27.
        if (responseCode == 27) {
            try {
                ApiResponse response = ResponseParser.parseBaseResult(responseData);
                if (response.success) {
                    this.feedbackHandler.sendEmptyMessage(0);
                } else {
                    // Stored before posting 100, so pendingMessage already holds this reply's text
                    // when that message is queued.
                    this.pendingMessage = response.message;
                    this.handler.sendEmptyMessage(100);
                    if ("GB2006".equals(response.code)) {
                        this.handler.sendEmptyMessage(200);
                    }
                }
            } catch (Exception e) {
                // Any parse failure, including a malformed body, ends here with message 101 and no
                // toast or finish from this class.
                this.handler.sendEmptyMessage(101);
            }
        }
    }

    protected void initScreen() {
        this.initTitle();
        this.initViews();
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        if (view == this.submitButton) {
            this.submit();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_feedback);
        this.initScreen();
    }
}
