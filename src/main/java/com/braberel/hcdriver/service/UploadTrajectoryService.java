/*
 * Runs a background thread that every ten seconds reads the latest position held by the
 * application. It posts that position to the server when it is the first valid fix, or when it has
 * moved at least 50 metres from the last one sent. The loop runs from onCreate until onDestroy
 * clears the running flag, and on exit it stops the application's location client and the service
 * itself. START_STICKY asks the system to recreate the service after it is killed, and server
 * replies are received but not acted on.
 */
package com.braberel.hcdriver.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import app.net.http.HttpCallback;
import app.net.http.HttpRequestThread;

import com.amap.api.location.AMapLocation;
import com.amap.api.maps2d.AMapUtils;
import com.amap.api.maps2d.model.LatLng;
import com.braberel.hcdriver.HDApplication;
import com.braberel.hcdriver.api.ApiConfig;
import com.braberel.hcdriver.api.ApiRequests;
import model.DriverProfile;
import model.WeightRange;

public class UploadTrajectoryService extends Service implements Runnable, HttpCallback {

	private HDApplication application;
	/**
	 * Volatile because onDestroy clears it on the main thread while run reads it on the worker
	 * thread.
	 */
	private volatile boolean running;
	/**
	 * The last uploaded position, not the latest fix; every distance check measures from here.
	 */
	private AMapLocation lastLocation;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		this.application = (HDApplication) getApplication();
		
		this.running = true;
		new Thread(this).start();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		this.running = false;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return Service.START_STICKY;
	}

	@Override
	public void run() {
		while (this.running) {     	
        	try {
        		// The sleep comes first, so the first check is ten seconds after start; an
        		// interrupt or any exception from checkMovement is caught and the loop carries on
        		// until running is false.
        		Thread.sleep(10000);
        		//上传轨迹到服务器
        		this.checkMovement();
        	} catch (Exception ex) {
        		
        	}
        }
		
		if (this.application.locationClient != null) {
            this.application.locationClient.stopLocation();//停止定位
		}
        this.stopSelf();
	}
	
	private void checkMovement() {
		//上传位置
        AMapLocation nowLocation = this.application.lastLocation;
		
        if (nowLocation == null) return;
        
        // A zero coordinate on either axis is treated as no fix yet.
        if (nowLocation.getLongitude() == 0 || nowLocation.getLatitude() == 0) return;
        
        if (this.lastLocation == null) {
        	this.lastLocation = nowLocation;
        	this.uploadLocation();
        	return;
        }
         
        // Straight-line metres from the last uploaded point. For example, a 30 m move uploads
        // nothing and keeps lastLocation, so a further 25 m in the same direction gives 55 m and
        // uploads.
        float distance = AMapUtils.calculateLineDistance(new LatLng(this.lastLocation.getLatitude(),this.lastLocation.getLongitude())
        		, new LatLng(nowLocation.getLatitude(),nowLocation.getLongitude()));
		
        if (distance >= 50) {
        	this.lastLocation = nowLocation;
        	this.uploadLocation();
        }
	}
	
	private void uploadLocation() {
		WeightRange location = new WeightRange();
		location.latitude = this.lastLocation.getLatitude();
		location.longitude = this.lastLocation.getLongitude();

		final DriverProfile profile = this.application.driverInfo;
		if (profile != null) {
			// lastLocation has already advanced before this check, so a point skipped for lack of
			// a profile is not sent later.
			new HttpRequestThread((byte) 86, ApiConfig.apiUrl, ApiRequests.buildLocationRequest(profile, location), this);
		}
	}

	@Override
	public void onRequestStart() {}

	@Override
	public void onBadResponse(byte type, int code) {}

	@Override
	public void onResponse(byte type, String json) {}

	@Override
	public void onError(byte type, String message) {}

}
