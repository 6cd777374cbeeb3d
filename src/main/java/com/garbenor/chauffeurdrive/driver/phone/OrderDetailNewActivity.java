/*
 * Shows a new or accepted order and lets the driver accept it, call the customer or cancel it.
 * initView uses the flag extra to choose which of two button groups is visible, reads the order
 * number and stored driver details, and then calls getData. The getData callback fills the fields
 * and keeps the customer's phone for callUser. getOrder and the confirmed cancel both post to the
 * same confirmOrClearOrder endpoint with different status values. On success each updates
 * BaseApplication.isBusy, returns RESULT_OK and closes.
 */
package com.garbenor.chauffeurdrive.driver.phone;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.sinata.CallBack;
import cn.sinata.String_;

import com.lidroid.xutils.http.RequestParams;
import com.garbenor.chauffeurdrive.driver.net.HttpUtil;
import com.garbenor.chauffeurdrive.driver.view.NavigationBar;
import com.garbenor.chauffeurdrive.driver.util.Constants;
import com.garbenor.chauffeurdrivedriver.R;

import org.json.JSONObject;

/**新订单详情页***/
public class OrderDetailNewActivity extends BaseActivity{

	/**
	 * Values of the flag intent extra: UNCONFIRMED shows the accept group, and any other value
	 * shows the confirmed group.
	 */
	public static final int UNCONFIRMED=0;//未被确认订单
	public static final int CONFIRMED=1;//已被确认
	
	private NavigationBar navigationBar;
	private TextView tv_orderId;//订单编号
	private TextView tv_name;//客户姓名
	private TextView tv_phone;//手机号码
	private TextView tv_address;//代驾地点
	private TextView tv_time;//预约时间
	private TextView tv_money;//预约司机
	
	private LinearLayout ll_unconfirmed;
	private LinearLayout ll_confirmed;
	
	private HttpUtil httpUtil=new HttpUtil();
	
	private String orderNumber;
	private int flag=UNCONFIRMED;
	
	/**
	 * Stays null until getData succeeds; callUser refuses to dial while it is null or empty.
	 */
	private String userPhone;//用户电话
	
