/*
 * Shows the settlement of the driver's current accepted order as loaded from the server and lets
 * the driver confirm it has been paid. initView first shows the optional msg extra in a dialog,
 * then getData asks the server for the order using the driver id from shared preferences and fills
 * the read-only views. onSureBilling sends only the order number and closes the screen when the
 * server answers code 0.
 */
package com.garbenor.chauffeurdrive.driver.phone;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.sinata.CallBack;

import com.lidroid.xutils.http.RequestParams;
import com.garbenor.chauffeurdrive.driver.net.HttpUtil;
import com.garbenor.chauffeurdrive.driver.view.NavigationBar;
import com.garbenor.chauffeurdrive.driver.util.Constants;
import com.garbenor.chauffeurdrivedriver.R;

import org.json.JSONObject;

public class OrderBillingConfirmActivity extends BaseActivity {
	private NavigationBar navigationBar;
	private ImageView iv_image;
	private TextView tv_begin_time;
	private TextView tv_distance;
	private TextView tv_costs;
	private TextView tv_wait_costs;
	private TextView tv_other_costs;
	private TextView tv_all_costs;
	private TextView tv_payType;
	private TextView tv_notice;

	private HttpUtil httpUtil = new HttpUtil();

	private String orderNumber;
	private String begindate;
	private String distance;
	private String agentmoney;
	private String waitmoney;
	private String othermoney = "";
	private String money;
	private int payType = 1;
	/**
	 * Text from the msg extra; when non-empty it is shown once in a notice dialog.
	 */
	private String msg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_billing_confirm_layout);
		initView();
	}

	private void initView() {
		navigationBar = (NavigationBar) findViewById(R.id.navigationBar);
		navigationBar.init();
		navigationBar.setTitle("订单结算");
		iv_image = (ImageView) findViewById(R.id.iv_image);
		tv_begin_time = (TextView) findViewById(R.id.tv_begin_time);
		tv_distance = (TextView) findViewById(R.id.tv_distance);
		tv_costs = (TextView) findViewById(R.id.tv_costs);
		tv_wait_costs = (TextView) findViewById(R.id.tv_wait_costs);
		tv_other_costs = (TextView) findViewById(R.id.tv_other_costs);
		tv_all_costs = (TextView) findViewById(R.id.tv_all_costs);
		tv_payType = (TextView) findViewById(R.id.tv_payType);
		tv_notice = (TextView) findViewById(R.id.tv_notice);
		
		orderNumber = getIntent().getStringExtra("orderNumber");
		msg = getIntent().getStringExtra("msg");
		// tv_notice stays hidden; the message goes to the dialog instead.
		tv_notice.setVisibility(View.GONE);
		if (!TextUtils.isEmpty(msg)) {
			showNoticeDialog(msg);
		}
		
		getData();
	}

	private void getData() {
		showDialog("加载中...");
		RequestParams params = new RequestParams();
		// The driver id comes from the userid preference, empty when none is stored.
		String driverid = getSharedPreferences().getString("userid", "");
		params.addBodyParameter("driverid", driverid);
		httpUtil.getString(Constants.serverUrl + "orderinfo/getUserOrDriverAlreadyAcceptOrder", params, new CallBack() {

			@Override
			public void run(boolean isError, Object data) {
				dismissDialog();
				if (isError) {
					showToast(data.toString());
				} else {
					JSONObject json = (JSONObject) data;
					int code = json.optInt("code");
					String msg = json.optString("message");
					// optInt gives 0 when code is absent, so such a reply is handled as success
					// and the views are filled.
					if (code == 0) {
						begindate = json.optString("agentdate");
						// An empty distance is shown as "0"; the other fields are shown exactly as
						// the server sends them.
						distance = json.optString("distance").equals("") ? "0" : json.optString("distance");
						agentmoney = json.optString("agentmoney");
						waitmoney = json.optString("waitmoney");
						othermoney = json.optString("othermoney");
						money = json.optString("money");

						tv_begin_time.setText(begindate);
						tv_distance.setText(distance);
						tv_costs.setText(agentmoney);
						tv_wait_costs.setText(waitmoney);
						tv_other_costs.setText(othermoney);
						tv_all_costs.setText(money);
						// Only codes 0, 1 and 2 have labels; any other value leaves the label as
						// the layout set it.
						payType = json.optInt("paytype");
						if (payType == 0) {
							tv_payType.setText("余额支付");
						} else if (payType == 1) {
							tv_payType.setText("现金支付");
						} else if (payType == 2) {
							tv_payType.setText("支付宝支付");
						}

						json.optInt("isuserpay");
					} else {
						showToast(msg);
					}
				}
			}
		});
	}

	/**
	 * Nothing here is edited or resent: othermoney is read from the view but only ordernumber is
	 * posted, and the screen finishes on code 0 without setting a result.
	 */
	public void onSureBilling(View v) {
		othermoney = tv_other_costs.getText().toString().trim();
		showDialog("提交中...");
		RequestParams params = new RequestParams();
		params.addBodyParameter("ordernumber", orderNumber);
		httpUtil.getString(Constants.serverUrl + "orderinfo/driverConfirmAlreadyPayOrder", params, new CallBack() {

			@Override
			public void run(boolean isError, Object data) {
				dismissDialog();
				if (isError) {
					showToast(data.toString());
				} else {
					JSONObject json = (JSONObject) data;
					int code = json.optInt("code");
					String msg = json.optString("message");
					showToast(msg);
					if (code == 0) {
						finish();
					}
				}
			}
		});
	}
	
	private void showNoticeDialog(String msg) {
		// Each call builds a new dialog showing the given text; its sure button dismisses it.
		final Dialog dialog = new Dialog(this, R.style.Dialog);
		View view = View.inflate(this, R.layout.notice_dialog, null);
		TextView tv_sure = (TextView) view.findViewById(R.id.tv_sure);
		TextView tv_msg = (TextView) view.findViewById(R.id.tv_msg);
		tv_msg.setText(msg);
		tv_sure.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.setContentView(view);
		dialog.show();
	}
}
