/*
 * Shows a driver's profile header and a paged list of comments about that driver, both fetched for
 * the id stored under "userid". initView builds the image options and the comment adapter, then
 * starts two independent requests. getData fills the header views from driver/driverDetail,
 * sending the position held in BaseApplication. getCommentData appends pages of comments into
 * commentArray. The two callbacks can return in either order, and both dismiss the loading dialog
 * that getData shows. Pull-down resets to page 1 with an empty array, pull-up asks for the next
 * page, and a failed comment request steps pageNum back.
 */
package com.garbenor.chauffeurdrive.driver.phone;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import cn.sinata.CallBack;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lidroid.xutils.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.garbenor.chauffeurdrive.driver.net.HttpUtil;
import com.garbenor.chauffeurdrive.driver.view.NavigationBar;
import com.garbenor.chauffeurdrive.driver.view.RoundAngleImageView;
import com.garbenor.chauffeurdrive.driver.util.Constants;
import com.garbenor.chauffeurdrivedriver.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class DriverInfoActivity extends BaseActivity {

    // 标题栏
    private NavigationBar navigationBar;
    private PullToRefreshListView listView;
    private BaseAdapter baseAdapter;
    private RoundAngleImageView raiv_head;
    private TextView tv_name;
    private TextView tv_drive_counts;
    private TextView tv_driveYears;
    private TextView tv_distance;
    private TextView tv_from;
    private RatingBar rb_score;

    /**
     * Adapter's backing store. It is replaced on pull-down and appended to by getCommentData, so
     * the adapter reads the field on every call.
     */
    private JSONArray commentArray = new JSONArray();
    private HttpUtil httpUtil = new HttpUtil();
    private int pageNum = 1;
    private int pageSize = 20;
    private String driverId;
    private DisplayImageOptions options;
    /**
     * Read once in initView from BaseApplication's static lat and lng. Each getData call sends
     * these copies.
     */
    private double latitude;
    private double longitude;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.driver_info_layout);
        initView();
    }

    private void initView() {
        // 标题栏
        navigationBar = (NavigationBar) findViewById(R.id.navigationBar);
        navigationBar.init();
        navigationBar.setTitle("司机详情");
        driverId = getSharedPreferences().getString("userid", "");
        longitude= BaseApplication.lng;
        latitude=BaseApplication.lat;
        // The default head drawable covers an empty URI, loading and failure, and
        // resetViewBeforeLoading clears the view before each load. RGB_565 uses 2 bytes per pixel
        // instead of ARGB_8888's 4, so it halves bitmap memory.
        options = new DisplayImageOptions.Builder()
                .resetViewBeforeLoading(true)
                .cacheOnDisk(true)
                .cacheInMemory(true)
                .showImageForEmptyUri(R.drawable.default_head)
                .showImageOnFail(R.drawable.default_head)
                .showImageOnLoading(R.drawable.default_head)
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .considerExifParams(true)
                .displayer(new SimpleBitmapDisplayer())
                .build();
        listView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
        raiv_head = (RoundAngleImageView) findViewById(R.id.headIV);
        tv_name = (TextView) findViewById(R.id.tv_name);
        tv_drive_counts = (TextView) findViewById(R.id.tv_drive_counts);
        tv_driveYears = (TextView) findViewById(R.id.tv_driveYears);
        tv_distance = (TextView) findViewById(R.id.tv_distance);
        tv_from = (TextView) findViewById(R.id.tv_from);
        rb_score = (RatingBar) findViewById(R.id.rb_score);
        baseAdapter = new BaseAdapter() {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ViewHolder viewHolder;
                if (convertView == null) {
                    viewHolder = new ViewHolder();
                    convertView = View.inflate(DriverInfoActivity.this, R.layout.comment_item, null);
                    viewHolder.tv_content = (TextView) convertView.findViewById(R.id.tv_content);
                    viewHolder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
                    viewHolder.rb_score = (RatingBar) convertView.findViewById(R.id.rb_score);
                    convertView.setTag(viewHolder);
                } else {
                    viewHolder = (ViewHolder) convertView.getTag();
                }
                // Positions map directly to commentArray indices, and getCount reads the same
                // array.
                JSONObject json = commentArray.optJSONObject(position);
                viewHolder.tv_content.setText(json.optString("content"));
                viewHolder.tv_time.setText(json.optString("adddate"));
                // optDouble returns NaN when level is absent or not numeric, and the float cast
                // keeps that NaN.
                viewHolder.rb_score.setRating((float) json.optDouble("level"));
                return convertView;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public Object getItem(int position) {
                return commentArray.opt(position);
            }

            @Override
            public int getCount() {
                return commentArray.length();
            }

            class ViewHolder {
                TextView tv_content;
                TextView tv_time;
                RatingBar rb_score;
            }
        };
        listView.setAdapter(baseAdapter);

        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Resetting the array before the request stops page-1 results from landing after
                // the old comments.
                pageNum = 1;
                commentArray = new JSONArray();
                baseAdapter.notifyDataSetChanged();
                getCommentData();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Raised before the request; getCommentData's error path undoes it.
                pageNum += 1;
                getCommentData();
            }
        });
        // Both requests go out together. Only getData shows the dialog, but whichever callback
        // returns first dismisses it.
        getData();
        getCommentData();
    }

    /**
     * Fetches the profile header. On an error or a non-zero code it only shows a toast, and the
     * header views keep whatever they held before.
     */
    private void getData() {
        showDialog("加载中...");
        RequestParams params = new RequestParams();
        // Coordinates are sent as decimal strings through String.valueOf; for example, 31.2
        // becomes "31.2".
        params.addBodyParameter("longitude", String.valueOf(longitude));
        params.addBodyParameter("latitude", String.valueOf(latitude));
        params.addBodyParameter("driverid", driverId);
		httpUtil.getString(Constants.serverUrl + "driver/driverDetail", params, new CallBack() {
            @Override
            public void run(boolean isError, Object data) {
                dismissDialog();
                if (isError) {
                    showToast(data.toString());
                } else {
                    JSONObject json = (JSONObject) data;
                    String msg = json.optString("message");
                    int code = json.optInt("code");
                    if (code == 0) {
                        // headimage is a path appended to Constants.imgUrl. The options built in
                        // initView supply the fallback drawable if the image cannot be loaded.
                        ImageLoader.getInstance().displayImage(Constants.imgUrl + json.optString("headimage"), raiv_head, options);
                        // Name and work number are joined by a full-width space.
                        tv_name.setText(json.optString("drivername") + "　" + json.optString("worknumber"));
                        // optInt yields 0 for a missing or non-numeric field, so the counts read
                        // 代驾0次 and 0米 in that case. The distance is shown as a whole number with 米
                        // appended.
                        tv_drive_counts.setText("代驾" + json.optInt("agentsum") + "次");
                        tv_driveYears.setText(json.optInt("drivingyears") + "");
                        tv_distance.setText(json.optInt("distance") + "米");
                        tv_from.setText(json.optString("nativeplace"));
                        rb_score.setRating((float) json.optDouble("avglevel"));
                    } else {
                        showToast(msg);
                    }
                }
            }
        });
    }

    /**
     * Posts one page of comments. This endpoint takes lowercase pageno and pagesize, unlike the
     * camel-case names the billing list sends. The callback ends the pull animation and also
     * dismisses the dialog.
     */
    private void getCommentData() {
        RequestParams params = new RequestParams();
        params.addBodyParameter("pageno", String.valueOf(pageNum));
        params.addBodyParameter("pagesize", String.valueOf(pageSize));
        params.addBodyParameter("driverid", driverId);
		httpUtil.getString(Constants.serverUrl + "driver/driverDetailCommentsList", params, new CallBack() {
            @Override
            public void run(boolean isError, Object data) {
                dismissDialog();
                listView.onRefreshComplete();
                if (isError) {
                    // Undoes the page step of a failed request, never going below 1. For example,
                    // a failed pull-up from 2 to 3 sets it back to 2.
                    pageNum -= 1;
                    if (pageNum < 1) pageNum = 1;
                    showToast(data.toString());
                } else {
                    JSONObject json = (JSONObject) data;
                    String msg = json.optString("message");
                    int code = json.optInt("code");
                    // Non-zero codes show the server message and keep the current comments.
                    if (code == 0) {
                        JSONArray array;
                        // A missing or non-array viewlist turns into an empty array, so nothing is
                        // appended.
                        if (json.optJSONArray("viewlist") == null) {
                            array = new JSONArray();
                        } else {
                            array = json.optJSONArray("viewlist");
                        }
                        for (int i = 0; i < array.length(); i++) {
                            commentArray.put(array.opt(i));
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
