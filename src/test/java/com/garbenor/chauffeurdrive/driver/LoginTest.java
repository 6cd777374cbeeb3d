/*
 * Drives LoginActivity against the replacement server: the checks and countdown of the code
 * button, then a login with a wrong and a right code. The server puts each code it sends into the
 * system property sms.<phone>; openLogin clears it before each test, so a wait on it sees only
 * this test's code, and the login test types the code read from it. A successful login is checked
 * through the daijia preferences, the start of MainActivity and the location that the server
 * stores.
 */
package com.garbenor.chauffeurdrive.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.widget.Button;
import android.widget.EditText;

import com.garbenor.chauffeurdrive.driver.phone.BaseApplication;
import com.garbenor.chauffeurdrive.driver.phone.LoginActivity;
import com.garbenor.chauffeurdrive.driver.phone.MainActivity;
import com.garbenor.chauffeurdrivedriver.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The verification code and the login. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppTest {
    private LoginActivity login;
    private EditText phone;
    private Button code;

    @Before
    public void openLogin() {
        System.clearProperty("sms." + PHONE);
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        phone = login.findViewById(R.id.et_phone);
        code = login.findViewById(R.id.btn_code);
    }

    @Test
    public void codeIsAskedOnlyForAValidRegisteredPhoneAndCountsDown() {
        // Empty and malformed phones are refused locally, so their toasts are set before
        // performClick returns and need no waitFor.
        code.performClick();
        assertEquals("手机号不能为空！", toast(login));
        phone.setText("1380000000");
        code.performClick();
        assertEquals("请输入正确的11位手机号！", toast(login));
        // A well-formed but unregistered phone is refused by the server, so the toast arrives
        // later and the button stays usable.
        phone.setText("13999999999");
        code.performClick();
        waitFor("refusal", () -> "该手机号不是注册司机".equals(toast(login)));
        assertTrue(code.isEnabled());

        phone.setText(PHONE);
        code.performClick();
        waitFor("code sent", () -> "验证码已发送".equals(toast(login)));
        // Once the code is sent, the button is disabled and counts down, with the remaining count
        // before the closing parenthesis.
        assertFalse(code.isEnabled());
        assertTrue(code.getText().toString().endsWith(")获取验证码"));
        waitFor("SMS on the server console", () -> System.getProperty("sms." + PHONE) != null);
    }

    @Test
    public void loginKeepsTheSessionUploadsTheFixAndOpensMain() throws Exception {
        // Set before login so the location upload that follows it sends these coordinates.
        BaseApplication.lat = 28.1;
        BaseApplication.lng = 113.1;
        EditText codeField = login.findViewById(R.id.et_code);
        Button loginButton = login.findViewById(R.id.btn_login);
        phone.setText(PHONE);
        loginButton.performClick();
        // An empty code is refused locally, with no request.
        assertEquals("验证码不能为空！", toast(login));
        codeField.setText("000000");
        loginButton.performClick();
        // A wrong code leaves islogin unset, checked just below.
        waitFor("wrong code refused", () -> "验证码错误".equals(toast(login)));
        SharedPreferences prefs = app.getSharedPreferences("daijia", 0);
        assertFalse(prefs.getBoolean("islogin", false));

        code.performClick();
        waitFor("SMS on the server console", () -> System.getProperty("sms." + PHONE) != null);
        codeField.setText(System.getProperty("sms." + PHONE));
        loginButton.performClick();
        waitFor("main screen", () -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(prefs.getBoolean("islogin", false));
        assertEquals("1", prefs.getString("userid", null));
        assertEquals(PHONE, prefs.getString("phone", null));
        // Login closes itself after starting MainActivity.
        assertTrue(login.isFinishing());
        // The upload happens after login on a worker thread, so the server is polled until it
        // reports distance 0 from these coordinates.
        waitFor("location uploaded", () -> {
            try {
                return api("driver/driverDetail", "driverid=1&latitude=28.1&longitude=113.1").optInt("distance") == 0;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }
}
