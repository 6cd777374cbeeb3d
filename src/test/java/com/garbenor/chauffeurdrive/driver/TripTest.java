/*
 * Checks the trip on the status tab under Robolectric, covering the waiting clock and fee, driving
 * with the location service, finishing into the bill, and distance and fare from GPS fixes. It
 * also covers the bill's total and pay type and the customer's payment notice. order builds a
 * taken, confirmed order on the server and moves it through the named steps. statusTab sets the
 * main and page fields that button, press and finishIntoBilling read, so it must run before them.
 * Results are read from both the views and the server, and every asynchronous change is polled
 * with waitFor.
 */
package com.garbenor.chauffeurdrive.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.FileProvider;
import android.text.format.Time;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import com.garbenor.chauffeurdrive.driver.fragment.DriverStatusFragment;
import com.garbenor.chauffeurdrive.driver.phone.BaseApplication;
import com.garbenor.chauffeurdrive.driver.phone.MainActivity;
import com.garbenor.chauffeurdrive.driver.phone.OrderBillingActivity;
import com.garbenor.chauffeurdrive.driver.phone.OrderBillingConfirmActivity;
import com.garbenor.chauffeurdrive.driver.service.LocationService;
import com.garbenor.chauffeurdrivedriver.R;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

/** The trip on the status tab, distance and fare, billing, the payment confirmation. */
@RunWith(RobolectricTestRunner.class)
public class TripTest extends AppTest {
    /**
     * Set by statusTab or directly by a test, and used to hand results back to the main screen.
     */
    private MainActivity main;
    /**
     * Set only by statusTab; button and press find their views in it.
     */
    private View page;

    /**
     * Takes an order, confirms it with status 5 and posts each named step with distance 5, agent
     * money 38, money 43 and pay type 1. A later notice therefore shows 43.0 and the bill shows
     * 现金支付.
     */
    private String order(String... steps) throws Exception {
        String number = takenOrder();
        api("orderinfo/confirmOrClearOrder", "status=5&ordernumber=" + number);
        for (String step : steps) api("orderinfo/" + step, "distance=5&agentmoney=38&money=43&paytype=1&ordernumber=" + number);
        return number;
    }

