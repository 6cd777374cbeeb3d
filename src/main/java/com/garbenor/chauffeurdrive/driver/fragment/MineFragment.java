/*
 * Shows the driver's profile page. Once the view exists it binds the widgets, reads the stored
 * user id and optional lat/lng arguments, shows the app version and requests driver/driverDetail.
 * A successful reply fills the avatar, name and work number, stores the unread notice count in
 * BaseApplication.unReadNum, and updates the notice button and the activity's badge. onResume
 * refetches while the page is visible, and together with onHiddenChanged shows the off-work button
 * only while MainActivity.isStartWork is set. A progress dialog covers each request, and failure
 * messages go to a single reused SuperToast.
 */
package com.garbenor.chauffeurdrive.driver.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import cn.sinata.CallBack;
import cn.sinata.ProgressDialog;
import cn.sinata.String_;

import com.github.johnpersano.supertoasts.SuperToast;
import com.lidroid.xutils.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.garbenor.chauffeurdrive.driver.net.HttpUtil;
import com.garbenor.chauffeurdrive.driver.phone.BaseApplication;
import com.garbenor.chauffeurdrive.driver.phone.MainActivity;
import com.garbenor.chauffeurdrive.driver.view.NavigationBar;
import com.garbenor.chauffeurdrive.driver.view.RoundAngleImageView;
import com.garbenor.chauffeurdrive.driver.util.Constants;
import com.garbenor.chauffeurdrivedriver.R;

import org.json.JSONObject;

public class MineFragment extends Fragment {

	private TextView tv_name,tv_workNumber;
	private Button btn_system_msg,btn_offwork;
	private NavigationBar navigationBar;
	private RoundAngleImageView headIV;
	private ProgressDialog dialog;
	private DisplayImageOptions options;
	private SharedPreferences sp;
	private String userId = "";
	private SuperToast superToast;
	private HttpUtil httpUtil = new HttpUtil();
	private TextView tv_version;
	/**
	 * Stay 0 when the fragment gets no arguments, and are sent as they are.
	 */
	private double lat = 0,lng = 0;
	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// getView() is non-null here only because onCreateView has already inflated
		// mine_info_layout.
		navigationBar = (NavigationBar) getView().findViewById(R.id.navigationBar);
		navigationBar.init();
		navigationBar.setTitle("个人中心");
		navigationBar.hideLeftButton();
		tv_name = (TextView)getView().findViewById(R.id.tv_name);
		tv_workNumber = (TextView)getView().findViewById(R.id.tv_workNumber);
		headIV = (RoundAngleImageView)getView().findViewById(R.id.headIV);
		btn_system_msg = (Button)getView().findViewById(R.id.btn_system_msg);
		btn_offwork = (Button)getView().findViewById(R.id.btn_offwork);
		dialog = new ProgressDialog(getActivity(), R.style.Theme_CustomDialog);
		dialog.setCanceledOnTouchOutside(false);
		options = new DisplayImageOptions.Builder()
		.cacheOnDisk(true)
		.showImageForEmptyUri(R.drawable.default_head)
		.showImageOnFail(R.drawable.default_head)
		.showImageOnLoading(R.drawable.default_head)
		.build();
		// Same "daijia" preferences file as NormalStatusFragment; userid is "" when nothing is
		// stored.
		sp = getActivity().getSharedPreferences("daijia", 0);
		userId = sp.getString("userid", "");
		if(getArguments() != null){
			lat = getArguments().getDouble("lat", 0);
			lng = getArguments().getDouble("lng", 0);
		}
		tv_version = (TextView)getView().findViewById(R.id.tv_version);
		tv_version.setText("当前版本:"+cn.sinata.System.getAppVersion(getActivity()));
		// On first display onResume follows and calls getData again; showDialog dismisses the
		// dialog still shown by this call first.
		getData();
	}

	@Override
	public void onResume() {
		super.onResume();
		// hidden follows show/hide transactions, so a hidden page neither refetches nor touches
		// the button.
		if (!hidden) {
			getData();
			if(getActivity() == null) return;
			if (!MainActivity.isStartWork) {
				btn_offwork.setVisibility(View.GONE);
			} else {
				btn_offwork.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * False until onHiddenChanged reports otherwise.
	 */
	private boolean hidden = false;
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		this.hidden = hidden;
		if (!hidden) {
			if(getActivity() == null) return;
			if (!MainActivity.isStartWork) {
				btn_offwork.setVisibility(View.GONE);
			} else {
				btn_offwork.setVisibility(View.VISIBLE);
			}
		}
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.mine_info_layout, container, false);
	}

	/**
	 * Posts driverid, longitude and latitude as body parameters, and the callback fills the page
	 * from the reply.
	 */
	private void getData(){
		showDialog("加载中...");
		RequestParams params = new RequestParams();
		params.addBodyParameter("driverid", userId);
		params.addBodyParameter("longitude",String.valueOf(lng));
		params.addBodyParameter("latitude",String.valueOf(lat));
		httpUtil.getString(Constants.serverUrl + "driver/driverDetail", params, new CallBack() {
			@Override
			public void run(boolean isError, Object data) {
				// Dismissed before branching, so the dialog closes on errors as well as on
				// success.
				dismissDialog();
				if(isError){
					// On error, data carries the failure, and its toString() is shown as the
					// message.
					showToast(data.toString());
				}else{
					JSONObject json = (JSONObject)data;
					String msg = json.optString("message");
					int code = json.optInt("code");
					// Code 0 means success; any other code shows the server's message field
					// instead.
					if(code==0){
						ImageLoader.getInstance().displayImage(Constants.imgUrl + json.optString("headimage"), headIV,options);
						tv_name.setText(json.optString("drivername"));
						tv_workNumber.setText(json.optString("worknumber"));
						int number = json.optInt("notReadSum");
						BaseApplication.unReadNum = number;
						// The response can arrive after the fragment is detached. The span's colour
						// and showBadgeView need the host MainActivity.
						if(getActivity() == null) return;
						if(number>0){
							// The span runs from index 2 to length+4, covering the bracketed
							// count: for 12, "公告(12)" has six characters and indices 2 to 6 are
							// "(12)".
							btn_system_msg.setText(String_.getSpannableString(getActivity(), "公告("+number+")",2,String.valueOf(number).length()+4,R.color.orange));
						}else{
							btn_system_msg.setText("公告");
						}
						((MainActivity)getActivity()).showBadgeView();
					}else{
						showToast(msg);
					}
				}
			}
		});
	}
	
	private void showToast(String msg){
		// Created once and reused; if it is already showing, only its text changes.
		if(superToast == null)
			superToast = new SuperToast(getActivity());
		superToast.setText(msg);
		if(!superToast.isShowing()) superToast.show();
	}
	
	private void showDialog(String msg){
		// Dismissed first so a repeated call reshows the dialog with the new message.
		if(dialog.isShowing()) dialog.dismiss();
		dialog.setMessage(msg);
		dialog.show();
	}
	
	private void dismissDialog(){
		if(dialog.isShowing()) dialog.dismiss();
	}

}
