package com.braberel.hcdriver.example;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.braberel.hcdriver.api.ApiConfig;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.Callable;

import app.storage.PrefUtils;
import backend.BackendServer;

/**
 * Runs the app in its host: starts the backend stand-in, points the app's serverAddress setting
 * at it, and drives screens the way the app opens them.
 */
public class AppRunner {
    public final BackendServer server;

    public AppRunner() throws Exception {
        server = new BackendServer();
        // The host device has its shared storage mounted, as a phone with an SD card does.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        PrefUtils.setPref(context(), "serverAddress", server.baseUrl());
        // Screens started without LogoActivity use the address at once, as the setting screen does.
        ApiConfig.baseUrl = server.baseUrl();
        ApiConfig.refreshUrls();
        ApiConfig.wxTokenUrl = server.rootUrl() + "sns/oauth2/access_token";
        ApiConfig.walletUrl = server.rootUrl();
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Lets the main looper run, its clock keeping pace with real time, until the condition holds;
     * false after the timeout.
     */
    public static boolean waitFor(long millis, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + millis;
        long last = System.currentTimeMillis();
        while (true) {
            long now = System.currentTimeMillis();
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
            if (condition.call()) return true;
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(50);
        }
    }

    /** Waits for the activity to open its next screen, and starts that screen as the system would. */
    public static Activity next(Activity from, long millis) throws Exception {
        final Intent[] started = new Intent[1];
        waitFor(millis, () -> (started[0] = Shadows.shadowOf(from).getNextStartedActivity()) != null);
        if (started[0] == null) return null;
        return start(started[0]);
    }

    public static Activity start(Intent intent) throws Exception {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Saves what the activity shows as target/screens/NAME.png. */
    public static File screenshot(Activity activity, String name) throws Exception {
        View view = activity.getWindow().getDecorView();
        if (view.getWidth() == 0) {
            view.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
            view.layout(0, 0, 720, 1280);
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    public void stop() {
        server.stop();
    }
}
