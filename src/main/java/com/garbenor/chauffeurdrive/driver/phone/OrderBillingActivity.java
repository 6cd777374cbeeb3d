/*
 * Shows the fare for a finished trip, lets the driver add an extra cost, pick a payment type and
 * attach a photo, then posts the settlement to the server. initView reads the trip figures from
 * static fields of BaseApplication and shows them, with the total starting as agentmoney plus
 * waitmoney. The text watcher and both photo-result branches of onActivityResult rewrite the
 * shared money string, multiplying by 0.9 once a photo is attached, so the total shown is whatever
 * the last of them computed. onSureBilling sends that string with the other fields, choosing the
 * request form by whether a non-empty photo file exists, and closes with RESULT_OK on code 0.
 */
package com.garbenor.chauffeurdrive.driver.phone;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;

import cn.sinata.CallBack;
import cn.sinata.String_;

import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.client.multipart.MultipartEntity;
import com.lidroid.xutils.http.client.multipart.content.StringBody;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.garbenor.chauffeurdrive.driver.net.HttpUtil;
import com.garbenor.chauffeurdrive.driver.util.Constants;
import com.garbenor.chauffeurdrive.driver.view.NavigationBar;
import com.garbenor.chauffeurdrivedriver.R;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.Locale;

import org.json.JSONObject;

public class OrderBillingActivity extends BaseActivity {
	private NavigationBar navigationBar;
	private ImageView iv_image;
	private TextView tv_begin_time;
	private TextView tv_distance;
	private TextView tv_costs;
	private TextView tv_wait_costs;
	private EditText tv_other_costs;
	private TextView tv_all_costs;
	private RadioButton rbtn_balance;
	private RadioButton rbtn_cash;
	private RadioButton rbtn_other;

	private PopupWindow popupWindow;
	private Button btnCancel;
	private Button btnSelectPhoto;
	private Button btnTakePhoto;

	/**
	 * The one client onSureBilling posts through; its CallBack receives either an error object or
	 * a JSONObject.
	 */
	private HttpUtil httpUtil = new HttpUtil();
	/**
	 * Set when the camera is launched, before any picture exists, or when a gallery image is
	 * accepted; the watcher and onSureBilling test its length, while the camera result branch
	 * tests exists().
	 */
	private File photoFile;
	private DisplayImageOptions options;

