/*
 * Walks the My tab and the screens behind it against the server. myTab signs a driver in and opens
 * the tab, menu opens a row of its list, and pullList reaches the list inside a pull-to-refresh
 * view. Tests fill the forms with helpers from AppTest, then check screen text and the server's
 * records through server.byId, server.db and server.files. Several tests edit a record returned by
 * server.byId and reopen the tab, and the app is expected to read those edits on the next login.
 * Screens opened for a result go through openedForResult and returnResult.
 */
package com.braberel.hcdriver.activity.my;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.braberel.hcdriver.AppTest;
import com.braberel.hcdriver.R;
import com.braberel.hcdriver.activity.MainActivity;
import com.braberel.hcdriver.activity.common.PhotoDemoActivity;
import com.braberel.hcdriver.activity.my.driver.AddDriverActivity;
import com.braberel.hcdriver.activity.my.driver.DriverListActivity;
import com.braberel.hcdriver.activity.my.paymentchannel.AddOrModifyPaymentChannelActivity;
import com.braberel.hcdriver.activity.my.paymentchannel.MyPaymentChannelListActivity;
import com.braberel.hcdriver.activity.my.wallet.H5WebContentActivity;
import com.braberel.hcdriver.activity.my.wallet.MyFundsDetailListActivity;
import com.braberel.hcdriver.activity.my.wallet.MyWalletActivity;
import com.braberel.hcdriver.activity.setting.SettingListActivity;
import com.braberel.hcdriver.api.ApiConfig;
import com.braberel.hcdriver.example.AppRunner;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.annotation.GraphicsMode;

import uk.co.senab.photoview.PhotoView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** F1–F9: the My tab, avatar, authentication, wallet, funds, payment channels and drivers. */
public class MyTest extends AppTest {
    /**
     * Signs in with the fixed password and returns the My screen once its wallet and order counter
     * have loaded.
     */
    private Activity myTab(String phone) throws Exception {
        MainActivity main = login(phone, "123456");
        // What the home screen opened by itself (the update offer) is not the tab's screen.
        while (Shadows.shadowOf(main).getNextStartedActivity() != null) ;
        tap(main, R.id.layoutBottom3);
        Activity my = AppRunner.next(main, 1000);
        assertTrue(my instanceof MyActivity);
        // The result of waitFor is ignored, so for a driver whose counter stays 0 this waits out
        // the 5000 limit and returns the screen anyway.
        AppRunner.waitFor(5000, () -> text(my, R.id.textViewMyWallet).length() > 0 && !text(my, R.id.textViewOrder0Num).equals("0"));
        return my;
    }

    private static ListView pullList(Activity screen, int id) {
        return ((PullToRefreshListView) screen.findViewById(id)).getRefreshableView();
    }

    /**
     * Clicks the given menu row, passing it as both position and id, and returns the screen it
     * opens.
     */
    private static Activity menu(Activity my, int row) throws Exception {
        ListView menu = my.findViewById(R.id.listViewMy);
        menu.performItemClick(null, row, row);
        return AppRunner.next(my, 1000);
    }

    @Test
    public void myTabShowsProfileCountersWalletAndMenu() throws Exception {
        Activity my = myTab("13800000001");
        assertEquals("3", text(my, R.id.textViewOrder0Num));
        assertEquals("1", text(my, R.id.textViewOrder1Num));
        assertEquals("1", text(my, R.id.textViewOrder2Num));
        // The total balance is 1200.50 available plus 100.00 frozen, the two amounts the wallet
        // screen shows in walletPagesAndFundsDetail.
        assertEquals("1300.50", text(my, R.id.textViewMyWallet));
        assertEquals("鲁A12345", text(my, R.id.textViewCarNo));
        assertEquals(View.VISIBLE, my.findViewById(R.id.layoutAuthed).getVisibility());
        // This driver's menu has six rows; rows 0, 1, 3, 4 and 5 are opened in the tests below.
        assertEquals(6, rows(my.findViewById(R.id.listViewMy)));

        ((ListView) my.findViewById(R.id.listViewMy)).performItemClick(null, 3, 3);
        // Row 3 dials the service number through a tel: URI.
        assertEquals("tel:4000000000", Shadows.shadowOf(my).getNextStartedActivity().getDataString());
        ((ListView) my.findViewById(R.id.listViewMy)).performItemClick(null, 4, 4);
        // Row 4 shares through an ACTION_SEND intent.
        assertEquals(Intent.ACTION_SEND, Shadows.shadowOf(my).getNextStartedActivity().getAction());
        assertTrue(menu(my, 5) instanceof SettingListActivity);

        // A driver in a company has no driver list in his menu.
        assertEquals(5, rows(myTab("13800000002").findViewById(R.id.listViewMy)));
    }

