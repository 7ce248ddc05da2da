/*
 * Checks the navigation screens: the navigation tab routing a logged-in driver's current trade, or
 * two areas picked by a driver without one; navigating from a faked GPS position to a trade's
 * destination; and the distance calculator with its drawn route and cost. Each test reaches its
 * screen through the base class's login and delivery helpers and waits until route text appears.
 * It then checks the distances and the link handed to the external navigation app. Until that
 * app's package is installed in the shadow package manager, starting navigation only shows a
 * toast.
 */
package com.braberel.hcdriver.activity.navi;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import com.braberel.hcdriver.AppTest;
import com.braberel.hcdriver.R;
import com.braberel.hcdriver.activity.MainActivity;
import com.braberel.hcdriver.activity.common.NaviToPositionActivity;
import com.braberel.hcdriver.activity.delivergoods.DeliverGoodsActivity;
import com.braberel.hcdriver.activity.searchgoods.DistanceCalcActivity;
import com.braberel.hcdriver.example.AppRunner;

import org.junit.Test;
import org.robolectric.Shadows;

import java.util.stream.IntStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** D1–D3: the navigation tab, navigating to a place, and distance and cost. */
public class MapTest extends AppTest {
    /**
     * Counts the route as shown once the second route's distance text is non-empty, waiting up to
     * five seconds and returning whether that happened.
     */
    private static boolean routed(Activity screen) throws Exception {
        return AppRunner.waitFor(5000, () -> text(screen, R.id.textViewDistance1).length() > 0);
    }

    /**
     * Registers a package under the navigation app's package name in the shadow package manager,
     * so the screen finds it installed and starts it by intent instead of showing a toast.
     */
    private static void installNavigationApp(Activity screen) {
        PackageInfo amap = new PackageInfo();
        amap.packageName = "com.autonavi.minimap";
        Shadows.shadowOf(screen.getPackageManager()).installPackage(amap);
    }

    @Test
    public void navigationTabRoutesTheCurrentTrade() throws Exception {
        // For driver D1, the delivery screen's trade runs from 市南区 to 浦东新区, as the start name and
        // the link's dname below show.
        Activity deliver = delivery(login("13800000001", "123456"));
        tap(deliver, R.id.layoutBottom2);
        Activity navi = AppRunner.next(deliver, 1000);
        assertTrue(navi instanceof NaviActivity);
        assertTrue(routed(navi));
        assertEquals("山东省青岛市市南区", text(navi, R.id.textViewBeginName));
        // 市南区 to 浦东新区: about 560 km straight, the second route longer; a time in hours and minutes.
        assertTrue(text(navi, R.id.textViewDistance0), text(navi, R.id.textViewDistance0).matches("5[0-9]{2}公里 ¥0"));
        // The travel time must read as whole hours and minutes.
        assertTrue(text(navi, R.id.textViewTime0).matches("\\d+小时\\d+分钟"));
        // Everything from the kilometre unit onward is removed to get the whole kilometres; for
        // example, "563公里 ¥0" gives 563.
        int first = Integer.parseInt(text(navi, R.id.textViewDistance0).replaceAll("公里.*", ""));
        int second = Integer.parseInt(text(navi, R.id.textViewDistance1).replaceAll("公里.*", ""));
        assertTrue(second > first);

        // Selecting the second route colours its time text in the app's main colour.
        int main = navi.getResources().getColor(R.color.mainColor);
        tap(navi, R.id.layoutType1);
        assertEquals(main, ((TextView) navi.findViewById(R.id.textViewTime1)).getCurrentTextColor());

        // Without the app installed the tap only shows a toast; the intent is read only after
        // installation.
        tap(navi, R.id.buttonStartNavi);
        expectToast("请首先安装高德地图客户端");
        installNavigationApp(navi);
        tap(navi, R.id.buttonStartNavi);
        Intent started = Shadows.shadowOf(navi).getNextStartedActivity();
        assertTrue(started.getDataString().startsWith("androidamap://route?"));
        assertTrue(started.getDataString().contains("dname=浦东新区"));
    }

    @Test
    public void navigationTabWithoutATradeRoutesTwoPickedAreas() throws Exception {
        // This account starts with no trade, so both ends are empty and submit asks first for the
        // start, then for the end.
        MainActivity main = login("13800000004", "123456");
        tap(main, R.id.layoutBottom2);
        Activity navi = AppRunner.next(main, 1000);
        tap(navi, R.id.buttonStartNavi);
        expectToast("请选择起点");
        tap(navi, R.id.layoutBeginArea);
        // pickArea chooses province, city and district by position; 2, 1, 1 gives 江苏省南京市玄武区, as
        // the later assertions show.
        pickArea(navi, 1, 1, 1);
        tap(navi, R.id.buttonStartNavi);
        expectToast("请选择终点");
        tap(navi, R.id.layoutEndArea);
        pickArea(navi, 2, 1, 1);
        assertTrue(routed(navi));
        assertEquals("江苏省南京市玄武区", text(navi, R.id.textViewEndName));
    }

