/*
 * Shows the driver's orders in three paged lists, one for each tab of a radio group, with only the
 * chosen tab's list visible. A check change or a pull calls requestOrders, which asks for the next
 * page of the current tab under message type 15, 16 or 17. onResponse parses the reply and posts
 * it through ListHandler, so handleLoadResult appends the page and updates paging on the thread
 * that built the activity. onCreate must set kind before initScreen, because initKindTabs checks
 * the button for kind, and that check change starts the first load. Clicking an order stores it in
 * app.trade and opens MyOrderContentActivity.
 */
package com.braberel.hcdriver.activity.my.order;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import app.net.http.HttpRequestThread;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.braberel.hcdriver.R;
import com.braberel.hcdriver.activity.SuperActivity;
import com.braberel.hcdriver.adapter.OrderAdapter;
import com.braberel.hcdriver.api.ApiConfig;
import com.braberel.hcdriver.api.ApiRequests;
import com.braberel.hcdriver.api.ResponseParser;
import model.OrderInfo;
import response.FilterListWrapper;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * Shows the driver's orders in three tabs. Each tab has its own pull view, list, adapter, footer,
 * order list and page counter. kind (0 to 2) picks which tab a request is built for, and the
 * result is added to that tab.
 */
public class MyOrderListActivity extends SuperActivity implements RadioGroup.OnCheckedChangeListener,
        AdapterView.OnItemClickListener {
    private RadioGroup kindGroup;
    /**
     * Indexed by kind, in the order of the ids in initKindTabs; the intent extra "type" picks an
     * entry directly, so it must be 0 to 2.
     */
    private RadioButton[] kindButtons;
    /**
     * onCheckedChanged leaves only the current tab's pull view visible; each pull view's refresh
     * listener resets its own tab on a pull from the start.
     */
    private PullToRefreshListView pullRefreshFirst, pullRefreshSecond, pullRefreshThird;

    private ListView listFirst, listSecond, listThird;
    /**
     * Hold the "no more" footer last added to each list, so handleLoadResult can remove it when
     * that tab again has more pages; null until one is first added.
     */
    private View footerFirst, footerSecond, footerThird;
    private OrderAdapter adapterFirst, adapterSecond, adapterThird;

    /**
     * Index of the current tab, 0 to 2; requestOrders reads it to choose the request and message
     * type, and onCheckedChanged sets it.
     */
    private int kind = 0;
    /**
     * Next page to request for each tab, starting at 1; raised only by a non-empty page and put
     * back to 1 by a pull from the start.
     */
    private int pageFirst = 1, pageSecond = 1, pageThird = 1;

    /**
     * Loaded orders for each tab; each list is handed to its OrderAdapter when that adapter is
     * first made and grows page by page, with notifyDataSetChanged telling the list.
     */
    private ArrayList<OrderInfo> ordersFirst = new ArrayList<OrderInfo>();
    private ArrayList<OrderInfo> ordersSecond = new ArrayList<OrderInfo>();
    private ArrayList<OrderInfo> ordersThird = new ArrayList<OrderInfo>();

    /**
     * Made as the activity is built, so its messages are handled on the thread that built the
     * activity.
     */
    private ListHandler listHandler = new ListHandler(this);

    // Amount = price of the unloaded weight minus the charge for loss beyond the allowed rate
    private void fillAmounts(ArrayList<OrderInfo> orders) {
        // Worked example: tranPrice 100, loadNum 30, unloadNum 29.5, goods price 50 and allowLoss
        // 1 give sourceFee 100 * 29.5 = 2950, a loss of 0.5 minus an allowance of 30 * 1 * 0.01 =
        // 0.3, so 0.2, then driverFee 50 * 0.2 = 10 and amount "2940.00".
        DecimalFormat format = new DecimalFormat("0.00");
        double convertCoefficient = 0.01;
        for (int i = 0; i < orders.size(); i++) {
            OrderInfo order = orders.get(i);
            double price, loadWeight = 0, unloadWeight = 0, ratio = 0;
            double deductionApart3 = 0;
            try {
                price = Double.parseDouble(order.tranPrice);
            } catch (Exception ignored) {
                // Without a price no amount can be worked out, so the order keeps whatever amount
                // it already had.
                continue;
            }
            try {
                loadWeight = Double.parseDouble(order.loadNum);
                unloadWeight = Double.parseDouble(order.unloadNum);
                // Clamping means a heavier unload counts as no loss rather than a negative one.
                if (unloadWeight > loadWeight) {
                    unloadWeight = loadWeight;
                }
            } catch (Exception ignored) {
                continue;
            }
            // If the goods price fails to parse, ratio stays 0 and the order gets no
            // amount. A bad allowLoss alone just means no allowance.
            try {
                ratio = Double.parseDouble(order.goods.price);
                deductionApart3 = Double.parseDouble(order.allowLoss);
            } catch (Exception ignored) { }
            // Zero or negative weights or a non-positive goods price leave the amount unset.
            if (loadWeight > 0 && unloadWeight > 0 && ratio > 0) {
                double sourceFee = price * unloadWeight;
                double deduction = loadWeight - unloadWeight;
                // allowLoss is scaled by 0.01, so a value of 1 lets 1 percent of the load weight
                // go missing without charge.
                deduction -= loadWeight * deductionApart3 * convertCoefficient;
                // Loss within the allowance costs nothing, so this step never raises the amount
                // above sourceFee.
                if (deduction < 0) {
                    deduction = 0;
                }
                double driverFee = ratio * deduction;
                // The int cast truncates to whole cents, so 12.349 becomes 12.34; the tiny margin
                // keeps binary error (0.29 * 100 is 28.999…) from losing a cent. Values above
                // 21474836.47 saturate there.
                driverFee = (int) (driverFee * 100 + 1e-6);
                driverFee = driverFee / 100;
                sourceFee = (int) (sourceFee * 100 + 1e-6);
                sourceFee = sourceFee / 100;
                double actualFee = sourceFee - driverFee;
                // "0.00" always prints two decimals, e.g. 2940 becomes "2940.00"; the value is
                // below zero when the charge exceeds sourceFee.
                order.amount = format.format(actualFee);
            }
        }
    }

    /**
     * Applies the page to the tab kind it was requested for. An empty page changes nothing, so the
     * page counter and pull mode stay as they were.
     */
    private void handleLoadResult(int kind, FilterListWrapper response) {
        // All three pulls are ended whatever the page's tab, so a pull on any tab stops once any
        // reply comes back.
        pullRefreshFirst.onRefreshComplete();
        pullRefreshSecond.onRefreshComplete();
        pullRefreshThird.onRefreshComplete();
        if (response.trades.size() > 0) {
            // Each list already carries one blank footer; two footers means the "no more" footer is shown
            switch (kind) {
                case 0:
                    // The counter moves on before the orders are added, so the next pull from the
                    // end asks for the following page.
                    pageFirst++;
                    // Only this tab gets amounts, and they are filled before the orders reach the
                    // list the adapter shows.
                    fillAmounts(response.trades);
                    ordersFirst.addAll(response.trades);
                    // count is compared with the running total of loaded orders. Only an exact
                    // match turns off pull from end. Otherwise the tab keeps offering another
                    // page.
                    if (ordersFirst.size() == response.count) {
                        // Example: count 25 with pages of 10, 10 and 5 gives running totals 10,
                        // 20, then 25; only the third page switches to start-only pull and adds
                        // the footer.
                        pullRefreshFirst.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                        if (listFirst.getFooterViewsCount() == 2) {
                            // A fresh footer is inflated each time and kept in footerFirst, so the
                            // else branch can take it off later.
                            footerFirst = getLayoutInflater().inflate(R.layout.item_list_view_nomore_footer, null);
                            listFirst.addFooterView(footerFirst);
                        }
                    } else {
                        // Used when more pages remain: pulling from the end is offered again and
                        // any "no more" footer is removed.
                        pullRefreshFirst.setMode(PullToRefreshBase.Mode.BOTH);
                        if (footerFirst != null) {
                            listFirst.removeFooterView(footerFirst);
                        }
                    }
                    showFirstList();
                    break;

                case 1:
                    pageSecond++;
                    // Unlike tab 0, this tab and tab 2 add their orders without fillAmounts, so
                    // their amount fields stay as parsed.
                    ordersSecond.addAll(response.trades);
                    if (ordersSecond.size() == response.count) {
                        pullRefreshSecond.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                        if (listSecond.getFooterViewsCount() == 2) {
                            footerSecond = getLayoutInflater().inflate(R.layout.item_list_view_nomore_footer, null);
                            listSecond.addFooterView(footerSecond);
                        }
                    } else {
                        pullRefreshSecond.setMode(PullToRefreshBase.Mode.BOTH);
                        if (footerSecond != null) {
                            listSecond.removeFooterView(footerSecond);
                        }
                    }
                    showSecondList();
                    break;

                case 2:
                    pageThird++;
                    ordersThird.addAll(response.trades);
                    // Same paging rule as tab 0, checked against this tab's own list and counter.
                    if (ordersThird.size() == response.count) {
                        pullRefreshThird.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                        if (listThird.getFooterViewsCount() == 2) {
                            footerThird = getLayoutInflater().inflate(R.layout.item_list_view_nomore_footer, null);
                            listThird.addFooterView(footerThird);
                        }
                    } else {
                        pullRefreshThird.setMode(PullToRefreshBase.Mode.BOTH);
                        if (footerThird != null) {
                            listThird.removeFooterView(footerThird);
                        }
                    }
                    showThirdList();
                    break;
            }
        }
    }

    /**
     * type indexes kindButtons directly, so a value outside 0 to 2 throws; a check that changes
     * the selection runs onCheckedChanged.
     */
    private void checkInitialKind() {
        int type = getIntent().getIntExtra("type", 0);
        kindButtons[type].setChecked(true);
    }

    private void showFirstList() {
        // The adapter is made on the first show, which onCheckedChanged triggers before any page
        // arrives; later calls only announce changes to the same list.
        if (adapterFirst == null) {
            adapterFirst = new OrderAdapter(this, ordersFirst);
            listFirst.setAdapter(adapterFirst);
        } else {
            adapterFirst.notifyDataSetChanged();
        }
    }

    private void showSecondList() {
        if (adapterSecond == null) {
            adapterSecond = new OrderAdapter(this, ordersSecond);
            listSecond.setAdapter(adapterSecond);
        } else {
            adapterSecond.notifyDataSetChanged();
        }
    }

    private void showThirdList() {
        if (adapterThird == null) {
            adapterThird = new OrderAdapter(this, ordersThird);
            listThird.setAdapter(adapterThird);
        } else {
            adapterThird.notifyDataSetChanged();
        }
    }

    private void initPullLists() {
        pullRefreshFirst = (PullToRefreshListView) findViewById(R.id.pullToRefreshListViewOrder0);
        // The first two tabs start with pull from both ends; handleLoadResult later switches modes
        // as pages arrive.
        pullRefreshFirst.setMode(PullToRefreshBase.Mode.BOTH);
        // A refresh always requests a page for the tab kind names. Only when the pull came from the
        // start is this tab first reset to page 1 and emptied.
        pullRefreshFirst.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase refreshView) {
                // The listener is set before listFirst is assigned below, so this guards a refresh
                // in between.
                if (listFirst != null) {
                    // A pull from the end keeps the loaded orders and page, so the new page is
                    // appended.
                    if (pullRefreshFirst.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_START) {
                        pageFirst = 1;
                        ordersFirst.clear();
                        showFirstList();
                    }
                    requestOrders();
                }
            }
        });
        listFirst = pullRefreshFirst.getRefreshableView();
        listFirst.setEmptyView(LayoutInflater.from(this).inflate(R.layout.item_list_empty_view, null));
        listFirst.setSelector(android.R.color.transparent);
        listFirst.addFooterView(new View(this));
        // All three lists share one item click listener; onItemClick tells them apart by parent.
        listFirst.setOnItemClickListener(this);

        pullRefreshSecond = (PullToRefreshListView) findViewById(R.id.pullToRefreshListViewOrder1);
        pullRefreshSecond.setMode(PullToRefreshBase.Mode.BOTH);
        pullRefreshSecond.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase refreshView) {
                if (listSecond != null) {
                    if (pullRefreshSecond.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_START) {
                        pageSecond = 1;
                        ordersSecond.clear();
                        showSecondList();
                    }
                    requestOrders();
                }
            }
        });
        listSecond = pullRefreshSecond.getRefreshableView();
        listSecond.setEmptyView(LayoutInflater.from(this).inflate(R.layout.item_list_empty_view, null));
        listSecond.setSelector(android.R.color.transparent);
        listSecond.addFooterView(new View(this));
        listSecond.setOnItemClickListener(this);

        pullRefreshThird = (PullToRefreshListView) findViewById(R.id.pullToRefreshListViewOrder2);
        // The third tab starts with pull from the end only, so it can't be reset by pulling from
        // the start until its first non-empty page sets BOTH or start-only mode.
        pullRefreshThird.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        pullRefreshThird.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase refreshView) {
                if (listThird != null) {
                    if (pullRefreshThird.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_START) {
                        pageThird = 1;
                        ordersThird.clear();
                        showThirdList();
                    }
                    requestOrders();
                }
            }
        });
        listThird = pullRefreshThird.getRefreshableView();
        listThird.setEmptyView(LayoutInflater.from(this).inflate(R.layout.item_list_empty_view, null));
        listThird.setSelector(android.R.color.transparent);
        listThird.addFooterView(new View(this));
        listThird.setOnItemClickListener(this);
    }

    private void initKindTabs() {
        kindGroup = (RadioGroup) findViewById(R.id.radioGroupKind);
        // The listener goes on before the loop, so checking the button for kind below reaches
        // onCheckedChanged, which shows that tab and loads its first page.
        kindGroup.setOnCheckedChangeListener(this);
        // The id order must match the tab indexes 0 to 2 used by kind and by the intent extra.
        int[] btnIds = {R.id.radioButtonKind0, R.id.radioButtonKind1, R.id.radioButtonKind2};
        kindButtons = new RadioButton[btnIds.length];
        for (int i = 0; i < btnIds.length; i++) {
            kindButtons[i] = (RadioButton) findViewById(btnIds[i]);
            if (i == kind) {
                kindButtons[i].setChecked(true);
            }
        }
    }

    private void initTitleBar() {
        setupBackButton();
        setTitle("我的运单");
    }

    private void requestOrders() {
        // Each tab has its own message type (15, 16, 17), so a result is routed to the tab it was
        // requested for, whichever tab shows when it arrives.
        switch (kind) {
            case 0:
                // Tab 0 asks with the list "4,5,6" through a filter request; tabs 1 and 2 use a
                // page request with the single values 7 and 8. Each passes its own page counter.
                new HttpRequestThread((byte) 15, ApiConfig.apiUrl,
                        ApiRequests.buildFirmStatusFilterRequest(app.driverInfo, "4,5,6", pageFirst), this, false);
                break;

            case 1:
                new HttpRequestThread((byte) 16, ApiConfig.apiUrl, ApiRequests.buildFirmStatusPageRequest(app.driverInfo,
                        7, pageSecond), this, false);
                break;

            case 2:
                new HttpRequestThread((byte) 17, ApiConfig.apiUrl, ApiRequests.buildFirmStatusPageRequest(app.driverInfo,
                        8, pageThird), this, false);
                break;
        }
    }

    @Override
    public void onResponse(byte messageType, String content) {
        // Base handling runs first, for every message type.
        super.onResponse(messageType, content);
        switch (messageType) {
            case 15:
            case 16:
            case 17:
                try {
                    // The message carries the page and its tab, so a later reply can't replace
                    // it. A failed reply holds no orders, so it only ends the pull.
                    FilterListWrapper response = ResponseParser.parseTradeList(content);
                    // arg1 is messageType - 15, e.g. type 16 gives tab 1; obj is the parsed page.
                    listHandler.obtainMessage(0, messageType - 15, 0, response).sendToTarget();
                    if (!response.success) {
                        // pendingMessage is set before message 100 is sent, so it is ready when
                        // that message is handled; the code "GB2006" adds a second message, 200.
                        pendingMessage = response.message;
                        handler.sendEmptyMessage(100);
                        if ("GB2006".equals(response.code)) {
                            handler.sendEmptyMessage(200);
                        }
                    }
                } catch (Exception e) {
                    // A parse failure sends 101 and posts nothing to ListHandler, so
                    // handleLoadResult doesn't run for that reply.
                    handler.sendEmptyMessage(101);
                }
                break;
        }
    }

    protected void initScreen() {
        initTitleBar();
        initPullLists();
        initKindTabs();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_order_list);
        // kind must be read before initScreen, since initKindTabs checks the button for it.
        kind = getIntent().getIntExtra("type", 0);
        initScreen();
        // Runs after initScreen because kindButtons is made there.
        checkInitialKind();
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if (group == kindGroup) {
            switch (checkedId) {
                case R.id.radioButtonKind0:
                    kind = 0;
                    // Only one pull view stays visible; hidden tabs keep their orders and page
                    // counters.
                    pullRefreshFirst.setVisibility(View.VISIBLE);
                    pullRefreshSecond.setVisibility(View.GONE);
                    pullRefreshThird.setVisibility(View.GONE);
                    showFirstList();
                    // A request goes out only for an empty tab, so switching back shows what was
                    // already loaded; a tab whose pages came back empty asks again on each visit.
                    if (ordersFirst.size() == 0) {
                        requestOrders();
                    }
                    break;

                case R.id.radioButtonKind1:
                    kind = 1;
                    pullRefreshFirst.setVisibility(View.GONE);
                    pullRefreshSecond.setVisibility(View.VISIBLE);
                    pullRefreshThird.setVisibility(View.GONE);
                    showSecondList();
                    if (ordersSecond.size() == 0) {
                        requestOrders();
                    }
                    break;

                case R.id.radioButtonKind2:
                    kind = 2;
                    pullRefreshFirst.setVisibility(View.GONE);
                    pullRefreshSecond.setVisibility(View.GONE);
                    pullRefreshThird.setVisibility(View.VISIBLE);
                    showThirdList();
                    if (ordersThird.size() == 0) {
                        requestOrders();
                    }
                    break;
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int clickedPosition, long id) {
        // The pull-to-refresh header occupies the first position
        int position = clickedPosition - 1;
        if (parent == listFirst) {
            // Positions at or past the end of the orders, such as the footers, open nothing.
            if (position >= ordersFirst.size()) {
                return;
            }
            // The chosen order is shared through app.trade for the next screen.
            app.trade = ordersFirst.get(position);
        } else if (parent == listSecond) {
            if (position >= ordersSecond.size()) {
                return;
            }
            app.trade = ordersSecond.get(position);
        } else if (parent == listThird) {
            if (position >= ordersThird.size()) {
                return;
            }
            app.trade = ordersThird.get(position);
        } else {
            return;
        }
        openActivity(MyOrderContentActivity.class);
    }

    /**
     * Static with a weak reference, so queued messages don't hold the activity; once it is
     * collected, results are dropped.
     */
    private static class ListHandler extends Handler {
        private WeakReference<MyOrderListActivity> activityRef;

        private ListHandler(MyOrderListActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            MyOrderListActivity activity = activityRef.get();
            switch (msg.what) {
                case 0:
                    if (activity != null) {
                        // arg1 carries the tab and obj the parsed page, as set in onResponse.
                        activity.handleLoadResult(msg.arg1, (FilterListWrapper) msg.obj);
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    }
}
