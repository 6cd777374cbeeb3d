package cn.sinata;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class String_ {
	/**
	 * 检测是否为空
	 * 
	 * @param str
	 * @return
	 */
	public static boolean isEmpty(String str) {
		// Equivalent to a zero-length check. A string of only whitespace counts as non-empty.
		return str == null || str.equalsIgnoreCase("");
	}

	public static SpannableStringBuilder getSpannableString(final Context context,
			final String content, int start, int end, int color) {

		SpannableStringBuilder s = new SpannableStringBuilder(content);
		// color is a resource id, not an ARGB value. start and end are character offsets into
		// content, with end exclusive.
		s.setSpan(new ForegroundColorSpan(context.getResources().getColor(color)), start, end,
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return s;
	}

	/**
	 * 返回指定地位的数据 目前只能保留一位
	 * 
	 * @param data
	 * @return
	 */
	public static double getValueWith2Suffix(double data) {

		// Rounds toward positive infinity at one decimal, using the shortest decimal form of the
		// value: 2.31 becomes 2.4, -2.39 becomes -2.3, and 2.1 stays 2.1.
		return BigDecimal.valueOf(data).setScale(1, BigDecimal.ROUND_CEILING)
				.doubleValue();

	}

	/**
	 * HH:mm:ss
	 * @param time 
	 * @return
	 */
	public static String getCurrentTimeHHMMSS(long time) { 
		// time is epoch milliseconds, formatted on a 24-hour clock in the default time zone.
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.CHINA);
		return sdf.format(new Date(time));
	}
}
