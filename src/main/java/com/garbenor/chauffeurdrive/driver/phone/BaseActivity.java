package com.garbenor.chauffeurdrive.driver.phone;

import android.content.SharedPreferences;
import android.support.v4.app.FragmentActivity;

import cn.sinata.ProgressDialog;

import com.github.johnpersano.supertoasts.SuperToast;
import com.garbenor.chauffeurdrive.driver.util.Constants;
import com.garbenor.chauffeurdrivedriver.R;

/**
 * Base of the screens: the app's preferences, a toast and a progress dialog, as the fragments
 * carry them.
 */
public class BaseActivity extends FragmentActivity {
	private SuperToast superToast;
	private ProgressDialog progressDialog;

	/**
	 * The daijia file, the one that the fragments and ConnectService read.
	 */
	public SharedPreferences getSharedPreferences() {
		return getSharedPreferences(Constants.SPNAME, MODE_PRIVATE);
	}

	public void showToast(String msg) {
		if (superToast == null) {
			superToast = new SuperToast(this);
		}
		superToast.setText(msg);
		if (!superToast.isShowing()) {
			superToast.show();
		}
	}

	public void showDialog(String msg) {
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(this, R.style.Theme_CustomDialog);
		}
		progressDialog.setMessage(msg);
		if (!progressDialog.isShowing()) {
			progressDialog.show();
		}
	}

	public void dismissDialog() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}
}
