/*
 * Splash screen that starts location updates and then routes the driver onward. It registers with
 * the application's shared location client and reads the saved driver id. It also fires a request
 * for the pricing rules. A background thread waits three seconds and then opens the main screen or
 * the login screen, depending on the saved "islogin" flag, before closing the splash. Each
 * location fix overwrites the static coordinates and address on BaseApplication, and is posted to
 * the server only when the driver is logged in.
 */
package com.garbenor.chauffeurdrive.driver.phone;

import android.content.Intent;
import android.os.Bundle;

import cn.sinata.CallBack;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.lidroid.xutils.http.RequestParams;
import com.garbenor.chauffeurdrive.driver.net.HttpUtil;
import com.garbenor.chauffeurdrive.driver.util.Constants;
import com.garbenor.chauffeurdrivedriver.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class LaunchActivity extends BaseActivity implements BDLocationListener {
	/**
	 * Delay in milliseconds before leaving the splash, so 3000 gives three seconds.
	 */
	private int time = 3000;
	private HttpUtil httpUtil = new HttpUtil();
	private LocationClient mLocationClient;

	private String driverId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.launch_layout);
		// The client belongs to the application and outlives this screen, so this activity only
		// attaches and detaches its own listener instead of creating a client.
		mLocationClient = ((BaseApplication) this.getApplication()).mLocationClient;
		mLocationClient.registerLocationListener(this); // 注册监听函数
		mLocationClient.start();
		mLocationClient.requestLocation();
		// "userid" is the key LoginActivity writes after a successful login; before any login this
		// is "" and is sent as such by uploadLoc.
		driverId = getSharedPreferences().getString("userid", "");
		getPriceInfo();
		new Thread() {
			@Override
			public void run() {
				super.run();
				try {
					sleep(time);

				} catch (InterruptedException e) {
				}
				// If the screen was already closed during the wait, for example by pressing back,
				// no next screen is opened.
				if (isFinishing()) return;
				if (getSharedPreferences().getBoolean("islogin", false)) {
					Intent intent = new Intent(LaunchActivity.this,
							MainActivity.class);
					startActivity(intent);
				} else {
					Intent intent = new Intent(LaunchActivity.this,
							LoginActivity.class);
					startActivity(intent);
				}
				// Closing the splash keeps it out of the back stack, so back from the next screen
				// does not return here.
				finish();
			}
		}.start();
	}

	@Override
	public void onReceiveLocation(BDLocation location) {
		// Receive Location
		if (location != null) {
			BaseApplication.lat = location.getLatitude();
			BaseApplication.lng = location.getLongitude();
			// A null address is stored as "" so later readers such as LoginActivity always get a
			// non-null string.
			BaseApplication.address = location.getAddrStr() == null ? "" : location.getAddrStr();
			// Before login no upload happens here; LoginActivity uploads the saved BaseApplication
			// coordinates once login succeeds.
			if(getSharedPreferences().getBoolean("islogin", false))
              uploadLoc(location.getLatitude(),location.getLongitude(),location.getAddrStr());
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mLocationClient != null) {
			// Required because the shared client keeps running after this activity is gone and
			// would otherwise keep calling back into it.
			mLocationClient.unRegisterLocationListener(this);
		}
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
		// The response is ignored, so a failed upload is silent and not retried.
		httpUtil.getString(Constants.serverUrl + "drivermap/update", params, new CallBack() {

			@Override
			public void run(boolean isError, Object data) {
			}
		});
	}

	/**
	 * 获取价格信息
	 */
	private void getPriceInfo() {

		RequestParams params = new RequestParams();
		httpUtil.getString(Constants.serverUrl + "setpayrule/show", params, new CallBack() {

			@Override
			public void run(boolean isError, Object data) {
				if (!isError) {
					JSONObject json = (JSONObject) data;
					int code = json.optInt("code");
					if (code == 0) {
						// On code 0 the static price list is replaced; a missing "viewlist"
						// becomes an empty array, so this path never stores null. An error or a
						// non-zero code leaves the previous value in place.
						BaseApplication.priceArray = json.optJSONArray("viewlist") == null ? new JSONArray()
								: json.optJSONArray("viewlist");
					}
				}

			}
		});
	}

}
