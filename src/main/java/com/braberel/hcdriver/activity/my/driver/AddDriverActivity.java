/*
 * Shows a driver list that can be paged and searched by keyword, lets the user mark one row, and
 * submits that row to the server. onCreate builds the views and loads page 1. Each pull from the
 * end and each search calls loadDrivers, whose reply comes back to onResponse under the request's
 * tag and is passed on through AddDriverHandler. List replies add rows to drivers and move
 * pageNumber on. A successful submit reply leads to onDriverAdded, which closes the screen.
 * driverAdapter.selectedIndex holds the mark, with -1 for none, and both the submit request and
 * onDriverAdded read the row at that index.
 */
package com.braberel.hcdriver.activity.my.driver;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import app.net.http.HttpRequestThread;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.braberel.hcdriver.R;
import com.braberel.hcdriver.activity.SuperActivity;
import com.braberel.hcdriver.adapter.DriverSelectAdapter;
import com.braberel.hcdriver.api.ApiConfig;
import com.braberel.hcdriver.api.ApiRequests;
import com.braberel.hcdriver.api.ResponseParser;
import model.DriverInfo;
import response.ApiResponse;
import response.RouteListWrapper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Lets the user pick one driver from a paged, keyword-filtered list and submit that pick; on
 * success the pick is left in app.addedDriver for the list screen to detect.
 */
public class AddDriverActivity extends SuperActivity implements AdapterView.OnItemClickListener {
    /**
     * Parsed reply to the submit request, tag 43.
     */
    private ApiResponse lastResult;
    private RouteListWrapper pageResult;

    private EditText searchEdit;
    private Button searchButton;
    private PullToRefreshListView pullListView;
    private ListView listView;
    private Button submitButton;

    private DriverSelectAdapter driverAdapter;

    /**
     * Sent with every list request; it stays empty until the search button is used.
     */
    private String keyword = "";
    /**
     * Next page to ask for. It goes up by one only when a page brings rows.
     */
    private int pageNumber = 1;

    private ArrayList<DriverInfo> drivers = new ArrayList<DriverInfo>();

    /**
     * The handler is built together with the activity, so its messages are handled on the thread
     * that created the activity.
     */
    private AddDriverHandler handler = new AddDriverHandler(this);

    private static class AddDriverHandler extends Handler {
        /**
         * Held weakly so that queued messages don't keep a finished activity alive; handleMessage
         * skips the work once it has been collected.
         */
        private WeakReference<AddDriverActivity> activityRef;

        private AddDriverHandler(AddDriverActivity activity) {
            this.activityRef = new WeakReference<AddDriverActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            AddDriverActivity activity = activityRef.get();
            // 0 follows every list reply, and 1 follows a successful submit.
            switch (msg.what) {
                case 0:
                    if (activity != null) {
                        activity.onMoreLoaded();
                    }
                    break;
                case 1:
                    if (activity != null) {
                        activity.onDriverAdded();
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    }

    private void onDriverAdded() {
        showToastMessage("添加成功");
        // DriverListActivity.onResume treats a non-null app.addedDriver as the signal to reload its
        // list and then clears it.
        app.addedDriver = drivers.get(driverAdapter.selectedIndex);
        finish();
    }

    /**
     * An empty page changes neither pageNumber nor the pull mode, so the next pull asks for the
     * same page again.
     */
    private void onMoreLoaded() {
        pullListView.onRefreshComplete();
        int size = pageResult.drivers.size();
        if (size > 0) {
            pageNumber++;
            drivers.addAll(pageResult.drivers);
            // Paging stops once the accumulated count equals count; for example, 20 rows
            // loaded with count 20 disables pull-from-end.
            if (drivers.size() == pageResult.count) {
                pullListView.setMode(PullToRefreshBase.Mode.DISABLED);
            }
            refreshAdapter();
        }
    }

    private void bindViews() {
        searchEdit = (EditText) findViewById(R.id.editTextSearch);
        searchButton = (Button) findViewById(R.id.buttonSearch);
        searchButton.setOnClickListener(this);

        pullListView = (PullToRefreshListView) findViewById(R.id.pullToRefreshListViewDriver);
        pullListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        // Pulling only loads the next page, because the mode is PULL_FROM_END and there is no pull
        // from the start.
        pullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase refreshView) {
                if (listView != null) {
                    loadDrivers();
                }
            }
        });
        listView = pullListView.getRefreshableView();
        listView.setEmptyView(LayoutInflater.from(this).inflate(R.layout.item_list_empty_view, null));
        listView.setSelector(android.R.color.transparent);
        // Added before refreshAdapter sets the adapter at the end of this method, because older
        // Android versions need footers added before the adapter.
        listView.addFooterView(new View(this));
        listView.setOnItemClickListener(this);