	private String orderNumber;
	private String begindate;
	private String distance;
	private String agentmoney;
	private String waitmoney;
	private String othermoney = "";
	/**
	 * The total as text, recomputed by the watcher and both photo results and sent exactly as
	 * shown.
	 */
	private String money;
	/**
	 * Written only by the radio listeners as 0, 1 or 2; it stays 1 if no button is ever checked.
	 */
	private int payType = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_billing_layout);
		initView();
	}

	private void initView() {
		navigationBar = (NavigationBar) findViewById(R.id.navigationBar);
		navigationBar.init();
		navigationBar.setTitle("订单结算");
		
		iv_image = (ImageView) findViewById(R.id.iv_image);
		tv_begin_time = (TextView) findViewById(R.id.tv_begin_time);
		tv_distance = (TextView) findViewById(R.id.tv_distance);
		tv_costs = (TextView) findViewById(R.id.tv_costs);
		tv_wait_costs = (TextView) findViewById(R.id.tv_wait_costs);
		tv_other_costs = (EditText) findViewById(R.id.tv_other_costs);
		tv_all_costs = (TextView) findViewById(R.id.tv_all_costs);
		
		rbtn_balance = (RadioButton) findViewById(R.id.rbtn_balance);
		rbtn_cash = (RadioButton) findViewById(R.id.rbtn_cash);
		rbtn_other = (RadioButton) findViewById(R.id.rbtn_other);
		
		// Only used as the ordernumber field of the settlement request.
		orderNumber = getIntent().getStringExtra("orderNumber");
		
		// The trip figures come from static fields of BaseApplication, and +"" turns each into the
		// text that is both shown and sent.
		begindate = String_.getCurrentTimeHHMMSS(BaseApplication.startDate);
		distance = BaseApplication.distance+"";
		agentmoney = BaseApplication.agentmoney+"";
		waitmoney = BaseApplication.waitmoney+"";
		
		tv_begin_time.setText(begindate);
		tv_distance.setText(distance);
		tv_costs.setText(agentmoney);
		tv_wait_costs.setText(waitmoney);
		// Set before the watcher below is attached, so it triggers no recompute; the initial total
		// on the next lines leaves it and any photo out.
		tv_other_costs.setText("0");
		
		money = String.valueOf(BaseApplication.agentmoney+BaseApplication.waitmoney);
		
		tv_all_costs.setText(money);
		
		tv_other_costs.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// an attached photo keeps its 10 % off
				double rate = photoFile != null && photoFile.length() > 0 ? 0.9 : 1;
				// Example with a photo attached: 50 + 10 + a typed 5 gives 65, times 0.9 gives
				// 58.5; text that does not parse adds 0 through otherCosts.
				if (!TextUtils.isEmpty(s)) {
					money = String.valueOf((BaseApplication.agentmoney+BaseApplication.waitmoney+otherCosts())*rate);
				} else {
					money = String.valueOf((BaseApplication.agentmoney+BaseApplication.waitmoney)*rate);
				}
				tv_all_costs.setText(money);
			}
		});
		
		// Only the newly checked button writes payType, so the unchecking of the previous button
		// has no effect.
		rbtn_balance.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					payType = 0;
				}
			}
		});
		
		rbtn_cash.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					payType = 1;
				}
			}
		});
		
		rbtn_other.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					payType = 2;
				}
			}
		});

		// 实例化popupWindow
		View view = View.inflate(this, R.layout.take_photo_popupwindow, null);
		// The popup's three buttons use the framework ids button1 to button3 for take, select and
		// cancel.
		btnTakePhoto = (Button) view.findViewById(android.R.id.button1);
		btnSelectPhoto = (Button) view.findViewById(android.R.id.button2);
		btnCancel = (Button) view.findViewById(android.R.id.button3);
		btnTakePhoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 调用手机照相功能
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// The name is the current time in milliseconds under Constants.PicDir; photoFile
				// is assigned before the camera runs so case 0 of onActivityResult can find the
				// written picture.
				photoFile = new File(Constants.PicDir, System.currentTimeMillis() + ".jpg");
				Uri u = Uri.fromFile(photoFile);
				intent.putExtra("orientation", 0);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, u);
				// Request code 0 selects the camera branch of onActivityResult; the 1 used below
				// selects the gallery branch.
				startActivityForResult(intent, 0);
				popupWindow.dismiss();
			}
		});
		btnSelectPhoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 选择相册
				Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				intent.setType("image/*");
				startActivityForResult(intent, 1);
				popupWindow.dismiss();
			}
		});
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
			}
		});
		// The last argument makes the popup focusable; with the transparent ColorDrawable(0)
		// background and setOutsideTouchable, a tap outside closes it.
		popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		popupWindow.setBackgroundDrawable(new ColorDrawable(0));
		popupWindow.setAnimationStyle(R.style.popupAnimation);
		popupWindow.setOutsideTouchable(true);
		// Used by both result branches: the default background image shows while loading, on
		// failure and for an empty URI, and loaded images are cached on disk.
		options = new DisplayImageOptions.Builder().cacheOnDisk(true).showImageForEmptyUri(R.drawable.img_default_bg).showImageOnFail(R.drawable.img_default_bg).showImageOnLoading(R.drawable.img_default_bg).build();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled camera or gallery returns here unchanged, leaving photoFile as it was set
		// when the camera was launched.
		if (resultCode != RESULT_OK)
			return;
		switch (requestCode) {
		case 0: // 照相返回
			// The total is recomputed with the 0.9 factor, adding the typed other cost only when
			// the field is not blank.
			if (photoFile != null && photoFile.exists()) {
				ImageLoader.getInstance().displayImage("file://" + photoFile.getAbsolutePath(), iv_image, options);
				String s = tv_other_costs.getText().toString().trim();
				if (TextUtils.isEmpty(s)) {
					money = String.valueOf((BaseApplication.agentmoney+BaseApplication.waitmoney)*0.9);
				} else {
					money = String.valueOf((BaseApplication.agentmoney+BaseApplication.waitmoney+otherCosts())*0.9);
				}
				tv_all_costs.setText(money);
			}
			break;
		case 1: // 相册返回
			if (data == null)
				break;
			Uri uri = data.getData();
			if (uri == null) {
				showToast("无法识别的图片类型！");
				return;
			}
			// The content URI is turned into a file path, and only a path whose text after the
			// last dot, lower-cased, is one of the listed extensions is accepted, e.g. "IMG.JPG"
			// gives "jpg"; every other outcome shows the same toast.
			String picPath = cn.sinata.System.getUrlPath(this, uri);
			if (picPath != null) {
				int fileIndex = picPath.lastIndexOf(".");
				if (fileIndex != -1) {
					String fileType = picPath.substring(fileIndex + 1).toLowerCase(Locale.CHINA);
					if (fileType.equals("jpg") || fileType.equals("gif") || fileType.equals("png") || fileType.equals("jpeg") || fileType.equals("bmp") || fileType.equals("wbmp") || fileType.equals("ico") || fileType.equals("jpe")) {
						ImageLoader.getInstance().displayImage("file://" + picPath, iv_image, options);
						// The gallery file replaces any earlier camera file, so it is the one
						// uploaded.
						photoFile = new File(picPath);
						String s = tv_other_costs.getText().toString().trim();
						if (TextUtils.isEmpty(s)) {
							money = String.valueOf((BaseApplication.agentmoney+BaseApplication.waitmoney)*0.9);
						} else {
							money = String.valueOf((BaseApplication.agentmoney+BaseApplication.waitmoney+otherCosts())*0.9);
						}
						tv_all_costs.setText(money);
					} else
						showToast("无法识别的图片类型！");
				} else
					showToast("无法识别的图片类型！");
			} else
				showToast("无法识别的图片类型！");
			break;
		default:
			break;
		}
	}

	/**
	 * The other costs typed so far; a number still being typed ("." or "-") counts as 0.
	 */
	private double otherCosts() {
		try {
			return Double.parseDouble(tv_other_costs.getText().toString().trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * Public with a single View parameter, the form a layout onClick attribute binds to; the
	 * keyboard is hidden first, and a popup already showing is left as it is.
	 */
	public void choosePhoto(View v) {
		hideKeyBoard();
		if (popupWindow != null) {
			if (!popupWindow.isShowing()) {
				popupWindow.showAtLocation(v, Gravity.BOTTOM, 0, 0);
			}
		}
	}

	private void hideKeyBoard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// The other-costs field supplies the window token whose soft keyboard is closed.
		imm.hideSoftInputFromWindow(tv_other_costs.getWindowToken(), 0);
	}

	public void onSureBilling(View v) {
		// The raw typed text is sent as othermoney, while money holds the total last computed from
		// it.
		othermoney = tv_other_costs.getText().toString().trim();
		showDialog("提交中...");
		RequestParams params = new RequestParams();
		// the camera may have been left without a picture: no file, or the empty one that newer
		// Android creates for it
		if (photoFile == null || photoFile.length() == 0) {
			// Without a photo the six text fields go into a hand-built multipart body; the checked
			// encoding exception of StringBody is only printed.
			MultipartEntity entity = new MultipartEntity();
			try {
				entity.addPart("agentmoney", new StringBody(agentmoney));
				entity.addPart("waitmoney", new StringBody(waitmoney));
				entity.addPart("othermoney", new StringBody(othermoney));
				entity.addPart("money", new StringBody(money));
				entity.addPart("ordernumber", new StringBody(orderNumber));
				entity.addPart("paytype", new StringBody(String.valueOf(payType)));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			params.setBodyEntity(entity);
		} else {
			// With a photo, passing the File to addBodyParameter makes the request carry the
			// picture as headimagefile beside the same six text fields.
			params.addBodyParameter("agentmoney", agentmoney);
			params.addBodyParameter("waitmoney", waitmoney);
			params.addBodyParameter("othermoney", othermoney);
			params.addBodyParameter("money", money);
			params.addBodyParameter("ordernumber", orderNumber);
			params.addBodyParameter("headimagefile", photoFile);
			params.addBodyParameter("paytype", String.valueOf(payType));
		}
		// On error the callback toasts data as text; otherwise the message is always toasted, and
		// optInt reads a missing code as 0, which counts as success.
		httpUtil.getString(Constants.serverUrl + "orderinfo/agentDriverEnd", params, new CallBack() {

			@Override
			public void run(boolean isError, Object data) {
				dismissDialog();
				if (isError) {
					showToast(data.toString());
				} else {
					JSONObject json = (JSONObject) data;
					int code = json.optInt("code");
					String msg = json.optString("message");
					showToast(msg);
					if (code == 0) {
						setResult(RESULT_OK);
						finish();
					}
				}
			}
		});
	}
}
