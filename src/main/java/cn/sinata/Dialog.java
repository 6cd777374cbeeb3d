package cn.sinata;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

/**
 * Warnings of the helper library: each is logged, and shown to the user unless isSilence. It may
 * be called from worker threads; the toast is posted to the main thread.
 */
public class Dialog {
	static final String TAG = "cn.sinata";
	Context _context;

	public Dialog(Context context) {
		_context = context;
	}

	public void warning(Exception e) {
		warning(false, e);
	}

	public void warning(boolean isSilence, Exception e) {
		Log.w(TAG, e);
		show(isSilence, e.getMessage() == null ? e.toString() : e.getMessage());
	}

	public void warning(boolean isSilence, String message) {
		Log.w(TAG, message);
		show(isSilence, message);
	}

	void show(boolean isSilence, final String message) {
		if (isSilence || _context == null) return;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(_context, message, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
