/*
 * Connects to one saved lamp over Bluetooth Low Energy and lets the user switch it on and off.
 * onCreate derives a login payload from the record passed in the intent, InitView hides the
 * controls behind a loading indicator, and InitData registers bleDeviceReceiver and starts the
 * connection. From then on bleDeviceReceiver drives each step: a connect event triggers login, a
 * completed login requests the lamp state, and the state reply or a completed set command updates
 * lampOnOff and the switch visuals. Turning the screen off, closing system dialogs or any
 * Bluetooth error finishes the activity, and onDestroy unregisters both receivers and disconnects.
 */
package com.lannomex.bluetooth.anlockbluenewface.newversion;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.lannomex.bluetooth.anlockbluenewface.GlobalData;
import com.lannomex.bluetooth.anlockbluenewface.R;
import com.lannomex.bluetooth.anlockbluenewface.sqlitedb.SaveUserData;
import com.lannomex.bluetooth.anlockbluenewface.utility.AesEncoder;
import com.lannomex.bluetooth.anlockbluenewface.utility.SecurityEncode;
import com.lannomex.bluetooth.blehomelibrary.BleError;
import com.lannomex.bluetooth.blehomelibrary.BleScanNew.LannomexBleDeviceItem;
import com.lannomex.bluetooth.blehomelibrary.HomeBleLock.BleHomeDevice;
import com.beardedhen.androidbootstrap.BootstrapButton;
import com.beardedhen.androidbootstrap.api.defaults.DefaultBootstrapBrand;
import com.wang.avi.AVLoadingIndicatorView;

import android.util.Base64;

