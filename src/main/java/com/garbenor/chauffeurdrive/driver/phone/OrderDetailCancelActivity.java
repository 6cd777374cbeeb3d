/*
 * Shows the details of a cancelled order and lets the driver file a complaint about it. onCreate
 * inflates the layout and calls initView. initView binds the views, reads the order number from
 * the launching intent and then calls getData, which must come last because its callback writes
 * into the bound TextViews. Both getData and goComplaint post the order number through the shared
 * HttpUtil. Each shows a loading dialog first and dismisses it in the callback whatever the
 * outcome.
 */
package com.garbenor.chauffeurdrive.driver.phone;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.sinata.CallBack;
import cn.sinata.String_;

import com.lidroid.xutils.http.RequestParams;
import com.garbenor.chauffeurdrive.driver.net.HttpUtil;
import com.garbenor.chauffeurdrive.driver.view.NavigationBar;
import com.garbenor.chauffeurdrive.driver.util.Constants;
import com.garbenor.chauffeurdrivedriver.R;

import org.json.JSONObject;

/**订单取消详情页***/
public class OrderDetailCancelActivity extends BaseActivity{

	private NavigationBar navigationBar;
	private TextView tv_orderId;//订单编号
	private TextView tv_name;//客户姓名
	private TextView tv_phone;//手机号码
	private TextView tv_address;//代驾地点
	private TextView tv_time;//预约时间
	private TextView tv_money;//预约司机

	private HttpUtil httpUtil=new HttpUtil();
	
	private String orderNumber;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_detail_cancel_layout);
		initView();
	}

	private void initView() {
		navigationBar=(NavigationBar) findViewById(R.id.navigationBar);
		navigationBar.init();
		navigationBar.setTitle("订单详情");
		
		tv_orderId=(TextView) findViewById(R.id.tv_orderId);
		tv_name=(TextView) findViewById(R.id.tv_name);
		tv_phone=(TextView) findViewById(R.id.tv_phone);
		tv_address=(TextView) findViewById(R.id.tv_address);
		tv_time=(TextView) findViewById(R.id.tv_time);
		tv_money=(TextView) findViewById(R.id.tv_money);
		
		// A missing orderNumber extra becomes an empty string, so the request is still sent with
		// an empty ordernumber rather than a null parameter.
		orderNumber=getIntent().getStringExtra("orderNumber")==null?"":getIntent().getStringExtra("orderNumber");
		getData();
	}

	
	private void getData() {
		showDialog("加载中...");
		RequestParams params=new RequestParams();
		params.addBodyParameter("ordernumber", orderNumber);
		httpUtil.getString(Constants.serverUrl + "orderinfo/lookOrderDetail", params, new CallBack() {
			@Override
			public void run(boolean isError, Object data) {
				dismissDialog();
				// On a transport error, data carries the text to show; otherwise it is the parsed
				// JSONObject, and only code 0 fills the screen.
				if (isError) {
					showToast(data.toString());
				}else {
					JSONObject json=(JSONObject) data;
					int code=json.optInt("code");
					String msg=json.optString("message");
					if (code==0) {
						// Each labelled line passes the range 0 to 5 with the hint colour, which
						// matches the five characters of a label such as 订单编号 plus its colon, so a
						// relabel of a different length needs a new end index; the address is set
						// as plain text with no label.
						tv_orderId.setText(String_.getSpannableString(OrderDetailCancelActivity.this, "订单编号:"+json.optString("ordernumber"), 0, 5,
								R.color.text_color_hint));
						tv_name.setText(String_.getSpannableString(OrderDetailCancelActivity.this, "客户姓名:"+json.optString("username"), 0, 5,
								R.color.text_color_hint));
						tv_phone.setText(String_.getSpannableString(OrderDetailCancelActivity.this, "手机号码:"+json.optString("userphone"), 0, 5,
								R.color.text_color_hint));
						tv_address.setText(json.optString("agentaddress"));
						tv_time.setText(String_.getSpannableString(OrderDetailCancelActivity.this, "预约时间:"+json.optString("orderdate"), 0, 5,
								R.color.text_color_hint));
						tv_money.setText(String_.getSpannableString(OrderDetailCancelActivity.this, "预约司机:"+json.optString("drivername"), 0, 5,
								R.color.text_color_hint));
					}else {
						showToast(msg);
					}
				}
			}
		});
	}
	/**投诉司机****/
	public void goComplaint(View v) {
		showDialog("加载中...");
		RequestParams params=new RequestParams();
		params.addBodyParameter("ordernumber", orderNumber);
		// isreport 3 is the value the finished-order screen treats as a complaint against the
		// driver.
		params.addBodyParameter("isreport", "3");
		httpUtil.getString(Constants.serverUrl + "orderinfo/reportOrder", params, new CallBack() {
			@Override
			public void run(boolean isError, Object data) {
				dismissDialog();
				if (isError) {
					showToast(data.toString());
				}else {
					JSONObject json=(JSONObject) data;
					json.optInt("code");
					String msg=json.optString("message");
					// The server message is toasted whatever code comes back, and the screen stays
					// open either way.
					showToast(msg);
				}
			}
		});
	}

	
}
