/*
 * Plans truck routes from a start area to a target area on a map and hands the two points to an
 * external map client. The end point comes from app.targetArea, and the start comes from
 * app.lastLocation when that exists. Either end can be replaced through the area selector, whose
 * result arrives in onActivityResult through app.selectedArea. searchRoute asks RouteSearch for
 * paths and keeps up to the first two in truckPath0 and truckPath1, then refreshRouteInfo draws
 * them and fills their time and distance labels. routeType decides which of the two is
 * highlighted, and the activity forwards its lifecycle calls to the MapView.
 */
package com.braberel.hcdriver.activity.common;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.BitmapDescriptor;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.RouteSearch;
import com.amap.api.services.route.TruckPath;
import com.amap.api.services.route.TruckRouteRestult;
import app.map.route.TruckRouteOverlay;
import com.braberel.hcdriver.R;
import com.braberel.hcdriver.activity.SuperActivity;
import model.Area;

import java.lang.ref.WeakReference;
import java.net.URISyntaxException;

// 导航--到起终点位置
public class NaviToPositionActivity extends SuperActivity  {
	// 颜色常量
	private int selectedColor = 0xff1cb954;
	/**
	 * ARGB colors used by drawRoute: selectedColor for the path matching routeType,
	 * unselectedColor for the other.
	 */
	private int unselectedColor = 0xff80cab5;
	
	// 数据
	private Area beginArea;
	private Area endArea;
	/**
	 * 0 highlights truckPath0 and 1 highlights truckPath1. It starts at 0 and changes only through
	 * the two type layouts in onClick.
	 */
	private int routeType;				// 路线类型
	private LatLonPoint beginPoint;
	private LatLonPoint endPoint;
	
	/**
	 * The first and second paths from the last successful search, or null. resetRoutes clears both
	 * before a new search, so a one-path result does not keep an old second path.
	 */
	private TruckPath truckPath0;
	private TruckPath truckPath1;
	
	// 控件
	private LinearLayout beginLayout;		// 开始区域
	private TextView beginNameText;			// 开始区域--名称
	private LinearLayout endLayout;			// 结束区域
	private TextView endNameText;			// 结束区域--名称
	private MapView mapView;				// 地图
	private AMap aMap;						// 获取有关地图属性
	private LinearLayout typeLayout0;		// 线路类型--普通
	private TextView timeText0;			// 线路时间
	private TextView distanceText0;			// 线路总长--名称
	private LinearLayout typeLayout1;		// 线路类型--模式
	private TextView timeText1;			// 线路时间
	private TextView distanceText1;				// 线路总长--名称
	private Button startNaviButton;		// 开始导航
	
	/**
	 * Message 0 redraws the routes. The handler holds the activity only weakly, so queued messages
	 * do not keep it alive.
	 */
	private NaviPositionHandler  naviPositionHandler   = new NaviPositionHandler (this) ;	// 处理器--刷新界面
	
	// 内部类
	private static class NaviPositionHandler  extends Handler {  
		private WeakReference<NaviToPositionActivity> activityRef;  

		private NaviPositionHandler (NaviToPositionActivity activity) {
			this.activityRef = new WeakReference<NaviToPositionActivity>(activity);
		}
		
		@Override  
		public void handleMessage(Message msg)   {  
			NaviToPositionActivity activity = this.activityRef.get();
	    	
			switch (msg.what) {
				case 0:
					// 刷新轨迹
					if (activity != null) {
						activity.drawSelectedRoutes();
					}
					break;
			}
			super.handleMessage(msg);
		}   
	} 
	
	// 格式化时间
	private String formatDuration(long duration) {
		// Duration is treated as seconds and cut to whole minutes. For example, 3900 gives 65
		// minutes, which prints as 1 hour and then 65 % 60 = 5 minutes; under an hour, the hour
		// part is left out.
		long tempValue = duration / 60;
		long hour = tempValue / 60;
		
		String result = "";
		if (hour > 0) {
			result += hour + "小时";
		}
		result += (tempValue % 60) + "分钟";
		
		return result;
	}

	// 绘制某一指定线路
	private void drawRoute(TruckPath path, int type) {
		TruckRouteOverlay truckPathOverlay = new TruckRouteOverlay(
				this,
				this.aMap,
				path,
				this.beginPoint,
				this.endPoint,
				null
				);
		truckPathOverlay.setRouteColor(this.routeType == type ? this.selectedColor : this.unselectedColor);
		truckPathOverlay.drawRoute();
		// Each call zooms to its own route, so the view ends fitted to the path drawn last.
		truckPathOverlay.zoomToRoute();
	}

