/*
 * Shows a completed order and lets the driver report it by entering a licence plate. onCreate
 * inflates the layout and calls initView, which reads the order number first, binds every view and
 * then calls getData. The getData callback fills the fields and sets the report button's state
 * from the order's isreport value. reprotOrder validates the plate and posts it with the order
 * number; on success it opens the success screen, returns RESULT_OK to the caller and closes.
 */
package com.garbenor.chauffeurdrive.driver.phone;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.sinata.CallBack;
import cn.sinata.String_;

import com.lidroid.xutils.http.RequestParams;
import com.garbenor.chauffeurdrive.driver.net.HttpUtil;
import com.garbenor.chauffeurdrive.driver.view.NavigationBar;
import com.garbenor.chauffeurdrive.driver.util.Constants;
import com.garbenor.chauffeurdrivedriver.R;

import org.json.JSONObject;

/**已结单****/
public class OrderDetailFinishActivity extends BaseActivity{

	private NavigationBar navigationBar;
	private TextView tv_orderId;//订单编号
	private TextView tv_name;//客户姓名
	private TextView tv_phone;//手机号码
	private TextView tv_address;//代驾地点
	private TextView tv_time;//预约时间
	private TextView tv_money;//预约司机
	private TextView tv_distance;//代驾距离
	private TextView tv_pay;//费用
	private TextView tv_payType;//支付方式
	private EditText et_carNumber;//车牌号码
	
	private Button btn_reprotOrder;//报单按钮
	
	private HttpUtil httpUtil=new HttpUtil();
	