        submitButton = (Button) findViewById(R.id.buttonSubmit);
        submitButton.setOnClickListener(this);

        refreshAdapter();
    }

    /**
     * The adapter wraps the drivers list itself, so changes made to drivers later only need
     * notifyDataSetChanged.
     */
    private void refreshAdapter() {
        if (driverAdapter == null) {
            driverAdapter = new DriverSelectAdapter(this, drivers);
            listView.setAdapter(driverAdapter);
        } else {
            driverAdapter.notifyDataSetChanged();
        }
    }

    private void setupTitle() {
        setupBackButton();
        setTitle(resources.getString(R.string.addDriver));
    }

    private void submitSelection() {
        // Tag 43 sends the reply to the matching branch of onResponse. The index is read again in
        // onDriverAdded, so the mark has to stay the same until the reply arrives.
        new HttpRequestThread((byte) 43, ApiConfig.apiUrl, ApiRequests.buildDriverFirmRequest(app.driverInfo, drivers.get(driverAdapter.selectedIndex)), this);
    }

    private void loadDrivers() {
        // An account with a companyId searches with tag 9, and any other account searches with tag
        // 45. Both replies are parsed and handled the same way.
        if (app.driverInfo.companyId.length() > 0) {
            new HttpRequestThread((byte) 9, ApiConfig.apiUrl, ApiRequests.buildFreeFirmSearchRequest(app.driverInfo, keyword, pageNumber), this);
        } else {
            new HttpRequestThread((byte) 45, ApiConfig.apiUrl, ApiRequests.buildKeywordSearchRequest(app.driverInfo, keyword, pageNumber), this);
        }
    }

    @Override
    public void onResponse(byte tag, String content) {
        super.onResponse(tag, content);
        switch (tag) {
            case 9:
            case 45:
                try {
                    // pageResult is stored before message 0 is sent, because onMoreLoaded reads it
                    // when that message is handled.
                    pageResult = ResponseParser.parseFirmList(content);
                    // A failed reply holds no rows, so onMoreLoaded only ends the pull.
                    handler.sendEmptyMessage(0);
                    if (!pageResult.success) {
                        // On failure the server message goes to SuperActivity's handler as 100, code
                        // "GB2006" also sends 200, and a parse exception sends 101.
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
            case 43:
                try {
                    lastResult = ResponseParser.parseBaseResult(content);
                    if (lastResult.success) {
                        handler.sendEmptyMessage(1);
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
        // The title comes first. bindViews ends by attaching the adapter, so listView and
        // driverAdapter exist before onCreate sends the first request.
        setupTitle();
        bindViews();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v == searchButton) {
            // A new search starts again at page 1, with nothing picked.
            pageNumber = 1;
            // The mark is cleared before the rows go, so it never points into the list that is
            // being emptied.
            driverAdapter.selectedIndex = -1;
            pullListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
            drivers.clear();
            refreshAdapter();
            // The keyword is read only after the reset, and the request that follows starts at
            // page 1 with it.
            keyword = searchEdit.getText().toString().trim();
            loadDrivers();
        } else if (v == submitButton) {
            // Submitting needs a marked row; when none is marked, a toast is shown and nothing is
            // sent.
            if (driverAdapter.selectedIndex >= 0) {
                submitSelection();
            } else {
                showToastMessage("请选择驾驶员");
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_driver);
        initScreen();
        loadDrivers();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
        if (adapterView == listView) {
            // Positions count the list header, so row index is pos - 1. Tapping the marked row
            // again clears the mark. For example, a tap at pos 3 marks index 2, and a second tap
            // at pos 3 sets it back to -1.
            if (pos - 1 == driverAdapter.selectedIndex) {
                driverAdapter.selectedIndex = -1;
            } else {
                driverAdapter.selectedIndex = pos - 1;
            }
            driverAdapter.notifyDataSetChanged();
        }
    }
}
