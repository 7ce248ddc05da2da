/*
 * Shows the driver's messages in a pull-to-refresh list that loads page by page. onCreate requests
 * page 1; a pull from the start clears the list and requests page 1 again, and a pull from the end
 * requests the next page. Each type-80 reply is parsed in onResponse and handed through
 * MessageHandler to onLoadFinished, which appends the page, advances pageIndex and switches the
 * pull mode and the no-more footer. A failed reply only ends the pull.
 */
package com.braberel.hcdriver.activity.message;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import app.net.http.HttpRequestThread;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.braberel.hcdriver.R;
import com.braberel.hcdriver.activity.SuperActivity;
import com.braberel.hcdriver.adapter.MessageAdapter;
import com.braberel.hcdriver.api.ApiConfig;
import com.braberel.hcdriver.api.ApiRequests;
import com.braberel.hcdriver.api.ResponseParser;
import response.VehicleListWrapper;
import model.VehicleInfo;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/** 消息列表 */
public class MessageListActivity extends SuperActivity {

    private PullToRefreshListView pullListView;
    private ListView listView;
    private View loadMoreFooter;
    private MessageAdapter listAdapter;
    /**
     * Next page to request: it starts at 1, a pull from the start resets it to 1, and only a page
     * with items advances it.
     */
    private int pageIndex = 1;// 分页索引
    /**
     * Items gathered from all pages so far; their count is compared with the server's count to
     * detect the end.
     */
    private ArrayList<VehicleInfo> messageItems = new ArrayList<>();// 消息列表
    private MessageHandler messageHandler = new MessageHandler(this);

    /**
     * Runs after a successful type-80 response, with the page it carried. A non-empty page is
     * appended and pageIndex advanced. An empty page limits pulling to the start and removes the
     * no-more footer.
     */
    private void onLoadFinished(VehicleListWrapper messageResult) {
        pullListView.onRefreshComplete();
        // Example: with a count of 25 and pages of 10, sizes 10 and 20 keep BOTH mode, and the
        // third page brings 25, which ends paging.
        if (messageResult.messages.size() > 0) {
            pageIndex++;
            messageItems.addAll(messageResult.messages);
            // Everything is loaded once the gathered count equals messageResult.count; pull-up is
            // then disabled.
            if (messageItems.size() == messageResult.count) {// 已全部加载
                pullListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                // The no-more footer is added only while the list holds exactly two footers. Once
                // it is added the count is higher, so repeated last pages don't add it again, and
                // removing it restores the check.
                if (listView.getFooterViewsCount() == 2) {
                    loadMoreFooter = getLayoutInflater().inflate(R.layout.item_list_view_nomore_footer, null);
                    listView.addFooterView(loadMoreFooter);
                }
            } else {
                pullListView.setMode(PullToRefreshBase.Mode.BOTH);
                if (loadMoreFooter != null) {
                    listView.removeFooterView(loadMoreFooter);
                }
            }
            refreshAdapter();
        } else {
            pullListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
            if (loadMoreFooter != null) {
                listView.removeFooterView(loadMoreFooter);
            }
        }
    }

    private void refreshAdapter() {
        // The first call, from initListView, creates the adapter over messageItems and attaches
        // it; later calls only notify it after the list changes.
        if (listAdapter == null) {
            listAdapter = new MessageAdapter(this, messageItems);
            listView.setAdapter(listAdapter);
        } else {
            listAdapter.notifyDataSetChanged();
        }
    }

    private void initListView() {
        pullListView = (PullToRefreshListView) findViewById(R.id.pullToRefreshListView);
        pullListView.setMode(PullToRefreshBase.Mode.BOTH);
        pullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase refreshView) {
                // listView is assigned after the listener is set, so a pull before that point is
                // ignored.
                if (listView != null) {
                    // A pull from the start empties the list and reloads it from page 1.
                    if (pullListView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_START) {
                        pageIndex = 1;
                        messageItems.clear();
                        refreshAdapter();
                    }
                    // A pull from the end keeps pageIndex, which already points at the next page.
                    requestMessages();
                }
            }
        });
        listView = pullListView.getRefreshableView();
        // The list shows this view while the adapter has no items.
        listView.setEmptyView(LayoutInflater.from(this).inflate(R.layout.item_list_empty_view, null));
        listView.setSelector(android.R.color.transparent);
        // A blank footer is added up front; it is one of the footers counted in onLoadFinished.
        listView.addFooterView(new View(this));
        refreshAdapter();
    }

    private void initTitle() {
        setupBackButton();
        setTitle("消息列表");
    }

    private void requestMessages() {
        // Type 80 asks for page pageIndex; the reply arrives in onResponse case 80.
        new HttpRequestThread((byte) 80, ApiConfig.apiUrl, ApiRequests.buildMessageListRequest(app.driverInfo, pageIndex), this, false);
    }

    @Override
    public void onResponse(byte requestType, String responseText) {
        super.onResponse(requestType, responseText);
        switch (requestType) {
            case 80:
                try {
                    // The page travels in the message, so a later reply can't overwrite it.
                    VehicleListWrapper messageResult = ResponseParser.parseMessageList(responseText);
                    if (messageResult.success) {
                        messageHandler.obtainMessage(0, messageResult).sendToTarget();
                    } else {
                        // A failed reply still ends the pull.
                        messageHandler.sendEmptyMessage(1);
                        if ("GB2006".equals(messageResult.code)) {
                            handler.sendEmptyMessage(200);
                        }
                    }
                } catch (Exception ex) {
                    messageHandler.sendEmptyMessage(1);
                    handler.sendEmptyMessage(101);
                }
                break;
        }
    }

    protected void initScreen() {
        initTitle();
        initListView();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_list);
        initScreen();

        // The first request is sent only after the views exist, since handling the reply touches
        // pullListView.
        requestMessages();
    }

    /**
     * Static with a weak activity reference. Message 0 carries the parsed page in obj, and message
     * 1 only ends the pull animation; both are dropped once the activity is gone.
     */
    private static class MessageHandler extends Handler {
        private WeakReference<MessageListActivity> activityRef;

        private MessageHandler(MessageListActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            MessageListActivity activity = activityRef.get();
            if (msg.what == 0 && activity != null) {// 消息请求完毕
                activity.onLoadFinished((VehicleListWrapper) msg.obj);
            } else if (msg.what == 1 && activity != null) {
                activity.pullListView.onRefreshComplete();
            }
            super.handleMessage(msg);
        }
    }
}
