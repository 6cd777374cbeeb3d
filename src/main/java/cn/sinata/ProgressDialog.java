/*
 * Builds its whole content in code: a horizontal row on a white background holding an
 * indeterminate spinner and a dark grey TextView. setMessage changes only that text, so one
 * instance can be shown again with new wording.
 */
package cn.sinata;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A small progress dialog in the given theme: a spinner and a message.
 */
public class ProgressDialog extends android.app.Dialog {
	TextView _message;

	public ProgressDialog(Context context, int theme) {
		super(context, theme);
		// 16 dp turned into pixels; at density 2 this gives 32 px on every side.
		int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
		LinearLayout layout = new LinearLayout(context);
		layout.setGravity(Gravity.CENTER_VERTICAL);
		layout.setPadding(padding, padding, padding, padding);
		layout.setBackgroundColor(Color.WHITE);
		layout.addView(new ProgressBar(context));
		_message = new TextView(context);
		_message.setPadding(padding, 0, 0, 0);
		_message.setTextColor(Color.DKGRAY);
		layout.addView(_message);
		setContentView(layout);
	}

	public void setMessage(String message) {
		_message.setText(message);
	}
}
