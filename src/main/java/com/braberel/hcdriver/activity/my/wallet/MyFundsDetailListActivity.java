/*
 * Shows two paged lists of cash-flow records, one per radio tab, each with its own pull-to-refresh
 * view, page counter, record list, adapter and last parsed reply. A pull or a tab switch sends a
 * request tagged 91 for the first list or 92 for the second. onResponse parses the reply into
 * listResponse1 or listResponse2 and posts message 0 or 1 to RefreshHandler, which calls
 * appendFirstPage or appendSecondPage to add rows, advance the page and set the pull mode. The
 * first list is requested in onCreate; the second only when its tab is chosen while it holds no
 * rows.
 */
package com.braberel.hcdriver.activity.my.wallet;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import app.net.http.HttpRequestThread;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.braberel.hcdriver.R;
import com.braberel.hcdriver.activity.SuperActivity;
import com.braberel.hcdriver.adapter.FundDetailAdapter;
import com.braberel.hcdriver.api.ApiConfig;
import com.braberel.hcdriver.api.ApiRequests;
import com.braberel.hcdriver.api.ResponseParser;
import model.CashFlowRecord;
import response.CashFlowListWrapper;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class MyFundsDetailListActivity extends SuperActivity {
    private RadioGroup kindGroup;
    private int currentKind;

    private String startDate = "";
    private String endDate = "";

    private PullToRefreshListView pullListView1;
    private ListView listView1;
    private View footerView1;
    /**
     * Next page to request: starts at 1, goes up once per non-empty reply and is reset to 1 by a
     * pull from the top.
     */
    private int page1 = 1;
    private ArrayList<CashFlowRecord> records1 = new ArrayList<>();
    private FundDetailAdapter fundsAdapter1;
    /**
     * Written in onResponse and read later by appendFirstPage when the posted message is handled.
     */
    private CashFlowListWrapper listResponse1;

    private PullToRefreshListView pullListView2;
    private ListView listView2;
    private View footerView2;
    private int page2 = 1;
    private ArrayList<CashFlowRecord> records2 = new ArrayList<>();
    private FundDetailAdapter fundsAdapter2;
    private CashFlowListWrapper listResponse2;

    private RefreshHandler refreshHandler = new RefreshHandler(this);

    /**
     * Same steps as appendFirstPage, applied to page2, records2, listView2 and listResponse2.
     */
    private void appendSecondPage() {
        pullListView2.onRefreshComplete();
        if (listResponse2.cashFlows.size() > 0) {
            page2 += 1;
            records2.addAll(listResponse2.cashFlows);
            if (records2.size() == listResponse2.count) {
                pullListView2.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                if (listView2.getFooterViewsCount() == 2) {
                    footerView2 = getLayoutInflater().inflate(R.layout.item_list_view_nomore_footer, null);
                    listView2.addFooterView(footerView2);
                }
            } else {
                pullListView2.setMode(PullToRefreshBase.Mode.BOTH);
                if (footerView2 != null) {
                    listView2.removeFooterView(footerView2);
                }
            }
            refreshSecondAdapter();
        } else {
            pullListView2.setMode(PullToRefreshBase.Mode.BOTH);
            if (footerView2 != null) {
                listView2.removeFooterView(footerView2);
            }
        }
    }

    private void appendFirstPage() {
        pullListView1.onRefreshComplete();
        // Example with count 25 and ten rows per reply: records1 grows to 10, 20, then 25; at 10
        // and 20 both pull directions stay on, at 25 the size equals count, so only
        // pull-from-start remains and the no-more footer is shown.
        if (listResponse1.cashFlows.size() > 0) {
            // Advanced only when rows came back, so after an empty reply the next pull-up asks for
            // the same page again.
            page1 += 1;
            records1.addAll(listResponse1.cashFlows);
            if (records1.size() == listResponse1.count) {
                pullListView1.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                // Adds the no-more footer only while exactly two footers are attached; once it is
                // added the count is three, so later full loads do not stack another copy.
                if (listView1.getFooterViewsCount() == 2) {
                    footerView1 = getLayoutInflater().inflate(R.layout.item_list_view_nomore_footer, null);
                    listView1.addFooterView(footerView1);
                }
            } else {
                pullListView1.setMode(PullToRefreshBase.Mode.BOTH);
                if (footerView1 != null) {
                    listView1.removeFooterView(footerView1);
                }
            }
            refreshFirstAdapter();
        } else {
            // An empty reply leaves the rows as they were and reopens both pull directions.
            pullListView1.setMode(PullToRefreshBase.Mode.BOTH);
            if (footerView1 != null) {
                listView1.removeFooterView(footerView1);
            }
        }
    }

    /**
     * Creates the adapter over records1 on first use and afterwards only notifies it, so the
     * adapter keeps showing the same list object that appendFirstPage and the refresh listener
     * change in place.
     */
    private void refreshFirstAdapter() {
        if (fundsAdapter1 == null) {
            fundsAdapter1 = new FundDetailAdapter(this, records1);
            listView1.setAdapter(fundsAdapter1);
        } else {
            fundsAdapter1.notifyDataSetChanged();
        }
    }

    private void refreshSecondAdapter() {
        if (fundsAdapter2 == null) {
            fundsAdapter2 = new FundDetailAdapter(this, records2);
            listView2.setAdapter(fundsAdapter2);
        } else {
            fundsAdapter2.notifyDataSetChanged();
        }
    }

    private void initFirstList() {
        pullListView1 = (PullToRefreshListView) findViewById(R.id.pullToRefreshListView0);
        pullListView1.setMode(PullToRefreshBase.Mode.BOTH);
        pullListView1.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase refreshView) {
                if (listView1 != null) {
                    // A pull from the top restarts paging: page 1, cleared rows and a redrawn
                    // empty list before the request. A pull from the bottom just requests page1 as
                    // it stands.
                    if (pullListView1.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_START) {
                        page1 = 1;
                        records1.clear();
                        refreshFirstAdapter();
                    }
                    requestFirstList();
                }
            }
        });
        listView1 = pullListView1.getRefreshableView();
        View listEmptyView = LayoutInflater.from(this).inflate(R.layout.item_list_empty_view, null);
        listView1.setEmptyView(listEmptyView);
        listView1.setSelector(android.R.color.transparent);
        // A blank footer added before any rows; it is one of the footers counted by the two-footer
        // test in appendFirstPage.
        listView1.addFooterView(new View(this));

        pullListView2 = (PullToRefreshListView) findViewById(R.id.pullToRefreshListView1);
        pullListView2.setMode(PullToRefreshBase.Mode.BOTH);
        pullListView2.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase refreshView) {
                if (listView2 != null) {
                    if (pullListView2.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_START) {
                        page2 = 1;
                        records2.clear();
                        refreshSecondAdapter();
                    }
                    requestSecondList();
                }
            }
        });
        listView2 = pullListView2.getRefreshableView();
        listEmptyView = LayoutInflater.from(this).inflate(R.layout.item_list_empty_view, null);
        listView2.setEmptyView(listEmptyView);
        listView2.setSelector(android.R.color.transparent);
        listView2.addFooterView(new View(this));
        // Only the first list gets its adapter here; the second gets one on its first tab switch
        // or its first reply.
        refreshFirstAdapter();
    }

    private void initKindTabs() {
        kindGroup = (RadioGroup) findViewById(R.id.radioGroupKind);
        RadioButton button1 = (RadioButton) findViewById(R.id.radioButtonKind0);
        RadioButton button2 = (RadioButton) findViewById(R.id.radioButtonKind1);
        kindGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.radioButtonKind0:
                        currentKind = 0;
                        pullListView1.setVisibility(View.VISIBLE);
                        pullListView2.setVisibility(View.GONE);
                        // Requests only while this list is empty, so switching tabs back and forth
                        // keeps pages already loaded instead of fetching them again.
                        if (records1.size() == 0) {
                            requestFirstList();
                        }
                        refreshFirstAdapter();
                        break;
                    case R.id.radioButtonKind1:
                        currentKind = 1;
                        pullListView1.setVisibility(View.GONE);
                        pullListView2.setVisibility(View.VISIBLE);
                        if (records2.size() == 0) {
                            requestSecondList();
                        }
                        refreshSecondAdapter();
                        break;
                }
            }
        });
    }

    private void initTitleBar() {
        setupBackButton();
        setTitle(resources.getString(R.string.fundsDetail));
    }

    private void requestSecondList() {
        Calendar calendar = Calendar.getInstance();
        // Both dates are formatted from the device clock in yyyy-MM-dd form and sent with page2.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        startDate = dateFormat.format(calendar.getTime());
        calendar.add(Calendar.DATE, -100);
        endDate = dateFormat.format(calendar.getTime());
        // 起止日期都取当天
        endDate = startDate;
        // The tag 92 comes back as msgWhat in onResponse and selects the second-list branch.
        new HttpRequestThread((byte) 92, ApiConfig.apiUrl,
                ApiRequests.buildDateRangeRequest(app.driverInfo, startDate, endDate, page2), this);
    }

    private void requestFirstList() {
        // Tag 91 routes the reply to the first-list branch of onResponse.
        new HttpRequestThread((byte) 91, ApiConfig.apiUrl,
                ApiRequests.buildPagedListRequest(app.driverInfo, page1), this);
    }

    @Override
    public void onResponse(byte msgWhat, String value) {
        super.onResponse(msgWhat, value);
        try {
            switch (msgWhat) {
                case 91:
                    listResponse1 = ResponseParser.parseFundFlows(value);
                    // An unparsed reply holds no rows, so the page handler only ends the pull.
                    refreshHandler.sendEmptyMessage(0);
                    // A failed reply has already been posted for the page update above; its
                    // message text is then stored in pendingMessage and handler message 100 is
                    // sent, with message 200 added for code GB2006.
                    if (!listResponse1.success) {
                        pendingMessage = listResponse1.message;
                        handler.sendEmptyMessage(100);
                        if ("GB2006".equals(listResponse1.code)) {
                            handler.sendEmptyMessage(200);
                        }
                    }
                    break;
                case 92:
                    listResponse2 = ResponseParser.parseFundFlows(value);
                    refreshHandler.sendEmptyMessage(1);
                    if (!listResponse2.success) {
                        pendingMessage = listResponse2.message;
                        handler.sendEmptyMessage(100);
                        if ("GB2006".equals(listResponse2.code)) {
                            handler.sendEmptyMessage(200);
                        }
                    }
                    break;
            }
        } catch (Exception e) {
            // Any exception in either branch is reported as handler message 101 rather than
            // propagating out of onResponse.
            handler.sendEmptyMessage(101);
        }
    }

    protected void initScreen() {
        initTitleBar();
        initKindTabs();
        // initKindTabs runs before initFirstList, and its listener reads pullListView1 and
        // pullListView2, so it relies on no tab change arriving before initFirstList has set those
        // fields.
        initFirstList();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_funds_detail_list);
        initScreen();
        // Loads page 1 of the first list up front; the second list waits for its tab.
        requestFirstList();
    }

    /**
     * Moves each reply's list update into handleMessage, holding the activity through a
     * WeakReference so a queued message does not keep a closed screen alive; if the activity has
     * been collected, the message is dropped.
     */
    private static class RefreshHandler extends Handler {

        private WeakReference<MyFundsDetailListActivity> activityRef;

        private RefreshHandler(final MyFundsDetailListActivity aAct) {
            activityRef = new WeakReference<>(aAct);
        }

        @Override
        public void handleMessage(Message msg) {
            final MyFundsDetailListActivity activity = activityRef.get();
            // what 0 updates the first list and 1 the second, matching the values sent from
            // onResponse.
            switch (msg.what) {
                case 0:
                    if (activity != null) {
                        activity.appendFirstPage();
                    }
                    break;
                case 1:
                    if (activity != null) {
                        activity.appendSecondPage();
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    }
}
