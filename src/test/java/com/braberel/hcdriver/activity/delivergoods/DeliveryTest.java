/*
 * Drives the delivery flow against the server. Each test signs a driver in with login and opens
 * the delivery screen with delivery. It then works the buttons through tap, type, takePhoto and
 * confirm, and checks toasts and the server's record of trade T2 for driver D1. Screens opened for
 * a result are taken with openedForResult and answered with returnResult, and the map screen is
 * reached through track. Several tests change that trade record first (status, load amount, track
 * points) so the app meets the case they need.
 */
package com.braberel.hcdriver.activity.delivergoods;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.braberel.hcdriver.AppTest;
import com.braberel.hcdriver.R;
import com.braberel.hcdriver.activity.MainActivity;
import com.braberel.hcdriver.activity.my.MyActivity;
import com.braberel.hcdriver.activity.my.driver.DriverListActivity;
import com.braberel.hcdriver.example.AppRunner;
import com.braberel.hcdriver.service.UploadTrajectoryService;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** C1–C6: the current delivery, change of driver, load, unload, track and position reports. */
public class DeliveryTest extends AppTest {
    @Test
    public void currentDeliveryAndTheBottomTabs() throws Exception {
        Activity deliver = delivery(login("13800000001", "123456"));
        // The first driver has trade T2 open, so the content layout is shown rather than the empty
        // one.
        assertEquals(View.VISIBLE, deliver.findViewById(R.id.layoutContent).getVisibility());
        assertEquals("青岛市市南区", text(deliver, R.id.textViewBeginName));
        assertEquals("煤炭", text(deliver, R.id.textViewWaitTranGoods));
        assertEquals(View.VISIBLE, deliver.findViewById(R.id.layoutBottomTab0).getVisibility());
        // The trade starts at status 2, before loading, so the unload tab is refused with a toast.
        tap(deliver, R.id.layoutBottomTab1);
        expectToast("当前状态无法卸车");
        // The bottom bar leads to the My screen and back to the main screen; AppRunner.next reads
        // each as the next started screen.
        tap(deliver, R.id.layoutBottom3);
        assertTrue(AppRunner.next(deliver, 1000) instanceof MyActivity);
        tap(deliver, R.id.layoutBottom0);
        assertTrue(AppRunner.next(deliver, 1000) instanceof MainActivity);

        // This driver has no current trade, so the empty layout is shown instead.
        Activity none = delivery(login("13800000004", "123456"));
        assertEquals(View.VISIBLE, none.findViewById(R.id.layoutEmpty).getVisibility());
    }

    @Test
    public void changeTheDriverOfTheTrade() throws Exception {
        MainActivity main = login("13800000001", "123456");
        Activity deliver = delivery(main);
        tap(deliver, R.id.buttonChangeDriver);
        // The change button opens the driver list for a result, which the test hands back later
        // with returnResult.
        Activity drivers = openedForResult(deliver);
        assertTrue(drivers instanceof DriverListActivity);
        ListView list = ((PullToRefreshListView) drivers.findViewById(R.id.pullToRefreshListViewDriver)).getRefreshableView();
        assertTrue(AppRunner.waitFor(5000, () -> rows(list) >= 2));
        // Rows: the pull header, the driver himself, then 赵六 from his truck's drivers.
        list.performItemClick(null, 2, 2);
        // Clicking position 2 picks the third row and the list finishes itself; passing its result
        // back makes the delivery screen show the new driver.
        AppRunner.waitFor(5000, drivers::isFinishing);
        returnResult(deliver, drivers);
        assertEquals("赵六", text(deliver, R.id.textViewDriver));
        // The server's trade now names D4 as its driver.
        assertEquals("D4", server.trade("T2", "D1").getString("TMFIRMID"));

        // Only the driver now on the trade may load it.
        deliver = delivery(main);
        // Reopened, the screen still shows T2, but D1 is no longer its driver, so the load tab
        // refuses him.
        tap(deliver, R.id.layoutBottomTab0);
        expectToast("只有当前主驾可以操作运单");
    }

    @Test
    public void loadWithItsChecksAndBillPhoto() throws Exception {
        Activity deliver = delivery(login("13800000001", "123456"));
        tap(deliver, R.id.layoutBottomTab0);
        Activity load = AppRunner.next(deliver, 1000);
        assertTrue(load instanceof LoadTruckActivity);

        // Each submit stops at the first failing check, in this order: empty amount, not a number,
        // not above zero, then no bill photo.
        tap(load, R.id.buttonSubmit);
        expectToast("请输入装车量");
        type(load, R.id.editTextNum, "abc");
        tap(load, R.id.buttonSubmit);
        expectToast("装车量非法");
        type(load, R.id.editTextNum, "0");
        tap(load, R.id.buttonSubmit);
        expectToast("装车量必须大于0");
        type(load, R.id.editTextNum, "28");
        tap(load, R.id.buttonSubmit);
        expectToast("请拍摄装车单据图片");

        takePhoto(load, R.id.imageViewPoundList, Color.BLUE);
        tap(load, R.id.buttonSubmit);
        expectToast("装车成功");
        JSONObject trade = server.trade("T2", "D1");
        assertEquals(3, trade.getInt("TSTATUS"));
        // The typed 28 comes back as 28.0, so the amount is sent as a parsed number, not as the
        // raw text.
        assertEquals("28.0", trade.getString("LOADNUM"));
        // LOADBILL holds the key under which the photo's bytes were stored; decoding them shows an
        // image reached the server.
        byte[] stored = server.files.get(trade.getString("LOADBILL"));
        Bitmap bill = BitmapFactory.decodeByteArray(stored, 0, stored.length);
        assertEquals(40, bill.getWidth());
        assertTrue(trade.getString("LOADBILL").startsWith("CXWL_ZCDJ_FILE/"));
    }

