/*
 * Walks the settings list reached from a cold start: the launcher leads to login, then the My tab,
 * whose sixth menu row opens the list. Each test follows one row and checks input validation,
 * toasts, and what the test server stored. The rows used are 0 change password, 1 feedback, 2
 * version check, 3 about, 4 help, 6 funds password and 7 phone. Several tests then log in again
 * with the changed details to prove the change took effect on the server.
 */
package com.braberel.hcdriver.activity.setting;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.braberel.hcdriver.AppTest;
import com.braberel.hcdriver.R;
import com.braberel.hcdriver.activity.LogoActivity;
import com.braberel.hcdriver.activity.MainActivity;
import com.braberel.hcdriver.activity.common.CommonWebContentActivity;
import com.braberel.hcdriver.activity.user.LoginActivity;
import com.braberel.hcdriver.example.AppRunner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** G1–G7: the settings list and each of its rows. */
public class SettingsTest extends AppTest {
    /** The settings list: the app started at its launcher, then the My tab's last menu row. */
    private Activity settings() throws Exception {
        // The launcher screen hands over to the login screen by itself; up to fifteen seconds are
        // allowed for that first screen.
        Activity login = AppRunner.next(Robolectric.buildActivity(LogoActivity.class).setup().get(), 15000);
        // This login overload signs in on the screen the launcher opened rather than on a new one.
        MainActivity main = login(login, "13800000001", "123456");
        tap(main, R.id.layoutBottom3);
        Activity my = AppRunner.next(main, 1000);
        ((ListView) my.findViewById(R.id.listViewMy)).performItemClick(null, 5, 5);
        // Position 5 of the My list, its sixth row, opens the settings list.
        Activity settings = AppRunner.next(my, 1000);
        assertTrue(settings instanceof SettingListActivity);
        return settings;
    }

    /**
     * Clicks a settings row by position and returns the activity it starts within one second.
     */
    private static Activity row(Activity settings, int position) throws Exception {
        ListView list = settings.findViewById(R.id.listViewSetting);
        list.performItemClick(null, position, position);
        return AppRunner.next(settings, 1000);
    }

    @Test
    public void changePasswordThenOnlyTheNewOneLogsIn() throws Exception {
        Activity settings = settings();
        // The list has eight rows, so every position these tests use exists.
        assertEquals(8, ((ListView) settings.findViewById(R.id.listViewSetting)).getAdapter().getCount());
        Activity change = row(settings, 0);
        assertTrue(change instanceof ModifyPasswordActivity);
        tap(change, R.id.buttonSubmit);
        expectToast("请输入原密码");
        type(change, R.id.editTextOldPassword, "123456");
        type(change, R.id.editTextNewPassword, "654321");
        // A confirmation that differs from the new password in its last digit is refused.
        type(change, R.id.editTextConfirmPassword, "654320");
        tap(change, R.id.buttonSubmit);
        expectToast("新的密码和确认密码不相同");
        type(change, R.id.editTextConfirmPassword, "654321");
        tap(change, R.id.buttonSubmit);
        expectToast("修改成功");

        // A fresh login screen is built directly, and the two-second pause lets its start-up
        // requests finish before typing.
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        AppRunner.waitFor(2000, () -> false);
        type(login, R.id.editTextPhone, "13800000001");
        type(login, R.id.editTextPassword, "123456");
        tap(login, R.id.buttonLogin);
        // The old password is now refused, and the new one logs in.
        expectToast("用户名或密码错误");
        login("13800000001", "654321");
    }

