package com.braberel.hcdriver;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;
import android.view.View;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.braberel.hcdriver.activity.MainActivity;
import com.braberel.hcdriver.activity.common.CommonImageCodeActivity;
import com.braberel.hcdriver.activity.delivergoods.DeliverGoodsActivity;
import com.braberel.hcdriver.activity.user.LoginActivity;
import com.braberel.hcdriver.example.AppRunner;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;

import app.storage.PrefUtils;
import app.util.ImagePicker;
import backend.BackendServer;

import static org.junit.Assert.assertEquals;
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
        // Each test's device has its own storage folder; a new app process starts with fresh
        // statics that point into it.
        ImagePicker.cameraFilePath = Environment.getExternalStorageDirectory().getPath() + "/HCDriver/camera.jpg";
        java.lang.reflect.Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
    }

    @After
    public void stopBackend() {
        runner.stop();
    }

    protected static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    protected static void tap(Activity screen, int id) {
        screen.findViewById(id).performClick();
    }

    /** Waits until the latest toast says the text. */
    protected static void expectToast(String text) throws Exception {
        AppRunner.waitFor(10000, () -> text.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    /** Starts the screen the caller opened for a result. */
    protected static Activity openedForResult(Activity caller) throws Exception {
        ShadowActivity.IntentForResult started = Shadows.shadowOf(caller).getNextStartedActivityForResult();
        assertTrue("nothing opened for a result", started != null);
        Shadows.shadowOf(caller).getNextStartedActivity();
        return AppRunner.start(started.intent);
    }

    /** Hands the finished callee's result back to the caller, as the system would. */
    protected static void returnResult(Activity caller, Activity callee) throws Exception {
        assertTrue(callee.isFinishing());
        Shadows.shadowOf(caller).receiveResult(callee.getIntent(),
                Shadows.shadowOf(callee).getResultCode(), Shadows.shadowOf(callee).getResultIntent());
        AppRunner.waitFor(200, () -> false);
    }

    /** Plays the user reading the captcha picture once it shows: the code the stand-in drew for its token. */
    protected void answerImageCode(Activity caller) throws Exception {
        java.util.Set<String> earlier = new java.util.HashSet<>(server.captchas.keySet());
        Activity picker = openedForResult(caller);
        assertTrue(picker instanceof CommonImageCodeActivity);
        ImageView picture = picker.findViewById(R.id.imageViewVerifyCode);
        Drawable blank = picture.getDrawable();
        AppRunner.waitFor(5000, () -> picture.getDrawable() != blank);
        for (String token : server.captchas.keySet())
            if (!earlier.contains(token)) type(picker, R.id.editTextImageCode, server.captchas.get(token));
        tap(picker, R.id.buttonOk);
        returnResult(caller, picker);
    }

    /** Answers the confirm dialog the caller opened with its left button (RESULT_OK). */
    protected static void confirm(Activity caller) throws Exception {
        Activity dialog = openedForResult(caller);
        tap(dialog, R.id.buttonOk);
        returnResult(caller, dialog);
    }

    /** Plays a pull on the list from its start or its end, as the library reports it: refreshing until the app ends it. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    protected static void pull(PullToRefreshBase list, PullToRefreshBase.Mode from) throws Exception {
        java.lang.reflect.Field mode = PullToRefreshBase.class.getDeclaredField("mCurrentMode");
        mode.setAccessible(true);
        mode.set(list, from);
        java.lang.reflect.Field state = PullToRefreshBase.class.getDeclaredField("mState");
        state.setAccessible(true);
        state.set(list, PullToRefreshBase.State.REFRESHING);
        java.lang.reflect.Field listener = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener");
        listener.setAccessible(true);
        ((PullToRefreshBase.OnRefreshListener) listener.get(list)).onRefresh(list);
    }

    /** A pull that the server refuses, the session having expired meanwhile, still ends. */
    @SuppressWarnings("rawtypes")
    protected void pullEndsOnRefusal(PullToRefreshBase list, PullToRefreshBase.Mode from) throws Exception {
        server.tokens.clear();
        pull(list, from);
        assertTrue("still refreshing", AppRunner.waitFor(5000, () -> !list.isRefreshing()));
    }

    /**
     * Takes a photo for the screen: taps its image, picks "拍照" in the popup, then plays the
     * camera app (a picture in ImagePicker's camera file) and the crop app (the bitmap it returns).
     */
    protected static Bitmap takePhoto(Activity screen, int imageId, int color) throws Exception {
        Bitmap picture = camera(screen, imageId, color);
        ShadowActivity.IntentForResult crop = Shadows.shadowOf(screen).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        Shadows.shadowOf(screen).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("data", picture));
        return picture;
    }

    /** Taps the screen's image, picks "拍照" in the popup and plays the camera app. */
    protected static Bitmap camera(Activity screen, int imageId, int color) throws Exception {
        tap(screen, imageId);
        PopupWindow popup = Shadows.shadowOf(screen.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.textViewTakePhoto).performClick();
        ShadowActivity.IntentForResult camera = Shadows.shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Bitmap picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        picture.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(ImagePicker.cameraFilePath)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Shadows.shadowOf(screen).receiveResult(camera.intent, Activity.RESULT_OK, null);
        return picture;
    }

    /** Picks province, city and county (spinner positions, 0 = all) in the area picker the caller opened. */
    protected static void pickArea(Activity caller, int province, int city, int county) throws Exception {
        Activity picker = openedForResult(caller);
        int[] ids = {R.id.spinnerProvince, R.id.spinnerCity, R.id.spinnerCounty};
        int[] positions = {province, city, county};
        for (int i = 0; i < 3; i++) {
            ((Spinner) picker.findViewById(ids[i])).setSelection(positions[i]);
            AppRunner.waitFor(100, () -> false);
        }
        tap(picker, R.id.buttonOk);
        returnResult(caller, picker);
    }

    /** The rows of a list, not counting its header and footer views. */
    protected static int rows(ListView list) {
        Adapter adapter = list.getAdapter();
        if (adapter instanceof HeaderViewListAdapter) adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        return adapter == null ? 0 : adapter.getCount();
    }

    protected static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Opens the delivery screen from the home screen's bottom tab 1, as the driver does. */
    protected Activity delivery(MainActivity main) throws Exception {
        // The tab ignores taps in the first three seconds after the home screen starts.
        AppRunner.waitFor(3100, () -> false);
        while (Shadows.shadowOf(main).getNextStartedActivity() != null) ;
        tap(main, R.id.layoutBottom1);
        Activity deliver = AppRunner.next(main, 1000);
        assertTrue(deliver instanceof DeliverGoodsActivity);
        AppRunner.waitFor(5000, () -> deliver.findViewById(R.id.layoutContent).getVisibility() == View.VISIBLE
                || deliver.findViewById(R.id.layoutEmpty).getVisibility() == View.VISIBLE);
        return deliver;
    }

    /** Waits for the download the screen started and returns the intent it hands to the installer. */
    protected static Intent installIntent(Activity screen) throws Exception {
        final Intent[] install = new Intent[1];
        AppRunner.waitFor(10000, () -> {
            Intent i = Shadows.shadowOf(screen).getNextStartedActivity();
            if (i != null && Intent.ACTION_VIEW.equals(i.getAction())) install[0] = i;
            return install[0] != null;
        });
        assertTrue("no installer intent", install[0] != null);
        return install[0];
    }

    /** Logs in on the login screen as the user would and returns the main screen it opens. */
    protected MainActivity login(String phone, String password) throws Exception {
        return login(Robolectric.buildActivity(LoginActivity.class).setup().get(), phone, password);
    }

    /** Logs in on the given login screen and returns the main screen it opens. */
    protected MainActivity login(Activity login, String phone, String password) throws Exception {
        while (Shadows.shadowOf(login).getNextStartedActivity() != null) ;
        // The login settings (MT1001) arrive in the background, as a user reads the screen.
        AppRunner.waitFor(3000, () -> PrefUtils.getPref(login, "SystemConfig").length() > 0);
        type(login, R.id.editTextPhone, phone);
        type(login, R.id.editTextPassword, password);
        tap(login, R.id.buttonLogin);
        Activity main = AppRunner.next(login, 10000);
        assertTrue("login opened " + main, main instanceof MainActivity);
        return (MainActivity) main;
    }
}
