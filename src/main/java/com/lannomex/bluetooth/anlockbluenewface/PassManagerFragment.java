/*
 * Shows the lock's ten password slots in a grid and lets the user change one. onCreate blanks
 * GlobalData.passList and asks the lock for the password group from index 0.
 * MESSAGE_PASS_SEARCH_FINISH redraws the grid, and MESSAGE_PASS_SET_FINISH requests the whole
 * group again. Tapping a cell opens a numeric dialog, prefilled with that slot's stored value,
 * whose OK button sends a set frame for that slot.
 */
package com.lannomex.bluetooth.anlockbluenewface;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;

public class PassManagerFragment extends BackHandledFragment implements AdapterView.OnItemClickListener {
    private MainActivity mActivity;
    private PassAdapter mAdapter;
    public static final int MESSAGE_PASS_SEARCH_FINISH = 80;
    public static final int MESSAGE_PASS_SET_FINISH = 81;
    Handler handler =new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_PASS_SEARCH_FINISH:
                    mAdapter.notifyDataSetChanged();
                    break;
                case MESSAGE_PASS_SET_FINISH:
                    // After a set, the whole group is read again from index 0, not just the
                    // changed slot.
                    LoadPassGroup();
                    break;
                default:
                    break;
            }
        }
    };
    public static PassManagerFragment newInstance() {
        PassManagerFragment fragment = new PassManagerFragment();
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = (MainActivity) activity;
        (mActivity).setHandler(handler);
    }

    /**
     * Always starts the group read at index 0 and sends it with the codes 17 and 34.
     */
    public void LoadPassGroup(){
        byte starPassIndex = 0;
        byte[] sendFrame= LannomexProtocolOperate.SendCommandGetPassGroup(starPassIndex);
        mActivity.SendData(sendFrame, (byte) 17, (byte) 34);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Slots 0 to 9 are blanked so that values from an earlier visit don't remain, which means
        // passList must hold at least ten entries.
        for(int i =0;i<10;i ++){
            GlobalData.passList[i]="";
        }
        // The request goes out here, before onCreateView has created mAdapter.
        LoadPassGroup();

    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view =  inflater.inflate(R.layout.fragment_pass_manager, container, false);
        GridView grid = (GridView) view.findViewById(R.id.grid);
        // The adapter is created together with the view and is switched into edit mode right away.
        grid.setAdapter(mAdapter = new PassAdapter(getActivity()));
        grid.setOnItemClickListener(this);
        mAdapter.setEditMode(true);
        view.setActivated(true);
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        final EditText et = new EditText(view.getContext());
        et.setInputType(InputType.TYPE_CLASS_NUMBER);
        // Input is limited to digits, at most 8 of them. An empty entry is still sent when OK is
        // pressed.
        et.setFilters(new InputFilter[]{new InputFilter.LengthFilter(8)});
        et.setFocusable(true);
        et.setText(GlobalData.passList[position]);

        // The title shows the slot number counted from 1, so position 0 is shown as 1.
        new AlertDialog.Builder(view.getContext()).setTitle(getString(R.string.passmanager_title1) + String.valueOf(position+1))
                .setIcon(R.drawable.passinput).setView(et)
                .setPositiveButton(R.string.common_ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                final String strPassword = et.getText().toString();
                                // The entered text is also kept on the activity as changpassstr.
                                mActivity.changpassstr =strPassword;
                                 // The slot code is position + 34: position 0 gives 34 and
                                 // position 9 gives 43. The same value is the second code passed
                                 // to SendData.
                                 byte[] sendFrame= LannomexProtocolOperate.SendCommandOpenPassSet((byte)(position + 34),strPassword);
                                mActivity.SendData(sendFrame, (byte) 18, (byte)(position + 34));
                            }
                        })
                .setNegativeButton(R.string.common_cancel, null)
                .show();
    }
    @Override
    public void onDetach() {
        super.onDetach();
    }

    private boolean hadIntercept;

    @Override
    protected boolean onBackPressed() {
        boolean flag;
        // The first back press pops the back stack and returns true. After that, hadIntercept
        // makes every press return false.
        if(hadIntercept) {
            flag=false;
        }else {
            getActivity().getFragmentManager().popBackStack();
            flag= true;
            hadIntercept =true;
        }
        return flag;
    }

}
