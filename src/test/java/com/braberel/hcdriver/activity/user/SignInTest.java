/*
 * Exercises getting into and out of the app against the test server: password and SMS-code login
 * with their input checks, registration, and WeChat sign-in driven through the SDK's message
 * channel. It also covers the server address setting, an expired session and logging out. Helpers
 * build screens directly with Robolectric instead of walking from the launcher, and they read the
 * shadow started-activity queues. Tests therefore drain a queue before acting whenever they need
 * its next entry. Results are checked on screen, in the server's records and tokens, and in the
 * app's driverInfo and saved preferences.
 */
package com.braberel.hcdriver.activity.user;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.braberel.hcdriver.AppTest;
import com.braberel.hcdriver.HDApplication;
import com.braberel.hcdriver.R;
import com.braberel.hcdriver.activity.MainActivity;
import com.braberel.hcdriver.activity.common.CommonWebContentActivity;
import com.braberel.hcdriver.activity.common.WXBindAccountActivity;
import com.braberel.hcdriver.activity.setting.SettingListActivity;
import com.braberel.hcdriver.activity.test.SettingServerAddressActivity;
import com.braberel.hcdriver.api.ApiConfig;
import com.braberel.hcdriver.example.AppRunner;
import com.braberel.hcdriver.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import app.storage.PrefUtils;
import backend.BackendServer;
import model.DriverProfile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** A2–A8: sign in, register, WeChat, server address, session expiry and log out. */
public class SignInTest extends AppTest {
    /**
     * Casts the application to its own class, so that tests can read driverInfo and openId and
     * reach its started-activity queue.
     */
    private HDApplication app() {
        return (HDApplication) AppRunner.context();
    }

    private Activity loginScreen() throws Exception {
        // The login screen is built and set up directly rather than reached from the launcher.
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The login settings (MT1001) arrive in the background.
        AppRunner.waitFor(3000, () -> PrefUtils.getPref(login, "SystemConfig").length() > 0);
        // Returned even if the wait timed out, since the wait's result is not checked.
        return login;
    }

    @Test
    public void passwordLoginChecksItsInputsAndRefusesShippers() throws Exception {
        Activity login = loginScreen();
        // An empty phone and then an empty password are refused, in that order, before any account
        // lookup.
        tap(login, R.id.buttonLogin);
        expectToast("请输入手机号");
        type(login, R.id.editTextPhone, "13800000003");
        tap(login, R.id.buttonLogin);
        expectToast("请输入密码");
        type(login, R.id.editTextPassword, "123456");
        tap(login, R.id.buttonLogin);
        // 13800000003 is a shipper account: it is refused with a toast and no screen opens.
        expectToast("货主账号请登录货主端");
        assertNull(Shadows.shadowOf(login).getNextStartedActivity());

        // The same number with a wrong password gets the generic credentials toast.
        type(login, R.id.editTextPassword, "wrong");
        tap(login, R.id.buttonLogin);
        expectToast("用户名或密码错误");

        // login returns the main screen, and its app field holds the signed-in driver.
        assertEquals("D1", login("13800000001", "123456").app.driverInfo.driverId);
    }

    @Test
    public void passwordLoginAsksForTheImageCodeWhenTheSettingsSaySo() throws Exception {
        // Turning on verifyCode in the server's login config before the screen loads makes
        // password login ask for the image code.
        server.db.getJSONObject("loginConfig").put("verifyCode", true);
        Activity login = loginScreen();
        type(login, R.id.editTextPhone, "13800000001");
        type(login, R.id.editTextPassword, "123456");
        tap(login, R.id.buttonLogin);
        answerImageCode(login);
        // Up to ten seconds are allowed for the main screen once the image code is answered.
        assertTrue(AppRunner.next(login, 10000) instanceof MainActivity);
    }

    @Test
    public void smsCodeLogin() throws Exception {
        Activity login = loginScreen();
        // Switching to SMS mode reveals the code field.
        tap(login, R.id.textViewLoginType);
        assertEquals(View.VISIBLE, login.findViewById(R.id.layoutSMSCheckcode).getVisibility());
        type(login, R.id.editTextPhone, "13800000001");
        tap(login, R.id.buttonGetCheckcode);
        answerImageCode(login);
        expectToast("获得验证码成功，请注意查收短信");

        // The code the server issued for this phone is typed exactly as stored.
        type(login, R.id.editTextSMSCheckcode, server.smsCodes.get("13800000001"));
        tap(login, R.id.buttonLogin);
        assertTrue(AppRunner.next(login, 10000) instanceof MainActivity);
        assertEquals("D1", app().driverInfo.driverId);
    }

