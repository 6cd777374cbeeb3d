/*
 * Wraps a single ProgressDialog per instance: show creates it on the first call and re-shows the
 * same dialog afterwards, and hide dismisses it.
 */
package cn.sinata;

import android.content.Context;

/**
 * 加载器,指向当前Activity的加载器，请当成全局变量来，不要重复实例化
 * 
 */
public class Loading {
	android.app.ProgressDialog _loading;
	/* 操作上下文 */
	Context _context;
	/**
	 * 错误对话框
	 */
	Dialog Dialog;

	public Loading(Context context) {
		this._context = context;
		Dialog = new Dialog(context);
	}

	public void show() {
		try {

			// Creation errors, for example with a context that cannot host a dialog, are passed to
			// Dialog.warning silently.
			if (_loading == null) {
				_loading = android.app.ProgressDialog
						.show(_context, null, "加载中..");
			} else if (_loading != null) {
				_loading.show();
			}

		} catch (Exception ex) {
			Dialog.warning(true, ex);
		}
	}

	public void hide() {
		if (_loading != null)
			_loading.dismiss();
	}
}
