/*
 * Collects a withdrawal request from the driver and submits it. initView reads the driver id from
 * shared preferences and the available balance from the launching intent, showing it both as a
 * label and as the amount hint. applyWithdrawals checks the amount, holder name and card number in
 * turn, stopping at the first failure with a toast. It then posts them to the applyWithdrawals
 * endpoint and shows the server's message.
 */
package com.garbenor.chauffeurdrive.driver.phone;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.sinata.CallBack;

import com.lidroid.xutils.http.RequestParams;
import com.garbenor.chauffeurdrive.driver.net.HttpUtil;
import com.garbenor.chauffeurdrive.driver.view.NavigationBar;
import com.garbenor.chauffeurdrive.driver.util.Constants;
import com.garbenor.chauffeurdrivedriver.R;

import org.json.JSONObject;

/**
 * 我要提现
 */
public class WithdrawCashActivity extends BaseActivity {

	private HttpUtil httpUtil = new HttpUtil();
	private NavigationBar navigationBar;
	private TextView tv_balance;
	private EditText et_money;
	private EditText et_name;
	private EditText et_cardId;
	private String balance_money;
	private String driverId;
	private String money;
	private String name;
	private String cardId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.withdraw_cash_layout);
		initView();
	}

	private void initView() {
		navigationBar = (NavigationBar) findViewById(R.id.navigationBar);
		navigationBar.init();
		navigationBar.setTitle("我要提现");
		driverId=getSharedPreferences().getString("userid", "");
		tv_balance = (TextView) findViewById(R.id.tv_balance);
		et_money = (EditText) findViewById(R.id.et_money);
		et_name = (EditText) findViewById(R.id.et_name);
		et_cardId = (EditText) findViewById(R.id.et_cardId);
		// A missing balance extra becomes an empty string, which turns off the upper-limit check
		// below.
		balance_money = getIntent().getStringExtra("balance") == null ? ""
				: getIntent().getStringExtra("balance");
		et_money.setHint(balance_money + "元");
		tv_balance.setText(balance_money + "元");
	}

	public void applyWithdrawals(View v) {
		money = et_money.getText().toString().trim();
		name = et_name.getText().toString().trim();
		cardId = et_cardId.getText().toString().trim();
		// The checks run in order, and only the first failing one shows a message.
		if (TextUtils.isEmpty(money))
			showToast("提现金额不能为空！");
		else if (!money.matches("\\d+(\\.\\d*)?|\\.\\d+"))
			showToast("请输入正确的提现金额！");
		else if (!balance_money.equals("")
				&& Double.parseDouble(money) > Double.parseDouble(balance_money))
			showToast("提现金额不能大于" + balance_money
					+ "元");
		else if (TextUtils.isEmpty(name))
			showToast("持卡人姓名不能为空！");
		else if (TextUtils.isEmpty(cardId))
			showToast("卡号不能为空！");
		else {
			showDialog("提交中...");
			RequestParams params = new RequestParams();
			params.addBodyParameter("driverid", driverId);
			params.addBodyParameter("accountname", name);
			params.addBodyParameter("accountnumber", cardId);
			params.addBodyParameter("applymoney", money);
			httpUtil.getString(Constants.serverUrl + "driverwithdrawals/applyWithdrawals", params, new CallBack() {
				@Override
				public void run(boolean isError, Object data) {
					dismissDialog();
					// On error only the dialog is closed; otherwise the data is cast to JSONObject
					// and its message is shown whatever the code.
					if (!isError) {
						JSONObject json = (JSONObject) data;
						String msg = json.optString("message");
						int code = json.optInt("code");
						if (code == 0) {
							showToast(msg);
						} else {
							showToast(msg);
						}
					}
				}
			});
		}
	}
}
