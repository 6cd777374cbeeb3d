/*
 * Runs the driver's status screen: an idle/in-service radio pair, three action buttons and a child
 * container that switches between normal, waiting and driving fragments. Each button records an
 * action code in type and opens a confirm dialog. Confirming sends one of three server requests,
 * and each success callback updates the buttons and swaps the child fragment. Finishing opens the
 * billing activity, and an OK result from it resets the screen to idle. getData asks the server
 * for the driver's accepted order and stores the result in BaseApplication static fields, which
 * then drive the radio pair. Child fragments are paused before a dialog and resumed on cancel or
 * on a failed finish.
 */
package com.garbenor.chauffeurdrive.driver.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import cn.sinata.CallBack;
import cn.sinata.ProgressDialog;

import com.github.johnpersano.supertoasts.SuperToast;
import com.lidroid.xutils.http.RequestParams;
import com.garbenor.chauffeurdrive.driver.net.HttpUtil;
import com.garbenor.chauffeurdrive.driver.phone.BaseApplication;
import com.garbenor.chauffeurdrive.driver.phone.MainActivity;
import com.garbenor.chauffeurdrive.driver.phone.OrderBillingActivity;
import com.garbenor.chauffeurdrive.driver.phone.OrderBillingConfirmActivity;
import com.garbenor.chauffeurdrive.driver.view.NavigationBar;
import com.garbenor.chauffeurdrive.driver.util.Constants;
import com.garbenor.chauffeurdrivedriver.R;

import org.json.JSONObject;

public class DriverStatusFragment extends Fragment {
    private NavigationBar navigationBar;
    private RadioButton rbtn_empty;
    private RadioButton rbtn_services;
    private Button btn_finish_billing;//完成计费
    private Button btn_start_waitting;//开始等待
    private Button btn_start_driving;//开始代驾
    /**
     * Mirrors the last onHiddenChanged value, so onResume does not refresh from the server while
     * this fragment is hidden.
     */
    private boolean isHidden = false;
    private HttpUtil httpUtil;
    private SharedPreferences sp;
    private String userId;
    /**
     * Set only in getData when the server reports an order number. Until then it stays null, and
     * that value is what the three action requests send.
     */
    private String orderNumber;
    private ProgressDialog progressDialog;
    /**
     * Request code for the billing activity; onActivityResult reacts only to this code combined
     * with RESULT_OK.
     */
    private static final int BILLING = 1;//计费
    private SuperToast superToast;
    /**
     * Action code: -1 none yet, 0 wait, 1 drive, 2 finish billing. Each button sets it before its
     * dialog, and the dialog's confirm side dispatches on it. It is never reset, so after a finish
     * it stays 2 and automatic refreshes resume.
     */
    private int type = -1;
    /**
     * Stays true until a start-waiting or start-driving request succeeds, and blocks finish
     * billing while true. An OK billing result sets it back to true.
     */
    private boolean isFirst=true;

