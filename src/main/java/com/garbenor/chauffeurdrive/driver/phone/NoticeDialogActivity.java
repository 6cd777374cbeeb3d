/*
 * Shows the text from the "notice" extra full screen. Tapping OK sets
 * BaseApplication.isShowNetNotice to true and closes the screen.
 */
package com.garbenor.chauffeurdrive.driver.phone;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garbenor.chauffeurdrivedriver.R;

public class NoticeDialogActivity extends Activity {
	private TextView tv_notice;
	private TextView tv_ok;
	private String notice;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notice_dialog_layout);
		 // Forces the window to fill the screen in both directions, whatever size the layout asks
		 // for.
		 getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		tv_notice=(TextView) findViewById(R.id.tv_notice);
		tv_ok=(TextView) findViewById(R.id.tv_ok);
		// A missing extra is shown as an empty string rather than passing null to the view.
		notice=getIntent().getStringExtra("notice")==null?"":getIntent().getStringExtra("notice");
		tv_notice.setText(notice);
		tv_ok.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				BaseApplication.isShowNetNotice=true;
				finish();
			}
		});
	}
}
