/*
 * Drives LaunchActivity against the replacement server that AppTest resets before each test, once
 * logged out and once logged in. The logged-out test waits for the price rules, for the next
 * screen to be queued and for the launch screen to finish, then builds LoginActivity from that
 * intent and checks its fields. The logged-in test seeds the login preferences, enables GPS and
 * feeds one fix, then checks that MainActivity is started and that the server holds the fix. print
 * writes each screen's visible texts to standard output.
 */
package com.garbenor.chauffeurdrive.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.garbenor.chauffeurdrive.driver.phone.BaseApplication;
import com.garbenor.chauffeurdrive.driver.phone.LaunchActivity;
import com.garbenor.chauffeurdrive.driver.phone.LoginActivity;
import com.garbenor.chauffeurdrive.driver.phone.MainActivity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: the launcher intent starts LaunchActivity; each screen
 * that opens is followed and printed with its visible texts.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest extends AppTest {

    @Test
    public void launchLoadsPriceRulesThenOpensLogin() {
        // The package's launch intent is passed in, so LaunchActivity gets the intent a launcher
        // start would give it.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity screen = Robolectric.buildActivity(LaunchActivity.class, launcher).setup().get();
        print(screen);
        // Waits for exactly two rules, the count the reset seed supplies, so a partial load does
        // not pass.
        waitFor("price rules", () -> BaseApplication.priceArray.length() == 2);
        // peekNextStartedActivity leaves the intent queued, so next() below can still take it.
        waitFor("the next screen", () -> shadowOf(app).peekNextStartedActivity() != null);
        waitFor("the launch screen to close", screen::isFinishing);   // finish() follows startActivity on the timer thread
        LoginActivity login = next(LoginActivity.class);
        List<String> shown = print(login);
        assertTrue(shown.containsAll(List.of("[手机号]", "[验证码]", "获取验证码", "登录")));
        // The first rule's money of 38 comes from the server seed.
        assertEquals(38, BaseApplication.priceArray.optJSONObject(0).optInt("money"));
    }

    @Test
    public void loggedInLaunchUploadsTheFixAndOpensMain() throws Exception {
        // With islogin set, LaunchActivity takes the logged-in path and opens MainActivity instead
        // of login.
        loggedIn();
        // The shadow location manager delivers the fix only with the permission granted and the
        // GPS provider enabled.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Robolectric.buildActivity(LaunchActivity.class).setup();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(28.5);
        fix.setLongitude(112.5);
        shadowOf(locations).simulateLocation(fix);
        // Runs the location listener that simulateLocation posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(28.5, BaseApplication.lat, 0);
        waitFor("the next screen", () -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // A distance of 0 from the same coordinates shows that the server stored the uploaded fix.
        assertEquals(0, api("driver/driverDetail", "driverid=1&latitude=28.5&longitude=112.5").optInt("distance"));
    }

    private static List<String> print(Activity screen) {
        List<String> shown = texts(screen);
        System.out.println("== " + screen.getClass().getSimpleName() + ": " + String.join(" | ", shown));
        return shown;
    }
}
