/*
 * Runs the driver sign-in in two modes, password (loginMode 1) and SMS code (loginMode 0), and can
 * also start a WeChat authorization. On create it asks for login settings (code 50) and the
 * parameter list (code 1). Password login sends 112, then user info (4), and ends by saving
 * userInfo and opening MainActivity. SMS login sends 111 and then token login 113, which joins the
 * same path at the 112 reply. The image-code picker is opened with request codes 3001 and 3002,
 * and onActivityResult resumes the flow from the picked code.
 */
package com.braberel.hcdriver.activity.user;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.net.http.HttpRequestThread;
import app.storage.PrefUtils;
import app.util.CommonUtils;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.braberel.hcdriver.HDApplication;
import com.braberel.hcdriver.R;
import com.braberel.hcdriver.activity.MainActivity;
import com.braberel.hcdriver.activity.SuperActivity;
import com.braberel.hcdriver.activity.test.SettingServerAddressActivity;
import com.braberel.hcdriver.api.ApiConfig;
import com.braberel.hcdriver.api.ApiRequests;
import com.braberel.hcdriver.api.ResponseParser;
import model.DictEntry;
import model.DriverProfile;
import response.DictEntryListWrapper;
import response.ApiResponse;
import response.LoginSettingsWrapper;
import response.PairWrapper;
import response.ProfileWrapper;
import response.UserWrapper;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Login screen. Each request is tagged with a byte code. Its reply arrives in onResponse, and
 * follow-up steps are posted to loginHandler so they run in LoginHandler.handleMessage.
 */
public class LoginActivity extends SuperActivity {
    private LinearLayout smsLayout;
    private EditText phoneEdit;
    private EditText smsCodeEdit;
    private Button getCodeButton;
    private EditText passwordEdit;
    private TextView loginTypeView;
    private Button loginButton;
    private Button registerButton;
    private Button serverAddressButton;
    private LinearLayout wxLoginLayout;
    private LinearLayout contactLayout;

    /**
     * 0 means SMS-code mode and 1 means password mode, as toggleLoginMode and attemptLogin read
     * it; it starts in password mode.
     */
    private int loginMode = 1;
    /**
     * The profile for the current attempt, replaced by each requestSmsCode or attemptLogin; picker
     * results and the request builders read and fill it.
     */
    private DriverProfile userAccount;

    /**
     * Cleared in onDestroy.
     */
    public static boolean running = false;
    /**
     * Each of these keeps the last parsed reply for one request code, so the loginHandler step
     * that runs later can read it; a newer reply of the same code overwrites it.
     */
    private ApiResponse captchaResponse;
    private PairWrapper registerResponse;
    private ProfileWrapper loginResponse;
    private DictEntryListWrapper paramListResponse;
    private LoginSettingsWrapper systemConfigResponse;
    private UserWrapper userInfoResponse;

    /**
     * Built while the activity is constructed, so this Handler uses that thread's looper.
     */
    private LoginHandler loginHandler = new LoginHandler(this);
    private IWXAPI wxApi;

    private static class LoginHandler extends Handler {
        /**
         * Queued messages hold only a weak reference, so the activity can be collected; each case
         * below skips its step once it is gone.
         */
        private WeakReference<LoginActivity> activityRef;

