/*
 * Keeps one socket connection open in an Android service and reacts to every text message the
 * server sends. Messages arrive through respListener, are handed to the main thread by handler,
 * and are then processed there. A connect message is answered with a heartbeat that carries the
 * stored phone. Any other message is parsed as JSON, and an order-placement operation plays a
 * sound, vibrates and posts a notification. Every message is also rebroadcast inside the app's own
 * package. The fields that onCreate sets up must exist before any message is handled.
 */
package com.garbenor.chauffeurdrive.driver.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;

import com.baidu.location.LocationClient;
import com.boyaa.push.lib.service.ISocketResponse;
import com.boyaa.push.lib.service.NioClient;
import com.boyaa.push.lib.service.Packet;
import com.garbenor.chauffeurdrive.driver.phone.BaseApplication;
import com.garbenor.chauffeurdrive.driver.phone.MainActivity;
import com.garbenor.chauffeurdrive.driver.socket.util.Const;
import com.garbenor.chauffeurdrive.driver.util.Constants;
import com.garbenor.chauffeurdrivedriver.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ConnectService extends Service {

	/**
	 * Bound clients receive this binder and call getService on it to reach this instance, for
	 * example to use getNioClient.
	 */
	private IBinder binder = new LocalBinder();
	private NioClient client;
	/**
	 * Makes sure requestLocation runs only once, after the location client has already started;
	 * onCreate sets it back to true.
	 */
	private boolean isFirst=true;
	private NotificationManager notificationManager;
	private SharedPreferences sp;
	private Vibrator vibrator;
	public class LocalBinder extends Binder {
		public ConnectService getService() {
			return ConnectService.this;
		}
	}
	private SoundPool soundPool;
	private LocationClient locationClient;
	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The incoming flags are replaced before the call is passed to the base implementation.
		return super.onStartCommand(intent, Service.START_STICKY, startId);
	}
	@Override
	public void onCreate() {
		super.onCreate();
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		soundPool = new SoundPool(1, AudioManager.STREAM_SYSTEM, 10);
		soundPool.load(this, R.raw.notice, 1);
		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		sp = getSharedPreferences("daijia", MODE_PRIVATE);
		// Field initializers run before onCreate, so respListener is already set when it is passed
		// here.
		client = new NioClient(getApplicationContext(), respListener);
		client.open(Const.SOCKET_SERVER, Const.SOCKET_PORT);
		locationClient = ((BaseApplication)getApplication()).mLocationClient;
		isFirst=true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		startService(new Intent(this, ConnectService.class));
	}
	/**
	 * Creates and opens a client lazily if none exists, so callers always get a non-null client.
	 */
	public NioClient getNioClient() {
		if (client == null) {
			client = new NioClient(getApplicationContext(), respListener);
			client.open(Const.SOCKET_SERVER, Const.SOCKET_PORT);
		}
		return client;
	}
	private ISocketResponse respListener = new ISocketResponse() {
		@Override
		public void onSocketResponse(String txt) {
			// The socket callback may run on another thread; the Handler created with the service
			// posts the work to the service's main thread.
			Message msg = new Message();
			msg.what = 0;
			msg.obj = txt;
			handler.sendMessage(msg);
		}
	};
	@SuppressLint("HandlerLeak") 
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			System.err.println("--->"+msg.obj.toString());
			// On the first message an unstarted location client is started; on a later message,
			// once it is running, one location request is made.
			if(locationClient!=null&&!locationClient.isStarted()){
				locationClient.start();
			}else{
				if(isFirst&&locationClient!=null){
					locationClient.requestLocation();
					isFirst=false;
				}
			}
			
			switch (msg.what) {
			
			case 0:
				String txt = (String) msg.obj;
				// Text containing "connect successful" triggers a heartbeat; any other text goes
				// to handleMsg as JSON.
				if (txt.contains("connect successful")) {
					sendHeartMsg();
				}else{
					handleMsg(txt);
				}
				Intent intent = new Intent("com.garbenor.socket.driver");
				// Limiting the broadcast to this package means only the app's own receivers get
				// the raw text.
				intent.setPackage(getPackageName());
				intent.putExtra("result", txt);
				sendBroadcast(intent);
				break;
			}
		}
	};
	private void sendHeartMsg() {
		// If no phone is stored, the empty default is sent, giving
		// {"operation":"imfine","phone":""}; the trailing newline marks where the message ends.
		String phone = sp.getString("phone", "");
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("operation", "imfine");
		map.put("phone", phone);
		JSONObject send_str = new JSONObject(map);
		Packet packet = new Packet();
		packet.pack(send_str.toString() + "\n");
		if (client != null) {
			client.send(packet);
		}
	}
	@SuppressWarnings("deprecation")
	private void showNotification(String data) {
		soundPool.play(1, 1, 1, 0, 0, 1);
		vibrator.vibrate(6000);
		// The value 11 is both the PendingIntent request code and the notification ID, so each new
		// order replaces the last notification, and FLAG_UPDATE_CURRENT refreshes its data extra.
		int req = 11;
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
				.setSmallIcon(getApplicationInfo().icon)
				.setWhen(System.currentTimeMillis()).setAutoCancel(false);
		mBuilder.setContentText("您有新订单了");
        mBuilder.setContentTitle("小车夫代驾");
        Intent intent2 = new Intent(Intent.ACTION_MAIN);
        intent2.addCategory(Intent.CATEGORY_LAUNCHER);
        intent2.setClass(this, MainActivity.class);
        // MainActivity receives the whole raw order message.
        intent2.putExtra("data",data);
        intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, req, intent2, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(pendingIntent);
        Notification notification = mBuilder.build();
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        notificationManager.notify(req, notification);
	}

	/**
	 * 处理接受到的消息
	 * @param msg
	 */
	private void handleMsg(String msg){
		JSONObject data = null;
		String operation = null;
		try {
			data = new JSONObject(msg);
			// optString returns an empty string when the key is missing, so the equals check below
			// cannot fail on null.
			operation = data.optString("operation");
			if (msg.contains("connect successful")) {
				sendHeartMsg();
			}
			if(operation.equals(Constants.OPERATION.PLACETHEORDER)){
					showNotification(msg);
			}
		} catch (JSONException e) {
			
		}
		
		
	}

}