    @Test
    public void navigateFromMyPositionToTheTradesDestination() throws Exception {
        // The location permission and a last-known GPS fix are set before any screen opens, so the
        // screen can start from this position.
        Shadows.shadowOf((Application) AppRunner.context()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(36.07);
        here.setLongitude(120.41);
        LocationManager locations = (LocationManager) AppRunner.context().getSystemService(Context.LOCATION_SERVICE);
        Shadows.shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        Activity deliver = delivery(login("13800000001", "123456"));
        tap(deliver, R.id.imageViewEndNavi);
        Activity navi = AppRunner.next(deliver, 1000);
        assertTrue(navi instanceof NaviToPositionActivity);
        // The destination is shown as the trade's full area name.
        assertEquals("上海市上海城区浦东新区", text(navi, R.id.textViewEndName));
        assertEquals("我的位置", text(navi, R.id.textViewBeginName));
        assertTrue(routed(navi));
        assertTrue(text(navi, R.id.textViewDistance0), text(navi, R.id.textViewDistance0).matches("5[0-9]{2}公里 ¥0"));

        installNavigationApp(navi);
        tap(navi, R.id.buttonStartNavi);
        String link = Shadows.shadowOf(navi).getNextStartedActivity().getDataString();
        // Each name is matched with its trailing & so that the whole query value is compared, not
        // just a prefix.
        assertTrue(link, link.contains("sname=我的位置&") && link.contains("dname=上海市上海城区浦东新区&"));
        // Picking a start area replaces "my position", and the next link carries that area's name.
        tap(navi, R.id.layoutBeginArea);
        pickArea(navi, 2, 1, 1);
        assertEquals("江苏省南京市玄武区", text(navi, R.id.textViewBeginName));
        tap(navi, R.id.buttonStartNavi);
        link = Shadows.shadowOf(navi).getNextStartedActivity().getDataString();
        assertTrue(link, link.contains("sname=江苏省南京市玄武区&"));
    }

    @Test
    public void distanceAndCostOfTheTrade() throws Exception {
        Activity deliver = delivery(login("13800000001", "123456"));
        tap(deliver, R.id.layoutDistanceCalc);
        Activity calc = AppRunner.next(deliver, 1000);
        assertTrue(calc instanceof DistanceCalcActivity);
        // The wait's result is ignored; if the text never appears, the next assertion fails and
        // reports the field's text.
        AppRunner.waitFor(5000, () -> text(calc, R.id.textViewDistance2).length() > 0);
        assertTrue(text(calc, R.id.textViewDistance0), text(calc, R.id.textViewDistance0).matches("5[0-9]{2}公里"));
        // The first and third distance fields show the same route length.
        assertEquals(text(calc, R.id.textViewDistance0), text(calc, R.id.textViewDistance2));
        // The trade's end lies south of its start; the chosen route's line shows in its colour.
        View map = calc.findViewById(R.id.mapView);
        // Renders the map view into an ARGB bitmap of its own size, then scans every pixel for the
        // exact opaque colour 0xFF1CB954.
        Bitmap drawn = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
        map.draw(new Canvas(drawn));
        int[] pixels = new int[drawn.getWidth() * drawn.getHeight()];
        drawn.getPixels(pixels, 0, drawn.getWidth(), 0, 0, drawn.getWidth(), drawn.getHeight());
        assertTrue(IntStream.of(pixels).anyMatch(c -> c == 0xFF1CB954));

        // Without a cost per kilometre, the calculation is refused with a toast.
        tap(calc, R.id.buttonCostCalc);
        expectToast("请输入每公里成本");
        type(calc, R.id.editTextCostPerKilometer, "2");
        tap(calc, R.id.buttonCostCalc);
        // The result dialog is an activity started for result, and its info extra holds the cost.
        // At 2 per kilometre over a route of 500 to 599 km the cost is 1000 to 1198, which is what
        // 1[01][0-9]{2} matches.
        Intent dialog = Shadows.shadowOf(calc).getNextStartedActivityForResult().intent;
        assertTrue(dialog.getStringExtra("info"), dialog.getStringExtra("info").matches("您的成本是：1[01][0-9]{2}\\.\\d{2}元"));
    }
}
