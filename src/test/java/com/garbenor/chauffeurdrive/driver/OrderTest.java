/*
 * Checks the driver's order list and the new, finished and cancelled order detail screens under
 * Robolectric. It judges both what the screens show and what the replacement server recorded,
 * which it reads back through api calls to orderinfo/lookOrderDetail. Screens are reached either
 * through MainActivity's order tab, whose started intents are inspected, or opened directly with
 * an orderNumber extra. Server answers reach the screens later, so each step that depends on one
 * polls with waitFor.
 */
package com.garbenor.chauffeurdrive.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garbenor.chauffeurdrive.driver.phone.MainActivity;
import com.garbenor.chauffeurdrive.driver.phone.OrderDetailCancelActivity;
import com.garbenor.chauffeurdrive.driver.phone.OrderDetailFinishActivity;
import com.garbenor.chauffeurdrive.driver.phone.OrderDetailNewActivity;
import com.garbenor.chauffeurdrive.driver.phone.ReportOrderSuccessActivity;
import com.garbenor.chauffeurdrivedriver.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The order list and the detail screens of new, finished and cancelled orders. */
@RunWith(RobolectricTestRunner.class)
public class OrderTest extends AppTest {

    /**
     * Inflates one row from the list's adapter and reads its status label. The adapter includes
     * the list header, so row 1 is the first order.
     */
    private static String status(ListView list, int row) {
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.btn_orderstatus)).getText().toString();
    }

    /**
     * Opens the order tab, clicks the radio button of the given kind and waits until that list
     * holds exactly rows orders. The caller must pass the count it expects.
     */
    private ListView ordersTab(MainActivity main, int kind, int rows) {
        View page = tab(main, R.id.rb_orders);
        page.findViewById(kind).performClick();
        ListView list = page.findViewById(android.R.id.list);
        // Counting the wrapped adapter leaves the header out, so rows counts orders only.
        waitFor("rows", () -> ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount() == rows);
        return list;
    }

    @Test
    public void listShowsTheThreeKindsAndATakenOrderOpensUnconfirmed() throws Exception {
        MainActivity main = main();
        // Zero rows are expected here because the order is taken only on the next line, after the
        // list has loaded empty.
        ListView list = ordersTab(main, R.id.rbtn_new, 0);
        String number = takenOrder();
        assertEquals("暂无订单", ((TextView) list.getEmptyView()).getText().toString());
        list.getEmptyView().performClick();
        list = ordersTab(main, R.id.rbtn_new, 1);
        // Row 1, not 0, because position 0 is the header.
        assertEquals("已接单", status(list, 1));
        pullDown(main.findViewById(R.id.main_container));   // the new-order tab loads the taken order again
        list = ordersTab(main, R.id.rbtn_new, 1);
        // The click uses position 1 for the same reason. The started intent must carry the
        // new-order class, the UNCONFIRMED flag and the taken order's number.
        list.performItemClick(null, 1, 1);
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(OrderDetailNewActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(OrderDetailNewActivity.UNCONFIRMED, detail.getIntExtra("flag", -1));
        assertEquals(number, detail.getStringExtra("orderNumber"));

        // This finished order is not the one just taken, which is still new.
        list = ordersTab(main, R.id.rbtn_finish, 1);
        assertEquals("未报单", status(list, 1));
        list = ordersTab(main, R.id.rbtn_cancel, 1);
        list.performItemClick(null, 1, 1);
        assertEquals(OrderDetailCancelActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Without a flag, the detail opens with the confirmed block hidden, and getOrder finishes it
     * with RESULT_OK and server status 5. Opened again with flag 1, it places a call to the
     * customer and cancels only after the dialog, which sets status 2.
     */
    @Test
    public void newOrderIsConfirmedThenCancelledAfterTheDialog() throws Exception {
        String number = takenOrder();
        loggedIn();
        Intent open = new Intent(app, OrderDetailNewActivity.class).putExtra("orderNumber", number);
        OrderDetailNewActivity detail = Robolectric.buildActivity(OrderDetailNewActivity.class, open).setup().get();
        waitFor("details", () -> texts(detail).contains("客户姓名:赵先生"));
        assertEquals(View.GONE, detail.findViewById(R.id.ll_confirmed).getVisibility());
        detail.getOrder(null);
        waitFor("confirmed", () -> detail.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        assertEquals(5, api("orderinfo/lookOrderDetail", "ordernumber=" + number).optInt("status"));

        // putExtra changes the same Intent object, so this screen gets both the order number and
        // flag 1.
        OrderDetailNewActivity mine = Robolectric.buildActivity(OrderDetailNewActivity.class, open.putExtra("flag", 1)).setup().get();
        waitFor("details", () -> texts(mine).contains("手机号码:13900000001"));
        mine.callUser(null);
        Intent call = shadowOf(mine).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:13900000001", call.getDataString());
        // cancelOrder alone only asks for confirmation; the status stays 5 until confirmDialog
        // accepts.
        mine.cancelOrder((View) null);
        assertEquals(5, api("orderinfo/lookOrderDetail", "ordernumber=" + number).optInt("status"));
        confirmDialog();
        waitFor("cancelled", () -> mine.isFinishing());
        assertEquals(2, api("orderinfo/lookOrderDetail", "ordernumber=" + number).optInt("status"));
    }

    /**
     * The finished order refuses a report without a plate and sends it with one. It then opens the
     * success screen and stores isreport 2, and the list row changes its label.
     */
    @Test
    public void finishedOrderIsReportedWithAPlateAndTheRowReadsReporting() throws Exception {
        MainActivity main = main();
        ListView list = ordersTab(main, R.id.rbtn_finish, 1);
        list.performItemClick(null, 1, 1);
        // Robolectric only records the started intent, so the detail screen is built here from
        // that same intent.
        Intent open = shadowOf(main).getNextStartedActivity();
        OrderDetailFinishActivity detail = Robolectric.buildActivity(OrderDetailFinishActivity.class, open).setup().get();
        waitFor("details", () -> texts(detail).contains("代驾距离：5.2公里"));
        assertTrue(texts(detail).containsAll(java.util.List.of("费　　用：43.0元", "支付方式：现金支付", "报单")));
        detail.reprotOrder(null);
        assertEquals("车牌号不能为空！", toast(detail));
        ((TextView) detail.findViewById(R.id.et_carNumber)).setText("湘A12345");
        detail.reprotOrder(null);
        waitFor("reported", () -> detail.isFinishing());
        assertEquals(ReportOrderSuccessActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
        assertEquals(2, api("orderinfo/lookOrderDetail", "ordernumber=DJ20261202001").optInt("isreport"));
        // The result is handed back with the intent that opened the detail screen. The next
        // assertion has no wait, so the row label is updated while the result is delivered.
        shadowOf(main).receiveResult(open, Activity.RESULT_OK, null);
        assertEquals("报单中", status(list, 1));
    }

    /**
     * A cancelled order from the server's own data is opened directly; the complaint is answered
     * by a toast and stores isreport 3.
     */
    @Test
    public void cancelledOrderComplaintIsSent() throws Exception {
        loggedIn();
        Intent open = new Intent(app, OrderDetailCancelActivity.class).putExtra("orderNumber", "DJ20261128001");
        OrderDetailCancelActivity detail = Robolectric.buildActivity(OrderDetailCancelActivity.class, open).setup().get();
        waitFor("details", () -> texts(detail).contains("长沙市橘子洲"));
        detail.goComplaint(null);
        waitFor("answer", () -> "投诉已提交".equals(toast(detail)));
        assertEquals(3, api("orderinfo/lookOrderDetail", "ordernumber=DJ20261128001").optInt("isreport"));
    }
}