	// 客户端是否已安装
	private boolean isAppInstalled(String packageName) {
		try {
			this.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	
	// 清除轨迹、数据
	private void resetRoutes() {
		this.truckPath0 = null;
		this.truckPath1 = null;
		
		// Clearing the map also removes the end-point marker and any overlays drawn before.
		this.aMap.clear();
		
		// 总里程
		this.timeText0.setText("");
		this.distanceText0.setText("");
		this.timeText1.setText("");
		this.distanceText1.setText("");
	}
	
	// 绘制选中线路
	private void drawSelectedRoutes() {
		// Any exception thrown while drawing is caught and ignored, leaving the map as far as it
		// was drawn.
		try {
			// Paths are redrawn from scratch with the unselected one first, so the selected path
			// is added last.
			this.aMap.clear();
			
			// 线路
			switch (this.routeType) {
				case 0:
					this.drawRoute(this.truckPath1, 1);
					this.drawRoute(this.truckPath0, 0);
					break;
				case 1:
					this.drawRoute(this.truckPath0, 0);
					this.drawRoute(this.truckPath1, 1);
					break;
			}
		} catch (Exception e) {
		}
	}
	
	// 事件处理--读取位置数据
	private void initLocation() {
		// 终点名称
		NaviToPositionActivity.this.endNameText.setText(NaviToPositionActivity.this.endArea.displayName);
		
		// Without a last known location, no start is set and no search is made; the user must pick
		// a start area.
		if (NaviToPositionActivity.this.app.lastLocation != null) {
			// 规划路线
			NaviToPositionActivity.this.beginArea = new Area();
			NaviToPositionActivity.this.beginArea.displayName = "我的位置";
			NaviToPositionActivity.this.beginArea.latitude = NaviToPositionActivity.this.app.lastLocation.getLatitude();
			NaviToPositionActivity.this.beginArea.longitude = NaviToPositionActivity.this.app.lastLocation.getLongitude();
			NaviToPositionActivity.this.beginNameText.setText(NaviToPositionActivity.this.beginArea.displayName);
			NaviToPositionActivity.this.searchRoute();
		}
	}

	// 视图
	private void initViews() {
		// 开始区域
		this.beginLayout = (LinearLayout)findViewById(R.id.layoutBeginArea);
		this.beginLayout.setOnClickListener(this);
		this.beginNameText = (TextView)findViewById(R.id.textViewBeginName);

		// 结束区域
		this.endLayout = (LinearLayout)findViewById(R.id.layoutEndArea);
		this.endLayout.setOnClickListener(this);
		this.endNameText = (TextView)findViewById(R.id.textViewEndName);
		
		// 地图
		this.aMap = this.mapView.getMap();
        // 定位显示
		this.aMap.setMyLocationEnabled(true);
		
		// 路线类型0
		this.typeLayout0 = (LinearLayout)findViewById(R.id.layoutType0);
		this.typeLayout0.setOnClickListener(this);
		this.timeText0 = (TextView)findViewById(R.id.textViewTime0);
		this.distanceText0 = (TextView)findViewById(R.id.textViewDistance0);
		
		// 路线类型1
		this.typeLayout1 = (LinearLayout)findViewById(R.id.layoutType1);
		this.typeLayout1.setOnClickListener(this);
		this.timeText1 = (TextView)findViewById(R.id.textViewTime1);
		this.distanceText1 = (TextView)findViewById(R.id.textViewDistance1);
		

		
		// 开始导航
		this.startNaviButton = (Button)findViewById(R.id.buttonStartNavi);
		this.startNaviButton.setOnClickListener(this);
		
		// 定义点
		if (this.beginArea == null) {
			// When reached from onCreate, initLocation has not run yet, so beginArea is still
			// null. The end point is then centered at zoom 18 with a marker, and a later route
			// draw clears that marker.
			LatLng centerPoint = new LatLng(this.endArea.latitude, this.endArea.longitude);
			this.aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(centerPoint, 18));
			// 添加指定图标
			BitmapDescriptor bitMap = BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(this.getResources(), R.mipmap.positionicon)) ;
			this.aMap.addMarker(new MarkerOptions().position(centerPoint).icon(bitMap));
		}
	}

