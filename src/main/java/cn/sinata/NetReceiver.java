/*
 * Handles network-change broadcasts. When there is no active network and
 * BaseApplication.isShowNetNotice is false, it reuses the received intent to open
 * NoticeDialogActivity with a notice extra. In every other case it resets that flag to false.
 */
package cn.sinata;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.garbenor.chauffeurdrive.driver.phone.BaseApplication;
import com.garbenor.chauffeurdrive.driver.phone.NoticeDialogActivity;

/**
 * 接收网络变化
 */
public class NetReceiver extends BroadcastReceiver {
	final String notice= "您的网络连接出错，请检查网络连接！";

	@Override
	public void onReceive(Context context, Intent intent) {
		// 网络变化的时候会发送通知
		ConnectivityManager mConnectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
		if (mNetworkInfo == null && !BaseApplication.isShowNetNotice) {
			intent.setClass(context, NoticeDialogActivity.class);
			// A receiver's context is not an Activity, so FLAG_ACTIVITY_NEW_TASK is needed to
			// start an activity from it.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			//弹出错误框
			intent.putExtra("notice", notice);
			context.startActivity(intent);
		}else{
			BaseApplication.isShowNetNotice = false;
		}
	}
}
