/*
 * Shows the driver's card in the idle state: avatar, name with work number, and average rating
 * from driver/driverDetail. The request sends the stored user id and BaseApplication's current
 * coordinates. getData runs once the views are bound and again from onResume until a successful
 * reply sets isLoad, so a failed or rejected request is retried on the next resume and a
 * successful one is not repeated. Errors and nonzero codes leave the views unchanged and show
 * nothing.
 */
package com.garbenor.chauffeurdrive.driver.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import cn.sinata.CallBack;

import com.lidroid.xutils.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.garbenor.chauffeurdrive.driver.net.HttpUtil;
import com.garbenor.chauffeurdrive.driver.phone.BaseApplication;
import com.garbenor.chauffeurdrive.driver.view.RoundAngleImageView;
import com.garbenor.chauffeurdrive.driver.util.Constants;
import com.garbenor.chauffeurdrivedriver.R;

import org.json.JSONObject;

public class NormalStatusFragment extends Fragment {

	private RoundAngleImageView raiv_headIv;
	private TextView tv_nameAndWorkNumber;
	private TextView tv_score;
	private RatingBar rb_score;
	private DisplayImageOptions options;
	private String userId;
	private HttpUtil httpUtil = new HttpUtil();

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		raiv_headIv = (RoundAngleImageView)getView().findViewById(R.id.headIV);
		tv_nameAndWorkNumber = (TextView)getView().findViewById(R.id.tv_nameAndWorkNumber);
		tv_score = (TextView)getView().findViewById(R.id.tv_score);
		rb_score = (RatingBar)getView().findViewById(R.id.rb_score);
		getData();
	}
	
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.driver_status_normal, container, false);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read from the "daijia" preferences; "" when no userid is stored.
		userId = getActivity().getSharedPreferences("daijia", 0).getString("userid", "");
		options = new DisplayImageOptions.Builder()
		.cacheOnDisk(true)
		.showImageForEmptyUri(R.drawable.default_head)
		.showImageOnFail(R.drawable.default_head)
		.showImageOnLoading(R.drawable.default_head)
		.build();
	}

	@Override
	public void onResume() {
		super.onResume();
		if(!isLoad){
			getData();
		}
	}

	/**
	 * Set only on a reply with code 0 and never cleared, so after one success onResume stops
	 * fetching.
	 */
	private boolean isLoad = false;

	private void getData(){
		RequestParams params = new RequestParams();
		params.addBodyParameter("driverid", userId);
		params.addBodyParameter("longitude",String.valueOf(BaseApplication.lng));
		params.addBodyParameter("latitude",String.valueOf(BaseApplication.lat));
		httpUtil.getString(Constants.serverUrl + "driver/driverDetail", params, new CallBack() {
			@Override
			public void run(boolean isError, Object data) {
				if(!isError){
					JSONObject json = (JSONObject)data;
					json.optString("message");
					int code = json.optInt("code");
					if(code==0){
						isLoad = true;
						ImageLoader.getInstance().displayImage(Constants.imgUrl + json.optString("headimage"), raiv_headIv,options);
						// Name and work number are joined by a full-width space.
						tv_nameAndWorkNumber.setText(json.optString("drivername")+"　"+json.optString("worknumber"));
						// avglevel is read as an int, so a reply of 4.6 shows 4 both here and as
						// the star rating.
						tv_score.setText("评分:"+json.optInt("avglevel"));
						rb_score.setRating(json.optInt("avglevel"));
					}
				}
			}
		});
	}

}
