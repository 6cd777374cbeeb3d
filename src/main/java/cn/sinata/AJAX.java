/*
 * Runs HTTP requests on AsyncTask background threads and hands each result to a CallBack on the UI
 * thread, where isError is true whenever the result is null. initRequest builds a GET when
 * parameters are null, or a form-encoded POST otherwise; getString and getHTML use it, while
 * getVoid and getData always issue a GET. Login responses in getString and getHTML store a session
 * cookie in the static COOKIE, which initRequest then attaches to every POST. getJSON parses the
 * text from getString, and getImage puts a static bitmap LruCache in front of getData. Failures go
 * to Dialog.warning with the caller's isSilence flag.
 */
package cn.sinata;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v4.util.LruCache;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AJAX {
	Context _context;
	Dialog Dialog;

	public AJAX(Context context) {
		this._context = context;
		Dialog = new Dialog(_context);
	} 

	//初始化AJAX基础信息，返回是Post还是Get
	HttpRequestBase initRequest(String url, Map<String, Object> parameters)
			throws UnsupportedEncodingException, JSONException {
		HttpRequestBase request = null;
		// Null parameters give a plain GET with no timeouts, cookie or body set here; any map,
		// even an empty one, gives a POST.
		if (parameters == null) {
			request = new HttpGet(url);
		} else {
			request = new HttpPost(url);
			
			HttpParams httpParams = request.getParams();
			// Both the connect timeout and the read timeout are 5000 ms.
			httpParams.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 5000);
			httpParams.setParameter(CoreConnectionPNames.SO_TIMEOUT, 5000);
			
			// The cookie is shared by all instances because COOKIE is static.
			if (AJAX.COOKIE != null)
				request.setHeader("Cookie", AJAX.COOKIE);

			if (parameters != null) {
				List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();// 得到传递的参数
				for (Map.Entry<String, Object> value : parameters.entrySet()) {
					Object obj = value.getValue();
					String str;
					// Arrays become JSON arrays, Maps become JSON objects, and anything else uses
					// toString. A null value makes getClass throw, and the caller's catch turns
					// that into an immediate error callback.
					if (obj.getClass().isArray()) {
						str = new JSONArray(obj).toString();
					} else if (obj instanceof Map) {
						str = new JSONObject((Map<?, ?>) obj).toString();
					} else {
						str = obj.toString();
					}
					params.add(new BasicNameValuePair(value.getKey(), str));
				}
				// Pairs are URL-encoded as UTF-8 in the map's iteration order, so {"ids":
				// int[]{1,2}, "n": 3} is sent as ids=%5B1%2C2%5D&n=3.
				UrlEncodedFormEntity enet = new UrlEncodedFormEntity(params,
						HTTP.UTF_8);
				((HttpPost) request).setEntity(enet);
			}
		}
		return request;
	}

	/**
	 * 无返回AJAX函数
	 * 
	 * @param url
	 *            访问的url
	 */
	public void getVoid(String url, Map<String, Object> parameters,
			final boolean isSilence, final CallBack callback) {

		try {

			final HttpGet request = new HttpGet(url);// 设置访问路径

			// Any HTTP status counts as success here: the HttpResponse object itself goes to the
			// callback, after the finally block has shut the client down.
			new AsyncTask<String, Integer, Object>() {
				protected Object doInBackground(String... arg0) {
					// A new client is created for each request, and the finally block shuts its
					// connections down whether execute succeeds or throws.
					HttpClient client = new DefaultHttpClient();
					try {
						return client.execute(request);
					} catch (Exception e) {
						Dialog.warning(isSilence, e);
					} finally {
						client.getConnectionManager().shutdown();
					}

					return null;
				}

				@Override
				protected void onPostExecute(Object result) {
					// onPostExecute runs on the UI thread, and isError is true only when
					// doInBackground returned null.
					callback.run(result == null, result);
				}
			}.execute();
		} catch (Exception e) {
			Dialog.warning(isSilence, e);
			callback.run(true, null);
		}

	}

	/**
	 * Set by successful login responses in getString and getHTML, cleared by code 900 in getHTML,
	 * and read by initRequest.
	 */
	public static String COOKIE = null;

	/**
	 * 
	 * @param url
	 * @param parameters
	 * @param isSilence
	 * @param callback
	 */
	public void getString(final String url, Map<String, Object> parameters,
			final boolean isSilence, final CallBack callback) {
		try {

			// Exceptions from initRequest, such as a null parameter value, reach the outer catch.
			final HttpRequestBase request = initRequest(url, parameters);

			new AsyncTask<String, Integer, Object>() {
				protected void onPreExecute() {
				}

				protected Object doInBackground(String... arg0) {
					HttpClient client = new DefaultHttpClient();
					try {

						HttpResponse response = client.execute(request);
						// 要先验证状态
						StatusLine statusCode = response.getStatusLine();
						// A non-200 status is reported, the request is aborted, and null is
						// returned, so the callback gets isError true.
						if (statusCode.getStatusCode() != HttpStatus.SC_OK) {
							Dialog.warning(isSilence, new Exception(statusCode
									.toString()));
							request.abort();
							return null;
						} else {
							HttpEntity entity = response.getEntity();
							// The whole body is read as UTF-8 before the finally block shuts the
							// client down.
							String str = EntityUtils.toString(entity,
									HTTP.UTF_8);

							// The body must be a JSON object. If it is not, the JSONException goes
							// to the inner catch and the callback gets isError true.
							JSONObject json = new JSONObject(str);
							// optInt gives 0 when Code is missing, so such a body counts as
							// success. A nonzero Code is only reported: the text is still
							// returned, and the callback sees isError false.
							int code = json.optInt("Code");

							if (code != 0) {
								Dialog.warning(isSilence,
										json.optString("Message"));
							} else {
								// The cookie is stored only for the login URL with Code 0 and a
								// Set-Cookie header, and only the first such header is kept.
								if (url.endsWith("AuthenticationService.asmx/Login")
										&& response
												.containsHeader("Set-Cookie")) {
									Header header = response
											.getFirstHeader("Set-Cookie");
									COOKIE = header.getValue();
								}

							}
							return str;
						}
					} catch (Exception e) {
						Dialog.warning(isSilence, e);
					} finally {

						client.getConnectionManager().shutdown();
					}
					return null;
				}

				@Override
				protected void onPostExecute(Object result) {
					callback.run(result == null, result);
				}
			}.execute();
		} catch (Exception e) {
			Dialog.warning(isSilence, e);
			callback.run(true, null);
		}

	}

	/**
	 * 返回string 获得html格式
	 * 
	 * @param url
	 */
	public void getHTML(final String url, Map<String, Object> parameters,
			final boolean isSilence, final CallBack callback) {
		try {

			final HttpRequestBase request = initRequest(url, parameters);

			new AsyncTask<String, Integer, Object>() {
				protected void onPreExecute() {
				}

				protected Object doInBackground(String... arg0) {
					HttpClient client = new DefaultHttpClient();
					try {
						HttpResponse response = client.execute(request);

						// 要先验证状态
						StatusLine statusCode = response.getStatusLine();
						// A non-200 status is reported and yields null. Otherwise the body is
						// decoded as GBK and returned as plain text. Only the /guest/login URL is
						// parsed as JSON, and a login body that is not a JSON object ends in the
						// catch with null.
						if (statusCode.getStatusCode() != HttpStatus.SC_OK) {
							Dialog.warning(isSilence, new Exception(statusCode
									.toString()));
							return null;
						} else {
							//返回结果
							String str = EntityUtils.toString(response
									.getEntity(), "GBK");
							
							//专门处理登陆
							if(url.endsWith("/guest/login")){
								//返回结果查看是否成功
								JSONObject json = new JSONObject(str);
								int code = json.optInt("Code");
								// Code 0 stores the first Set-Cookie value. Code 900 clears
								// COOKIE, so later POSTs go out without it. Any other code leaves
								// it unchanged.
								if(code==0){
									//设置cookie
									if (response
											.containsHeader("Set-Cookie")) {
										Header header = response
												.getFirstHeader("Set-Cookie");
										AJAX.COOKIE = header.getValue();
									}
								}else if(code==900){
									//清空cookie
									AJAX.COOKIE = null;
								}
							}
							return str;
						}
					}catch (Exception ex) {
						Dialog.warning(isSilence, ex);
					} finally {
						client.getConnectionManager().shutdown();
					}
					return null;
				}

				@Override
				protected void onPostExecute(Object result) {
					callback.run(result == null, result);
				}
			}.execute();
		} catch (Exception e) {
			Dialog.warning(isSilence, e);
			callback.run(true, null);
		}

	}

	/**
	 * 返回JSON根据实际情况转换多数使用
	 * 
	 * @param url
	 */
	public void getJSON(String url, Map<String, Object> parameters,
			final boolean isSilence, final CallBack callback) {
		// The text from getString is parsed a second time, so a body with a nonzero Code still
		// arrives as a JSONObject with isError false.
		getString(url, parameters, isSilence, new CallBack() {
			@Override
			public void run(boolean isError, Object data) {
				try {
					if (isError) {
						callback.run(isError, null);
						return;
					}
					String str = (String) data;
					JSONObject json = new JSONObject(str);
					callback.run(isError, json);
				} catch (Exception e) {
					Dialog.warning(isSilence, e);
					callback.run(true, null);
				}
			}
		});
	}

	/**
	 * 返回字节数据
	 * 
	 * @param url
	 */
	public void getData(String url, Map<String, Object> parameters,
			final boolean isSilence, final CallBack callback) {
		try {
			final HttpGet request = new HttpGet(url);// 设置访问路径
			new AsyncTask<String, Integer, Object>() {
				protected void onPreExecute() {
				}

				protected Object doInBackground(String... arg0) {

					HttpClient client = new DefaultHttpClient();
					try {
						HttpResponse response = client.execute(request);

						HttpEntity entity = response.getEntity();

						// The whole body is read into memory and returned for any HTTP status.
						return EntityUtils.toByteArray(entity);
					} catch (Exception e) {
						Dialog.warning(isSilence, e);
					} finally {
						client.getConnectionManager().shutdown();
					}
					return null;
				}

				@Override
				protected void onPostExecute(Object result) {
					callback.run(result == null, result);
				}
			}.execute();
		} catch (Exception e) {
			Dialog.warning(isSilence, e);
			callback.run(true, null);
		}
	}

	/* 高速缓存 */
	static LruCache<String, Bitmap> DATA = new LruCache<String, Bitmap>(
			1024 * 1024 * 4) {
		// Entries are measured in bytes, so the 4 MiB budget (4194304) is a byte budget. For
		// example, a 100x100 ARGB_8888 bitmap has 400 row bytes and costs 40000, so about 104 such
		// bitmaps fit.
		protected int sizeOf(String key, Bitmap value) {
			return value.getRowBytes() * value.getHeight();
		}
	};

	/**
	 * 返回图片类型
	 * 
	 * @param url
	 */
	public void getImage(final String url, Map<String, Object> parameters,
			final boolean isSilence, final CallBack callback) {
		// On a hit, the callback runs synchronously on the caller's thread before getImage
		// returns. The cache key is the URL alone.
		if (DATA.get(url) != null) {
			callback.run(false, DATA.get(url));
			return;
		}
		getData(url, parameters, isSilence, new CallBack() {
			@Override
			public void run(boolean isError, Object data) {
				try {
					if (isError) {
						callback.run(isError, null);
						return;
					}
					byte[] bytes = (byte[]) data;
					// decodeByteArray returns null for bytes it cannot decode. LruCache.put
					// rejects a null value with NullPointerException, which the catch turns into
					// isError true.
					Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0,
							bytes.length);
					// put may evict the least recently used bitmaps to keep the total within the
					// byte budget.
					DATA.put(url, bitmap);
					callback.run(isError, bitmap);
				} catch (Exception e) {
					Dialog.warning(isSilence, e);
					Dialog.warning(isSilence, e);
					callback.run(true, null);
				}
			}
		});
	}
}
