/*
 * Runs the driver sign-up screen: it validates a phone number, gets an SMS code for it, and
 * registers the phone and password. For regType 1 it then binds the new account to app.openId and
 * hands the profile back to the caller. Each network call goes out through HttpRequestThread with
 * a byte type and comes back in onResponse, which stores the parsed result in a field and posts a
 * message; RegHandler then calls the matching on... method on the main thread. The config request
 * sent from onCreate refreshes app.systemParams, which is where the register request finds its
 * JGFIRMID value. After an SMS is sent, a worker thread drives a 60-second countdown on the code
 * button.
 */
package com.braberel.hcdriver.activity.user;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import app.net.http.HttpRequestThread;
import app.util.PhoneUtils;

import com.braberel.hcdriver.HDApplication;
import com.braberel.hcdriver.R;
import com.braberel.hcdriver.activity.SuperActivity;
import com.braberel.hcdriver.api.ApiConfig;
import com.braberel.hcdriver.api.ApiRequests;
import com.braberel.hcdriver.api.ResponseParser;
import response.DictEntryListWrapper;
import response.FlagWrapper;
import response.EmptyWrapper;
import response.VersionWrapper;
import response.ApiResponse;
import model.DictEntry;
import model.DriverProfile;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements Runnable so the activity itself is the body of the countdown thread started in
 * onSmsSent.
 */
public class RegActivity extends SuperActivity implements Runnable {

    /**
     * What values for regHandler. The literals 0 (SMS sent) and 30 (countdown tick) are also
     * handled there, so new values must not reuse them.
     */
    private static final int MESSAGE_REGISTERRESULT = 1;
    private static final int MESSAGE_SAVERESULT = 2;
    private static final int MESSAGE_CANUSEPHONE = 3;
    private static final int MESSAGE_DOREQUEST = 4;
    private static final int MESSAGE_PROTOCOL = 5;

    /**
     * Request code for the image code picker. onActivityResult acts on it only with RESULT_OK, so
     * a cancelled picker sends nothing and the chain stops there.
     */
    private static final int REQUEST_CAPTCHA = 3001;

    /**
     * 0 means plain registration and 1 means registration followed by the binding request; it is
     * read from the "type" extra in onCreate, defaulting to 0. Any other value leaves the title
     * unset and makes a successful registration do nothing further.
     */
    private int regType = 0;

    /**
     * Stays empty unless the image code picker returned one, and is sent with both the SMS request
     * and the register request.
     */
    private String captchaToken = "";
    /**
     * Captured when the code button is clicked. onActivityResult and onPhoneChecked reuse it, so
     * the SMS goes to the number that passed validation at that click, not to whatever the field
     * holds later.
     */
    private String phone = "";
    private String imageCode = "";

    /**
     * Built by onRegClick from the form, then read by submitRegister, submitProfile and
     * onSaveResult, which stores it as app.driverInfo.
     */
    private DriverProfile regInfo;

    /**
     * These result fields are written in onResponse just before a message is posted, and read by
     * the handler callbacks that the message triggers. Each callback therefore sees the result
     * stored for its own request.
     */
    private ApiResponse smsResult;
    private EmptyWrapper regResult;
    private DictEntryListWrapper initResult;
    private ApiResponse saveResult;
    private FlagWrapper phoneCheckResult;
    private DictEntryListWrapper apiListResult;
    private VersionWrapper protocolResult;

    private EditText phoneField;
    private EditText smsCodeField;
    private Button getCodeButton;
    private EditText passwordField;
    private EditText confirmPasswordField;
    private CheckBox protocolCheckBox;
    private TextView protocolText;
    private Button regButton;

    /**
     * Created in a field initializer, so it is bound to the looper of the thread that constructs
     * the activity, which is the main thread.
     */
    private RegHandler regHandler = new RegHandler(this);
    /**
     * Seconds left on the code button; onSmsSent resets it to 60 and only tickCountdown counts it
     * down.
     */
    private int countdown = 60;
    /**
     * volatile because the UI thread clears it while the countdown thread reads it in its loop.
     */
    private volatile boolean counting = false;

    /**
     * Static class that holds the activity through a weak reference, so queued messages do not
     * keep a finished activity reachable. Each case drops the message when the activity is already
     * gone.
     */
    private static class RegHandler extends Handler {

        private WeakReference<RegActivity> activityRef;

        public RegHandler(RegActivity a) {
            activityRef = new WeakReference<RegActivity>(a);
        }

