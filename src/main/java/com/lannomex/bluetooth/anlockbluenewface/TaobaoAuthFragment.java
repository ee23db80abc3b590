/*
 * Dialog that collects a username and password and asks a cloud service, on a background
 * HttpThread, for a lock key tied to the connected device's MAC and the activity's device id.
 * handlergz receives the reply. On resultCode "0" it decodes the Base64 lockkeys from the data
 * object into the activity's key bytes and sends them to the lock in an auth command. A non-zero
 * code, a parsing exception or a network error shows a message and re-enables the button, which
 * was disabled on click.
 */
package com.lannomex.bluetooth.anlockbluenewface;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.lannomex.bluetooth.anlockbluenewface.netaccess.DataHomeKey;
import com.lannomex.bluetooth.anlockbluenewface.netaccess.DataResult;
import com.lannomex.bluetooth.anlockbluenewface.netaccess.HttpPostCloud;
import com.lannomex.bluetooth.anlockbluenewface.netaccess.JsonUtils;
import com.beardedhen.androidbootstrap.BootstrapButton;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.HashMap;

import android.util.Base64;

public class TaobaoAuthFragment extends DialogFragment {
    private MainActivity mainActivity;
    private EditText editUsername;
    private EditText editPwd;
    private BootstrapButton btnAuth;
    private AVLoadingIndicatorView progressBar;
    private DataHomeKey homeKey;

    public TaobaoAuthFragment() {

    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast fails with ClassCastException when the host is not a MainActivity.
        mainActivity = (MainActivity) activity;
    }

