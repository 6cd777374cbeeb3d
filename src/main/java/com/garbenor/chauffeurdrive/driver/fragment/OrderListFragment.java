/*
 * Shows a driver's orders in a pull-to-refresh list split into three tabs (new, finished,
 * cancelled), loads them from the server and opens a detail screen for a tapped order. The tab
 * listeners, refresh gestures and lifecycle callbacks all write the shared fields type, pageNum
 * and orderLists, then call getNewOrderData for the new tab or getData for the paged history tabs.
 * Each response callback appends parsed OrderInfo rows and notifies the one adapter, which draws
 * rows according to the current type. Detail screens start with request code 0, and their OK
 * result either reloads the new tab or marks the chosen finished order. One progress dialog and
 * one toast are reused for all requests.
 */
package com.garbenor.chauffeurdrive.driver.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import cn.sinata.CallBack;
import cn.sinata.ProgressDialog;

import com.github.johnpersano.supertoasts.SuperToast;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lidroid.xutils.http.RequestParams;
import com.garbenor.chauffeurdrive.driver.bean.OrderInfo;
import com.garbenor.chauffeurdrive.driver.net.HttpUtil;
import com.garbenor.chauffeurdrive.driver.phone.OrderBillingConfirmActivity;
import com.garbenor.chauffeurdrive.driver.phone.OrderDetailCancelActivity;
import com.garbenor.chauffeurdrive.driver.phone.OrderDetailFinishActivity;
import com.garbenor.chauffeurdrive.driver.phone.OrderDetailNewActivity;
import com.garbenor.chauffeurdrive.driver.view.NavigationBar;
import com.garbenor.chauffeurdrive.driver.util.Constants;
import com.garbenor.chauffeurdrivedriver.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderListFragment extends Fragment {

    private NavigationBar navigationBar;
    private RadioButton rbtn_new, rbtn_finish, rbtn_cancel;
    private PullToRefreshListView listView;
    private BaseAdapter baseAdapter;
    /**
     * Single backing list for the adapter, shared by every tab; each reload clears it first, and
     * pages from getData are appended to it.
     */
    List<OrderInfo> orderLists = new ArrayList<OrderInfo>();
    /**
     * Also read by the adapter and by every response callback, which drops its result when this no
     * longer matches the tab that asked.
     */
    private int type = 0; //0:新订单 1：已完成订单 2：已取消订单
    private SharedPreferences sp;
    private HttpUtil httpUtil = new HttpUtil();
    /**
     * 1-based page number sent as pageno; reset to 1 on every tab switch or pull-down and raised
     * by pull-up.
     */
    private int pageNum = 1;
    private int pageSize =20;
    private String userId = "";
    /**
     * Mirrors onHiddenChanged so that onResume does not reload while the fragment is hidden.
     */
    private boolean isHidden = false;
    /**
     * Adapter index of the finished order last opened; onActivityResult uses it to switch that row
     * to the reporting state. Stays -1 until a finished order is tapped.
     */
    private int position = -1;
    private SuperToast superToast;
    private ProgressDialog progressDialog;
    /**
     * Set only by the empty-view tap and cleared by every response callback, so repeated taps on
     * the empty view start no extra request while one is pending.
     */
    private boolean isLoading = false;



    /**
     * The new tab is checked before its listener is attached, so no load starts here; the first
     * load comes from onResume, which runs after this method. All listeners use baseAdapter, which
     * is assigned further down but before any user event can fire.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        navigationBar = (NavigationBar) getView().findViewById(R.id.navigationBar);
        navigationBar.init();
        navigationBar.setTitle("订单列表");
        navigationBar.hideLeftButton();
        listView = (PullToRefreshListView) getView().findViewById(R.id.pull_refresh_list);
        // Inflated without a parent; setEmptyView shows it whenever the adapter has no rows.
        TextView emptyView = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.empty_view, null);
        emptyView.setText("暂无订单");
        listView.setEmptyView(emptyView);
        rbtn_new = (RadioButton) getView().findViewById(R.id.rbtn_new);
        rbtn_finish = (RadioButton) getView().findViewById(R.id.rbtn_finish);
        rbtn_cancel = (RadioButton) getView().findViewById(R.id.rbtn_cancel);
        rbtn_new.setChecked(true);
        // Read once; an absent key gives an empty driverid in every request.
        sp = getActivity().getSharedPreferences("daijia", Activity.MODE_PRIVATE);
        userId = sp.getString("userid","");

        emptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The empty view is only visible when the list is empty, so a tap acts as a retry
                // for the current tab.
                if(!isLoading){
                    isLoading=true;
                    showDialog("加载中...");
                    if(type == 0){
                        orderLists.clear();
                        baseAdapter.notifyDataSetChanged();
                        // The second showDialog only replaces the message, because showDialog
                        // reuses the open dialog.
                        showDialog("刷新中...");
                        getNewOrderData();
                    }else{
                        pageNum = 1;
                        orderLists.clear();
                        getData();
                    }
                }
            }
        });

        rbtn_new.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // onCheckedChanged fires for the button being unchecked as well as the one being
                // checked; only the newly checked one acts, so each tab switch runs one reload.
                if (b) {
                    type = 0;
                    orderLists.clear();
                    baseAdapter.notifyDataSetChanged();
                    pageNum = 1;
                    showDialog("加载中...");
                    getNewOrderData();
                }
            }
        });
        rbtn_finish.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    type = 1;
                    orderLists.clear();
                    baseAdapter.notifyDataSetChanged();
                    pageNum = 1;
                    showDialog("加载中...");
                    getData();
                }
            }
        });
        rbtn_cancel.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    type = 2;
                    orderLists.clear();
                    baseAdapter.notifyDataSetChanged();
                    pageNum = 1;
                    showDialog("加载中...");
                    getData();
                }
            }
        });
        // getView's layout depends on the current type, so every type switch must notify the
        // adapter; the tab listeners do so right after clearing the list.
        baseAdapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return orderLists.size();
            }

            @Override
            public Object getItem(int position) {
                return orderLists.get(position);
            }

            @Override
            public long getItemId(int position) {
                // Item ids are just positions; the click handler looks orders up by index.
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ViewHolder viewHolder;
                // ViewHolder caches the four child views in the row's tag so recycled rows skip
                // findViewById.
                if (convertView == null) {
                    viewHolder = new ViewHolder();
                    convertView = View.inflate(getActivity(), R.layout.order_item, null);
                    viewHolder.btn_orderstatus = (TextView) convertView.findViewById(R.id.btn_orderstatus);
                    viewHolder.tv_address = (TextView) convertView.findViewById(R.id.tv_address);
                    viewHolder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
                    viewHolder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
                    convertView.setTag(viewHolder);
                } else {
                    viewHolder = (ViewHolder) convertView.getTag();
                }
                OrderInfo orderInfo = orderLists.get(position);
                switch (type){
                    case 0:
                        // Visibility and enabled state are reset first because a recycled row may
                        // come from the cancelled tab (invisible button) or from a disabled
                        // status.
                        viewHolder.btn_orderstatus.setVisibility(View.VISIBLE);
                        viewHolder.btn_orderstatus.setEnabled(true);
                        viewHolder.tv_name.setText(orderInfo.getUserName());
                        viewHolder.tv_address.setText(orderInfo.getAgentAddress());
                        viewHolder.tv_time.setText(orderInfo.getOrderDate());
                        //0：下单 1：已完成 2：取消接单 3：无人接单 4：已接单 5：已确认订单 6：已开始代驾 7：代驾中
                        int status = orderInfo.getStatus();
                        // Statuses 0, 2, 3 and 7 keep the button enabled from the reset above; 1,
                        // 5 and 6 disable it.
                        switch (status){
                            case 0:
                                viewHolder.btn_orderstatus.setText("下单");
                                break;
                            case 1:
                                viewHolder.btn_orderstatus.setText("已完成");
                                viewHolder.btn_orderstatus.setEnabled(false);
                                break;
                            case 2:
                                viewHolder.btn_orderstatus.setText("取消接单");
                                break;
                            case 3:
                                viewHolder.btn_orderstatus.setText("无人接单");
                                break;
                            case 4:
                                viewHolder.btn_orderstatus.setText("已接单");
                                viewHolder.btn_orderstatus.setEnabled(true);
                                break;
                            case 5:
                                viewHolder.btn_orderstatus.setText("已确认订单");
                                viewHolder.btn_orderstatus.setEnabled(false);
                                break;
                            case 6:
                                viewHolder.btn_orderstatus.setText("已开始代驾");
                                viewHolder.btn_orderstatus.setEnabled(false);
                                break;
                            case 7:
                                // For status 7 the isuserpay flag picks the label; 1 is also the
                                // case the click handler routes to OrderBillingConfirmActivity.
                                int isuserpay = orderInfo.getIsUserPay();
                                if(isuserpay == 1){
                                    viewHolder.btn_orderstatus.setText("未确认支付");
                                }else{
                                    viewHolder.btn_orderstatus.setText("代驾中");
                                }

                                break;
                        }
                        break;
                    case 1:
                        viewHolder.tv_name.setText(orderInfo.getUserName());
                        viewHolder.tv_address.setText(orderInfo.getAgentAddress());
                        viewHolder.tv_time.setText(orderInfo.getOrderDate());
                        viewHolder.btn_orderstatus.setVisibility(View.VISIBLE);
                        // isreport 0 leaves the button enabled; 2 is the value onActivityResult
                        // writes after a report returns OK; any other value counts as already
                        // reported.
                        int isreport = orderInfo.getIsReport();
                        if(isreport == 0){
                            viewHolder.btn_orderstatus.setText("未报单");
                            viewHolder.btn_orderstatus.setEnabled(true);
                        }else if(isreport == 2){
                            viewHolder.btn_orderstatus.setText("报单中");
                            viewHolder.btn_orderstatus.setEnabled(false);
                        }else {
                            viewHolder.btn_orderstatus.setText("已报单");
                            viewHolder.btn_orderstatus.setEnabled(false);
                        }
                        break;
                    case 2:
                        viewHolder.tv_name.setText(orderInfo.getUserName());
                        viewHolder.tv_address.setText(orderInfo.getAgentAddress());
                        viewHolder.tv_time.setText(orderInfo.getOrderDate());
                        // INVISIBLE rather than GONE keeps the row laid out the same size as in
                        // the other tabs.
                        viewHolder.btn_orderstatus.setVisibility(View.INVISIBLE);
                        break;
                }
                return convertView;
            }

            class ViewHolder {
                TextView btn_orderstatus, tv_name, tv_address, tv_time;
            }
        };
        listView.setAdapter(baseAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Click positions are one ahead of adapter indexes, hence the i-1: tapping i = 3
                // opens orderLists.get(2), while i = 0 or a position past the list is ignored.
                if (i > 0 && orderLists.size()> (i-1)) {
                    Intent intent = new Intent();
                    OrderInfo orderInfo = orderLists.get(i - 1);
                    switch (type){
                        case 1:
                            // Only finished orders record the index, since only their result
                            // changes a single row in place.
                            position = i-1;
                            intent.setClass(getActivity(), OrderDetailFinishActivity.class);
                            break;
                        case 2:
                            intent.setClass(getActivity(), OrderDetailCancelActivity.class);
                            break;
                        default:
                            // New-tab orders go to OrderDetailNewActivity as UNCONFIRMED when
                            // status is 4, to the billing screen when status is 7 and isUserPay is
                            // 1, and otherwise to OrderDetailNewActivity as CONFIRMED.
                            int status = orderInfo.getStatus();
                            if(status == 4){
                                intent.setClass(getActivity(), OrderDetailNewActivity.class);
                                intent.putExtra("flag", OrderDetailNewActivity.UNCONFIRMED);
                            }else if(status == 7 && orderInfo.getIsUserPay() == 1){
                                intent.setClass(getActivity(),OrderBillingConfirmActivity.class);
                            } else {
                                intent.putExtra("flag", OrderDetailNewActivity.CONFIRMED);
                                intent.setClass(getActivity(), OrderDetailNewActivity.class);
                            }
                            break;
                    }
                    // Every detail screen gets the order number; request code 0 ties the reply to
                    // onActivityResult.
                    intent.putExtra("orderNumber", orderInfo.getOrderNumber());
                    startActivityForResult(intent, 0);
                }

            }
        });

        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Pull-down always restarts from page 1 with an emptied list, choosing the
                // endpoint by tab.
                pageNum = 1;
                orderLists.clear();
                baseAdapter.notifyDataSetChanged();
                if (type == 0) {
                    getNewOrderData();
                } else {
                    getData();
                }
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Pull-up always goes through getData with the current type, asking for the next
                // page; getData's error path lowers pageNum again.
                pageNum++;
                getData();
            }
        });

    }



    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container.
        return inflater.inflate(R.layout.order_list_layout, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads only the new tab each time the fragment resumes; history tabs keep their rows.
        if(!isHidden){
            if (type == 0) {
                orderLists.clear();
                baseAdapter.notifyDataSetChanged();
                showDialog("刷新中...");
                getNewOrderData();
            }
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Stored for onResume; showing the fragment on the new tab reloads it the same way
        // onResume does.
        isHidden = hidden;
        if(!hidden) {
            if (type == 0) {
                orderLists.clear();
                baseAdapter.notifyDataSetChanged();
                showDialog("刷新中...");
                getNewOrderData();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the request code used by the click handler is handled, and only when the detail
        // screen ended with RESULT_OK.
        if (resultCode == Activity.RESULT_OK && requestCode == 0) {
            if (type == 0) {
                orderLists.clear();
                baseAdapter.notifyDataSetChanged();
                showDialog("刷新中...");
                getNewOrderData();
            }else if(type == 1){
                // Marks the row as reporting (isreport 2) locally instead of reloading, so the
                // loaded pages stay as they are.
                if(position >=0){
                    orderLists.get(position).setIsReport(2);
                    baseAdapter.notifyDataSetChanged();
                }
            }
        }


    }

    /**
     * Requests one page of history orders for the current tab, sending type as orderstatus with
     * pageNum and pageSize, and appends the returned viewlist entries to orderLists.
     */
    private void getData() {
        // Captured so a reply that arrives after the user switched tabs can be told apart and
        // dropped.
        final int requestType = type;
        RequestParams rp = new RequestParams();
        rp.addBodyParameter("driverid", userId);
        rp.addBodyParameter("orderstatus", String.valueOf(type));
        rp.addBodyParameter("pageno", String.valueOf(pageNum));
        rp.addBodyParameter("pagesize", String.valueOf(pageSize));
        httpUtil.getString(Constants.serverUrl + "orderinfo/driverOrderHistoryList", rp, new CallBack() {
            @Override
            public void run(boolean isError, Object data) {
                // Loading flag, dialog and refresh indicator are cleared before the stale check so
                // none stays stuck when a reply is dropped.
                isLoading = false;
                dissmissDialog();
                listView.onRefreshComplete();
                if (requestType != type) return;   // another tab was chosen meanwhile
                if (isError) {
                    // A failed page is given back: failing on page 3 sets pageNum to 2, so the
                    // next pull-up asks for page 3 again; failing on page 1 goes to 0 and is
                    // clamped back to 1.
                    pageNum--;
                    if(pageNum<1){
                        pageNum=1;
                    }
                    showToast(data.toString());
                } else {
                    JSONObject jsonObject = (JSONObject) data;
                    String msg = jsonObject.optString("message");
                    int code = jsonObject.optInt("code");
                    // code 0 is success; any other code shows the server's message and adds
                    // nothing.
                    if (code == 0) {
                        JSONArray jsa;
                        // A missing viewlist is treated as an empty page.
                        if (jsonObject.optJSONArray("viewlist") == null) {
                            jsa = new JSONArray();
                        }else {
                            jsa = jsonObject.optJSONArray("viewlist");
                        }
                        if (jsa.length() > 0) {
                            for (int i = 0; i < jsa.length(); i++) {
                                JSONObject obj = jsa.optJSONObject(i);
                                OrderInfo info = new OrderInfo();
                                info.setDriverId(obj.optString("driverid"));
                                info.setDriverName(obj.optString("drivername"));
                                info.setDriverPhone(obj.optString("driverphone"));
                                info.setDriverWorkNumber(obj.optString("driverworknumber"));
                                info.setOrderDate(obj.optString("orderdate"));
                                info.setOrderId(obj.optString("orderid"));
                                info.setOrderNumber(obj.optString("ordernumber"));
                                info.setUserPhone(obj.optString("userphone"));
                                info.setStatus(obj.optInt("status"));
                                info.setDrivingYears(obj.optString("drivingyears"));
                                info.setUserName(obj.optString("username"));
                                info.setAgentAddress(obj.optString("agentaddress"));
                                info.setIsReport(obj.optInt("isreport"));
                                info.setIsUserPay(obj.optInt("isuserpay"));
                                orderLists.add(info);
                            }
                            baseAdapter.notifyDataSetChanged();
                        } else {
                            // An empty page leaves pageNum unchanged, so a later pull-up asks for
                            // the page after it; the toast tells the end of further pages apart
                            // from no orders at all.
                            if (pageNum > 1) {
                                showToast("没有更多了！");
                            }
                            if (pageNum == 1) {
                                showToast("没有订单消息！");
                            }
                        }

                    } else {
                        showToast(msg);
                    }
                }
            }
        });
    }

    /**
     * 获取新订单
     */
    private void getNewOrderData() {
        // Cleared before the request so the reply fills an empty list; the new tab holds at most
        // one order.
        orderLists.clear();
        RequestParams rp = new RequestParams();
        rp.addBodyParameter("driverid", userId);
        // This endpoint returns at most one accepted order as fields on the top-level object
        // rather than a list, and no paging is sent.
        httpUtil.getString(Constants.serverUrl + "orderinfo/getUserOrDriverAlreadyAcceptOrder", rp, new CallBack() {
            @Override
            public void run(boolean isError, Object data) {
                isLoading = false;
                dissmissDialog();
                listView.onRefreshComplete();
                // Checks the live type only, since any tab other than the new one means the reply
                // is stale.
                if (type != 0) return;   // another tab was chosen meanwhile
                if (isError) {
                    showToast(data.toString());
                } else {
                    JSONObject jsonObject = (JSONObject) data;
                    String msg = jsonObject.optString("message");
                    int code = jsonObject.optInt("code");
                    if (code == 0) {
                        // A success reply without ordernumber means no current order, so the list
                        // stays empty and the empty view shows. isreport is not read here because
                        // new-tab rows don't use it.
                        if(jsonObject.has("ordernumber")){
                            OrderInfo info = new OrderInfo();
                            info.setDriverId(jsonObject.optString("driverid"));
                            info.setDriverName(jsonObject.optString("drivername"));
                            info.setDriverPhone(jsonObject.optString("driverphone"));
                            info.setDriverWorkNumber(jsonObject.optString("driverworknumber"));
                            info.setOrderDate(jsonObject.optString("orderdate"));
                            info.setOrderId(jsonObject.optString("orderid"));
                            info.setOrderNumber(jsonObject.optString("ordernumber"));
                            info.setUserPhone(jsonObject.optString("userphone"));
                            info.setStatus(jsonObject.optInt("status"));
                            info.setDrivingYears(jsonObject.optString("drivingyears"));
                            info.setUserName(jsonObject.optString("username"));
                            info.setAgentAddress(jsonObject.optString("agentaddress"));
                            info.setIsUserPay(jsonObject.optInt("isuserpay"));
                            orderLists.add(info);
                            baseAdapter.notifyDataSetChanged();
                        }

                    } else {
                        showToast(msg);
                    }
                }
            }
        });
    }

    /**
     * One SuperToast is created lazily and reused; a new message while it is showing only replaces
     * the text instead of showing a second toast.
     */
    private void showToast(String str){
        if(superToast==null){
            superToast=new SuperToast(getActivity());
        }
        superToast.setText(str);
        if(!superToast.isShowing()){
            superToast.show();
        }
    }

    /**
     * Same lazy single instance for the progress dialog; calling again while it is open changes
     * only the message, so callers can call it repeatedly.
     */
    private void showDialog(String message) {
        if(progressDialog == null){
            progressDialog = new ProgressDialog(getActivity(), R.style.Theme_CustomDialog);
        }
        progressDialog.setMessage(message);
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    /**
     * Does nothing if no dialog was ever created or it is already closed, so every response
     * callback can call it unconditionally.
     */
    private void dissmissDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
