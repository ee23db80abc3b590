/*
 * Login dialog for a lock user. newInstance packs a save flag, a MAC and a user name into
 * arguments, and onCreate reads them back. In onStart, when the save flag is set and the local
 * database has a record for that MAC and name, the stored password is decrypted and login
 * completes at once through MainActivity, and the dialog is dismissed. Otherwise the user types a
 * password and optionally a name, and the positive button passes them to the activity through
 * LoginInputListener. Cancel clicks the activity's connect button.
 */
package com.lannomex.bluetooth.anlockbluenewface;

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
import android.widget.Toast;

import com.lannomex.bluetooth.anlockbluenewface.sqlitedb.SaveUserData;
import com.lannomex.bluetooth.anlockbluenewface.utility.SecurityEncode;

public class LoginFragment extends DialogFragment {
    private EditText mUsername;
    private EditText mPassword;
    private CheckBox chkSavePass;
    private CheckBox chkAdmin;
    private TextView txtuser;
    private TextView txterrmessage;
    private MainActivity mainActivity;
    private boolean issavelogin=false;
    private String username;
    /**
     * The activity that creates an instance of this dialog fragment must
     * implement this interface in order to receive the login input.
     */
    public interface LoginInputListener {
        void onLoginInputComplete( String username, String password,boolean issavepass);

    }

    private String savemac;
    /**
     * Use this factory; onCreate reads these arguments, so an instance created without them fails
     * there.
     */
    public static LoginFragment newInstance(boolean issavelogin,String mac,String username) {
        LoginFragment f = new LoginFragment();

        // Supply the login parameters as arguments.
        Bundle args = new Bundle();
        args.putBoolean("paraissave", issavelogin);
        args.putString("paramac",mac);
        args.putString("paraname",username);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a MainActivity, or the cast throws.
        mainActivity= (MainActivity) activity;

    }

    public LoginFragment()
    {

    }

    /**
     * onCreate overwrites these values from the arguments, and getArguments returns null unless
     * setArguments was called.
     */
    public  LoginFragment(boolean value)
    {
        issavelogin=value;
        username="";
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the save flag is true, the MAC and name must be non-null, because onStart trims
        // them.
        issavelogin = getArguments().getBoolean("paraissave");
        savemac=getArguments().getString("paramac");
        username=getArguments().getString("paraname");
    }
    //Initial Record Password
    @Override
    public void onStart() {
        super.onStart();

        if(issavelogin)
        {
            // Looks up the record by the trimmed MAC and name; a null result falls through, so the
            // dialog stays open for manual entry.
            SaveUserData userData=mainActivity.dbManager.querymac(savemac.trim(),username.trim());
            if(userData!=null) {
                String userpassdes=userData.getPassword();
                String username=userData.getUsername().trim();
                // The stored password is DES-encrypted with a fixed key; the decrypted value and
                // the stored name complete the login with no user input.
                String strPass = SecurityEncode.decoderByDES(userpassdes, "LANNOMEX");
                mainActivity.onLoginInputComplete(username, strPass,issavelogin);
                dismiss();
            }
            // Checking chkAdmin fires its listener and hides the name field, so both branches open
            // in admin mode with saving checked. The views exist here because DialogFragment
            // builds the dialog before onStart.
            chkAdmin.setChecked(true);
            chkSavePass.setChecked(true);
        }
        else {
            chkAdmin.setChecked(true);
            chkSavePass.setChecked(true);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // 使用AlertDialog.Builder创建一个带自定义view的构建对象
        final View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_login, null);
        builder.setTitle(R.string.login_title1);
        mUsername=(EditText)view.findViewById(R.id.editLoginName);
        mPassword=(EditText)view.findViewById(R.id.editLoginPass);
        chkSavePass=(CheckBox)view.findViewById(R.id.checkSavePass);
        chkAdmin=(CheckBox)view.findViewById(R.id.checkAdmin);
        txtuser=(TextView)view.findViewById(R.id.labelLoginUser);
        txterrmessage=(TextView)view.findViewById(R.id.txtloginerror);
        // The first visibility follows chkSavePass as inflated from the layout; onStart then
        // overrides it through chkAdmin.
        if(!chkSavePass.isChecked()) {
            mUsername.setVisibility(View.VISIBLE);
            txtuser.setVisibility(View.VISIBLE);
        }
        else
        {
            mUsername.setVisibility(View.GONE);
            txtuser.setVisibility(View.GONE);
        }

        chkAdmin.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Unchecking admin shows the name field for a non-admin login.
                if(!isChecked) {
                    mUsername.setVisibility(View.VISIBLE);
                    txtuser.setVisibility(View.VISIBLE);
                }
                else
                {
                    mUsername.setVisibility(View.GONE);
                    txtuser.setVisibility(View.GONE);
                }
            }
        });


        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        builder.setView(view)
                // Add action buttons
                .setPositiveButton(R.string.login_login, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                           // A blank or whitespace-only password only shows a message; the dialog
                           // still closes, as AlertDialog buttons do.
                           if (mPassword.getText().toString().trim().equals("")) {

                               mainActivity.showMessage(getString(R.string.xmlpassnull), Toast.LENGTH_LONG);

                           } else {
                                txterrmessage.setVisibility(View.GONE);
                                // Admin mode replaces any typed name with "admin"; the password is
                                // passed on untrimmed.
                                if(chkAdmin.isChecked())
                                    mUsername.setText("admin");
                                // The host activity must implement LoginInputListener, or this
                                // cast throws.
                                LoginInputListener listener = (LoginInputListener) getActivity();
                                listener.onLoginInputComplete(mUsername.getText().toString(),
                                        mPassword.getText().toString(), chkSavePass.isChecked());
                            }
                    }
                })
                .setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        // Sends a click to the activity's connect button.
                        mainActivity.btnConnect.callOnClick();
                    }
                });
        //设置自定义标题
        View dialogTitleView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_title_layout, null);
        AlertDialog dialog = builder.create();
        // The custom title view takes the place of the builder title set earlier.
        dialog.setCustomTitle(dialogTitleView);
        TextView title = (TextView) dialogTitleView.findViewById(R.id.txt_dialog_title);
        title.setText(R.string.login_title1);
        return dialog;
    }
}