    private void InitView(View view){
        editUsername = view.findViewById(R.id.editUsername);
        editPwd = view.findViewById(R.id.editPassword);
        progressBar = view.findViewById(R.id.avlloginprogress);
        progressBar.setVisibility(View.GONE);
        btnAuth = view.findViewById(R.id.btnAuth);
        btnAuth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    progressBar.setVisibility(View.VISIBLE);
                    btnAuth.setEnabled(false);
                    // The password field is sent as verifycode, "1,2" as locklocal and a fixed
                    // literal as verifykey. The MAC comes from the activity's service.
                    ResponseGetHomelockKey(editUsername.getText().toString().trim(), mainActivity.mService.getDeviceMac().trim(), mainActivity.taobaoDeviceId, "1,2", editPwd.getText().toString().trim(), "YOUR_VERIFY_KEY");
                }catch (Exception e){

                }
            }
        });
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_taobao_auth, null);
        InitView(dialogView);
        AlertDialog dialog = builder.setView(dialogView).create();
        // Touching outside does not dismiss, so only the dialog's own controls close it.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    /**
     * HttpThread posts results here, so view and activity calls run on this handler's thread
     * rather than the worker.
     */
    Handler handlergz = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Hides the progress indicator for every message, including the what = 9 error
            // message.
            progressBar.setVisibility(View.GONE);
            switch (msg.what) {
                case 1001:
                    String resultstr = msg.getData().getString("data");
                    // A reply judged bad JSON, or one without resultCode, only hides the progress
                    // indicator and leaves the button disabled.
                    if (!JsonUtils.isBadJson(resultstr)) {
                        try {
                            JsonObject jsonObject = new JsonParser().parse(resultstr).getAsJsonObject();
                            if (jsonObject.get("resultCode") != null) {
                                String resultcode = jsonObject.get("resultCode").getAsString();
                                Gson gson = new GsonBuilder()
                                        .setDateFormat("yyyy-MM-dd HH:mm:ss")
                                        .create();//建立Gson对象
                                // Parsed only to read its message for the failure text.
                                DataResult result = gson.fromJson(jsonObject, DataResult.class);
                                if (resultcode.trim().equals("0")) {
                                    homeKey = gson.fromJson(jsonObject.get("data"), DataHomeKey.class);
                                    // The decoded key is kept on the activity and also passed to
                                    // the auth command sent with bytes 0x12, 0x65; the button is
                                    // not re-enabled on this path.
                                    mainActivity.taobaoAesbyte = Base64.decode(homeKey.lockkeys.trim(), Base64.DEFAULT);
                                    byte[] sendFrame = LannomexProtocolOperate.SendCommandAuthTaobaoOne(mainActivity.taobaoAesbyte);
                                    mainActivity.SendData(sendFrame, (byte) 0x12, (byte) 0x65);
                                } else {
                                    mainActivity.showMessage(String.format("请求授权码失败:%s", result.message), 1);
                                    btnAuth.setEnabled(true);
                                }
                            }
                        } catch (Exception e) {
                            // A parse or decode failure shows the exception's message and lets the
                            // user retry.
                            mainActivity.showMessage(e.getMessage(), 0);
                            btnAuth.setEnabled(true);
                        }
                    }
                    break;
                case 9:
                    mainActivity.showMessage(String.format("请求授权码失败:%s", msg.getData().getString("error")), 1);
                    btnAuth.setEnabled(true);
                    break;
            }
        }
    };

    /**
     * Builds the form parameters and starts a new worker thread; it returns at once, and the
     * result arrives later as message 1001 or 9.
     */
    public void ResponseGetHomelockKey(final String username, final String macaddr, final long lockuid, final String locklocal, final String verifycode, final String verifykey) {
        HttpThread thread = new HttpThread(handlergz);
        HashMap<String, String> params = new HashMap<>();
        try {
            // Each value is encoded and decoded with UTF-8 (Android's default charset), so the
            // text comes out as it went in.
            params.put("username", new String(username.getBytes(), "UTF-8"));
            params.put("macaddr", new String(macaddr.getBytes(), "UTF-8"));
            // The numeric device id is sent as decimal text, for example 12345 becomes "12345".
            params.put("lockuid", new String(String.valueOf(lockuid).trim().getBytes(), "UTF-8"));
            params.put("locklocal", new String(locklocal.getBytes(), "UTF-8"));
            params.put("verifycode", new String(verifycode.getBytes(), "UTF-8"));
            params.put("verifykey", new String(verifykey.getBytes(), "UTF-8"));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // The cloud service of the setting CLOUDSERVER (ANLOCKSHARE), the given address by default.
        String url = mainActivity.getSharedPreferences("ANLOCKSHARE", Context.MODE_PRIVATE).getString("CLOUDSERVER", "https://cloud.example/api/bcmcommon/");
        String nameSpace = "http://vendor.example/";
        String methodName = "GetHomeLockKey";
        // Each call uses a fresh thread, because a Thread can be started only once.
        thread.doStart(url, nameSpace, methodName, params);
    }

    /**
     * Performs one blocking cloud post off the main thread and reports the outcome to the given
     * handler.
     */
    public class HttpThread extends Thread {
        private Handler handle = null;
        String url = null;
        String nameSpace = null;
        String methodName = null;
        HashMap<String, String> params = null;

        public HttpThread(Handler hander) {
            this.handle = hander;
        }

        public void doStart(String url, String nameSpace, String methodName, HashMap<String, String> params) {
            this.url = url;
            this.nameSpace = nameSpace;
            this.methodName = methodName;
            this.params = params;
            this.start();
        }

        @Override
        public void run() {
            super.run();
            try {
                String result = null;
                Message message = null;
                Bundle bundle = null;
                // Compares references; it matches here because the caller passes the same string
                // literal. Any other method name sends no message.
                if (methodName == "GetHomeLockKey") {
                    result = HttpPostCloud.doPostHttpClient(url, methodName, params, null);
                    message = handle.obtainMessage();
                    bundle = new Bundle();
                    message.what = 1001;
                    bundle.putString("data", result);
                    message.setData(bundle);
                    handle.sendMessage(message);
                }
            } catch (Exception ex) {
                Message message = handle.obtainMessage();
                Bundle bundle = new Bundle();
                message.what = 9;
                bundle.putString("error", ex.getMessage());
                message.setData(bundle);
                handle.sendMessage(message);
            }
        }
    }
}
