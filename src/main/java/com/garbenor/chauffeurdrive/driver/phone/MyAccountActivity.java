/*
 * Account summary screen. It reads the driver id from shared preferences, requests the remaining
 * balance and the income and spending totals, and writes them into three text views. The balance
 * is kept in a field and passed to WithdrawCashActivity when the driver taps withdraw. The
 * recharge button opens RechargeTypeActivity.
 */
package com.garbenor.chauffeurdrive.driver.phone;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.sinata.CallBack;
import cn.sinata.String_;

import com.lidroid.xutils.http.RequestParams;
import com.garbenor.chauffeurdrive.driver.net.HttpUtil;
import com.garbenor.chauffeurdrive.driver.view.NavigationBar;
import com.garbenor.chauffeurdrive.driver.util.Constants;
import com.garbenor.chauffeurdrivedriver.R;

import org.json.JSONObject;

/**
 * 我的账户
 */
public class MyAccountActivity extends BaseActivity {
	private NavigationBar navigationBar;
	private TextView tv_total_balance;
	private TextView tv_total_income;
	private TextView tv_total_expenditure;
	private HttpUtil httpUtil = new HttpUtil();
	private String driverId;
	/**
	 * Stays "" until the load succeeds; goWithdrawCash passes whatever it holds at that moment.
	 */
	private String balance="";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_account_layout);
		initView();
	}

	private void initView() {
		navigationBar = (NavigationBar) findViewById(R.id.navigationBar);
		navigationBar.init();
		navigationBar.setTitle("我的账户");
		tv_total_balance = (TextView) findViewById(R.id.tv_total_balance);
		tv_total_income = (TextView) findViewById(R.id.tv_total_income);
		tv_total_expenditure = (TextView) findViewById(R.id.tv_total_expenditure);
		driverId=getSharedPreferences().getString("userid", "");
		getData();
	}

	/**
	 * 获取数据
	 */
	private void getData() {
		// The dialog is closed in the callback on both the error path and the success path.
		showDialog("加载中...");
		RequestParams params=new RequestParams();
		params.addBodyParameter("driverid", driverId);
		httpUtil.getString(Constants.serverUrl + "drivermoney/getLeftMoney", params, new CallBack() {

			@Override
			public void run(boolean isError, Object data) {
				dismissDialog();
				if (isError) {
					showToast(data.toString());
				} else {
					JSONObject json = (JSONObject) data;
					String msg = json.optString("message");
					int code = json.optInt("code");
					if (code == 0) {
					    balance=json.optString("leftmoney");
					    tv_total_balance.setText(String_.getSpannableString(MyAccountActivity.this, "您的总余额为　　"+balance+"元", 8, balance.length()+8, R.color.orange));
					    // optString gives "" for a missing or empty value, and that is shown as
					    // "0.0"; the same rule applies to spending below.
					    String incomesum=json.optString("incomesum").equals("")?"0.0":json.optString("incomesum");
					    tv_total_income.setText("您的总收入为　　"+incomesum+"元");
					    String s=json.optString("spendingsum").equals("")?"0.0":json.optString("spendingsum");
					    tv_total_expenditure.setText("您的总支出为　　"+s+"元");
					    
					} else {
						// On a non-zero code only the server message appears, and the three views
						// keep their layout text.
						showToast(msg);
					}
				}
			}
		});
	}

	/**
	 * 去提现
	 */
	public void goWithdrawCash(View v) {
		Intent intent=new Intent(this, WithdrawCashActivity.class);
		// Passed as a string exactly as the server returned it.
		intent.putExtra("balance", balance);
		startActivity(intent);
	}

	/**
	 * 去充值
	 */
	public void goRecharge(View v) {
		Intent intent=new Intent(this, RechargeTypeActivity.class);
		startActivity(intent);
	}
}
