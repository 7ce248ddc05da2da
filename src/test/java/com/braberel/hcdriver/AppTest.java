package com.braberel.hcdriver;

import android.app.Activity;
import android.widget.EditText;

import com.braberel.hcdriver.activity.MainActivity;
import com.braberel.hcdriver.activity.user.LoginActivity;
import com.braberel.hcdriver.example.AppRunner;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import backend.BackendServer;

import static org.junit.Assert.assertTrue;

/** Runs each test against a fresh backend stand-in that the app's serverAddress points at. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class AppTest {
    protected AppRunner runner;
    protected BackendServer server;

    @Before
    public void startBackend() throws Exception {
        runner = new AppRunner();
        server = runner.server;
    }

    @After
    public void stopBackend() {
        runner.stop();
    }

    /** Logs in on the login screen as the user would and returns the main screen it opens. */
    protected MainActivity login(String phone, String password) throws Exception {
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.editTextPhone)).setText(phone);
        ((EditText) login.findViewById(R.id.editTextPassword)).setText(password);
        login.findViewById(R.id.buttonLogin).performClick();
        Activity main = AppRunner.next(login, 10000);
        assertTrue("login opened " + main, main instanceof MainActivity);
        return (MainActivity) main;
    }
}
