package com.garbenor.chauffeurdrive.driver.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.garbenor.chauffeurdrive.driver.bean.DistanceInfo;
import com.garbenor.chauffeurdrive.driver.computedistance.DistanceComputeImpl;
import com.garbenor.chauffeurdrive.driver.computedistance.DistanceComputeInterface;
import com.garbenor.chauffeurdrive.driver.db.DistanceInfoDao;
import com.garbenor.chauffeurdrive.driver.phone.BaseApplication;

/**
 * Keeps the driver's position, and while a trip runs (BaseApplication.orderDealInfoId) adds the
 * distance from the row's last point to each new fix to that DistanceInfo row.
 */
public class LocationService extends Service implements BDLocationListener {
	private LocationClient locationClient;
	private DistanceInfoDao mDistanceInfoDao;
	private DistanceComputeInterface distanceCompute = new DistanceComputeImpl();

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mDistanceInfoDao = new DistanceInfoDao(this);
		locationClient = ((BaseApplication) getApplication()).mLocationClient;
		locationClient.registerLocationListener(this);
		if (!locationClient.isStarted()) locationClient.start();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		locationClient.unRegisterLocationListener(this);
	}

	@Override
	public void onReceiveLocation(BDLocation location) {
		double lat = location.getLatitude(), lng = location.getLongitude();
		BaseApplication.lat = lat;
		BaseApplication.lng = lng;
		if (BaseApplication.orderDealInfoId == -1) return;
		DistanceInfo info = mDistanceInfoDao.getById(BaseApplication.orderDealInfoId);
		if (info == null) return;
		// a row started without a fix has no last point yet: this fix becomes it
		if (info.getLatitude() != 0 || info.getLongitude() != 0) {
			info.setDistance(info.getDistance()
					+ (float) distanceCompute.getDistance(info.getLatitude(), info.getLongitude(), lat, lng));
		}
		info.setLatitude(lat);
		info.setLongitude(lng);
		mDistanceInfoDao.update(info);
	}
}