    /**
     * Waits until the in-service button is checked, which shows that the tab has loaded the order.
     * It then returns the first DriverStatusFragment of the main screen, or fails with an
     * AssertionError if there is none.
     */
    private DriverStatusFragment statusTab() {
        main = main();
        page = tab(main, R.id.rb_status);
        waitFor("服务中", () -> ((RadioButton) page.findViewById(R.id.rbtn_services)).isChecked());
        for (Object f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof DriverStatusFragment) return (DriverStatusFragment) f;
        }
        throw new AssertionError("no status tab");
    }

    private Button button(int id) {
        return page.findViewById(id);
    }

    /**
     * Clicks a trip button, accepts its dialog and waits until that same button reads until, for
     * example 等待中... after the waiting button.
     */
    private void press(int id, String until) {
        button(id).performClick();
        confirmDialog();
        waitFor(until, () -> until.equals(button(id).getText().toString()));
    }

    @Test
    public void tripWaitsWithItsFeeDrivesAndFinishesIntoBilling() throws Exception {
        String number = order();
        DriverStatusFragment status = statusTab();
        // At the start all three buttons are enabled; the finish button refuses by a toast rather
        // than by being disabled.
        for (int id : new int[]{R.id.btn_start_waitting, R.id.btn_start_driving, R.id.btn_finish_billing}) {
            assertTrue(button(id).isEnabled());
        }
        button(R.id.btn_finish_billing).performClick();
        assertEquals("您还没有开始代驾，不能完成结算！", toast(status));

        press(R.id.btn_start_waitting, "等待中...");
        // Idling the main looper for 31 minutes moves the waiting clock to one second beyond the
        // idled time, and the fee to 20.0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(31));
        assertEquals("00:31:01", ((TextView) page.findViewById(R.id.tv_time)).getText().toString());
        assertEquals("20.0", ((TextView) page.findViewById(R.id.tv_costs)).getText().toString());
        button(R.id.btn_finish_billing).performClick();   // the clock stops for the dialog, and back closes it
        ShadowDialog.getLatestDialog().onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        // 00:32:01 is exactly one minute after 00:31:01, so the minute idled after the dialog is
        // closed is counted.
        assertEquals("00:32:01", ((TextView) page.findViewById(R.id.tv_time)).getText().toString());

        press(R.id.btn_start_driving, "代驾中...");
        // Starting to drive records a deal id (no longer -1) and moves the server status from 5 to
        // 6.
        assertNotEquals(-1, BaseApplication.orderDealInfoId);
        assertEquals(6, api("orderinfo/lookOrderDetail", "ordernumber=" + number).optInt("status"));
        Intent service;
        // Other services may be started first, and the loop skips them. If LocationService is
        // never started, getNextStartedService gives null and the loop fails with a
        // NullPointerException.
        do {
            service = shadowOf(app).getNextStartedService();
        } while (!service.getComponent().getClassName().equals(LocationService.class.getName()));

        OrderBillingActivity bill = finishIntoBilling();
        // Finishing moves the status to 7, and the bill carries the 20.0 waiting fee over from the
        // status tab.
        assertEquals(7, api("orderinfo/lookOrderDetail", "ordernumber=" + number).optInt("status"));
        assertEquals("20.0", ((TextView) bill.findViewById(R.id.tv_wait_costs)).getText().toString());
        bill.onSureBilling(null);
        waitFor("submitted", bill::isFinishing);
        // The bill's result is handed to MainActivity here, after which the tab shows the empty
        // state.
        shadowOf(main).receiveResult(bill.getIntent(), shadowOf(bill).getResultCode(), null);
        assertTrue(((RadioButton) page.findViewById(R.id.rbtn_empty)).isChecked());

        order();   // the next trip, driven without waiting, is billed no waiting fee
        // Going to the order tab and back makes the status tab load the new order, which the wait
        // below checks.
        tab(main, R.id.rb_orders);
        tab(main, R.id.rb_status);
        waitFor("服务中", () -> ((RadioButton) page.findViewById(R.id.rbtn_services)).isChecked());
        // Kept to prove that the early finish click opens no dialog: the latest dialog must still
        // be this object.
        android.app.Dialog shown = ShadowDialog.getLatestDialog();
        button(R.id.btn_finish_billing).performClick();   // not before this trip has started
        assertSame(shown, ShadowDialog.getLatestDialog());
        press(R.id.btn_start_driving, "代驾中...");
        bill = finishIntoBilling();
        assertEquals("0.0", ((TextView) bill.findViewById(R.id.tv_wait_costs)).getText().toString());
    }

    /**
     * Clicks finish, accepts the dialog, waits until an activity has been started and hands the
     * billing screen to next.
     */
    private OrderBillingActivity finishIntoBilling() {
        button(R.id.btn_finish_billing).performClick();
        confirmDialog();
        waitFor("billing", () -> shadowOf(app).peekNextStartedActivity() != null);
        return next(OrderBillingActivity.class);
    }

    /**
     * Two GPS fixes north of the start point set in BaseApplication give the trip distance. The
     * fare then follows the server's price rules for the current hour.
     */
    @Test
    public void fixesWhileDrivingGiveTheDistanceAndTheFareOfThePriceRules() throws Exception {
        order();
        statusTab();
        // The fare needs priceArray and the distance needs a start point, so both are set before
        // driving starts.
        BaseApplication.priceArray = api("setpayrule/show", "").optJSONArray("viewlist");
        BaseApplication.lat = 28.0;
        BaseApplication.lng = 113.0;
        press(R.id.btn_start_driving, "代驾中...");
        // The permission and an enabled GPS provider let LocationService's client register for GPS
        // updates when the service is created.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Robolectric.buildService(LocationService.class).create();
        for (double lat : new double[]{28.1, 28.3}) {   // 0.3 degrees along a meridian: 33.36 km
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));   // the client's scan span
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(lat);
            fix.setLongitude(113.0);
            fix.setTime(System.currentTimeMillis());
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(locations).simulateLocation(fix);
            // The client registers its listener on the main looper, so idling delivers each fix.
            shadowOf(Looper.getMainLooper()).idle();
        }
        TextView distance = page.findViewById(R.id.tv_driving_status_distance);
        // 33.36 km shown with one decimal reads 33.4.
        waitFor("distance", () -> "33.4".equals(distance.getText().toString()));
        Time now = new Time();
        now.setToNow();
        // Day prices apply from 7:00 up to 22:00 and night prices otherwise, so the expected fare
        // is chosen from the clock when the assertion runs.
        String fare = now.hour >= 7 && now.hour < 22 ? "53.0" : "88.0";   // 38 (58) + 3 started 5 km of 5 (10)
        assertEquals(fare, ((TextView) page.findViewById(R.id.tv_driving_status_costs)).getText().toString());
    }

    /**
     * Logs in and sets the agent fee to 50 and the waiting fee to 20, so the bill starts at 70.0.
     * It then opens the bill directly for the order.
     */
    private OrderBillingActivity billing(String number) {
        loggedIn();
        BaseApplication.agentmoney = 50;
        BaseApplication.waitmoney = 20;
        Intent open = new Intent(app, OrderBillingActivity.class).putExtra("orderNumber", number);
        return Robolectric.buildActivity(OrderBillingActivity.class, open).setup().get();
    }

    /**
     * Other costs are added to the 50 + 20 = 70.0 base: a lone "." leaves 70.0 and 10 gives 80.0.
     * Paying by balance is sent as pay type 0, although the order was posted with 1.
     */
    @Test
    public void billAddsOtherCostsAndIsSubmittedWithThePayType() throws Exception {
        String number = order("agentDrivering", "agentDriverEndStatus");
        OrderBillingActivity bill = billing(number);
        TextView total = bill.findViewById(R.id.tv_all_costs);
        assertEquals("70.0", total.getText().toString());
        ((TextView) bill.findViewById(R.id.tv_other_costs)).setText(".");   // a number being typed
        assertEquals("70.0", total.getText().toString());
        ((TextView) bill.findViewById(R.id.tv_other_costs)).setText("10");
        assertEquals("80.0", total.getText().toString());
        bill.findViewById(R.id.rbtn_balance).performClick();
        FileProvider scanner = new FileProvider() {   // the media scanner, which Android asks when it gives the camera a file
            @Override
            public Bundle call(String method, String arg, Bundle extras) {
                return new Bundle();
            }
        };
        // Registered under the media authority so that calls on the camera path get an empty
        // Bundle.
        ProviderInfo media = new ProviderInfo();
        media.authority = "media";
        scanner.attachInfoForTesting(app, media);
        ShadowContentResolver.registerProviderInternal("media", scanner);
        bill.choosePhoto(bill.findViewById(R.id.iv_image));   // the camera, left without a picture
        // button1 of the photo popup starts the camera; cancelling its result must leave the total
        // unchanged and still allow submission.
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(android.R.id.button1).performClick();
        shadowOf(bill).receiveResult(shadowOf(bill).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        bill.onSureBilling(null);
        waitFor("answer", () -> toast(bill) != null);
        assertEquals("结算成功", toast(bill));
        assertTrue(bill.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(bill).getResultCode());
        JSONObject order = api("orderinfo/lookOrderDetail", "ordernumber=" + number);
        assertEquals(80.0, order.optDouble("money"), 0);
        assertEquals(0, order.optInt("paytype"));
        // The driver's balance on the server after a bill paid by balance.
        assertEquals(572.0, api("drivermoney/getLeftMoney", "driverid=1").optDouble("leftmoney"), 0);
    }

    /**
     * A picked picture takes ten percent off: 70.0 becomes 63.0, and with other costs of 10 the
     * total is (70 + 10) × 0.9 = 72.0, which the server stores as money.
     */
    @Test
    public void photoFromTheGalleryTakesTenPercentOffAndIsSent() throws Exception {
        String number = order("agentDrivering", "agentDriverEndStatus");
        OrderBillingActivity bill = billing(number);
        bill.choosePhoto(bill.findViewById(R.id.iv_image));
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(android.R.id.button2).performClick();
        Intent pick = shadowOf(bill).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File photo = new File(app.getCacheDir(), "plate.jpg");
        // Three bytes are enough for a file that the gallery result can point to.
        Files.write(photo.toPath(), new byte[]{1, 2, 3});
        shadowOf(bill).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        assertEquals("63.0", ((TextView) bill.findViewById(R.id.tv_all_costs)).getText().toString());
        ((TextView) bill.findViewById(R.id.tv_other_costs)).setText("10");
        assertEquals("72.0", ((TextView) bill.findViewById(R.id.tv_all_costs)).getText().toString());
        bill.onSureBilling(null);
        waitFor("submitted", bill::isFinishing);
        assertEquals(72.0, api("orderinfo/lookOrderDetail", "ordernumber=" + number).optDouble("money"), 0);
    }

    /**
     * The customer's payment notice is queued before the main screen exists. The screen is
     * created, started, switched to the status tab and destroyed before the answers return, and
     * both answers must still update BaseApplication without opening any screen.
     */
    @Test
    public void answersThatArriveAfterTheMainScreenClosedAreDropped() throws Exception {
        String number = order("agentDrivering", "agentDriverEndStatus", "agentDriverEnd");
        customer("{\"operation\":\"userConfirmOrderMsg\",\"ordernumber\":\"" + number + "\"}");
        loggedIn();
        connectService();
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).create().start();
        screen.get().findViewById(R.id.rb_status).performClick();   // Mine and the status tab ask the server
        screen.destroy();
        // isBusy and unReadNum == 2 together show that both answers were handled.
        waitFor("both answers", () -> BaseApplication.isBusy && BaseApplication.unReadNum == 2);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /**
     * With the main screen up, the payment notice opens the confirmation screen and a dialog
     * naming the amount paid; confirming sets server status 1.
     */
    @Test
    public void customerPaymentOpensTheConfirmationWithTheNotice() throws Exception {
        String number = order("agentDrivering", "agentDriverEndStatus", "agentDriverEnd");
        main = main();
        customer("{\"operation\":\"userConfirmOrderMsg\",\"ordernumber\":\"" + number + "\"}");
        waitFor("confirmation", () -> shadowOf(app).peekNextStartedActivity() != null);
        OrderBillingConfirmActivity confirm = next(OrderBillingConfirmActivity.class);
        // 43.0 comes from money=43 posted by order.
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.findViewById(R.id.tv_msg) != null
                && "客户已确认支付43.0元，请确认收款".equals(((TextView) d.findViewById(R.id.tv_msg)).getText().toString())));
        waitFor("bill", () -> texts(confirm).contains("现金支付"));
        assertTrue(texts(confirm).contains("43.0"));
        confirm.onSureBilling(null);
        waitFor("confirmed", confirm::isFinishing);
        assertEquals(1, api("orderinfo/lookOrderDetail", "ordernumber=" + number).optInt("status"));
    }
}
