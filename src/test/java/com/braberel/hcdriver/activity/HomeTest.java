package com.braberel.hcdriver.activity;

import android.app.Activity;
import android.content.Intent;
import android.widget.Adapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.braberel.hcdriver.AppTest;
import com.braberel.hcdriver.R;
import com.braberel.hcdriver.activity.delivergoods.DeliverGoodsActivity;
import com.braberel.hcdriver.activity.message.MessageListActivity;
import com.braberel.hcdriver.activity.searchgoods.AddLineActivity;
import com.braberel.hcdriver.activity.searchgoods.AssignOrderContentActivity;
import com.braberel.hcdriver.activity.searchgoods.SubbedLineListActivity;
import com.braberel.hcdriver.activity.searchgoods.WaitTranContentActivity;
import com.braberel.hcdriver.example.AppRunner;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** B1–B7: the home screen, goods, lines, assigned orders, voice, messages and the update. */
public class HomeTest extends AppTest {
    /**
     * The pull-to-refresh widget wraps the real ListView. Rows are counted and clicked on the view
     * it returns.
     */
    static ListView goodsList(Activity main) {
        return ((PullToRefreshListView) main.findViewById(R.id.pullToRefreshListViewWaitTran)).getRefreshableView();
    }

    /**
     * Polls for up to 8000 ms until the list has exactly count rows. It returns false on timeout,
     * so the caller's assertTrue fails instead of waiting forever.
     */
    static boolean settles(Activity screen, ListView list, int count) throws Exception {
        return AppRunner.waitFor(8000, () -> rows(list) == count);
    }

    @Test
    public void goodsListPagesAndFiltersByAreaAndCarLength() throws Exception {
        MainActivity main = login("13800000001", "123456");
        ListView list = goodsList(main);
        // The first page holds 10 rows. Pulling from the end loads the next page, and 12 means
        // that page brought two more.
        assertTrue(settles(main, list, 10));
        pull((PullToRefreshBase) main.findViewById(R.id.pullToRefreshListViewWaitTran), PullToRefreshBase.Mode.PULL_FROM_END);
        assertTrue(settles(main, list, 12));

        // Another driver signs in while the lines tab shows: back on the home screen, page 1 loads once.
        tap(main, R.id.radioButtonKind1);
        // login builds a fresh login screen and MainActivity. The first main screen is resumed by
        // hand, as if the driver came back to it.
        login("13800000004", "123456");
        main.onResume();
        assertTrue(settles(main, list, 10));
        // After 1.5 more seconds the count must still be 10. A second load of page 1 appended to
        // the list would show 20.
        AppRunner.waitFor(1500, () -> false);
        assertEquals(10, rows(list));
        login("13800000001", "123456");
        main.onResume();
        assertTrue(settles(main, list, 10));

        // From 山东省济南市历下区: the steel orders only.
        tap(main, R.id.layoutStartArea);
        // Positions 1, 1, 1 take the first province, city and county after "all" at 0.
        pickArea(main, 1, 1, 1);
        assertEquals("历下区", ((TextView) main.findViewById(R.id.textViewStartArea)).getText().toString());
        assertTrue(settles(main, list, 4));

        // More filters: car length 13米 on top of the area leaves nothing.
        tap(main, R.id.layoutMoreFilter);
        Activity filter = openedForResult(main);
        tap(filter, R.id.layoutTruckLength);
        Activity lengths = openedForResult(filter);
        assertEquals(4, rows((ListView) lengths.findViewById(R.id.listViewData)));
        ListView lengthList = lengths.findViewById(R.id.listViewData);
        // Position 3 in the four-row length list is its last entry, the one that reads 13米.
        lengthList.performItemClick(null, 3, 3);
        returnResult(filter, lengths);
        assertEquals("13米", ((TextView) filter.findViewById(R.id.textViewTruckLength)).getText().toString());
        tap(filter, R.id.buttonFinish);
        returnResult(main, filter);
        // The area and length filters together match no order, so the list empties.
        assertTrue(settles(main, list, 0));
        pullEndsOnRefusal((PullToRefreshBase) main.findViewById(R.id.pullToRefreshListViewWaitTran), PullToRefreshBase.Mode.PULL_FROM_START);
    }