	// 刷新路线信息
	private void refreshRouteInfo() {
		// 绘制线路
		this.drawSelectedRoutes();
		
		// 总里程信息
		if (this.truckPath0 != null) {
			// A null path leaves its labels as resetRoutes set them, empty.
			this.timeText0.setText(this.formatDuration(this.truckPath0.getDuration()));
			// Distance in meters is cast to int and divided by 1000 with integer division, so
			// 12345 gives 12. The toll is also truncated to an int.
			this.distanceText0.setText((int)this.truckPath0.getDistance() / 1000 + "公里 ¥" + (int)this.truckPath0.getTolls());
		}
		if (this.truckPath1 != null) {
			this.timeText1.setText(this.formatDuration(this.truckPath1.getDuration()));
			this.distanceText1.setText((int)this.truckPath1.getDistance() / 1000 + "公里 ¥" + (int)this.truckPath1.getTolls());
		}
	}
	
	// 标题、数据
	private void initTitle() {
		// 后退
		this.setupBackButton();
		
		// 标题
		this.setTitle(this.resources.getString(R.string.bottomTab2));
	}

	// 刷新导航线路按钮、等图标
	private void updateTabColors() {
		// The selected route's time and distance take mainColor and the other's take textColor. A
		// routeType other than 0 or 1 changes nothing.
		switch (this.routeType) {
			case 0:
				this.timeText0.setTextColor(this.resources.getColor(R.color.mainColor));
				this.distanceText0.setTextColor(this.resources.getColor(R.color.mainColor));
				
				this.timeText1.setTextColor(this.resources.getColor(R.color.textColor));
				this.distanceText1.setTextColor(this.resources.getColor(R.color.textColor));
				break;
			case 1:
				this.timeText0.setTextColor(this.resources.getColor(R.color.textColor));
				this.distanceText0.setTextColor(this.resources.getColor(R.color.textColor));
				
				this.timeText1.setTextColor(this.resources.getColor(R.color.mainColor));
				this.distanceText1.setTextColor(this.resources.getColor(R.color.mainColor));
				break;
		}
	}

	
	// 搜索路线
	private void searchRoute() {
		// Both ends are needed. If either is missing, this does nothing and no loading mask is
		// shown.
		if ((this.beginArea == null) || (this.endArea == null)) {
			return;
		}
		
		// 弹出遮罩
		this.showLoading("正在规划路线，请稍候...");
		
		// 搜索逻辑-----------------------------------------
		RouteSearch routeSearch = new RouteSearch(this);
				    
	    // 回调
	    routeSearch.setOnTruckRouteSearchListener(new RouteSearch.OnTruckRouteSearchListener() {
		    @Override
		    public void onTruckRouteSearched(TruckRouteRestult result, int rCode) {
		        // With any other rCode, or with no paths, nothing is drawn. The loading mask is
		        // dismissed in every case.
		        if ((rCode == 1000) && (result.getPaths().size() > 0)) {
		    		// 解析结果
		    		NaviToPositionActivity.this.truckPath0 = result.getPaths().get(0);
		    		if (result.getPaths().size() > 1) {
			    		NaviToPositionActivity.this.truckPath1 = result.getPaths().get(1);
		    		}
		        	
		        	// 刷新线路
		        	NaviToPositionActivity.this.refreshRouteInfo();
		        }
		        
				// 隐藏遮罩
		        NaviToPositionActivity.this.dismissLoading();
		    }
	    });
	    
	    this.beginPoint = new LatLonPoint(this.beginArea.latitude, this.beginArea.longitude);
	    this.endPoint = new LatLonPoint(this.endArea.latitude, this.endArea.longitude);
	    
	    // 查询
	    RouteSearch.FromAndTo fromAndTo = new RouteSearch.FromAndTo(this.beginPoint, this.endPoint);
	    // The first character of plateCode becomes the plate province and the rest the number, so
	    // a seven-character code splits 1 + 6. An empty code leaves both unset.
	    if (this.app.driverInfo.plateCode.length() > 0) {
		    fromAndTo.setPlateProvince(this.app.driverInfo.plateCode.substring(0, 1));
		    fromAndTo.setPlateNumber(this.app.driverInfo.plateCode.substring(1));
	    }
	    
	    RouteSearch.TruckRouteQuery query =new RouteSearch.TruckRouteQuery(
	    		fromAndTo,
	    		1,
	    		null,
	    		4
	    		);
	    // The result arrives later through the listener above. beginPoint and endPoint are
	    // therefore set before the query runs, because drawRoute reads them when the paths are
	    // drawn.
	    routeSearch.calculateTruckRouteAsyn(query);
	}
	
