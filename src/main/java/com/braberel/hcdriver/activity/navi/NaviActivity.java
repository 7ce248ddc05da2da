/*
 * Shows a truck route between two places on a map, lets the driver pick one of up to two returned
 * paths, and hands the trip to the external map app for navigation. onCreate binds the map view,
 * wires the widgets, and, if the shared app state holds an order, takes its origin and destination
 * and starts an asynchronous truck route search. The search callback stores the paths and draws
 * them through showRouteInfo. Picking a route tab changes routeType and posts a message whose
 * handler redraws both routes. Choosing a new place through the area selector clears the map and
 * searches again.
 */
package com.braberel.hcdriver.activity.navi;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.RouteSearch;
import com.amap.api.services.route.TruckPath;
import com.amap.api.services.route.TruckRouteRestult;
import app.map.route.TruckRouteOverlay;
import com.braberel.hcdriver.HDApplication;
import com.braberel.hcdriver.R;
import com.braberel.hcdriver.activity.MainActivity;
import com.braberel.hcdriver.activity.SuperActivity;
import com.braberel.hcdriver.activity.delivergoods.DeliverGoodsActivity;
import com.braberel.hcdriver.activity.my.MyActivity;
import model.Area;
import model.OrderInfo;

import java.lang.ref.WeakReference;
import java.net.URISyntaxException;

public class NaviActivity extends SuperActivity {
    private MapView mapView;
    private AMap map;
    private LatLonPoint beginPoint;
    private LatLonPoint endPoint;
    // 当前选中的路线(0:第一条 1:第二条)
    private int routeType;
    private TruckPath firstPath;
    private TruckPath secondPath;
    private Area beginPlace;
    private Area endPlace;
    private LinearLayout beginAreaLayout;
    private LinearLayout endAreaLayout;
    private TextView beginNameView;
    private TextView endNameView;


    private LinearLayout firstRouteLayout;
    private LinearLayout secondRouteLayout;
    private TextView firstRouteTime;
    private TextView firstRouteDistance;
    private TextView secondRouteTime;
    private TextView secondRouteDistance;
    private Button startNaviButton;
    private LinearLayout[] bottomLayouts;


    /**
     * ARGB colours for route lines: the path whose index equals routeType gets selectedColor and
     * the other gets normalColor.
     */
    private int selectedColor = 0xFF1CB954;
    private int normalColor = 0xFF80CAB5;


    /*===========================================================================================*/
    /**
     * 格式化时间
     */
    private String formatDuration( long d ) {
        // Treats d as seconds; despite its name, sec holds whole minutes. For example, 5400 gives
        // sec 90 and hour 1, so the result is "1小时30分钟". An input of 300 gives "5分钟" with no hour
        // part, and anything under 60 gives "0分钟".
        long sec = d / 60;
        long hour = sec / 60;
        String result = hour > 0 ? hour + "小时" : "";
        return result + sec % 60 + "分钟";
    }

    private void drawRoute( TruckPath path, int index ) {
        // A new overlay is built on every call and nothing keeps it, so the only way to remove old
        // lines is map.clear(), which refreshRoutes and resetRoutes both do before drawing.
        TruckRouteOverlay routeOverlay = new TruckRouteOverlay(this, map, path, beginPoint, endPoint, null);
        // index is the path's position in the search result (0 or 1), compared with routeType to
        // pick the highlight colour.
        routeOverlay.setRouteColor(routeType == index ? selectedColor : normalColor);
        routeOverlay.drawRoute();
        routeOverlay.zoomToRoute();
    }


    /**
     * Route-tab clicks post message 0 here, so the redraw runs later on the main looper instead of
     * inside the click callback.
     */
    private NaviHandler handler = new NaviHandler(this);

    /**
     * Static and holding only a weak reference, so messages still queued do not keep a finished
     * activity alive. Once the activity is collected, a message is dropped without effect.
     */
    private static class NaviHandler extends Handler {
        private WeakReference<NaviActivity> activityRef;

        private NaviHandler( NaviActivity activity ) {
            activityRef = new WeakReference<NaviActivity>(activity);
        }

