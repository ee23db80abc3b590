/*
 * Shows the lock's "other user" entry, which is read from the lock with user id -2, and lets the
 * user clear that entry's cards or fingerprints. onCreate sends the read request, and the
 * handler's MESSAGE_OTHER_FINISH case fills in the name and counts from the UserData it carries.
 * The clear buttons send delete frames only after a confirmation dialog, and a card- or
 * fingerprint-clear message makes the handler read the user again. The fragment reuses the
 * fragment_user layout and hides the add buttons, time rows and control row, which do not apply
 * here.
 */
package com.lannomex.bluetooth.anlockbluenewface;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class OtherUserFragment extends BackHandledFragment  {
    private MainActivity mActivity;
    /**
     * Null until the first MESSAGE_OTHER_FINISH arrives. While it is null, both clear buttons do
     * nothing.
     */
    private UserData userData;
    private TextView txtUserName;
    private TextView txtCardCount;
    private TextView txtFingerCount;
    private Button btnCardAdd;
    private Button btnCardClear;
    private Button btnFingerAdd;
    private Button btnFingerClear;
    private TextView txtUserTime1;
    private TextView txtUserTime2;
    private TextView txtUserTime3;
    private TextView txtUserWeek;
    private Button btnUserLock;
    private Button btnDeleteUser;
    private Button btnChangeName;
    private Button btnLimitdSet;
    private Button btnLimitdDelete;
    private ImageView imgLock;
    public static final int MESSAGE_OTHER_FINISH = 60;
    Handler handler =new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                case MESSAGE_OTHER_FINISH:{
                    // The bundle key "otheruser" carries a serialized UserData. Whatever name it
                    // holds is replaced by the localized other_user string, which also appears in
                    // the clear dialogs.
                    userData =(UserData)msg.getData().getSerializable("otheruser");
                    userData.setUsername(getString(R.string.other_user));
                    // The & 0xFF reads the id byte as unsigned, so the id -2 is shown as 254.
                    int userNo = userData.getUserid().byteValue() & 0xFF;
                    txtUserName.setText(String.valueOf(userNo) + "  " +userData.getUsername());
                    // The count is concatenated with its unit string before String.valueOf, for
                    // example 3 followed by the card unit text.
                    txtCardCount.setText(String.valueOf(userData.getCardnum()+getString(R.string.common_cardunit)));
                    txtFingerCount.setText(String.valueOf(userData.getFingernum()+getString(R.string.common_fingerunit)));
                    Log.w("aa", userData.toString());
                    break;
                }
                // Cards or fingerprints cleared: read the other user again for the new counts.
                case UserFragment.MESSAGE_CARD_CLEAR:
                case UserFragment.MESSAGE_FINGER_CLEAR:
                    // This is the same read request onCreate sends, with the codes 17 and 18.
                    mActivity.SendData(LannomexProtocolOperate.SendCommandUserForId((byte) -2), (byte) 17, (byte) 18);
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * 控件的初始化
     */
    public void InitView(){
        // InitView runs on every onStart, so the views are looked up again and the listeners
        // reattached each time. The layout must already be attached to the activity by then.
        txtUserName = (TextView) mActivity.findViewById(R.id.txtUserName);
        txtCardCount = (TextView) mActivity.findViewById(R.id.txtCardCount);
        txtFingerCount = (TextView) mActivity.findViewById(R.id.txtFingerCount);
        btnCardAdd=(Button)mActivity.findViewById(R.id.btnCardAdd);
        // INVISIBLE hides the add buttons but keeps their space, so the rest of the shared layout
        // does not shift.
        btnCardAdd.setVisibility(View.INVISIBLE);
        btnCardClear = (Button)mActivity.findViewById(R.id.btnCardClear);
        btnFingerAdd=(Button)mActivity.findViewById(R.id.btnFingerAdd);
        btnFingerAdd.setVisibility(View.INVISIBLE);
        btnFingerClear = (Button)mActivity.findViewById(R.id.btnFingerClear);
        RelativeLayout rTime = (RelativeLayout)mActivity.findViewById(R.id.rTime);
        rTime.setVisibility(View.INVISIBLE);
        RelativeLayout rTime2 = (RelativeLayout)mActivity.findViewById(R.id.rTime2);
        rTime2.setVisibility(View.INVISIBLE);
        LinearLayout lControls=(LinearLayout)mActivity.findViewById(R.id.lControl);
        lControls.setVisibility(View.INVISIBLE);
        btnCardClear = (Button)mActivity.findViewById(R.id.btnCardClear);
        btnCardClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Prompts only when the lock's reply has come and the user has at least one card.
                // The delete frame is sent only after OK is pressed.
                if(userData != null && userData.getCardnum().byteValue() != 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                    builder.setMessage(getString(R.string.other_cardcleartitle) + userData.getUsername());
                    builder.setTitle(R.string.common_title);

                    builder.setPositiveButton(R.string.common_ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // The listener reads the userData field when OK is pressed, so
                                    // a reply that arrives while the dialog is open decides which
                                    // id is deleted.
                                    byte[] sendFrame = LannomexProtocolOperate.SendCommandOpenCardDel(userData.getUserid());
                                    // Card deletion uses the codes 21 and 32. Fingerprint deletion
                                    // below uses 21 and 33.
                                    mActivity.SendData(sendFrame, (byte) 21, (byte) 32);
                                }
                            });

                    builder.setNegativeButton(R.string.common_cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    builder.create().show();
                }
            }
        });
        btnFingerClear = (Button)mActivity.findViewById(R.id.btnFingerClear);
        btnFingerClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same rule applies as for cards: a prompt appears only once a reply has come
                // and the fingerprint count is not zero.
                if(userData != null && userData.getFingernum().byteValue() != 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                    builder.setMessage(getString(R.string.other_fingercleartitle) + userData.getUsername());
                    builder.setTitle(R.string.common_title);

                    builder.setPositiveButton(R.string.common_ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    byte[] sendFrame = LannomexProtocolOperate.SendCommandFingerDel(userData.getUserid());
                                    mActivity.SendData(sendFrame, (byte) 21, (byte) 33);
                                }
                            });

                    builder.setNegativeButton(R.string.common_cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    builder.create().show();
                }
            }
        });
    }

    /**
     *
     * @return A new instance of fragment OtherUserFragment.
     */
    public static OtherUserFragment newInstance() {
        // The arguments bundle is empty; nothing in this class reads it.
        OtherUserFragment fragment = new OtherUserFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The framework recreates fragments through a public no-argument constructor, so this one must
     * stay.
     */
    public OtherUserFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Clears the shared UserListStatus flag before the read request is sent.
        GlobalData.UserListStatus = false;
        // The handler shows this id as the unsigned value 254.
        byte otherUserNo = -2;
        byte[] sendFrame = LannomexProtocolOperate.SendCommandUserForId(otherUserNo);
        // mActivity is already set here, because onAttach runs before onCreate.
        mActivity.SendData(sendFrame, (byte) 17, (byte) 18);
    }

    @Override
    public void onStart() {
        super.onStart();
        InitView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_user, container, false);
        return view;
    }
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mActivity = (MainActivity) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
        // Registers this handler with the activity so that replies reach MESSAGE_OTHER_FINISH and
        // the clear cases.
        mActivity.setHandler(handler);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the activity reference. The handler's clear cases and the dialog buttons call
        // mActivity, so they rely on it still being set.
        mActivity = null;
    }
    private boolean hadIntercept;
    @Override
    protected boolean onBackPressed() {
        // The first back press pops the back stack and returns true. Every later press returns
        // false.
        boolean flag;
        if (hadIntercept) {
            flag = false;
        } else {
            getActivity().getFragmentManager().popBackStack();
            flag = true;
            hadIntercept = true;
        }
        return flag;
    }

}
