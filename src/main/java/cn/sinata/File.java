/*
 * Reads files from the app's assets: text files joined into one string, JSON parsed through JSON,
 * and bitmaps decoded with optional downsampling. Names are passed without an extension, and each
 * loader appends its own.
 */
package cn.sinata;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONObject;

public class File {

	/**
	 * 操作上下文 配置
	 */
	Context _context;
	/**
	 * 错误对话框
	 */
	Dialog Dialog;

	int maxMemory;

	public File(Context context) {
		this._context = context;
		Dialog = new Dialog(_context);
		// 获取最大的运行内存
		maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
	}

	static String SDPATH() {
		// Root of external storage, with a trailing slash.
		return Environment.getExternalStorageDirectory() + "/";
	}


	/**
	 * 获得Assets的字符串 不要加后缀
	 * 
	 * @param url
	 * @return
	 */
	public JSONObject loadJSON(String url) {
		String str = loadString(url, "json");
		// A missing asset gives a null string from loadString, so this returns null.
		return String_.isEmpty(str) ? null : new JSON(_context).parse(str);
	}

	/**
	 * 获得assets列表
	 * 
	 * @param url
	 * @return
	 */
	public JSONArray loadJSONs(String url) {
		String str = loadString(url, "json");
		return String_.isEmpty(str) ? null : new JSON(_context).parses(str);
	}

	public static String COOKIE;

	public String loadString(String url) {
		return loadString(url, "txt");
	}

	/**
	 * Lines are joined with no separator, so "a\nb" becomes "ab". An IOException, such as a
	 * missing asset, is swallowed and gives null.
	 */
	String loadString(String url, String ext) {
		String str = null;
		try {
			StringBuffer RESULT = new StringBuffer();

			InputStream inputStream = _context.getAssets().open(
					String.format("%1$s.%2$s", url, ext));

			InputStreamReader input = new InputStreamReader(inputStream);
			BufferedReader buffer = new BufferedReader(input);

			String temp = null;
			while ((temp = buffer.readLine()) != null)
				RESULT.append(temp);

			buffer.close();
			input.close();
			inputStream.close();
			str = RESULT.toString();
		} catch (IOException e) {
		}
		return str;
	}

	/**
	 * 获得assets目录下的资源，请不要随意加后缀名
	 * 
	 * @param url
	 *            assets目录地址
	 * @return
	 */
	public Bitmap loadImage(String url, boolean isMini, String ext) {
		Bitmap bmp = null;
		try {
			InputStream stream = _context.getAssets().open(
					String.format("%1$s.%2$s", url, ext));

			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inPurgeable = true;
			opts.inInputShareable = true;
			if (isMini) {
				// A sample size of 2 halves each dimension, so an 800x600 asset decodes as
				// 400x300, a quarter of the pixels.
				opts.inSampleSize = 2;
			}
			bmp = BitmapFactory.decodeStream(stream, null, opts);
			stream.close();

		} catch (IOException e) {
			Dialog.warning(true, e);
		}
		return bmp;
	}

	/**
	 * 获得assets目录下的资源，请不要随意加后缀名
	 * 
	 * @param url
	 *            assets目录地址
	 * @return
	 */
	public Bitmap loadImage(String url, boolean isMini) {
		return loadImage(url, isMini, "jpg");
	}
}
