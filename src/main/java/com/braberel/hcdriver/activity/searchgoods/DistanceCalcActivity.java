/*
 * Plans three truck routes between the app's chosen start and end areas and lets the driver price
 * one of them by a per-kilometre cost. onCreate binds the map and views, then searchRoutes fires
 * three asynchronous truck route searches. Each search callback stores its first path in
 * routePath0, routePath1 or routePath2 and calls updateDistances, which redraws every route and
 * fills that route's distance label. selectedType is shared by onClick, drawRoute, showRoutes,
 * updateTypeStyles and calculateCost, and picks which route is highlighted and which distance is
 * priced. Changing the selection restyles the labels and posts to routeHandler, which redraws the
 * map.
 */
package com.braberel.hcdriver.activity.searchgoods;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.map.route.TruckRouteOverlay;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.LatLngBounds;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.RouteSearch;
import com.amap.api.services.route.TruckPath;
import com.amap.api.services.route.TruckRouteRestult;
import com.braberel.hcdriver.R;
import com.braberel.hcdriver.activity.SuperActivity;
import model.Area;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;

public class DistanceCalcActivity extends SuperActivity {

    private MapView mapView;
    private AMap aMap;

    /**
     * Index 0, 1 or 2 of the selected route; it picks the path in calculateCost, the highlight
     * colour in drawRoute, the draw order in showRoutes and the label style in updateTypeStyles.
     * It starts at 0, matching the first query.
     */
    private int selectedType = 0;
    /**
     * ARGB colours: the selected route is drawn in selectedColor and every other route in
     * normalColor.
     */
    private int selectedColor = 0xFF1CB954;
    private int normalColor = 0xFF80CAB5;

    private LinearLayout typeLayout0;
    private TextView typeLabel0;
    private TextView distanceText0;
    private LinearLayout typeLayout1;
    private TextView typeLabel1;
    private TextView distanceText1;
    private LinearLayout typeLayout2;
    private TextView typeLabel2;
    private TextView distanceText2;
    private Button calcButton;
    private EditText costInput;

    /**
     * Set by searchRoutes from the app's start and end areas; they stay null when either area is
     * missing, and showRoutes and drawRoute read them.
     */
    private LatLonPoint beginPoint;
    private LatLonPoint endPoint;
    /**
     * Each holds the first path returned by one of the three searches, or null until that search
     * succeeds; the suffix matches the selectedType value and the label and text views with the
     * same suffix.
     */
    private TruckPath routePath0;
    private TruckPath routePath1;
    private TruckPath routePath2;

    private LinearLayout beginLayout;
    private TextView beginName;
    private LinearLayout endLayout;
    private TextView endName;

    protected void initScreen() {
        this.initActionBar();
        this.initViews();
    }

