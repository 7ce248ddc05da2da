package com.braberel.hcdriver.example;

import android.app.Activity;
import android.widget.EditText;

import com.braberel.hcdriver.R;
import com.braberel.hcdriver.activity.LogoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in its host (not a test): the backend stand-in, then LogoActivity, and shows the
 * screen it opens. With -Dphone=... -Dpassword=... it logs in on that screen and shows the next.
 * Run: mvn test -Dtest=StartApp [-Dphone=13800000001 -Dpassword=123456]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        AppRunner runner = new AppRunner();
        try {
            System.out.println("Backend stand-in at " + runner.server.baseUrl());
            Activity logo = Robolectric.buildActivity(LogoActivity.class).setup().get();
            // next returns null when LogoActivity starts nothing within 15000 ms. show then does
            // nothing, and the login step is skipped.
            Activity screen = AppRunner.next(logo, 15000);
            show(screen);
            // An empty default turns the login step off when no phone is given. The password may
            // stay empty.
            String phone = System.getProperty("phone", ""), password = System.getProperty("password", "");
            // The casts assume that the opened screen holds the login layout's phone, password and
            // button views.
            if (screen != null && phone.length() > 0) {
                ((EditText) screen.findViewById(R.id.editTextPhone)).setText(phone);
                ((EditText) screen.findViewById(R.id.editTextPassword)).setText(password);
                screen.findViewById(R.id.buttonLogin).performClick();
                Activity main = AppRunner.next(screen, 15000);
                if (main == null) System.out.println("No next screen: the login was refused");
                else AppRunner.waitFor(3000, () -> false);
                show(main);
            }
        } finally {
            runner.stop();
        }
    }

    private static void show(Activity screen) throws Exception {
        // A null screen means nothing was opened, so no picture is taken.
        if (screen == null) return;
        String name = screen.getClass().getSimpleName();
        // The picture goes to target/screens/ under the activity's simple class name, and its path
        // is printed.
        System.out.println("Screen shown: " + name + ", picture: " + AppRunner.screenshot(screen, name));
    }
}
