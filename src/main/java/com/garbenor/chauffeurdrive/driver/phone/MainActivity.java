/*
 * The driver app's main screen: onCreate adds four tab fragments at once, and the radio group
 * swaps which one is visible. It starts and binds ConnectService, so the static sendMsg can write
 * JSON lines to the push server, and it registers for the SOCKET_BROADCAST intents that carry the
 * server's replies. handleMessage turns each reply into a toast, the work state in isStartWork and
 * a refresh of a tab. A new order, whether from the socket or from a tapped notification, opens
 * ReceivedNewOrderActivity. onDestroy undoes the registration and the binding.
 */
package com.garbenor.chauffeurdrive.driver.phone;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.boyaa.push.lib.service.Packet;
import com.garbenor.chauffeurdrive.driver.fragment.DriverStatusFragment;
import com.garbenor.chauffeurdrive.driver.fragment.MineFragment;
import com.garbenor.chauffeurdrive.driver.fragment.OrderListFragment;
import com.garbenor.chauffeurdrive.driver.fragment.ReceivingOrdersFragment;
import com.garbenor.chauffeurdrive.driver.service.ConnectService;
import com.garbenor.chauffeurdrive.driver.util.Constants;
import com.garbenor.chauffeurdrivedriver.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main screen: four tabs switched with show/hide, the push connection of ConnectService, and the
 * replies and new orders that it broadcasts.
 */
public class MainActivity extends BaseActivity {
	/**
	 * Static so other screens can read it; true after a start-work reply with code 0, false after
	 * a failed one or after a successful off-work reply.
	 */
	public static boolean isStartWork = false;
	/**
	 * Static so the static sendMsg can reach it; it is null until onServiceConnected and again
	 * after onServiceDisconnected.
	 */
	private static ConnectService connectService;

	private ReceivingOrdersFragment receivingOrdersFragment;
	private OrderListFragment orderListFragment;
	private DriverStatusFragment driverStatusFragment;
	private MineFragment mineFragment;
	private Fragment current;
	private TextView tv_badge;

