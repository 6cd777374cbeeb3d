package cn.sinata;

import android.content.Context;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * JSON类的处理
 */
public class JSON {
	Context _context;
	Dialog Dialog;

	public JSON(Context context) {
		_context = context;
		Dialog = new Dialog(_context);
	}

	/**
	 * 将JSON字符串转换成JSON对象
	 * 
	 * @param string
	 * @return
	 */
	public JSONObject parse(String string) {
		JSONObject json = null;
		// Null input returns null without a warning. Malformed text is warned about silently and
		// also returns null.
		if (string != null) {
			try {
				json = new JSONObject(string);
			} catch (Exception e) {
				Dialog.warning(true, e);
			}
		}
		return json;
	}

	/**
	 * 将JSON列表字符串转换成JSON数组
	 * 
	 * @param string
	 * @return
	 */
	public JSONArray parses(String string) {
		JSONArray array = null;
		try {
			array = new JSONArray(string);
		} catch (Exception e) {
			Dialog.warning(true, e);
		}
		return array;
	}

	/**
	 * 将对象转换成一字符串
	 * 
	 * @param json
	 * @return
	 */
	public String stringify(JSONObject json) {
		String str = null;
		try {
			str = json.toString();
		} catch (Exception e) {
			Dialog.warning(e);
		}
		return str;
	}

	/**
	 * 将数组转换成一字符串
	 * 
	 * @param json
	 * @return
	 */
	public String stringify(JSONArray json) {
		String str = null;
		try {
			str = json.toString();
		} catch (Exception e) {
			Dialog.warning(e);
		}
		return str;
	}

	/**
	 * 直接获得Json数组里的一个对象值
	 * 
	 * @param array
	 *            Json数组
	 * @param val
	 *            获得的值
	 * @param key
	 * @return
	 */
	public JSONObject find(JSONArray array, Object val, String key) {
		JSONObject result = null;
		try {
			for (int i = 0; i < array.length(); i++) {
				result = array.getJSONObject(i);
				// Comparison uses equals, so types must match: an Integer 5 does not equal a Long
				// 5 or "5". Elements without the key are skipped. The first match wins, and no
				// match gives null.
				if (result.opt(key) != null && result.opt(key).equals(val))
					return result;
			}
			result = null;
		} catch (Exception e) {
			Dialog.warning(e);
			result = null;
		}
		return result;
	}

	/**
	 * 将.net的日期进行转换成时间格式
	 * 
	 * @param string
	 * @return
	 */
	public static Date toDate(String string) {

		// Worked example: "/Date(1389857434327+0800)/" yields "1389857434327+0800", so ticks are
		// 1389857434327 ms since the epoch. The offset after '+' or '-' is dropped.
		String prefix = "/Date(", suffix = ")/";

		// 格式如 /Date(1389857434327+0800)/
		int s = prefix.length(), e = string.length() - suffix.length();

		// Removes the 6-character prefix and the 2-character suffix. Input must have this shape,
		// or substring or valueOf throws.
		String value = string.substring(s, e);

		long _ticks = 0;
		// 判断+号
		int end = value.indexOf('+');
		if (end < 0) end = value.indexOf('-', 1);
		if (end >= 0) {
			_ticks = Long.valueOf(value.substring(0, end));
		} else {
			_ticks = Long.valueOf(value);
		}

		return new Date(_ticks);
	}

}
