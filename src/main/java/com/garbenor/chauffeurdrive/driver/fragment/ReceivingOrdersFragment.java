/*
 * Shows whether the driver is on duty and taking orders, by asking the server and restyling a
 * start-work button and a tip line from the answer. Views and the driver's phone number are read
 * in onActivityCreated, which runs before onResume, so each status query has both in place. The
 * query runs on every resume while the fragment is visible, each time it is shown again, and on
 * refresh(). The reply sets the button's enabled state and background, and the shared
 * MainActivity.isStartWork flag that other screens can read.
 */
package com.garbenor.chauffeurdrive.driver.fragment;

import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import cn.sinata.CallBack;

import com.lidroid.xutils.http.RequestParams;
import com.garbenor.chauffeurdrive.driver.net.HttpUtil;
import com.garbenor.chauffeurdrive.driver.phone.MainActivity;
import com.garbenor.chauffeurdrive.driver.util.Constants;
import com.garbenor.chauffeurdrivedriver.R;

import org.json.JSONObject;

public class ReceivingOrdersFragment extends Fragment {

    //判断上下班      offwork 表示当前下班   startwork表示当前是上班
    public static final int STARTWORK = 0;
    public static final int OFFWORK = 1;


    private Button btn_startWork;
    private SharedPreferences sp;

    private String phone;

    private TextView tv_tip;

    /**
     * Holds the last value passed to onHiddenChanged, so that onResume skips the query while a
     * show/hide transaction keeps this fragment hidden.
     */
    private boolean isHidden = false;

    private HttpUtil httpUtil = new HttpUtil();

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        btn_startWork = (Button) getView().findViewById(R.id.btn_startWork);
        // Mode 0 is the private mode; the phone number saved under "phone" becomes the request
        // key, and an empty string is sent if none was saved.
        sp = getActivity().getSharedPreferences("daijia", 0);
        // The button starts with the off-work look and only switches once a status reply arrives.
        btn_startWork.setBackgroundResource(R.drawable.off_work);
        phone = sp.getString("phone", "");
        tv_tip= (TextView) getView().findViewById(R.id.tv_tip);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.startwork_layout, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!isHidden) {
            getDriverStatus();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        isHidden = hidden;
        if (!hidden) {
            getDriverStatus();
        }
    }

    /**
     * Every call triggers the same server query, so the button and tip are rebuilt from the
     * server's answer.
     */
    public void refresh(int status) {
        getDriverStatus();
    }


    private AnimationDrawable animationDrawable;
    /**
     * Posts the phone number to queryDriverWorkOnlineStatus; HttpUtil calls back with isError
     * false only when a result_data object exists. Its "code" then picks one of the UI states
     * below, and a non-zero code leaves the UI unchanged.
     */
    private void getDriverStatus() {
        RequestParams params = new RequestParams();
        params.addBodyParameter("phone", phone);
        httpUtil.getString(Constants.serverUrl + "driver/queryDriverWorkOnlineStatus", params, new CallBack() {
            @Override
            public void run(boolean isError, Object data) {
                // On a network or parse failure the button is re-enabled so the driver can try
                // again; its background and the tip stay as they were.
                if(isError){
                    btn_startWork.setEnabled(true);
                }else {
                    JSONObject json = (JSONObject) data;
                    int code = json.optInt("code");
                    if (code == 0) {
                        int isonline = json.optInt("isonline");
                        if (isonline == 1) {
                            if(getActivity()!=null)
                                MainActivity.isStartWork=true;
                            btn_startWork.setEnabled(false);
                            // Setting the animation resource as the background and then reading
                            // getBackground() yields the AnimationDrawable to start; reading it
                            // before this line would give the old drawable.
                            btn_startWork.setBackgroundResource(R.anim.start_work_anim);
                            animationDrawable=null;
                            animationDrawable = (AnimationDrawable) btn_startWork.getBackground();
                            animationDrawable.start();

                            // Refines the online state: 1 hides the tip, 2 reverts the screen to
                            // off-work, and any other value (e.g. 0 when the key is absent) keeps
                            // the animation running and shows a tip that the driver already has an
                            // order.
                            int isOnworkAndOnline = json.optInt("isOnworkAndOnline");
                            if (isOnworkAndOnline==1) {
                                tv_tip.setVisibility(View.GONE);
                                tv_tip.setText("");
                            }else if(isOnworkAndOnline==2){
                                // In state 2 the driver is reported online but not reachable for
                                // pushes, so the button is re-enabled and the animation stopped so
                                // they can start work again.
                                tv_tip.setText("您还未上班或已和服务器断开连接，不能接收到订单推送，请重新上班！");
                                tv_tip.setVisibility(View.VISIBLE);
                                btn_startWork.setEnabled(true);
                                if(animationDrawable!=null&&animationDrawable.isRunning()){
                                    animationDrawable.stop();
                                }
                                if(getActivity()!=null)
                                    MainActivity.isStartWork=false;
                                btn_startWork.setBackgroundResource(R.drawable.off_work);
                            } else {
                                tv_tip.setVisibility(View.VISIBLE);
                                tv_tip.setText("您已接有订单不能接到订单推送！");
                            }
                        }else{
                            if(getActivity()!=null)
                            MainActivity.isStartWork=false;
                            btn_startWork.setEnabled(true);
                            // The animation is stopped before its background is replaced, so a
                            // running AnimationDrawable is not left behind.
                            if(animationDrawable!=null&&animationDrawable.isRunning()){
                                animationDrawable.stop();
                            }
                            btn_startWork.setBackgroundResource(R.drawable.off_work);
                        }
                    }
                }
            }
        });
    }
}
