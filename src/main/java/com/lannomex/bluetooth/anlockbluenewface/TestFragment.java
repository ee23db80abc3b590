/*
 * Fragment whose controls send lock protocol commands through the host MainActivity, clear a
 * stored preference, open time pickers and open a user screen. onAttach stores the host as
 * mActivity, then onStart finds each control in the activity's view hierarchy and attaches a
 * listener. Most command clicks build bytes with LannomexProtocolOperate and pass them to SendData
 * with two type bytes. onBackPressed pops the back stack on its first call only, with hadIntercept
 * tracking whether that has happened.
 */
package com.lannomex.bluetooth.anlockbluenewface;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.app.TimePickerDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.lannomex.bluetooth.anlockbluenewface.utility.SecurityEncode;

import java.util.Calendar;

public class TestFragment extends BackHandledFragment {
    private Button btnTestGetUser=null;
    private Button btnTestGetCount=null;
    private Button btnClearPass=null;
    private Button btnTestDoorName;
    private Button btnTestFindTime;

    /**
     * Argument keys read in onCreate; newInstance sets no arguments, so mParam1 and mParam2 stay
     * null unless a caller supplies a bundle with these keys.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;
    /**
     * Host activity, cast in onAttach; the listeners set up from btnTestDoorName onward depend on
     * onAttach having run before onStart.
     */
    private MainActivity mActivity;


    /**
     * Returns a fragment without an arguments bundle.
     */
    public static TestFragment newInstance() {
        TestFragment fragment = new TestFragment();
       return fragment;
    }

    public TestFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments may be absent, as with newInstance, so the keys are read only when a bundle
        // exists.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    /**
     * attachToRoot is false because the fragment machinery adds the returned view to the container
     * itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_test, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Views are found through the activity rather than this fragment's own view, which works
        // because the inflated layout is part of the activity's hierarchy by onStart. onStart can
        // run more than once, and each run replaces the listeners on the same views.
        btnTestGetUser=(Button)getActivity().findViewById(R.id.btnTestGetUser);
        btnTestGetUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity activity=(MainActivity)getActivity();
                byte testid=1;
                // Requests the user with id 1, sends it with type bytes 0x11 and 0x12, then shows
                // the sent bytes as text produced by SecurityEncode.byteToString.
                byte[] data= LannomexProtocolOperate.SendCommandUserForId(testid);
                activity.SendData(data,(byte)0x11,(byte)0x12);
                TextView txtSend=(TextView)getActivity().findViewById(R.id.txtSendData);
                txtSend.setText("Send Data:" + SecurityEncode.byteToString(data));
            }
        });

        btnTestGetCount=(Button)getActivity().findViewById(R.id.btnTestGetUserCount);
        btnTestGetCount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity activity=(MainActivity)getActivity();
                // Same pattern as the user request but with no id, type bytes 0x11 and 0x04.
                byte[] data= LannomexProtocolOperate.SendCommandUserCount();
                activity.SendData(data,(byte)0x11,(byte)0x04);
                TextView txtSend=(TextView)getActivity().findViewById(R.id.txtSendData);
                txtSend.setText("Send Data:" + SecurityEncode.byteToString(data));
            }
        });
        btnClearPass=(Button)getActivity().findViewById(R.id.btnClearPass);
        btnClearPass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Overwrites DEVICEADDRESS in the private ANLOCKSHARE preferences; commit writes
                // synchronously, so the value is stored before the message appears.
                SharedPreferences sp=getActivity().getSharedPreferences("ANLOCKSHARE",MainActivity.MODE_PRIVATE);
                SharedPreferences.Editor editor=sp.edit();
                editor.putString("DEVICEADDRESS","");
                editor.commit();
                mActivity.showMessage("清除地址成功!", Toast.LENGTH_SHORT);
            }
        });
        Button btnshowtime=(Button)getActivity().findViewById(R.id.btnshowtime);
        btnshowtime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar calendar=Calendar.getInstance();
                TimePickerDialog.OnTimeSetListener timeListener=new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

                    }
                };
                // The picker opens at the current hour and minute, in 24-hour mode because of the
                // final true argument.
                TimePickerDialog dialog=new TimePickerDialog(getActivity(),timeListener,calendar.get(calendar.HOUR_OF_DAY),calendar.get(calendar.MINUTE),true);
                dialog.show();
            }
        });

        EditText editTme=(EditText)getActivity().findViewById(R.id.editTime);
        editTme.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() != MotionEvent.ACTION_DOWN)
                    return false;
                // This listener and the picker it opens are created again on each ACTION_DOWN.
                Calendar calendar=Calendar.getInstance();
                TimePickerDialog.OnTimeSetListener timeListener=new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                    }
                };
                TimePickerDialog dialog=new TimePickerDialog(getActivity(),timeListener,calendar.get(calendar.HOUR_OF_DAY),calendar.get(calendar.MINUTE),true);
                dialog.show();
                // Returning false leaves the event unconsumed, so the EditText still handles it.
                // The listener runs for every MotionEvent it receives; only the first of a touch
                // opens the picker.
                return false;
            }
        });

        Button btnShowUser=(Button)getActivity().findViewById(R.id.btnTestShowUser);
        btnShowUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // UserFragment receives user id 1 under the bundle key "userid".
                byte userid=1;
                Bundle bundle=new Bundle();
                bundle.putByte("userid",userid);
                UserFragment userFragment=UserFragment.newInstance();
                userFragment.setArguments(bundle);
                android.app.FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                // Replaces whatever fragment occupies fragment_container; because of
                // addToBackStack, popping the back stack restores the previous fragment.
                fragmentTransaction.replace(R.id.fragment_container, userFragment);
                // 事务回退
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
            }
        });

        btnTestDoorName=(Button)mActivity.findViewById(R.id.btnTestDoorName);
        btnTestDoorName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The name is read from the field when the button is clicked, not when the
                // listener is attached.
                EditText editName=(EditText)mActivity.findViewById(R.id.editTestName);
                String strName=editName.getText().toString();
                byte[] data= LannomexProtocolOperate.SendCommandDoorName(strName);
                mActivity.SendData(data,(byte)0x12,(byte)0x02);
            }
        });
        btnTestFindTime=(Button)mActivity.findViewById(R.id.btnTestFindTime);
        btnTestFindTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks for the time of verification number 1, sent with type bytes 0x11 and 0x41.
                byte verifyNo=1;
                byte[] data=  LannomexProtocolOperate.SendCommandVerifyTimeGet(verifyNo);
                mActivity.SendData(data,(byte)0x11,(byte)0x41);
            }
        });

        Button btnGetPass=(Button)mActivity.findViewById(R.id.btnTestPassGet);
        btnGetPass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends ten requests, groups 0 to 9. Each reply carries the group's type 0x22+i, so
                // group 0 gets 0x22 and group 9 gets 0x2B.
                for(byte i=0;i<10;i++){
                    byte[] data=LannomexProtocolOperate.SendCommandGetPassGroup(i);
                    mActivity.SendData(data,(byte)0x11,(byte)(0x22+i) );
                }

            }
        });

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the hosting activity is not a MainActivity.
        mActivity=(MainActivity)activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Starts false, is set true by the first back press, and is never cleared in this class.
     */
    private boolean hadIntercept;

    @Override
    protected boolean onBackPressed() {
        if (hadIntercept) {
            return false;
        } else {
            getActivity().getFragmentManager().popBackStack();
            hadIntercept = true;
            return true;
        }
    }

}
