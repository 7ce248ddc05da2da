/*
 * Lists the drivers tied to the current account. Depending on how the screen was opened, a tap
 * picks a driver for app.trade, and a long press deletes one. With a companyId the list is paged
 * using tag 9 and pull from the end. Without one, a single tag 47 request loads the list, the
 * title gets an add button that opens AddDriverActivity, long press is turned on, and the current
 * driver is inserted locally at the top of the list. Replies reach onResponse by tag and are
 * passed to the UI through DriverListHandler. Whenever the list is rebuilt, pageNumber,
 * hasSelfItem and drivers are reset together.
 */
package com.braberel.hcdriver.activity.my.driver;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import app.net.http.HttpRequestThread;
import app.util.CommonUtils;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.braberel.hcdriver.R;
import com.braberel.hcdriver.activity.SuperActivity;
import com.braberel.hcdriver.adapter.DriverAdapter;
import com.braberel.hcdriver.api.ApiConfig;
import com.braberel.hcdriver.api.ApiRequests;
import com.braberel.hcdriver.api.ResponseParser;
import model.DriverInfo;
import response.ApiResponse;
import response.RouteListWrapper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class DriverListActivity extends SuperActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    /**
     * Parsed reply to the delete request, tag 41.
     */
    private ApiResponse lastResult;
    /**
     * Parsed reply to the pick request, tag 40.
     */
    private ApiResponse  actionResult;
    /**
     * Last list reply. It is stored before message 0 or 3 is sent, because onListLoaded reads it.
     */
    private RouteListWrapper pageResult;

    private PullToRefreshListView refreshList;
    private View footerView;
    private ListView listView;

    private DriverAdapter driverListAdapter;


    /**
     * Row sent in the pick request. After a successful reply, returnSelectedDriver hands back its
     * name.
     */
    private DriverInfo pickedDriver;
    /**
     * Row chosen by long press. It is kept through the confirm dialog and the delete reply so that
     * removeDriver can drop it.
     */
    private DriverInfo pendingDelete;

    /**
     * Comes from the "type" extra. Only the value 1 lets a tap pick a driver.
     */
    private int sourceType = 0;
    /**
     * Next page to request. It goes up only when a reply brings rows, and the self entry is added
     * only while it equals 2.
     */
    private int pageNumber = 1;
    /**
     * True while drivers holds a locally built entry for the current driver at index 0; that entry
     * is not counted against the reply's count.
     */
    private boolean hasSelfItem;
    private ArrayList<DriverInfo> drivers = new ArrayList<DriverInfo>();

    /**
     * Messages here are the UI side of request results: 0 appends loaded rows, 1 returns the
     * picked driver, 2 drops a deleted one, 3 ends a pull whose page failed.
     */
    private DriverListHandler handler = new DriverListHandler(this);

    private static class DriverListHandler extends Handler {
        private WeakReference<DriverListActivity> activityRef;

        private DriverListHandler(DriverListActivity activity) {
            this.activityRef = new WeakReference<DriverListActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            DriverListActivity activity = activityRef.get();
            switch (msg.what) {
                case 0:
                    if (activity != null) {
                        activity.onListLoaded();
                    }
                    break;
                case 1:
                    if (activity != null) {
                        activity.returnSelectedDriver();
                    }
                    break;
                case 2:
                    if (activity != null) {
                        activity.removeDriver();
                    }
                    break;
                case 3:
                    if (activity != null) {
                        activity.refreshList.onRefreshComplete();
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    }

    private void chooseDriver(DriverInfo driverInfo) {
        // Tag 40 sends the reply to the pick branch of onResponse, which sends message 1 on
        // success.
        new HttpRequestThread((byte) 40, ApiConfig.apiUrl, ApiRequests.buildTradeDriverRequest(app.driverInfo, app.trade, driverInfo), this);
    }

    private void deleteDriver(DriverInfo driverInfo) {
        // Tag 41 sends the reply to the delete branch, which sends message 2 on success.
        new HttpRequestThread((byte) 41, ApiConfig.apiUrl, ApiRequests.buildDriverFirmQueryRequest(app.driverInfo, driverInfo), this);
    }

    private void returnSelectedDriver() {
        // Only the driver's name goes back to the caller, under "name", with RESULT_OK.
        Intent result = new Intent();
        result.putExtra("name", pickedDriver.name);
        setResult(RESULT_OK, result);
        finish();
    }

    private void removeDriver() {
        // Drops the entry chosen by the long press only after the server has confirmed the delete.
        drivers.remove(pendingDelete);
        refreshAdapter();
    }

    /**
     * Example without a companyId: the first reply brings 5 rows with a count of 5. hasSelfItem is
     * still false, so 5 equals 5 and paging is disabled. pageNumber becomes 2, so the self entry
     * is put at index 0, and the list shows 6 rows.
     */
    private void onListLoaded() {
        refreshList.onRefreshComplete();
        if (pageResult.drivers.size() > 0) {
            pageNumber++;
            drivers.addAll(pageResult.drivers);
            int metersuze = drivers.size();
            // Once it is present, the self entry is not part of count, so it is taken off before
            // the comparison.
            if(hasSelfItem)
            	metersuze = metersuze - 1;
            if (metersuze == pageResult.count) {
                refreshList.setMode(PullToRefreshBase.Mode.DISABLED);
                // The no-more footer is added only while exactly two footers are attached. Adding
                // it raises the count, so a second copy is not stacked on.
                if (listView.getFooterViewsCount() == 2) {
                    footerView = getLayoutInflater().inflate(R.layout.item_list_view_nomore_footer, null);
                    listView.addFooterView(footerView);
                }
            } else {
                refreshList.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
                if(footerView!=null)
                	listView.removeFooterView(footerView);
            }
            // pageNumber is 2 only right after the first page that has rows, so the self entry
            // goes in once for each rebuild. This applies only to accounts without a companyId.
            if (pageNumber == 2 && app.driverInfo.companyId.length() == 0) {
                hasSelfItem = true;
                DriverInfo selfDriver = new DriverInfo();
                selfDriver.driverId = app.driverInfo.driverId;
                selfDriver.name = app.driverInfo.nickname;
                selfDriver.phone = app.driverInfo.phone;
                selfDriver.idCard = app.driverInfo.idCardNo;
                selfDriver.photo = app.driverInfo.photo;
                drivers.add(0, selfDriver);
            }
            refreshAdapter();
        } else {
            // An empty first reply still shows the current driver on its own, unless that entry is
            // already there.
            if (pageNumber == 1 && !hasSelfItem) {
                hasSelfItem = true;
                DriverInfo selfDriver = new DriverInfo();
                selfDriver.driverId = app.driverInfo.driverId;
                selfDriver.name = app.driverInfo.nickname;
                selfDriver.phone = app.driverInfo.phone;
                selfDriver.idCard = app.driverInfo.idCardNo;
                selfDriver.photo = app.driverInfo.photo;
                drivers.add(0, selfDriver);
                refreshAdapter();
            }
        	refreshList.setMode(PullToRefreshBase.Mode.DISABLED);
        	if(footerView!=null)
        	listView.removeFooterView(footerView);
        }
    }

    private void refreshAdapter() {
        if (driverListAdapter == null) {
            driverListAdapter = new DriverAdapter(this, drivers);
            listView.setAdapter(driverListAdapter);
        } else {
            driverListAdapter.notifyDataSetChanged();
        }
    }

    private void bindViews() {
        refreshList = (PullToRefreshListView) findViewById(R.id.pullToRefreshListViewDriver);

        // Only accounts with a companyId begin with paging turned on. For others, onListLoaded
        // chooses the mode after the reply.
        if (app.driverInfo.companyId.length() > 0) {
            refreshList.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        } else {
            refreshList.setMode(PullToRefreshBase.Mode.DISABLED);
        }
        refreshList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase refreshView) {
                if (listView != null) {
                    loadDrivers();
                }
            }
        });
        listView = refreshList.getRefreshableView();
        listView.setEmptyView(LayoutInflater.from(this).inflate(R.layout.item_list_empty_view, null));
        listView.setSelector(android.R.color.transparent);
        // Added before refreshAdapter sets the adapter below. onItemClick relies on the bound
        // check to skip this footer's position.
        listView.addFooterView(new View(this));
        listView.setOnItemClickListener(this);
        // Long press for delete is set up only for accounts without a companyId, the same accounts
        // that get the add button.
        if (app.driverInfo.companyId.length() == 0) {
            listView.setOnItemLongClickListener(this);
        }

        refreshAdapter();
    }

    private void setupTitle() {
        setupBackButton();
        setTitle("驾驶员列表");
        if (app.driverInfo.companyId.length() == 0) {
            setTitleRightText("添加");
        }
    }

    private void loadDrivers() {
        // With a companyId: tag 9 with an empty keyword and the current page. Otherwise: tag 47,
        // whose request carries no page number.
        if (app.driverInfo.companyId.length() > 0) {
            new HttpRequestThread((byte) 9, ApiConfig.apiUrl, ApiRequests.buildFirmNameSearchRequest(app.driverInfo, "", pageNumber), this);
        } else {
            new HttpRequestThread((byte) 47, ApiConfig.apiUrl, ApiRequests.buildDriverListRequest(app.driverInfo), this);
        }
    }

    @Override
    public void onResponse(byte tag, String content) {
        super.onResponse(tag, content);
        switch (tag) {
            case 9:
            case 47:
                try {
                    pageResult = ResponseParser.parseFirmList(content);
                    // Only a successful reply reaches onListLoaded. A failed one sends message 3,
                    // which ends the pull and leaves the rows as they are.
                    if (pageResult.success) {
                        handler.sendEmptyMessage(0);
                    } else {
                        // A failed reply only ends the pull.
                        handler.sendEmptyMessage(3);
                        pendingMessage = pageResult.message;
                        super.handler.sendEmptyMessage(100);
                        if ("GB2006".equals(pageResult.code)) {
                            super.handler.sendEmptyMessage(200);
                        }
                    }
                } catch (Exception e) {
                    super.handler.sendEmptyMessage(101);
                }
                break;
            case 40:
                try {
                    actionResult = ResponseParser.parseBaseResult(content);
                    if (actionResult.success) {
                        handler.sendEmptyMessage(1);
                    } else {
                        pendingMessage = actionResult.message;
                        super.handler.sendEmptyMessage(100);
                        if ("GB2006".equals(actionResult.code)) {
                            super.handler.sendEmptyMessage(200);
                        }
                    }
                } catch (Exception e) {
                    super.handler.sendEmptyMessage(101);
                }
                break;
            case 41:
                try {
                    lastResult = ResponseParser.parseBaseResult(content);
                    if (lastResult.success) {
                        handler.sendEmptyMessage(2);
                    } else {
                        pendingMessage = lastResult.message;
                        super.handler.sendEmptyMessage(100);
                        if ("GB2006".equals(lastResult.code)) {
                            super.handler.sendEmptyMessage(200);
                        }
                    }
                } catch (Exception e) {
                    super.handler.sendEmptyMessage(101);
                }
                break;
        }
    }

    protected void initScreen() {
        setupTitle();
        bindViews();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK are ignored. Each request code matches the screen or dialog
        // that this activity started with it.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // returned from AddDriverActivity
                case 3002:
                    // After a driver is added, the list is rebuilt from page 1 so that rows are
                    // not appended to stale data. The pick AddDriverActivity left is taken here,
                    // so onResume doesn't load the list a second time.
                    pageNumber = 1;
                    hasSelfItem = false;
                    app.addedDriver = null;
                    drivers.clear();
                    refreshAdapter();
                    loadDrivers();
                    break;
                // delete confirmation accepted
                case 3001:
                    // pendingDelete still holds the row chosen by the long press that opened the
                    // dialog.
                    deleteDriver(pendingDelete);
                    break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // rightButton is the title button set by setTitleRightText, which setupTitle shows only
        // for accounts without a companyId.
        if (v == rightButton) {
            Intent intent = new Intent(this, AddDriverActivity.class);
            startActivityForResult(intent, 3002);
        } else {
            // Any other clicked view is expected to carry a row index as its tag, and the phone
            // number of that row is dialled. A missing tag, a non-numeric tag or an index outside
            // the list ends in the empty catch, so nothing happens.
            try {
                String tag = v.getTag().toString();
                if (tag.length() > 0) {
                    int index = Integer.parseInt(tag);
                    CommonUtils.dial(this, drivers.get(index).phone);
                }
            } catch (Exception e) {
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_driver_list);
        // Read before initScreen and kept for the whole life of the screen. Without the extra it
        // stays 0, and taps do nothing.
        sourceType = getIntent().getIntExtra("type", 0);
        initScreen();
        loadDrivers();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
        if (adapterView == listView) {
            if (sourceType == 1) {
                // The bound check skips positions past the last row, such as the blank footer.
                if (pos - 1 < drivers.size()) {
                    pickedDriver = drivers.get(pos - 1);
                    chooseDriver(pickedDriver);
                }
            }
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int pos, long id) {
        // positions are offset by the list's header view, as in onItemClick
        if (adapterView == listView && pos > 0 && pos - 1 < drivers.size()) {
            pendingDelete = drivers.get(pos - 1);
            showConfirmDialog("确定要删除司机" + pendingDelete.name + "吗？", 3001);
            // Consumed, so the press doesn't also pick the row as a tap.
            return true;
        }
        return false;
    }

    @Override
    public void onResume() {
        // Rebuilding the list here follows the same steps as the 3002 case in onActivityResult.
        super.onResume();
        // AddDriverActivity leaves its pick in app.addedDriver. Clearing it after the reload means
        // the list is refetched once per add, and the self entry is rebuilt because hasSelfItem is
        // reset.
        if (app.addedDriver != null) {
            pageNumber = 1;
            hasSelfItem = false;
            drivers.clear();
            refreshAdapter();
            loadDrivers();
            app.addedDriver = null;
        }
    }
}
