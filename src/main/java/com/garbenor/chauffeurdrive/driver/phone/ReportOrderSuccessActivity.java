/*
 * Full-screen notice that an order report succeeded; it only shows its layout and closes when
 * doClose is triggered.
 */
package com.garbenor.chauffeurdrive.driver.phone;

import android.os.Bundle;
import android.view.View;

import com.garbenor.chauffeurdrivedriver.R;

/**
 * 报单成功的提示对话框
 */
public class ReportOrderSuccessActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.report_order_layout);
		getWindow().setLayout(-1, -1);
	}

	public void doClose(View v) {
		finish();
	}
}
