/*
 * Shows a paged list of system announcements and opens the detail screen for the one tapped.
 * initView builds the adapter over jsonArray, wires the click handler and makes the first request
 * for page 1. Each successful reply appends the page's viewlist entries to jsonArray and refreshes
 * the adapter. Errors and non-zero codes show a toast instead, with the dialog and pull-to-refresh
 * indicator cleared in every case.
 */
package com.garbenor.chauffeurdrive.driver.phone;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.sinata.CallBack;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lidroid.xutils.http.RequestParams;
import com.garbenor.chauffeurdrive.driver.net.HttpUtil;
import com.garbenor.chauffeurdrive.driver.view.NavigationBar;
import com.garbenor.chauffeurdrive.driver.util.Constants;
import com.garbenor.chauffeurdrivedriver.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Description : 公告  [/app/systemmessage/messagelist]
 *
 */
public final class AnnouncementActivity extends BaseActivity {
    private NavigationBar navigationBar;
    private PullToRefreshListView listView;

    /**
     * Holds every announcement loaded so far; the adapter and click handler both index into it,
     * and it only grows as pages are appended.
     */
    private JSONArray jsonArray=new JSONArray();
    private BaseAdapter baseAdapter;
    private HttpUtil httpUtil=new HttpUtil();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.announcement_layout);
        initView();
    }

    private void initView() {
        navigationBar = (NavigationBar) findViewById(R.id.navigationBar);
        navigationBar.init();
        navigationBar.setTitle("公告");
        // The phone number must be read before getData runs, since it is sent as a request
        // parameter.
        phone=getSharedPreferences().getString("phone","");
        listView=(PullToRefreshListView) findViewById(R.id.pull_refresh_list);
        baseAdapter=new BaseAdapter(){
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ViewHolder viewHolder=null;
                // Reuses row views: a new row is inflated and its TextViews cached in a ViewHolder
                // tag only when no recycled view is given.
                if(convertView==null){
                    viewHolder=new ViewHolder();
                    convertView=View.inflate(AnnouncementActivity.this,R.layout.announcement_item,null);
                    viewHolder.tv_title= (TextView) convertView.findViewById(R.id.tv_title);
                    viewHolder.tv_time= (TextView) convertView.findViewById(R.id.tv_time);
                    viewHolder.tv_content= (TextView) convertView.findViewById(R.id.tv_content);
                    convertView.setTag(viewHolder);
                }else{
                    viewHolder= (ViewHolder) convertView.getTag();
                }

                // Rows map one-to-one onto jsonArray, so row position equals array index here.
                JSONObject json=jsonArray.optJSONObject(position);
                viewHolder.tv_time.setText(json.optString("messagedate"));
                viewHolder.tv_title.setText(json.optString("title"));
                viewHolder.tv_content.setText(json.optString("content"));
                return convertView;
            }

            class ViewHolder{
                TextView tv_title;
                TextView tv_time;
                TextView tv_content;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public Object getItem(int position) {
                return jsonArray.opt(position);
            }

            @Override
            public int getCount() {
                return jsonArray.length();
            }
        };
        listView.setAdapter(baseAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The click handler treats list positions as one ahead of jsonArray indices:
                // position 0 is ignored and position 3 opens element 2.
                if(position<=0)
                    return;
                // The bounds check keeps a click on a position past the loaded entries from
                // reaching the array.
                if(jsonArray.length()>position-1){
                    JSONObject json=jsonArray.optJSONObject(position-1);
                    Intent intent=new Intent(AnnouncementActivity.this,AnnouncementDetailActivity.class);
                    // The detail screen loads the announcement by this id and closes itself if it
                    // is empty.
                    intent.putExtra("id",json.optString("systemmessageid"));
                    startActivity(intent);
                }
            }
        });
        // The dialog stays up until the first reply, which dismisses it on both success and error.
        showDialog("加载中...");
        getData();
    }

    private int pageSize=20;
    /**
     * Page numbers start at 1; pageSize fixes how many entries a page asks for.
     */
    private int pageNum=1;
    private String phone;
    private void getData(){
        RequestParams params = new RequestParams();
        params.addBodyParameter("pageno", String.valueOf(pageNum));//页号
        params.addBodyParameter("pagesize", String.valueOf(pageSize));
        params.addBodyParameter("phone", phone);
        httpUtil.getString(Constants.serverUrl + "systemmessage/messagelist", params, new CallBack() {
            @Override
            public void run(boolean isError, Object data) {
                dismissDialog();
                listView.onRefreshComplete();
                if(isError){
                    // On error the page number steps back one but never below 1, so a failed first
                    // page (1 → 0) stays at page 1.
                    pageNum=pageNum-1;
                    if(pageNum<1)pageNum=1;
                    showToast(data.toString());
                }else{
                    JSONObject json = (JSONObject) data;
                    String msg=json.optString("message");
                    int code=json.optInt("code");
                    if(code==0){
                        // A reply without a viewlist array is treated as an empty page, so nothing
                        // is appended.
                        JSONArray array ;
                        //是否有数据
                        if(json.optJSONArray("viewlist")==null)
                            array=new JSONArray();
                        else
                            array=json.optJSONArray("viewlist");
                        // Entries are appended rather than replacing the list, so earlier pages
                        // stay on screen.
                        for(int i=0;i<array.length();i++){
                            jsonArray.put(array.opt(i));
                        }
                        baseAdapter.notifyDataSetChanged();
                    }else{
                        showToast(msg);
                    }
                }
            }
        });
    }
}
