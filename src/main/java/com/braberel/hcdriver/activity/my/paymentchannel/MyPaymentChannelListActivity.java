/*
 * Loads the driver's payment channels with paged request 75 and shows them in a pull-to-refresh
 * list. Replies go through listHandler to onListLoaded or onDeleteSuccess, or they only end the
 * pull. A row tap stores the channel in app.paymentChannel and opens the edit screen with type 1.
 * A tap on a row view tagged with an index stores that channel and asks for confirmation, and a
 * confirmed dialog sends delete request 77. onResume inserts a channel added on the edit screen at
 * the top of the list.
 */
package com.braberel.hcdriver.activity.my.paymentchannel;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import app.net.http.HttpRequestThread;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.braberel.hcdriver.R;
import com.braberel.hcdriver.activity.SuperActivity;
import com.braberel.hcdriver.adapter.PaymentChannelAdapter;
import com.braberel.hcdriver.api.ApiConfig;
import com.braberel.hcdriver.api.ApiRequests;
import com.braberel.hcdriver.api.ResponseParser;
import model.BankAccount;
import response.ApiResponse;
import response.RecordListWrapper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Lists the driver's payment channels page by page, opens a channel for editing on tap, and
 * deletes one after confirmation. app.paymentChannel carries the chosen channel between this screen
 * and AddOrModifyPaymentChannelActivity.
 */
public class MyPaymentChannelListActivity extends SuperActivity implements AdapterView.OnItemClickListener {

    /**
     * The next page to request. It starts at 1, goes back to 1 on a pull from the start and is
     * advanced in onListLoaded.
     */
    private int pageNo = 1;
    /**
     * The adapter is built on this same list, so changes here appear after refreshAdapter.
     */
    private ArrayList<BankAccount> channelList = new ArrayList<>();
    private PullToRefreshListView refreshLayout;
    private ListView listView;
    /**
     * The end-of-list footer; null until the last page or an empty page has been reached.
     */
    private View footerView;
    private PaymentChannelAdapter adapter;
    private RecordListWrapper listResult;
    private ApiResponse deleteResult;
    private ListHandler listHandler = new ListHandler(this);

    private void requestDelete(BankAccount bankAccount) {
        new HttpRequestThread((byte) 77, ApiConfig.apiUrl, ApiRequests.buildBankAccountDeleteRequest(app.driverInfo, bankAccount), this);
    }

    /**
     * remove matches by equals against the element taken from channelList in onClick and kept in
     * app.paymentChannel.
     */
    private void onDeleteSuccess() {
        channelList.remove(app.paymentChannel);
        refreshAdapter();
        showToastMessage("删除成功");
    }

    /**
     * pageNo only advances when a page brings records. listResult.count is compared with the
     * loaded count as a total. Once channelList.size() equals it, pulling is disabled. Until then,
     * both pull directions stay on.
     */
    private void onListLoaded() {
        refreshLayout.onRefreshComplete();
        // An empty page also ends paging, so the same disabled state and footer are set as for a
        // complete list.
        if (listResult.accounts.size() > 0) {
            pageNo++;
            channelList.addAll(listResult.accounts);
            // For example, with count 12 and pages of 10, the first page leaves the size at 10 and
            // keeps both pulls. The second page brings it to 12 and disables pulling.
            if (channelList.size() != listResult.count) {
                refreshLayout.setMode(PullToRefreshBase.Mode.BOTH);
                if (footerView != null) {
                    listView.removeFooterView(footerView);
                }
            } else {
                refreshLayout.setMode(PullToRefreshBase.Mode.DISABLED);
                // Checking for exactly two footers stops the end footer from being added twice,
                // because once it is added the count is no longer 2.
                if (listView.getFooterViewsCount() == 2) {
                    footerView = getLayoutInflater().inflate(R.layout.item_listview_footer, null);
                    listView.addFooterView(footerView);
                }
            }
        } else {
            refreshLayout.setMode(PullToRefreshBase.Mode.DISABLED);
            if (listView.getFooterViewsCount() == 2) {
                footerView = getLayoutInflater().inflate(R.layout.item_listview_footer, null);
                listView.addFooterView(footerView);
            }
        }
        refreshAdapter();
    }

    private void refreshAdapter() {
        // The adapter is created once, over channelList itself; later calls only notify it.
        if (adapter == null) {
            adapter = new PaymentChannelAdapter(this, channelList);
            listView.setAdapter(adapter);
            return;
        }
        adapter.notifyDataSetChanged();
    }

