/*
 * Shows the orders matching the app's subscribed line, loading them from the API a page at a time,
 * and lets the driver call a contact or open an order's details. onCreate starts a background loop
 * (run) that posts message 0 to listHandler once a second, then requests the first page; pulling
 * at the list's end requests the next page. Replies arrive in onResponse, which passes page
 * results and sound-switch confirmations to listHandler as messages 1 and 2, so list and sound
 * changes happen on the handler's thread. The orders list is shared with the adapter, and every
 * change to it is followed by refreshAdapter.
 */
package com.braberel.hcdriver.activity.searchgoods;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.net.http.HttpRequestThread;
import app.util.CommonUtils;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.braberel.hcdriver.R;
import com.braberel.hcdriver.activity.SuperActivity;
import com.braberel.hcdriver.adapter.WaitTranAdapter;
import com.braberel.hcdriver.api.ApiConfig;
import com.braberel.hcdriver.api.ApiRequests;
import com.braberel.hcdriver.api.ResponseParser;
import model.OrderDetail;
import response.ApiResponse;
import response.OrderListWrapper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class SubbedLineListActivity extends SuperActivity implements Runnable, AdapterView.OnItemClickListener {

    private TextView soundStatusText;
    private ImageView soundIcon;
    private PullToRefreshListView refreshList;
    private ListView listView;
    private WaitTranAdapter adapter;

    private OrderListWrapper pageResult;
    /**
     * Next page to request, starting at 1. It advances only when a page with rows arrives, so a
     * failed or empty reply leaves the same page to be requested again.
     */
    private int pageIndex = 1;

    private ArrayList<OrderDetail> orders;
    private ApiResponse lastResult;

    /**
     * Cleared in onDestroy to end the loop in run; the loop checks it once per second.
     */
    private boolean running = true;

    protected void initScreen() {
        this.initActionBar();
        this.initViews();
    }

    public void onClick(View v) {
        super.onClick(v);
        // The sound icon asks the server to switch to the opposite status. The local voiceStatus
        // is flipped only when the server confirms, through message 2 and toggleSound.
        if(v==this.soundIcon) {
            int status = this.app.subbedLine.voiceStatus;
            this.sendSoundSwitch(status==0?1:0);
            return;
        }
        // Other clicks come from views tagged with an order index, e.g. a tag of "3" dials
        // orders.get(3).contactTel. A view whose tag is null or not a number throws inside the
        // outer try and is ignored; an index outside orders or a failed dial shows a toast.
        try {
            String id = v.getTag().toString();
            if(id.length()>0) {
                int index = Integer.parseInt(id);
                try {
                    OrderDetail order = this.orders.get(index);
                    CommonUtils.dial(this, order.contactTel);
                } catch(Exception e) {
                    this.showToastMessage("拨打电话失败");
                }
            }
        } catch(Exception e) { }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_subbed_line_list);
        this.orders = new ArrayList<OrderDetail>();

        this.initScreen();

        // The refresh loop starts before the first page is requested; both need initScreen to have
        // built listView and the adapter.
        new Thread(this).start();
        this.requestPage();
    }

    @Override
    public void onDestroy() {
        this.running = false;
        super.onDestroy();
    }

    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        if(adapterView==this.listView) {
            // Positions count one row ahead of the first order, so the index into orders is
            // position-1.
            this.app.waitTranOrder = this.orders.get(position-1);
            this.openActivity(WaitTranContentActivity.class);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // A confirmed order coming back from the detail screen is removed from the list, first
        // match by orderNo only. app.waitTranOrder stays set, so later resumes search again and
        // find nothing.
        if(this.app.waitTranOrder==null||!this.app.waitTranOrder.confirmed) {
            return;
        }
        for(int i = 0; i<this.orders.size(); i++) {
            if(this.app.waitTranOrder.orderNo.equals(this.orders.get(i).orderNo)) {
                this.orders.remove(i);
                break;
            }
        }
        this.refreshAdapter();
    }

    private void initActionBar() {
        this.setupBackButton();
        this.setTitle(this.app.subbedLine.getRouteLabel());
    }

    // refreshes the list once a second until the activity is destroyed
    public void run() {
        Looper.prepare();
        try {
            while(this.running) {
                // Because the loop sleeps before sending, the first refresh comes a second after
                // start, and one more message may still be sent after running is cleared.
                Thread.sleep(1000);
                this.listHandler.sendEmptyMessage(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initViews() {
        this.soundStatusText = (TextView) findViewById(R.id.textViewSoundStatus);
        this.soundIcon = (ImageView) findViewById(R.id.imageViewSoundStatus);
        this.soundIcon.setOnClickListener(this);
        this.updateSoundStatus();

        this.refreshList = (PullToRefreshListView) this.findViewById(R.id.pullToRefreshListViewWaitTran);
        // Only pulling at the bottom triggers a load, and each pull requests the page at
        // pageIndex; appendPage disables pulling once all rows are loaded.
        this.refreshList.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        this.refreshList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                if(listView!=null) {
                    requestPage();
                }
            }
        });
        this.listView = refreshList.getRefreshableView();
        this.listView.setEmptyView(LayoutInflater.from(this).inflate(R.layout.item_list_empty_view, null));
        this.listView.setSelector(android.R.color.transparent);
        this.listView.addFooterView(new View(this));
        this.listView.setOnItemClickListener(this);
        this.refreshAdapter();
    }

    /**
     * The adapter is created once over the orders list itself, so later additions and removals
     * only need notifyDataSetChanged.
     */
    private void refreshAdapter() {
        if(this.adapter==null) {
            this.adapter = new WaitTranAdapter(this, this.orders);
            this.listView.setAdapter(this.adapter);
        } else {
            this.adapter.notifyDataSetChanged();
        }
    }

    private void toggleSound() {
        this.app.subbedLine.voiceStatus = this.app.subbedLine.voiceStatus==0?1:0;
        this.updateSoundStatus();
    }

    /**
     * Handles a parsed page reply: the pull indicator is always stopped, and a non-empty page is
     * appended and pageIndex advanced. When the row count equals the reply's total, pulling is
     * turned off; e.g. with a total of 25 and pages of 10, the third page brings orders to 25 and
     * disables it.
     */
    private void appendPage() {
        this.refreshList.onRefreshComplete();
        OrderListWrapper pageResponse = this.pageResult;
        List<OrderDetail> list = pageResponse.orders;
        if(list.size()>0) {
            this.pageIndex++;
            this.orders.addAll(list);
            if(this.orders.size()==pageResponse.total) {
                this.refreshList.setMode(PullToRefreshBase.Mode.DISABLED);
            }
            this.refreshAdapter();
        }
    }

    private void updateSoundStatus() {
        int status = this.app.subbedLine.voiceStatus;
        if(status==0) {
            this.soundStatusText.setText("货源声音已关闭");
            this.soundIcon.setImageResource(R.mipmap.checkbox1);
        } else {
            this.soundStatusText.setText("货源声音已开启");
            this.soundIcon.setImageResource(R.mipmap.checkbox1s);
        }
    }

    private void requestPage() {
        // onResponse matches request code 10 to treat the reply as an order page; the line's begin
        // and end area ids and pageIndex select the rows.
        new HttpRequestThread((byte) 10,
                ApiConfig.apiUrl,
                ApiRequests.buildTrafficObjectSearchRequest(this.app.driverInfo, "", "",
                        this.app.subbedLine.beginAreaId, this.app.subbedLine.endAreaId,
                        "", "", "", "", this.pageIndex), this, false);
    }

    private void sendSoundSwitch(int status) {
        // Request code 82 marks the reply as the sound-switch result in onResponse.
        new HttpRequestThread((byte) 82,
                ApiConfig.apiUrl,
                ApiRequests.buildLineVoRequest(this.app.driverInfo, this.app.subbedLine.routeId, status),
                this);
    }

    @Override
    public void onResponse(byte responseCode, String content) {
        super.onResponse(responseCode, content);

        // A failure of either request puts the server message in pendingMessage and sends message
        // 100 to the base handler, plus 200 when the code is "GB2006"; a reply that cannot be
        // parsed sends 101 instead.
        try {
            switch (responseCode) {
                case 10:
                    this.pageResult = ResponseParser.parseOrderList(content);
                    // A failed reply holds no rows, so appendPage only ends the pull.
                    this.listHandler.sendEmptyMessage(1);
                    if (pageResult.success) {
                        return;
                    }
                    this.pendingMessage = this.pageResult.message;
                    this.handler.sendEmptyMessage(100);
                    if ("GB2006".equals(this.pageResult.code)) {
                        this.handler.sendEmptyMessage(200);
                    }
                    break;
                case 82:
                    this.lastResult = ResponseParser.parseBaseResult(content);
                    if (this.lastResult.success) {
                        this.listHandler.sendEmptyMessage(2);
                        return;
                    }
                    this.pendingMessage = this.lastResult.message;
                    this.handler.sendEmptyMessage(100);
                    if ("GB2006".equals(this.lastResult.code)) {
                        this.handler.sendEmptyMessage(200);
                    }
                    break;
            }
        } catch(Exception e) {
            this.handler.sendEmptyMessage(101);
        }
    }

    /**
     * Carries work to its looper's thread: message 0 refreshes the list, 1 appends the stored
     * page, and 2 flips the sound status. The activity is held weakly, and messages are ignored
     * once it has been collected.
     */
    private static class ListHandler extends Handler {
        private WeakReference<SubbedLineListActivity> activityRef;

        private ListHandler(SubbedLineListActivity activity) {
            this.activityRef = new WeakReference<SubbedLineListActivity>(activity);
        }

        @Override
        public void handleMessage(Message m) {
            SubbedLineListActivity activity = this.activityRef.get();
            switch(m.what) {
                case 0:
                    if(null!=activity) {
                        activity.refreshAdapter();
                    }
                    break;
                case 1:
                    if (null != activity) {
                        activity.appendPage();
                    }
                    break;
                case 2:
                    if (null != activity) {
                        activity.toggleSound();
                    }
                    break;
            }
            super.handleMessage(m);
        }
    }

    /**
     * Created with the activity on the main thread, so the messages that run sends are handled
     * there rather than on the background thread.
     */
    private ListHandler listHandler = new ListHandler(this);
}
