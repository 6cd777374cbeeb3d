/*
 * Shows a full-screen prompt for an incoming order that the driver can accept within 30 seconds.
 * onCreate reads the order fields from the launching intent and the driver's id and phone from
 * shared preferences, fills the labels and starts the countdown. The timer drains the progress bar
 * and closes the screen when it runs out. Accepting builds a JSON line with the order and driver
 * details, records the order number on BaseApplication and sends the line through
 * MainActivity.sendMsg before closing.
 */
package com.garbenor.chauffeurdrive.driver.phone;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.sinata.String_;

import com.garbenor.chauffeurdrivedriver.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 显示新订单的对话框
 */
public class ReceivedNewOrderActivity extends BaseActivity {

	private String orderNumber;
	private String time;
	private String userName;
	private String address;
	private String userPhone;
	private String driverId;
	private String driverPhone;

	private TextView tv_name;
	private TextView tv_address;
	private TextView tv_time;
	private ProgressBar bar;
	/**
	 * Counts down 30 seconds in 100 ms ticks; the progress value is the remaining time in tenths
	 * of a second, e.g. 15000 ms left gives 150.
	 */
	private CountDownTimer timer = new CountDownTimer(30000L, 100) {

		@Override
		public void onTick(long millisUntilFinished) {
			bar.setProgress((int) (millisUntilFinished / 100));
		}

		@Override
		public void onFinish() {
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.received_neworder_layout);
		// -1 is MATCH_PARENT for both width and height, so the window fills the screen.
		getWindow().setLayout(-1, -1);

		tv_name = (TextView) findViewById(R.id.tv_name);
		tv_address = (TextView) findViewById(R.id.tv_address);
		tv_time = (TextView) findViewById(R.id.tv_time);
		bar = (ProgressBar) findViewById(R.id.pb);

		driverId = getSharedPreferences().getString("userid", "");
		driverPhone = getSharedPreferences().getString("phone", "");
		orderNumber = getIntent().getStringExtra("ordernumber");
		// Missing extras fall back to placeholder text so the labels never show "null"; the order
		// number has no fallback because it is checked below.
		time = getIntent().getStringExtra("adddate") == null ? "无" : getIntent()
				.getStringExtra("adddate");
		userName = getIntent().getStringExtra("username") == null ? "先生"
				: getIntent().getStringExtra("username");
		address = getIntent().getStringExtra("address") == null ? "无" : getIntent()
				.getStringExtra("address");
		userPhone = getIntent().getStringExtra("phone") == null ? "无" : getIntent()
				.getStringExtra("phone");
		// Without an order number there is nothing to accept, so the screen closes before the
		// timer is ever started.
		if (TextUtils.isEmpty(orderNumber)) {
			finish();
		} else {
			// The range 0 to 5 passed with the hint colour covers the five-character label prefix
			// in front of the value.
			tv_name
					.setText(String_.getSpannableString(this, "客户名称："
							+ userName, 0, 5, R.color.text_color_hint));

			tv_address.setText(address);

			tv_time
					.setText(String_.getSpannableString(this, "预约时间："
							+ time, 0, 5, R.color.text_color_hint));
			timer.start();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling keeps the timer from calling finish() or updating the bar after the activity
		// is destroyed.
		if (timer != null)
			timer.cancel();
	}

	public void doClose(View v) {
		finish();
	}

	@SuppressLint("HandlerLeak")
	public void getOrder(View v) {
		if (TextUtils.isEmpty(orderNumber))
			showToast("订单号为空！无法接受订单！");
		else {
			Map<String, String> _map = new HashMap<String, String>();
			_map.put("phone", userPhone);
			_map.put("operation", "getTheOrder");
			_map.put("driverid", driverId);
			 _map.put("ordernumber",orderNumber);
			_map.put("driverphone", driverPhone);
			JSONObject _object = new JSONObject(_map);
			// The trailing newline ends the message as one line.
			String msg = _object.toString() + "\n";
			// The order number is stored application-wide before the message is sent.
			BaseApplication.orderNumber = orderNumber;
			MainActivity.sendMsg(msg);
			finish();
		}
	}

      
}
