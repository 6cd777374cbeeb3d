/*
 * Tests the app's connectivity receiver, which opens NoticeDialogActivity when the network is
 * lost, and the cn.sinata helpers AJAX, JSON, Config and String_. AJAX requests run off the main
 * thread and answer through a CallBack; the tests store each answer in results and poll with
 * waitFor, which idles the main looper, until enough entries arrive. One test starts its own JDK
 * HttpServer to see the Cookie header and form body of each request; the others use the
 * replacement server's URLs from Constants.
 */
package com.garbenor.chauffeurdrive.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Looper;

import cn.sinata.AJAX;
import cn.sinata.CallBack;
import cn.sinata.Config;
import cn.sinata.JSON;
import cn.sinata.String_;

import com.garbenor.chauffeurdrive.driver.phone.NoticeDialogActivity;
import com.garbenor.chauffeurdrive.driver.util.Constants;
import com.garbenor.chauffeurdrivedriver.R;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The lost-network notice and the helper library cn.sinata. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest extends AppTest {
    /** Results that a CallBack got: [isError, data, on the main thread]. */
    private final List<Object[]> results = new CopyOnWriteArrayList<>();
    /**
     * Shared callback that also records whether it ran on the main looper, which
     * getRequestsReportOnceOnTheMainThread checks.
     */
    private final CallBack keep = new CallBack() {
        @Override
        public void run(boolean isError, Object data) {
            results.add(new Object[]{isError, data, Looper.myLooper() == Looper.getMainLooper()});
        }
    };

    /**
     * The receiver rereads getActiveNetworkInfo on this broadcast, so each test sets the shadow's
     * network before sending it.
     */
    private void networkChanged() {
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Test
    public void lostNetworkShowsTheNoticeOnceUntilOkOrReconnect() {
        // The application registers the receiver at startup; without it every broadcast below
        // would do nothing.
        assertTrue(shadowOf(app).hasReceiverForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)));
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the connection can be restored later in the test.
        android.net.NetworkInfo connected = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        networkChanged();
        shadowOf(Looper.getMainLooper()).idle();
        Intent notice = shadowOf(app).getNextStartedActivity();
        // The notice is started from a non-Activity context, which Android allows only with
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((notice.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        NoticeDialogActivity dialog = Robolectric.buildActivity(NoticeDialogActivity.class, notice).setup().get();
        assertEquals(List.of("您的网络连接出错，请检查网络连接！", "确定"), texts(dialog));
        dialog.findViewById(R.id.tv_ok).performClick();
        assertTrue(dialog.isFinishing());

        // A second loss with no reconnect in between starts nothing, even though the notice was
        // closed.
        networkChanged();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
        // A reconnect broadcast resets the receiver, so the next loss shows the notice again.
        shadowOf(connectivity).setActiveNetworkInfo(connected);
        networkChanged();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        networkChanged();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(NoticeDialogActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void readmeExampleGetsTheJsonOfTheServer() {
        new AJAX(app).getJSON(Constants.serverUrl + "setpayrule/show", new HashMap<String, Object>(), false, new CallBack() {
            @Override
            public void run(boolean isError, Object data) {
                results.add(new Object[]{isError, data});
            }
        });
        waitFor("answer", () -> !results.isEmpty());
        assertEquals(false, results.get(0)[0]);
        // The rules sit under result_data.viewlist of the whole answer that getJSON passes to the
        // callback.
        JSONArray rules = ((JSONObject) results.get(0)[1]).optJSONObject("result_data").optJSONArray("viewlist");
        assertEquals(20, rules.optJSONObject(0).optInt("maxnumber"));
    }

    @Test
    public void cookieIsKeptOnlyFromASuccessfulLoginAndSentWithEachPostWhoseArraysAndMapsGoAsJson() throws Exception {
        List<String> cookies = new ArrayList<>();
        List<String> forms = new ArrayList<>();
        // Port 0 lets the system pick a free port, read back from getAddress below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            cookies.add(exchange.getRequestHeaders().getFirst("Cookie"));
            forms.add(URLDecoder.decode(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), StandardCharsets.UTF_8));
            String path = exchange.getRequestURI().getPath();
            // Answers Code 1 only for paths containing bad, and always sets a cookie naming the
            // path, so the Cookie header sent later tells which response was kept.
            byte[] body = ("{\"Code\":" + (path.contains("bad") ? 1 : 0) + ",\"Message\":\"密码错误\"}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Set-Cookie", "session=" + path);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            // COOKIE is static and outlives an AJAX instance, so it is cleared before the run and
            // again in finally.
            AJAX.COOKIE = null;
            AJAX ajax = new AJAX(app);
            // Order matters: a failed login, a non-login path, a successful login, then /next,
            // which is the only request that should carry a cookie.
            for (String path : new String[]{"/bad/AuthenticationService.asmx/Login", "/other", "/AuthenticationService.asmx/Login", "/next"}) {
                // Counting results before the call makes waitFor wait for this request's own
                // answer.
                int before = results.size();
                HashMap<String, Object> form = new HashMap<String, Object>();
                if (path.equals("/next")) {
                    // An int array and a map, which must reach the form as JSON text.
                    form.put("ids", new int[]{1, 2});
                    form.put("car", new HashMap<String, Object>(Map.of("plate", "湘A")));
                }
                ajax.getString(base + path, form, false, keep);
                waitFor(path, () -> results.size() > before);
                if (path.equals("/bad/AuthenticationService.asmx/Login")) {
                    // A Code of 1 makes AJAX toast the server's Message, yet the callback still
                    // gets isError false.
                    assertEquals("密码错误", ShadowToast.getTextOfLatestToast());
                    assertEquals(false, results.get(0)[0]);
                }
            }
            // String.valueOf turns a missing Cookie header into "null"; only the successful
            // login's cookie is sent, and only with the request after it.
            assertEquals(List.of("null", "null", "null", "session=/AuthenticationService.asmx/Login"), cookies.stream().map(String::valueOf).toList());
            // The form was URL-decoded on receipt, so the JSON text is compared as written.
            assertTrue(forms.get(3), forms.get(3).contains("ids=[1,2]") && forms.get(3).contains("car={\"plate\":\"湘A\"}"));
        } finally {
            server.stop(0);
            AJAX.COOKIE = null;
        }
    }

    @Test
    public void getRequestsReportOnceOnTheMainThread() throws Exception {
        AJAX ajax = new AJAX(app);
        ajax.getVoid(Constants.imgUrl + "upload/head.png", null, true, keep);   // succeeds
        waitFor("answer", () -> !results.isEmpty());
        ajax.getData("http://127.0.0.1:1/none", null, true, keep);   // these two fail
        ajax.getHTML("http://127.0.0.1:1/none", null, true, keep);
        waitFor("failures", () -> results.size() >= 3);
        // The pause and idle leave time for any second callback, so exactly three entries show
        // each request reported once.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(false, true, true), results.stream().map(r -> r[0]).toList());
        // Every callback, failed ones included, ran on the main looper.
        assertTrue(results.stream().allMatch(r -> (Boolean) r[2]));
    }

    @Test
    public void imageIsCachedByItsUrl() {
        AJAX ajax = new AJAX(app);
        String url = Constants.imgUrl + "upload/head.png";
        ajax.getImage(url, null, false, keep);
        waitFor("image", () -> !results.isEmpty());
        Bitmap first = (Bitmap) results.get(0)[1];
        assertNotNull(first);
        ajax.getImage(url, null, false, keep);
        // The second getImage answers synchronously from the cache, keyed by the URL.
        assertEquals(2, results.size());   // answered before the call returned, with no request
        // assertSame shows that the cached Bitmap object itself is returned, not a new decode.
        assertSame(first, results.get(1)[1]);
    }

    @Test
    public void toDateFindConfigAndOneDecimalAmounts() throws Exception {
        // The +0800 suffix does not shift the instant: getTime equals the milliseconds written
        // inside the parentheses.
        assertEquals(1389857434327L, JSON.toDate("/Date(1389857434327+0800)/").getTime());
        assertEquals(86400000L, JSON.toDate("/Date(86400000)/").getTime());

        JSON json = new JSON(app);
        // The first driver has no id and two share id 2.
        JSONArray drivers = json.parses("[{\"name\":\"赵\"},{\"id\":1,\"name\":\"张\"},{\"id\":2,\"name\":\"李\"},{\"id\":2,\"name\":\"王\"}]");
        // find returns the first match, so id 2 gives 李, not 王.
        assertEquals("李", json.find(drivers, 2, "id").optString("name"));
        // The string "2" does not match the number 2.
        assertNull(json.find(drivers, "2", "id"));
        assertNull(json.find(drivers, 3, "id"));

        Config config = new Config(Robolectric.buildActivity(Activity.class).get());
        // Keys never stored give null rather than an empty object or array.
        assertNull(config.getObject("never set"));
        assertNull(config.getArray("never set"));

        assertEquals(2.1, String_.getValueWith2Suffix(2.1), 0);   // a tenth already, though 2.1 is stored a little above it
        // Any part past a tenth rounds up: 2.31 becomes 2.4, not 2.3.
        assertEquals(2.4, String_.getValueWith2Suffix(2.31), 0);
    }
}
