package cn.sinata;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 应用程序的设置与获取，不存储对象敏感的特殊数据，请尽量使用其他方式
 */
public class Config {
	/* 操作上下文 */
	private Activity _context;

	Dialog Dialog;

	public Config(Activity context) {
		_context = context;
		Dialog = new Dialog(_context);
	}

	/**
	 * 对设置数据的操作
	 * 
	 * @param key
	 * @param data
	 */
	public void set(String key, Object data) {
		SharedPreferences spf = PreferenceManager
				.getDefaultSharedPreferences(_context);
		SharedPreferences.Editor edit = spf.edit();
		// Every value is stored as its toString form, so objects come back only as text or parsed
		// JSON. commit writes synchronously.
		edit.putString(key, data.toString());
		edit.commit();
	}

	/**
	 * 获得字符串
	 * 
	 * @param key
	 * @return
	 */
	public String getString(String key) {
		// Returns null when the key was never set.
		return PreferenceManager.getDefaultSharedPreferences(_context).getString(key,
				null);
	}

	/**
	 * 获得对象
	 */
	public JSONObject getObject(String key) {
		JSONObject object = null;
		String text = this.getString(key);
		try {
			// A key that was never set yields null.
			if (text != null) object = new JSONObject(text);
		} catch (JSONException e) {
			// Malformed stored text is warned about silently and yields null.
			Dialog.warning(true, e);
		}
		return object;
	}

	/**
	 * 获得数组
	 * 
	 * @param key
	 * @return
	 */
	public JSONArray getArray(String key) {
		JSONArray array = null;
		String text = this.getString(key);
		try {
			// A key that was never set yields null.
			if (text != null) array = new JSONArray(text);
		} catch (JSONException e) {
			Dialog.warning(e);
		}
		return array;
	}
}
