package com.garbenor.chauffeurdrive.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.garbenor.chauffeurdrive.driver.phone.BaseApplication;
import com.garbenor.chauffeurdrive.driver.phone.LaunchActivity;
import com.garbenor.chauffeurdrive.driver.phone.LoginActivity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 1, and the README's start command: the launcher intent starts LaunchActivity; each screen
 * that opens is followed and printed with its visible texts.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest extends AppTest {

    @Test
    public void launchLoadsPriceRulesThenOpensLogin() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity screen = Robolectric.buildActivity(LaunchActivity.class, launcher).setup().get();
        print(screen);
        waitFor("price rules", () -> BaseApplication.priceArray.length() == 2);
        waitFor("the next screen", () -> shadowOf(app).peekNextStartedActivity() != null);
        assertTrue(screen.isFinishing());
        LoginActivity login = next(LoginActivity.class);
        List<String> shown = print(login);
        assertTrue(shown.containsAll(List.of("[手机号]", "[验证码]", "获取验证码", "登录")));
        assertEquals(38, BaseApplication.priceArray.optJSONObject(0).optInt("money"));
    }

    private static List<String> print(Activity screen) {
        List<String> shown = texts(screen);
        System.out.println("== " + screen.getClass().getSimpleName() + ": " + String.join(" | ", shown));
        return shown;
    }
}
