/*
 * Lists drivers returned by driver/getCloserBackCityDriver for the phone number stored in shared
 * preferences. Each row shows an avatar, a rating, trip stats and a call button. initView builds
 * the image options and an adapter over driverArray, then makes one getData request using the
 * coordinates captured from BaseApplication. On success the reply's viewlist replaces driverArray
 * outright instead of being appended. Tapping a row's call button opens the dialer with that
 * driver's phone filled in.
 */
package com.garbenor.chauffeurdrive.driver.phone;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;

import cn.sinata.CallBack;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lidroid.xutils.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.garbenor.chauffeurdrive.driver.net.HttpUtil;
import com.garbenor.chauffeurdrive.driver.view.NavigationBar;
import com.garbenor.chauffeurdrive.driver.view.RoundAngleImageView;
import com.garbenor.chauffeurdrive.driver.util.Constants;
import com.garbenor.chauffeurdrivedriver.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class GoBackActivity extends BaseActivity {

	// 标题栏
	private NavigationBar navigationBar;

	private PullToRefreshListView listView;
	private JSONArray driverArray = new JSONArray();
	private BaseAdapter baseAdapter;
	private HttpUtil httpUtil = new HttpUtil();
	/**
	 * Sent as pageNo. Nothing in this class changes it, so each request asks for page 1.
	 */
	private int pageNo = 1;
	private int pageSize = 20;
	/**
	 * Field initialisers run when the activity object is constructed, so these coordinates are
	 * copied from BaseApplication before onCreate runs.
	 */
	private double lat = BaseApplication.lat;
	private double lng = BaseApplication.lng;
	private DisplayImageOptions options;
	private String phone;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.goback_layout);
		initView();
	}

	private void initView() {
		// 标题栏
		navigationBar = (NavigationBar) findViewById(R.id.navigationBar);
		navigationBar.init();
		navigationBar.setTitle("结伴返程");

		options = new DisplayImageOptions.Builder()
				.resetViewBeforeLoading(true).cacheOnDisk(true)
				.cacheInMemory(true)
				.showImageForEmptyUri(R.drawable.default_head)
				.showImageOnFail(R.drawable.default_head)
				.showImageOnLoading(R.drawable.default_head)
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
				.bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true)
				.displayer(new SimpleBitmapDisplayer()).build();
		// Falls back to an empty string when none is stored, and that value is still sent as
		// phone.
		phone = getSharedPreferences().getString("phone", "");
		listView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
		baseAdapter = new BaseAdapter() {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ViewHolder viewHolder;
				if (convertView == null) {
					viewHolder = new ViewHolder();
					convertView = View.inflate(GoBackActivity.this,
							R.layout.driver_item, null);
					viewHolder.tv_name = (TextView) convertView
							.findViewById(R.id.tv_name);
					viewHolder.tv_info = (TextView) convertView
							.findViewById(R.id.tv_info);
					viewHolder.tv_carNumber = (TextView) convertView
							.findViewById(R.id.tv_carNumber);
					viewHolder.rb_score = (RatingBar) convertView
							.findViewById(R.id.rb_score);
					viewHolder.riv_head = (RoundAngleImageView) convertView
							.findViewById(R.id.headIV);
					viewHolder.btn_call = (Button) convertView
							.findViewById(R.id.btn_call);

					convertView.setTag(viewHolder);
				} else {
					viewHolder = (ViewHolder) convertView.getTag();
				}
				// Declared final so the click listener below can capture this row's data.
				final JSONObject data = driverArray.optJSONObject(position);
				viewHolder.tv_name.setText(data.optString("drivername"));
				// Builds text such as 距离:1.5公里,代驾12次,驾龄3年. distance is concatenated as a double,
				// so a whole value prints as 2.0. The integer fields print 0 when absent.
				String info = "距离:"
						+ data.optDouble("distance")
						+ "公里,代驾"
						+ data.optInt("agentsum")
						+ "次,驾龄"
						+ data.optInt("drivingyears")
						+ "年";
				viewHolder.tv_info.setText(info);
				viewHolder.tv_carNumber.setText(data.optString("worknumber"));
				viewHolder.rb_score.setRating((float) data.optDouble("avglevel"));
				ImageLoader.getInstance().displayImage(
						Constants.imgUrl + data.optString("headimage"),
						viewHolder.riv_head, options);
				// A fresh listener is set on every bind, so a recycled row's button always dials
				// the driver now shown in that row.
				viewHolder.btn_call.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// 用intent启动拨打电话
						Uri telUri = Uri.parse("tel:" + data.optString("phone"));
						// ACTION_DIAL only opens the dialer with the number filled in, and the
						// user still presses call, so no call permission is needed.
						Intent intent = new Intent(Intent.ACTION_DIAL, telUri);
						startActivity(intent);
					}
				});
				return convertView;
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public Object getItem(int position) {
				return driverArray.opt(position);
			}

			@Override
			public int getCount() {
				return driverArray.length();
			}

			class ViewHolder {
				TextView tv_name;
				TextView tv_info;
				TextView tv_carNumber;
				RatingBar rb_score;
				RoundAngleImageView riv_head;
				Button btn_call;
			}
		};
		listView.setAdapter(baseAdapter);
		getData();
	}

	/**
	 * Posts a single request and, on code 0, swaps in the returned list.
	 */
	private void getData() {
		RequestParams params = new RequestParams();
		params.addBodyParameter("phone", phone);
		params.addBodyParameter("longitude", String.valueOf(lng));
		params.addBodyParameter("latitude", String.valueOf(lat));
		params.addBodyParameter("pageNo", String.valueOf(pageNo));
		params.addBodyParameter("pageSize", String.valueOf(pageSize));
		httpUtil.getString(Constants.serverUrl + "driver/getCloserBackCityDriver", params, new CallBack() {
					@Override
					public void run(boolean isError, Object data) {
						// On error the data's text is shown as a toast and driverArray keeps its
						// previous contents.
						if (isError) {
							showToast(data.toString());
						} else {
							JSONObject json = (JSONObject) data;
							String msg = json.optString("message");
							int code = json.optInt("code");
							if (code == 0) {
								// Replaces the list rather than appending to it; a missing
								// viewlist yields an empty array.
								driverArray = json.optJSONArray("viewlist") == null ? new JSONArray()
										: json.optJSONArray("viewlist");
								// The adapter is notified only when the new list has at least one
								// row.
								if (driverArray.length() > 0) {
									baseAdapter.notifyDataSetChanged();
								}
							} else {
								showToast(msg);
							}
						}
					}
				});
	}

}