    @Test
    public void changeTheAvatar() throws Exception {
        Activity my = myTab("13800000001");
        // takePhoto fills the header image; the upload and profile update finish later, hence the
        // wait below.
        takePhoto(my, R.id.imageViewHeader, Color.MAGENTA);
        AppRunner.waitFor(8000, () -> server.byId("D1").getString("FIRMPHOTO").length() > 0);
        String path = server.byId("D1").getString("FIRMPHOTO");
        // The stored key starts with the avatar folder and is present in the file store.
        assertTrue(path.startsWith("CXWL_SJTX_PIC/") && server.files.containsKey(path));
    }

    @Test
    public void realNameAuthenticationThenItsReadOnlyView() throws Exception {
        // Status 0 marks D4 as not authenticated, so the tab offers the authentication form.
        server.byId("D4").put("GTSJ_STATUS", 0);
        Activity my = myTab("13800000004");
        tap(my, R.id.buttonNotAuth);
        Activity auth = AppRunner.next(my, 1000);
        assertTrue(auth instanceof RealNameAuthActivity);
        tap(auth, R.id.textViewIdCardPhotoDemo);
        assertTrue(AppRunner.next(auth, 1000) instanceof PhotoDemoActivity);
        // The company spinner fills from the server; two entries are expected.
        AppRunner.waitFor(5000, () -> ((Spinner) auth.findViewById(R.id.spinnerCompany)).getCount() == 2);
        assertEquals(2, ((Spinner) auth.findViewById(R.id.spinnerCompany)).getCount());

        tap(auth, R.id.buttonSubmit);
        // With nothing typed, the first check is the driver's name.
        expectToast("请输入司机姓名");
        type(auth, R.id.editTextName, "赵六");
        type(auth, R.id.editTextIdNo, "370112199202020033");
        // The driver picks 男 by its label and leaves the optional qualification items out.
        RadioGroup sexes = auth.findViewById(R.id.radioGroupSex);
        // The button is matched by its label, so the pick does not depend on the order of the
        // buttons in the group.
        for (int i = 0; i < sexes.getChildCount(); i++)
            if (((RadioButton) sexes.getChildAt(i)).getText().toString().equals("男")) sexes.getChildAt(i).performClick();
        // The header, both ID card sides and the driver licence are taken before the form is sent.
        int[] photos = {R.id.imageViewHeader, R.id.imageViewIdCardPhoto, R.id.imageViewIdCardPhoto2, R.id.imageViewDriverLicence};
        for (int photo : photos) takePhoto(auth, photo, Color.CYAN);
        tap(auth, R.id.buttonSubmit);
        // While the photos go up, the button can't start a second sending.
        assertFalse(auth.findViewById(R.id.buttonSubmit).isEnabled());
        expectToast("上传成功，请耐心等待审核");
        JSONObject d4 = server.byId("D4");
        // Status 1 is the under-review state that the next screens show read-only.
        assertEquals(1, d4.getInt("GTSJ_STATUS"));
        assertTrue(d4.getString("DRVPHOTO").startsWith("CXWL_JSZ_PIC/"));

        // Under review: read-only, photos open zoomable.
        Activity myAgain = myTab("13800000004");
        tap(myAgain, R.id.buttonNotAuth);
        Activity again = AppRunner.next(myAgain, 1000);
        // Under review, the form hides its submit button.
        assertEquals(View.GONE, again.findViewById(R.id.buttonSubmit).getVisibility());
        // The stored photos load from the stand-in; a tap shows one zoomable.
        AppRunner.waitFor(5000, () -> {
            // The tap is retried inside waitFor until the stored photo has loaded and the tap
            // opens the zoom popup.
            tap(again, R.id.imageViewHeader);
            PopupWindow popup = Shadows.shadowOf(again.getApplication()).getLatestPopupWindow();
            return popup != null && popup.getContentView().findViewById(R.id.layoutPopup) != null;
        });
        PopupWindow zoom = Shadows.shadowOf(again.getApplication()).getLatestPopupWindow();
        // The popup's first child is a PhotoView, the zoomable view.
        assertTrue(((android.view.ViewGroup) zoom.getContentView().findViewById(R.id.layoutPopup)).getChildAt(0) instanceof PhotoView);

        // Once approved, 我的认证 shows the gender picked.
        d4.put("GTSJ_STATUS", 2);
        // d4 is the server's own record, so status 2 is what the app reads on this fresh login.
        Activity approved = myTab("13800000004");
        tap(approved, R.id.layoutAuthed);
        Activity info = AppRunner.next(approved, 1000);
        assertTrue(info instanceof MyAuthInfoActivity);
        // The gender picked in the form is stored and shown back.
        assertEquals("男", text(info, R.id.textViewSex));
    }