    @Test
    public void cancelTheTradeBeforeLoading() throws Exception {
        Activity deliver = delivery(login("13800000001", "123456"));
        tap(deliver, R.id.layoutBottomTab0);
        Activity load = AppRunner.next(deliver, 1000);
        tap(load, R.id.buttonCancel);
        confirm(load);
        // The cancel runs only after the confirm dialog; waitFor's result is not checked, so the
        // assert below is what fails if status 8 never arrives.
        AppRunner.waitFor(5000, () -> server.trade("T2", "D1").getInt("TSTATUS") == 8);
        assertEquals(8, server.trade("T2", "D1").getInt("TSTATUS"));
    }

    @Test
    public void unloadWithTheFreightPreview() throws Exception {
        // Marking T2 as loaded with 28 makes the unload tab usable.
        server.trade("T2", "D1").put("TSTATUS", 3).put("LOADNUM", "28");
        Activity deliver = delivery(login("13800000001", "123456"));
        tap(deliver, R.id.layoutBottomTab1);
        Activity unload = AppRunner.next(deliver, 1000);
        assertTrue(unload instanceof UnloadTruckActivity);
        assertEquals("28", text(unload, R.id.textViewLoadTruckNum));

        // 27 of 28 tons at 150: 4050.00; loss 1 - 0.5% of 28 = 0.86 t at 800: 688.00.
        type(unload, R.id.editTextNum, "27");
        assertEquals("4050.00元", text(unload, R.id.textViewFreight1));
        assertEquals("688.00元", text(unload, R.id.textViewDeficit1));
        // The actual freight is the freight less the loss deduction: 4050.00 − 688.00 = 3362.00.
        assertEquals("3362.00元", text(unload, R.id.textViewActualFreight1));

        takePhoto(unload, R.id.imageViewPoundList, Color.GREEN);
        tap(unload, R.id.buttonSubmit);
        expectToast("卸车成功");
        assertEquals(4, server.trade("T2", "D1").getInt("TSTATUS"));
        assertEquals("27.0", server.trade("T2", "D1").getString("UNLOADNUM"));
    }

    private AMap track(Activity deliver) throws Exception {
        tap(deliver, R.id.buttonMonitor);
        Activity map = AppRunner.next(deliver, 1000);
        assertTrue(map instanceof OrderTrajectoryActivity);
        AMap aMap = ((MapView) map.findViewById(R.id.mapView)).getMap();
        // Waits, up to 5000, for the map's camera to be set before the caller reads the overlays.
        AppRunner.waitFor(5000, () -> aMap.camera != null);
        return aMap;
    }

    @Test
    public void trackIsDrawnEvenBeforeLoading() throws Exception {
        Activity deliver = delivery(login("13800000001", "123456"));
        AMap map = track(deliver);
        assertEquals(2, map.polylines.size());
        assertEquals(2, map.markers.size());
        // The four track points are split into two lines that share one point, so the two point
        // counts add up to five and one is taken off.
        assertEquals(4, map.polylines.get(0).options.points.size() + map.polylines.get(1).options.points.size() - 1);

        // Every point still at the goods yard (status 2): the map shows them all the same.
        JSONArray points = server.trade("T2", "D1").getJSONArray("TRACK");
        // Removing index 3 before index 2 keeps the second index pointing at the intended point;
        // two points are left.
        points.remove(3);
        points.remove(2);
        map = track(deliver);
        assertEquals(2, map.polylines.size());
        assertEquals(2, map.markers.size());

        // Removing the last two points leaves an empty track, which the screen reports with a
        // toast instead of drawing.
        points.remove(1);
        points.remove(0);
        track(deliver);
        expectToast("无轨迹信息");
    }

    @Test
    public void positionIsReportedFirstAndAfterAMove() throws Exception {
        // Location permissions are granted before login, and the main screen is then expected to
        // start the upload service.
        Shadows.shadowOf((android.app.Application) AppRunner.context()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        MainActivity main = login("13800000001", "123456");
        assertEquals(UploadTrajectoryService.class.getName(),
                Shadows.shadowOf(main).getNextStartedService().getComponent().getClassName());
        // Robolectric only records a started service, so the test creates the service itself to
        // run its location reporting.
        Robolectric.buildService(UploadTrajectoryService.class).create();

        LocationManager locations = (LocationManager) AppRunner.context().getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(36.0700);
        here.setLongitude(120.4100);
        Shadows.shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        // The first known location is reported with no earlier position to compare it against.
        AppRunner.waitFor(15000, () -> server.positions.containsKey("D1"));
        // The latitude is sent with six decimals: 36.07 becomes 36.070000.
        assertEquals("36.070000", server.positions.get("D1").getJSONObject(0).getString("LATITUDE"));

        // About 20 m away: not reported. About 110 m away: reported.
        Location near = new Location(here);
        // 0.0002 degrees of latitude is about 22 m, not enough of a move to be reported.
        near.setLatitude(36.0702);
        Shadows.shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, near);
        // The condition never holds, so this only lets 11000 pass while the service runs, and then
        // the test checks that nothing more was sent.
        AppRunner.waitFor(11000, () -> false);
        assertEquals(1, server.positions.get("D1").length());
        Location moved = new Location(here);
        // 0.001 degrees of latitude is about 111 m, so this move is reported as a second point.
        moved.setLatitude(36.0710);
        Shadows.shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, moved);
        AppRunner.waitFor(15000, () -> server.positions.get("D1").length() == 2);
        assertEquals("36.071000", server.positions.get("D1").getJSONObject(1).getString("LATITUDE"));
    }
}