        @Override
        public void handleMessage( Message msg ) {
            NaviActivity activity = activityRef.get();
            switch (msg.what) {
                case 0:
                    if (activity != null) {
                        activity.refreshRoutes();
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    }

    protected void initScreen() {
        initTitle();
        initViews();
        // Index 2 marks this screen as the current tab in the bottom bar.
        initBottomBar(2);
    }

    private void initBottomBar( int clickIndex ) {

        // The four arrays are parallel: entry i of each belongs to tab i, so all must keep the
        // same length and order.
        int[] layoutResources = {
                R.id.layoutBottom0, R.id.layoutBottom1, R.id.layoutBottom2, R.id.layoutBottom3
        };
        int[] textResources = {
                R.id.textViewBottom0, R.id.textViewBottom1, R.id.textViewBottom2, R.id.textViewBottom3
        };
        int[] imageResources = {
                R.id.imageViewBottom0, R.id.imageViewBottom1, R.id.imageViewBottom2, R.id.imageViewBottom3
        };
        int[] iconResources = {
                R.mipmap.bottomicon0s, R.mipmap.bottomicon1s, R.mipmap.bottomicon2s, R.mipmap.bottomicon3s
        };
        bottomLayouts = new LinearLayout[layoutResources.length];
        for (int i = 0; i < bottomLayouts.length; i++) {
            bottomLayouts[i] = (LinearLayout) findViewById(layoutResources[i]);
            // All four tabs are routed to onClick, which finds the tapped tab by its position in
            // bottomLayouts.
            bottomLayouts[i].setOnClickListener(this);

        }
        // Only the current tab is restyled, getting the main colour and its selected icon; the
        // others keep their layout defaults.
        TextView textView = (TextView) findViewById(textResources[clickIndex]);
        textView.setTextColor(resources.getColor(R.color.mainColor));
        ImageView imageView = (ImageView) findViewById(imageResources[clickIndex]);
        imageView.setImageResource(iconResources[clickIndex]);
    }

    // 检查指定包名的应用是否已安装
    private boolean isAppInstalled(String packageName) {
        try {
            // Only the exception matters here: the lookup throws NameNotFoundException when no
            // package has this name, and the returned info is discarded.
            getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /*===========================================================================================*/
    /**
     * 重置路线MAP
     */
    private void resetRoutes() {
        // Clearing both paths keeps showRouteInfo and refreshRoutes from drawing or labelling
        // routes left over from the previous place pair.
        firstPath = null;
        secondPath = null;
        map.clear();
        firstRouteTime.setText("");
        firstRouteDistance.setText("");
        secondRouteTime.setText("");
        secondRouteDistance.setText("");
    }

    /**
     * Redraws both routes, unselected first and selected last, so the selected one is painted on
     * top. Each drawRoute call also runs zoomToRoute, so the last route drawn sets the camera.
     */
    private void refreshRoutes() {
        try {
            // Both routes are redrawn from scratch because overlays are not kept for later
            // recolouring.
            map.clear();
            switch (routeType) {
                case 1:
                    drawRoute(firstPath, 0);
                    drawRoute(secondPath, 1);
                    break;
                case 0:
                    drawRoute(secondPath, 1);
                    drawRoute(firstPath, 0);
                    break;
            }
        } catch (Exception e) {

        }
    }

    private void loadPlaces() {
        OrderInfo orderInfo = app.trade;
        if (orderInfo != null) {
            // Both ends come from the current order, matched against app.areaList to get Area
            // nodes that carry coordinates and full names.
            beginPlace = orderInfo.origin.findAreaNode(app.areaList);
            endPlace = app.trade.destination.findAreaNode(app.areaList);
            beginNameView.setText(beginPlace.fullName);
            endNameView.setText(endPlace.fullName);
            // Runs only when an order exists; without one the user must pick both places before
            // any search starts.
            searchRoute();
        }
    }

    private void initViews() {
        beginAreaLayout = (LinearLayout) findViewById(R.id.layoutBeginArea);
        beginAreaLayout.setOnClickListener(this);
        beginNameView = (TextView) findViewById(R.id.textViewBeginName);

        endAreaLayout = (LinearLayout) findViewById(R.id.layoutEndArea);
        endAreaLayout.setOnClickListener(this);
        endNameView = (TextView) findViewById(R.id.textViewEndName);

        // Requires mapView to be set and its onCreate already called, which onCreate does before
        // initScreen.
        map = mapView.getMap();
        map.setMyLocationEnabled(true);

        firstRouteLayout = (LinearLayout) findViewById(R.id.layoutType0);
        firstRouteLayout.setOnClickListener(this);
        firstRouteTime = (TextView) findViewById(R.id.textViewTime0);
        firstRouteDistance = (TextView) findViewById(R.id.textViewDistance0);

        secondRouteLayout = (LinearLayout) findViewById(R.id.layoutType1);
        secondRouteLayout.setOnClickListener(this);
        secondRouteTime = (TextView) findViewById(R.id.textViewTime1);
        secondRouteDistance = (TextView) findViewById(R.id.textViewDistance1);

        startNaviButton = (Button) findViewById(R.id.buttonStartNavi);
        startNaviButton.setOnClickListener(this);

        // With no order there is no route to zoom to, so the camera is centred on the last known
        // position at zoom level 18. With an order, the route search later moves the camera
        // instead.
        if (app.trade == null) {
            AMapLocation location = app.lastLocation;
            if (location != null) {
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), app.lastLocation.getLongitude()), 18));
            }
        }
    }