    @Test
    public void fundsPasswordAndPhoneChange() throws Exception {
        Activity settings = settings();
        Activity funds = row(settings, 6);
        assertTrue(funds instanceof ModifyFundsPwdActivity);
        type(funds, R.id.editTextOldPassword, "654321");
        // A two-character password breaks the 6-to-16 letters-or-digits rule named in the toast.
        type(funds, R.id.editTextNewPassword, "12");
        type(funds, R.id.editTextConfirmPassword, "12");
        tap(funds, R.id.buttonSubmit);
        expectToast("密码须为6到16位的字母或数字");
        type(funds, R.id.editTextNewPassword, "abc123");
        type(funds, R.id.editTextConfirmPassword, "abc123");
        tap(funds, R.id.buttonSubmit);
        expectToast("修改成功");
        // The server stores the funds password as typed, under MONEYPWD.
        assertEquals("abc123", server.byId("D1").getString("MONEYPWD"));

        Activity phone = row(settings, 7);
        assertTrue(phone instanceof ModifyPhoneActivity);
        // The old number shown is the logged-in driver's phone.
        assertEquals("13800000001", ((TextView) phone.findViewById(R.id.textViewOldPhone)).getText().toString());
        type(phone, R.id.editTextNewPhone, "139");
        tap(phone, R.id.buttonGetCheckcode);
        expectToast("手机号码非法");
        type(phone, R.id.editTextNewPhone, "13900009999");
        tap(phone, R.id.buttonGetCheckcode);
        // The code request goes through the image-code step before the SMS is sent.
        answerImageCode(phone);
        expectToast("获得验证码成功，请注意查收短信");
        // The server keeps the last code it issued for each phone.
        String code = server.smsCodes.get("13900009999");
        type(phone, R.id.editTextLoginPassword, "123456");
        // Appending a 0 always yields a wrong code that is still all digits.
        type(phone, R.id.editTextSMSCheckcode, code + "0");
        tap(phone, R.id.buttonSubmit);
        expectToast("短信验证码错误");
        type(phone, R.id.editTextSMSCheckcode, code);
        tap(phone, R.id.buttonSubmit);
        expectToast("修改成功");
        // Logging in with the new number and the unchanged login password proves the phone was
        // changed on the server.
        login("13900009999", "123456");
    }

    @Test
    public void feedbackIsKept() throws Exception {
        Activity feedback = row(settings(), 1);
        assertTrue(feedback instanceof FeedbackActivity);
        tap(feedback, R.id.buttonSubmit);
        expectToast("反馈内容不能为空");
        type(feedback, R.id.editTextContent, "希望增加夜间模式");
        tap(feedback, R.id.buttonSubmit);
        expectToast("感谢您的宝贵意见和建议");
        // The server keeps feedback in its feedback array, with the text under SUGGMESS.
        assertEquals("希望增加夜间模式", server.db.getJSONArray("feedback").getJSONObject(0).getString("SUGGMESS"));
    }

    @Test
    public void versionRowSaysWhenTheAppIsCurrent() throws Exception {
        // The server's version matches the 1.0 shown on the About screen, so the check reports
        // that no upgrade is needed.
        server.db.getJSONObject("version").put("ver", "1.0");
        Activity settings = settings();
        ((ListView) settings.findViewById(R.id.listViewSetting)).performItemClick(null, 2, 2);
        expectToast("当前是最新版本，无需升级");

        // The server now reports a higher version. The queue of activities started for result is
        // drained next, so that the peek below sees only the upgrade prompt.
        server.db.getJSONObject("version").put("ver", "1.2");
        while (Shadows.shadowOf(settings).getNextStartedActivityForResult() != null) ;
        ((ListView) settings.findViewById(R.id.listViewSetting)).performItemClick(null, 2, 2);
        AppRunner.waitFor(5000, () -> Shadows.shadowOf(settings).peekNextStartedActivityForResult() != null);
        // Confirming the prompt leads to an install intent with the APK MIME type.
        confirm(settings);
        assertEquals("application/vnd.android.package-archive", installIntent(settings).getType());
    }

    @Test
    public void aboutAndHelp() throws Exception {
        Activity settings = settings();
        Activity about = row(settings, 3);
        assertTrue(about instanceof AboutActivity);
        ListView rows = about.findViewById(R.id.listViewAbout);
        // The About screen has two rows: the app name first, then the version.
        assertEquals(2, rows.getAdapter().getCount());
        TextView version = rows.getAdapter().getView(1, null, rows).findViewById(R.id.textViewContent);
        assertEquals("1.0", version.getText().toString());
        TextView name = rows.getAdapter().getView(0, null, rows).findViewById(R.id.textViewContent);
        assertEquals("货车司机", name.getText().toString());

        Activity help = row(settings, 4);
        assertTrue(help instanceof CommonWebContentActivity);
        // Help loads a local asset page in the shared web screen.
        assertEquals("file:///android_asset/help.html",
                Shadows.shadowOf((WebView) help.findViewById(R.id.webViewContent)).getLastLoadedUrl());
        // That asset is packaged with the app and is not empty.
        assertTrue(help.getAssets().open("help.html").available() > 0);
    }
}
