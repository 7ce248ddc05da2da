/*
 * Binds the app's stored WeChat openId to an existing driver account given by phone and password.
 * submitForm reads and checks the two fields, sendBindRequest posts them with the openId under
 * request type 102, and onResponse parses the reply for that type. On success bindHandler calls
 * onBindSuccess, which saves the entered account on app.driverInfo and finishes with RESULT_OK; on
 * failure the inherited handler receives message 100 or 101.
 */
package com.braberel.hcdriver.activity.common;

import android.app.Activity;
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
import model.DriverProfile;

import java.lang.ref.WeakReference;

/**
 * 绑定账号页
 */
public class WXBindAccountActivity extends SuperActivity {

    private EditText phoneEdit, passwordEdit;
    private Button submitButton;
    /**
     * Trimmed inputs from the last submit; sendBindRequest reads these fields, not the edit boxes.
     */
    private String phone = "", password = "";

    /**
     * Built from the entered phone and password only; becomes app.driverInfo on success.
     */
    private DriverProfile account;	//待绑定账号

    private ApiResponse response;

    // handler
    private BindHandler bindHandler = new BindHandler(this);

    /**
     * Static and holding the activity through a WeakReference, so queued messages do not keep a
     * finished activity in memory; a message arriving after the activity is collected is dropped.
     */
    private static class BindHandler extends Handler {

        private WeakReference<WXBindAccountActivity> activityRef;

        private BindHandler(WXBindAccountActivity activity) {
            activityRef = new WeakReference<WXBindAccountActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            WXBindAccountActivity activity = activityRef.get();
            if (msg.what == 0 && activity != null) {
                activity.onBindSuccess();
            }

            super.handleMessage(msg);
        }
    }



    /**
     * 扫描控件
     */
    private void bindViews() {
        phoneEdit = (EditText) findViewById(R.id.editTextPhone);
        passwordEdit = (EditText) findViewById(R.id.editTextPassword);
        submitButton = (Button) findViewById(R.id.buttonSubmit);
        submitButton.setOnClickListener(this);
    }


    /**
     * 设置顶部标题
     */
    private void initTitle() {
        setTitle(resources.getString(R.string.bindAccount));
    }


    /**
     * 发起绑定操作
     */
    private void sendBindRequest() {
        // The byte 102 tags the request so onResponse can recognize its reply; this activity is
        // passed as the callback.
        new HttpRequestThread((byte) 102, ApiConfig.apiUrl, ApiRequests.buildWechatBindRequest(app.openId, phone, password), this);
    }


    /**
     * 提交
     */
    private void submitForm() {
        phone = phoneEdit.getText().toString().trim();
        password = passwordEdit.getText().toString().trim();

        // After trimming, input of only spaces counts as empty; phone is checked before password,
        // so one message shows at a time.
        if (phone.length() == 0) {
            showToastMessage("手机号码不能为空");
        } else if (password.length() == 0) {
            showToastMessage("密码不能为空");
        } else {
            account = new DriverProfile();
            account.phone = phone;
            account.password = password;
            sendBindRequest();
        }
    }


    /**
     * 绑定成功
     */
    private void onBindSuccess() {
        // Stores the locally built profile, not data parsed from the server reply.
        app.driverInfo = account;

        setResult(Activity.RESULT_OK);
        finish();
    }


    @Override
    public void onResponse(byte type, String info) {
        super.onResponse(type, info);

        if (type == 102) {
            try {
                response = ResponseParser.parseBaseResult(info);
                if (response.success) {
                    // Success goes through bindHandler so onBindSuccess runs on the thread that
                    // created the activity. Failures go to the inherited handler: code 100 with
                    // the server message in pendingMessage, or 101 when parsing throws.
                    bindHandler.sendEmptyMessage(0);
                } else {
                    // pendingMessage carries the server's text to the inherited handler for
                    // message 100.
                    pendingMessage = response.message;
                    handler.sendEmptyMessage(100);
                }

            } catch (Exception e) {
                handler.sendEmptyMessage(101);
            }
        }
    }


    protected void initScreen() {
        initTitle();
        bindViews();
    }


    @Override
    public void onClick(View view) {
        // Only the submit button reacts here.
        if (view == submitButton) {
            submitForm();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wxbind_account);

        initScreen();
    }

}