        private LoginHandler(LoginActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            LoginActivity activity = activityRef.get();
            // 0 stores login settings, 1 handles a login token reply, 2 finishes after user info,
            // 3 confirms the SMS was sent, 4 continues after SMS registration.
            switch (msg.what) {
                case 0:
                    if (null != activity) {
                        activity.saveSystemConfig();
                    }
                    break;
                case 1:
                    if (null != activity) {
                        activity.onLoginResponse();
                    }
                    break;
                case 2:
                    if (null != activity) {
                        activity.onLoginSuccess();
                    }
                    break;
                case 3:
                    if (null != activity) {
                        activity.showSmsSentToast();
                    }
                    break;
                case 4:
                    if (null != activity) {
                        activity.continueAfterRegister();
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    }

    private void requestTokenLogin(String token) {
        // Code 113 is parsed the same way as 112 in onResponse, so this reply continues through
        // onLoginResponse.
        new HttpRequestThread((byte) 113, ApiConfig.apiUrl, ApiRequests.buildTokenRequest(token), this, false);
    }

    private void toggleLoginMode() {
        // Flips the mode and then matches the screen to it; mode 0 shows the SMS row, hides the
        // password box and labels the switch as password login.
        if (loginMode == 0) {
            loginMode = 1;
        } else {
            loginMode = 0;
        }
        switch (loginMode) {
            case 0:
                smsLayout.setVisibility(View.VISIBLE);
                passwordEdit.setVisibility(View.GONE);
                loginTypeView.setText(R.string.passwordLogin);
                break;
            case 1:
                smsLayout.setVisibility(View.GONE);
                passwordEdit.setVisibility(View.VISIBLE);
                loginTypeView.setText(R.string.smsLogin);
                break;
        }
    }

    /**
     * 点击获取验证码
     */
    private void requestSmsCode() {
        String phone = phoneEdit.getText().toString().trim();
        if (phone.length() == 0) {
            showToastResId(R.string.pleaseInputPhone);
            return;
        }
        // A fresh profile with only the phone; the 3002 picker result adds the image code and then
        // sends 110 to request the SMS.
        userAccount = new DriverProfile();
        userAccount.account = phone;

        openImageCodePicker(3002);
    }

    private void showSmsSentToast() {
        showToastMessage("获得验证码成功，请注意查收短信");
    }

    private void continueAfterRegister() {
        // registerResponse is the parsed 111 reply; its token and userId go into userAccount, and
        // app.driverInfo is set so onLoginResponse and onLoginSuccess can read the account later.
        userAccount.token = registerResponse.token;
        userAccount.driverId = registerResponse.userId;
        app.driverInfo = userAccount;

        requestTokenLogin(userAccount.token);
    }

    private void saveSystemConfig() {
        app.loginSettings = systemConfigResponse.loginSettings;
        // Also persists the settings as JSON under "SystemConfig".
        PrefUtils.setPref(this, "SystemConfig", app.loginSettings.toJson());
    }

    private void onLoginSuccess() {
        // The user-info reply replaces app.driverInfo, keeping the account and token from the
        // profile that onLoginResponse set.
        DriverProfile user = userInfoResponse.user;
        user.account = app.driverInfo.account;
        user.token = app.driverInfo.token;
        app.driverInfo = user;

        // Accounts with shipperStatus 2 stop here with a toast. Nothing is saved and MainActivity is
        // not opened.
        if (2 == app.driverInfo.shipperStatus) {
            showToastMessage("货主账号请登录货主端");
            return;
        }

        // Stores userAccount, not app.driverInfo; bindViews reads this key back to prefill the
        // phone field.
        PrefUtils.setPref(this, "userInfo", userAccount.toJson());
        openActivity(MainActivity.class);
        finish();
    }

    private void bindViews() {
        phoneEdit = (EditText)findViewById(R.id.editTextPhone);
        smsLayout = (LinearLayout) findViewById(R.id.layoutSMSCheckcode);
        smsCodeEdit = (EditText)findViewById(R.id.editTextSMSCheckcode);
        getCodeButton = (Button) findViewById(R.id.buttonGetCheckcode);
        getCodeButton.setOnClickListener(this);
        passwordEdit = (EditText)findViewById(R.id.editTextPassword);
        registerButton = (Button)findViewById(R.id.buttonReg);
        registerButton.setOnClickListener(this);
        loginTypeView = (TextView) findViewById(R.id.textViewLoginType);
        loginTypeView.setOnClickListener(this);
        loginButton = (Button)findViewById(R.id.buttonLogin);
        loginButton.setOnClickListener(this);
        serverAddressButton = (Button) findViewById(R.id.buttonSetServerAddress);
        serverAddressButton.setOnClickListener(this);
        wxLoginLayout = (LinearLayout) findViewById(R.id.layoutWXLogin);
        wxLoginLayout.setOnClickListener(this);
        contactLayout = (LinearLayout) findViewById(R.id.layoutContractCS);
        contactLayout.setOnClickListener(this);

        String loginInfo = PrefUtils.getPref(this, "userInfo");
        // An empty stored value means no earlier login, and the fields stay as laid out.
        if(loginInfo.length() > 0) {
            DriverProfile userTemp = new DriverProfile(loginInfo);
            phoneEdit.setText(userTemp.account);
            passwordEdit.requestFocus();
        }
    }

    private void attemptLogin() {
        String phone = phoneEdit.getText().toString().trim();
        String password = passwordEdit.getText().toString().trim();
        String smsCheckcode = smsCodeEdit.getText().toString().trim();

        if (phone.length() == 0) {
            showToastResId(R.string.pleaseInputPhone);
            return;
        }

        // Mode 0 needs only the SMS code and mode 1 only the password; the other field may be
        // empty.
        switch (loginMode) {
            case 0:
                if (smsCheckcode.length() == 0) {
                    showToastResId(R.string.pleaseInputCheckcode);
                    return;
                }
                break;
            case 1:
                if (password.length() == 0) {
                    showToastResId(R.string.pleaseInputPassword);
                    return;
                }
                break;
        }

        // All three inputs are stored whatever the mode, and the request builders pick what they
        // need.
        userAccount = new DriverProfile();
        userAccount.account = phone;
        userAccount.password = password;
        userAccount.smsCode = smsCheckcode;
        // loginVerifyCodeEnabled comes from the login settings stored by saveSystemConfig. Only
        // password mode goes through picker 3001 first.
        if (app.loginSettings.loginVerifyCodeEnabled && loginMode == 1) {
            openImageCodePicker(3001);
        } else {
            // Without a picker step, SMS mode sends 111 and password mode sends 112 straight away.
            switch (loginMode) {
                case 0:
                    requestRegister();
                    break;
                case 1:
                    requestPasswordLogin();
                    break;
            }
        }
    }

    private void onLoginResponse() {
        // loginResponse is the parsed 112 or 113 reply; token and driverId are copied into
        // userAccount because requestUserInfo builds its request from userAccount.
        app.driverInfo = loginResponse.profile;
        app.driverInfo.account = userAccount.account;
        userAccount.token = app.driverInfo.token;
        userAccount.driverId = app.driverInfo.driverId;
        requestUserInfo();
    }

    private void initWxApi() {
        wxApi = WXAPIFactory.createWXAPI(this, null);
        wxApi.registerApp(ApiConfig.wxAppId);
        // The registered API object is also kept on app for other screens.
        app.wxApi = wxApi;
    }

    private void requestCaptchaCheck() {
        // Sends the image code and captchaToken that the 3002 picker put into userAccount; success
        // only shows the "SMS sent" toast.
        new HttpRequestThread((byte) 110, ApiConfig.apiUrl, ApiRequests.buildVerifyRequest(userAccount), this);
    }

    private void requestSystemConfig() {
        new HttpRequestThread((byte) 50, ApiConfig.apiUrl, ApiRequests.buildInitRequest(), this, false);
    }

    private void requestPasswordLogin() {
        new HttpRequestThread((byte) 112, ApiConfig.apiUrl, ApiRequests.buildLoginRequest(userAccount, ""), this);
    }

    private void requestRegister() {
        new HttpRequestThread((byte) 111, ApiConfig.apiUrl, ApiRequests.buildSmsLoginRequest(userAccount), this);
    }


    private void requestConfigList() {
        new HttpRequestThread((byte) 1, ApiConfig.apiUrl, ApiRequests.buildConfigRequest(), this, false);
    }

    private void requestUserInfo() {
        // The code 4 reply leads to onLoginSuccess through loginHandler message 2.
        new HttpRequestThread((byte) 4, ApiConfig.apiUrl, ApiRequests.buildFirmInfoRequest(userAccount), this);
    }

    private void startWxLogin() {
        // This method only sends the authorization request; nothing in this class handles the
        // WeChat reply.
        if (!wxApi.isWXAppInstalled()) {
            showToastMessage("请首先安装微信app");
            return;
        }

        final SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "wechat_sdk_demo_test";
        wxApi.sendReq(req);
    }

    @Override
    public void onResponse(byte what, String response) {
        super.onResponse(what, response);
        // Any exception while parsing or reading a reply, such as a missing field, ends in handler
        // message 101 instead of a follow-up step.
        try {
            switch (what) {
                case 50:
                    systemConfigResponse = ResponseParser.parseLoginConfig(response);
                    if(systemConfigResponse.success) {
                        loginHandler.sendEmptyMessage(0);
                    } else {
                        // pendingMessage carries the server's message text to the handler for
                        // message 100.
                        pendingMessage = systemConfigResponse.message;
                        handler.sendEmptyMessage(100);
                    }
                    break;
                case 112: //手机号登录获取token
                case 113:
                    loginResponse = ResponseParser.parseLogin(response);
                    if(loginResponse.success) {
                        loginHandler.sendEmptyMessage(1);
                    } else {
                        pendingMessage = loginResponse.message;
                        handler.sendEmptyMessage(100);
                    }
                    break;
                case 111: //注册
                    registerResponse = ResponseParser.parseLoginToken(response);
                    if(registerResponse.success) {
                        loginHandler.sendEmptyMessage(4);
                    } else {
                        pendingMessage = registerResponse.message;
                        handler.sendEmptyMessage(100);
                    }
                    break;
                case 110://校验验证码逻辑
                    captchaResponse = ResponseParser.parseResultStatus(response);
                    if(captchaResponse.success) {
                        loginHandler.sendEmptyMessage(3);
                    } else {
                        pendingMessage = captchaResponse.message;
                        handler.sendEmptyMessage(100);
                    }
                    break;
                case 4:
                    userInfoResponse = ResponseParser.parseProfile(response);
                    if(userInfoResponse.success) {
                        loginHandler.sendEmptyMessage(2);
                    } else {
                        pendingMessage = userInfoResponse.message;
                        handler.sendEmptyMessage(100);
                    }
                    break;
                case 1:
                    // A failed parameter reply is ignored without a toast. On success the old list
                    // is cleared and replaced, saved, and any SERTEL entry sets serviceTel with
                    // spaces removed, e.g. "400 123 4567" becomes "4001234567"; with duplicates
                    // the last one wins.
                    paramListResponse = ResponseParser.parseParamList(response);
                    if (paramListResponse.success) {
                        app.systemParams.clear();
                        app.systemParams = paramListResponse.entries;
                        app.saveSystemParams();

                        for (int i = 0; i < app.systemParams.size(); i++) {
                            DictEntry param = app.systemParams.get(i);
                            if ("SERTEL".equals(param.code)) {
                                HDApplication.serviceTel = param.value.replaceAll(" ", "");
                            }
                        }
                    }
                    break;
            }
        } catch (Exception e) {
            handler.sendEmptyMessage(101);
        }
    }

    protected void initScreen() {
        bindViews();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        // Each branch returns, so one click triggers at most one action.
        if (v == getCodeButton) {
            requestSmsCode();
            return;
        }

        if (v == registerButton) {
            openActivity(RegActivity.class);
            return;
        }

        if (v == loginTypeView) {
            toggleLoginMode();
            return;
        }
        if (v == loginButton) {
            attemptLogin();
            return;
        }
        if (v == serverAddressButton) {
            openActivity(SettingServerAddressActivity.class);
            return;
        }

        if (v == wxLoginLayout) {
            startWxLogin();
            return;
        }
        if (v == contactLayout) {
            try {
                // Dials the number taken from the SERTEL parameter; any failure shows a toast.
                CommonUtils.dial(this, HDApplication.serviceTel);
            } catch (Exception e) {
                showToastMessage("拨打电话失败");
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled picker returns no result, so the SMS request or password login is not sent.
        if (resultCode == RESULT_OK) {
            switch(requestCode) {
                case 3002:
                    userAccount.verifyCode = data.getStringExtra("imageCode");
                    userAccount.captchaToken = data.getStringExtra("captchaToken");
                    // Clears any old SMS code before a new one is requested.
                    smsCodeEdit.setText("");
                    requestCaptchaCheck();
                    break;
                case 3001:
                    userAccount.verifyCode = data.getStringExtra("imageCode");
                    userAccount.captchaToken = data.getStringExtra("captchaToken");
                    requestPasswordLogin();
                    break;
            }
        }
        // super runs after the picker result is handled, whatever the result code.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        initScreen();
        // Both requests go out at once, and their replies can arrive in either order.
        requestSystemConfig();
        requestConfigList();
        initWxApi();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        running = false;
    }

    /**
     * Two presses of back exit the app. The first sets exitPending and schedules exitTask for 2000
     * ms; a second press before it runs calls finishAllActivities. Once the task has run,
     * exitTimeoutExpired stays true, so later first presses no longer schedule it.
     */
    private static boolean exitPending = false;
    private static boolean exitTimeoutExpired = false;
    Timer exitTimer = new Timer();
    TimerTask exitTask = new TimerTask() {
        @Override
        public void run() {
            exitPending = false;
            exitTimeoutExpired = true;
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!exitPending) {
                exitPending = true;
                showToastResId(R.string.reClickToQuit);
                if(!exitTimeoutExpired) {
                    exitTimer.schedule(exitTask, 2000);
                }
            } else {
                finishAllActivities();
            }
            return true;
        }
        // Keys other than back return false and are not passed to the superclass.
        return false;
    }
}
