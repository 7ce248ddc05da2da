/*
 * Checks which screen the launcher leads to. Each test leaves or writes the userInfo preference
 * and may register tokens on the server. It then starts LogoActivity through startApp and asserts
 * the type of the screen that follows.
 */
package com.braberel.hcdriver.activity;

import android.app.Activity;

import com.braberel.hcdriver.AppTest;
import com.braberel.hcdriver.HDApplication;
import com.braberel.hcdriver.activity.user.LoginActivity;
import com.braberel.hcdriver.example.AppRunner;

import org.junit.Test;
import org.robolectric.Robolectric;

import app.storage.PrefUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A1: the launcher restores the session and opens the main screen, else the login screen. */
public class StartTest extends AppTest {
    /**
     * Builds and sets up the launcher, then passes it to AppRunner.next with a limit of 15000 to
     * get the screen it opens next.
     */
    private Activity startApp() throws Exception {
        Activity logo = Robolectric.buildActivity(LogoActivity.class).setup().get();
        return AppRunner.next(logo, 15000);
    }

    @Test
    public void savedTokenOpensMainAndNoSessionOpensLogin() throws Exception {
        assertTrue(startApp() instanceof LoginActivity);

        // The server maps saved-token to driver D1, so the restored session is accepted as that
        // driver.
        server.tokens.put("saved-token", "D1");
        PrefUtils.setPref(AppRunner.context(), "userInfo", "{\"account\":\"13800000001\",\"token\":\"saved-token\"}");
        assertTrue(startApp() instanceof MainActivity);
        assertEquals("D1", ((HDApplication) AppRunner.context()).driverInfo.driverId);
    }

    @Test
    public void expiredTokenFallsBackToSavedPassword() throws Exception {
        // The password is stored Base64-encoded ("123456").
        PrefUtils.setPref(AppRunner.context(), "userInfo",
                "{\"account\":\"13800000001\",\"token\":\"gone\",\"password\":\"MTIzNDU2\"}");
        // The token "gone" is not put in server.tokens here, so only the saved password can sign
        // the driver in again.
        assertTrue(startApp() instanceof MainActivity);
        // After the fresh sign-in, the stored userInfo must no longer hold the rejected token.
        String saved = PrefUtils.getPref(AppRunner.context(), "userInfo");
        assertTrue(saved, !saved.contains("\"gone\""));
    }
}
