/*
 * Shows the billing records for the id stored under "userid" as a paged pull-to-refresh list.
 * initView sets up an adapter that reads straight from orderArray and then loads the first page.
 * getData posts driverid, pageNo and pageSize, and appends each returned viewlist entry to that
 * array before notifying the adapter. Pull-down clears the array and returns to page 1, and
 * pull-up asks for the next page. A failed request steps pageNum back, so the same page is
 * requested again next time. The adapter, the refresh listener and the request callback all share
 * orderArray and pageNum.
 */
package com.garbenor.chauffeurdrive.driver.phone;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.sinata.CallBack;
import cn.sinata.String_;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lidroid.xutils.http.RequestParams;
import com.garbenor.chauffeurdrive.driver.net.HttpUtil;
import com.garbenor.chauffeurdrive.driver.view.NavigationBar;
import com.garbenor.chauffeurdrive.driver.util.Constants;
import com.garbenor.chauffeurdrivedriver.R;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BillingDetailsListActivity extends BaseActivity {
    private PullToRefreshListView listView;
    private BaseAdapter baseAdapter;
    private NavigationBar navigationBar;
    /**
     * Backing store for the adapter. getData appends to it and pull-down swaps in a new empty
     * array, so the adapter reads this field on every call instead of holding its own reference.
     */
    private JSONArray orderArray = new JSONArray();
    private HttpUtil httpUtil = new HttpUtil();
    /**
     * Page to request next, starting at 1. Pull-up raises it, pull-down resets it, and a failed
     * request moves it back.
     */
    private int pageNum = 1;
    private int pageSize = 20;

    private String driverId;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.billing_list_layout);
        initView();
    }

    private void initView() {

        navigationBar = (NavigationBar) findViewById(R.id.navigationBar);
        navigationBar.init();
        navigationBar.setTitle("账单明细");

        listView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
        // Falls back to an empty string when nothing is saved, and that empty value is still sent
        // as driverid.
        driverId = getSharedPreferences().getString("userid", "");

        baseAdapter = new BaseAdapter() {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ViewHolder viewHolder;
                if (convertView == null) {
                    viewHolder = new ViewHolder();
                    convertView = View.inflate(BillingDetailsListActivity.this, R.layout.billing_item, null);
                    viewHolder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
                    viewHolder.tv_income = (TextView) convertView.findViewById(R.id.tv_income);
                    viewHolder.tv_information_costs = (TextView) convertView.findViewById(R.id.tv_information_costs);
                    convertView.setTag(viewHolder);
                } else {
                    viewHolder = (ViewHolder) convertView.getTag();
                }
                // Row positions map one-to-one to orderArray indices, and getCount reads the same
                // array, so the position stays inside the array.
                JSONObject json = orderArray.optJSONObject(position);
                // Each label is exactly five characters, with full-width spaces padding 收入 and 信息费
                // to the same width. That matches the 0 to 5 range passed along with the hint
                // colour.
                viewHolder.tv_time.setText(String_.getSpannableString(BillingDetailsListActivity.this, "报单日期:" + json.optString("adddate"), 0, 5, R.color.text_color_hint));
                viewHolder.tv_income.setText(String_.getSpannableString(BillingDetailsListActivity.this, "收　　入:" + json.optString("income"), 0, 5, R.color.text_color_hint));
                viewHolder.tv_information_costs.setText(String_.getSpannableString(BillingDetailsListActivity.this, "信息费　:" + json.optString("spending"), 0, 5, R.color.text_color_hint));

                return convertView;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public Object getItem(int position) {
                return orderArray.opt(position);
            }

            @Override
            public int getCount() {
                return orderArray.length();
            }

            class ViewHolder {
                TextView tv_time;
                TextView tv_income;
                TextView tv_information_costs;
            }
        };
        listView.setAdapter(baseAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is ignored, and position - 1 must be a valid orderArray index. For
                // example, with 3 rows, positions 1 to 3 pass and 0 or 4 return early.
                if (position <= 0 || orderArray.length() <= position - 1) {
                    return;
                }
                // The intent carries no extras, so the opened screen receives nothing about the
                // tapped row.
                Intent intent = new Intent(BillingDetailsListActivity.this, AnnouncementDetailActivity.class);
                startActivity(intent);
            }
        });
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                pageNum = 1;
                // Clearing before the request keeps the new page-1 rows from being appended after
                // the old ones.
                orderArray=new JSONArray();
                baseAdapter.notifyDataSetChanged();
                getData();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Raised before the request; if the request fails, getData's callback undoes it.
                pageNum += 1;
                getData();
            }
        });
        // getData's callback dismisses this dialog on both the success and the error path.
        showDialog("加载中...");
        getData();

    }


    /**
     * Posts one page request and merges the reply into orderArray. The callback ends the refresh
     * animation and the loading dialog whatever the outcome.
     */
    private void getData() {
        RequestParams params = new RequestParams();
        params.addBodyParameter("driverid", driverId);
        params.addBodyParameter("pageNo", String.valueOf(pageNum));
        params.addBodyParameter("pageSize", String.valueOf(pageSize));
        httpUtil.getString(Constants.serverUrl + "driverspendingbills/spendingbillsList", params, new CallBack() {
            @Override
            public void run(boolean isError, Object data) {
                dismissDialog();
                listView.onRefreshComplete();
                if (isError) {
                    // Steps back over the page that failed, with a floor of 1. A failed pull-up
                    // from 1 to 2 returns to 1, and a failed first load drops 1 to 0, which is
                    // raised back to 1.
                    pageNum -= 1;
                    if (pageNum < 1) pageNum = 1;
                    showToast(data.toString());
                } else {
                    JSONObject json = (JSONObject) data;
                    String msg = json.optString("message");
                    int code = json.optInt("code");
                    // Only code 0 counts as success. Any other code shows the server's message and
                    // leaves the list unchanged.
                    if (code == 0) {
                        JSONArray array;
                        // A missing or non-array viewlist becomes an empty array, so the page adds
                        // nothing instead of failing.
                        if (json.optJSONArray("viewlist") == null) {
                            array = new JSONArray();
                        } else {
                            array = json.optJSONArray("viewlist");
                        }
                        for (int i = 0; i < array.length(); i++) {
                            orderArray.put(array.opt(i));
                        }
                        baseAdapter.notifyDataSetChanged();
                    } else {
                        showToast(msg);
                    }
                }
            }
        });

    }

}