    private void showRouteInfo() {
        // Drawing comes first; the labels after it fill in only for paths that exist, so with a
        // single result the second tab stays blank.
        refreshRoutes();
        if (firstPath != null) {
            firstRouteTime.setText(formatDuration(firstPath.getDuration()));
            // Distance is in metres, cut to whole kilometres by integer division (15800 shows as
            // "15公里"), and tolls are truncated to whole yuan.
            firstRouteDistance.setText((int) firstPath.getDistance() / 1000 + "公里 ¥" + (int) firstPath.getTolls());
        }
        if (secondPath != null) {
            secondRouteTime.setText(formatDuration(secondPath.getDuration()));
            secondRouteDistance.setText((int) secondPath.getDistance() / 1000 + "公里 ¥" + (int) secondPath.getTolls());
        }
    }

    private void initTitle() {
        setTitle(resources.getString(R.string.bottomTab2));
    }

    /*===========================================================================================*/
    /**
     * 更新路线选择按钮
     */
    private void updateTabColors() {
        // Mirrors routeType onto the two tabs: the chosen one takes mainColor and the other takes
        // textColor.
        switch (routeType) {
            case 0:
                firstRouteTime.setTextColor(resources.getColor(R.color.mainColor));
                firstRouteDistance.setTextColor(resources.getColor(R.color.mainColor));
                secondRouteTime.setTextColor(resources.getColor(R.color.textColor));
                secondRouteDistance.setTextColor(resources.getColor(R.color.textColor));
                break;
            case 1:
                firstRouteTime.setTextColor(resources.getColor(R.color.textColor));
                firstRouteDistance.setTextColor(resources.getColor(R.color.textColor));
                secondRouteTime.setTextColor(resources.getColor(R.color.mainColor));
                secondRouteDistance.setTextColor(resources.getColor(R.color.mainColor));
                break;
        }
    }
    /*===========================================================================================*/
    /**
     * 根据起点和终点搜索货车路线
     */
    private void searchRoute() {
        // Does nothing until both ends are known. Loading is shown here and dismissed in the
        // callback whatever the result code.
        if (beginPlace != null && endPlace != null) {
            showLoading("正在规划路线，请稍候...");
            RouteSearch search = new RouteSearch(this);
            search.setOnTruckRouteSearchListener(new RouteSearch.OnTruckRouteSearchListener() {
                @Override
                public void onTruckRouteSearched( TruckRouteRestult result, int e ) {
                    if (e == AMapException.CODE_AMAP_SUCCESS) {
                        // With at least one path, index 0 fills firstPath and index 1, if present,
                        // fills secondPath; any further paths are ignored.
                        if (result.getPaths().size() > 0) {
                            firstPath = result.getPaths().get(0);
                            if (result.getPaths().size() > 1) {
                                secondPath = result.getPaths().get(1);
                            }
                            showRouteInfo();
                        }
                    }
                    dismissLoading();
                }
            });

            // Endpoints are kept in fields because drawRoute passes them to every overlay it
            // builds.
            beginPoint = new LatLonPoint(beginPlace.latitude, beginPlace.longitude);
            endPoint = new LatLonPoint(endPlace.latitude, endPlace.longitude);
            RouteSearch.FromAndTo fromAndTo = new RouteSearch.FromAndTo(beginPoint, endPoint);
            // The plate is split into its first character as the province and the rest as the
            // number; an empty plate code sends no plate at all.
            if (app.driverInfo.plateCode.length() > 0) {
                fromAndTo.setPlateProvince(app.driverInfo.plateCode.substring(0, 1));
                fromAndTo.setPlateNumber(app.driverInfo.plateCode.substring(1));
            }
            // The query is built with the fixed arguments 1, null and 4 from this call.
            RouteSearch.TruckRouteQuery query = new RouteSearch.TruckRouteQuery(fromAndTo, 1, null, 4);
            search.calculateTruckRouteAsyn(query);
        }
    }