    @Test
    public void grabAnOrderThatThenLeavesTheList() throws Exception {
        MainActivity main = login("13800000004", "123456");
        ListView list = goodsList(main);
        assertTrue(settles(main, list, 10));
        list.performItemClick(null, 1, 1);
        Activity detail = AppRunner.next(main, 1000);
        assertTrue(detail instanceof WaitTranContentActivity);
        assertEquals("钢材", ((TextView) detail.findViewById(R.id.textViewWaitTranGoods)).getText().toString());
        tap(detail, R.id.buttonSubmit);
        confirm(detail);
        expectToast("抢单成功");
        assertTrue(AppRunner.next(detail, 1000) instanceof DeliverGoodsActivity);
        assertEquals("4", server.goods("G1").getString("OBJSTATUS"));

        main.onResume();
        assertTrue(settles(main, list, 9));
    }

    @Test
    public void aDriverWithATradeInTransitCannotGrab() throws Exception {
        // This driver has a trade in transit, so the grab is refused, and G2 still reads status
        // "3" afterwards.
        MainActivity main = login("13800000001", "123456");
        ListView list = goodsList(main);
        assertTrue(settles(main, list, 10));
        list.performItemClick(null, 2, 2);
        Activity detail = AppRunner.next(main, 1000);
        tap(detail, R.id.buttonSubmit);
        confirm(detail);
        expectToast("您已有运输中的运单，不能抢单");
        assertEquals("3", server.goods("G2").getString("OBJSTATUS"));
    }

    @Test
    public void subscribedLinesAddDeleteVoiceAndGoods() throws Exception {
        MainActivity main = login("13800000001", "123456");
        tap(main, R.id.radioButtonKind1);
        ListView lines = main.findViewById(R.id.listViewLine);
        assertTrue(settles(main, lines, 1));

        tap(main, R.id.buttonAddLine);
        Activity add = AppRunner.next(main, 1000);
        assertTrue(add instanceof AddLineActivity);
        // Empty fields are checked in order: the name first, then the start area. Each toast is
        // awaited before the next tap.
        tap(add, R.id.buttonAddLine);
        expectToast("请输入线路名称");
        type(add, R.id.editTextName, "青岛到上海");
        tap(add, R.id.buttonAddLine);
        expectToast("请选择起点");
        tap(add, R.id.layoutBegin);
        // The start is a province and a city with county 0 (all). The end is only a province.
        pickArea(add, 1, 2, 0);
        tap(add, R.id.layoutEnd);
        pickArea(add, 3, 0, 0);
        tap(add, R.id.buttonAddLine);
        // The add screen finishes itself once its request is done. Resuming the main screen
        // reloads the lines, and there are now two.
        AppRunner.waitFor(5000, add::isFinishing);
        main.onResume();
        assertTrue(settles(main, lines, 2));
        // Both lines show on the tab, not only the first.
        assertTrue(AppRunner.waitFor(2000, () -> lines.getChildCount() == 2));

        // Voice off for every line, then delete the new one after a long press.
        tap(main, R.id.imageViewSoundStatus);
        // One tap on the sound icon sets ISVO to 0 on the stored lines. The first is awaited and
        // the second is checked after it.
        AppRunner.waitFor(5000, () -> server.db.getJSONArray("lines").getJSONObject(0).getInt("ISVO") == 0);
        assertEquals(0, server.db.getJSONArray("lines").getJSONObject(1).getInt("ISVO"));
        // The long-click listener is called directly with position 1, the added line. confirm
        // answers the delete dialog that it opens.
        lines.getOnItemLongClickListener().onItemLongClick(lines, null, 1, 1);
        confirm(main);
        assertTrue(settles(main, lines, 1));
        assertEquals(1, server.db.getJSONArray("lines").length());

        // The line's goods: 济南历下 to 南京玄武 carries the four steel orders.
        lines.performItemClick(null, 0, 0);
        Activity goods = AppRunner.next(main, 1000);
        assertTrue(goods instanceof SubbedLineListActivity);
        ListView goodsRows = ((PullToRefreshListView) goods.findViewById(R.id.pullToRefreshListViewWaitTran)).getRefreshableView();
        assertTrue(settles(goods, goodsRows, 4));
        pullEndsOnRefusal((PullToRefreshBase) goods.findViewById(R.id.pullToRefreshListViewWaitTran), PullToRefreshBase.Mode.PULL_FROM_END);
    }

