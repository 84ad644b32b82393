/*
 * Shows a warning that cannot be cancelled, with an OK button that stays locked while a countdown
 * runs. setWarningTime sets the number of seconds, and can also save the absolute end time in
 * shared preferences under WARNING_TIME. show then locks the button and starts a Timer that ticks
 * once per second. Each tick posts its work to the Activity's UI thread. When the countdown
 * reaches zero, the button is unlocked, the time text becomes the confirm label, and the saved end
 * time is cleared.
 */
package com.zendaza.argo.Dialog;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zendaza.argo.Base.BaseDialog;
import com.zendaza.argo.R;
import com.zendaza.argo.Utils.Utils;

import java.util.Timer;
import java.util.TimerTask;

public class WarningDialog extends BaseDialog {
    private Activity mActivity;
    private TextView dialog_warning_time;
    private int mWarningTime = 0;

    public WarningDialog(Context context) {
        super(context);
        setContentView(R.layout.dialog_warning);

        // mActivity is only set when the context is an Activity, and the timer and okBtnSetEnabled
        // both rely on it.
        if(context instanceof Activity)mActivity = (Activity) context;

        // onCreate is called here so that dialog_warning_time is bound before setWarningTime can
        // update it.
        onCreate(null);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        // Back presses and touches outside the dialog do not close it, so the unlocked OK button
        // is the only way to dismiss it.
        setCancelable(false);

        dialog_warning_time = findViewById(R.id.dialog_warning_time);

        initComponent();
    }

    private void initComponent() {
        findViewById(R.id.dialog_warning_ok_btn).setOnClickListener(v-> dismiss());
    }

    /**
     * The saved value is an end time in milliseconds, not a duration. For example, 345 seconds
     * starting at time T is stored as T + 345000.
     */
    public void setWarningTime(int warningTime,boolean isSaveSharedPref) {
        mWarningTime = warningTime;
        setTimeText(warningTime);

        if(isSaveSharedPref)
            Utils.putSharedPrefString("WARNING_TIME",String.valueOf(System.currentTimeMillis() + mWarningTime * 1000));
    }

    /**
     * The input is in seconds. For example, 125 gives minutes = 2 and seconds = 5, which is shown
     * as "02:05".
     */
    private void setTimeText(int totalSeconds) {
        int minutes = totalSeconds / 60;
        int seconds = totalSeconds % 60;

        // 텍스트 설정 ex) 05:45
        String mm = String.format("%02d", minutes);
        String ss = String.format("%02d", seconds);

        if(dialog_warning_time != null)dialog_warning_time.setText(mm+":"+ss);
    }

    /**
     * Every call locks the button again and starts a new timer.
     */
    @Override
    public void show() {
        super.show();

        okBtnSetEnabled(false);
        startTimer();
    }

    /**
     * The first tick runs immediately, and each tick shows the current value and then decrements
     * it. Starting from 3, the ticks show 03, 02 and 01, and the fourth tick, about three seconds
     * after show, unlocks the button and stops the timer.
     */
    private void startTimer() {
        Timer timer = new Timer();
        TimerTask tickTask = new TimerTask() {
            @Override
            public void run() {
                mActivity.runOnUiThread(()->{
                    try{
                        if(mWarningTime > 0){
                            setTimeText(mWarningTime);
                            mWarningTime--;
                        }else {
                            okBtnSetEnabled(true);

                            ((TextView)findViewById(R.id.dialog_warning_time)).setText(mActivity.getString(R.string.LN_CONFIRM));
                            Utils.putSharedPrefString("WARNING_TIME",null);
                            timer.cancel();
                        }
                    }catch (java.lang.NullPointerException e){
                        Utils.putSharedPrefString("WARNING_TIME",null);
                        timer.cancel();
                    }
                });
            }
        };
        timer.schedule(tickTask,0,1000);
    }

    /**
     * The enabled flag, the background drawable and the lock icon's visibility are always switched
     * together.
     */
    private void okBtnSetEnabled(boolean isEnable) {
        if (isEnable) {
            findViewById(R.id.dialog_warning_ok_btn).setEnabled(true);
            findViewById(R.id.dialog_warning_ok_btn).setBackground(mActivity.getResources().getDrawable(R.drawable.bg_warning_btn_enable));
            findViewById(R.id.dialog_warning_lock_img).setVisibility(View.GONE);
        } else {
            findViewById(R.id.dialog_warning_ok_btn).setEnabled(false);
            findViewById(R.id.dialog_warning_ok_btn).setBackground(mActivity.getResources().getDrawable(R.drawable.bg_warning_btn));
            findViewById(R.id.dialog_warning_lock_img).setVisibility(View.VISIBLE);
        }
    }
}
