/*
 * Driver login using a phone number and an SMS code. getCode checks the number and asks the server
 * to send a code. Only on success does it start a 60-second countdown that keeps the code button
 * disabled. login checks both fields and posts them. On code 0 it saves "islogin", "userid" and
 * "phone" to shared preferences, which LaunchActivity reads on the next start. It then uploads the
 * last known location if one exists and opens MainActivity.
 */
package com.garbenor.chauffeurdrive.driver.phone;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import cn.sinata.CallBack;

import com.lidroid.xutils.http.RequestParams;
import com.garbenor.chauffeurdrive.driver.net.HttpUtil;
import com.garbenor.chauffeurdrive.driver.util.Constants;
import com.garbenor.chauffeurdrivedriver.R;

import org.json.JSONObject;

public class LoginActivity extends BaseActivity {
	private CheckBox checkBox;
	private Button btn_login;
	private Button btn_code;
	private EditText et_phone;
	private EditText et_code;
	private HttpUtil httpUtil = new HttpUtil();
	private String phone;
	private String code;
	/**
	 * Counts down 60 seconds in one-second ticks; with 59000 ms left the button reads "(59)获取验证码".
	 * The button stays disabled until onFinish restores the text and enables it.
	 */
	private CountDownTimer mTimer = new CountDownTimer(60 * 1000,
			1000) {
		@Override
		public void onTick(long arg0) {
			btn_code.setText("(" + arg0 / 1000 + ")获取验证码");
			btn_code.setEnabled(false);
		}

		@Override
		public void onFinish() {
			btn_code.setText("获取验证码");
			btn_code.setEnabled(true);
		}
	};
	/**
	 * Filled from the login response before uploadLoc sends it, so the upload always carries the
	 * id just returned by the server.
	 */
	private String driverId="";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_layout);
		initView();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling stops ticks from touching the button after the activity is destroyed.
		mTimer.cancel();
	}

	private void initView() {
		checkBox = (CheckBox) findViewById(R.id.cb_agree);
		btn_login = (Button) findViewById(R.id.btn_login);
		btn_code = (Button) findViewById(R.id.btn_code);
		et_phone = (EditText) findViewById(R.id.et_phone);
		et_code = (EditText) findViewById(R.id.et_code);
		// The agreement box starts checked so the login button starts enabled; unchecking it
		// disables login until it is checked again.
		checkBox.setChecked(true);
		et_phone.setText("");
		et_code.setText("");
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				btn_login.setEnabled(isChecked);
			}
		});
		btn_login.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				login();
			}
		});
	}

	/**
	 * Validates the inputs in order: empty phone, then length, then empty code. Only when all pass
	 * does it show the progress dialog and send the request.
	 */
	private void login() {
		phone = et_phone.getText().toString().trim();
		code = et_code.getText().toString().trim();
		if (TextUtils.isEmpty(phone)) {
			showToast("手机号不能为空！");
			return;
		}
		// Exactly 11 characters are required after trimming; a 10-character entry stops here
		// before any request is made.
		if (phone.length() != 11) {
			showToast("请输入正确的11位手机号！");
			return;
		}
		if (TextUtils.isEmpty(code)) {
			showToast("验证码不能为空！");
			return;
		}
		showDialog("登录中...");
		RequestParams params = new RequestParams();
		params.addBodyParameter("phone", phone);
		params.addBodyParameter("code", code);
		httpUtil.getString(Constants.serverUrl + "driver/login", params, new CallBack() {

			@Override
			public void run(boolean isError, Object data) {
				// The dialog is dismissed before branching so it closes on error, on rejection and
				// on success alike.
				dismissDialog();
				if (isError) {
					showToast(data.toString());
				} else {
					JSONObject json = (JSONObject) data;
					String msg = json.optString("message");
					// This local code is the server's status and hides the field that holds the
					// typed SMS code.
					int code = json.optInt("code");
					if (code == 0) {
						String phone = json.optString("phone");
						driverId = json.optString("driverid");
						// Each value is committed on its own; LaunchActivity routes on "islogin"
						// and reads "userid" for its uploads.
						getSharedPreferences().edit()
								.putBoolean("islogin", true).commit();
						getSharedPreferences().edit().putString("userid", driverId)
								.commit();
						getSharedPreferences().edit().putString("phone", phone)
								.commit();
						// Zero in either coordinate is taken as no fix yet; the values come from
						// LaunchActivity's location listener.
						if (BaseApplication.lat != 0
								&& BaseApplication.lng != 0) {
							uploadLoc(BaseApplication.lat, BaseApplication.lng,BaseApplication.address);
						}
						Intent intent = new Intent(LoginActivity.this,
								MainActivity.class);
						startActivity(intent);
						// Closing login means back from MainActivity does not return to this form.
						finish();
					} else {
						showToast(msg);
					}
				}
			}
		});
	}

	/**
	 * Same phone checks as login, but the code field is not needed. The View parameter lets it act
	 * as a click handler.
	 */
	public void getCode(View v) {
		phone = et_phone.getText().toString().trim();
		if (TextUtils.isEmpty(phone)) {
			showToast("手机号不能为空！");
			return;
		}
		if (phone.length() != 11) {
			showToast("请输入正确的11位手机号！");
			return;
		}
		showDialog("发送中...");
		RequestParams params = new RequestParams();
		params.addBodyParameter("phone", phone);
		httpUtil.getString(Constants.serverUrl + "smscheckcode/sendCheckCodeSms", params, new CallBack() {

			@Override
			public void run(boolean isError, Object data) {
				dismissDialog();
				if (isError) {
					showToast(data.toString());
				} else {
					JSONObject json = (JSONObject) data;
					String msg = json.optString("message");
					int code = json.optInt("code");
					// The server message is shown whether or not the send succeeded.
					showToast(msg);
					if (code == 0) {
						// The countdown starts only on code 0, so after a failed send the button
						// stays usable at once.
						mTimer.start();
					}
				}
			}
		});

	}

	/**
	 * 上传地址信息
	 */
	private void uploadLoc(double lat, double lng,String address) {
		RequestParams params = new RequestParams();
		params.addBodyParameter("latitude", String.valueOf(lat));
		params.addBodyParameter("longitude", String.valueOf(lng));
		params.addBodyParameter("driverid", driverId);
		params.addBodyParameter("address", address);
		// The response is ignored, so a failed location upload does not affect the login flow.
		httpUtil.getString(Constants.serverUrl + "drivermap/update", params, new CallBack() {

			@Override
			public void run(boolean isError, Object data) {
			}
		});
	}
}
