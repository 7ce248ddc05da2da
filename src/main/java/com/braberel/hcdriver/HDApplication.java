/*
 * Holds process-wide state in one Application object and starts background location updates when
 * the process starts. Static fields carry screen metrics, a shared bitmap loader and the service
 * phone number. Instance fields hold shared objects that any holder of the application can read or
 * replace. Area, system-parameter and car length/model lists are cached in preferences as JSON
 * strings: the load methods rebuild the in-memory lists from them, and the save methods write them
 * back.
 */
package com.braberel.hcdriver;

import android.app.Application;
import android.os.Build;
import android.os.StrictMode;

import app.storage.PrefUtils;
import app.util.BitmapLoader;
import app.util.CrashHandler;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.iflytek.cloud.SpeechUtility;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import model.Area;
import model.PartnerInfo;
import model.DriverInfo;
import model.RouteSegment;
import model.OrderInfo;
import model.BankAccount;
import model.LoginSettings;
import model.DictEntry;
import model.DriverProfile;
import model.OrderDetail;
import model.QueryFilter;
import com.braberel.hcdriver.api.ResponseParser;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class HDApplication extends Application implements AMapLocationListener {
	public static double density = 1.0;
	public static String versionName = "0";
	public static int screenWidth = 480;
	public static int screenHeight = 800;
	public static BitmapLoader bitmapLoader = new BitmapLoader();
	public static boolean isDebug = false;
	/**
	 * Holds the value of the SERTEL system parameter with every space removed; it stays empty
	 * until a load or save finds that entry.
	 */
	public static String serviceTel = "";

	public PartnerInfo balance;
	public LoginSettings loginSettings = new LoginSettings();
	public QueryFilter goodsFilter;
	public Area startArea;
	public Area endArea;
	public ArrayList<String> dataListRows;
	public BankAccount paymentChannel;
	public OrderInfo trade;
	public DriverInfo addedDriver;
	public ArrayList<DictEntry> systemParams = new ArrayList<DictEntry>();
	public ArrayList<Area> areaList = new ArrayList<Area>();
	public Area selectedArea;
	public ArrayList<String> carLengths = new ArrayList<String>();
	public ArrayList<String> carModels = new ArrayList<String>();
	public OrderDetail waitTranOrder;
	public DriverProfile driverInfo;
	public RouteSegment subbedLine;
	public Area targetArea;
	public String openId = "";
	public IWXAPI wxApi;
	public AMapLocationClient locationClient;
	public AMapLocationClientOption locationOption = null;
	/**
	 * The most recent successful fix; it stays null until the first fix with error code 0 arrives.
	 */
	public AMapLocation lastLocation;
	public boolean locationReady;

	/**
	 * The listener is registered before startLocation so that no result is lost. Results then
	 * arrive at onLocationChanged about every 4000 ms in battery-saving mode.
	 */
	private void startLocation(){
		//初始化client
		locationClient = new AMapLocationClient(this);
		locationOption = new AMapLocationClientOption();
		//设置定位监听
		locationClient.setLocationListener(this);
		//设置定位模式为低功耗模式
		locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Battery_Saving);
		//设置定位间隔,单位毫秒
		locationOption.setInterval(4000);
		//设置定位参数
		locationClient.setLocationOption(locationOption);
		//开始定位
		locationClient.startLocation();
	}
	/**
	 * Searches the three-level tree built by buildAreaTree in depth-first order and returns the
	 * first node at any level whose areaId matches. It returns null when nothing matches,
	 * including when areaList is empty or a null id is passed.
	 */
	public Area findArea(String areaId) {
		for (int i = 0; i < areaList.size(); i++) {
			Area area = areaList.get(i);
			if (area.areaId.equals(areaId)) {
				return area;
			}
			for (int j = 0; j < area.children.size(); j++) {
				Area area2 = area.children.get(j);
				if (area2.areaId.equals(areaId)) {
					return area2;
				}
				for (int k = 0; k < area2.children.size(); k++) {
					Area area3 = area2.children.get(k);
					if (area3.areaId.equals(areaId)) {
						return area3;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Builds a tree from a flat list in three passes (levels 1, 2, then 3), so input order doesn't
	 * matter. For example, [c level 3 with parent b, b level 2 with parent a, a level 1] gives
	 * [a], with a.children = [b] and b.children = [c]. Nodes with other levels or with no matching
	 * parent are dropped. Children are appended to the given Area objects, so running it again on
	 * the same objects adds them twice.
	 */
	public ArrayList<Area> buildAreaTree(ArrayList<Area> areas) {
		ArrayList<Area> tree = new ArrayList<Area>();
		for (int i = 0; i < areas.size(); i++) {
			Area area = areas.get(i);
			if ("1".equals(area.levelNo)) {
				tree.add(area);
			}
		}
		for (int i = 0; i < areas.size(); i++) {
			Area area = areas.get(i);
			if ("2".equals(area.levelNo)) {
				for (int j = 0; j < tree.size(); j++) {
					Area area2 = tree.get(j);
					if (area.parentId.equals(area2.areaId)) {
						area2.children.add(area);
						break;
					}
				}
			}
		}
		for (int i = 0; i < areas.size(); i++) {
			Area area = areas.get(i);
			if ("3".equals(area.levelNo)) {
				for (int j = 0; j < tree.size(); j++) {
					Area area2 = tree.get(j);
					boolean flag = false;
					// A level-3 node can only attach to a level-2 node that has already been
					// placed under a root in the pass above.
					for (int k = 0; k < area2.children.size(); k++) {
						Area area3 = area2.children.get(k);
						if (area.parentId.equals(area3.areaId)) {
							area3.children.add(area);
							flag = true;
							break;
						}
					}
					// Stops scanning the other roots once the parent is found, so each node is
					// attached at most once.
					if (flag) {
						break;
					}
				}
			}
		}
		return tree;
	}

	/**
	 * Because the result of buildAreaTree replaces areaList, any code still holding the old list
	 * sees it emptied. If the stored string fails to parse, areaList stays empty.
	 */
	public void loadAreaList() {
		areaList.clear();
		String s = PrefUtils.getPref(this, "areaList");
		if (s.length() > 0) {
			try {
				areaList = buildAreaTree(ResponseParser.parseAreaList(s).areas);
			} catch (Exception e) {
			}
		}
	}

	public void loadSystemParams() {
		systemParams.clear();
		String s = PrefUtils.getPref(this, "systemParamList");
		// An entry that fails to parse stops the loop. Entries read before it stay in
		// systemParams.
		if (s.length() > 0) {
			try {
				JSONArray arr = new JSONArray(s);
				for (int i = 0; i < arr.length(); i++) {
					JSONObject obj = arr.getJSONObject(i);
					DictEntry dict = new DictEntry(obj);
					systemParams.add(dict);
					if ("SERTEL".equals(dict.code)) {
						// Spaces are removed, so a stored "12 34" becomes "12".
						serviceTel = dict.value.replaceAll(" ", "");
					}
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Index 0 of each list is always the "不限" entry added here, ahead of the stored values. If the
	 * carLength string fails to parse, carModels is never reached and keeps its previous contents.
	 */
	public void loadCarLengthAndModel() {
		try {
			String s = PrefUtils.getPref(this, "carLength");
			carLengths.clear();
			carLengths.add("不限");
			if (s.length() > 0) {
				JSONArray arr = new JSONArray(s);
				for (int i = 0; i < arr.length(); i++) {
					carLengths.add(arr.getString(i));
				}
			}
			s = PrefUtils.getPref(this, "carModel");
			carModels.clear();
			carModels.add("不限");
			if (s.length() > 0) {
				JSONArray arr = new JSONArray(s);
				for (int i = 0; i < arr.length(); i++) {
					carModels.add(arr.getString(i));
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * This also refreshes serviceTel, so it matches what loadSystemParams would derive from the
	 * saved data.
	 */
	public void saveSystemParams() {
		try {
			JSONArray arr = new JSONArray();
			for (int i = 0; i < systemParams.size(); i++) {
				DictEntry dict = systemParams.get(i);
				if ("SERTEL".equals(dict.code)) {
					serviceTel = dict.value.replaceAll(" ", "");
				}
				arr.put(dict.toJsonObject());
			}
			PrefUtils.setPref(this, "systemParamList", arr.toString());
		} catch (Exception e) {
		}
	}

	public void saveCarLengthAndModel() {
		try {
			JSONArray arr = new JSONArray();
			for (int i = 0; i < carLengths.size(); i++) {
				arr.put(carLengths.get(i));
			}
			PrefUtils.setPref(this, "carLength", arr.toString());

			arr = new JSONArray();
			for (int i = 0; i < carModels.size(); i++) {
				arr.put(carModels.get(i));
			}
			PrefUtils.setPref(this, "carModel", arr.toString());
		} catch (Exception e) {
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// The crash handler is set up first, before the speech, location and StrictMode setup that
		// follows.
		CrashHandler.getInstance().init(getApplicationContext());

		SpeechUtility.createUtility(this, "appid=YOUR_IFLYTEK_APP_ID");

		startLocation();
        // On API 24 (N) and above this installs an empty VM policy built with no checks enabled,
        // replacing the current one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());
        }
	}

	/**
	 * 定位结果监听
	 */
	@Override
	public void onLocationChanged(AMapLocation aMapLocation) {
		// Failed fixes are ignored, so lastLocation keeps the last good position.
		if (null != aMapLocation && aMapLocation.getErrorCode() == 0) {
			//成功定位
			lastLocation = aMapLocation;
		}
	}
}
