/*
 * Connects the driver to the server and lets them go on duty. On creation it registers a receiver
 * for "BC" broadcasts, loads the driver id and uploads the current position, first requesting a
 * fix from the shared location client when BaseApplication holds no coordinates. A progress dialog
 * stays up until a broadcast arrives; the receiver then dismisses it and reports a successful,
 * failed or go-to-work reply, updating isConnected. Once connected, startWork sends a goToWork
 * JSON line through MainActivity.sendMsg and moves on to MainActivity.
 */
package com.garbenor.chauffeurdrive.driver.phone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import cn.sinata.CallBack;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.lidroid.xutils.http.RequestParams;
import com.garbenor.chauffeurdrive.driver.net.HttpUtil;
import com.garbenor.chauffeurdrive.driver.util.Constants;
import com.garbenor.chauffeurdrivedriver.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class StartWorkActivity extends BaseActivity implements BDLocationListener{

	private BroadcastReceiver bcReceiver;
	/**
	 * Set only by the broadcast receiver; startWork refuses to send until it is true, and the
	 * receiver ignores every broadcast once it is.
	 */
	private boolean isConnected = false;
	private Handler handler;
	private String driverId;
	private HttpUtil httpUtil;
	private LocationClient mLocationClient;
	/**
	 * Static reference to the live instance, set in onCreate and cleared in onDestroy.
	 */
	public static Context s_context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.startwork_layout);
		httpUtil=new HttpUtil();
		regBroadcast();
		driverId=getSharedPreferences().getString("userid", "");
		s_context = this;
		// 没有有效坐标时先定位，再上传位置
		if(BaseApplication.lat==0||BaseApplication.lng==0){
			mLocationClient =  ((BaseApplication)getApplication()).mLocationClient;
			mLocationClient.registerLocationListener(this);
			// A started client is asked for a new fix, otherwise it is started; either way the fix
			// arrives in onReceiveLocation, which uploads it.
			if(mLocationClient.isStarted()){
				mLocationClient.requestLocation();
			}else mLocationClient.start();
		}else uploadLoc(BaseApplication.lat, BaseApplication.lng, BaseApplication.address);
		
		showDialog("正在连接服务器...");

		handler = new Handler(getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				}
			}
		};
	}
	
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	if(bcReceiver!=null){
			unregisterReceiver(bcReceiver);
		}
    	// The listener is registered only when no fix existed, so the client may be null here;
    	// unregistering stops the shared client from calling back into this destroyed activity.
    	if(mLocationClient!=null)mLocationClient.unRegisterLocationListener(this);
    	s_context = null;
    }
    
	public void regBroadcast() {
		bcReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// After a successful connection, further broadcasts are ignored.
				if (!isConnected) {
					final String value = intent
							.getStringExtra("response");
					System.err.println("----------r->" + value);
					// The dialog and toasts are updated on the main thread.
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							dismissDialog();
							// Checked in order: "connect successful" first, then any JSON reply,
							// and only then a generic "connect " text, so a success reply is never
							// taken as a failure.
							if (value.contains("connect successful")) {
								isConnected = true;
								showToast("连接服务器成功！");
							} else if (value.contains("{") && value.contains("}")) {
								int start_index = value.indexOf("{");
								int end_index = value.indexOf("}");
								// A '{' must come before the first '}'; text before the first '{'
								// is dropped, e.g. "abc{...}" parses "{...}". Parse failures are
								// only logged.
								if (start_index < end_index) {
									String messge = value.substring(start_index);
									try {
										JSONObject jsonObject = new JSONObject(
												messge);
										String msg = jsonObject
												.optString("message");
										String operation=jsonObject.optString("operation");
										// Only go-to-work replies show their message; isConnected
										// is left false, so later broadcasts are still handled.
										if(operation.equals(Constants.OPERATION.GOTOWORK)){
											showToast(msg);
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							}else if(value.contains("connect ")){
								isConnected = false;
								showToast("连接服务器失败！请检查网络后重试！");
							}
						}
					});
				}
			}
		};
		IntentFilter intentToReceiveFilter = new IntentFilter();
		// Broadcasts with action "BC" carry the server's text in the "response" extra.
		intentToReceiveFilter.addAction("BC");
		registerReceiver(bcReceiver, intentToReceiveFilter);
	}

	public void startWork(View v) {
		if (!isConnected)
			showToast("无法连接服务器！不能执行此操作！");
		else {
			String phone = getSharedPreferences().getString("phone", "");
			Map<String, Object> _map = new HashMap<String, Object>();
			_map.put("phone", phone);
			_map.put("operation", "goToWork");
			JSONObject _object = new JSONObject(_map);
			// The trailing newline ends the message as one line.
			String msg = _object.toString() + "\n";
			MainActivity.sendMsg(msg);
			Intent intent = new Intent(this,MainActivity.class);
			startActivity(intent);
			// Finishing keeps back navigation from returning to this screen.
			finish();
		}
	}

	
	@Override
	public void onReceiveLocation(BDLocation location) {
		if (location != null) {
			BaseApplication.lat = location.getLatitude();
			BaseApplication.lng = location.getLongitude();
			// A null address is stored as an empty string so the upload always sends a value.
			BaseApplication.address = location.getAddrStr() == null ? "": location.getAddrStr();
			uploadLoc(BaseApplication.lat,BaseApplication.lng,BaseApplication.address);
		}
	}
	
	/**
	 * Posts the position and driver id to drivermap/update; the response is only logged.
	 */
	private void uploadLoc(double lat,double lng,String address){
		RequestParams params = new RequestParams();
		params.addBodyParameter("latitude", String.valueOf(lat));
		params.addBodyParameter("longitude", String.valueOf(lng));
		params.addBodyParameter("driverid", driverId);
		params.addBodyParameter("address", address);
		httpUtil.getString(Constants.serverUrl + "drivermap/update", params, new CallBack() {
			@Override
			public void run(boolean isError, Object data) {
				System.err.println("-------"+data.toString());
			}
		});
	}
}