    private void openAmapNavi() {
        try {
            // The URI carries the coordinates and area names of both places and is handed to the
            // external app. It is built before the install check, so a malformed URI ends silently
            // in the catch without a toast.
            String amapUri = "androidamap://route?sourceApplication=示例应用&slat=" + beginPlace.latitude + "&slon=" + beginPlace.longitude + "&sname=" + beginPlace.areaName + "&dlat=" + endPlace.latitude + "&dlon=" + endPlace.longitude + "&dname=" + endPlace.areaName + "&dev=0&m=0&t=1";
            Intent intent = Intent.getIntent(amapUri);
            // The app's presence is checked by package name before launching; without it, only a
            // toast asks the user to install it.
            if (isAppInstalled("com.autonavi.minimap")) {
                startActivity(intent);
            } else {
                showToastMessage("请首先安装高德地图客户端");
            }
        } catch (URISyntaxException e) {
        }
    }

    private void startNavi() {
        // Reports the first missing end, checking the start before the destination, so navigation
        // opens only when both are set.
        if (beginPlace == null) {
            showToastResId(R.string.selectBegin);
        } else if (endPlace == null) {
            showToastResId(R.string.selectEnd);
        } else {
            openAmapNavi();
        }
    }

    /*===========================================================================================*/
    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
        // Results other than RESULT_OK, such as a cancelled selector, leave the current places and
        // routes as they were.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // 1001 and 1002 match the request codes onClick passes to openAreaSelector for the
                // start and end place.
                case 1001:
                    beginPlace = app.selectedArea;
                    // The shared selection is cleared once read, so a later result cannot pick up
                    // a stale area.
                    app.selectedArea = null;
                    beginNameView.setText(beginPlace.fullName);
                    // Old paths and lines are cleared before the new search; otherwise a result
                    // with fewer paths would leave the previous second path on screen.
                    resetRoutes();
                    searchRoute();
                    break;
                case 1002:
                    endPlace = app.selectedArea;
                    app.selectedArea = null;
                    endNameView.setText(endPlace.fullName);
                    resetRoutes();
                    searchRoute();
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick( View view ) {
        super.onClick(view);
        if (view == beginAreaLayout) {
            openAreaSelector(1001);
        } else if (view == endAreaLayout) {
            openAreaSelector(1002);
        } else if (view == firstRouteLayout) {
            // Tapping the already-selected tab returns early and causes no redraw.
            if (routeType == 0) return;
            routeType = 0;
            updateTabColors();
            // updateTabColors runs at once, while the map redraw happens when the handler
            // processes message 0.
            handler.sendEmptyMessage(0);
        } else if (view == secondRouteLayout) {
            if (routeType == 1) return;
            routeType = 1;
            updateTabColors();
            handler.sendEmptyMessage(0);
        } else if (view == startNaviButton) {
            startNavi();
        } else if (bottomLayouts != null && bottomLayouts.length > 0) {
            boolean found = false;
            int i = 0;
            // After the loop, i holds the index of the tapped tab; found tells a tab hit apart
            // from the loop running out.
            for (i = 0; i < bottomLayouts.length; i++) {
                if (view == bottomLayouts[i]) {
                    found = true;
                    break;
                }
            }
            if (!found) return;
            Class activity = null;
            switch (i) {
                case 0:
                    activity = MainActivity.class;
                    break;
                case 1:
                    activity = DeliverGoodsActivity.class;
                    break;
                // Tab 2 is this screen, so activity stays null and nothing opens.
                case 2:
                    break;
                case 3:
                    activity = MyActivity.class;
                    break;
            }

            if (activity != null) {
                openActivity(activity);
                // Passing 0 for both animations switches tabs without a transition.
                overridePendingTransition(0, 0);
            }
        }
    }

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_navi);
        // mapView must be assigned and its onCreate called before initScreen, because
        // initViews calls getMap on it. loadPlaces must run after initViews, since it writes to
        // the name views.
        mapView = (MapView) findViewById(R.id.mapView);
        mapView.onCreate(savedInstanceState);
        initScreen();
        loadPlaces();
        hideKeyboard();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The map view's lifecycle calls are forwarded in step with the activity's own, as the map
        // SDK expects. The null check covers a teardown before onCreate has assigned mapView.
        if (mapView != null) {
            mapView.onDestroy();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mapView != null) {
            mapView.onPause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mapView != null) {
            mapView.onResume();
        }
    }

    @Override
    protected void onSaveInstanceState( Bundle outState ) {
        super.onSaveInstanceState(outState);
        if (mapView != null) {
            // Lets the map view store its own state in the same bundle that onCreate later passes
            // back to mapView.onCreate.
            mapView.onSaveInstanceState(outState);
        }
    }


}