    @Test
    public void truckAuthentication() throws Exception {
        Activity my = myTab("13800000004");
        tap(my, R.id.buttonBindTruck);
        Activity truck = AppRunner.next(my, 1000);
        assertTrue(truck instanceof TruckAuthActivity);
        // Truck length and model are chosen in picker screens opened for a result.
        tap(truck, R.id.layoutTruckLength);
        Activity lengths = openedForResult(truck);
        ((ListView) lengths.findViewById(R.id.listViewData)).performItemClick(null, 2, 2);
        // Position 2 of the length list returns 9.6 m to the form.
        returnResult(truck, lengths);
        assertEquals("9.6米", text(truck, R.id.textViewTruckLength));
        tap(truck, R.id.layoutTruckModel);
        Activity models = openedForResult(truck);
        ((ListView) models.findViewById(R.id.listViewData)).performItemClick(null, 1, 1);
        // Position 1 of the model list gives the model stored as CARMODEL below.
        returnResult(truck, models);

        tap(truck, R.id.buttonSubmit);
        // With the pickers set but no plate, the plate number is the first check to fail.
        expectToast("请输入车牌号");
        type(truck, R.id.editTextCarNo, "鲁B54321");
        type(truck, R.id.editTextTruckWeight, "25");
        type(truck, R.id.editTextDrivingLicenceNo, "XS370200009");
        takePhoto(truck, R.id.imageViewTruckFrontPhoto, Color.GRAY);
        takePhoto(truck, R.id.imageViewDrivingLicence, Color.DKGRAY);
        takePhoto(truck, R.id.imageViewDrivingLicenceAttach, Color.LTGRAY);
        tap(truck, R.id.buttonSubmit);
        expectToast("添加成功");
        JSONObject d4 = server.byId("D4");
        assertEquals("鲁B54321", d4.getString("PLATECODE"));
        assertEquals("厢式", d4.getString("CARMODEL"));
        // CARSTATUS 1 marks the truck as submitted.
        assertEquals(1, d4.getInt("CARSTATUS"));

        // The 行驶证 photo reads back from the store it was uploaded to.
        String front = d4.getString("DRILICE_FRONT");
        // DRILICE_FRONT keeps the key of the uploaded licence photo inside its folder.
        assertTrue(front.startsWith("CXWL_XSZ_PIC/"));
        myTab("13800000004");
        // A one-element array lets the lambda below store the tag it reads, since captured locals
        // must be effectively final.
        final String[] loaded = new String[1];
        Activity view = AppRunner.start(new Intent(AppRunner.context(), TruckAuthActivity.class));
        // The image view's tag holds the address the photo was loaded from.
        AppRunner.waitFor(5000, () -> (loaded[0] = (String) view.findViewById(R.id.imageViewDrivingLicence).getTag()) != null);
        // That address names the photo's folder as type and its stored key as path.
        assertTrue(loaded[0], loaded[0].contains("type=CXWL_XSZ_PIC&path=" + front));

        // Rejected: the driver sends the same vehicle again once its stored photos have shown.
        d4.put("CARSTATUS", 3);
        // Status 3 marks the truck as rejected, and the form opens with the stored data so it can
        // be sent again.
        myTab("13800000004");
        Activity again = AppRunner.start(new Intent(AppRunner.context(), TruckAuthActivity.class));
        int[] photos = {R.id.imageViewTruckFrontPhoto, R.id.imageViewDrivingLicence, R.id.imageViewDrivingLicenceAttach};
        Drawable[] blank = new Drawable[3];
        // The drawables present before loading are kept, so the wait below can tell when every
        // photo has been replaced.
        for (int i = 0; i < 3; i++) blank[i] = ((ImageView) again.findViewById(photos[i])).getDrawable();
        AppRunner.waitFor(8000, () -> {
            // Any view still holding its first drawable means loading is not done yet.
            for (int i = 0; i < 3; i++) if (((ImageView) again.findViewById(photos[i])).getDrawable() == blank[i]) return false;
            return true;
        });
        // Submitting with only the loaded photos still sends, and the status returns to 1.
        tap(again, R.id.buttonSubmit);
        assertTrue(AppRunner.waitFor(8000, () -> d4.getInt("CARSTATUS") == 1));
        expectToast("添加成功");
    }

