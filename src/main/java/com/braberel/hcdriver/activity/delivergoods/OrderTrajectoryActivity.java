/*
 * Shows the current trade's recorded route on a map. onCreate creates the map view and then sends
 * the track-list request (type 85). A successful response posts what 0 to mHandler, which draws
 * the track on the activity's thread. Lifecycle callbacks are forwarded to the map view so it can
 * create, pause, resume, save and destroy its map along with the activity.
 */
package com.braberel.hcdriver.activity.delivergoods;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.PolylineOptions;

import app.net.http.HttpRequestThread;

import com.braberel.hcdriver.HDApplication;
import com.braberel.hcdriver.R;
import com.braberel.hcdriver.activity.SuperActivity;
import com.braberel.hcdriver.api.ApiConfig;
import com.braberel.hcdriver.api.ApiRequests;
import com.braberel.hcdriver.api.ResponseParser;
import model.WeightRange;
import response.WeightRangeListWrapper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * 运单轨迹界面
 */
public class OrderTrajectoryActivity extends SuperActivity{
	private MapView mMapView;
	/**
	 * Null until a type 85 response is parsed; its trackPoints feed drawTrajectory.
	 */
	private WeightRangeListWrapper mMapTrajectory;//轨迹查询返回结构
	private TrajectoryHandler mHandler = new TrajectoryHandler(this);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_order_trajectory);
		//获取地图控件引用
		mMapView = (MapView) findViewById(R.id.mapView);
		//在activity执行onCreate时执行mMapView.onCreate(savedInstanceState)，创建地图
		mMapView.onCreate(savedInstanceState);
		
		initScreen();	
		
		// Sent only after the map view has been created, so the response has a map to draw on.
		requestTrajectory();//提交轨迹查询请求
	}
	
	protected void initScreen() {
		initTitle();
	}
	
	private void initTitle(){
		setupBackButton();
		setTitle("运单轨迹");
	}
	
	/**
	 * 销毁地图
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if(mMapView!=null){
			mMapView.onDestroy();
		}
	}
	/**
	 * 暂停地图
	 */
	@Override
	public void onPause() {
		super.onPause();
		
		if(mMapView!=null){
			mMapView.onPause();
		}
	}

	/**
	 * 重启并加载地图
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		if(mMapView!=null){
			mMapView.onResume();
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		//在activity执行onSaveInstanceState时执行mMapView.onSaveInstanceState (outState)，保存地图当前的状态
		if(mMapView!=null){
			mMapView.onSaveInstanceState(outState);
		}
	}
	
	private static class TrajectoryHandler extends Handler {
		private WeakReference<OrderTrajectoryActivity> refActivity;
		
		private TrajectoryHandler(OrderTrajectoryActivity activity){
			refActivity = new WeakReference<>(activity);
		}
		
		@Override
		public void handleMessage(Message msg) {
			// If the activity has been collected, the draw is dropped.
			OrderTrajectoryActivity viewActivity = refActivity.get();
			switch(msg.what){
			case 0://返回轨迹数据
				if(viewActivity!=null){
					viewActivity.showTrajectory();
				}
				
				break;
			}
			
			super.handleMessage(msg);
		}
	}
	/**
	 * 显示查询到的轨迹数据
	 */
	private void showTrajectory(){
		drawTrajectory();
		
		// The map is drawn first. An empty point list draws nothing, so only the toast appears.
		if(mMapTrajectory.trackPoints.size()==0){
			showToastMessage("无轨迹信息");
		}
	}
	/**
	 * 画轨迹
	 */
	private void drawTrajectory(){
		try{
			AMap aMap = mMapView.getMap();
			
			if(mMapTrajectory!=null&&mMapTrajectory.trackPoints.size()>0){
				ArrayList<LatLng> latLngList = new ArrayList<>();
				List<LatLng> pointList = new ArrayList<>();//保存sort不为2的轨迹点集合
				List<LatLng> goodyardTrajectoryPointList = new ArrayList<>();//保存sort为2的轨迹点集合
				
				LatLngBounds.Builder builder = new LatLngBounds.Builder();
				
				// Points are split on tradeStatus, keeping their order: status 2 goes to the start
				// segment and every other status to the main track. Every point widens the camera
				// bounds.
				for(int idx=0;idx<mMapTrajectory.trackPoints.size();idx++){
					WeightRange weightRange = mMapTrajectory.trackPoints.get(idx);
					LatLng latLng = new LatLng(weightRange.latitude, weightRange.longitude);
					
					if(weightRange.tradeStatus==2){
						goodyardTrajectoryPointList.add(latLng);
					}
					else{
						pointList.add(latLng);
					}
					
					builder.include(latLng);//将点加入地图显示范围
				}
				
				if(goodyardTrajectoryPointList.size()>0){
					// The last status-2 point is put first on the main track so the two lines
					// join. For example, statuses 2,2,3,3 at points A,B,C,D give a start line A-B
					// and a main line B-C-D, with the start marker at A and the end marker at D.
					pointList.add(0, goodyardTrajectoryPointList.get(goodyardTrajectoryPointList.size()-1));
				}
				
				//缩放到合适地图窗口以容纳所有坐标点
				aMap.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 5));
				
				// If every point has status 2, the main track holds that single joining point, so
				// the end marker sits on the start line's last point.
				if(pointList.size()>0){
					PolylineOptions options = new PolylineOptions();
					List<BitmapDescriptor> customTextureList = new ArrayList<BitmapDescriptor>();  
					customTextureList.add(BitmapDescriptorFactory.fromResource(R.mipmap.mapline));//轨迹色条图片
					options.setCustomTextureList(customTextureList);
					// Width 30 and a pink colour are set alongside the mapline texture.
					aMap.addPolyline(options.addAll(pointList).width(30).color(Color.argb(255, 255, 20, 147)));//新建折线对象并设置宽度
					
					MarkerOptions markerOption = new MarkerOptions();
					markerOption.position(pointList.get(pointList.size()-1)).icon(BitmapDescriptorFactory.fromResource(R.mipmap.amap_end));
					markerOption.setFlat(true);
					
					aMap.addMarker(markerOption);
				}
				
				//添加起点标记及其轨迹
				if(goodyardTrajectoryPointList.size()>0){
					// With no status-2 point, neither the start marker nor this second line is
					// added.
					MarkerOptions markOptionStart = new MarkerOptions();
					markOptionStart.position(goodyardTrajectoryPointList.get(0)).icon(BitmapDescriptorFactory.fromResource(R.mipmap.amap_start));
					markOptionStart.setFlat(true);
					
					aMap.addMarker(markOptionStart);//在地图上添加marker
					
					PolylineOptions options1 = new PolylineOptions();
					List<BitmapDescriptor> customTextureList1 = new ArrayList<BitmapDescriptor>();  
					customTextureList1.add(BitmapDescriptorFactory.fromResource(R.mipmap.mapline1));
					options1.setCustomTextureList(customTextureList1);
					aMap.addPolyline(options1.addAll(goodyardTrajectoryPointList).width(30).color(Color.argb(255, 255, 20, 147)));
				}
			}
		}
		catch(Exception exp){
		}
	}
	
	@Override
	public void onResponse(byte type, String data) {
		super.onResponse(type, data);
		
		switch(type){
			case 85://查询运输轨迹
			{
				try{
					mMapTrajectory = ResponseParser.parseTrackList(data);
					// Same pattern as in LoadTruckActivity: success posts 0 and returns; otherwise
					// pendingMessage is set before 100 goes to the inherited handler, GB2006 also
					// sends 200, and a parse failure sends 101.
					if (mMapTrajectory.success) {
						mHandler.sendEmptyMessage(0);

						return;
					}
					else{
						pendingMessage = mMapTrajectory.message;
						handler.sendEmptyMessage(100);
						
						if("GB2006".equals(mMapTrajectory.code)){
							handler.sendEmptyMessage(200);
						}
					}
				}
				catch(Exception exp){
					handler.sendEmptyMessage(101);
				}
				break;
			}
		}
	}

	/**
	 * 提交轨迹获取请求
	 */
	private void requestTrajectory(){
		HDApplication app = this.app;
		// Reads driverInfo and trade from the application object; the result returns as type 85.
		new HttpRequestThread((byte) 85, ApiConfig.apiUrl, ApiRequests.buildTrackListRequest(app.driverInfo, app.trade), this);
	}
}
