/*
 * Splash screen that restores saved settings, tries to log the saved driver back in, and after a
 * timed wait opens either the main screen or the login screen. onCreate loads the preferences and,
 * when a stored token exists, sends a token login while a background thread waits. A successful
 * login response goes to LogoHandler, which stores the profile in app.driverInfo on the main
 * thread. The thread's final message then picks the next screen by whether that field is set. The
 * response and user fields are shared between the network callbacks and the handler.
 */
package com.braberel.hcdriver.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;

import app.net.http.HttpRequestThread;
import app.storage.PrefUtils;
import app.util.CommonUtils;

import com.braberel.hcdriver.HDApplication;
import com.braberel.hcdriver.R;
import com.braberel.hcdriver.activity.user.LoginActivity;
import com.braberel.hcdriver.api.ApiConfig;
import com.braberel.hcdriver.api.ApiRequests;
import com.braberel.hcdriver.api.ResponseParser;
import model.DriverProfile;
import model.LoginSettings;
import response.ProfileWrapper;

import java.lang.ref.WeakReference;

public class LogoActivity extends SuperActivity implements Runnable {
    private ProfileWrapper response;			   //登录响应
    private DriverProfile user;		               //当前用户信息
    private LogoHandler logoHandler = new LogoHandler(this);


    /**
     * Overridden with nothing, so a failed request shows no toast; the splash timer still ends in
     * enterApp, which opens the login screen while no profile is stored.
     */
    @Override
    public void onBadResponse(byte action, int errorCode) {

    }

    @Override
    public void onResponse(byte action, String result) {
        super.onResponse(action, result);

        try {
            switch (action) {
                // Token login result: on failure it falls back to a password login with the saved
                // credentials; on success message 1 makes the handler save the profile.
                case 113:
                    response = ResponseParser.parseLogin(result);
                    if (!response.success)
                        requestAutoLogin();
                    else
                        logoHandler.sendEmptyMessage(1);
                    break;

                // Password login fallback; a failure here leaves driverInfo null, so the user ends
                // up on the login screen.
                case 112://自动登录
                    response = ResponseParser.parseLogin(result);
                    if (response.success)
                        logoHandler.sendEmptyMessage(1);
                    break;
            }
        } catch (Exception ex) {}
    }

    @Override
    public void onError(byte action, String hint) {
    }

    private void loginWithToken(String token) {
        new HttpRequestThread((byte) 113, ApiConfig.apiUrl, ApiRequests.buildTokenRequest(token), this, false);
    }

    /**
     * Each stored value is applied only when non-empty; a saved server address replaces the base
     * URL and rebuilds the derived URLs before any request is sent. The token login starts only
     * when userInfo holds a non-empty token, and user is set at that moment, before
     * requestAutoLogin or saveUserInfo can read it.
     */
    private void loadSavedConfig() {
        HDApplication.versionName = CommonUtils.getVersionName(this);

        try {
            String address = PrefUtils.getPref(this, "serverAddress");
            if (address.length() > 0) {
                ApiConfig.baseUrl = address;
                ApiConfig.refreshUrls();
            }

            app.loadSystemParams();

            String config = PrefUtils.getPref(this, "SystemConfig");
            if (config.length() > 0)
                app.loginSettings = new LoginSettings(config);

            String userInfo = PrefUtils.getPref(this, "userInfo");
            if (userInfo.length() > 0) {
                DriverProfile driverProfile = new DriverProfile(userInfo);

                if (driverProfile.token.length() > 0) {
                    user = driverProfile;
                    loginWithToken(driverProfile.token);
                }
            }

            app.loadAreaList();
            app.loadCarLengthAndModel();
        } catch (Exception ex) {}
    }

    /**
     * Runs on the main thread via message 1. It keeps the account from the saved profile, takes
     * the fresh token from the response, and writes the merged profile back to the userInfo
     * preference so the next start logs in with the new token.
     */
    private void saveUserInfo() {
        app.driverInfo = response.profile;
        app.driverInfo.account = user.account;
        user.token = app.driverInfo.token;

        PrefUtils.setPref(this, "userInfo", user.toJson());
    }

    /**
     * Sends a password login (action 112) only when the saved profile has a password; otherwise
     * nothing is sent and the splash flow ends at the login screen.
     */
    private void requestAutoLogin() {
        if (user.password.length() > 0) {
            new HttpRequestThread((byte) 112, ApiConfig.apiUrl, ApiRequests.buildLoginRequest(user, ""), this, false);
        }
    }

    /**
     * A non-null app.driverInfo, set by saveUserInfo, means the automatic login succeeded.
     */
    private void enterApp() {
        openActivity(app.driverInfo == null ? LoginActivity.class : MainActivity.class);
        finish();
    }

    protected void initViews() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_logo);
        loadSavedConfig();
        initViews();
        new Thread(this).start();
    }

    /**
     * Back on the splash screen closes every activity in the stack, not just this one.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finishAllActivities();
            return true;
        } else
            return false;
    }

    /**
     * Waits 3 s, then checks app.driverInfo up to three times, one second apart. A profile found
     * at 3, 4 or 5 s enters at once; otherwise message 0 is sent after about 6 s anyway.
     */
    @Override
    public void run() {
        try {
            Thread.sleep(3000);

            for (int i = 0; i < 3; i++) {
                if (app.driverInfo != null) {
                    logoHandler.sendEmptyMessage(0);
                    return;
                } else
                    Thread.sleep(1000);
            }
            logoHandler.sendEmptyMessage(0);
        } catch (Exception ex) {}
    }

    /**
     * Holds the activity weakly so a pending message does not keep a finished splash screen alive;
     * message 1 saves the profile, message 0 leaves the splash screen.
     */
    private static class LogoHandler extends Handler {
        private WeakReference<LogoActivity> activityRef;

        private LogoHandler(LogoActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            LogoActivity activity = activityRef.get();

            switch (msg.what) {
                case 1:
                    if (activity != null)
                        activity.saveUserInfo();
                    break;

                case 0:
                    if (activity != null)
                        activity.enterApp();
                    break;
            }

            super.handleMessage(msg);
        }
    }
}