	private ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			connectService = ((ConnectService.LocalBinder) service).getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			connectService = null;
		}
	};

	private BroadcastReceiver socketReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The reply text travels in the "result" extra.
			handleMessage(intent.getStringExtra("result"));
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_layout);
		tv_badge = (TextView) findViewById(R.id.tv_badge);

		receivingOrdersFragment = new ReceivingOrdersFragment();
		orderListFragment = new OrderListFragment();
		driverStatusFragment = new DriverStatusFragment();
		mineFragment = new MineFragment();
		// The Mine tab gets the position known when the screen is created; later fixes do not
		// reach these arguments.
		Bundle location = new Bundle();
		location.putDouble("lat", BaseApplication.lat);
		location.putDouble("lng", BaseApplication.lng);
		mineFragment.setArguments(location);
		// Each fragment is added once and all but the first hidden, so switching tabs only hides
		// and shows them, and each keeps its views and state.
		getSupportFragmentManager().beginTransaction()
				.add(R.id.main_container, receivingOrdersFragment)
				.add(R.id.main_container, orderListFragment).hide(orderListFragment)
				.add(R.id.main_container, driverStatusFragment).hide(driverStatusFragment)
				.add(R.id.main_container, mineFragment).hide(mineFragment)
				.commit();
		// Must name the visible fragment, since showTab hides current before showing the next.
		current = receivingOrdersFragment;

		((RadioGroup) findViewById(R.id.rg_tabs)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Any checked id other than these three shows mineFragment.
				if (checkedId == R.id.rb_receiving) showTab(receivingOrdersFragment);
				else if (checkedId == R.id.rb_orders) showTab(orderListFragment);
				else if (checkedId == R.id.rb_status) showTab(driverStatusFragment);
				else showTab(mineFragment);
			}
		});

		Intent service = new Intent(this, ConnectService.class);
		// Starting as well as binding keeps the service running after onDestroy unbinds it, until
		// something stops it.
		startService(service);
		bindService(service, connection, BIND_AUTO_CREATE);
		registerReceiver(socketReceiver, new IntentFilter(Constants.SOCKET_BROADCAST));
		// A launch from a notification may already carry an order.
		showNotifiedOrder(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		showNotifiedOrder(intent);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(socketReceiver);
		unbindService(connection);
	}

	private void showTab(Fragment fragment) {
		// Picking the visible tab again commits nothing.
		if (fragment == current) return;
		getSupportFragmentManager().beginTransaction().hide(current).show(fragment).commit();
		current = fragment;
	}

	/**
	 * Sends one line to the push server through ConnectService's client.
	 */
	public static void sendMsg(String msg) {
		// With no bound service the line is logged and dropped, not queued.
		if (connectService == null) {
			Log.w("MainActivity", "no push connection, not sent: " + msg);
			return;
		}
		Packet packet = new Packet();
		packet.pack(msg);
		connectService.getNioClient().send(packet);
	}

	public void showMyToast(String msg) {
		showToast(msg);
	}

	/**
	 * The count of unread announcements on the Mine tab.
	 */
	public void showBadgeView() {
		// Example: unReadNum 3 shows "3" on the badge; 0 or less hides it.
		if (BaseApplication.unReadNum > 0) {
			tv_badge.setText(String.valueOf(BaseApplication.unReadNum));
			tv_badge.setVisibility(View.VISIBLE);
		} else {
			tv_badge.setVisibility(View.GONE);
		}
	}

	/** 上班 */
	public void startWork(View v) {
		sendMsg(workLine(Constants.OPERATION.GOTOWORK));
	}

	/** 下班 */
	public void offWork(View v) {
		sendMsg(workLine(Constants.OPERATION.GETOFFWORK));
	}

	private String workLine(String operation) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("phone", getSharedPreferences().getString("phone", ""));
		map.put("operation", operation);
		// The trailing newline ends the line; the JSON holds the saved phone, "" when none is
		// saved, and the operation.
		return new JSONObject(map).toString() + "\n";
	}

	public void goAnnouncement(View v) {
		startActivity(new Intent(this, AnnouncementActivity.class));
	}

	public void goMyAccount(View v) {
		startActivity(new Intent(this, MyAccountActivity.class));
	}

	public void goBillingDetails(View v) {
		startActivity(new Intent(this, BillingDetailsListActivity.class));
	}

	public void goBackTogether(View v) {
		startActivity(new Intent(this, GoBackActivity.class));
	}

	public void goDriverInfo(View v) {
		startActivity(new Intent(this, DriverInfoActivity.class));
	}

	/**
	 * A push message: replies are shown and handed to the tabs, a new order opens its screen.
	 * Texts that are not JSON ("connect successful") are ConnectService's own.
	 */
	private void handleMessage(String result) {
		JSONObject json;
		try {
			json = new JSONObject(result);
		} catch (JSONException e) {
			return;
		}
		String operation = json.optString("operation");
		String message = json.optString("message");
		// An operation that matches none of these branches is ignored.
		if (operation.equals(Constants.OPERATION.PLACETHEORDER)) {
			showNewOrder(json);
		} else if (operation.equals(Constants.OPERATION.GOTOWORK)) {
			showMyToast(message);
			// Success is code 0; optInt also yields 0 when code is absent, so a reply without one
			// sets isStartWork true.
			isStartWork = json.optInt("code") == 0;
			receivingOrdersFragment.refresh(ReceivingOrdersFragment.STARTWORK);
		} else if (operation.equals(Constants.OPERATION.GETOFFWORK)) {
			showMyToast(message);
			// A failed off-work reply leaves isStartWork as it was, while the tab is refreshed
			// either way.
			if (json.optInt("code") == 0) isStartWork = false;
			receivingOrdersFragment.refresh(ReceivingOrdersFragment.OFFWORK);
		} else if (operation.equals(Constants.OPERATION.GETTHEORDER)) {
			showMyToast(message);
		} else if (operation.equals(Constants.OPERATION.USERCONFIRMORDERMSG)
				|| operation.equals(Constants.OPERATION.USERCONFIRMORDERANDENDORDERMSG)) {
			driverStatusFragment.refresh(message);
		}
	}

	/**
	 * The order that a tapped notification carries in its extra data.
	 */
	private void showNotifiedOrder(Intent intent) {
		String data = intent.getStringExtra("data");
		if (data == null) return;
		// Removing the extra means a second call with this same Intent object finds no order and
		// shows nothing.
		intent.removeExtra("data");
		try {
			showNewOrder(new JSONObject(data));
		} catch (JSONException e) {
			Log.w("MainActivity", "bad order: " + data);
		}
	}

	private void showNewOrder(JSONObject order) {
		Intent intent = new Intent(this, ReceivedNewOrderActivity.class);
		for (String key : new String[]{"ordernumber", "adddate", "username", "address", "phone"}) {
			// A missing key is passed on as a null extra rather than an empty string.
			intent.putExtra(key, order.optString(key, null));
		}
		startActivity(intent);
	}
}
