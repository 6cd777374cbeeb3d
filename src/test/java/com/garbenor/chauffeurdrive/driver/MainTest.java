/*
 * Tests MainActivity as AppTest.main() builds it: login state seeded, ConnectService bound and the
 * push server's heartbeat answer already broadcast before each test. Push messages reach the app
 * as SOCKET_BROADCAST intents that are recorded in pushed, while customer() plays a customer on
 * the push port and places orders, which the server pushes to drivers who are at work. Results are
 * read from the screen's views and toasts, from static fields of MainActivity and BaseApplication,
 * and from the backend's own answers through api().
 */
package com.garbenor.chauffeurdrive.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.garbenor.chauffeurdrive.driver.phone.AnnouncementActivity;
import com.garbenor.chauffeurdrive.driver.phone.BaseApplication;
import com.garbenor.chauffeurdrive.driver.phone.MainActivity;
import com.garbenor.chauffeurdrive.driver.phone.ReceivedNewOrderActivity;
import com.garbenor.chauffeurdrive.driver.phone.StartWorkActivity;
import com.garbenor.chauffeurdrivedriver.R;

import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The main screen, work on and off, the push connection, a new order. */
@RunWith(RobolectricTestRunner.class)
public class MainTest extends AppTest {
    private MainActivity main;

    @Before
    public void openMain() {
        main = main();
    }

    @Test
    public void pushConnectsAndAnswersWithTheHeartbeat() throws Exception {
        // The first broadcast is the connection notice and the second the heartbeat answer; main()
        // already waited for it, so index 1 exists.
        assertEquals("connect successful", pushed.get(0));
        JSONObject heartbeat = new JSONObject(pushed.get(1));
        assertEquals("imfine", heartbeat.optString("operation"));
        assertEquals(0, heartbeat.optInt("code"));
    }