    private void initList() {
        refreshLayout = (PullToRefreshListView) findViewById(R.id.pullToRefreshListView);
        refreshLayout.setMode(PullToRefreshBase.Mode.BOTH);
        refreshLayout.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> pullToRefreshBase) {
                // When the pull came from the start, paging restarts: pageNo goes back to 1 and the list is
                // cleared before the request. Otherwise the current pageNo is requested and its
                // records are appended.
                if (listView != null) {
                    if (refreshLayout.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_START) {
                        pageNo = 1;
                        channelList.clear();
                        refreshAdapter();
                    }
                    requestList();
                }
            }
        });
        listView = refreshLayout.getRefreshableView();
        listView.setEmptyView(LayoutInflater.from(this).inflate(R.layout.item_list_empty_view, null));
        listView.setSelector(android.R.color.transparent);
        // This blank footer is counted by the footer check in onListLoaded.
        listView.addFooterView(new View(this));
        listView.setOnItemClickListener(this);
        refreshAdapter();
    }

    private void initToolbar() {
        setupBackButton();
        setTitle("支付渠道");
        setTitleRightText("新增");
    }

    private void requestList() {
        // Request 75 asks for page pageNo; the reply goes to onResponse.
        new HttpRequestThread((byte) 75, ApiConfig.apiUrl, ApiRequests.buildBankAccountListRequest(app.driverInfo, pageNo), this, false);
    }

    @Override
    public void onResponse(byte requestType, String response) {
        super.onResponse(requestType, response);
        // For both 75 and 77, a failed reply sets pendingMessage and sends 100, and only code
        // GB2006 goes on to send 200. A parse exception sends 101.
        if (requestType != 75) {
            if (requestType == 77) {
                try {
                    deleteResult = ResponseParser.parseBaseResult(response);
                    if (deleteResult.success) {
                        listHandler.sendEmptyMessage(1);
                        return;
                    }
                    pendingMessage = deleteResult.message;
                    handler.sendEmptyMessage(100);
                    if (!"GB2006".equals(deleteResult.code)) {
                        return;
                    }
                } catch (Exception e) {
                    handler.sendEmptyMessage(101);
                    return;
                }
            } else {
                return;
            }
        } else {
            try {
                listResult = ResponseParser.parseAccountList(response);
                if (listResult.success) {
                    // The page data itself is applied by listHandler, not here.
                    listHandler.sendEmptyMessage(0);
                    return;
                }
                // A failed reply only ends the pull.
                listHandler.sendEmptyMessage(2);
                pendingMessage = listResult.message;
                handler.sendEmptyMessage(100);
                if (!"GB2006".equals(listResult.code)) {
                    return;
                }
            } catch (Exception e) {
                handler.sendEmptyMessage(101);
                return;
            }
        }
        try {
            handler.sendEmptyMessage(200);
        } catch (Exception e) {
            handler.sendEmptyMessage(101);
        }
    }

    protected void initScreen() {
        initToolbar();
        initList();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 1001 is the request code passed to showConfirmDialog in onClick. A confirmed dialog
        // deletes the channel held in app.paymentChannel.
        if (resultCode == RESULT_OK && requestCode == 1001) {
            requestDelete(app.paymentChannel);
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        // The right toolbar button opens the channel screen with openActivity, not with
        // openActivityWithType(..., 1) as row taps do.
        if (view == rightButton) {
            openActivity(AddOrModifyPaymentChannelActivity.class);
        } else {
            try {
                // Any other view is treated as a delete button whose tag is a row index; for
                // example, tag "2" picks channelList.get(2). A null, empty or non-numeric tag does
                // nothing.
                String tag = view.getTag().toString();
                if (tag.length() > 0) {
                    app.paymentChannel = channelList.get(Integer.parseInt(tag));
                    showConfirmDialog("确定要删除该支付渠道吗？", 1001);
                }
            } catch (Exception e) {
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_payment_channel_list);
        initScreen();
        requestList();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        if (adapterView == listView) {
            // Positions are shifted down by one before indexing, so position 1 maps to index 0.
            // Positions at or past the list size are ignored.
            int index = position - 1;
            if (index < channelList.size()) {
                app.paymentChannel = channelList.get(index);
                openActivityWithType(AddOrModifyPaymentChannelActivity.class, 1);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        BankAccount bankAccount = app.paymentChannel;
        // Clearing pendingAdd after the insert stops later resumes from adding the same channel
        // again. The refreshAdapter call below also shows edits made in place.
        if (bankAccount != null && bankAccount.pendingAdd) {
            channelList.add(0, bankAccount);
            app.paymentChannel.pendingAdd = false;
        }
        refreshAdapter();
    }

    /**
     * Message 0 means a page loaded, 1 a delete succeeded and 2 a page failed, which only ends the
     * pull. The activity is held weakly, so messages after it is collected do nothing.
     */
    private static class ListHandler extends Handler {
        private WeakReference<MyPaymentChannelListActivity> activityRef;

        public ListHandler(MyPaymentChannelListActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message message) {
            MyPaymentChannelListActivity activity = this.activityRef.get();
            int what = message.what;
            if (what != 0) {
                if (what == 1 && activity != null) {
                    activity.onDeleteSuccess();
                } else if (what == 2 && activity != null) {
                    activity.refreshLayout.onRefreshComplete();
                }
            } else if (activity != null) {
                activity.onListLoaded();
            }
            super.handleMessage(message);
        }
    }
}
