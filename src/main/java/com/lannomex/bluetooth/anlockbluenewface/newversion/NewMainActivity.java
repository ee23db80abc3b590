/*
 * Lists the user's saved Bluetooth LE devices in a grid, keeps a background scan running, and adds
 * new devices. A device is added either by picking a scanned device (locks log in with a username
 * and password; lamps scan an ID QR code, fetch a key and log in with it) or by scanning a share
 * QR code that carries an encrypted device record. The BLE library reports progress as local
 * broadcasts whose actions end in BLETAG, and the receiver handles them. Each successful add saves
 * a SaveUserData record, through DBManager and for locks also WidgetDBManager, then reloads the
 * adapter. A one-second timer posts to the handler, which restarts scanning if it stopped and
 * pushes the latest scan list to the adapter. qrScanType, set before the QR scanner opens, decides
 * how onActivityResult reads the returned text.
 */
package com.lannomex.bluetooth.anlockbluenewface.newversion;

import android.Manifest;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.lannomex.bluetooth.anlockbluenewface.GlobalData;
import com.lannomex.bluetooth.anlockbluenewface.R;
import com.lannomex.bluetooth.anlockbluenewface.UpdateApk.DialogHelper;
import com.lannomex.bluetooth.anlockbluenewface.UpdateApk.UpdateManager;
import com.lannomex.bluetooth.anlockbluenewface.appwidget.WidgetDBManager;
import com.lannomex.bluetooth.anlockbluenewface.sqlitedb.DBManager;
import com.lannomex.bluetooth.anlockbluenewface.sqlitedb.SaveUserData;
import com.lannomex.bluetooth.anlockbluenewface.utility.AesEncoder;
import com.lannomex.bluetooth.anlockbluenewface.utility.CommProgressDialog;
import com.lannomex.bluetooth.anlockbluenewface.utility.CommonUtil;
import com.lannomex.bluetooth.anlockbluenewface.utility.SecurityEncode;
import com.lannomex.bluetooth.blehomelibrary.BleError;
import com.lannomex.bluetooth.blehomelibrary.BleScanNew.LannomexBleDeviceItem;
import com.lannomex.bluetooth.blehomelibrary.BleScanNew.LannomexBleScan;
import com.lannomex.bluetooth.blehomelibrary.HomeBleLock.BleHomeDevice;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.zxing.activity.CaptureActivity;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import android.util.Base64;

/**
 * Implements the scan-dialog and login-dialog callbacks, so the chosen device and the typed
 * credentials come back here, where the single BleHomeDevice connection object lives.
 */
public class NewMainActivity extends AppCompatActivity implements ShowScanBleFragment.OnDeviceSelectedListener,  NewLoginFragment.LoginInputListener{
    private final static String TAG = NewMainActivity.class.getSimpleName();
    /**
     * Request code for the system enable-Bluetooth screen; onActivityResult matches it to restart
     * scanning.
     */
    private static final int ENABLE_BT_REQ = 0;      //蓝牙开启请求
    /**
     * Passed to both the scanner and the device object, and appended to every action in the
     * receiver's filter, so the two sides must use the same suffix.
     */
    private static final String BLETAG = "_SCAN";
    /**
     * Request code for the camera permission prompt; when the user grants it,
     * onRequestPermissionsResult opens the QR scanner.
     */
    private static final int MY_PERMISSIONS_REQUEST_READ_CONTACTS = 1;
    private GridView gridView = null;
    private DBManager dbManager = null;
    LannomexBleScan bleDeviceScan;//蓝牙扫描对象
    /**
     * Set in onDeviceSelected and read later by the receiver, the login callback and the lamp
     * connect, so it must be set before any connection starts.
     */
    private LannomexBleDeviceItem selectBleDevice=null;//选择用来连接的蓝牙设备信息

    DeviceAdapter deviceAdapter = null;
    /**
     * Set by onLoginInputComplete and saved only when the lock reports a successful login; the
     * password is DES-encoded before storage.
     */
    private String newpass="";
    private String newuser="";