    @Test
    public void tabsSwitchAndMineShowsUnreadAnnouncementsAndVersion() {
        TextView badge = main.findViewById(R.id.tv_badge);
        // The badge is filled when the announcement count arrives; the seed has two unread.
        waitFor("badge", () -> badge.getVisibility() == View.VISIBLE);
        assertEquals("2", badge.getText().toString());
        // The start-work button belongs to the home tab and is hidden once the mine tab is shown.
        assertTrue(main.findViewById(R.id.btn_startWork).isShown());
        tab(main, R.id.rb_mine);
        assertFalse(main.findViewById(R.id.btn_startWork).isShown());
        assertEquals("公告(2)", ((TextView) main.findViewById(R.id.btn_system_msg)).getText().toString());
        // The mine page shows the driver's name and number from the seed, and the version label.
        assertTrue(texts(main).containsAll(List.of("张建国", "SJ1001", "当前版本:1.0")));
        main.findViewById(R.id.btn_system_msg).performClick();
        assertEquals(AnnouncementActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void startWorkThenOffWork() throws Exception {
        Button startWork = main.findViewById(R.id.btn_startWork);
        TextView tip = main.findViewById(R.id.tv_tip);
        startWork.performClick();
        // The button is disabled only after the server accepts the start of work.
        waitFor("working", () -> !startWork.isEnabled());
        assertTrue(MainActivity.isStartWork);
        assertEquals("上班成功，开始接收订单", toast(main));
        // While working, the button's background is an AnimationDrawable and the tip is hidden.
        assertTrue(startWork.getBackground() instanceof AnimationDrawable);
        assertEquals(View.GONE, tip.getVisibility());
        assertEquals(1, api("driver/queryDriverWorkOnlineStatus", "phone=" + PHONE).optInt("isonline"));

        // The off-work button is on the mine tab, so that tab is opened first.
        tab(main, R.id.rb_mine);
        Button offWork = main.findViewById(R.id.btn_offwork);
        assertEquals(View.VISIBLE, offWork.getVisibility());
        offWork.performClick();
        waitFor("off work", () -> "已下班".equals(toast(main)));
        assertFalse(MainActivity.isStartWork);
        assertEquals(0, api("driver/queryDriverWorkOnlineStatus", "phone=" + PHONE).optInt("isonline"));
    }

    @Test
    public void newOrderIsPushedShownAndTaken() throws Exception {
        // Only drivers at work receive pushed orders, so work starts before the order is placed.
        main.findViewById(R.id.btn_startWork).performClick();
        waitFor("working", () -> MainActivity.isStartWork);
        JSONObject placed = customer("{\"operation\":\"placeTheOrder\",\"phone\":\"13900000001\",\"username\":\"赵先生\","
                + "\"address\":\"长沙火车站\",\"adddate\":\"2026-12-17 21:00\"}");
        // Driver 1 is the only driver at work, hence one driver reached.
        assertEquals("订单已推送给1位司机", placed.optString("message"));
        waitFor("new order screen", () -> shadowOf(app).peekNextStartedActivity() != null);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The order also posts notification 11, whose content intent carries the order JSON in the
        // data extra.
        Intent tapped = shadowOf(shadowOf(notifications).getNotification(11).contentIntent).getSavedIntent();
        assertTrue(tapped.getStringExtra("data").contains(placed.optString("ordernumber")));

        ReceivedNewOrderActivity order = next(ReceivedNewOrderActivity.class);
        assertEquals(List.of("新订单", "客户名称：赵先生", "长沙火车站", "预约时间：2026-12-17 21:00", "接单", "关闭"), texts(order));
        // getOrder is called directly, with null for its view argument.
        order.getOrder(null);
        assertTrue(order.isFinishing());
        // The success toast shows on the main screen, because the order screen has already closed.
        waitFor("taken", () -> "接单成功".equals(toast(main)));
        assertEquals(placed.optString("ordernumber"), BaseApplication.orderNumber);

        View orders = tab(main, R.id.rb_orders);
        ListView list = orders.findViewById(android.R.id.list);
        // The order row is read at position 1, so the wait needs more than one row.
        waitFor("order row", () -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
        assertEquals("已接单", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.btn_orderstatus)).getText());

        JSONObject second = customer("{\"operation\":\"placeTheOrder\",\"phone\":\"13900000002\",\"username\":\"钱女士\",\"address\":\"岳麓山\"}");
        // Once driver 1 holds an order, a further order is pushed to no driver.
        assertEquals("订单已推送给0位司机", second.optString("message"));
    }

    @Test
    public void startWorkScreenLocatesFirstThenSendsGoToWorkOnceConnected() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        StartWorkActivity screen = Robolectric.buildActivity(StartWorkActivity.class).setup().get();
        // The screen has not yet been told a connection state, so this first attempt is refused
        // with a toast and the screen stays open.
        screen.startWork(null);
        assertEquals("无法连接服务器！不能执行此操作！", toast(screen));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(28.3);
        fix.setLongitude(113.2);
        // The fix is uploaded before any work starts, and the server is polled until it holds it.
        shadowOf(locations).simulateLocation(fix);
        waitFor("location uploaded", () -> {
            try {
                return api("driver/driverDetail", "driverid=1&latitude=28.3&longitude=113.2").optInt("distance") == 0;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        connectService();   // a new push connection: its state reaches the screen on action BC
        waitFor("connected", () -> "连接服务器成功！".equals(toast(screen)));
        // With the connection reported, the same call starts work and closes the screen.
        screen.startWork(null);
        assertTrue(screen.isFinishing());
        waitFor("working", () -> MainActivity.isStartWork);
        assertEquals(1, api("driver/queryDriverWorkOnlineStatus", "phone=" + PHONE).optInt("isonline"));
    }

    @Test
    public void tappedNotificationOpensTheOrderWhichClosesAfterThirtySeconds() {
        // An intent carrying the order in data, as a tapped notification would, makes MainActivity
        // open ReceivedNewOrderActivity; the order has no adddate, so the time shows as none.
        Intent tapped = new Intent(app, MainActivity.class).putExtra("data",
                "{\"operation\":\"placeTheOrder\",\"ordernumber\":\"DJ1\",\"username\":\"孙先生\",\"address\":\"五一广场\"}");
        Robolectric.buildActivity(MainActivity.class, tapped).setup();
        ReceivedNewOrderActivity order = next(ReceivedNewOrderActivity.class);
        assertTrue(texts(order).contains("预约时间：无"));
        // Still open after 29 seconds and closed after 31, so the screen closes itself at about 30
        // seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertFalse(order.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(order.isFinishing());
    }
}
