/*
 * Shows a login dialog that asks for a password and, while the admin box is ticked, sends the
 * fixed user name "admin" to the hosting activity. newInstance packs the save flag, MAC and user
 * name into arguments that onCreate unpacks. onCreateDialog builds the views, and onStart then
 * ticks the admin box, whose listener hides the user-name field and its label. On the login
 * button, a blank password shows a failure message through GlobalData; otherwise the name, the
 * password and the save box's state go to the activity through LoginInputListener.
 */
package com.lannomex.bluetooth.anlockbluenewface.newversion;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.lannomex.bluetooth.anlockbluenewface.GlobalData;
import com.lannomex.bluetooth.anlockbluenewface.R;

public class NewLoginFragment extends DialogFragment {

    private EditText mUsername = null;
    private EditText mPassword = null;
    private CheckBox chkSavePass = null;
    private CheckBox chkAdmin = null;
    private boolean issavelogin = false;

    TextView txtuser = null;
    TextView txterrmessage = null;
    private String savemac;
    private String username;
    public NewLoginFragment() {
        // Required empty public constructor
    }

    public NewLoginFragment(boolean isset) {
        issavelogin = isset;
        this.username = "";
    }

    /**
     * Arguments survive re-creation of the fragment, so the values travel in a Bundle under the
     * keys that onCreate reads back: paraissave, paramac and paraname.
     */
    public static NewLoginFragment newInstance(boolean issavelogin,String mac,String username) {

        NewLoginFragment fragment = new NewLoginFragment();

        Bundle args = new Bundle();
        args.putBoolean("paraissave",issavelogin);
        args.putString("paramac",mac);
        args.putString("paraname",username);

        fragment.setArguments(args);
        return fragment;
    }



    private NewMainActivity mainActivity;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a NewMainActivity, or this cast throws ClassCastException; the
        // reference is used as the context for the blank-password message.
        mainActivity =(NewMainActivity)activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        issavelogin = getArguments().getBoolean("paraissave");
        savemac = getArguments().getString("paramac");
        username = getArguments().getString("paraname");
    }

    @Override
    public void onStart() {
        super.onStart();
        // onCreateDialog has already run by onStart, so chkAdmin exists here; admin mode is the
        // state shown each time the dialog starts, and a change to checked fires the listener that
        // hides the name field.
        chkAdmin.setChecked(true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();

        View view = inflater.inflate(R.layout.fragment_login,null);
        builder.setTitle(R.string.login_title1);
        mUsername = (EditText) view.findViewById(R.id.editLoginName);
        mPassword = (EditText) view.findViewById(R.id.editLoginPass);
        chkSavePass = (CheckBox) view.findViewById(R.id.checkSavePass);
        chkAdmin = (CheckBox) view.findViewById(R.id.checkAdmin);
        txtuser = (TextView) view.findViewById(R.id.labelLoginUser);
        txterrmessage = (TextView) view.findViewById(R.id.txtloginerror);

        // The save box is hidden but still read on login, so its current state, which the user
        // cannot change here, is what is passed as issave.
        chkSavePass.setVisibility(View.INVISIBLE);
        chkAdmin.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Unchecked means a named user, so the name field and its label are shown; checked
                // hides both with GONE so they take no space in the layout.
                if(b == false) {
                    mUsername.setVisibility(View.VISIBLE);
                    txtuser.setVisibility(View.VISIBLE);
                }else{
                    mUsername.setVisibility(View.GONE);
                    txtuser.setVisibility(View.GONE);
                }
            }
        });


        // Set up the buttons
        builder.setView(view)
                .setPositiveButton(R.string.login_login, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        // Only the trimmed text is tested, so a password of spaces counts as
                        // blank, while a non-blank one such as " ab " is passed on untrimmed.
                        if(mPassword.getText().toString().trim().equals("")){
                            GlobalData.ShowFailMsg(mainActivity,getString(R.string.xmlpassnull));
                        }else{
                            txterrmessage.setVisibility(View.GONE);
                            if(chkAdmin.isChecked() == true){
                                // Overwriting the field means the text read on the next call is
                                // "admin", whatever was typed before the box was ticked.
                                mUsername.setText("admin");
                            }
                            // Return input text to activity
                            LoginInputListener activity = (LoginInputListener) getActivity();
                            activity.onLoginInputComplete(mUsername.getText().toString(), mPassword.getText().toString(), chkSavePass.isChecked());
                        }
                    }
                })
                .setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        NewLoginFragment.this.dismiss();
                    }
                })
        ;

        final View customTitleView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_title_layout, null);

        final AlertDialog dialog = builder.create();
        dialog.setCustomTitle(customTitleView);
        TextView titleTxt = (TextView) customTitleView.findViewById(R.id.txt_dialog_title);
        titleTxt.setText(R.string.login_title1);
        return dialog;
    }


    // The container Activity must implement this interface so the frag can deliver messages
    public  interface LoginInputListener {
        /** Called when user is done entering the login credentials */
        public void onLoginInputComplete(String username, String password,boolean issave);
    }



}
