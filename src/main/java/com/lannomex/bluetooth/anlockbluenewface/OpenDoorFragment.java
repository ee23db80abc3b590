/*
 * Shows the open-door screen: its one button builds an open-door frame with
 * LannomexProtocolOperate and hands it to the host MainActivity to send. The first back press pops
 * the fragment back stack and returns true; later presses return false.
 */
package com.lannomex.bluetooth.anlockbluenewface;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

/**
 * 开门画面：按钮发送开门命令，锁的回复由MainActivity提示
 */
public class OpenDoorFragment extends BackHandledFragment {
    private MainActivity mActivity;
    private boolean hadIntercept;

    public static OpenDoorFragment newInstance() {
        OpenDoorFragment fragment = new OpenDoorFragment();
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the fragment is attached to any other activity.
        // The button handler relies on this reference to send.
        mActivity = (MainActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_open_door, container, false);
        Button btnOpenDoor = (Button) view.findViewById(R.id.btnOpenDoor);
        btnOpenDoor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //开门
                byte[] sendFrame = LannomexProtocolOperate.SendCommandOpenDoor();
                // The activity sends the frame. The two extra byte arguments are the same on every
                // press.
                mActivity.SendData(sendFrame, (byte) 0x16, (byte) 0x00);
            }
        });
        return view;
    }

    @Override
    protected boolean onBackPressed() {
        // hadIntercept is never reset, so once the back stack has been popped every later back
        // press returns false.
        if (hadIntercept) {
            return false;
        }
        getActivity().getFragmentManager().popBackStack();
        hadIntercept = true;
        return true;
    }
}
