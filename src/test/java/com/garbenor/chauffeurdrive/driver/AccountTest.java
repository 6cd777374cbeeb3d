/*
 * Robolectric tests that log in before each test, open a screen with an optional Intent, wait for
 * its list or text to fill, and then compare the rows shown, toasts, started intents and values
 * fetched through api. The helpers for waiting, toasts and text collection come from AppTest.
 */
package com.garbenor.chauffeurdrive.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garbenor.chauffeurdrive.driver.phone.AnnouncementActivity;
import com.garbenor.chauffeurdrive.driver.phone.AnnouncementDetailActivity;
import com.garbenor.chauffeurdrive.driver.phone.BaseApplication;
import com.garbenor.chauffeurdrive.driver.phone.BillingDetailsListActivity;
import com.garbenor.chauffeurdrive.driver.phone.DriverInfoActivity;
import com.garbenor.chauffeurdrive.driver.phone.GoBackActivity;
import com.garbenor.chauffeurdrive.driver.phone.MyAccountActivity;
import com.garbenor.chauffeurdrive.driver.phone.OfflineRechargeActivity;
import com.garbenor.chauffeurdrive.driver.phone.OnlineRechargeActivity;
import com.garbenor.chauffeurdrive.driver.phone.RechargeTypeActivity;
import com.garbenor.chauffeurdrive.driver.phone.WithdrawCashActivity;
import com.garbenor.chauffeurdrivedriver.R;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Announcements, account, withdraw, recharge, bills, returning together, driver details. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends AppTest {

    @Before
    public void login() {
        loggedIn();
    }

    private static <T extends Activity> T open(Class<T> screen, Intent intent) {
        // setup() drives the activity through create, start and resume before it is returned.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static ListView rows(Activity screen, int count) {
        ListView list = screen.findViewById(android.R.id.list);
        // The list adapter is a HeaderViewListAdapter, so the count of data rows is read from the
        // adapter inside it.
        waitFor("rows", () -> ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount() == count);
        return list;
    }

    private static List<String> row(ListView list, int position) {
        // position is counted in the outer adapter, header rows included; the row's view is built
        // fresh and its texts collected.
        return texts(list.getAdapter().getView(position, null, list));
    }

    @Test
    public void announcementDetailMarksItReadAndOneWithoutIdCloses() throws Exception {
        AnnouncementActivity list = open(AnnouncementActivity.class, null);
        ListView rows = rows(list, 3);
        assertEquals(List.of("报单须知", "2026-12-05 10:30:00", "完成订单后请在三天内报单，填写车牌号码。"), row(rows, 1));
        // Before the click two announcements are unread for driver 1; opening the detail of row 1
        // brings this down to 1.
        assertEquals(2, api("driver/driverDetail", "driverid=1").optInt("notReadSum"));
        rows.performItemClick(null, 1, 1);
        AnnouncementDetailActivity detail = next(AnnouncementDetailActivity.class);
        waitFor("detail", () -> texts(detail).contains("报单须知"));
        assertEquals(1, api("driver/driverDetail", "driverid=1").optInt("notReadSum"));

        // Opened without an Intent the detail has no announcement to show, so it toasts an error
        // and finishes.
        AnnouncementDetailActivity none = open(AnnouncementDetailActivity.class, null);
        assertEquals("消息信息有误！不能查看！", toast(none));
        assertTrue(none.isFinishing());
    }

    @Test
    public void accountShowsTheMoneyAndLeadsToWithdrawAndRecharge() {
        MyAccountActivity account = open(MyAccountActivity.class, null);
        TextView balance = account.findViewById(R.id.tv_total_balance);
        waitFor("balance", () -> balance.getText().toString().equals("您的总余额为　　500.0元"));
        ForegroundColorSpan[] highlight = ((Spanned) balance.getText()).getSpans(8, 13, ForegroundColorSpan.class);
        assertEquals(app.getResources().getColor(R.color.orange), highlight[0].getForegroundColor());
        assertTrue(texts(account).containsAll(List.of("您的总收入为　　81.0元", "您的总支出为　　8.1元")));
        account.goWithdrawCash(null);
        // The balance reaches the withdraw screen as the string "500.0".
        assertEquals("500.0", shadowOf(app).getNextStartedActivity().getStringExtra("balance"));
        account.goRecharge(null);
        next(RechargeTypeActivity.class);
    }

    @Test
    public void withdrawRefusesEachMissingOrExcessiveFieldThenApplies() throws Exception {
        WithdrawCashActivity withdraw = open(WithdrawCashActivity.class,
                new Intent(app, WithdrawCashActivity.class).putExtra("balance", "500.0"));
        // Each step sets amount, holder name and card number and names the expected toast. The
        // fields fill one by one, so each step fails on the next check: "." is no amount, and 600
        // exceeds the 500.0 balance.
        String[][] steps = {{"", "", "", "提现金额不能为空！"}, {".", "", "", "请输入正确的提现金额！"}, {"600", "", "", "提现金额不能大于500.0元"},
                {"100", "", "", "持卡人姓名不能为空！"}, {"100", "张建国", "", "卡号不能为空！"}};
        for (String[] step : steps) {
            ((TextView) withdraw.findViewById(R.id.et_money)).setText(step[0]);
            ((TextView) withdraw.findViewById(R.id.et_name)).setText(step[1]);
            ((TextView) withdraw.findViewById(R.id.et_cardId)).setText(step[2]);
            withdraw.applyWithdrawals(null);
            assertEquals(step[3], toast(withdraw));
        }
        ((TextView) withdraw.findViewById(R.id.et_cardId)).setText("6222000011112222");
        // With the card number set, the last step's name and amount of 100 remain, so this attempt
        // passes every check.
        withdraw.applyWithdrawals(null);
        waitFor("applied", () -> "提现申请已提交".equals(toast(withdraw)));
        // Applying for 100 from 500 leaves 400 on the server.
        assertEquals(400.0, api("drivermoney/getLeftMoney", "driverid=1").optDouble("leftmoney"), 0);
    }

    @Test
    public void rechargeOfflineRefusesAnEmptyAmountThenApplies() {
        RechargeTypeActivity type = open(RechargeTypeActivity.class, null);
        type.goOnlineRecharge(null);
        // The online screen only points to offline recharge.
        assertTrue(texts(next(OnlineRechargeActivity.class)).contains("在线充值暂未开通，请使用线下充值"));
        type.goOfflineRecharge(null);
        OfflineRechargeActivity offline = next(OfflineRechargeActivity.class);
        assertTrue(texts(offline).contains("1"));
        // The amount field starts empty, so the first attempt is refused.
        offline.doRecharge(null);
        assertEquals("充值金额不能为空！", toast(offline));
        ((TextView) offline.findViewById(R.id.et_money)).setText("200");
        offline.doRecharge(null);
        waitFor("applied", () -> "充值申请已提交，请等待审核".equals(toast(offline)));
    }

    @Test
    public void billingDetailsListTheDriversBillsAgainOnPullDown() throws Exception {
        BillingDetailsListActivity bills = open(BillingDetailsListActivity.class, null);
        rows(bills, 2);
        // After the pull-down the list reloads to two rows, and row 1 shows the bill date, income
        // and information fee.
        pullDown(bills.getWindow().getDecorView());
        assertEquals(List.of("报单日期:2026-12-02 21:30:00", "收　　入:43.0", "信息费　:4.3"), row(rows(bills, 2), 1));
    }

    @Test
    public void returningTogetherListsTheDriversNearestToTheFixWithACallButton() {
        BaseApplication.lat = 28.241;   // where driver 2 stands; driver 1 was last seen 1.8 km away
        BaseApplication.lng = 112.95;
        GoBackActivity goBack = open(GoBackActivity.class, null);
        ListView rows = rows(goBack, 2);
        // The fix equals driver 2's position, so this row reads 0.0 km.
        assertEquals(List.of("李卫东", "距离:0.0公里,代驾58次,驾龄5年", "SJ1002", "拨打"), row(rows, 1));
        // The call button opens the dialler with a tel: URI of the driver's number rather than
        // calling directly.
        rows.getAdapter().getView(1, null, rows).findViewById(R.id.btn_call).performClick();
        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:13800000002", dial.getDataString());
    }

    @Test
    public void driverDetailsWithCommentsAgainOnPullDown() throws Exception {
        DriverInfoActivity info = open(DriverInfoActivity.class, null);
        rows(info, 2);
        assertTrue(texts(info).containsAll(List.of("张建国　SJ1001", "代驾126次", "8", "湖南长沙")));
        pullDown(info.getWindow().getDecorView());
        // After the pull-down the comments reload to two rows, row 1 giving the text and its time.
        assertEquals(List.of("开车很稳，准时到达。", "2026-12-02 21:10:00"), row(rows(info, 2), 1));
    }
}
