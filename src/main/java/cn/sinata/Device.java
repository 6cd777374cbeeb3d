/*
 * Shows a confirmation dialog with a phone number. Its positive button starts an ACTION_CALL
 * intent for a tel: URI, which needs the CALL_PHONE permission. Button labels come from the static
 * common_calling and common_cancel strings, so these must be set before callPhone.
 */
package cn.sinata;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

public class Device {
	/* 操作上下文 */
	Context _context;

	public Device(Context context) {
		_context = context;
	}

	/**
	 * 加载器
	 */
	static android.app.ProgressDialog _loading;
	public static String common_calling;
	public static String common_cancel;
	public void callPhone(final String number) {
		new AlertDialog.Builder(_context).setTitle(null).setMessage(number)
				.setPositiveButton(common_calling,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								Intent call = new Intent(Intent.ACTION_CALL,
										Uri.parse("tel:" + number));
								_context.startActivity(call);
							}

						}).setNegativeButton(common_cancel, null).show();

	}
}