    @Test
    public void registerANewDriverWhoCanThenLogIn() throws Exception {
        Activity login = loginScreen();
        tap(login, R.id.buttonReg);
        Activity reg = AppRunner.next(login, 1000);
        assertTrue(reg instanceof RegActivity);

        // The agreement opens in the shared web screen with HTML passed through
        // loadDataWithBaseURL, which must contain the agreement's title.
        tap(reg, R.id.textViewDriverProtocol);
        Activity agreement = AppRunner.next(reg, 5000);
        assertTrue(agreement instanceof CommonWebContentActivity);
        assertTrue(Shadows.shadowOf((android.webkit.WebView) agreement.findViewById(R.id.webViewContent))
                .getLastLoadDataWithBaseURL().data.contains("司机注册协议"));

        type(reg, R.id.editTextPhone, "13800000001");
        tap(reg, R.id.buttonGetCheckcode);
        answerImageCode(reg);
        // A number that already has an account is refused when the code is requested.
        expectToast("手机号已存在");

        type(reg, R.id.editTextPhone, "13900001234");
        tap(reg, R.id.buttonGetCheckcode);
        answerImageCode(reg);
        // Waits until the server has issued a code for the new number before reading it.
        AppRunner.waitFor(5000, () -> server.smsCodes.containsKey("13900001234"));
        type(reg, R.id.editTextSMSCheckcode, server.smsCodes.get("13900001234"));
        type(reg, R.id.editTextPassword, "abc123");
        type(reg, R.id.editTextConfirmPassword, "abc123");
        tap(reg, R.id.buttonReg);
        // With every field filled but the agreement box unchecked, registration is refused.
        expectToast("请先阅读并同意司机注册协议");
        tap(reg, R.id.checkBox);
        tap(reg, R.id.buttonReg);
        expectToast("注册成功");
        // Successful registration finishes the screen.
        assertTrue(reg.isFinishing());

        // The new account then logs in with the password it registered.
        login("13900001234", "abc123");
    }

    /** Plays WeChat's part: its answer to the sign-in request, sent through the SDK's own channel. */
    private Activity weChatAnswers(String code) throws Exception {
        // errCode 0 is the SDK's success value, so the app handles this as a granted sign-in
        // carrying the given code.
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = code;
        resp.errCode = 0;
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        // The message is addressed to this app's WXEntryActivity.
        args.targetPkgName = AppRunner.context().getPackageName();
        args.targetClassName = WXEntryActivity.class.getName();
        args.bundle = bundle;
        while (Shadows.shadowOf(app()).getNextStartedActivity() != null) ;
        MMessageActV2.send(AppRunner.context(), args);
        // The application's queue was drained above, so the intent send starts is the next entry.
        // Robolectric only records the start, so the entry screen is built from that intent here.
        Intent intent = Shadows.shadowOf(app()).getNextStartedActivity();
        return Robolectric.buildActivity(WXEntryActivity.class, intent).setup().get();
    }

    @Test
    public void weChatSignInBindsAnExistingAccountThenLogsIn() throws Exception {
        Activity login = loginScreen();
        tap(login, R.id.layoutWXLogin);
        // WeChat is not installed in the shadow package manager, so the login button only shows a
        // toast.
        expectToast("请首先安装微信app");

        Activity entry = weChatAnswers("code-1");
        // No account holds this code's openId yet, so the entry screen offers to bind one; the app
        // keeps the openId the server derives from the code.
        AppRunner.waitFor(5000, () -> entry.findViewById(R.id.layoutBind).getVisibility() == View.VISIBLE);
        assertEquals(BackendServer.openIdFor("code-1"), app().openId);
        tap(entry, R.id.layoutBind);
        // openedForResult returns the activity the entry screen started for result.
        Activity bind = openedForResult(entry);
        assertTrue(bind instanceof WXBindAccountActivity);
        type(bind, R.id.editTextPhone, "13800000001");
        type(bind, R.id.editTextPassword, "123456");
        tap(bind, R.id.buttonSubmit);
        AppRunner.waitFor(5000, bind::isFinishing);
        // Binding stores the openId on the phone's account record.
        assertEquals(BackendServer.openIdFor("code-1"), server.byPhone("13800000001").getString("OPENID"));
        // The screen waits to sign in without holding up the main thread.
        long handedBack = System.currentTimeMillis();
        // Handing back the bind result must return in under 1.5 seconds; the sign-in that follows
        // is awaited separately.
        returnResult(entry, bind);
        assertTrue(System.currentTimeMillis() - handedBack < 1500);
        assertTrue(AppRunner.next(entry, 10000) instanceof MainActivity);

        // Bound now: the next WeChat sign-in goes straight in.
        app().driverInfo = null;
        // driverInfo was cleared, so reaching the main screen again with D1 set shows this sign-in
        // succeeded by openId alone.
        assertTrue(AppRunner.next(weChatAnswers("code-1"), 10000) instanceof MainActivity);
        assertEquals("D1", app().driverInfo.driverId);
    }

