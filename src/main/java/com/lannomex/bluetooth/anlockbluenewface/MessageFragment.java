/*
 * Countdown dialog whose title and timeout in milliseconds come from its arguments. onStart makes
 * a new Timer whose task fires at once and then every second. The task posts to han on the main
 * thread, which shows the remaining seconds, subtracts 1000 and dismisses the dialog once the
 * count drops below zero. onStop cancels the timer, so showing the dialog again restarts the
 * count. The cancel button sends a break command and hides the activity's m_pDialog.
 */
package com.lannomex.bluetooth.anlockbluenewface;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

public class MessageFragment extends DialogFragment {
    private String showtitle;
    private MainActivity mActivity;
    /**
     * The 10000 default is replaced in onCreate by the "timeout" argument, which reads as 0 if
     * absent.
     */
    private long lenght=10000;
    private long time;
    private Timer timer;
    private TimerTask timerTask;
    private TextView txtShowTime;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showtitle=getArguments().getString("showtitle");
        lenght =getArguments().getLong("timeout");
    }
    @Override
    public void onStart() {
        super.onStart();
        // A fresh Timer and TimerTask are made each time, because cancelled ones cannot be
        // scheduled again.
        initTimer();
        // 设置显示
        txtShowTime.setText(time/1000+"秒");
        // 开始计时
        timer.schedule(timerTask, 0, 1000);
    }

    @Override
    public void onStop() {
        super.onStop();
        // 停止计时,再次显示时onStart重新开始
        clearTimer();
    }

    private void initTimer() {
        time=lenght;
        timer = new Timer();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                Log.i("yung", time / 1000 + "");
                // 需要做的事:发送消息
                han.sendEmptyMessage(1);
            }
        };
    }

    @SuppressLint("HandlerLeak")
    Handler han = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            txtShowTime.setText(time / 1000 + "");
            // With a timeout of 3000, the ticks show 3, 2, 1 and 0; the fourth tick takes time to
            // -1000 and dismisses the dialog about three seconds after start.
            time -= 1000;
            if (time < 0) {
                txtShowTime.setEnabled(true);
                txtShowTime.setText("退出了");
                clearTimer();
                dismiss();
            }
        }
    };

    private void clearTimer() {
        // The null checks let clearTimer run twice, once from the handler and again from onStop
        // after the dismiss.
        if(timerTask!=null) {
            timerTask.cancel();
            timerTask = null;
        }
        if(timer!=null)
            timer.cancel();
        timer=null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_message, null);
        builder.setTitle(showtitle);
        txtShowTime=(TextView)view.findViewById(R.id.txtMessageTime);
        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        builder.setView(view)
                // Add action buttons
                .setPositiveButton((getString(R.string.scanner_action_cancel)), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        mActivity = (MainActivity) getActivity();
                        byte[] sendFrame= LannomexProtocolOperate.SendCommandBreak();
                        // After sending the break frame, hides the activity's m_pDialog; the
                        // button also closes this dialog, which stops the timer through onStop.
                        mActivity.SendData(sendFrame, (byte)26, (byte)33);
                        mActivity.m_pDialog.hide();
                    }
                });
        return builder.create();
    }
}