        @Override
        public void handleMessage(Message msg) {
            RegActivity a = activityRef.get();
            switch (msg.what) {
                case 0:
                    if (a != null) {
                        a.onSmsSent();
                    }
                    break;

                case MESSAGE_REGISTERRESULT:
                    if (a != null) {
                        a.onRegisterResult();
                    }
                    break;

                case MESSAGE_SAVERESULT:
                    if (a != null) {
                        a.onSaveResult();
                    }
                    break;

                case MESSAGE_CANUSEPHONE:
                    if (a != null) {
                        a.onPhoneChecked();
                    }
                    break;

                case MESSAGE_DOREQUEST:
                    if (a != null) {
                        a.startApiRequest();
                    }
                    break;

                case MESSAGE_PROTOCOL:
                    if (a != null) {
                        a.showProtocol();
                    }
                    break;

                case 30:
                    if (a != null) {
                        a.tickCountdown();
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    }

    private void initTitle() {
        setupBackButton();

        switch (regType) {
            case 0:
                setTitle("注册司机");
                break;

            case 1:
                setTitle("完善资料");
                break;
        }
    }

    private void initViews() {
        phoneField = (EditText) findViewById(R.id.editTextPhone);
        smsCodeField = (EditText) findViewById(R.id.editTextSMSCheckcode);
        getCodeButton = (Button) findViewById(R.id.buttonGetCheckcode);
        // The activity is the listener for the code button, the protocol text and the register
        // button, and onClick tells them apart by identity.
        getCodeButton.setOnClickListener(this);
        passwordField = (EditText) findViewById(R.id.editTextPassword);
        confirmPasswordField = (EditText) findViewById(R.id.editTextConfirmPassword);
        protocolCheckBox = (CheckBox) findViewById(R.id.checkBox);
        protocolText = (TextView) findViewById(R.id.textViewDriverProtocol);
        protocolText.setOnClickListener(this);
        regButton = (Button) findViewById(R.id.buttonReg);
        regButton.setOnClickListener(this);
    }

    /**
     * Getting an SMS code is a chain. The phone-check request (117) goes first, and the SMS
     * request (62) is sent only if that number is not yet registered. When the login settings ask
     * for an image code before an SMS, the user first passes through the image code picker, which
     * supplies imageCode and captchaToken. Otherwise an empty image code is sent.
     */
    private void onGetCodeClick() {
        phone = phoneField.getText().toString().trim();
        if (phone.length() == 0) {
            showToastResId(R.string.pleaseInputPhone);
            return;
        }
        if (!PhoneUtils.isValidPhone(phone)) {
            showToastMessage("手机号码非法");
            return;
        }

        // Clears any code from an earlier attempt and moves focus to the field before either
        // branch below starts a request.
        smsCodeField.setText("");
        smsCodeField.requestFocus();

        // When this setting is true, the phone check waits until the picker returns in
        // onActivityResult.
        if (app.loginSettings.smsCaptchaEnabled) {
            openImageCodePicker(REQUEST_CAPTCHA);
        } else {
            requestPhoneCheck(phone);
            imageCode = "";
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CAPTCHA:
                    // Both extras are stored before the phone check goes out, because
                    // requestSmsCode reads imageCode and captchaToken later in the chain.
                    imageCode = data.getStringExtra("imageCode");
                    captchaToken = data.getStringExtra("captchaToken");
                    requestPhoneCheck(phone);
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void onPhoneChecked() {
        if (phoneCheckResult.flag) {
            showToastMessage("手机号已存在");
        } else {
            requestSmsCode(phone, imageCode);
        }
    }

    private void requestSmsCode(String phone, String imgCode) {
        // Sends the phone together with the image code, which is empty when no picker was used,
        // and captchaToken.
        new HttpRequestThread
                ((byte) 62
                        , ApiConfig.apiUrl
                        , ApiRequests.buildCaptchaSmsRequest(phone, imgCode, captchaToken)
                        , this);
    }

    /**
     * Reads the first entry of apiListResult, whose value is JSON array text, and takes the "api"
     * name and params.ID from the array's first object, then sends them as type 3. Any parse
     * failure, for example an empty entry list or a missing key, is swallowed and printed only in
     * debug builds.
     */
    private void startApiRequest() {
        try {
            String s = apiListResult.entries.get(0).value;
            JSONArray arr = new JSONArray(s);
            JSONObject obj = arr.getJSONObject(0);
            String api = obj.getString("api");
            JSONObject params = obj.getJSONObject("params");
            String id = params.getString("ID");
            requestApi(api, id);
        } catch (Exception e) {
            if (HDApplication.isDebug) {
                e.printStackTrace();
            }
        }
    }

    private void requestApi(String api, String id) {
        new HttpRequestThread
                ((byte) 3
                        , ApiConfig.apiUrl
                        , ApiRequests.buildIdRequest(api, id)
                        , this);
    }

    private void requestPhoneCheck(String phone) {
        new HttpRequestThread
                ((byte) 117
                        , ApiConfig.apiUrl
                        , ApiRequests.buildMoveTelRequest(phone)
                        , this);
    }

    /**
     * Runs on the main thread after a successful SMS request. It disables the button so no second
     * code can be asked for during the countdown, then starts a thread with this activity as its
     * Runnable.
     */
    private void onSmsSent() {
        showToastResId(R.string.getSMSCheckcodeSuccess);
        countdown = 60;
        getCodeButton.setEnabled(false);
        new Thread(this).start();
    }

    /**
     * Posts one tick per second to regHandler until counting is false. tickCountdown sets it false
     * at zero, and onDestroy sets it false as well. The thread only posts ticks; countdown itself
     * changes on the handler's thread.
     */
    @Override
    public void run() {
        // Set by the thread itself. When tickCountdown or onDestroy clears the flag, the loop ends
        // at its next check, at most one sleep later.
        counting = true;

        try {
            while (counting) {
                Thread.sleep(1000);
                regHandler.sendEmptyMessage(30);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Each tick shows the current value and then decrements it. Starting from 60 the button reads
     * 60S, 59S, down to 1S over 60 ticks; the 61st tick sees 0, restores the label, re-enables the
     * button and clears counting.
     */
    private void tickCountdown() {
        if (countdown == 0) {
            getCodeButton.setEnabled(true);
            getCodeButton.setText(R.string.getCheckcode);
            counting = false;
        } else {
            getCodeButton.setText(countdown + "S");
            countdown--;
        }
    }

    private void requestProtocol() {
        new HttpRequestThread
                ((byte) 2
                        , ApiConfig.apiUrl
                        , ApiRequests.buildAgreementRequest()
                        , this);
    }

    /**
     * Shows the agreement text from the type 2 response in a web content screen.
     */
    private void showProtocol() {
        openWebContent("司机注册协议", "", protocolResult.content, "");
    }

    /**
     * Checks run in a fixed order and stop at the first failure: empty phone, empty code, empty
     * password, empty confirmation, then password mismatch, phone format and the agreement box.
     * Values are trimmed first, so "abc " and "abc" count as equal passwords. The phone is read
     * from the field again here rather than taken from the phone member.
     */
    private void onRegClick() {
        String phone = phoneField.getText().toString().trim();
        String smsCode = smsCodeField.getText().toString().trim();
        String password = passwordField.getText().toString().trim();
        String confirmPassword = confirmPasswordField.getText().toString().trim();

        if (phone.length() == 0) {
            showToastResId(R.string.pleaseInputPhone);
            return;
        }
        if (smsCode.length() == 0) {
            showToastResId(R.string.pleaseInputCheckcode);
            return;
        }
        if (password.length() == 0) {
            showToastResId(R.string.pleaseInputPassword);
            return;
        }
        if (confirmPassword.length() == 0) {
            showToastResId(R.string.pleaseInputConfirmPassword);
            return;
        }
        if (!password.equals(confirmPassword)) {
            showToastResId(R.string.passwordAndConfirmPasswordNotEquals);
            return;
        }
        if (!PhoneUtils.isValidPhone(phone)) {
            showToastResId(R.string.phoneIllegal);
            return;
        }
        if (!protocolCheckBox.isChecked()) {
            showToastResId(R.string.pleaseFirstAgreeProtocol);
            return;
        }

        regInfo = new DriverProfile();
        regInfo.phone = phone;
        regInfo.password = password;
        regInfo.verifyCode = smsCode;

        submitRegister();
    }

    private void submitRegister() {
        String jgFirmId = "";
        // Linear search for the first entry coded "JGFIRMID"; when no entry matches, an empty firm
        // id is sent.
        for (int i = 0; i < app.systemParams.size(); i++) {
            DictEntry de = app.systemParams.get(i);
            if (de.code.equals("JGFIRMID")) {
                jgFirmId = de.value;
                break;
            }
        }
        new HttpRequestThread
                ((byte) 115
                        , ApiConfig.apiUrl
                        , ApiRequests.buildRegisterSmsRequest(regInfo, captchaToken, jgFirmId)
                        , this);
    }

    /**
     * Runs after a successful type 115 response. For regType 0 the flow ends here; for 1 it goes
     * on to the binding request, and the screen closes only in onSaveResult.
     */
    private void onRegisterResult() {
        switch (regType) {
            case 0:
                showToastMessage("注册成功");
                finish();
                break;

            case 1:
                submitProfile();
                break;
        }
    }

    /**
     * Called once from onCreate. A successful type 1 response replaces and saves app.systemParams,
     * which submitRegister later searches. A failed one leaves the old list in place and shows no
     * message.
     */
    private void loadInitData() {
        new HttpRequestThread
                ((byte) 1
                        , ApiConfig.apiUrl
                        , ApiRequests.buildConfigRequest()
                        , this
                        , false);
    }

    @Override
    public void onClick(View view) {
        // The superclass sees every click first; only the three views wired in initViews are
        // handled below.
        super.onClick(view);

        if (view == getCodeButton) {
            onGetCodeClick();
        } else if (view == protocolText) {
            requestProtocol();
        } else if (view == regButton) {
            onRegClick();
        }
    }

    /**
     * Sends app.openId with the phone and password just registered, as type 102.
     */
    private void submitProfile() {
        new HttpRequestThread
                ((byte) 102
                        , ApiConfig.apiUrl
                        , ApiRequests.buildWechatBindRequest(app.openId, regInfo.phone, regInfo.password)
                        , this);
    }

    /**
     * Publishes regInfo as app.driverInfo and returns RESULT_OK to the activity that started this
     * screen.
     */
    private void onSaveResult() {
        app.driverInfo = regInfo;
        setResult(RESULT_OK);
        finish();
    }

    protected void initScreen() {
        initTitle();
        initViews();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reg);

        Intent intent = getIntent();
        regType = intent.getIntExtra("type", 0);

        initScreen();

        loadInitData();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The countdown thread leaves its loop after its current one-second sleep.
        counting = false;
    }

    /**
     * Each case matches the byte type passed to its HttpRequestThread. Screen updates are posted
     * through regHandler rather than done here. On a failed result, pendingMessage is set before
     * message 100 is posted. Any exception while parsing posts 101 instead.
     */
    @Override
    public void onResponse(byte type, String body) {
        super.onResponse(type, body);

        try {
            switch (type) {
                case 1:
                    initResult = ResponseParser.parseParamList(body);
                    if (initResult.success) {
                        // The old list is emptied, replaced by the parsed entries, and persisted
                        // through saveSystemParams.
                        app.systemParams.clear();
                        app.systemParams = initResult.entries;
                        app.saveSystemParams();
                    }
                    break;

                case 62:
                    smsResult = ResponseParser.parseBaseResult(body);
                    if (smsResult.success) {
                        regHandler.sendEmptyMessage(0);
                    } else {
                        pendingMessage = smsResult.message;
                        handler.sendEmptyMessage(100);
                    }
                    break;

                case 115:
                    regResult = ResponseParser.parseUserId(body);
                    if (regResult.success) {
                        regHandler.sendEmptyMessage(MESSAGE_REGISTERRESULT);
                    } else {
                        pendingMessage = regResult.message;
                        handler.sendEmptyMessage(100);
                    }
                    break;

                case 102:
                    saveResult = ResponseParser.parseBaseResult(body);
                    if (saveResult.success) {
                        regHandler.sendEmptyMessage(MESSAGE_SAVERESULT);
                    } else {
                        pendingMessage = saveResult.message;
                        handler.sendEmptyMessage(100);
                    }
                    break;

                case 117:
                    phoneCheckResult = ResponseParser.parseFlag(body);
                    if (phoneCheckResult.success) {
                        regHandler.sendEmptyMessage(MESSAGE_CANUSEPHONE);
                    } else {
                        pendingMessage = phoneCheckResult.message;
                        handler.sendEmptyMessage(100);
                    }
                    break;

                // A failed type 3 result is dropped without a message, as is a failed type 1
                // result; every other type posts 100 on failure.
                case 3:
                    apiListResult = ResponseParser.parseParamList(body);
                    if (apiListResult.success) {
                        regHandler.sendEmptyMessage(MESSAGE_DOREQUEST);
                    }
                    break;

                case 2:
                    protocolResult = ResponseParser.parseContent(body);
                    if (protocolResult.success) {
                        regHandler.sendEmptyMessage(MESSAGE_PROTOCOL);
                    } else {
                        pendingMessage = protocolResult.message;
                        handler.sendEmptyMessage(100);
                    }
                    break;
            }
        } catch (Exception e) {
            handler.sendEmptyMessage(101);
        }
    }
}