	private String orderNumber;
	/**
	 * Holds the trimmed plate from the latest report attempt and is overwritten on each tap.
	 */
	private String licenseplatenumber;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_detail_finish_layout);
		initView();
	}

	private void initView() {
		// Read before getData runs so the request carries it; a missing extra becomes an empty
		// string.
		orderNumber=getIntent().getStringExtra("orderNumber")==null?"":getIntent().getStringExtra("orderNumber");
		navigationBar=(NavigationBar) findViewById(R.id.navigationBar);
		navigationBar.init();
		navigationBar.setTitle("订单详情");
		
		tv_orderId=(TextView) findViewById(R.id.tv_orderId);
		tv_name=(TextView) findViewById(R.id.tv_name);
		tv_phone=(TextView) findViewById(R.id.tv_phone);
		tv_address=(TextView) findViewById(R.id.tv_address);
		tv_time=(TextView) findViewById(R.id.tv_time);
		tv_money=(TextView) findViewById(R.id.tv_money);
		tv_distance=(TextView) findViewById(R.id.tv_distance);
		tv_pay=(TextView) findViewById(R.id.tv_pay);
		tv_payType=(TextView) findViewById(R.id.tv_payType);
		et_carNumber=(EditText) findViewById(R.id.et_carNumber);
		btn_reprotOrder=(Button) findViewById(R.id.btn_reprotOrder);
		
		getData();
	}

	private void getData() {
		showDialog("加载中...");
		RequestParams params=new RequestParams();
		params.addBodyParameter("ordernumber", orderNumber);
		httpUtil.getString(Constants.serverUrl + "orderinfo/lookOrderDetail", params, new CallBack() {
			@Override
			public void run(boolean isError, Object data) {
				// Prints the raw callback data, either the error text or the JSON, to standard
				// output before anything else happens.
				System.out.println("---"+data.toString());
				dismissDialog();
				if (isError) {
					showToast(data.toString());
				}else {
					JSONObject json=(JSONObject) data;
					int code=json.optInt("code");
					String msg=json.optString("message");
					if (code==0) {
						tv_orderId.setText(String_.getSpannableString(OrderDetailFinishActivity.this, "订单编号："+json.optString("ordernumber"), 0, 5,R.color.text_color_hint));
						tv_name.setText(String_.getSpannableString(OrderDetailFinishActivity.this, "客户姓名："+json.optString("username"), 0, 5,R.color.text_color_hint));
						tv_phone.setText(String_.getSpannableString(OrderDetailFinishActivity.this, "手机号码："+json.optString("userphone"), 0, 5,R.color.text_color_hint));
						tv_address.setText(json.optString("agentaddress"));
						tv_time.setText(String_.getSpannableString(OrderDetailFinishActivity.this, "预约时间："+json.optString("orderdate"), 0, 5,R.color.text_color_hint));
						tv_money.setText(String_.getSpannableString(OrderDetailFinishActivity.this, "预约司机："+json.optString("drivername"), 0, 5,R.color.text_color_hint));
						String distance="";
						// An empty or absent distance is shown as 0, so the line reads 代驾距离：0公里
						// rather than a bare unit.
						if (json.optString("distance").equals("")) {
							distance="0";
						}else {
							distance=json.optString("distance");
						}
						tv_distance.setText(String_.getSpannableString(OrderDetailFinishActivity.this, "代驾距离："+distance+"公里", 0, 5,R.color.text_color_hint));
						tv_pay.setText(String_.getSpannableString(OrderDetailFinishActivity.this, "费　　用："+json.optString("money")+"元",0, 5, R.color.text_color_hint));
						
						String payType="";
						// optInt yields 0 when paytype is missing or not numeric, so such an order
						// shows 余额支付; any value other than 0, 1 or 2 leaves the label empty.
						int type=json.optInt("paytype");
						switch (type) {
						case 0:
							payType="余额支付";
							break;
						case 1:
							payType="现金支付";
							break;
						case 2:
							payType="支付宝支付";
							break;
						}
						tv_payType.setText(String_.getSpannableString(OrderDetailFinishActivity.this, "支付方式："+payType,  0, 5,  R.color.text_color_hint));
						//isreport  1:已完成并结单  2:已报单  3:已投诉司机
						int isreport=json.optInt("isreport");
						// Value 1 hides the button. Values 2 and 3 show a status text in the hint
						// colour, drop the background and disable the button. Every other value,
						// including 0 from a missing field, restores an enabled white 报单 button
						// and makes it visible.
						if (isreport==1) {
							btn_reprotOrder.setVisibility(View.GONE);
						}else if(isreport==2){
							btn_reprotOrder.setText("报单中...");
							btn_reprotOrder.setTextColor(getResources().getColor(R.color.text_color_hint));
							btn_reprotOrder.setBackgroundDrawable(null);
							btn_reprotOrder.setEnabled(false);
						}else if(isreport==3){//已被投诉
							btn_reprotOrder.setText("司机投诉");
							btn_reprotOrder.setTextColor(getResources().getColor(R.color.text_color_hint));
							btn_reprotOrder.setBackgroundDrawable(null);
							btn_reprotOrder.setEnabled(false);
						}else{
							btn_reprotOrder.setText("报单");
							btn_reprotOrder.setEnabled(true);
							btn_reprotOrder.setTextColor(getResources().getColor(R.color.white));
							btn_reprotOrder.setVisibility(View.VISIBLE);
						}
					}else {
						showToast(msg);
					}
				}
			}
		});
	}
	
	//报单
	public void reprotOrder(View v) {
		// Trimming means a plate made only of spaces counts as empty, so no request is sent.
		licenseplatenumber=et_carNumber.getText().toString().trim();
		if (TextUtils.isEmpty(licenseplatenumber)) {
			showToast("车牌号不能为空！");
		}else {
			showDialog("加载中...");
			RequestParams params=new RequestParams();
			params.addBodyParameter("ordernumber", orderNumber);
			// isreport 2 matches the state that getData later renders as the disabled 报单中...
			// button.
			params.addBodyParameter("isreport", "2");
			params.addBodyParameter("licenseplatenumber",licenseplatenumber);
			httpUtil.getString(Constants.serverUrl + "orderinfo/reportOrder", params, new CallBack() {
				@Override
				public void run(boolean isError, Object data) {
					dismissDialog();
					if (isError) {
						showToast(data.toString());
					}else {
						JSONObject json=(JSONObject) data;
						int code=json.optInt("code");
						String msg=json.optString("message");
						if (code==0) {
							// The success screen is started before this one finishes, so the
							// caller still receives RESULT_OK while the success screen comes to
							// the front; on any non-zero code the server message is toasted and
							// the screen stays.
							Intent intent=new Intent(OrderDetailFinishActivity.this,ReportOrderSuccessActivity.class);
							startActivity(intent);
							setResult(RESULT_OK);
							finish();
						}else {
							showToast(msg);
						}
					}
				}
			});
		}
	}
	
}