    @Test
    public void assignedOrdersAreRefusedOnTheirPageOrAcceptedFromTheRow() throws Exception {
        MainActivity main = login("13800000001", "123456");
        tap(main, R.id.radioButtonKind2);
        ListView assigned = main.findViewById(R.id.listViewAssignOrder);
        assertTrue(settles(main, assigned, 1));
        assigned.performItemClick(null, 0, 0);
        Activity detail = AppRunner.next(main, 1000);
        assertTrue(detail instanceof AssignOrderContentActivity);
        tap(detail, R.id.buttonCancel);
        confirm(detail);
        // Refusing sets trade T1 of D1 to status 8. The wait comes first, so a slow reply still
        // passes and a missing one fails at the assert.
        AppRunner.waitFor(5000, () -> server.trade("T1", "D1").getInt("TSTATUS") == 8);
        assertEquals(8, server.trade("T1", "D1").getInt("TSTATUS"));

        MainActivity other = login("13800000005", "123456");
        tap(other, R.id.radioButtonKind2);
        ListView row = other.findViewById(R.id.listViewAssignOrder);
        assertTrue(settles(other, row, 1));
        // The accept button sits inside the row, so the row is built from the adapter and its
        // button is clicked directly. Accepting sets T8 to status 2.
        row.getAdapter().getView(0, null, row).findViewById(R.id.buttonReceipt).performClick();
        confirm(other);
        expectToast("接单成功");
        assertEquals(2, server.trade("T8", "D5").getInt("TSTATUS"));
    }

    @Test
    public void unreadMessagesAreSpokenAndMarkedRead() throws Exception {
        // A third unread message, the newest: the three are spoken in turn, newest first.
        JSONArray messages = server.db.getJSONArray("messages");
        // The copy of message index 1 is parsed from its JSON text, so the new M4 is a separate
        // object with a new id and content. It is appended at index 3.
        messages.put(new JSONObject(messages.getJSONObject(1).toString()).put("MESSAGEID", "M4").put("CONTENT", "潍坊到天津有新的化肥货源"));
        login("13800000001", "123456");
        // The voice poll runs every five seconds while the subscribed lines have voice on.
        List<String> read = new ArrayList<>();
        // Up to 30 seconds allows several five-second polls. Each watched message is recorded the
        // first time its STATUS reads 1, so the list keeps the order in which they were marked
        // read. Index i maps to id "M"+(i+1): indexes 3, 1 and 0 give M4, M2 and M1.
        AppRunner.waitFor(30000, () -> {
            synchronized (server) {
                for (int i : new int[]{3, 1, 0})
                    if (messages.getJSONObject(i).getInt("STATUS") == 1 && !read.contains("M" + (i + 1))) read.add("M" + (i + 1));
            }
            return read.size() == 3;
        });
        assertEquals(Arrays.asList("M4", "M2", "M1"), read);
    }

    @Test
    public void messageListReloadsFromTheFirstPage() throws Exception {
        MainActivity main = login("13800000001", "123456");
        tap(main, R.id.imageViewTitleRight);
        Activity messages = AppRunner.next(main, 1000);
        assertTrue(messages instanceof MessageListActivity);
        PullToRefreshListView pullList = messages.findViewById(R.id.pullToRefreshListView);
        assertTrue(settles(messages, pullList.getRefreshableView(), 3));
        pull(pullList, PullToRefreshBase.Mode.PULL_FROM_START);
        // Still 3 after the pull means the reload replaced page 1. Appending it would give 6.
        assertTrue(settles(messages, pullList.getRefreshableView(), 3));
        pullEndsOnRefusal(pullList, PullToRefreshBase.Mode.PULL_FROM_START);
    }

    @Test
    public void aNewerVersionIsDownloadedAndHandedToTheInstaller() throws Exception {
        MainActivity main = login("13800000001", "123456");
        // The update prompt is opened for a result. confirm accepts it, and installIntent then
        // waits for the ACTION_VIEW intent.
        AppRunner.waitFor(3000, () -> Shadows.shadowOf(main).peekNextStartedActivityForResult() != null);
        confirm(main);
        Intent install = installIntent(main);
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The package is handed over as a content URI under the app's ".provider" authority, the
        // one ImagePicker also uses.
        assertTrue(install.getData().toString().startsWith("content://com.braberel.hcdriver.provider/"));
    }
}
