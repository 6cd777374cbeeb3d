/*
 * Tracks a drive in progress and shows its distance and fare. On creation it starts
 * LocationService, inserts a zero-distance DistanceInfo row at BaseApplication's current
 * coordinates and, if the insert succeeds, keeps the row id in BaseApplication.orderDealInfoId. A
 * daemon Timer posts REFRESH_UI to a Handler every 10 seconds; the handler reads the row back,
 * rounds the distance, prices it by the tariff for the current hour and writes both to the views
 * and to BaseApplication. pause/resume gate the refresh through a volatile flag, and onDestroy
 * stops the timer and deletes the row.
 */
package com.garbenor.chauffeurdrive.driver.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.sinata.String_;

import com.garbenor.chauffeurdrive.driver.bean.DistanceInfo;
import com.garbenor.chauffeurdrive.driver.db.DistanceInfoDao;
import com.garbenor.chauffeurdrive.driver.phone.BaseApplication;
import com.garbenor.chauffeurdrive.driver.phone.MainActivity;
import com.garbenor.chauffeurdrive.driver.service.LocationService;
import com.garbenor.chauffeurdrive.driver.util.Constants;
import com.garbenor.chauffeurdrivedriver.R;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class DrivingStatusFragment extends Fragment{

	/**
	 * Refresh period in milliseconds, so 10000 means one UI update every ten seconds.
	 */
	private static final int REFRESH_TIME = 10 * 1000;
	
	private TextView tv_driving_status_distance;
	private TextView tv_costs;
	private DistanceInfoDao mDistanceInfoDao;

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

	}
	
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater,
							 @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.driver_status_driving, container, false);
		tv_driving_status_distance = (TextView)view.findViewById(R.id.tv_driving_status_distance);
		tv_costs = (TextView)view.findViewById(R.id.tv_driving_status_costs);
		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without a host activity the method returns early, so no service, timer, DAO or row is
		// set up.
		if(getActivity() == null) return;
		getActivity().startService(new Intent(getActivity(), LocationService.class));
		mDistanceInfoDao = new DistanceInfoDao(getActivity());
		//使用计时器每隔 {@link REFRESH_TIME}毫秒刷新一次UI
		refreshTimer.schedule(refreshTask, 0, REFRESH_TIME);
		// The handler later finds this row through the id that insertAndGet returns.
		DistanceInfo mDistanceInfo = new DistanceInfo();
		mDistanceInfo.setDistance(0.0f);
		mDistanceInfo.setLongitude(BaseApplication.lng);
		mDistanceInfo.setLatitude(BaseApplication.lat);
		int id = mDistanceInfoDao.insertAndGet(mDistanceInfo);
		// -1 means the insert failed; orderDealInfoId then keeps its previous value.
		if (id != -1) {
			BaseApplication.orderDealInfoId = id;
			((MainActivity) getActivity()).showMyToast("已开始代驾...");
		} else {
			((MainActivity) getActivity()).showMyToast("无法执行距离计算!");
		}

	}

	/**
	 * Volatile because refreshTask reads it on the Timer thread while pause, resume and onDestroy
	 * write it.
	 */
	private volatile boolean isRefreshUI = true ;

	/**
	 * Only gates sending and handling; the timer keeps ticking while paused.
	 */
	public void pause(){
		isRefreshUI = false;
	}
	
	public void resume(){
		isRefreshUI = true;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cleared before cancelling so messages already queued on the handler do nothing when they
		// arrive.
		isRefreshUI = false;
		if (refreshTimer != null) {
			refreshTimer.cancel();
			refreshTimer = null;
		}
		// 数据库制空操作
		mDistanceInfoDao.delete(BaseApplication.orderDealInfoId);
		// -1 is the same value a failed insert produces, marking that no row is active.
		BaseApplication.orderDealInfoId = -1;
	}

	/**
	 * A Handler made with the no-argument constructor binds to the Looper of the thread that
	 * builds the fragment, so handleMessage runs there and can set the TextViews.
	 */
	@SuppressLint("HandlerLeak")
	private Handler refreshHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// refreshTask sends only REFRESH_UI.
			case Constants.REFRESH_UI:
				// Checked again because the flag can change between sending and handling.
				if (isRefreshUI) {					
					DistanceInfo mDistanceInfo = mDistanceInfoDao
							.getById(BaseApplication.orderDealInfoId);
					// Null when no row has this id, for example after a failed insert.
					if (mDistanceInfo != null) {
						// 获取保留2位有效数字的路程，并赋值到全局变量，刷新计价
						BaseApplication.distance = String_.getValueWith2Suffix(mDistanceInfo
								.getDistance());
						BaseApplication.agentmoney = calculateMoney(BaseApplication.distance);
						tv_driving_status_distance.setText(String.valueOf(BaseApplication.distance));
						tv_costs.setText(new StringBuilder().append(BaseApplication.agentmoney).toString());
						tv_driving_status_distance.invalidate();
					}
				}
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	/**
	 * Daemon timer; with an initial delay of 0 the first refresh is sent at once.
	 */
	private Timer refreshTimer = new Timer(true);
	/**
	 * Runs on the Timer's own thread, so it only posts a message and leaves view work to
	 * refreshHandler.
	 */
	private TimerTask refreshTask = new TimerTask() {
		@Override
		public void run() {
			if(isRefreshUI){
				Message msg = refreshHandler.obtainMessage();
				msg.what = Constants.REFRESH_UI;
				refreshHandler.sendMessage(msg);
			}
		}
	};
	
	/**
	 * 获取当前的小时
	 */
	private int getCurrentHour(){
		// Hour of the local time, from 0 to 23, compared with each entry's begintime and endtime.
		Time t=new Time();
		t.setToNow();
		return t.hour;
	}
	
	/**
	 * 根据时间计算车费
	 * @param distance 形参为距离
	 * 注意：[7,7]视为不在时间范围内
	 */
	private double calculateMoney(double distance) {
		// 初始化计价变量
		double money = 38, addmoney = 5, maxnumber = 20;
		// The defaults are 38 base fare, 5 per step and 20 included distance; they apply when
		// there is no price array or no entry matches the hour.
		if(BaseApplication.priceArray!=null&&BaseApplication.priceArray.length()>=0){
			int begintime,endtime,hour;hour = getCurrentHour();
			// 取当前时段执行条件价格计算
			for(int i = 0; i < BaseApplication.priceArray.length(); i ++){
				JSONObject json = BaseApplication.priceArray.optJSONObject(i);
				// optInt gives 0 when a key is absent.
				begintime = json.optInt("begintime");
				endtime = json.optInt("endtime");
				if(isInTimeSpace(hour,begintime,endtime)){
					money = json.optDouble("money");
					addmoney = json.optDouble("addmoney");
					maxnumber = json.optDouble("maxnumber");
					break;
				}
			}
		}
		double now_money = money;
		// 如果当前里程有超收，则加上超收的费用
		if(distance-maxnumber>0) now_money += (int)((distance-maxnumber)/5+1)*addmoney; 
		return String_.getValueWith2Suffix(now_money);
	}	
	/**
	 * 判断某个数字是否在[left,right)的区间里面（left>right 时区间跨过零点）
	 */
	private boolean isInTimeSpace(int now,int left,int right){
		// Same-order bounds: 8,18 holds 8..17 but not 18. Reversed bounds wrap midnight: 22,6
		// holds 23 and 3 but not 6. Equal bounds never match.
		return (left<right&&now<right&&now>=left)||(left>right&&(now>=left||now<right));
	}

}
