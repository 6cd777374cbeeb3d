/*
 * Counts the driver's waiting time once a second and turns it into a wait fee, both displayed and
 * stored in BaseApplication's static fields. onCreate posts the first tick message; each tick adds
 * one second and posts the next after 1000 ms, for as long as isstop is false. pause() and
 * onDestroy break the chain by setting isstop and removing pending ticks, and resume() restarts
 * it. A recreated fragment resumes from BaseApplication.waitTime, so the count carries over.
 */
package com.garbenor.chauffeurdrive.driver.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garbenor.chauffeurdrive.driver.phone.BaseApplication;
import com.garbenor.chauffeurdrive.driver.phone.MainActivity;
import com.garbenor.chauffeurdrive.driver.util.Constants;
import com.garbenor.chauffeurdrivedriver.R;

/**
 * Description : 等待的状态
 */
public class WaitingStatusFragment extends Fragment {
    private TextView tv_time;
    private TextView tv_costs;
    /**
     * Elapsed waiting time in seconds; updateTime adds one to it per tick.
     */
    private long timeusedinsec;
    /**
     * When true, ticks stop counting and updateView returns before touching the TextViews.
     */
    private boolean isstop=false;


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        tv_time= (TextView) getView().findViewById(R.id.tv_time);
        tv_costs= (TextView) getView().findViewById(R.id.tv_costs);
        // Continues from the stored total, so recreating the fragment does not reset the clock to
        // zero.
        if(BaseApplication.waitTime>0){
            timeusedinsec=BaseApplication.waitTime;
            updateView(BaseApplication.waitTime);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.driver_status_waiting,container,false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getActivity() != null) {
            ((MainActivity) getActivity()).showMyToast("已开始等待...");
        }
        // Starts the tick chain; the handler posts each later tick itself.
        mHandler.sendEmptyMessage(Constants.UPDATE_TIME);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        isstop=true;
        mHandler.removeMessages(Constants.UPDATE_TIME);
    }

    /**
     * Pending ticks are removed and isstop set, so neither a queued message nor one already in
     * flight adds time.
     */
    public void pause(){
        isstop=true;
        mHandler.removeMessages(Constants.UPDATE_TIME);
    }
    /**
     * Sends a tick at once, which counts one second and then schedules the next at one-second
     * spacing.
     */
    public void resume(){
        isstop=false;
        mHandler.sendEmptyMessage(Constants.UPDATE_TIME);
    }
    private void updateTime(){
            timeusedinsec=timeusedinsec+1;
        updateView(timeusedinsec);
    }

    private void updateView(long time){
        // Splits seconds into clock fields, e.g. 5400 gives hour 1, minute 30, second 0 and
        // displays "01:30:00".
        int hour=(int)(time/60/60)%60;
        int minute=(int)(time/60)%60;
        int second=(int)(time%60);
        String hour_s="";
        if(hour<10)
            hour_s="0"+hour+":";
        else
            hour_s=hour+":";
        String minute_s="";
        if(minute<10)
            minute_s="0"+minute+":";
        else
            minute_s=minute+":";

        String second_s="";
        if(second<10){
            second_s="0"+second;
        }else
            second_s=second+"";
        // The fee is 20 per whole half hour: 5400 s gives 20*(1*2+30/30)=60, while 1799 s
        // (00:29:59) gives 0.
        if(minute>=30){
            BaseApplication.waitmoney=(20*((hour*2)+(minute/30)));
        }else{
           BaseApplication.waitmoney=(20*(hour*2));//按照20/30分设置
        }
        // The shared totals are written before the isstop check, so they are stored even when the
        // views are not updated.
        BaseApplication.waitTime=time;//实际在使用中这个数的计算

        if(isstop){
            return;
        }
        tv_time.setText(hour_s+minute_s+second_s);
        tv_costs.setText(BaseApplication.waitmoney+"");
    }
    @SuppressLint("HandlerLeak")
    private Handler mHandler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case Constants.UPDATE_TIME:
                    if(!isstop){
                        updateTime();
                        // Each handled tick schedules the next one second later, which keeps a
                        // single repeating chain going.
                        mHandler.sendEmptyMessageDelayed(Constants.UPDATE_TIME,1000);}
                    break;
            }
        }
    };
}