    public DriverStatusFragment() {
        // Created in the constructor, so it exists before any lifecycle callback can call getData.
        httpUtil = new HttpUtil();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.driver_status_layout, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Added only on first creation; after recreation the child FragmentManager restores
        // whichever child was showing.
        if (savedInstanceState == null) {
            changeFragment(new NormalStatusFragment(), "normal");
        }
        navigationBar = (NavigationBar) getView().findViewById(R.id.navigationBar);
        navigationBar.init();
        navigationBar.setTitle("状态");
        navigationBar.hideLeftButton();
        // This preferences file supplies the userid that getData sends as driverid.
        sp = getActivity().getSharedPreferences("daijia", Context.MODE_PRIVATE);

        rbtn_empty = (RadioButton) getView().findViewById(R.id.rbtn_empty);
        rbtn_services = (RadioButton) getView().findViewById(R.id.rbtn_services);
        btn_finish_billing = (Button) getView().findViewById(R.id.btn_finish_billing);
        btn_start_waitting = (Button) getView().findViewById(R.id.btn_start_waitting);
        btn_start_driving = (Button) getView().findViewById(R.id.btn_start_driving);
        // Going idle disables all three buttons, restores their default text and selection, and
        // puts the normal child back in the container.
        rbtn_empty.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    btn_finish_billing.setEnabled(false);
                    btn_start_waitting.setEnabled(false);
                    btn_start_driving.setEnabled(false);
                    btn_start_waitting.setSelected(false);
                    btn_start_driving.setSelected(false);
                    btn_start_waitting.setText("开始等待");
                    btn_start_driving.setText("开始代驾");
                    changeFragment(new NormalStatusFragment(), "normal");
                }
            }
        });
        // Going in service only re-enables and resets the buttons; the current child fragment is
        // left in place.
        rbtn_services.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    btn_finish_billing.setEnabled(true);
                    btn_start_waitting.setEnabled(true);
                    btn_start_driving.setEnabled(true);
                    btn_start_waitting.setSelected(false);
                    btn_start_driving.setSelected(false);
                    btn_start_waitting.setText("开始等待");
                    btn_start_driving.setText("开始代驾");
                }
            }
        });
        btn_finish_billing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 完成计费
                System.out.println("---->"+type);
                // isFirst is still true when neither start request has succeeded, so there is
                // nothing to settle yet.
                if (isFirst){
                    showToast("您还没有开始代驾，不能完成结算！");
                }else {
                    // Both children are paused while the dialog is open; cancelling or a failed
                    // finish request resumes them.
                    type = 2;
                    WaitingStatusFragment waitingStatusFragment= (WaitingStatusFragment) getChildFragmentManager().findFragmentByTag("wait");
                    if (waitingStatusFragment!=null){
                        waitingStatusFragment.pause();
                    }
                    DrivingStatusFragment drivingStatusFragment= (DrivingStatusFragment) getChildFragmentManager().findFragmentByTag("driving");
                    if (drivingStatusFragment!=null){
                        drivingStatusFragment.pause();
                    }
                    showAlertDialog("确认完成结算？", "取消", "确认");

                }
            }
        });
        btn_start_waitting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is paused here, but cancelling still calls resume on whichever children
                // exist.
                type = 0;
                showAlertDialog("确认开始等待？", "取消", "确认");
            }
        });
        btn_start_driving.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                type = 1;
                // Only the waiting child is paused here, because the driving child is not running
                // before driving starts.
                WaitingStatusFragment waitingStatusFragment= (WaitingStatusFragment) getChildFragmentManager().findFragmentByTag("wait");
                if (waitingStatusFragment!=null){
                    waitingStatusFragment.pause();
                }
                showAlertDialog("确认开始代驾？", "取消", "确认");
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result from billing clears the busy state and waitmoney. Checking the empty
        // radio, if it was not already checked, fires its listener, which disables the buttons and
        // restores the normal child.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == BILLING) {
                BaseApplication.isBusy = false;
                BaseApplication.waitmoney = 0;
                isFirst = true;
                rbtn_empty.setChecked(!BaseApplication.isBusy);
                rbtn_services.setChecked(BaseApplication.isBusy);
            }
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        isHidden = hidden;
        // Skips the server check while type is 0 or 1. For example, after starting to drive (type
        // 1), returning to this tab keeps the current state; after finishing (type 2), it
        // refreshes.
        if (!hidden && type != 1 && type != 0) {
            getData(null);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Same rule as onHiddenChanged, gated on the fragment being visible.
        if (!isHidden && type != 1 && type != 0) {
            getData(null);
        }
    }

    /**
     * Public entry point that forwards msg, which getData passes on to the billing confirm screen
     * when the user has paid.
     */
    public void refresh(String msg) {
        System.err.println("----refresh----");
        getData(msg);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * commitAllowingStateLoss lets swaps made from network callbacks go through even after state
     * has been saved. Any exception is printed and the swap is dropped.
     */
    private void changeFragment(Fragment fragment, String tag) {
        try {
            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            ft.replace(R.id.fragment_container, fragment, tag);
            ft.commitAllowingStateLoss();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * On code 0 with an ordernumber, the order is stored and the driver marked busy; isuserpay
     * equal to 1 also opens the confirm screen. On code 0 without an ordernumber, the driver is
     * marked idle. Any other code shows the server message. A transport error changes nothing.
     */
    private void getData(final String message) {
        userId = sp.getString("userid", "");
        RequestParams params = new RequestParams();
        params.addBodyParameter("driverid", userId);
        httpUtil.getString(Constants.serverUrl + "orderinfo/getUserOrDriverAlreadyAcceptOrder", params, new CallBack() {
            @Override
            public void run(boolean isError, Object data) {
                // getData never shows the progress dialog itself; this closes any that is still
                // open.
                dissmissDialog();
                if (!isError) {
                    JSONObject json = (JSONObject) data;
                    String msg = json.optString("message");
                    int code = json.optInt("code");
                    if (code == 0) {
                        if (json.has("ordernumber")) {
                            BaseApplication.orderNumber = json.optString("ordernumber");
                            BaseApplication.isBusy = true;
                            orderNumber = BaseApplication.orderNumber;
                            int isuserpay = json.optInt("isuserpay");
                            // The activity check guards the Intent, since the callback can arrive
                            // after the fragment has detached.
                            if (isuserpay == 1 && getActivity() != null) {
                                Intent intent = new Intent(getActivity(), OrderBillingConfirmActivity.class);
                                intent.putExtra("orderNumber", orderNumber);
                                if (message!=null){
                                    intent.putExtra("msg",message);
                                }
                                startActivity(intent);
                            }


                        } else {
                            BaseApplication.isBusy = false;
                        }
                        // Setting the radios fires their listeners, so busy re-enables the buttons
                        // and idle swaps in the normal child.
                        rbtn_empty.setChecked(!BaseApplication.isBusy);
                        rbtn_services.setChecked(BaseApplication.isBusy);
                    } else {
                        showToast(msg);
                    }
                }
            }
        });
    }

    /**
     * A single SuperToast is reused: its text is replaced even while it is showing, and show is
     * called only when it is not already visible.
     */
    private void showToast(String msg) {
        if (superToast == null) {
            superToast = new SuperToast(getActivity());
        }
        superToast.setText(msg);
        if (!superToast.isShowing()) {
            superToast.show();
        }
    }

    /**
     * The progress dialog is created once and reused, with only its message changing.
     */
    private void showDialog(String msg) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getActivity(), R.style.Theme_CustomDialog);
        }
        progressDialog.setMessage(msg);
        if (!progressDialog.isShowing())
            progressDialog.show();
    }

    private void dissmissDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Builds a new dialog on every call. The left label resumes any paused children, and the right
     * label dispatches on type; both dismiss the dialog.
     */
    private void showAlertDialog(String content, String left, String right) {
        final Dialog dialog = new Dialog(getActivity(), R.style.Dialog);
        View view = View.inflate(getActivity(), R.layout.dialog_layout, null);
        TextView tv_content = (TextView) view.findViewById(R.id.tv_content);
        TextView tv_left = (TextView) view.findViewById(R.id.tv_left);
        TextView tv_right = (TextView) view.findViewById(R.id.tv_right);
        tv_left.setText(left);
        tv_right.setText(right);
        tv_content.setText(content);
        tv_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Lookups are by tag, and a replace leaves at most one child, so usually only one
                // of the two resumes does anything.
                WaitingStatusFragment waitingStatusFragment= (WaitingStatusFragment) getChildFragmentManager().findFragmentByTag("wait");
                if (waitingStatusFragment!=null){
                    waitingStatusFragment.resume();
                }
                DrivingStatusFragment drivingStatusFragment= (DrivingStatusFragment) getChildFragmentManager().findFragmentByTag("driving");
                if (drivingStatusFragment!=null){
                    drivingStatusFragment.resume();
                }
                dialog.dismiss();
            }
        });
        tv_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If type is -1 no request is sent, but the dialog is still dismissed.
                if (type == 0) {//等待
                    startWaitting();
                } else if (type == 1) {//代驾
                    startDriving();
                } else if (type == 2) {//完成计费
                    updateDrivingStatus();
                }
                dialog.dismiss();
            }
        });
        // back closes the dialog as 取消 does
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                tv_left.performClick();
            }
        });
        dialog.setContentView(view);
        dialog.show();
    }

    /**
     * 开始等待
     */
    private void startWaitting() {
        // On success, waiting shows as selected and disabled, driving becomes available, and a new
        // waiting child carrying orderNumber replaces the current one under the tag "wait".
        showDialog("开始等待...");
        RequestParams params = new RequestParams();
        params.addBodyParameter("ordernumber", orderNumber);
        httpUtil.getString(Constants.serverUrl + "driver/driverStartWait", params, new CallBack() {
            @Override
            public void run(boolean isError, Object data) {
                dissmissDialog();
                if (!isError) {
                    JSONObject json = (JSONObject) data;
                    int code = json.optInt("code");
                    String msg = json.optString("message");
                    if (code == 0) {
                        isFirst=false;
                        btn_start_waitting.setText("等待中...");
                        btn_start_waitting.setSelected(true);
                        btn_start_waitting.setEnabled(false);
                        btn_start_driving.setText("开始代驾");
                        btn_start_driving.setSelected(false);
                        btn_start_driving.setEnabled(true);
                        WaitingStatusFragment waitingStatusFragment = new WaitingStatusFragment();
                        Bundle extra = new Bundle();
                        extra.putString("orderNumber", orderNumber);
                        waitingStatusFragment.setArguments(extra);
                        changeFragment(waitingStatusFragment, "wait");


                    } else {
                        // Failure messages go through MainActivity, so the host activity must be
                        // that class.
                        if (getActivity() != null)
                            ((MainActivity) getActivity()).showMyToast(msg);
                    }
                }
            }
        });
    }

    /**
     * 开始代驾
     */
    private void startDriving() {
        // The current position is read from BaseApplication and sent as strings by string
        // concatenation.
        showDialog("开始代驾...");
        RequestParams params = new RequestParams();
        params.addBodyParameter("ordernumber", orderNumber);
        params.addBodyParameter("longitude", BaseApplication.lng+"");
        params.addBodyParameter("latitude", BaseApplication.lat+"");
        httpUtil.getString(Constants.serverUrl + "orderinfo/agentDrivering", params, new CallBack() {
            @Override
            public void run(boolean isError, Object data) {
                dissmissDialog();
                if (!isError) {
                    JSONObject json = (JSONObject) data;

                    int code = json.optInt("code");
                    String msg = json.optString("message");
                    if (code == 0) {
                        isFirst=false;
                        // startDate is stored in milliseconds from the moment the server accepts
                        // the start.
                        BaseApplication.startDate=System.currentTimeMillis();
                        btn_start_waitting.setText("开始等待");
                        btn_start_waitting.setSelected(false);
                        btn_start_waitting.setEnabled(true);
                        btn_start_driving.setText("代驾中...");
                        btn_start_driving.setSelected(true);
                        btn_start_driving.setEnabled(false);
                        DrivingStatusFragment drivingStatusFragment = new DrivingStatusFragment();
                        Bundle extra = new Bundle();
                        extra.putString("orderNumber", orderNumber);
                        drivingStatusFragment.setArguments(extra);
                        // Replacing under the tag "driving" removes the waiting child, so its tag
                        // lookup returns null afterwards.
                        changeFragment(drivingStatusFragment, "driving");


                    } else {
                        if (getActivity() != null)
                            ((MainActivity) getActivity()).showMyToast(msg);
                    }
                }
            }
        });
    }

    /**
     * 完成代驾
     */
    private void updateDrivingStatus() {
        // The end position, distance and agentmoney all come from BaseApplication fields
        // maintained outside this screen, and are sent as strings.
        showDialog("完成结算...");
        RequestParams params = new RequestParams();
        params.addBodyParameter("ordernumber", orderNumber);
        params.addBodyParameter("longitude", BaseApplication.lng+"");
        params.addBodyParameter("latitude", BaseApplication.lat+"");
        params.addBodyParameter("distance", BaseApplication.distance+"");
        params.addBodyParameter("agentmoney", BaseApplication.agentmoney+"");
        httpUtil.getString(Constants.serverUrl + "orderinfo/agentDriverEndStatus", params, new CallBack() {
            @Override
            public void run(boolean isError, Object data) {
                dissmissDialog();
                if (!isError) {
                    JSONObject json = (JSONObject) data;

                    int code = json.optInt("code");
                    String msg = json.optString("message");
                    if (code == 0) {

                        btn_start_waitting.setText("开始等待");
                        btn_start_waitting.setSelected(false);
                        btn_start_waitting.setEnabled(true);
                        btn_start_driving.setText("开始代驾");
                        btn_start_driving.setSelected(false);
                        btn_start_driving.setEnabled(true);
                        // waitTime is cleared and the buttons are reset before the activity check,
                        // so they are reset even if the fragment has detached.
                        BaseApplication.waitTime=0;
                        if (getActivity() == null) return;
                        Intent intent = new Intent(getActivity(), OrderBillingActivity.class);
                        intent.putExtra("orderNumber", orderNumber);
                        // The result comes back to onActivityResult under BILLING, where the idle
                        // state is restored.
                        startActivityForResult(intent, BILLING);


                    } else {
                        // the trip goes on: the clocks paused for the dialog run again
                        WaitingStatusFragment waitingStatusFragment = (WaitingStatusFragment) getChildFragmentManager().findFragmentByTag("wait");
                        if (waitingStatusFragment != null) waitingStatusFragment.resume();
                        DrivingStatusFragment drivingStatusFragment = (DrivingStatusFragment) getChildFragmentManager().findFragmentByTag("driving");
                        if (drivingStatusFragment != null) drivingStatusFragment.resume();
                        if (getActivity() != null)
                            ((MainActivity) getActivity()).showMyToast(msg);
                    }
                }
            }
        });
    }
}
