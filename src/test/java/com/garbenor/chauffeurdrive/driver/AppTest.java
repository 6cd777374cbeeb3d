package com.garbenor.chauffeurdrive.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garbenor.chauffeurdrive.driver.phone.BaseApplication;
import com.garbenor.chauffeurdrive.driver.phone.MainActivity;
import com.garbenor.chauffeurdrive.driver.service.ConnectService;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Base of the tests: loads the seed of the replacement server (started by Servers) again before
 * each test, and drives screens.
 */
public abstract class AppTest {
    public static final String PHONE = "13800000001";
    static String http;
    static int pushPort;

    protected Application app;
    /** What ConnectService broadcast to the app (main()). */
    protected final List<String> pushed = new java.util.concurrent.CopyOnWriteArrayList<>();

    @Before
    public void resetState() throws Exception {
        String[] server = System.getProperty("chauffeur.server").split(":");
        http = "http://" + server[0] + ":" + server[1];
        pushPort = Integer.parseInt(server[2]);
        post("/__reset", "");
        app = RuntimeEnvironment.getApplication();
        BaseApplication.isBusy = false;
        BaseApplication.orderNumber = "";
        BaseApplication.lat = BaseApplication.lng = 0;
        BaseApplication.priceArray = new JSONArray();
        BaseApplication.unReadNum = 0;
        BaseApplication.orderDealInfoId = -1;
        BaseApplication.distance = BaseApplication.agentmoney = BaseApplication.waitmoney = 0;
        BaseApplication.waitTime = 0;
        BaseApplication.isShowNetNotice = false;
        MainActivity.isStartWork = false;
    }

    /** A POST form to the replacement backend, as the screens send it; answers result_data. */
    protected static JSONObject post(String path, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(http + path).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        String body = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return new JSONObject(body).optJSONObject("result_data");
    }

    protected static JSONObject api(String endpoint, String form) throws Exception {
        return post("/rwxAgentdriving/app/" + endpoint, form);
    }

    /** The state that login leaves: the daijia preferences of driver 1. */
    protected void loggedIn() {
        app.getSharedPreferences("daijia", 0).edit().putBoolean("islogin", true)
                .putString("userid", "1").putString("phone", PHONE).commit();
    }

    /** Runs the main looper until the condition holds (HTTP answers arrive from worker threads). */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out waiting for " + what);
    }

    /** The next screen that the app started, created as Android would. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T next(Class<T> expected) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull("no screen started", intent);
        if (!expected.getName().equals(intent.getComponent().getClassName())) {
            fail("started " + intent.getComponent().getClassName() + ", not " + expected.getName());
        }
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /** ConnectService created and bound as Android does it for MainActivity. */
    protected ConnectService connectService() {
        ConnectService service = Robolectric.buildService(ConnectService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ConnectService.class),
                service.onBind(null));
        return service;
    }

    /** The text of the toast that a screen or fragment last showed. */
    protected static String toast(Object owner) {
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField("superToast");
                f.setAccessible(true);
                Object t = f.get(owner);
                return t == null ? null : ((com.github.johnpersano.supertoasts.SuperToast) t).getText().toString();
            } catch (NoSuchFieldException ignored) {
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no toast in " + owner);
    }

    /** The visible texts of a view tree, fields as [hint]. */
    protected static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof EditText) {
            out.add("[" + (((EditText) v).length() > 0 ? ((EditText) v).getText() : ((EditText) v).getHint()) + "]");
        } else if (v instanceof TextView && ((TextView) v).length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }

    protected static List<String> texts(Activity a) {
        return texts(a.getWindow().getDecorView());
    }

    /** An order placed by a customer and taken by driver 1 (status 4); its number. */
    protected static String takenOrder() throws Exception {
        String number = customer("{\"operation\":\"placeTheOrder\",\"phone\":\"13900000001\",\"username\":\"赵先生\","
                + "\"address\":\"长沙火车站\"}").optString("ordernumber");
        customer("{\"operation\":\"getTheOrder\",\"driverid\":\"1\",\"ordernumber\":\"" + number + "\"}");
        return number;
    }

    /** MainActivity with its ConnectService, as after login; once the push server has the heartbeat. */
    protected MainActivity main() {
        loggedIn();
        app.registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(android.content.Context context, Intent intent) {
                pushed.add(intent.getStringExtra("result"));
            }
        }, new android.content.IntentFilter(com.garbenor.chauffeurdrive.driver.util.Constants.SOCKET_BROADCAST));
        connectService();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("heartbeat answered", () -> pushed.stream().anyMatch(s -> s.contains("\"imfine\"")));
        return main;
    }

    /** Clicks a tab of the main screen; the tab's page. */
    protected static View tab(Activity main, int id) {
        main.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return main.findViewById(com.garbenor.chauffeurdrivedriver.R.id.main_container);
    }

    /**
     * A pull-down on the screen's pull_refresh_list, as when the user's drag ends (the library calls
     * its listener only from touch events); the inner list, which must have been told of the change.
     */
    @SuppressWarnings("unchecked")
    protected static ListView pullDown(View root) throws Exception {
        PullToRefreshListView pull = root.findViewById(com.garbenor.chauffeurdrivedriver.R.id.pull_refresh_list);
        Field listener = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener2");
        listener.setAccessible(true);
        ((PullToRefreshBase.OnRefreshListener2<ListView>) listener.get(pull)).onPullDownToRefresh(pull);
        ListView list = pull.getRefreshableView();
        assertEquals("rows the list knows of", list.getAdapter().getCount(), list.getCount());
        return list;
    }

    /** Confirms the latest dialog_layout dialog (its right button). */
    protected static void confirmDialog() {
        org.robolectric.shadows.ShadowDialog.getLatestDialog()
                .findViewById(com.garbenor.chauffeurdrivedriver.R.id.tv_right).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A customer of the push server: sends one line and gives the reply line. */
    protected static JSONObject customer(String line) throws Exception {
        try (Socket s = new Socket("127.0.0.1", pushPort)) {
            OutputStream o = s.getOutputStream();
            o.write((line + "\n").getBytes(StandardCharsets.UTF_8));
            return new JSONObject(new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)).readLine());
        }
    }
}