public class LampActivity extends AppCompatActivity {
    /**
     * Suffix appended to every action name the receiver listens for, and also handed to
     * BleHomeDevice, so both sides must use the same tag.
     */
    private final static String BLETAG = "_LAMP";
    private BleHomeDevice bleHomeDevice;
    private LannomexBleDeviceItem selectBleDevice = null;
    public SaveUserData newverUser = null;
    /**
     * Local copy of the lamp state: set from the state reply, then flipped on each completed set
     * command; the buttons always send the opposite of this value.
     */
    public Boolean lampOnOff = false;
    private BootstrapButton btnSwitch = null;
    private Button btnOnOff = null;
    //按钮字体大小
    private float buttonsize = 30f;
    TextView txtlab;
    AVLoadingIndicatorView avlBleLoad = null;
    BroadcastReceiver mBatInfoReceiver = null;
    /**
     * Login bytes passed to BleLampLogin once the connection is up; they stay null if onCreate
     * failed before computing them.
     */
    public byte[] aesoutput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lamp);
        setTitle(getString(R.string.lamp_socket));
        Bundle extras = this.getIntent().getExtras();
        // Derives the login payload. The stored Base64 password is decoded and turned into an
        // upper-case string with byteArr2HexStr to serve as the AES key. The username's bytes are
        // converted the same way to form the plaintext, and the Encrypt2 result is Base64-decoded
        // back to raw bytes.
        try {
            newverUser = (SaveUserData)extras.getSerializable("saveuser");
            selectBleDevice = new LannomexBleDeviceItem();
            selectBleDevice.mac = newverUser.getMac().trim();
            selectBleDevice.deviceType = LannomexBleDeviceItem.DEVICE_TYPE_LAMP;
            byte[] byteAuthkey = Base64.decode(newverUser.getPassword().trim(), Base64.DEFAULT);
            String aespass = SecurityEncode.byteArr2HexStr(byteAuthkey).toUpperCase();
            String deviceId = newverUser.getUsername();
            // getBytes uses the platform default charset.
            String original = SecurityEncode.byteArr2HexStr(deviceId.getBytes()).toUpperCase();
            String strEncode = AesEncoder.Encrypt2(original, aespass);
            aesoutput = Base64.decode(strEncode, Base64.DEFAULT);
        }
        catch (Exception e)
        {

        }
        // Any exception above is swallowed, so these calls still run when the record is missing. A
        // null newverUser makes InitData skip the connection, and the loading indicator then stays
        // visible.
        InitView();
        InitData();

        //初始化监听锁屏信息
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);// 关闭系统窗口，例如最近任务列表
        // Finishing on screen off or on a system dialog close ends the session; onDestroy then
        // disconnects the lamp.
        mBatInfoReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context arg0, Intent intent) {
                String action = intent.getAction();
                if (Intent.ACTION_SCREEN_OFF.equals(action) ||
                        Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(intent.getAction())) {
                    finish();
                }
            }
        };
        registerReceiver(mBatInfoReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both receivers are registered during onCreate, so both are unregistered here.
        unregisterReceiver(mBatInfoReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(bleDeviceReceiver);
        // bleHomeDevice is null only if InitData never ran.
        if(bleHomeDevice != null)
        {
            bleHomeDevice.BleDisconnect();
        }
    }

    /**
     * Both buttons send the inverse of lampOnOff: 0x00 when it is true and 0x01 when it is false.
     * The controls start hidden with btnSwitch disabled, and only btnOnOff and the label are made
     * visible again, once the lamp state arrives.
     */
    private void InitView() {
        txtlab = (TextView)findViewById(R.id.txtswitch);
        txtlab.setText(getString(R.string.switch_button));//切换当前开关状态
        btnSwitch = (BootstrapButton)findViewById(R.id.btnlamponoff);
        btnSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //开关控制
                if(lampOnOff)
                {
                    bleHomeDevice.BleLampSetState((byte)0x00);
                }
                else
                {
                    bleHomeDevice.BleLampSetState((byte)0x01);
                }
            }
        });
        btnSwitch.setEnabled(false);//未连接成功之前不允许按
        btnSwitch.setText(getString(R.string.connect_ble));
        btnOnOff = (Button)findViewById(R.id.btnswitchonoff);
        btnOnOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //开关控制
                if(lampOnOff)
                {
                    bleHomeDevice.BleLampSetState((byte)0x00);
                }
                else
                {
                    bleHomeDevice.BleLampSetState((byte)0x01);
                }
            }
        });
        btnSwitch.setVisibility(View.GONE);
        btnOnOff.setVisibility(View.GONE);
        txtlab.setVisibility(View.GONE);
        //avl载入等待时间
        avlBleLoad = (AVLoadingIndicatorView)findViewById(R.id.avlblestate);
        avlBleLoad.setVisibility(View.VISIBLE);
    }

    /**
     * The receiver is registered before the connection starts, so the connected broadcast cannot
     * arrive unheard. bleHomeDevice is created even without a record, so onDestroy can disconnect
     * it either way.
     */
    public void InitData() {
        LocalBroadcastManager.getInstance(this).registerReceiver(bleDeviceReceiver,
                makeGattUpdateIntentFilter(BLETAG));
        BluetoothManager bluetoothManager = (BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        bleHomeDevice = new BleHomeDevice(this, LampActivity.BLETAG, bluetoothAdapter);
        if (newverUser != null) {
            // Connects to selectBleDevice, whose MAC and lamp type were set in onCreate.
            bleHomeDevice.BleConnectLamp(selectBleDevice, null);//单独连接台灯
        }
    }

    /**
     * Builds a filter for five device actions, each with the tag appended so that it matches the
     * names broadcast for this BleHomeDevice.
     */
    private static IntentFilter makeGattUpdateIntentFilter(String tag) {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.lannomex.ACTION_DEVICE_CONNECTED" + tag);
        intentFilter.addAction("com.lannomex.ACTION_DEVICE_USERLOGIN_SUCCESS" + tag);
        intentFilter.addAction("com.lannomex.ACTION_DEVICE_ERROR" + tag);
        intentFilter.addAction("com.lannomex.ACTION_DEVICE_OPERATE_COMPLETED" + tag);
        intentFilter.addAction("com.lannomex.ACTION_DEVICE_OPERATE_PROMPT" + tag);
        return intentFilter;
    }

    private final BroadcastReceiver bleDeviceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // A new connection starts the login with the payload derived in onCreate; the lamp
            // check holds because onCreate sets that type.
            if (action.equals("com.lannomex.ACTION_DEVICE_CONNECTED" + BLETAG)) {
                if(selectBleDevice.deviceType==LannomexBleDeviceItem.DEVICE_TYPE_LAMP)//说明是台灯
                {
                    bleHomeDevice.BleLampLogin(aesoutput);//台灯登陆
                }

            }

            // A Bluetooth error shows the error message from the library, drops the connection and
            // closes the screen.
            if (action.equals("com.lannomex.ACTION_DEVICE_ERROR" + BLETAG)) {
                //蓝牙错误，进行提示
                final BleError bleError = intent.getParcelableExtra(
                        "com.lannomex.ACTION_DEVICE_ERROR");
                GlobalData.ShowFailMsg(LampActivity.this, String.format("%s:%s",
                        getString(R.string.ble_error),bleError.getErrorMessage()));
                bleHomeDevice.BleDisconnect();
                finish();
            }

            else if (action.equals("com.lannomex.ACTION_DEVICE_OPERATE_COMPLETED" + BLETAG)) {
                //获取操作函数名称
                final String callname =
                        intent.getStringExtra("callname");
                // callname names the BleHomeDevice method whose operation finished; the login and
                // the state read each chain into the next step.
                switch (callname){
                    case "BleLampLogin":
                        bleHomeDevice.BleLampGetState();//登陆成功后获取台灯状态
                        break;
                    case "BleLampGetState":
                        // The state reply arrives as a Base64 string in an extra whose key is the
                        // method name itself.
                        String strState = intent.getStringExtra(callname);
                        try {
                            final byte[] byteState = Base64.decode(strState, Base64.DEFAULT);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                Log.w("aa","aa");
                                // The second byte is the on flag: 0x01 means on and any other
                                // value means off. For example, decoded bytes {0x00, 0x01} set
                                // lampOnOff to true.
                                if (byteState[1] == (byte) 0x01) {
                                    lampOnOff = true;
                                } else {
                                    lampOnOff = false;
                                }
                                // The first state reply ends the loading phase: the indicator is
                                // hidden and the switch controls come up.
                                btnSwitch.setEnabled(true);
                                avlBleLoad.setVisibility(View.GONE);
                                if (lampOnOff) {
                                    btnSwitch.setBootstrapBrand(DefaultBootstrapBrand.SUCCESS);
                                    btnSwitch.setText("关 灯");
                                    btnSwitch.setTextSize(buttonsize);
                                    btnOnOff.setBackgroundResource(R.drawable.tv_switch_on);
                                } else {
                                    btnSwitch.setBootstrapBrand(DefaultBootstrapBrand.REGULAR);
                                    btnSwitch.setText("开 灯");
                                    btnSwitch.setTextSize(buttonsize);
                                    btnOnOff.setBackgroundResource(R.drawable.tv_switch_off);
                                }
                                btnOnOff.setVisibility(View.VISIBLE);
                                txtlab.setVisibility(View.VISIBLE);
                                }
                              });}
                            catch (Exception e)
                            {

                            }
                        break;
                    case "BleLampSetState":
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The new state is not read back from the lamp; it is inferred
                                    // by flipping lampOnOff, which works because every button
                                    // sends the opposite of the current value. Example: with
                                    // lampOnOff true, a press sends 0x00, and the completion flips
                                    // the value to false and shows the off toast and the off
                                    // switch image.
                                    lampOnOff =!lampOnOff;
                                    if(lampOnOff)
                                    {
                                        Toast.makeText(LampActivity.this, getString(R.string.turn_on), Toast.LENGTH_SHORT).show();
                                    }
                                    else
                                    {
                                        Toast.makeText(LampActivity.this, getString(R.string.turn_off), Toast.LENGTH_SHORT).show();
                                    }
                                    if (lampOnOff) {
                                        btnSwitch.setBootstrapBrand(DefaultBootstrapBrand.SUCCESS);
                                        btnSwitch.setText("关 灯");
                                        btnSwitch.setTextSize(buttonsize);
                                        btnOnOff.setBackgroundResource(R.drawable.tv_switch_on);
                                    } else {
                                        btnSwitch.setBootstrapBrand(DefaultBootstrapBrand.REGULAR);
                                        btnSwitch.setText("开 灯");
                                        btnSwitch.setTextSize(buttonsize);
                                        btnOnOff.setBackgroundResource(R.drawable.tv_switch_off);
                                    }
                                    btnOnOff.setVisibility(View.VISIBLE);
                                    txtlab.setVisibility(View.VISIBLE);
                                }
                            });
                        break;
                }
            }
        }
    };



}
