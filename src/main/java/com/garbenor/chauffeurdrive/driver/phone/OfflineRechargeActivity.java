/*
 * Offline top-up request form. It shows the saved driver id as the account and sends the entered
 * amount with a fixed top-up type. It then displays the server's message.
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
 * 线下充值
 */
public class OfflineRechargeActivity extends BaseActivity {
	private NavigationBar navigationBar;
	private EditText et_money;
	private String money;
	private HttpUtil httpUtil = new HttpUtil();
	private String driverId;
	private TextView tv_account;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.offline_recharge_layout);
		initView();
	}

	private void initView() {
		navigationBar=(NavigationBar) findViewById(R.id.navigationBar);
		navigationBar.init();
		navigationBar.setTitle("线下充值");
		tv_account=(TextView)findViewById(R.id.tv_account);
		et_money = (EditText) findViewById(R.id.et_money);
		driverId=getSharedPreferences().getString("userid", "");
		// The displayed account is the stored driver id, or "" if no login has been saved.
		tv_account.setText(driverId);
	}

	/**
	 * The View parameter lets this serve as a click handler; the amount is re-read from the field
	 * on each tap.
	 */
	public void doRecharge(View v) {
		money = et_money.getText().toString().trim();
		// Only emptiness is checked; any non-empty text is sent unchanged as the amount.
		if(TextUtils.isEmpty(money)){
			showToast("充值金额不能为空！");
			return;
		}
		showDialog("充值中...");
		RequestParams params=new RequestParams();
		params.addBodyParameter("driverid", driverId);
		params.addBodyParameter("addMoney", money);
		// Every request from this screen carries the same top-up type value.
		params.addBodyParameter("topuptype", "1");
		httpUtil.getString(Constants.serverUrl + "drivertopup/applyTopup", params, new CallBack() {

			@Override
			public void run(boolean isError, Object data) {
				// The dialog closes before either branch, so it never stays up after a response.
				dismissDialog();
				if(isError){
					showToast(data.toString());
				}else{
					JSONObject json=(JSONObject) data;
					String msg=json.optString("message");
					// The message is shown whatever code the server returns, and the screen stays
					// open so another amount can be sent.
					showToast(msg);
				}
			}
		});

	}
}