    /**
     * Request code used for every launch of the QR capture activity, whether for a lamp ID or a
     * share code.
     */
    private int REQUEST_CODE = 1;
    /**
     * Hides the inherited Activity.RESULT_OK (-1), so onActivityResult treats only a result code
     * of 161 as a QR success.
     */
    private int RESULT_OK=161;
    /**
     * Text of the scanned lamp ID QR code; its bytes are used for the connect, the key request and
     * the encrypted login, and it is saved as the lamp's username.
     */
    String deviceId=null;
    /**
     * Base64 key string returned by BleLampGetKey; it is both decoded into the AES key and saved
     * unchanged as the lamp's password.
     */
    String strAuthkey=null;

    /**
     * True between onStop and onStart; while it is set, the timer posts no refresh messages.
     */
    boolean isPause=false;
    private CommProgressDialog progressDialog = null;//进度条
    //列表刷新专用
    List<LannomexBleDeviceItem> deviceList;//搜索到得设备列表
    /**
     * Throttle for list updates: the timer sets it each second and the receiver accepts one list,
     * then clears it, so deviceList changes at most once per tick.
     */
    boolean isRev=true;
    /**
     * Bound to the thread that builds the activity, so timer messages are handled there rather
     * than on the Timer thread.
     */
    Handler handler =new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if (msg.what==1){
                runOnUiThread(new Runnable() {
                    public void run() {
                        // Restarts scanning whenever it has stopped, including after the stopScan
                        // in onDeviceSelected, as long as the activity is not stopped.
                        boolean isscan= bleDeviceScan.isScanning();
                        Log.w("isscan",Boolean.toString(isscan));
                        if (!isscan){
                            bleDeviceScan.startScan(0);//开始扫描设备
                        }
                                 // Both can be null early on: the adapter before InitView runs and
                                 // the list before the first scan broadcast.
                                 if (deviceAdapter !=null&& deviceList !=null) {
                                     deviceAdapter.RefMenu(deviceList);
                                 }
                    }
                });
            }
            super.handleMessage(msg);
        }
    };
    /**
     * Runs task once a second from InitData onward; onDestroy cancels it.
     */
    Timer timer=new Timer();
    TimerTask task =new TimerTask() {
        @Override
        public void run() {
            // Reopened before the pause check, so the next list broadcast is accepted even while
            // the activity is stopped.
            isRev=true;
            if (!isPause) {
                Message msg = new Message();
                msg.what = 1;
                handler.sendMessage(msg);
            }
        }
    };
    // 处理蓝牙事件 的receiver
    private final BroadcastReceiver ScanDeviceChangeReceiver =new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                final String action =intent.getAction();
                if (action.equals("com.lannomex.ACTION_SCAN_LISTCHANGED"+BLETAG)){
                    // Drops list broadcasts that arrive before the next timer tick reopens the
                    // gate.
                    if (!isRev) return;
                    isRev=false;
                    deviceList =intent.getParcelableArrayListExtra("com.lannomex.EXTRA_DATA");
                }
                if (action.equals("com.lannomex.ACTION_SCAN_LISTFINISH"+BLETAG)){

                    Log.w("aa","aa");
                }
                if (action.equals("com.lannomex.ACTION_DEVICE_CONNECTED"+BLETAG)){
                    Log.w("aa","aa");
                    // Only lamps act on connect: the key request is sent at once with the ID
                    // bytes, and its reply comes back as an OPERATE_COMPLETED broadcast named
                    // BleLampGetKey.
                    if (selectBleDevice.deviceType==LannomexBleDeviceItem.DEVICE_TYPE_LAMP){
                        bleHomeDevice.BleLampGetKey(deviceId.getBytes());//连接成功后直接获取aeskey
                    }
                }

                if (action.equals("com.lannomex.ACTION_DEVICE_ERROR"+BLETAG)){
                    // Shows the library's error text, drops the connection and closes the progress
                    // dialog shown when the connect began.
                    BleError error = intent.getParcelableExtra("com.lannomex.ACTION_DEVICE_ERROR");
                    GlobalData.ShowFailMsg(NewMainActivity.this, String.format("%s:%s", getString(R.string.ble_error), error.getErrorMessage()));
                    bleHomeDevice.BleDisconnect();
                    runOnUiThread(new Runnable() {
                        public void run() {
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                        }
                    });
                }
                // Lock login succeeded: the connection is closed, and a lock record built from the
                // credentials entered in the login dialog is saved to both databases.
                if (action.equals("com.lannomex.ACTION_DEVICE_USERLOGIN_SUCCESS"+BLETAG)){
                    Log.w("aa","aa");
                    if (bleDeviceScan!=null){
                        bleHomeDevice.BleDisconnect();
                    }
                    dbManager = new DBManager(context);
                    SaveUserData deviceItem=new SaveUserData();
                    deviceItem.setUsername(newuser);
                    // Share-code imports of locks DES-encode the password with the same call, so
                    // both paths store passwords in one format.
                    String desPass=SecurityEncode.encoderByDES(newpass,"LANNOMEX");
                    deviceItem.setPassword(desPass);
                    deviceItem.setDevicename(selectBleDevice.name);
                    if (selectBleDevice.deviceType==0||selectBleDevice.deviceType==1) {
                        deviceItem.setDevicetype("lock");
                    }else{
                        deviceItem.setDevicetype("lock");
                    }
                    deviceItem.setMac(selectBleDevice.mac);
                    dbManager.add(deviceItem);
                    new WidgetDBManager(context).add(deviceItem);
                    deviceAdapter.InitMainMenu();
                    deviceAdapter.notifyDataSetChanged();
                    // Lets a later lamp QR result start a new connection.
                    isConnecting=false;
                    runOnUiThread(new Runnable() {
                        public void run() {
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            GlobalData.ShowSuccessMsg(NewMainActivity.this, getString(R.string.device_added_success));
                        }
                    });
                }
                // The callname extra names the library call that finished, and an extra under that
                // same name carries its result.
                if (action.equals("com.lannomex.ACTION_DEVICE_OPERATE_COMPLETED"+BLETAG)){
                    String callname=intent.getStringExtra("callname");
                    switch (callname){
                        case "BleLampGetKey":
                            strAuthkey=intent.getStringExtra(callname);
                            try {
                                // The key from Base64 is turned into an uppercase hex-style string
                                // and used as the AES key; the device ID bytes get the same
                                // treatment and are encrypted with it. The encrypted text is
                                // Base64-decoded back to bytes and sent as the login. Any failure
                                // in this chain is swallowed, so no login is sent.
                                String aespass = SecurityEncode.byteArr2HexStr(Base64.decode(strAuthkey, Base64.DEFAULT)).toUpperCase();
                                String strEncode = AesEncoder.Encrypt2(SecurityEncode.byteArr2HexStr(deviceId.getBytes()).toUpperCase(), aespass);
                                byte[] aesoutput=Base64.decode(strEncode, Base64.DEFAULT);
                                bleHomeDevice.BleLampLogin(aesoutput);
                            }catch (Exception ex){
                            }
                            break;
                        case "BleLampLogin":
                            //保存用户数据到数据库
                            dbManager = new DBManager(context);
                            SaveUserData saveUserData=new SaveUserData();
                            saveUserData.setMac(selectBleDevice.mac.trim());
                            saveUserData.setDevicetype("lamp");
                            saveUserData.setDevicename(selectBleDevice.name.trim());
                            saveUserData.setUsername(deviceId);
                            saveUserData.setPassword(strAuthkey);
                            dbManager.add(saveUserData);
                            deviceAdapter.InitMainMenu();
                            deviceAdapter.notifyDataSetChanged();
                            // The connection is only needed for pairing, so it is closed once the
                            // record is saved.
                            bleHomeDevice.BleDisconnect();
                            isConnecting=false;
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    if (progressDialog!=null){
                                        progressDialog.dismiss();
                                    }
                                    GlobalData.ShowSuccessMsg(NewMainActivity.this, getString(R.string.device_added_success));
                                }
                            });
                            break;
                        default:break;
                    }
                }
            }catch (Exception ex){
                // Any exception in the handling above, such as a missing extra or null selection,
                // becomes a failure message instead of a crash.
                GlobalData.ShowFailMsg(NewMainActivity.this,ex.getMessage());
            }
        }
    };

    /**
     * Created once in InitData and shared by every lock and lamp connection the activity makes.
     */
    private BleHomeDevice bleHomeDevice;//蓝牙连接设备操作对象
    /**
     * Stops a second lamp connection from starting in onActivityResult. It is cleared after a lamp
     * or lock login succeeds, and the finally block in onActivityResult also clears it on return.
     */
    private boolean isConnecting=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_main);
        try {
            setTitle(getString(R.string.lannomex_home_title));
            //#region update version
            updateMan = new UpdateManager(this, appUpdateCb);
            // Starts the update check first; its result arrives later through appUpdateCb.
            updateMan.checkUpdate();
            //#endregion
            GlobalData.isBLESupported(this);//判断设备是否支持低功耗蓝牙
            if(!GlobalData.isBLEEnabled(this)) {//如果未手动开启蓝牙
                // Only asks the system to enable Bluetooth; scanning still starts in InitData
                // right away, and it starts again when the request returns.
                showBLEDialog();//弹出开启蓝牙对话框
            }
            // InitView runs before InitData so the adapter exists before the receiver is
            // registered and the timer starts calling it.
            InitView();
            InitData();
        } catch (Exception ex) {
            // Any setup failure is shown as a message rather than ending the activity.
            GlobalData.ShowFailMsg(this, ex.getMessage());
        }
    }

    /**
     * 开启蓝牙
     */
    private void showBLEDialog() {
        Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        startActivityForResult(enableIntent, ENABLE_BT_REQ);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Lets the timer resume its refresh posts.
        isPause=false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Scanning stops while the activity is hidden, and isPause keeps the timer from restarting
        // it.
        bleDeviceScan.stopScan();
        isPause=true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelled first so no refresh can be posted while the connection and scan are being torn
        // down.
        timer.cancel();
        if (bleHomeDevice!=null){
            bleHomeDevice.BleDisconnect();
        }
        if (bleDeviceScan !=null){
            bleDeviceScan.stopScan();
        }
        // Must pair with the registration in InitData; without it the receiver would keep getting
        // broadcasts after the activity is gone.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(ScanDeviceChangeReceiver);
    }


    private void InitView(){
        // Sets up the toolbar and the device grid, and adds an empty-state label that the grid
        // shows when the adapter has no items.
        Toolbar toolbar = (Toolbar)findViewById(R.id.activity_main_toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.headerTextColor));
        gridView=(GridView)findViewById(R.id.gridviewdevice);
        // The adapter loads the saved devices itself; later adds refresh it through InitMainMenu
        // and notifyDataSetChanged.
        deviceAdapter=new DeviceAdapter(this,getSupportFragmentManager());
        gridView.setAdapter(deviceAdapter);

        //设置空gridview文本
        TextView tv_empty = new TextView(this);
        tv_empty.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        tv_empty.setTextColor(getResources().getColor(R.color.text_lgray));
        tv_empty.setText(getString(R.string.device_list_null));
        tv_empty.setVisibility(View.GONE);
        tv_empty.setGravity(Gravity.CENTER);
        ((ViewGroup) gridView.getParent()).addView(tv_empty);
        gridView.setEmptyView(tv_empty);
    }
    /**
     * 初始化数据
     */
    public void InitData(){
        //注册蓝牙广播事件
        LocalBroadcastManager.getInstance(this).registerReceiver(ScanDeviceChangeReceiver, makeGattUpdateIntentFilter(BLETAG));
        final BluetoothManager bluetoothManager =(BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE);//服务
        final BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();//蓝牙适配器
        // Each object is created only if absent; both get the same adapter and BLETAG, which ties
        // their broadcasts to this receiver.
        if (bleHomeDevice==null)  bleHomeDevice=new BleHomeDevice(this,BLETAG,mBluetoothAdapter);
        if (bleDeviceScan==null){ bleDeviceScan =new LannomexBleScan(this,BLETAG,mBluetoothAdapter);}
        if (!bleDeviceScan.isScanning()) {
            bleDeviceScan.startScan(0);//开始扫描设备
        }

        // First tick after 1000 ms, then every 1000 ms.
        timer.schedule(task,1000,1000);
    }

    private static IntentFilter makeGattUpdateIntentFilter(String TAG) {
        // Lists nine actions; three of them (ONEDEVICE, OPERATE_PROMPT, VERIFYSYS_SUCCESS) have no
        // branch in the receiver, so they arrive but are ignored.
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.lannomex.ACTION_SCAN_LISTCHANGED"+TAG);
        intentFilter.addAction("com.lannomex.ACTION_SCAN_LISTFINISH"+TAG);
        intentFilter.addAction("com.lannomex.ACTION_SCAN_ONEDEVICE"+TAG);

        intentFilter.addAction("com.lannomex.ACTION_DEVICE_CONNECTED"+TAG);
        intentFilter.addAction("com.lannomex.ACTION_DEVICE_USERLOGIN_SUCCESS"+TAG);

        intentFilter.addAction("com.lannomex.ACTION_DEVICE_ERROR"+TAG);
        intentFilter.addAction("com.lannomex.ACTION_DEVICE_OPERATE_COMPLETED"+TAG);
        intentFilter.addAction("com.lannomex.ACTION_DEVICE_OPERATE_PROMPT"+TAG);
        intentFilter.addAction("com.lannomex.ACTION_ELEDEVICE_VERIFYSYS_SUCCESS"+TAG);
        return intentFilter;
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_newver, menu);
        return true;
    }
    /**
     * Same flow as the QR menu item: opens the scanner for a share code, or asks for camera access
     * when the camera cannot be used. If access is already granted or the platform check fails, it
     * does nothing.
     */
    public void ShareDeviceQrscan(){
        // Set before the scanner opens so onActivityResult reads the result as a share code.
        qrScanType=2;
        if (CommonUtil.isCameraCanUse()){
                Intent intent1 = new Intent(this, CaptureActivity.class);
            qrTitle=getString(R.string.Scan_Share_QR_Code);
            Bundle micdate=new Bundle();
            micdate.putString("mtitle",qrTitle);
            intent1.putExtras(micdate);
            startActivityForResult(intent1, REQUEST_CODE);
        }else{
            // Set even when the scanner does not open, because onRequestPermissionsResult uses it
            // as the title once access is granted.
            qrTitle=getString(R.string.Scan_Share_QR_Code);
            if(GlobalData.isMNC()) {
                if (ActivityCompat.checkSelfPermission(this,
                        Manifest.permission.CAMERA)
                        != PackageManager.PERMISSION_GRANTED) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                        // Both branches request the permission; only the second shows a toast
                        // first.
                        ActivityCompat.requestPermissions(this,
                                new String[]{Manifest.permission.CAMERA},
                                MY_PERMISSIONS_REQUEST_READ_CONTACTS);
                    } else {
                        Toast.makeText(this, getString(R.string.camera_auth), Toast.LENGTH_SHORT).show();
                        ActivityCompat.requestPermissions(this,
                                new String[]{Manifest.permission.CAMERA},
                                MY_PERMISSIONS_REQUEST_READ_CONTACTS);
                    }
                }
            }
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            int id = item.getItemId();
            switch (id) {
                case R.id.menu_add_device:
                    //扫描添加设备
                    ShowScanBleFragment scanBleFragment =ShowScanBleFragment.newInstance(deviceList);
                    scanBleFragment.show(getSupportFragmentManager(),"ShowLogdataFragment");
                    break;
                case R.id.menu_qr_device:
                    //二维码添加设备
                    qrScanType=2;
                    if (CommonUtil.isCameraCanUse()){
                        Intent intent = new Intent(this, CaptureActivity.class);
                        qrTitle=getString(R.string.Scan_Share_QR_Code);
                        Bundle micdate=new Bundle();
                        micdate.putString("mtitle",qrTitle);
                        intent.putExtras(micdate);
                        startActivityForResult(intent, REQUEST_CODE);
                    }else{
                        qrTitle=getString(R.string.Scan_Share_QR_Code);
                        if(GlobalData.isMNC()) {
                            if (ActivityCompat.checkSelfPermission(this,
                                    Manifest.permission.CAMERA)
                                    != PackageManager.PERMISSION_GRANTED) {
                                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                                    ActivityCompat.requestPermissions(this,
                                            new String[]{Manifest.permission.CAMERA},
                                            MY_PERMISSIONS_REQUEST_READ_CONTACTS);
                                    //提示获取权限
                                } else {
                                    Toast.makeText(this, getString(R.string.camera_auth), Toast.LENGTH_SHORT).show();
                                    ActivityCompat.requestPermissions(this,
                                            new String[]{android.Manifest.permission.CAMERA},
                                            MY_PERMISSIONS_REQUEST_READ_CONTACTS);
                                }
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
            // Reports every item, including unknown ones, as handled.
            return true;
    } catch (Exception ex) {
        GlobalData.ShowFailMsg(this, ex.getMessage());
        return false;
    }
}
    /**
     * Title for the next scanner launch; it is shared by the direct launch and the launch after
     * the permission is granted.
     */
    String qrTitle="";
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_READ_CONTACTS: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Opens the scanner only after a grant; qrScanType, set before the prompt,
                    // still decides how the result is read.
                    Intent intent = new Intent(this, CaptureActivity.class);
                    Bundle micdate = new Bundle();
                    micdate.putString("mtitle", qrTitle);
                    intent.putExtras(micdate);
                    startActivityForResult(intent, REQUEST_CODE);
                } else {
                    Toast.makeText(this, getString(R.string.camera_auth), Toast.LENGTH_SHORT).show();
                }
            }
            return;
        }
    }

    @Override
    public void onDeviceSelected(LannomexBleDeviceItem device) {
        //针对不同型号蓝牙做处理
        try {
            // Scanning stops while a device is being added; the timer restarts it within about a
            // second unless the activity is stopped.
            bleDeviceScan.stopScan();
            selectBleDevice=device;
            boolean isfinddevice=false;
            // Matches trimmed MAC addresses against the saved list. Only a lamp counts as a
            // duplicate, so a lock already saved under the same MAC goes through again.
            for (SaveUserData item:deviceAdapter.savedevicelist){
                if (selectBleDevice.mac.trim().equals(item.getMac().trim())){
                    if (selectBleDevice.deviceType == LannomexBleDeviceItem.DEVICE_TYPE_LAMP) {
                        isfinddevice=true;
                    }
                }
            }
            if (isfinddevice){
                Toast.makeText(this,getString(R.string.add_duplicate_device),Toast.LENGTH_SHORT).show();
            }else {
                switch (device.deviceType) {
                    // 0、1: 门锁，需要登录
                    case 0:
                    case 1:
                        // Locks (types 0 and 1) collect credentials first; onLoginInputComplete
                        // then starts the connection.
                        NewLoginFragment mNewfragment = NewLoginFragment.newInstance(false, "", "");
                        mNewfragment.show(getFragmentManager(), "LoginFragment");
                        break;
                    // 6: 灯，需要扫描ID二维码
                    case LannomexBleDeviceItem.DEVICE_TYPE_LAMP:
                        // Lamps need their ID from a QR code, and the connection starts in
                        // onActivityResult once the ID is read.
                        qrScanType=1;
                        if (CommonUtil.isCameraCanUse()){
                            qrTitle=getString(R.string.Scan_ID_QR_Code);
                                Intent intent = new Intent(this, CaptureActivity.class);
                            Bundle micdate=new Bundle();
                            micdate.putString("mtitle",qrTitle);
                            intent.putExtras(micdate);
                            startActivityForResult(intent, REQUEST_CODE);
                        }else{
                            qrTitle=getString(R.string.Scan_ID_QR_Code);
                            if(GlobalData.isMNC()) {
                                if (ActivityCompat.checkSelfPermission(this,
                                        Manifest.permission.CAMERA)
                                        != PackageManager.PERMISSION_GRANTED) {
                                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                                        ActivityCompat.requestPermissions(this,
                                                new String[]{Manifest.permission.CAMERA},
                                                MY_PERMISSIONS_REQUEST_READ_CONTACTS);
                                        //提示获取权限
                                    } else {
                                        Toast.makeText(this, getString(R.string.camera_auth), Toast.LENGTH_SHORT).show();
                                        ActivityCompat.requestPermissions(this,
                                                new String[]{android.Manifest.permission.CAMERA},
                                                MY_PERMISSIONS_REQUEST_READ_CONTACTS);
                                    }
                                }
                            }
                        }
                        break;
                    default:
                        Toast.makeText(this,"无法添加此类型蓝牙设备",Toast.LENGTH_LONG).show();
                        break;
                }
            }


        } catch (Exception ex) {
            GlobalData.ShowFailMsg(this, ex.getMessage());
        }
    }

    @Override
    public void onDialogCanceled() {

    }
    /**
     * Starts at 1; each scanner launch sets it first so the result is read the right way.
     */
    private int qrScanType=1;//二维码操作类型 1 扫描添加设备 2 是分享家庭
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            // Scanning restarts after the enable prompt returns, whatever the user chose.
            if (requestCode == ENABLE_BT_REQ) {
                if (!bleDeviceScan.isScanning()) {
                    bleDeviceScan.startScan(0);//开启蓝牙后通知搜索设备
                }
            }
            // Compared with the 161 field, so the enable-Bluetooth result, which uses the platform
            // codes, does not enter the QR branch.
            if (resultCode == RESULT_OK) {
                try {
                    switch (qrScanType){
                        case 1:
                            if (!isConnecting) {
                                // The dialog stays up until the receiver gets a login success or
                                // an error broadcast.
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        if (progressDialog == null) {
                                            progressDialog = CommProgressDialog.createDialog(NewMainActivity.this, 0);
                                        }
                                        progressDialog.setMessage(getString(R.string.Loading));
                                        progressDialog.show();
                                    }
                                });
                                isConnecting = true;
                                // The scanned text is the lamp ID. Connecting then leads to
                                // CONNECTED, then BleLampGetKey, then BleLampLogin in the
                                // receiver.
                                deviceId = data.getExtras().getString("qr_scan_result");
                                byte[] bytedeviceid = deviceId.getBytes();
                                bleHomeDevice.BleConnectLamp(selectBleDevice, bytedeviceid);
                            }
                            break;
                        case 2:
                            // Decrypts the share text with a fixed key into JSON. Short fields a,
                            // n, t, m, p and u become attribute, name, type, MAC, password and
                            // username.
                            String savejson= AesEncoder.Decrypt(data.getExtras().getString("qr_scan_result"),"anlockhomeencode");
                            Gson gson =new Gson();
                            Type type =new TypeToken<QrUserData>(){}.getType();
                            QrUserData tempdata=(QrUserData)gson.fromJson(savejson,type);
                            // A null parse result adds nothing.
                            if (tempdata!=null){
                                SaveUserData sdata=new SaveUserData();
                                sdata.setDeviceattr(tempdata.a);
                                sdata.setDevicename(tempdata.n);
                                sdata.setDevicetype(tempdata.t);
                                sdata.setMac(tempdata.m);
                                // Lock passwords are DES-encoded as in the login path, lamp
                                // passwords are kept as given, and other types get no password.
                                if (sdata.getDevicetype().trim().equals("lock")){
                                    sdata.setPassword(SecurityEncode.encoderByDES(tempdata.p,"LANNOMEX"));
                                }
                                if (sdata.getDevicetype().trim().equals("lamp")){
                                    sdata.setPassword(tempdata.p);
                                }
                                sdata.setUsername(tempdata.u);
                                dbManager = new DBManager(this);
                                dbManager.add(sdata);
                                // Only locks go to the widget database.
                                if (sdata.getDevicetype().trim().equals("lock")){
                                    new WidgetDBManager(this).add(sdata);
                                }
                                deviceAdapter.InitMainMenu();
                                deviceAdapter.notifyDataSetChanged();
                            }
                            break;
                        default:break;
                    }
                }catch (Exception ex){
                    // Failures while reading or saving a QR result are dropped without a message;
                    // the finally block still runs.
                    return;
                }finally {
                    // Runs on every path out of the QR branch, including right after a lamp
                    // connect has been started.
                    isConnecting=false;
                }
            }
        }catch (Exception ex){
            GlobalData.ShowFailMsg(this,ex.getMessage());
        }
    }
    private long exitTime = 0;
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == event.KEYCODE_BACK&&event.getAction() == KeyEvent.ACTION_DOWN)
        {
            // exitTime starts at 0, so the first press always shows the toast. For example, a
            // press at 10,000 ms shows it; one at 11,500 ms (1,500 ms later) finishes; one at
            // 12,500 ms would toast again and reset.
            if(System.currentTimeMillis() - exitTime > 2000)
            {
                Toast.makeText(getApplicationContext(), getString(R.string.press_again),
                        Toast.LENGTH_SHORT).show();
                exitTime = System.currentTimeMillis();
            }
            else {
                finish();
            }
            // Consumes the key so the default back handling does not also close the activity.
            return true;

        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onLoginInputComplete(String username, String password, boolean savePass) {
        // Trimmed copies are kept for saving after login, but the admin check and the non-admin
        // connect use the username as typed.
        newuser =username.trim();
        newpass=password.trim();
        if (progressDialog == null) {
            progressDialog = CommProgressDialog.createDialog(NewMainActivity.this, 0);
        }
        progressDialog.setMessage(getString(R.string.Loading));
        progressDialog.show();
            if (username.equals("admin")) {
                // The admin account connects with an empty username and only the password.
                bleHomeDevice.BleConnect(selectBleDevice, "", newpass);
            } else {
                bleHomeDevice.BleConnect(selectBleDevice, username, newpass);
            }
    }

    private ProgressDialog updateProgressDialog;
    private UpdateManager updateMan;

    /**
     * Receives update events from UpdateManager. A confirmed update opens a progress dialog and
     * starts the download; progress moves the bar; completion closes it and either installs or
     * offers a retry.
     */
    UpdateManager.UpdateCallback appUpdateCb = new UpdateManager.UpdateCallback()
    {
        @Override
        public void checkUpdateCompleted(
                Boolean hasUpdate,
                CharSequence updateInfo,
                CharSequence htmlmsg
        )
        {
            if (hasUpdate)
            {
                DialogHelper.Confirm(
                        NewMainActivity.this,
                        getText(R.string.dialog_update_title),
                        getText(R.string.dialog_update_msg).toString() + updateInfo
                                + getText(R.string.dialog_update_msg2).toString()
                                + "\n" + htmlmsg,
                        getText(R.string.dialog_update_btnupdate),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // The dialog is created before the download starts, so the first
                                // progress callback finds it showing.
                                updateProgressDialog = new ProgressDialog(NewMainActivity.this);
                                updateProgressDialog.setMessage(getText(R.string.dialog_downloading_msg));
                                updateProgressDialog.setIndeterminate(false);
                                updateProgressDialog.setCanceledOnTouchOutside(false);
                                updateProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                                // With a maximum of 100, progress values are read as parts of 100.
                                updateProgressDialog.setMax(100);
                                updateProgressDialog.setProgress(0);
                                updateProgressDialog.show();
                                updateMan.downloadPackage();
                            }
                        },
                        getText(R.string.dialog_update_btnnext),
                        null
                );
            }
        }

        @Override
        public void downloadProgressChanged(int progress)
        {
            // Ignored unless the dialog exists and is showing.
            if (updateProgressDialog != null && updateProgressDialog.isShowing())
                updateProgressDialog.setProgress(progress);
        }

        @Override
        public void downloadCompleted(
                Boolean sucess,
                CharSequence errorMsg
        )
        {
            if (updateProgressDialog != null &&updateProgressDialog.isShowing())
                updateProgressDialog.dismiss();

            if (sucess) {
                // The success path calls these two in this order.
                updateMan.setPermission();
                updateMan.update7();
            }
            else
            {
                DialogHelper.Confirm(
                        NewMainActivity.this,
                        R.string.dialog_error_title,
                        R.string.dialog_downfailed_msg,
                        R.string.dialog_downfailed_btndown,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // A retry downloads again without reopening the progress dialog,
                                // so progress updates then find it closed and do nothing.
                                updateMan.downloadPackage();
                            }
                        },
                        R.string.dialog_downfailed_btnnext,
                        null
                );
            }
        }

        @Override
        public void downloadCanceled(){}
    };
}