	private String driverId;
	private String driverPhone;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_detail_new_layout);
		initView();
	}

	private void initView() {
		navigationBar=(NavigationBar) findViewById(R.id.navigationBar);
		navigationBar.init();
		navigationBar.setTitle("订单详情");
		
		tv_orderId=(TextView) findViewById(R.id.tv_orderId);
		tv_name=(TextView) findViewById(R.id.tv_name);
		tv_phone=(TextView) findViewById(R.id.tv_phone);
		tv_address=(TextView) findViewById(R.id.tv_address);
		tv_time=(TextView) findViewById(R.id.tv_time);
		tv_money=(TextView) findViewById(R.id.tv_money);
		ll_unconfirmed=(LinearLayout) findViewById(R.id.ll_unconfirmed);
		ll_confirmed=(LinearLayout) findViewById(R.id.ll_confirmed);

		// A launch without the flag extra defaults to UNCONFIRMED, so it is treated as a new
		// order.
		flag = getIntent().getIntExtra("flag", UNCONFIRMED);
		orderNumber=getIntent().getStringExtra("orderNumber")==null?"":getIntent().getStringExtra("orderNumber");
		if (flag==UNCONFIRMED) {// 未被确认，就是新单
			ll_unconfirmed.setVisibility(View.VISIBLE);
			ll_confirmed.setVisibility(View.GONE);
		} else {// 已被确认，就是我的代驾
			ll_confirmed.setVisibility(View.VISIBLE);
			ll_unconfirmed.setVisibility(View.GONE);
		}
		// Read from the base activity's shared preferences, with empty-string defaults when
		// nothing is stored.
		driverId=getSharedPreferences().getString("userid", "");
		driverPhone=getSharedPreferences().getString("phone", "");
		getData();
	}

	
	private void getData() {
		System.err.println("---orderNumber----->"+orderNumber );
		showDialog("加载中...");
		RequestParams params=new RequestParams();
		params.addBodyParameter("ordernumber", orderNumber);
		httpUtil.getString(Constants.serverUrl + "orderinfo/lookOrderDetail", params, new CallBack() {
			@Override
			public void run(boolean isError, Object data) {
				dismissDialog();
				if (isError) {
					showToast(data.toString());
				}else {
					JSONObject json=(JSONObject) data;
					int code=json.optInt("code");
					String msg=json.optString("message");
					if (code==0) {
						// Kept in a field so callUser can use it after the screen loads; optString
						// gives an empty string when the field is absent.
						userPhone=json.optString("userphone");
						tv_orderId.setText(String_.getSpannableString(OrderDetailNewActivity.this, "订单编号:"+json.optString("ordernumber"), 0, 5,
								R.color.text_color_hint));
						tv_name.setText(String_.getSpannableString(OrderDetailNewActivity.this, "客户姓名:"+json.optString("username"), 0, 5,
								R.color.text_color_hint));
						tv_phone.setText(String_.getSpannableString(OrderDetailNewActivity.this, "手机号码:"+userPhone, 0, 5,
								R.color.text_color_hint));
						tv_address.setText(json.optString("agentaddress"));
						tv_time.setText(String_.getSpannableString(OrderDetailNewActivity.this, "预约时间:"+json.optString("orderdate"), 0, 5,
								R.color.text_color_hint));
						tv_money.setText(String_.getSpannableString(OrderDetailNewActivity.this, "预约司机:"+json.optString("drivername"), 0, 5,
								R.color.text_color_hint));
					}else {
						showToast(msg);
					}
				}
			}
		});
	}
	
	//接受订单
	public void getOrder(View v) {
		// Checks the normalised order number, which is empty when the intent had no orderNumber
		// extra.
		if (TextUtils.isEmpty(orderNumber)) {
			showToast("订单号为空！无法接受订单！");
		}else {
			showDialog("确认订单中...");
			RequestParams params=new RequestParams();
			params.addBodyParameter("ordernumber", orderNumber);
			params.addBodyParameter("status", "5");
			httpUtil.getString(Constants.serverUrl + "orderinfo/confirmOrClearOrder", params, new CallBack() {
				@Override
				public void run(boolean isError, Object data) {
					dismissDialog();
					if (isError) {
						showToast(data.toString());
					}else {
						JSONObject json=(JSONObject) data;
						String msg=json.optString("message");
						int code=json.optInt("code");
						// The server message is toasted for every reply; only code 0 also marks
						// the driver busy and closes with RESULT_OK.
						showToast(msg);
						if (code==0) {
							BaseApplication.isBusy=true;
							setResult(RESULT_OK);
							finish();
						}
					}
				}
			});
		}
	}
	
	public void callUser(View v) {
		if (TextUtils.isEmpty(userPhone)) {
			showToast("获取用户手机号码失败！");
		}else {
			// ACTION_CALL places the call directly instead of opening the dialer, which Android
			// permits only when the app holds the CALL_PHONE permission.
			Intent intent=new Intent(Intent.ACTION_CALL);
			intent.setData(Uri.parse("tel:"+userPhone));
			startActivity(intent);
		}
	}

	/*****取消订单****/
	public void cancelOrder(View v) {
		// Takes a View, as a click handler does. It only asks for confirmation; the private
		// overload performs the cancellation once the right-hand button is tapped.
		showAlertDialog("确定取消该订单？", "取消", "确定");
	}
	
	/***取消当前订单***/
	private void cancelOrder() {
		showDialog("取消订单中...");
		RequestParams params=new RequestParams();
		params.addBodyParameter("ordernumber", orderNumber);
		// Uses the same endpoint as getOrder, with status 2 instead of 5; on code 0 the driver is
		// marked not busy.
		params.addBodyParameter("status", "2");
		httpUtil.getString(Constants.serverUrl + "orderinfo/confirmOrClearOrder", params, new CallBack() {
			
			@Override
			public void run(boolean isError, Object data) {
				dismissDialog();
				if (isError) {
					showToast(data.toString());
				}else {
					JSONObject json=(JSONObject) data;
					String msg=json.optString("message");
					int code=json.optInt("code");
					showToast(msg);
					if (code==0) {
						BaseApplication.isBusy=false;
						setResult(RESULT_OK);
						finish();
					}
				}
			}
		});
	}
	
	/***显示取消订单提示框***/
	private void showAlertDialog(String content, String left, String right) {
		// Builds a custom two-button dialog from dialog_layout. The left button only dismisses it;
		// the right one starts the cancel request and then dismisses it. The request's callback
		// later closes the activity on success.
		final Dialog dialog = new Dialog(OrderDetailNewActivity.this, R.style.Dialog);
		View view = View.inflate(OrderDetailNewActivity.this,
				R.layout.dialog_layout, null);
		TextView tv_content = (TextView) view.findViewById(R.id.tv_content);
		TextView tv_left = (TextView) view.findViewById(R.id.tv_left);
		TextView tv_right = (TextView) view.findViewById(R.id.tv_right);
		tv_left.setText(left);
		tv_right.setText(right);
		tv_content.setText(content);
		tv_left.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		tv_right.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// cancelOrder shows its own loading dialog, so this confirmation dialog is
				// dismissed once the request is under way.
				cancelOrder();
				dialog.dismiss();
			}
		});
		dialog.setContentView(view);
		dialog.show();
	}
	
	
}
