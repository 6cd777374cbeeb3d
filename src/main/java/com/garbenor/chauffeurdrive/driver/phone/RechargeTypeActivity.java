/*
 * Lets the driver choose how to top up the account: after the navigation bar is set up, each of
 * the two button handlers opens either the online or the offline recharge screen.
 */
package com.garbenor.chauffeurdrive.driver.phone;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.garbenor.chauffeurdrive.driver.view.NavigationBar;
import com.garbenor.chauffeurdrivedriver.R;

/**
 * 选择充值方式
 */
public class RechargeTypeActivity extends BaseActivity {

	private NavigationBar navigationBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recharge_layout);
		initView();
	}

	private void initView() {
		navigationBar = (NavigationBar) findViewById(R.id.navigationBar);
		navigationBar.init();
		navigationBar.setTitle("我要充值");
	}

	/**
	 * This screen stays on the back stack, so pressing back returns to the choice.
	 */
	public void goOnlineRecharge(View v) {
		Intent intent = new Intent(this, OnlineRechargeActivity.class);
		startActivity(intent);
	}

	public void goOfflineRecharge(View v) {
		Intent intent = new Intent(this, OfflineRechargeActivity.class);
		startActivity(intent);
	}
}
