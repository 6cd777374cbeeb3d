package com.garbenor.chauffeurdrive.driver.phone;

import android.os.Bundle;

import com.garbenor.chauffeurdrive.driver.view.NavigationBar;
import com.garbenor.chauffeurdrivedriver.R;

/**
 * 在线充值: no online payment service is joined to this app, so the screen says so and points to
 * the offline recharge.
 */
public class OnlineRechargeActivity extends BaseActivity {
	private NavigationBar navigationBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.online_recharge_layout);
		navigationBar = (NavigationBar) findViewById(R.id.navigationBar);
		navigationBar.init();
		navigationBar.setTitle("在线充值");
	}
}