    @Test
    public void myAuthenticationShowsTheProfile() throws Exception {
        Activity my = myTab("13800000001");
        tap(my, R.id.layoutAuthed);
        Activity info = AppRunner.next(my, 1000);
        assertTrue(info instanceof MyAuthInfoActivity);
        // The profile fills in from the server after the screen opens.
        AppRunner.waitFor(5000, () -> text(info, R.id.editTextIdNo).length() > 0);
        assertEquals("370102199001010011", text(info, R.id.editTextIdNo));
        assertEquals("张三", text(info, R.id.editTextName));
        assertEquals("Q370100001", text(info, R.id.editTextQuacerNum));
    }

    @Test
    public void walletPagesAndFundsDetail() throws Exception {
        Activity my = myTab("13800000001");
        tap(my, R.id.layoutMyWallet);
        Activity wallet = AppRunner.next(my, 1000);
        assertTrue(wallet instanceof MyWalletActivity);
        AppRunner.waitFor(5000, () -> text(wallet, R.id.textViewOutableMoney).length() > 0);
        assertEquals("1200.50", text(wallet, R.id.textViewOutableMoney));
        assertEquals("100.00", text(wallet, R.id.textViewFrzMoney));

        tap(wallet, R.id.buttonRecharge);
        Activity page = AppRunner.next(wallet, 1000);
        assertTrue(page instanceof H5WebContentActivity);
        String url = Shadows.shadowOf((WebView) page.findViewById(R.id.webViewContent)).getLastLoadedUrl();
        // The recharge page URL is built from ApiConfig.walletUrl with the INMONEY type and the
        // driver's firmId.
        assertTrue(url, url.startsWith(ApiConfig.walletUrl + "bzbtl-adapter/BUSDEAL/SKIPVIEW?TYPE=INMONEY&firmId="));
        // The page's bridge closes the screen.
        Object bridge = Shadows.shadowOf((WebView) page.findViewById(R.id.webViewContent)).getJavascriptInterface("czzditApp");
        // Reflection reaches close on the bridge, whose class is not visible here; setAccessible
        // lets the call through even if that class is not public.
        java.lang.reflect.Method close = bridge.getClass().getMethod("close");
        close.setAccessible(true);
        close.invoke(bridge);
        assertTrue(page.isFinishing());

        ((ListView) wallet.findViewById(R.id.listView)).performItemClick(null, 1, 1);
        // Row 1 of the wallet list opens the funds detail.
        Activity funds = AppRunner.next(wallet, 1000);
        assertTrue(funds instanceof MyFundsDetailListActivity);
        ListView all = pullList(funds, R.id.pullToRefreshListView0);
        // The first page gives ten rows; pulling from the end loads the next page, which adds two
        // more.
        assertTrue(AppRunner.waitFor(5000, () -> rows(all) == 10));
        pull((PullToRefreshBase) funds.findViewById(R.id.pullToRefreshListView0), PullToRefreshBase.Mode.PULL_FROM_END);
        assertTrue(AppRunner.waitFor(5000, () -> rows(all) == 12));
        // The second kind has its own list, with three rows.
        tap(funds, R.id.radioButtonKind1);
        ListView today = pullList(funds, R.id.pullToRefreshListView1);
        assertTrue(AppRunner.waitFor(5000, () -> rows(today) == 3));
        // A refused pull from the start must still end the refresh.
        pullEndsOnRefusal((PullToRefreshBase) funds.findViewById(R.id.pullToRefreshListView1), PullToRefreshBase.Mode.PULL_FROM_START);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)  // as the app starts; the camera's QR code is decoded natively
    public void paymentChannelsAddEditAndDelete() throws Exception {
        Activity channels = menu(myTab("13800000001"), 1);
        assertTrue(channels instanceof MyPaymentChannelListActivity);
        ListView list = pullList(channels, R.id.pullToRefreshListView);
        // The driver starts with two stored channels.
        assertTrue(AppRunner.waitFor(5000, () -> rows(list) == 2));

        // Two adds in a row: each new channel is a row of its own.
        for (String name : new String[]{"张三工资卡", "张三备用卡"}) {
            // Each round opens the add form and picks type 2; the first submit fails on the
            // missing bank, and the second succeeds.
            tap(channels, R.id.buttonTitleRight);
            Activity add = AppRunner.next(channels, 1000);
            assertTrue(add instanceof AddOrModifyPaymentChannelActivity);
            ((Spinner) add.findViewById(R.id.spinnerType)).setSelection(2);
            // The condition never holds, so this only lets 100 pass for the selection to take
            // effect before typing.
            AppRunner.waitFor(100, () -> false);
            type(add, R.id.editTextAccountName, name);
            // Both names have five characters, so both accounts get the same number ending in 5,
            // and the rows must still stay separate.
            type(add, R.id.editTextAccountNo, "62220200000000" + name.length());
            tap(add, R.id.buttonSubmit);
            expectToast("请输入开户银行");
            type(add, R.id.editTextOpenBank, "中国银行");
            type(add, R.id.editTextOpenZBank, "青岛支行");
            tap(add, R.id.buttonSubmit);
            expectToast("操作成功");
            // The finished form's intent is drained, then onResume is called by hand so the list
            // loads again.
            Shadows.shadowOf(channels).getNextStartedActivity();
            ((MyPaymentChannelListActivity) channels).onResume();
        }
        assertEquals(4, rows(list));
        // Rows 1 and 2 hold different objects, so the second add did not replace the first.
        assertFalse(list.getAdapter().getItem(1) == list.getAdapter().getItem(2));

        // A QR code channel, its code taken with the camera.
        tap(channels, R.id.buttonTitleRight);
        Activity qr = AppRunner.next(channels, 1000);
        type(qr, R.id.editTextAccountName, "张三微信");
        type(qr, R.id.editTextAccountNo, "zhangsan");
        // The driver has let the app use the camera and storage.
        Shadows.shadowOf(qr.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // camera feeds a picture into the QR code view; success is judged only by the form
        // closing.
        camera(qr, R.id.imageViewQrCode, Color.BLACK);
        tap(qr, R.id.buttonSubmit);
        assertTrue(AppRunner.waitFor(8000, qr::isFinishing));
        ((MyPaymentChannelListActivity) channels).onResume();
        // After the refresh, the list shows the fifth channel.
        assertEquals(5, rows(list));

        // The new channel, at the top, edited without a new picture: its stored code, once shown, is kept.
        list.performItemClick(null, 1, 1);
        // The QR channel is at position 1, the top row.
        Activity edit = AppRunner.next(channels, 1000);
        Drawable placeholder = ((ImageView) edit.findViewById(R.id.imageViewQrCode)).getDrawable();
        // The stored code must finish loading before submit, so the kept picture is sent.
        AppRunner.waitFor(5000, () -> ((ImageView) edit.findViewById(R.id.imageViewQrCode)).getDrawable() != placeholder);
        type(edit, R.id.editTextAccountName, "张三微信号");
        tap(edit, R.id.buttonSubmit);
        // On the server the channel is the fifth stored entry, index 4, though the list shows it
        // first.
        assertTrue(AppRunner.waitFor(8000, () -> server.db.getJSONArray("channels").getJSONObject(4).getString("ACCTNAME").equals("张三微信号")));
        expectToast("操作成功");
        ((MyPaymentChannelListActivity) channels).onResume();

        // Delete the first row after confirming.
        View row = list.getAdapter().getView(1, null, list);
        // getView builds row 1 so that its delete control can be clicked directly.
        row.findViewById(R.id.layoutDelete).performClick();
        confirm(channels);
        assertTrue(AppRunner.waitFor(5000, () -> rows(list) == 4));
        // The channel is removed on the server as well, leaving four.
        assertEquals(4, server.db.getJSONArray("channels").length());
        // A refused refresh must still end.
        pullEndsOnRefusal((PullToRefreshBase) channels.findViewById(R.id.pullToRefreshListView), PullToRefreshBase.Mode.PULL_FROM_START);
    }

    @Test
    public void driversListAddAndDelete() throws Exception {
        Activity drivers = menu(myTab("13800000001"), 0);
        assertTrue(drivers instanceof DriverListActivity);
        ListView list = pullList(drivers, R.id.pullToRefreshListViewDriver);
        // The list starts with two rows.
        assertTrue(AppRunner.waitFor(5000, () -> rows(list) == 2));
        // The driver's own row carries his ID number.
        View self = list.getAdapter().getView(1, null, list);
        // Row 1 is the driver's own entry.
        assertEquals("370102199001010011", ((TextView) self.findViewById(R.id.textViewIdNo)).getText().toString());

        tap(drivers, R.id.buttonTitleRight);
        Activity add = openedForResult(drivers);
        assertTrue(add instanceof AddDriverActivity);
        ListView found = pullList(add, R.id.pullToRefreshListViewDriver);
        type(add, R.id.editTextSearch, "钱");
        tap(add, R.id.buttonSearch);
        // The search finds one driver, who is then picked and submitted.
        assertTrue(AppRunner.waitFor(5000, () -> rows(found) == 1));
        found.performItemClick(null, 1, 1);
        tap(add, R.id.buttonSubmit);
        expectToast("添加成功");
        AppRunner.waitFor(1000, add::isFinishing);
        ((DriverListActivity) drivers).onResume();
        // onResume is called by hand to reload the list, which then has three rows.
        assertTrue(AppRunner.waitFor(5000, () -> rows(list) == 3));

        // Delete 赵六 after a long press and a confirmation.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 2, 2);
        // Long-pressing position 2 asks to delete that driver; after the confirmation the list is
        // back to two rows.
        confirm(drivers);
        assertTrue(AppRunner.waitFor(5000, () -> rows(list) == 2));
        // Only D5 is left on the truck's driver list on the server.
        assertEquals("[\"D5\"]", server.byId("D1").getJSONArray("TRUCKDRIVERS").toString());

        // Refused pulls end, on both screens, and the refusal is told.
        tap(drivers, R.id.buttonTitleRight);
        Activity more = openedForResult(drivers);
        pullEndsOnRefusal((PullToRefreshBase) more.findViewById(R.id.pullToRefreshListViewDriver), PullToRefreshBase.Mode.PULL_FROM_END);
        expectToast("登录已过期，请重新登录");
        // Toasts are cleared, so the next check needs a new toast from the list screen.
        ShadowToast.reset();
        // The same refusal is checked on the driver list itself, pulling from the start.
        pullEndsOnRefusal((PullToRefreshBase) drivers.findViewById(R.id.pullToRefreshListViewDriver), PullToRefreshBase.Mode.PULL_FROM_START);
        expectToast("登录已过期，请重新登录");
    }
}
