/*
 * Drives the driver app's order screens against the test server held by the base class. A helper
 * logs in, opens the My tab and follows a counter to an order list, and a second helper opens the
 * order at position 1 of the first tab as the detail of trade T5, a rejected trade. The tests
 * check each tab's rows and freight, pull-to-refresh, the detail's deficit figures, its life-cycle
 * rows with the load-bill photo, and a modify flow. In that flow, submit is refused until both
 * bill photos are set and the server marks the trade rejected. Each test changes the server's
 * trade record to steer the screens, then reads the record back to check what the app sent.
 */
package com.braberel.hcdriver.activity.my.order;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.braberel.hcdriver.AppTest;
import com.braberel.hcdriver.R;
import com.braberel.hcdriver.activity.MainActivity;
import com.braberel.hcdriver.activity.my.MyActivity;
import com.braberel.hcdriver.example.AppRunner;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

import uk.co.senab.photoview.PhotoView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** E1–E3: my order lists, an order's detail and life cycle, and modifying a rejected order. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OrderTest extends AppTest {
    /** Opens the My tab, then the order list behind one of its three counters. */
    private Activity orderList(int counter) throws Exception {
        MainActivity main = login("13800000001", "123456");
        while (Shadows.shadowOf(main).getNextStartedActivity() != null) ;
        // The started-activity queue was emptied above, so the next started activity is the one
        // this tap opens rather than one left over from login.
        tap(main, R.id.layoutBottom3);
        Activity my = AppRunner.next(main, 1000);
        assertTrue(my instanceof MyActivity);
        // The counter is a view id on the My screen, such as R.id.layoutOrder0; the activity it
        // starts is returned unchecked, so each caller asserts its type.
        tap(my, counter);
        return AppRunner.next(my, 1000);
    }

    /**
     * Each order tab is a PullToRefreshListView, and rows are counted on the plain ListView it
     * wraps.
     */
    private static ListView list(Activity screen, int id) {
        return ((PullToRefreshListView) screen.findViewById(id)).getRefreshableView();
    }

    @Test
    public void orderListsByTabWithTheirFreight() throws Exception {
        Activity orders = orderList(R.id.layoutOrder0);
        assertTrue(orders instanceof MyOrderListActivity);
        ListView first = list(orders, R.id.pullToRefreshListViewOrder0);
        // The first tab must show three orders within five seconds, or the test fails here.
        assertTrue(AppRunner.waitFor(5000, () -> rows(first) == 3));
        // The driver looks at the second tab and is back before its orders arrive: they go to their own tab.
        tap(orders, R.id.radioButtonKind1);
        tap(orders, R.id.radioButtonKind0);
        // The condition never holds, so this only lets one second pass: any late answer for the
        // second tab has time to land before the first tab is counted again.
        AppRunner.waitFor(1000, () -> false);
        assertEquals(3, rows(first));
        tap(orders, R.id.radioButtonKind1);
        // The second tab holds a single order.
        assertEquals(1, rows(list(orders, R.id.pullToRefreshListViewOrder1)));
        tap(orders, R.id.radioButtonKind0);
        // T5, T4, T3 newest first; T3: 29.5 t at 60 = 1770.00, less (0.5 - 0.15) t lost at 400 = 140.00.
        View row = first.getAdapter().getView(3, null, first);
        // The freight text is the yuan sign followed by two decimals, here the T3 figure worked
        // out in the comment above.
        assertEquals("¥1630.00", ((TextView) row.findViewById(R.id.textViewFreight)).getText().toString());

        // Pulling from the start reloads the first tab; afterwards the count must settle back at
        // exactly three.
        pull((PullToRefreshBase) orders.findViewById(R.id.pullToRefreshListViewOrder0), PullToRefreshBase.Mode.PULL_FROM_START);
        assertTrue(AppRunner.waitFor(5000, () -> rows(first) == 3));

        tap(orders, R.id.radioButtonKind2);
        ListView third = list(orders, R.id.pullToRefreshListViewOrder2);
        assertTrue(AppRunner.waitFor(5000, () -> rows(third) == 1));
        // The third tab is pulled after its single row has loaded, and the base helper checks how
        // that pull ends.
        pullEndsOnRefusal((PullToRefreshBase) orders.findViewById(R.id.pullToRefreshListViewOrder2), PullToRefreshBase.Mode.PULL_FROM_START);
    }

    /**
     * Returns the detail screen of the order at position 1 of the first tab; the tests below steer
     * it through the server record of trade T5 for driver D1.
     */
    private Activity rejectedOrder() throws Exception {
        Activity orders = orderList(R.id.layoutOrder0);
        ListView first = list(orders, R.id.pullToRefreshListViewOrder0);
        assertTrue(AppRunner.waitFor(5000, () -> rows(first) == 3));
        // The row view passed is null, and the list's click listener still opens the detail, so it
        // works from the position alone.
        first.performItemClick(null, 1, 1);
        Activity detail = AppRunner.next(orders, 1000);
        assertTrue(detail instanceof MyOrderContentActivity);
        return detail;
    }

    @Test
    public void rejectedOrderDetailLifeCycleAndBillPhoto() throws Exception {
        // 28 t loaded, 27.57 t unloaded, 0.5 % allowed: 0.29 t lost at 800 costs 232.00, to the cent.
        server.trade("T5", "D1").put("UNLOADNUM", "27.57");
        // The unload count was set on the server before the screens opened, so the detail works
        // out its deficit from 27.57 t.
        Activity detail = rejectedOrder();
        // The price-times-tons part and its result are shown in two separate views; the first view
        // ends with the equals sign.
        assertEquals("800.00*0.29=", text(detail, R.id.textViewDeficit0));
        assertEquals("232.00元", text(detail, R.id.textViewDeficit1));
        assertEquals("单据已驳回", text(detail, R.id.textViewStatus));
        assertEquals("磅单照片不清晰", text(detail, R.id.textViewBackCause));
        // The title's right button is visible for this rejected order; modifyARejectedOrder taps
        // it to reach the edit screen.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.buttonTitleRight).getVisibility());
        ListView cycle = detail.findViewById(R.id.listViewLifeCircle);
        // Life-cycle rows arrive after the detail is shown, and six of them are expected.
        assertTrue(AppRunner.waitFor(5000, () -> rows(cycle) == 6));

        // The 已装车 row links to the load bill.
        View loaded = cycle.getAdapter().getView(2, null, cycle);
        loaded.findViewById(R.id.textViewPhoto).performClick();
        Activity photo = AppRunner.next(detail, 1000);
        assertTrue(photo instanceof SeePhotoActivity);
        assertEquals("28吨", text(photo, R.id.textViewNum));
        PhotoView view = photo.findViewById(R.id.photoView);
        // The bill image loads in the background; this wait's result is ignored, so that the
        // assertion below fails with the actual colour in hex if the pixel never turns blue.
        AppRunner.waitFor(5000, () -> Color.blue(pixel(view)) > 150);
        assertTrue(Integer.toHexString(pixel(view)), Color.blue(pixel(view)) > 150 && Color.red(pixel(view)) < 100);
    }

    /**
     * Reads the centre pixel of the image the PhotoView shows; the cast requires the view's
     * drawable to be a BitmapDrawable.
     */
    private static int pixel(PhotoView view) {
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    @Test
    public void modifyARejectedOrder() throws Exception {
        Activity detail = rejectedOrder();
        tap(detail, R.id.buttonTitleRight);
        Activity modify = AppRunner.next(detail, 1000);
        assertTrue(modify instanceof RejectedOrderModifyActivity);

        // A load count on its own is not enough: submit is refused with a toast asking for the
        // load-bill image.
        type(modify, R.id.editTextLoadNum, "28");
        tap(modify, R.id.buttonSubmit);
        expectToast("请选择装车单据图片");
        // takePhoto fills the view with a solid-colour picture. Red here is replaced by blue
        // later, so the stored bill's centre colour tells which photo was uploaded.
        takePhoto(modify, R.id.imageViewLoadPoundList, Color.RED);
        type(modify, R.id.editTextUnloadNum, "27.8");
        tap(modify, R.id.buttonSubmit);
        expectToast("请选择卸车单据图片");
        takePhoto(modify, R.id.imageViewUnloadPoundList, Color.YELLOW);
        // Refused once the photos are up; the driver takes the load bill again and sends the new one.
        server.trade("T5", "D1").put("TSTATUS", 5);
        // With TSTATUS set to 5 on the server, the submit passes the app's photo checks and is
        // then refused on the trade's status.
        tap(modify, R.id.buttonSubmit);
        expectToast("只有被驳回的运单可以修改");
        // Restoring TSTATUS 6 lets the retry through; the blue load-bill photo is taken in
        // between.
        server.trade("T5", "D1").put("TSTATUS", 6);
        takePhoto(modify, R.id.imageViewLoadPoundList, Color.BLUE);
        tap(modify, R.id.buttonSubmit);
        expectToast("修改成功");

        JSONObject trade = server.trade("T5", "D1");
        // After the successful submit, the server record holds TSTATUS 4 and the unload count
        // exactly as typed.
        assertEquals(4, trade.getInt("TSTATUS"));
        assertEquals("27.8", trade.getString("UNLOADNUM"));
        // The load-bill key is a path under CXWL_ZCDJ_FILE/ that names a file uploaded to
        // server.files.
        assertTrue(trade.getString("LOADBILL").startsWith("CXWL_ZCDJ_FILE/") && server.files.containsKey(trade.getString("LOADBILL")));
        byte[] load = server.files.get(trade.getString("LOADBILL"));
        Bitmap bill = BitmapFactory.decodeByteArray(load, 0, load.length);
        int center = bill.getPixel(bill.getWidth() / 2, bill.getHeight() / 2);
        // The stored load bill decodes to a blue centre, proving that the second, blue photo
        // replaced the red one.
        assertTrue(Integer.toHexString(center), Color.blue(center) > 150 && Color.red(center) < 100);
        // The unload bill is stored the same way, under CXWL_XCDJ_FILE/.
        assertTrue(trade.getString("UNLOADBILL").startsWith("CXWL_XCDJ_FILE/") && server.files.containsKey(trade.getString("UNLOADBILL")));
    }
}