    @Test
    public void weChatSignInRegistersANewDriver() throws Exception {
        Activity entry = weChatAnswers("code-2");
        // Code-2's openId belongs to no account, so the entry screen offers registration.
        AppRunner.waitFor(5000, () -> entry.findViewById(R.id.layoutReg).getVisibility() == View.VISIBLE);
        tap(entry, R.id.layoutReg);
        Activity reg = openedForResult(entry);
        assertTrue(reg instanceof RegActivity);
        type(reg, R.id.editTextPhone, "13900005678");
        tap(reg, R.id.buttonGetCheckcode);
        answerImageCode(reg);
        AppRunner.waitFor(5000, () -> server.smsCodes.containsKey("13900005678"));
        type(reg, R.id.editTextSMSCheckcode, server.smsCodes.get("13900005678"));
        type(reg, R.id.editTextPassword, "abc123");
        type(reg, R.id.editTextConfirmPassword, "abc123");
        tap(reg, R.id.checkBox);
        tap(reg, R.id.buttonReg);
        AppRunner.waitFor(5000, reg::isFinishing);
        // The newly registered account carries code-2's openId.
        assertEquals(BackendServer.openIdFor("code-2"), server.byPhone("13900005678").getString("OPENID"));
        returnResult(entry, reg);
        assertTrue(AppRunner.next(entry, 10000) instanceof MainActivity);
    }

    @Test
    public void serverAddressIsSavedAndUsedAtOnce() throws Exception {
        Activity setting = Robolectric.buildActivity(SettingServerAddressActivity.class).setup().get();
        // A single space counts as empty: the screen refuses it and stays open.
        type(setting, R.id.editTextAddress, " ");
        tap(setting, R.id.buttonOk);
        expectToast("服务器地址不能为空");
        assertFalse(setting.isFinishing());

        // A distinct path under the test server's root. After OK, "api" appended to it becomes the
        // API URL at once, and the address itself is saved in preferences.
        String address = server.rootUrl() + "other/";
        type(setting, R.id.editTextAddress, address);
        tap(setting, R.id.buttonOk);
        assertEquals(address + "api", ApiConfig.apiUrl);
        assertEquals(address, PrefUtils.getPref(setting, "serverAddress"));
        assertTrue(setting.isFinishing());
    }

    /** Lets requests fail with an expired token and returns the login screens the main screen opens. */
    private List<ActivityController<LoginActivity>> loginScreensOpened(
            MainActivity main) throws Exception {
        // Clearing the server's tokens invalidates the token the main screen holds for the
        // requests that follow.
        server.tokens.clear();
        // Switching tabs sends two requests, and the three-second pause lets both of them fail.
        tap(main, R.id.radioButtonKind1);
        tap(main, R.id.radioButtonKind2);
        AppRunner.waitFor(3000, () -> false);
        List<ActivityController<LoginActivity>> logins = new ArrayList<>();
        // Drains every started activity, building and setting up only those aimed at
        // LoginActivity, so their controllers can be destroyed later.
        for (Intent i; (i = Shadows.shadowOf(main).getNextStartedActivity()) != null; )
            if (i.getComponent() != null && i.getComponent().getClassName().equals(LoginActivity.class.getName()))
                logins.add(Robolectric.buildActivity(LoginActivity.class, i).setup());
        return logins;
    }

    @Test
    public void expiredSessionOpensTheLoginScreenOnceAndAgainAfterALogin() throws Exception {
        // running is static state on LoginActivity, so it is cleared first; this test's count then
        // starts from a known value.
        LoginActivity.running = false;
        // Two requests fail with the expired token; the login screen opens once.
        List<ActivityController<LoginActivity>> logins =
                loginScreensOpened(login("13800000001", "123456"));
        assertEquals(1, logins.size());
        MainActivity again = login(logins.get(0).get(), "13800000001", "123456");
        // The login screen ends under the new main screen, and the system destroys it.
        assertTrue(logins.get(0).get().isFinishing());
        // Destroying the controller runs the login screen's teardown; after that, another expiry
        // must open exactly one new login screen.
        logins.get(0).destroy();
        assertEquals(1, loginScreensOpened(again).size());
    }

    @Test
    public void logOutClearsTheSession() throws Exception {
        login("13800000001", "123456");
        // The settings list is built directly after login.
        Activity settings = Robolectric.buildActivity(SettingListActivity.class).setup().get();
        android.widget.ListView list = settings.findViewById(R.id.listViewSetting);
        // Position 5 is log out, which clears driverInfo at once and opens the login screen.
        list.performItemClick(null, 5, 5);
        assertNull(app().driverInfo);
        assertTrue(AppRunner.next(settings, 1000) instanceof LoginActivity);
        // Server tokens are removed in the background, so this waits and then asserts; a timeout
        // fails the test.
        AppRunner.waitFor(3000, () -> server.tokens.isEmpty());
        assertTrue(server.tokens.isEmpty());
        // The saved user info now parses to a profile with an empty token.
        assertEquals("", new DriverProfile(PrefUtils.getPref(settings, "userInfo")).token);
    }
}
