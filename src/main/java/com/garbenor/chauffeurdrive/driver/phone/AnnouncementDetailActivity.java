/*
 * Shows one announcement's title, date and content, fetched by the message id passed in the "id"
 * extra. If the id is missing or empty, the screen shows a toast and finishes without looking up
 * views or sending a request. Otherwise the views are found and getData posts the id; a code of 0
 * fills the views, while errors and other codes only show a toast.
 */
package com.garbenor.chauffeurdrive.driver.phone;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import cn.sinata.CallBack;

import com.lidroid.xutils.http.RequestParams;
import com.garbenor.chauffeurdrive.driver.net.HttpUtil;
import com.garbenor.chauffeurdrive.driver.view.NavigationBar;
import com.garbenor.chauffeurdrive.driver.util.Constants;
import com.garbenor.chauffeurdrivedriver.R;

import org.json.JSONObject;

/**
 * Description : 公告详情  [/app/systemmessage/lookSystemMessageDetail]
 */
public final class AnnouncementDetailActivity extends BaseActivity {
    private NavigationBar navigationBar;

    private String msgId;

    private HttpUtil httpUtil=new HttpUtil();
    private TextView tv_title;
    private TextView tv_time;
    private TextView tv_content;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.announcement_detail_layout);
        initView();
    }

    private void initView() {
        navigationBar = (NavigationBar) findViewById(R.id.navigationBar);
        navigationBar.init();
        navigationBar.setTitle("公告详情");
        // AnnouncementActivity passes the announcement's systemmessageid under this key.
        msgId=getIntent().getStringExtra("id");
        // TextUtils.isEmpty covers both a missing extra (null) and an empty string.
        if(TextUtils.isEmpty(msgId)){
            showToast("消息信息有误！不能查看！");
            finish();
        }else{
            // The title goes into the layout's tv_name view.
            tv_title= (TextView) findViewById(R.id.tv_name);
            tv_time= (TextView) findViewById(R.id.tv_time);
            tv_content= (TextView) findViewById(R.id.tv_content);
            getData();
        }
    }

    private void getData(){
        showDialog("加载中...");
        RequestParams params = new RequestParams();
        params.addBodyParameter("msgid", msgId);
        // The id is sent as "msgid"; the loading dialog is dismissed first on every reply, then
        // the outcome is handled.
        httpUtil.getString(Constants.serverUrl + "systemmessage/lookSystemMessageDetail", params, new CallBack() {
            @Override
            public void run(boolean isError, Object data) {
                dismissDialog();
                if (isError) {
                    showToast(data.toString());
                } else {
                    JSONObject json = (JSONObject) data;
                    String msg=json.optString("message");
                    int code=json.optInt("code");
                    // Any non-zero code shows the server's message and leaves the views blank.
                    if (code==0){
                        tv_title.setText(json.optString("title"));
                        tv_time.setText(json.optString("messagedate"));
                        tv_content.setText(json.optString("content"));
                    }else{
                        showToast(msg);
                    }
                }
            }
        });
    }
}