    /**
     * Clicking one of the three type rows makes it the selected route; clicking the row that is
     * already selected returns early, so nothing is restyled or redrawn. Any other view, including
     * the begin and end area rows, only gets the base handling, plus the cost calculation for
     * calcButton.
     */
    public void onClick(View v) {
        super.onClick(v);

        if(v==this.typeLayout0) {
            if(this.selectedType==0) {
                return;
            }
            this.selectedType = 0;
        } else if(v==this.typeLayout1) {
            if(this.selectedType==1) {
                return;
            }
            this.selectedType = 1;
        } else if(v==this.typeLayout2) {
            if(this.selectedType==2) {
                return;
            }
            this.selectedType = 2;
        } else {
            if(v==this.calcButton) {
                this.calculateCost();
            }
            return;
        }
        this.updateTypeStyles();
        // The redraw goes through routeHandler as message 0 rather than a direct showRoutes call;
        // the distance labels are not touched because they do not depend on the selection.
        this.routeHandler.sendEmptyMessage(0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_distance_calc);

        this.mapView = (MapView) findViewById(R.id.mapView);
        // The MapView is given the saved state here, before initScreen calls getMap on it in
        // initViews.
        this.mapView.onCreate(savedInstanceState);

        this.initScreen();

        // Route searches start only after initViews has bound the distance labels that the
        // callbacks write to.
        this.searchRoutes();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(this.mapView!=null) {
            this.mapView.onDestroy();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(this.mapView!=null) {
            this.mapView.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if(this.mapView!=null) {
            this.mapView.onPause();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(this.mapView!=null) {
            this.mapView.onSaveInstanceState(outState);
        }
    }

    /**
     * Builds a fresh overlay for one path and draws it in the highlight colour if type equals
     * selectedType, otherwise in normalColor. Overlays are not kept; showRoutes clears the map
     * before redrawing them all.
     */
    private void drawRoute(TruckPath path,int type) {
        TruckRouteOverlay routeOverlay = new TruckRouteOverlay(this,
                this.aMap, path,
                this.beginPoint,
                this.endPoint, null);
        routeOverlay.setRouteColor(this.selectedType==type?this.selectedColor:this.normalColor);
        routeOverlay.drawRoute();
    }

    /**
     * Validates the cost per kilometre typed by the driver and shows the cost of the selected
     * route. Empty input, text that Double.parseDouble rejects, and values at or below zero each
     * show a toast and stop; so does a selected route whose search has not yet succeeded.
     */
    private void calculateCost() {
        String v = this.costInput.getText().toString().trim();
        if(v.length()==0) {
            this.showToastMessage("请输入每公里成本");
            return;
        }
        double costPerKm;
        try {
            costPerKm = Double.parseDouble(v);
            if(costPerKm<=0) {
                this.showToastMessage("输入非法");
                return;
            }
        } catch(Exception e) {
            this.showToastMessage("输入非法");
            return;
        }
        float distance = 0;
        switch(this.selectedType) {
            case 0:
                if(this.routePath0==null) {
                    this.showToastMessage("未获得导航路线，请稍后再试");
                    return;
                }
                distance = this.routePath0.getDistance();
                break;
            case 1:
                if(this.routePath1==null) {
                    this.showToastMessage("未获得导航路线，请稍后再试");
                    return;
                }
                distance = this.routePath1.getDistance();
                break;
            case 2:
                if(this.routePath2==null) {
                    this.showToastMessage("未获得导航路线，请稍后再试");
                    return;
                }
                distance = this.routePath2.getDistance();
                break;
        }

        // distance is in metres (the labels divide by 1000 to show kilometres), so cost = metres ×
        // cost per km / 1000, formatted to two decimals. Example: a 15300 m route at 3 per km
        // gives 45900 / 1000 = 45.9, shown as 45.90.
        DecimalFormat df = new DecimalFormat("0.00");
        double dist = (double) distance;
        String cost = df.format((dist*costPerKm)/1000);
        this.showConfirmDialog("您的成本是："+cost+"元",2000);
    }

    private void initActionBar() {
        this.setupBackButton();
        this.setTitle(this.resources.getString(R.string.distanceCalc));
    }

    private void initViews() {
        this.beginLayout = (LinearLayout) findViewById(R.id.layoutBeginArea);
        this.beginLayout.setOnClickListener(this);
        this.beginName = (TextView) findViewById(R.id.textViewBeginName);
        this.endLayout = (LinearLayout) findViewById(R.id.layoutEndArea);
        this.endLayout.setOnClickListener(this);
        this.endName = (TextView) findViewById(R.id.textViewEndName);

        // Location display is switched on, and the camera centres on the start area when one is
        // set; showRoutes later refits the camera to both ends once a route arrives.
        this.aMap = this.mapView.getMap();
        this.aMap.setMyLocationEnabled(true);

        Area start = this.app.startArea;
        if(start!=null) {
            LatLng center = new LatLng(start.latitude, start.longitude);
            this.aMap.moveCamera(CameraUpdateFactory.changeLatLng(center));
        }

        this.typeLayout0 = (LinearLayout) findViewById(R.id.layoutType0);
        this.typeLayout0.setOnClickListener(this);
        this.typeLabel0 = (TextView) findViewById(R.id.textViewType0);
        this.distanceText0 = (TextView) findViewById(R.id.textViewDistance0);
        this.typeLayout1 = (LinearLayout) findViewById(R.id.layoutType1);
        this.typeLayout1.setOnClickListener(this);
        this.typeLabel1 = (TextView) findViewById(R.id.textViewType1);
        this.distanceText1 = (TextView) findViewById(R.id.textViewDistance1);
        this.typeLayout2 = (LinearLayout) findViewById(R.id.layoutType2);
        this.typeLayout2.setOnClickListener(this);
        this.typeLabel2 = (TextView) findViewById(R.id.textViewType2);
        this.distanceText2 = (TextView) findViewById(R.id.textViewDistance2);
        this.costInput = (EditText) findViewById(R.id.editTextCostPerKilometer);
        this.calcButton = (Button) findViewById(R.id.buttonCostCalc);
        this.calcButton.setOnClickListener(this);

        // Area names are filled in even when searchRoutes makes no search because one area is
        // missing.
        this.updateNames();
    }

    private void updateNames() {
        Area start = this.app.startArea;
        if(start!=null) {
            this.beginName.setText(start.areaName);
        }
        Area end = this.app.endArea;
        if(end!=null) {
            this.endName.setText(end.areaName);
        }
    }

    /**
     * Called from each search callback once one more path is set. It redraws all routes, then
     * writes a label only for each path that exists, so the labels fill in as searches return in
     * any order.
     */
    private void updateDistances() {
        this.showRoutes();
        TruckPath path = this.routePath0;
        if(path!=null) {
            // The cast binds before the division, so this is integer division that truncates:
            // 15300 m shows as 15 and 999 m as 0.
            this.distanceText0.setText((int)path.getDistance()/1000+"公里");
        }
        path = this.routePath1;
        if(path!=null) {
            this.distanceText1.setText((int)path.getDistance()/1000+"公里");
        }
        path = this.routePath2;
        if(path!=null) {
            this.distanceText2.setText((int)path.getDistance()/1000+"公里");
        }
    }

    /**
     * Wipes every overlay on the map, fits the camera to the begin and end points with 50 px
     * padding, then draws the three paths with the selected one on top. Any exception is
     * swallowed, including one from a call made before beginPoint and endPoint are set, so the map
     * may be left cleared with nothing drawn.
     */
    private void showRoutes() {
        try {
            this.aMap.clear();
            this.aMap.animateCamera(CameraUpdateFactory.newLatLngBounds(LatLngBounds.builder()
                            .include(new LatLng(this.beginPoint.getLatitude(),this.beginPoint.getLongitude()))
                            .include(new LatLng(this.endPoint.getLatitude(),this.endPoint.getLongitude())).build(),50));

            // the selected route is drawn last so that it lies on top
            switch(this.selectedType) {
                case 0:
                    this.drawRoute(this.routePath1,1);
                    this.drawRoute(this.routePath2,2);
                    this.drawRoute(this.routePath0,0);
                    break;
                case 1:
                    this.drawRoute(this.routePath0,0);
                    this.drawRoute(this.routePath2,2);
                    this.drawRoute(this.routePath1,1);
                    break;
                case 2:
                    this.drawRoute(this.routePath0,0);
                    this.drawRoute(this.routePath1,1);
                    this.drawRoute(this.routePath2,2);
                    break;
                default:
                    break;
            }
        } catch(Exception e) { }
    }

    /**
     * Labels 0 and 1 are restyled in every case. Cases 0 and 1 break to the trailing lines that
     * reset label 2, while case 2 styles label 2 itself and returns. White text on the bgs
     * background marks the selected label.
     */
    private void updateTypeStyles() {
        switch(this.selectedType) {
            case 0:
                this.typeLabel0.setTextColor(this.resources.getColor(R.color.white));
                this.typeLabel0.setBackgroundResource(R.drawable.shape_map_type_title_bgs);
                this.typeLabel1.setTextColor(this.resources.getColor(R.color.labelTextColor));
                this.typeLabel1.setBackgroundResource(R.drawable.shape_map_type_title_bg);
                break;
            case 1:
                this.typeLabel0.setTextColor(this.resources.getColor(R.color.labelTextColor));
                this.typeLabel0.setBackgroundResource(R.drawable.shape_map_type_title_bg);
                this.typeLabel1.setTextColor(this.resources.getColor(R.color.white));
                this.typeLabel1.setBackgroundResource(R.drawable.shape_map_type_title_bgs);
                break;
            case 2:
                this.typeLabel0.setTextColor(this.resources.getColor(R.color.labelTextColor));
                this.typeLabel0.setBackgroundResource(R.drawable.shape_map_type_title_bg);
                this.typeLabel1.setTextColor(this.resources.getColor(R.color.labelTextColor));
                this.typeLabel1.setBackgroundResource(R.drawable.shape_map_type_title_bg);
                this.typeLabel2.setTextColor(this.resources.getColor(R.color.white));
                this.typeLabel2.setBackgroundResource(R.drawable.shape_map_type_title_bgs);
                return;
            default:
                return;
        }
        this.typeLabel2.setTextColor(this.resources.getColor(R.color.labelTextColor));
        this.typeLabel2.setBackgroundResource(R.drawable.shape_map_type_title_bg);
    }

    /**
     * Starts the three truck route searches, one RouteSearch and listener per query, all from the
     * same FromAndTo. If either area is missing, it returns before showing the loading indicator,
     * leaving beginPoint, endPoint and all paths null.
     */
    private void searchRoutes() {
        if(this.app.startArea==null||this.app.endArea==null) {
            return;
        }
        this.showLoading("正在规划路线，请稍候...");
        RouteSearch routeSearcha = new RouteSearch(this);
        routeSearcha.setOnTruckRouteSearchListener(new RouteSearch.OnTruckRouteSearchListener() {
            public void onTruckRouteSearched(TruckRouteRestult result, int errorCode) {
                // A result is kept only when the code is 1000 and at least one path came back;
                // only the first path is used.
                if (errorCode == 1000 && result.getPaths().size() > 0) {
                    routePath0 = result.getPaths().get(0);
                    updateDistances();
                }
                // Each of the three callbacks dismisses the indicator, so it closes when the first
                // search returns, whether or not that search succeeded.
                dismissLoading();
            }
        });
        RouteSearch routeSearchb = new RouteSearch(this);
        routeSearchb.setOnTruckRouteSearchListener(new RouteSearch.OnTruckRouteSearchListener() {
            public void onTruckRouteSearched(TruckRouteRestult result, int errorCode) {
                if (errorCode == 1000 && result.getPaths().size() > 0) {
                    routePath1 = result.getPaths().get(0);
                    updateDistances();
                }
                dismissLoading();
            }
        });
        RouteSearch routeSearchc = new RouteSearch(this);
        routeSearchc.setOnTruckRouteSearchListener(new RouteSearch.OnTruckRouteSearchListener() {
            public void onTruckRouteSearched(TruckRouteRestult result, int errorCode) {
                if (errorCode == 1000 && result.getPaths().size() > 0) {
                    routePath2 = result.getPaths().get(0);
                    updateDistances();
                }
                dismissLoading();
            }
        });
        Area start = this.app.startArea;
        this.beginPoint = new LatLonPoint(start.latitude,start.longitude);
        Area end = this.app.endArea;
        this.endPoint = new LatLonPoint(end.latitude,end.longitude);

        RouteSearch.FromAndTo fromAndTo = new RouteSearch.FromAndTo(this.beginPoint, this.endPoint);
        // The first character of plateCode is sent as the plate province and the rest as the
        // number, e.g. "X12345" becomes "X" and "12345"; an empty code sends neither.
        if(this.app.driverInfo.plateCode.length()>0) {
            fromAndTo.setPlateProvince(this.app.driverInfo.plateCode.substring(0,1));
            fromAndTo.setPlateNumber(this.app.driverInfo.plateCode.substring(1));
        }
        // The three queries differ only in their second argument; querya, queryb and queryc feed
        // routePath0, routePath1 and routePath2 through their listeners.
        RouteSearch.TruckRouteQuery querya = new RouteSearch.TruckRouteQuery(fromAndTo, 1,
                null, 4);
        routeSearcha.calculateTruckRouteAsyn(querya);

        RouteSearch.TruckRouteQuery queryb = new RouteSearch.TruckRouteQuery(fromAndTo, 3,
                null, 4);
        routeSearchb.calculateTruckRouteAsyn(queryb);

        RouteSearch.TruckRouteQuery queryc = new RouteSearch.TruckRouteQuery(fromAndTo, 4,
                null, 4);
        routeSearchc.calculateTruckRouteAsyn(queryc);
    }

    /**
     * Runs showRoutes when message 0 arrives. It holds the activity weakly, so a message handled
     * after the activity has been collected does nothing.
     */
    private static class RouteHandler extends Handler {
        private WeakReference<DistanceCalcActivity> activityRef;

        private RouteHandler(DistanceCalcActivity activity) {
            this.activityRef = new WeakReference<DistanceCalcActivity>(activity);
        }

        @Override
        public void handleMessage(Message m) {
            DistanceCalcActivity activity = this.activityRef.get();
            switch(m.what) {
                case 0:
                    if(null!=activity) {
                        activity.showRoutes();
                    }
                    break;
            }
            super.handleMessage(m);
        }
    }

    /**
     * Created while the activity is constructed on the main thread, so its messages are handled on
     * the main looper.
     */
    private RouteHandler routeHandler = new RouteHandler(this);
}