	// 开始导航
	private void startNavigation() {
		try {
			// The start and end coordinates and display names are placed into the route URI built
			// here. A URISyntaxException from parsing it is caught, and nothing is launched.
			Intent intent =  Intent.getIntent("androidamap://route?sourceApplication=示例应用&slat=" + this.beginArea.latitude +"&slon=" + this.beginArea.longitude + "&sname=" + this.beginArea.displayName + "&dlat="+ this.endArea.latitude+"&dlon=" + this.endArea.longitude + "&dname=" + this.endArea.displayName + "&dev=0&m=0&t=1");
			// The intent is started only when the map client's package is installed; otherwise a
			// prompt is shown.
			if(this.isAppInstalled("com.autonavi.minimap")) {
				startActivity(intent);
			} else {
				this.showToastMessage("请首先安装高德地图客户端");
			}
		} catch (URISyntaxException e) {
		}
	}
	
	// 事件处理--启动导航
	private void onStartNaviClicked() {
		// Both ends must be set before navigation starts, and each missing end shows its own
		// prompt.
		if (this.beginArea == null) {
			this.showToastResId(R.string.selectBegin);
			return;
		}
		
		if (this.endArea == null) {
			this.showToastResId(R.string.selectEnd);
			return;
		}
		
		// 启动导航
		this.startNavigation();
	}
	
	// 事件处理--刷新屏幕参数
	protected void initScreen() {
		// 标题
		this.initTitle();

		// 视图
		this.initViews();
	}

	// 设置搜索开始/结束地址
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
				// 1001 and 1002 are the request codes that onClick passes to openAreaSelector for
				// the start and end areas.
				case 1001:
					this.beginArea = this.app.selectedArea;
					// The shared slot is cleared after use, so a later result does not pick up
					// this area again.
					this.app.selectedArea = null;
					this.beginArea.displayName = this.beginArea.fullName;
					this.beginNameText.setText(this.beginArea.displayName);
					// Old routes are cleared before the new search, so labels and lines never mix
					// two searches.
					this.resetRoutes();
					this.searchRoute();
					break;
				case 1002:
					this.endArea = this.app.selectedArea;
					this.app.selectedArea = null;
					this.endArea.displayName = this.endArea.fullName;
					this.endNameText.setText(this.endArea.displayName);
					this.resetRoutes();
					this.searchRoute();
					break;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}
	
	// 事件处理--对用户交互事件进行处理
	@Override
	public void onClick(View v) {
		super.onClick(v);
		
		if (v == this.beginLayout) {
			// 开始区域
			this.openAreaSelector(1001);
		} else if (v == this.endLayout) {
			// 结束区域
			this.openAreaSelector(1002);
		} else if (v == this.typeLayout0) {
			// Tapping the already selected type does nothing. Otherwise the labels are recolored
			// and the redraw is posted to the handler.
			if (this.routeType == 0) {
				return;
			}
			
			this.routeType = 0;
			
			// 重设按钮颜色
			this.updateTabColors();
			
			// 重新绘制路线
			this.naviPositionHandler .sendEmptyMessage(0);
		} else if (v == this.typeLayout1) {
			if (this.routeType == 1) {
				return;
			}
			
			this.routeType = 1;
			
			// 重设按钮颜色
			this.updateTabColors();
			
			// 重新绘制路线
			this.naviPositionHandler .sendEmptyMessage(0);
		} else if (v == this.startNaviButton) {
			// 开始导航
			this.onStartNaviClicked();
		}
	}

	// 活动--创建
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_navi_to_position);
		
		// 获得初始参数
		this.endArea = this.app.targetArea;

		// 创建地图
		this.mapView = (MapView)findViewById(R.id.mapView);
        // The map view must get onCreate before initScreen, because initViews fetches aMap from
        // it.
        this.mapView.onCreate(savedInstanceState);
        
		// 初始化
		this.initScreen();
		
		// 初始化位置
		this.initLocation();
		
		// 隐藏键盘
		this.hideKeyboard();
	}

	// 销毁
	@Override
	protected void onDestroy() {
		// This and the remaining lifecycle methods pass each event on to the map view, skipping it
		// when the view is null.
		super.onDestroy();
		if (this.mapView != null) {
			this.mapView.onDestroy();
		}
	}

	// 活动--暂停
	@Override
	public void onPause() {
		super.onPause();
		if (this.mapView != null) {
			this.mapView.onPause();
		}
	}

	// 活动--前台
	@Override
	protected void onResume() {
		super.onResume();
		if (this.mapView != null) {
			this.mapView.onResume();
		}
	}

	// 活动--保存
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (this.mapView != null) {
			this.mapView.onSaveInstanceState(outState);
		}
	}
}
