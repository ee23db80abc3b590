/*
 * Drives one Bluetooth Low Energy GATT link to a lock or a lamp. It connects, enables
 * notifications on the TX characteristic, and then, in the descriptor-write callback, either
 * starts the login that loginType selects or, for a lamp, only reports the connection. Operations
 * fill blequeue with SendFrame requests, and ExecuteCommandStart writes the first one.
 * ProcessReceiveData decrypts each notification, stores the reply bytes in curSendframe and calls
 * CheckQueue, which sends the next frame with any saved values from bleparmlist copied into it.
 * When the queue empties on a frame marked as the end, CheckQueue picks a completion broadcast by
 * the queue's name, and all outcomes go out as local broadcasts whose action ends with
 * BroadcastTag.
 */
package com.lannomex.bluetooth.blehomelibrary.HomeBleLock;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.lannomex.bluetooth.blehomelibrary.BaseData.LannomexProtocol;
import com.lannomex.bluetooth.blehomelibrary.BaseData.LannomexProtocolOperate;
import com.lannomex.bluetooth.blehomelibrary.BaseData.MyQueue;
import com.lannomex.bluetooth.blehomelibrary.BaseData.SecurityEncode;
import com.lannomex.bluetooth.blehomelibrary.BaseData.SendFrame;
import com.lannomex.bluetooth.blehomelibrary.BleError;
import com.lannomex.bluetooth.blehomelibrary.BlePrompt;
import com.lannomex.bluetooth.blehomelibrary.BleScanNew.LannomexBleDeviceItem;
import com.lannomex.bluetooth.blehomelibrary.ErrorConst;
import com.lannomex.bluetooth.blehomelibrary.GlobalBle;
import com.lannomex.bluetooth.blehomelibrary.LockUser;
import com.lannomex.bluetooth.blehomelibrary.PromptConst;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

import android.util.Base64;

/**
 * One instance owns a single GATT connection and a single running operation. Its fields are read
 * and written by the caller's thread, by the GATT callback thread and by a new thread started for
 * each notification.
 */
public class BleHomeDevice {
    /**
     * Login modes stored in loginType. onDescriptorWrite runs BleHomeUserLogin for NORMAL_LOGINED
     * and BleHomeAdminLogin for ADMIN_LOGINED, and for the literal 3 that BleConnectLamp sets it
     * only broadcasts the connected event.
     */
    private static final int ADMIN_LOGINED = 2;
    /**
     * Milliseconds that writeRXCharacteristic sleeps after each characteristic write, so every
     * send blocks the thread that made it for this long.
     */
    private static final int DELAY = 100;
    private static final int NORMAL_LOGINED = 1;
    private static final int NOTLOGIN = 0;
    private static final String TAG = "BleHomeDevice " + BleHomeDevice.class.getSimpleName();

    /**
     * Mirrors the public isConnect field, which turns true only after the notification descriptor
     * write succeeds, not when the GATT link itself comes up.
     */
    public boolean IsConnect(){
        return isConnect;
    }
    private Context context=null;
    /**
     * True from a fresh connectGatt call until the descriptor write succeeds. While it is set, a
     * disconnect event triggers a reconnect attempt instead of the disconnected broadcast.
     */
    private boolean isConnecting=false;//是否连接外设

    public boolean isConnect=false;//是否已连接
    /**
     * Busy flag for lock operations, set by most lock operation methods. It is cleared when a
     * queue completes, on every error broadcast, on a disconnect and on a device error reply.
     */
    private boolean isUseing=false;//是否锁正在使用

    /**
     * Reconnect attempts for the current connection. BleConnect and BleConnectLamp reset it to 0,
     * and both retry paths stop once it reaches 3.
     */
    private int connectCount=0;
    /**
     * Frames still to send for the running operation. Its name is set to the public method that
     * filled it; CheckQueue and ProcessReceiveData compare that name as a string, and it is also
     * sent as the callname extra.
     */
    private MyQueue blequeue=new MyQueue();//执行队列
    /**
     * Reply bytes that CheckQueue saves under a frame's write-parameter name when that frame is
     * flagged as a result. Later frames flagged as waiting read them back by name.
     */
    private HashMap<String, byte[]> bleparmlist=new HashMap<String, byte[]>();//数据队列
    /**
     * The frame whose reply is awaited. Reply handlers write parsed bytes into it, or mark it as
     * the end of the operation, before calling CheckQueue.
     */
    private SendFrame curSendframe=null;//当前发送包
    /**
     * Created on the constructing thread, so that thread needs a Looper. It only carries the reply
     * timeout runnableSend.
     */
    private Handler handlerSend=new Handler();//当前接收包发送定时
    private BluetoothGatt mBluetoothGatt;//当前连接gatt
    private int mConnectionState=BluetoothProfile.STATE_DISCONNECTED;// 当前连接状态
    /**
     * Suffix appended to every broadcast action so receivers can tell instances apart. The
     * constructor stores it trimmed.
     */
    private String BroadcastTag="";//广播标识
    private LannomexBleDeviceItem deviceItem;//当前连接蓝牙设备
    private String username;//登录用户名
    private String pwd;//登录密码
    /**
     * Chosen at connect time from the username. BleHomeAddUser refuses to run unless it equals
     * ADMIN_LOGINED.
     */
    private int loginType=NOTLOGIN ;//登录权限
    private byte loginUserId=0;//登录用户ID
    /**
     * Set by CheckQueue when a login queue completes. BleOpenDoor and both password-group methods
     * return ERROR_DEVICE_NOLOGIN until it is true.
     */
    private boolean isLogined=false;//是否已登录
    /**
     * Users collected by BleHomeGetAllUser and sent as JSON when that operation completes.
     */
    private ArrayList<HomeUser> allUserList=new ArrayList<>();//所有用户数据
    /**
     * Time-limit slots collected from replies with data types 64 to 69. They are attached to users
     * as user records arrive, and they form the BleHomeGetLimitGroup result.
     */
    private ArrayList<HomeLimitData> limitList=new ArrayList<>();//所有限时数据
    /**
     * The user passed to BleHomeAddUser. Its userid is overwritten with the number the device
     * returns for the new user.
     */
    private HomeUser curuser;//当前添加用户
    /**
     * Scratch object filled from one user-record reply, then added to allUserList and reset to
     * null.
     */
    private HomeUser curLockuser=null;//当前设备用户
    private byte[] lampDeviceid=null;//当前连接灯deviceid
    private String mBluetoothDeviceAddress;//当前连接Mac
    private BluetoothAdapter mBluetoothAdapter;//当前bleadapter

    /**
     * Ten password slots filled from replies with data types 34 to 43; the slot index is the data
     * type minus 34.
     */
    private String[] pwdGroup;//当前密码组
    /**
     * Set when a frame that expects a reply is sent. A notification is parsed only while it is
     * set, apart from the unsolicited types ProcessReceiveData checks, and clearing it stops the
     * pending timeout from disconnecting.
     */
    private boolean waitReceive = false;       //标识是否等待接收数据

    public LannomexBleDeviceItem getDeviceItem() {
        return deviceItem;
    }

    //region  Constructor
    public BleHomeDevice(Context context,String broadcasttag,BluetoothAdapter adapter){
        this.context=context;
        // A null tag throws here, after context is stored and before the adapter is.
        this.BroadcastTag=broadcasttag.trim();
        this.mBluetoothAdapter=adapter;
    }
    //endregion

    //region  广播回调

    /**
     * 广播事件
     * @param action
     */
    private void BroadcastDevice(String action){
        try {
            // Sends a bare event whose only extra is callname, the current queue's name trimmed.
            // If sending fails, the failure is re-sent as an unknown-type error broadcast.
            final Intent intent = new Intent(action +BroadcastTag);
            intent.putExtra("callname",blequeue.getQueuename().trim());
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        } catch (Exception e) {
            // The message reads method(queue):text. getMethodName gives the name of the enclosing
            // method, here BroadcastDevice.
            BleError error=new BleError(ErrorConst.ERROR_TYPE_NOKNOW,ErrorConst.ERROR_TYPE_NOKNOW, String.format("%s(%s):%s",getMethodName(),blequeue.getQueuename(),e.getMessage().trim()));
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR",error);
        }
    }
    /**
     * 广播事件
     * @param action
     */
    private void BroadcastDeviceError(String action,BleError error){
        try {
            // Every error broadcast ends the busy state, so a failed operation does not keep later
            // calls out with ERROR_DEVICE_ISUSED.
            isUseing=false;
            final Intent intent = new Intent(action + BroadcastTag);
            intent.putExtra("callname",blequeue.getQueuename().trim());
            // The BleError travels under an extra key equal to the error action name, beside the
            // callname of the operation that failed.
            intent.putExtra("com.lannomex.ACTION_DEVICE_ERROR", error);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        } catch (Exception e) {
            BleError error2=new BleError(ErrorConst.ERROR_TYPE_NOKNOW,ErrorConst.ERROR_TYPE_NOKNOW, String.format("%s(%s):%s",getMethodName(),blequeue.getQueuename(),e.getMessage().trim()));
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR",error2);
        }
    }

    /**
     * 广播刷卡指纹等事件
     * @param parmvalue
     */
    private void BroadcastDevicePrompt(String action,BlePrompt parmvalue){
        try {
            final Intent intent = new Intent(action +BroadcastTag);
            // A prompt carries its BlePrompt under the prompt action's own name as the extra key.
            intent.putExtra("com.lannomex.ACTION_DEVICE_OPERATE_PROMPT", parmvalue);
            intent.putExtra("callname",blequeue.getQueuename().trim());
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        } catch (Exception e) {
            BleError error=new BleError(ErrorConst.ERROR_TYPE_NOKNOW,ErrorConst.ERROR_TYPE_NOKNOW, String.format("%s(%s):%s",getMethodName(),blequeue.getQueuename(),e.getMessage().trim()));
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR",error);
        }
    }

    /**
     * 广播参数传递操作完成事件
     * @param action
     * @param parmvalue
     */
    private void BroadcastCompletedStringCallname(String action,String parmvalue,String callname){
        try {
            final Intent intent = new Intent(action + BroadcastTag);
            // The result goes under an extra whose key is the callname itself, so a receiver reads
            // it using the operation's name. Callers pass that name explicitly instead of it being
            // taken from the queue.
            intent.putExtra(callname, parmvalue);
            intent.putExtra("callname",callname);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        } catch (Exception e) {
            BleError error=new BleError(ErrorConst.ERROR_TYPE_NOKNOW,ErrorConst.ERROR_TYPE_NOKNOW, String.format("%s(%s):%s",getMethodName(),blequeue.getQueuename(),e.getMessage().trim()));
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR",error);
        }
    }

    /**
     * 广播设备int值
     * @param action
     * @param parmvalue
     */
    private void BroadcastDeviceInt(String action,int parmvalue){
        try {
            final Intent intent = new Intent(action + BroadcastTag);
            // The integer payload goes under the fixed key data.
            intent.putExtra("data", parmvalue);
            intent.putExtra("callname",blequeue.getQueuename().trim());
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        } catch (Exception e) {
            BleError error=new BleError(ErrorConst.ERROR_TYPE_NOKNOW,ErrorConst.ERROR_TYPE_NOKNOW, String.format("%s(%s):%s",getMethodName(),blequeue.getQueuename(),e.getMessage().trim()));
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR",error);
        }
    }

    /**
     * Sends a LockUser list under the key broadtype chosen by the caller, together with callname.
     */
    private void BroadcastCompletedLockuser(String action,String broadtype,ArrayList<LockUser> parmvalue){
        try {
            final Intent intent = new Intent(action + BroadcastTag);
            intent.putExtra(broadtype, parmvalue);
            intent.putExtra("callname",blequeue.getQueuename().trim());
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        } catch (Exception e) {
            BleError error=new BleError(ErrorConst.ERROR_TYPE_NOKNOW,ErrorConst.ERROR_TYPE_NOKNOW, String.format("%s(%s):%s",getMethodName(),blequeue.getQueuename(),e.getMessage().trim()));
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR",error);
        }
    }

    //endregion


    //region  连接相关方法

    public boolean BleConnect(final LannomexBleDeviceItem lannomexBleDeviceItem,String username,String pwd){
        // Stores the target and the credentials, then starts connect. A returned true only means
        // the connection request was accepted; login starts later from onDescriptorWrite. An empty
        // username selects admin login with pwd alone, and any other username selects a name
        // lookup followed by a password login.
        boolean result=false;
        try {
            this.deviceItem=lannomexBleDeviceItem;
            // Emptiness is tested on the untrimmed argument, so a username of two spaces is stored
            // as an empty string yet still selects NORMAL_LOGINED. A null username throws, is
            // broadcast as an error, and the method returns false.
            this.username=username.trim();
            // The password is stored as given; both login methods trim it when they build the
            // frame.
            this.pwd=pwd;
            if(username.isEmpty()){
                loginType=ADMIN_LOGINED ;
            }else{
                loginType=NORMAL_LOGINED ;
            }
        } catch (Exception e) {
            BleError error=new BleError(ErrorConst.ERROR_TYPE_NOKNOW,ErrorConst.ERROR_TYPE_NOKNOW, String.format("%s(%s):%s",getMethodName(),blequeue.getQueuename(),e.getMessage().trim()));
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR",error);
            return false;
        }
        // Each new connection request gets a fresh budget of three reconnect attempts. Exceptions
        // here are swallowed and result stays false; connect reports its own failures by
        // broadcast.
        try {
            connectCount=0;
            result= connect(this.deviceItem.mac.trim());
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Prepares a lamp connection. loginType 3 makes onDescriptorWrite broadcast the connected
     * event instead of logging in, and the given id is kept in lampDeviceid.
     */
    public boolean BleConnectLamp(final LannomexBleDeviceItem lannomexBleDeviceItem, byte[] deviceid){
        boolean result=false;
        try {
            this.deviceItem=lannomexBleDeviceItem;
            this.lampDeviceid=deviceid;
            loginType=3 ;
        } catch (Exception e) {
            BleError error=new BleError(ErrorConst.ERROR_TYPE_NOKNOW,ErrorConst.ERROR_TYPE_NOKNOW, String.format("%s(%s):%s",getMethodName(),blequeue.getQueuename(),e.getMessage().trim()));
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR",error);
            return false;
        }
        try {
            connectCount=0;
            result= connect(this.deviceItem.mac.trim());
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Only requests the disconnect. Closing the GATT object, clearing state and broadcasting all
     * happen once onConnectionStateChange reports STATE_DISCONNECTED.
     */
    public void BleDisconnect(){
        try {
            disconnect();
        } catch (Exception e) {
            BleError error=new BleError(ErrorConst.ERROR_TYPE_NOKNOW,ErrorConst.ERROR_TYPE_NOKNOW, String.format("%s(%s):%s",getMethodName(),blequeue.getQueuename(),e.getMessage().trim()));
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR",error);
        }
    }


    /**
     * Returns true once a connection attempt has been requested; the outcome arrives later through
     * mGattCallback. A null adapter or address returns false without any broadcast.
     */
    private boolean connect(final String address) {
        boolean result=true;
        try {
            if (mBluetoothAdapter == null || address == null) {
                Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
                return false;
            }

            // Previously connected device.  Try to reconnect.
            if (mBluetoothDeviceAddress != null && address.equals(mBluetoothDeviceAddress)
                    && mBluetoothGatt != null) {
                Log.d(TAG, "Trying to use an existing mBluetoothGatt for connection.");
                if (mBluetoothGatt.connect()) {
                    mConnectionState = BluetoothProfile.STATE_CONNECTING;
                    return true;
                } else {
                    return false;
                }
            }

            final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
            if (device == null) {
                Log.w(TAG, "Device not found.  Unable to connect.");
                return false;
            }
            // We want to directly connect to the device, so we are setting the autoConnect
            // parameter to false.
            isConnecting=true;
            mBluetoothGatt = device.connectGatt(context, false, mGattCallback);
            Log.d(TAG, "Trying to create a new connection.");
            // Saving the address lets a repeated call with the same address take the reuse branch.
            mBluetoothDeviceAddress = address;
            mConnectionState = BluetoothProfile.STATE_CONNECTING;
            return true;
        } catch (Exception e) {
            BleError error=new BleError(ErrorConst.ERROR_TYPE_NOKNOW,ErrorConst.ERROR_TYPE_NOKNOW, String.format("%s(%s):%s",getMethodName(),blequeue.getQueuename(),e.getMessage().trim()));
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR",error);
            result=false;
        }
        return result;
    }

    /**
     * Does not close the GATT object; the callback closes it once the disconnection is reported.
     */
    private void disconnect() {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        mBluetoothGatt.disconnect();
    }

    /**
     * These callbacks run on a Bluetooth binder thread, not on the caller's thread, so long work
     * here delays later callbacks.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            try {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    mConnectionState = BluetoothProfile.STATE_CONNECTED;
                    Log.i(TAG, "Connected to GATT server.");
                    // Service discovery is started on the saved GATT object and its boolean result
                    // is only logged. Setup continues in onServicesDiscovered.
                    Log.i(TAG, "Attempting to start service discovery:" + mBluetoothGatt.discoverServices());

                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    // While the first connection is still being set up, up to three drops are
                    // answered by closing the old object and reconnecting. With connectCount at 0,
                    // 1 and 2, three new attempts run, and the fourth drop takes the other branch.
                    // After a successful descriptor write isConnecting is false, so a later drop
                    // goes straight to teardown.
                    if(isConnecting&&connectCount<3){
                        Log.i(TAG, String.format("Reconnect device:%d",connectCount));
                        connectCount++;
                        disconnect();
                        mBluetoothGatt.close();
                        // Clearing the address makes connect build a new GATT object instead of
                        // reusing the one just closed.
                        mBluetoothDeviceAddress="";
                        connect(deviceItem.mac.trim());
                    }else{
                        mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
                        mBluetoothGatt.close();
                        mBluetoothDeviceAddress="";
                        isUseing=false;
                        isConnect=false;
                        // Pending frames are dropped and the busy flag is released, so a new
                        // operation can run after reconnecting.
                        blequeue.clear();
                        BroadcastDevice("com.lannomex.ACTION_DEVICE_DISCONNECTED");
                        Log.i(TAG, "Disconnected from GATT server.");
                    }
                }
            } catch (Exception e) {
                BleError error=new BleError(ErrorConst.ERROR_TYPE_NOKNOW,ErrorConst.ERROR_TYPE_NOKNOW, String.format("%s(%s):%s",getMethodName(),blequeue.getQueuename(),e.getMessage().trim()));
                BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR",error);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // On failure nothing follows, so neither a connected broadcast nor a login takes
            // place.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                enableTXNotification();
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,BluetoothGattCharacteristic characteristic,int status) {
            Log.w(TAG, "lannomex onCharacteristicRead call");
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,BluetoothGattCharacteristic characteristic,int status) {

        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {

        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,final BluetoothGattCharacteristic characteristic) {
            try {
                // The value is read on the callback thread and processed on a new thread for each
                // notification, so two notifications may be handled in either order.
                final byte[] txValue=characteristic.getValue();
                Thread thread=new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Only frames whose first byte is -86 reach the parser; every other
                        // notification is ignored.
                        switch (txValue[0]) {
                            case -86:
                                ProcessReceiveData(txValue);
                                break;
                            default:
                                break;
                        }
                    }
                });
                thread.start();
            } catch (Exception e) {
                BleError error=new BleError(ErrorConst.ERROR_TYPE_NOKNOW,ErrorConst.ERROR_TYPE_NOKNOW, String.format("%s(%s):%s",getMethodName(),blequeue.getQueuename(),e.getMessage().trim()));
                BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR",error);
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {

        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt,BluetoothGattDescriptor descriptor,int status) {

        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            Log.w(TAG, "lannomex onDescriptorWrite call " + descriptor.getUuid()+"status:"+status);
            try {
             if (status == BluetoothGatt.GATT_SUCCESS) {
                    // Success marks the link as ready and starts the step that loginType selects.
                    // With NOTLOGIN none of the three branches runs.
                    isConnecting=false;
                    isConnect=true;
                    if(loginType== NORMAL_LOGINED){
                        BleHomeUserLogin(username,pwd);
                    }
                    if(loginType== ADMIN_LOGINED){
                        BleHomeAdminLogin(pwd);
                    }
                    if(loginType==3){
                        BroadcastDevice("com.lannomex.ACTION_DEVICE_CONNECTED");
                    }
                }else{
                    // A failed descriptor write is retried up to three times. The GATT object is
                    // not closed and the address is kept, so connect takes the reuse branch and
                    // calls connect on the same object after a 400 ms sleep on the callback
                    // thread. The requested disconnect can also reach onConnectionStateChange,
                    // whose reconnect branch shares connectCount.
                    if(connectCount<3){
                        connectCount++;
                        disconnect();
                        SystemClock.sleep(400L);
                        connect(deviceItem.mac.trim());
                    }
                }
            } catch (Exception e) {
                BleError error=new BleError(ErrorConst.ERROR_TYPE_NOKNOW,ErrorConst.ERROR_TYPE_NOKNOW, String.format("%s(%s):%s",getMethodName(),blequeue.getQueuename(),e.getMessage().trim()));
                BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR",error);
            }
        }
    };
    //endregion

    //region 蓝牙读写
    private Runnable runnableSend=new Runnable() {
        // Runs 5 s after a send that waits for a reply. If waitReceive is still set, the link is
        // dropped, and onConnectionStateChange then tears down or reconnects.
        @Override
        public void run() {
            if(waitReceive){
                Log.w(TAG, "send data timeout ");
                disconnect();
            }
        }
    };

    /**
     * Notifications need both the local setCharacteristicNotification call and the CCCD descriptor
     * write to the peripheral. Completion of the descriptor write in onDescriptorWrite is what
     * moves setup on to login.
     */
    private void enableTXNotification() {
        try {
            if (mBluetoothGatt == null) {
                BleError error=new BleError(ErrorConst.ERROR_TYPE_DEVICE,ErrorConst.ERROR_DEVICE_GATT_NULL, "enableTXNotification:mBluetoothGatt null");
                BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR",error);
                return;
            }
            BluetoothGattService RxService = mBluetoothGatt.getService(GlobalBle.RX_SERVICE_UUID);
            if (RxService == null) {
                BleError error=new BleError(ErrorConst.ERROR_TYPE_DEVICE,ErrorConst.ERROR_DEVICE_RXSERVICE_NULL, "enableTXNotification:Rx service not found");
                BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR",error);
                return;
            }
            BluetoothGattCharacteristic TxChar = RxService.getCharacteristic(GlobalBle.TX_CHAR_UUID);
            if (TxChar == null) {
                BleError error=new BleError(ErrorConst.ERROR_TYPE_DEVICE,ErrorConst.ERROR_DEVICE_RXSERVICE_NULL, "enableTXNotification:Rx charateristic not found!");
                BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR",error);
                return;
            }
            mBluetoothGatt.setCharacteristicNotification(TxChar,true);

            // If the characteristic has no CCCD descriptor, descriptor is null, and the resulting
            // exception is broadcast as an unknown-type error.
            BluetoothGattDescriptor descriptor = TxChar.getDescriptor(GlobalBle.CCCD);
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            mBluetoothGatt.writeDescriptor(descriptor);
        } catch (Exception e) {
            BleError error=new BleError(ErrorConst.ERROR_TYPE_NOKNOW,ErrorConst.ERROR_TYPE_NOKNOW, String.format("%s:%s",getMethodName(),e.getMessage().trim()));
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR",error);
        }
    }
    /**
     * Parses one notification. Only 20-byte frames are taken; the rest are dropped silently.
     */
    private void ProcessReceiveData(byte[] receiveData){
        try {
            if(receiveData.length!=20){
                return;
            }
            // The array from SecurityEncode is applied by XOR: byte 1 with its element 0, byte 19
            // with element 1, and bytes 2 to 18 with the element of the same index. Byte 0 stays
            // as received.
            byte[] returnDataDecpty=SecurityEncode.HomePrngDecpty(receiveData);
            receiveData[1] ^= returnDataDecpty[0];
            receiveData[19] ^= returnDataDecpty[1];
            for (int i = 2; i < 19; i++) {
                receiveData[i] ^= returnDataDecpty[i];
            }
            // 解密后的数据可能含有开门密码,不写入日志
            Log.w(TAG, "lannomex read RXchar  Decpty length="+receiveData.length);
            // After decryption, byte 2 holds the command type, byte 3 the data type, and bytes 4
            // to 17 the 14 payload bytes copied into the frame.
            byte dataType=receiveData[3];
            byte commandType=receiveData[2];
            byte[] revData=new byte[14];
            // Frames with command type 3 or data type 80 are handled even with no request pending,
            // because the card and fingerprint methods write directly and never set waitReceive.
            if(commandType==3){
                waitReceive=true;
            }
            if(commandType==3||dataType==80){
                waitReceive=true;
            }
            if(waitReceive) {
                // Clearing the flag before dispatch means a second reply to the same request is
                // dropped. The still-posted timeout then finds the flag false and does nothing.
                waitReceive = false;
                System.arraycopy(receiveData, 4, revData, 0, 14);
                LannomexProtocol frame = new LannomexProtocol(commandType, dataType, revData);
                switch (dataType) {
                    // Data type -1 is a device error. The operation is abandoned, and frameData[0]
                    // values 1 to 5 choose the error broadcast; any other value ends the operation
                    // with no broadcast.
                    case -1:
                        isUseing = false;
                        blequeue.clear();
                        switch (frame.frameData[0]) {
                            case 1:
                                BleError error = new BleError(ErrorConst.ERROR_TYPE_DEVCMDERROR, ErrorConst.ERROR_DEVCMD_NOIDENTIFY, "指令无法识别");
                                BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
                                break;
                            case 2:
                                error = new BleError(ErrorConst.ERROR_TYPE_DEVCMDERROR, ErrorConst.ERROR_DEVCMD_PARMERROR, "参数无效");
                                BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
                                break;
                            case 3:
                                error = new BleError(ErrorConst.ERROR_TYPE_DEVCMDERROR, ErrorConst.ERROR_DEVCMD_USERLOGINFAIL, "用户认证没有通过");
                                BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
                                break;
                            case 4:
                                error = new BleError(ErrorConst.ERROR_TYPE_DEVCMDERROR, ErrorConst.ERROR_DEVCMD_USEROPERREFUSE, "用户的操作被拒绝,锁可能被锁定");
                                BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
                                break;
                            case 5:
                                error = new BleError(ErrorConst.ERROR_TYPE_DEVCMDERROR, ErrorConst.ERROR_DEVCMD_USEREXPIRED, "用户已过期");
                                BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
                                break;
                            default:
                                break;
                        }
                        break;
                    // Advances only for command type 22, the value BleOpenDoor's frame records as
                    // its expected command.
                    case 0:
                        if (commandType == 22) {
                            CheckQueue();
                        }
                        break;
                    // The four bytes are kept only if the current frame asked for parmlocktime.
                    // CheckQueue then saves them, and BleHomeGetLockInfo's completion reverses
                    // their order before converting.
                    case 1:
                        if (commandType == 17) {
                            byte[] locktime = new byte[4];
                            System.arraycopy(frame.frameData, 0, locktime, 0, 4);
                            if (curSendframe.getWriteparmname().trim().equals("parmlocktime")) {
                                curSendframe.setWriteparm(locktime);
                            }
                            CheckQueue();
                        }
                        break;
                    case 3:
                        if (commandType == 17) {
                            // A single battery byte, kept under parmlockbattery when the current
                            // frame asked for it.
                            byte[] battery = new byte[1];
                            battery[0] = frame.frameData[0];
                            if (curSendframe.getWriteparmname().trim().equals("parmlockbattery")) {
                                curSendframe.setWriteparm(battery);
                            }
                            CheckQueue();
                        }
                        break;
                    case 4:
                        // frameData[0] is the user count and frameData[1] the first user number.
                        // During BleHomeGetAllUser, if both are positive a record request for that
                        // user is queued; otherwise the current frame becomes the end, so a count
                        // of 0 completes at once with the JSON [].
                        if (commandType == 17) {
                            byte[] usercountbytes = new byte[1];
                            usercountbytes[0] = (byte) (frame.frameData[0] & 0xff);
                            if (curSendframe.getWriteparmname().trim().equals("parmusercount")) {
                                curSendframe.setWriteparm(usercountbytes);
                            }
                            byte userfirstno = frame.frameData[1];
                            if (blequeue.getQueuename().trim().equals("BleHomeGetAllUser")) {
                                // The bytes are signed, so a count of 200 reads as -56 and is
                                // treated like 0.
                                if (usercountbytes[0] > 0 && userfirstno > 0) {
                                    LannomexProtocol protocoldata = LannomexProtocolOperate.SendCommandUserForId(userfirstno);
                                    SendFrame framefirstuser = new SendFrame();
                                    framefirstuser.setProtocoldata(protocoldata);
                                    framefirstuser.setCommandreturn((byte) 17);
                                    blequeue.offer(framefirstuser);
                                } else {
                                    curSendframe.setIsend(true);
                                }
                            }
                        }
                        // This CheckQueue runs for data type 4 whatever the command type.
                        CheckQueue();
                        break;
                    // A nonzero frameData[0] is the user id found by name. It is saved as
                    // parmsearchuserid, from which BleHomeUserLogin's password frame is filled at
                    // position 0. A 0 means no such user, and the login chain stops with an error.
                    case 16:
                        if (commandType == 17) {
                            if (frame.frameData[0] != 0) {
                                byte[] useridbyte = new byte[1];
                                useridbyte[0] = frame.frameData[0];
                                if (curSendframe.getWriteparmname().trim().equals("parmsearchuserid")) {
                                    curSendframe.setWriteparm(useridbyte);
                                }
                                CheckQueue();
                            } else {
                                BleError error = new BleError(ErrorConst.ERROR_TYPE_LOCK, ErrorConst.ERROR_LOCK_USER_NOTFIND, "未找到该用户");
                                BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
                            }
                        }
                        // Only the value 1 advances; anything else is broadcast as
                        // ERROR_LOCK_USER_DELETE_FAIL.
                        if (commandType == 21) {
                            if (frame.frameData[0] == 1) {
                                CheckQueue();
                            } else {
                                BleError error = new BleError(ErrorConst.ERROR_TYPE_LOCK, ErrorConst.ERROR_LOCK_USER_DELETE_FAIL, "删除锁用户失败");
                                BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
                            }
                        }
                        break;
                    // A nonzero frameData[0] is the number given to the new user. It is saved
                    // under parmuserno, which BleHomeAddUser's password and limit frames copy into
                    // position 0, and it is also written into curuser.
                    case 17:
                        if (commandType == 20) {
                            if (frame.frameData[0] == 0) {
                                BleError error = new BleError(ErrorConst.ERROR_TYPE_LOCK, ErrorConst.ERROR_LOCK_USER_ADD_FAIL, "添加锁用户失败");
                                BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
                            } else {
                                byte[] usernobyte = new byte[1];
                                usernobyte[0] = frame.frameData[0];
                                if (curSendframe.getWriteparmname().equals("parmuserno")) {
                                    curSendframe.setWriteparm(usernobyte);
                                    if (curuser != null) {
                                        curuser.userid = usernobyte[0];
                                    }
                                }
                                CheckQueue();
                            }
                        }
                        break;
                    // User record for BleHomeGetAllUser: the id is in byte 0, a 9-byte GB2312 name
                    // in bytes 1 to 9, the finger and card counts in bytes 10 and 11, and the next
                    // user number in byte 13.
                    case 18:
                        if ((commandType == 17) && blequeue.getQueuename().trim().equals("BleHomeGetAllUser")) {
                            if (curLockuser == null) {
                                curLockuser = new HomeUser();
                            }
                            curLockuser.userid = frame.frameData[0];
                            byte[] namebyte = new byte[9];
                            System.arraycopy(frame.frameData, 1, namebyte, 0, 9);
                            curLockuser.username = SecurityEncode.BytearrayToGB2312(namebyte);
                            curLockuser.cardnum = frame.frameData[11];
                            curLockuser.fingernum = frame.frameData[10];
                            // The six limit reads were queued before the user count, so limitList
                            // is already filled here. If several entries match the same user the
                            // last one wins, and entries with user id 0 never match.
                            if (limitList != null) {
                                for (HomeLimitData item : limitList) {
                                    if (item.userid != 0 && item.userid == curLockuser.userid) {
                                        curLockuser.limitData = item;
                                    }
                                }
                            }
                            // Each record requests the next one, walking the device's user list. A
                            // next number of 0 or below marks the request just answered as the
                            // end, and CheckQueue then broadcasts the collected list. For users 1
                            // and 4, the count reply requests user 1, that record names 4 as next,
                            // and user 4's record names 0.
                            byte nextUserNo = frame.frameData[13];
                            if (nextUserNo > 0) {
                                LannomexProtocol protocoldata = LannomexProtocolOperate.SendCommandUserForId(nextUserNo);
                                SendFrame frame1 = new SendFrame();
                                frame1.setProtocoldata(protocoldata);
                                frame1.setCommandreturn((byte) 17);
                                blequeue.offer(frame1);
                            } else {
                                curSendframe.setIsend(true);
                            }
                            allUserList.add(curLockuser);
                            curLockuser = null;
                        }
                        // Runs for data type 18 with any command type, so a reply with another
                        // command type still advances the queue.
                        CheckQueue();
                        break;
                    // With command type 21, a frameData[0] of 1 advances; anything else is
                    // broadcast as ERROR_LOCK_CLEARCARD_FAIL. Data type 33 below works the same
                    // way with a fingerprint-clearing message.
                    case 32:
                        if (commandType == 21) {
                            if (frame.frameData[0] == 1) {
                                CheckQueue();
                            } else {
                                BleError error = new BleError(ErrorConst.ERROR_TYPE_LOCK, ErrorConst.ERROR_LOCK_CLEARCARD_FAIL, "卡片清除失败");
                                BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
                            }
                        }
                        break;
                    case 33:
                        if (commandType == 21) {
                            if (frame.frameData[0] == 1) {
                                CheckQueue();
                            } else {
                                BleError error = new BleError(ErrorConst.ERROR_TYPE_LOCK, ErrorConst.ERROR_LOCK_OTHER, "指纹清除失败");
                                BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
                            }
                        }
                        break;
                    // Data types 34 to 43 address the ten password slots. Command type 18 with 1
                    // is a confirmed write and advances; command type 17 carries a slot's content.
                    case 34:
                    case 35:
                    case 36:
                    case 37:
                    case 38:
                    case 39:
                    case 40:
                    case 41:
                    case 42:
                    case 43:
                        if (commandType == 18 && frame.frameData[0] == 1) {
                            CheckQueue();
                        }
                        if (commandType == 17) {
                            byte[] pwdArray = new byte[8];
                            int pos = 0;
                            // 倒序取出非零字节作为密码
                            for (int i = 8; i > 0; i--) {
                                // Payload bytes '1','2','3' followed by five zeros are read from
                                // index 7 down, giving "321". Zeros anywhere in the eight bytes
                                // are skipped, not only trailing ones.
                                if (frame.frameData[i - 1] != 0) {
                                    pwdArray[pos] = frame.frameData[i - 1];
                                    pos++;
                                }
                            }

                            // An all-zero slot leaves the entry unchanged, which is the empty
                            // string that BleHomeGetPassGroup filled in.
                            if (pos != 0) {
                                byte[] pwdArray2 = new byte[pos];
                                System.arraycopy(pwdArray, 0, pwdArray2, 0, pos);
                                // Decoded with the platform default charset.
                                String strPwd = new String(pwdArray2);
                                // Data type 34 lands in slot 0 and data type 43 in slot 9.
                                pwdGroup[dataType - 34] = strPwd;
                            }
                            CheckQueue();
                        }
                        break;
                    case 48:
                        if (commandType == 21) {
                            if (frame.frameData[0] == 1) {
                                CheckQueue();
                            } else {
                                BleError error = new BleError(ErrorConst.ERROR_TYPE_LOCK, ErrorConst.ERROR_LOCK_OTHER, "恢复出厂失败");
                                BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
                            }
                        }
                        break;
                    // Two state bytes are kept under lampstate when asked for. Command type 18
                    // with 1 confirms a state write; anything else is broadcast as a failure.
                    case 49:
                        if (commandType == 17) {
                            byte[] lampstate = new byte[2];
                            System.arraycopy(frame.frameData, 0, lampstate, 0, 2);
                            if (curSendframe.getWriteparmname().trim().equals("lampstate")) {
                                curSendframe.setWriteparm(lampstate);
                            }
                            CheckQueue();
                        }
                        if (commandType == 18) {
                            if (frame.frameData[0] == 1) {
                                CheckQueue();
                            } else {
                                BleError error = new BleError(ErrorConst.ERROR_TYPE_LOCK, ErrorConst.ERROR_LOCK_OTHER, "状态设置失败");
                                BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
                            }
                        }
                        break;
                    // Data types 64 to 69 are the six limit slots. Command type 18 with 1 confirms
                    // a write, and command type 17 carries a slot, stored with limitno 0 to 5.
                    case 64:
                    case 65:
                    case 66:
                    case 67:
                    case 68:
                    case 69:
                        if (commandType == 18) {
                            if (frame.frameData[0] == 1) {
                                CheckQueue();
                            } else {
                                BleError error = new BleError(ErrorConst.ERROR_TYPE_LOCK, ErrorConst.ERROR_LOCK_USER_LIMITEDSET_FAIL, "设置限时失败");
                                BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
                            }
                        }
                        if (commandType == 17) {
                            HomeLimitData homeLimitData = new HomeLimitData();
                            homeLimitData.userid = frame.frameData[0];
                            homeLimitData.limitno = (byte) (dataType - 64);
                            homeLimitData.week = frame.frameData[1];
                            // A week byte of -128 selects the date-range layout, where bytes 2 to
                            // 5 and 6 to 9 become start and end through BytearrayToDate. Any other
                            // value selects six hour and minute pairs read alternately: hour[0] is
                            // byte 2, min[0] is byte 3, and so on up to hour[5] at byte 12 and
                            // min[5] at byte 13.
                            if (homeLimitData.week == -128) {
                                byte[] startbyte = new byte[4];
                                byte[] endbyte = new byte[4];
                                System.arraycopy(frame.frameData, 2, startbyte, 0, 4);
                                System.arraycopy(frame.frameData, 6, endbyte, 0, 4);
                                homeLimitData.start = SecurityEncode.BytearrayToDate(startbyte);
                                homeLimitData.end = SecurityEncode.BytearrayToDate(endbyte);
                            } else {
                                byte[] hour = new byte[6];
                                byte[] min = new byte[6];
                                hour[0] = frame.frameData[2];
                                min[0] = frame.frameData[3];
                                hour[1] = frame.frameData[4];
                                min[1] = frame.frameData[5];
                                hour[2] = frame.frameData[6];
                                min[2] = frame.frameData[7];
                                hour[3] = frame.frameData[8];
                                min[3] = frame.frameData[9];
                                hour[4] = frame.frameData[10];
                                min[4] = frame.frameData[11];
                                hour[5] = frame.frameData[12];
                                min[5] = frame.frameData[13];
                                homeLimitData.hour = hour;
                                homeLimitData.min = min;
                            }
                            // Every slot reply is appended, including those with user id 0, and
                            // the queue advances.
                            limitList.add(homeLimitData);
                            CheckQueue();
                        }
                        break;
                    // These frames never call CheckQueue. Outcomes go out as prompts, completion
                    // events or errors carrying the queue name that BleAddCard or BleHomeAddFinger
                    // set.
                    case 80:
                        // Under command type 20, the value 6 sends the card-placing prompt and 1
                        // the finger-placing prompt.
                        if (commandType == 20) {
                            if (frame.frameData[0] == 6) {
                                BlePrompt bleDeviceTip = new BlePrompt(PromptConst.PROMPT_TYPE_CARD, PromptConst.PROMPT_CARD_PUTCARD, "请放入卡片...");
                                BroadcastDevicePrompt("com.lannomex.ACTION_DEVICE_OPERATE_PROMPT", bleDeviceTip);
                            }
                            if (frame.frameData[0] == 1) {
                                BlePrompt bleDeviceTip = new BlePrompt(PromptConst.PROMPT_TYPE_FINGER, PromptConst.PROMPT_FINGER_PUTFINGER, "请放入手指...");
                                BroadcastDevicePrompt("com.lannomex.ACTION_DEVICE_OPERATE_PROMPT", bleDeviceTip);
                            }
                        }
                        // Under command type 3, the values 8 and 4 report a card or fingerprint
                        // added and also send the completion event. The values 7, 2 and 3 are
                        // prompts only, and 9 is an error broadcast, which also clears isUseing.
                        if (commandType == 3) {
                            if (frame.frameData[0] == 8) {
                                BlePrompt bleDeviceTip = new BlePrompt(PromptConst.PROMPT_TYPE_CARD, PromptConst.PROMPT_CARD_ADDSUCCESS, "卡片添加成功");
                                BroadcastDevicePrompt("com.lannomex.ACTION_DEVICE_OPERATE_PROMPT", bleDeviceTip);
                                BroadcastCompletedStringCallname("com.lannomex.ACTION_DEVICE_OPERATE_COMPLETED", "卡片添加成功", blequeue.getQueuename().trim());
                            }
                            if (frame.frameData[0] == 7) {
                                BlePrompt bleDeviceTip = new BlePrompt(PromptConst.PROMPT_TYPE_CARD, PromptConst.PROMPT_CARD_REGISTERED, "该卡片已注册过");
                                BroadcastDevicePrompt("com.lannomex.ACTION_DEVICE_OPERATE_PROMPT", bleDeviceTip);
                            }
                            if (frame.frameData[0] == 9) {
                                BleError error = new BleError(ErrorConst.ERROR_TYPE_DEVICE, ErrorConst.ERROR_LOCK_CARD_REGISTERFAIL, "卡片注册失败");
                                BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
                            }
                            if (frame.frameData[0] == 2) {
                                BlePrompt bleDeviceTip = new BlePrompt(PromptConst.PROMPT_TYPE_FINGER, PromptConst.PROMPT_FINGER_PUTFINGER, "请拿开手指...");
                                BroadcastDevicePrompt("com.lannomex.ACTION_DEVICE_OPERATE_PROMPT", bleDeviceTip);
                            }
                            if (frame.frameData[0] == 3) {
                                BlePrompt bleDeviceTip = new BlePrompt(PromptConst.PROMPT_TYPE_FINGER, PromptConst.PROMPT_FINGER_PUTFINGER, "请再次放入手指...");
                                BroadcastDevicePrompt("com.lannomex.ACTION_DEVICE_OPERATE_PROMPT", bleDeviceTip);
                            }
                            if (frame.frameData[0] == 4) {
                                BlePrompt bleDeviceTip = new BlePrompt(PromptConst.PROMPT_TYPE_FINGER, PromptConst.PROMPT_FINGER_ADDSUCCESS, "指纹添加成功");
                                BroadcastDevicePrompt("com.lannomex.ACTION_DEVICE_OPERATE_PROMPT", bleDeviceTip);
                                BroadcastCompletedStringCallname("com.lannomex.ACTION_DEVICE_OPERATE_COMPLETED", "指纹添加成功", blequeue.getQueuename().trim());
                            }
                        }
                        break;
                    // Twelve version bytes, kept under parmlockromversion when asked for.
                    case 81:
                        if (commandType == 17) {
                            byte[] romversion = new byte[12];
                            System.arraycopy(frame.frameData, 0, romversion, 0, 12);
                            if (curSendframe.getWriteparmname().trim().equals("parmlockromversion")) {
                                curSendframe.setWriteparm(romversion);
                            }
                            CheckQueue();
                        }
                        break;
                    // Command type 25 matches the expected command of the lock login frames, and
                    // 18 that of BleHomeAddUser's password frame. A 1 advances and anything else
                    // is broadcast as a failure.
                    case 96:
                        if (commandType == 25) {
                            if (frame.frameData[0] == 1) {
                                CheckQueue();
                            } else {
                                BleError error = new BleError(ErrorConst.ERROR_TYPE_LOCK, ErrorConst.ERROR_LOCK_USER_LOGIN_FAIL, "锁用户登录失败");
                                BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
                            }
                        }
                        if (commandType == 18) {
                            if (frame.frameData[0] == 1) {
                                CheckQueue();
                            } else {
                                BleError error = new BleError(ErrorConst.ERROR_TYPE_LOCK, ErrorConst.ERROR_LOCK_USER_PASS_FAIL, "设置用户失败");
                                BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
                            }
                        }
                        break;
                    // The whole 14-byte payload array is saved as the lamp device id. Command type
                    // 18 with 1 confirms an id write.
                    case 100:
                        if (commandType == 17) {
                            if (curSendframe.getWriteparmname().trim().equals("lampdeviceid")) {
                                curSendframe.setWriteparm(frame.frameData);
                            }
                            CheckQueue();
                        }
                        if (commandType == 18) {
                            if (frame.frameData[0] == 1) {
                                CheckQueue();
                            } else {
                                BleError error = new BleError(ErrorConst.ERROR_TYPE_LOCK, ErrorConst.ERROR_LOCK_OTHER, "设备ID设置失败");
                                BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
                            }
                        }
                        break;
                    // Eight authorisation bytes are kept under authno. Command type 25 with 1
                    // advances the first lamp login frame; data type 102 below handles the second.
                    case 101:
                        if (commandType == 17) {
                            byte[] authno = new byte[8];
                            System.arraycopy(frame.frameData, 0, authno, 0, 8);
                            if (curSendframe.getWriteparmname().trim().equals("authno")) {
                                curSendframe.setWriteparm(authno);
                            }
                            CheckQueue();
                        }
                        if (commandType == 25) {
                            if (frame.frameData[0] == 1) {
                                CheckQueue();
                            } else {
                                BleError error = new BleError(ErrorConst.ERROR_TYPE_LOCK, ErrorConst.ERROR_LOCK_OTHER, "登录失败1");
                                BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
                            }
                        }
                        break;
                    case 102:
                        if (commandType == 25) {
                            if (frame.frameData[0] == 1) {
                                CheckQueue();
                            } else {
                                BleError error = new BleError(ErrorConst.ERROR_TYPE_LOCK, ErrorConst.ERROR_LOCK_OTHER, "登录失败2");
                                BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        }catch (Exception e) {
            // Any exception while parsing becomes an unknown-type error broadcast, which also
            // releases isUseing.
            BleError error=new BleError(ErrorConst.ERROR_TYPE_NOKNOW,ErrorConst.ERROR_TYPE_NOKNOW, String.format("%s(%s):%s",getMethodName(),blequeue.getQueuename(),e.getMessage().trim()));
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR",error);
        }
    }

    /**
     * Sets waitReceive before writing, so a reply handled on a notification thread finds it
     * already set. When a reply is expected, the previous timeout is removed before a new one is
     * posted, so at most one is pending.
     */
    private void SendData(byte[] sendData,byte commandkey,byte datatype,boolean iswaitrecv){
        try {
            waitReceive=iswaitrecv;
            if(iswaitrecv){
                handlerSend.removeCallbacks(runnableSend);
                handlerSend.postDelayed(runnableSend, 5000L);
            }
            writeRXCharacteristic(sendData);
        } catch (Exception e) {
            BleError error=new BleError(ErrorConst.ERROR_TYPE_NOKNOW,ErrorConst.ERROR_TYPE_NOKNOW, String.format("%s(%s):%s",getMethodName(),blequeue.getQueuename(),e.getMessage().trim()));
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR",error);
        }
    }

    /**
     * Writes to the RX characteristic of the RX service and then sleeps DELAY. The write's
     * completion is not awaited, since onCharacteristicWrite is empty. A null mBluetoothGatt
     * throws, and the exception is broadcast as an unknown-type error.
     */
    private void writeRXCharacteristic(byte[] value)
    {
        try {
            BluetoothGattService RxService = mBluetoothGatt.getService(GlobalBle.RX_SERVICE_UUID);
            if (RxService == null) {
                BleError error = new BleError(ErrorConst.ERROR_TYPE_DEVICE, ErrorConst.ERROR_DEVICE_RXSERVICE_NULL, "writeRXCharacteristic:Rx service not found");
                BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
            } else {
                BluetoothGattCharacteristic RxChar = RxService.getCharacteristic(GlobalBle.RX_CHAR_UUID);
                if (RxChar == null) {
                    BleError error = new BleError(ErrorConst.ERROR_TYPE_DEVICE, ErrorConst.ERROR_DEVICE_RXSERVICE_NULL, "writeRXCharacteristic:Rx charateristic not found!");
                    BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
                } else {
                    RxChar.setValue(value);
                    mBluetoothGatt.writeCharacteristic(RxChar);
                    try {
                        Thread.sleep(DELAY);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }catch (Exception e) {
            BleError error=new BleError(ErrorConst.ERROR_TYPE_NOKNOW,ErrorConst.ERROR_TYPE_NOKNOW, String.format("%s(%s):%s",getMethodName(),blequeue.getQueuename(),e.getMessage().trim()));
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR",error);
        }
    }

    /**
     * Sends one login frame built from -6 and the trimmed password, expecting command type 25. As
     * the end frame, its success makes CheckQueue set isLogined and broadcast login success. It
     * neither checks nor sets isUseing, because onDescriptorWrite calls it during setup.
     */
    public boolean BleHomeAdminLogin(String pwd){
        boolean result=true;
        try {
            blequeue.clear();
            bleparmlist.clear();
            curSendframe=null;
            // getMethodName returns this method's name, and CheckQueue matches that exact string,
            // so renaming a public operation changes which completion branch runs.
            blequeue.setQueuename(getMethodName());
            LannomexProtocol protocoldata = LannomexProtocolOperate.SendCommandLogin((byte) -6, pwd.trim());
            SendFrame frame = new SendFrame();
            frame.setIsend(true);
            // Index 0 of a new stack trace is the current method, so the return type is this
            // method's name as well.
            frame.setReturntype(new Throwable().getStackTrace()[0].getMethodName());
            frame.setProtocoldata(protocoldata);
            frame.setCommandreturn((byte) 25);
            blequeue.offer(frame);
            ExecuteCommandStart();
        } catch (Exception e) {
            BleError error=new BleError(ErrorConst.ERROR_TYPE_NOKNOW,ErrorConst.ERROR_TYPE_NOKNOW, String.format("%s(%s):%s",getMethodName(),blequeue.getQueuename(),e.getMessage().trim()));
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR",error);
            result=false;
        }
        return result;
    }
    /**
     * Two chained frames: the name lookup saves the user id as parmsearchuserid, and CheckQueue
     * copies it into position 0 of the password frame before sending that frame. If the lookup
     * returns 5, the second frame goes out with frameData[0] set to 5.
     */
    public boolean BleHomeUserLogin(String username,String pwd){
        boolean result=true;
        try {
            blequeue.clear();
            bleparmlist.clear();
            curSendframe=null;
            blequeue.setQueuename(getMethodName());
            LannomexProtocol protocoldata=LannomexProtocolOperate.SendCommandSearchName(username);
            SendFrame frame=new SendFrame();
            frame.setIsresult(true);
            frame.setWriteparmname("parmsearchuserid");
            frame.setProtocoldata(protocoldata);
            frame.setCommandreturn((byte) 17);
            blequeue.offer(frame);
            protocoldata=LannomexProtocolOperate.SendCommandLogin((byte) 0,pwd.trim());
            SendFrame frame1=new SendFrame();
            frame1.setIswaitparm(true);
            frame1.setReadparmname("parmsearchuserid");
            frame1.setReadparmpos(0);
            frame1.setProtocoldata(protocoldata);
            frame1.setCommandreturn((byte) 25);
            frame1.setIsend(true);
            blequeue.offer(frame1);
            ExecuteCommandStart();
        } catch (Exception e) {
            BleError error=new BleError(ErrorConst.ERROR_TYPE_NOKNOW,ErrorConst.ERROR_TYPE_NOKNOW, String.format("%s(%s):%s",getMethodName(),blequeue.getQueuename(),e.getMessage().trim()));
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR",error);
            result=false;
        }
        return result;
    }
    /**
     * Returns 0 once the request is sent, or ERROR_DEVICE_ISUSED, ERROR_DEVICE_NOCONNECT or
     * ERROR_DEVICE_NOLOGIN, tested in that order. The outcome comes later by broadcast. An
     * exception also returns 0 and is reported by an error broadcast instead.
     */
    public int BleOpenDoor(){
        int result=0;
        try {
            if(isUseing){
                return ErrorConst.ERROR_DEVICE_ISUSED;
            }
            if (!isConnect) {
                return ErrorConst.ERROR_DEVICE_NOCONNECT;
            }
            if(isLogined==false){
                return ErrorConst.ERROR_DEVICE_NOLOGIN;
            }
            isUseing=true;
            blequeue.clear();
            blequeue.setQueuename(getMethodName());
            bleparmlist.clear();
            curSendframe=null;
            LannomexProtocol protocoldata=LannomexProtocolOperate.SendCommandOpenDoor();
            SendFrame frame=new SendFrame();
            frame.setProtocoldata(protocoldata);
            frame.setIsend(true);
            frame.setReturntype(new Throwable().getStackTrace()[0].getMethodName());
            frame.setCommandreturn((byte) 22);
            blequeue.offer(frame);
            ExecuteCommandStart();
        } catch (Exception e) {
            BleError error=new BleError(ErrorConst.ERROR_TYPE_NOKNOW,ErrorConst.ERROR_TYPE_NOKNOW, String.format("%s(%s):%s",getMethodName(),blequeue.getQueuename(),e.getMessage().trim()));
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR",error);
        }
        return result;
    }

    /**
     * Queues ten slot reads, index 0 to 9, with only the last marked as end. pwdGroup is first
     * reset to ten empty strings, so slots without data come out empty. The completion joins the
     * slots with commas: if only slot 0 holds 1234, the result is 1234 followed by nine commas.
     */
    public int BleHomeGetPassGroup(){
        int result=0;
        try {
            if(isUseing){
                return ErrorConst.ERROR_DEVICE_ISUSED;
            }
            if (!isConnect) {
                return ErrorConst.ERROR_DEVICE_NOCONNECT;
            }
            if(isLogined==false){
                return ErrorConst.ERROR_DEVICE_NOLOGIN;
            }
            isUseing=true;
            blequeue.clear();
            blequeue.setQueuename(getMethodName());
            bleparmlist.clear();
            curSendframe=null;
            pwdGroup=new String[10];
            Arrays.fill(pwdGroup,"");
            for(byte i=0;i<10;i++){
                LannomexProtocol protocoldata=LannomexProtocolOperate.SendCommandHomeGetPassGroup(i);
                SendFrame frame=new SendFrame();
                frame.setProtocoldata(protocoldata);
                if(i==9){
                    frame.setIsend(true);
                }
                frame.setReturntype(new Throwable().getStackTrace()[0].getMethodName());
                frame.setCommandreturn((byte) 17);
                blequeue.offer(frame);
            }
            ExecuteCommandStart();
        } catch (Exception e) {
            BleError error=new BleError(ErrorConst.ERROR_TYPE_NOKNOW,ErrorConst.ERROR_TYPE_NOKNOW, String.format("%s(%s):%s",getMethodName(),blequeue.getQueuename(),e.getMessage().trim()));
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR",error);
        }
        return result;
    }

    /**
     * Sends one frame that writes pwd into slot pwdpos. Completion goes through CheckQueue's
     * default branch with an empty result.
     */
    public int BleHomeSetPassGroup(byte pwdpos,String pwd){
        int result=0;
        try {
            if(isUseing){
                return ErrorConst.ERROR_DEVICE_ISUSED;
            }
            if (!isConnect) {
                return ErrorConst.ERROR_DEVICE_NOCONNECT;
            }
            if(isLogined==false){
                return ErrorConst.ERROR_DEVICE_NOLOGIN;
            }
            isUseing=true;
            blequeue.clear();
            blequeue.setQueuename(getMethodName());
            bleparmlist.clear();
            curSendframe=null;
            pwdGroup=new String[10];
            LannomexProtocol protocoldata=LannomexProtocolOperate.SendCommandHomeOpenPassSet(pwdpos,pwd);
            SendFrame frame=new SendFrame();
            frame.setProtocoldata(protocoldata);
            frame.setIsend(true);
            frame.setReturntype(getMethodName());
            frame.setCommandreturn((byte) 17);
            blequeue.offer(frame);
            ExecuteCommandStart();
        } catch (Exception e) {
            BleError error=new BleError(ErrorConst.ERROR_TYPE_NOKNOW,ErrorConst.ERROR_TYPE_NOKNOW, String.format("%s(%s):%s",getMethodName(),blequeue.getQueuename(),e.getMessage().trim()));
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR",error);
        }
        return result;
    }


    /**
     * Queues four queries whose answers are saved by name, the last one marked as end. Only the
     * busy and connection checks apply here, not login. The completion string is
     * usercount|battery|time|romversion, with the time formatted as yyyy-MM-dd HH:mm:ss.
     */
    public int BleHomeGetLockInfo(){
        int result=0;
        try {
            if(isUseing){
                return ErrorConst.ERROR_DEVICE_ISUSED;
            }
            if (!isConnect) {
                return ErrorConst.ERROR_DEVICE_NOCONNECT;
            }

            isUseing=true;
            blequeue.clear();
            blequeue.setQueuename(getMethodName());
            bleparmlist.clear();
            curSendframe=null;
            LannomexProtocol protocoldata=LannomexProtocolOperate.SendCommandSearchLockTime();
            SendFrame frame=new SendFrame();
            frame.setIsresult(true);
            frame.setWriteparmname("parmlocktime");
            frame.setProtocoldata(protocoldata);
            frame.setCommandreturn((byte) 17);
            blequeue.offer(frame);

            protocoldata=LannomexProtocolOperate.SendCommandSearchLockBattery();
            SendFrame frame1=new SendFrame();
            frame1.setIsresult(true);
            frame1.setWriteparmname("parmlockbattery");
            frame1.setProtocoldata(protocoldata);
            frame1.setCommandreturn((byte) 17);
            blequeue.offer(frame1);

            protocoldata=LannomexProtocolOperate.SendCommandGetRomVersion();
            SendFrame frame3=new SendFrame();
            frame3.setIsresult(true);
            frame3.setWriteparmname("parmlockromversion");
            frame3.setProtocoldata(protocoldata);
            frame3.setCommandreturn((byte) 17);
            blequeue.offer(frame3);

            protocoldata=LannomexProtocolOperate.SendCommandUserCount();
            SendFrame frame2=new SendFrame();
            frame2.setIsresult(true);
            frame2.setIsend(true);
            frame2.setReturntype(new Throwable().getStackTrace()[0].getMethodName());
            frame2.setWriteparmname("parmusercount");
            frame2.setProtocoldata(protocoldata);
            frame2.setCommandreturn((byte) 17);
            blequeue.offer(frame2);

            ExecuteCommandStart();
        } catch (Exception e) {
            BleError error=new BleError(ErrorConst.ERROR_TYPE_NOKNOW,ErrorConst.ERROR_TYPE_NOKNOW, String.format("%s(%s):%s",getMethodName(),blequeue.getQueuename(),e.getMessage().trim()));
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR",error);
        }
        return result;
    }

    /**
     * Checks neither connection nor login. The six limit reads run before the user count so that
     * limits can be attached to users as their records arrive. The user-count frame is not marked
     * as end, because the count handler either chains user requests or marks the end itself.
     */
    public int BleHomeGetAllUser(){
        int result=0;
        try {
            if(isUseing){
                return ErrorConst.ERROR_DEVICE_ISUSED;
            }
            isUseing=true;
            blequeue.clear();
            bleparmlist.clear();
            allUserList.clear();
            limitList.clear();
            curuser=null;
            blequeue.setQueuename(getMethodName());

            // Data types 64 to 69 are requested in order, and each reply appends one entry to
            // limitList.
            for(byte i=64;i<=69;i++){
                LannomexProtocol protocoldata=LannomexProtocolOperate.SendCommandHomeVerifyTimeGet(i);
                SendFrame frame=new SendFrame();
                frame.setProtocoldata(protocoldata);
                frame.setCommandreturn((byte) 17);
                blequeue.offer(frame);
            }

            LannomexProtocol protocoldata=LannomexProtocolOperate.SendCommandUserCount();
            SendFrame frame=new SendFrame();
            frame.setIsresult(true);
            frame.setWriteparmname("parmusercount");
            frame.setProtocoldata(protocoldata);
            frame.setCommandreturn((byte) 17);
            blequeue.offer(frame);
            ExecuteCommandStart();
        } catch (Exception e) {
            BleError error=new BleError(ErrorConst.ERROR_TYPE_NOKNOW,ErrorConst.ERROR_TYPE_NOKNOW, String.format("%s(%s):%s",getMethodName(),blequeue.getQueuename(),e.getMessage().trim()));
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR",error);
        }
        return result;
    }
    /**
     * Queues the same six limit reads with the last one marked as end; completion broadcasts
     * limitList as JSON. allUserList is cleared as well.
     */
    public int BleHomeGetLimitGroup(){
        int result=0;
        try {
            if(isUseing){
                return ErrorConst.ERROR_DEVICE_ISUSED;
            }
            isUseing=true;
            blequeue.clear();
            bleparmlist.clear();
            allUserList.clear();
            limitList.clear();
            curuser=null;
            blequeue.setQueuename(getMethodName());

            for(byte i=64;i<=69;i++){
                LannomexProtocol protocoldata=LannomexProtocolOperate.SendCommandHomeVerifyTimeGet(i);
                SendFrame frame=new SendFrame();
                frame.setProtocoldata(protocoldata);
                if(i==69){
                    frame.setIsend(true);
                }
                frame.setCommandreturn((byte) 17);
                blequeue.offer(frame);
            }
            ExecuteCommandStart();
        } catch (Exception e) {
            BleError error=new BleError(ErrorConst.ERROR_TYPE_NOKNOW,ErrorConst.ERROR_TYPE_NOKNOW, String.format("%s(%s):%s",getMethodName(),blequeue.getQueuename(),e.getMessage().trim()));
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR",error);
        }
        return result;
    }
    /**
     * Requires a connection and admin login. The add frame saves the new user number, and the
     * password frame and the limit frame each get that number copied into position 0 before they
     * are sent. The limit frame ends the operation.
     */
    public int BleHomeAddUser(HomeUser user) {
        int result = 0;
        try{
            if(isUseing){
                return ErrorConst.ERROR_DEVICE_ISUSED;
            }
            if (!isConnect) {
                return ErrorConst.ERROR_DEVICE_NOCONNECT;
            }
            if(loginType!=ADMIN_LOGINED){
                return ErrorConst.ERROR_DEVICE_UNAUTHORIZED;
            }
            isUseing=true;
            blequeue.clear();
            blequeue.setQueuename(getMethodName());
            bleparmlist.clear();
            curSendframe=null;
            curuser=user;
            LannomexProtocol protocoldata=LannomexProtocolOperate.SendCommandAddUser(curuser.username);
            SendFrame frame=new SendFrame();
            frame.setIsresult(true);
            frame.setWriteparmname("parmuserno");
            frame.setProtocoldata(protocoldata);
            frame.setCommandreturn((byte) 20);
            blequeue.offer(frame);

            protocoldata=LannomexProtocolOperate.SendCommandAdminPassSetting((byte)0,curuser.userpass);
            SendFrame frame1=new SendFrame();
            frame1.setIswaitparm(true);
            frame1.setReadparmpos(0);
            frame1.setReadparmname("parmuserno");
            frame1.setProtocoldata(protocoldata);
            frame1.setCommandreturn((byte) 18);
            blequeue.offer(frame1);

            // A week of -128 sends the date-range form built from limitno and user.userid. Any
            // other week sends the weekly form built from limitno+64, 0 and the hour and minute
            // arrays. A null limitData throws and is broadcast as an error, which also clears
            // isUseing.
            if(user.limitData.week==-128) {
                protocoldata = LannomexProtocolOperate.SendCommandHomeVerifyTimeSet(user.limitData.limitno, user.userid, user.limitData.start, user.limitData.end);
                SendFrame frame2 = new SendFrame();
                frame2.setIswaitparm(true);
                frame2.setReadparmpos(0);
                frame2.setReadparmname("parmuserno");
                frame2.setProtocoldata(protocoldata);
                frame2.setIsend(true);
                frame2.setCommandreturn((byte) 18);
                blequeue.offer(frame2);
            }else{
                LannomexProtocol protocoldata1=LannomexProtocolOperate.SendCommandHomeVerifyTimeSet((byte)(user.limitData.limitno+64),(byte)0,user.limitData.week,user.limitData.hour,user.limitData.min);
                SendFrame frame2=new SendFrame();
                frame2.setIswaitparm(true);
                frame2.setReadparmpos(0);
                frame2.setReadparmname("parmuserno");
                frame2.setProtocoldata(protocoldata1);
                frame2.setIsend(true);
                frame2.setCommandreturn((byte) 18);
                blequeue.offer(frame2);
            }
            ExecuteCommandStart();
        }catch(Exception e)
        {
            BleError error=new BleError(ErrorConst.ERROR_TYPE_NOKNOW,ErrorConst.ERROR_TYPE_NOKNOW, String.format("%s(%s):%s",getMethodName(),blequeue.getQueuename(),e.getMessage().trim()));
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR",error);
        }
        return result;
    }

    /**
     * Writes the enrolment request directly, with no queue frame, no timeout and no busy flag. The
     * data type 80 handler reports the progress under this queue's name.
     */
    public int BleAddCard(byte userid){
        int result=0;
        try{
            if(isUseing){
                return ErrorConst.ERROR_DEVICE_ISUSED;
            }
            if (!isConnect) {
                return ErrorConst.ERROR_DEVICE_NOCONNECT;
            }
            blequeue.clear();
            blequeue.setQueuename(getMethodName());
            bleparmlist.clear();
            curSendframe=null;
            byte[] sendFrame= LannomexProtocolOperate.SendCommandHomeOpenCardAdd(userid);
            writeRXCharacteristic(sendFrame);
        }catch(Exception e)
        {
            BleError error=new BleError(ErrorConst.ERROR_TYPE_NOKNOW,ErrorConst.ERROR_TYPE_NOKNOW, String.format("%s(%s):%s",getMethodName(),blequeue.getQueuename(),e.getMessage().trim()));
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR",error);
        }
        return  result;
    }

    /**
     * Sends one frame. The data type 16 handler with command type 21 advances on 1, which
     * completes with an empty result under callname BleDelUser.
     */
    public int BleDelUser(byte userid) {
        int result = 0;
        try {
            if (isUseing) {
                return ErrorConst.ERROR_DEVICE_ISUSED;
            }
            if (!isConnect) {
                return ErrorConst.ERROR_DEVICE_NOCONNECT;
            }
            isUseing=true;
            blequeue.clear();
            blequeue.setQueuename(getMethodName());
            bleparmlist.clear();
            curSendframe = null;
            LannomexProtocol protocoldata = LannomexProtocolOperate.SendCommandDelUser(userid);
            SendFrame frame = new SendFrame();
            frame.setProtocoldata(protocoldata);
            frame.setIsend(true);
            frame.setReturntype(new Throwable().getStackTrace()[0].getMethodName());
            frame.setCommandreturn((byte) 21);
            blequeue.offer(frame);
            ExecuteCommandStart();
        } catch (Exception e) {
            BleError error = new BleError(ErrorConst.ERROR_TYPE_NOKNOW, ErrorConst.ERROR_TYPE_NOKNOW, String.format("%s:%s", getMethodName(), e.getMessage().trim()));
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
        }
        return result;
    }

    /**
     * Sends one frame. With command type 21, the data type 32 handler completes on 1 and otherwise
     * broadcasts a card-clearing failure.
     */
    public int BleClearCard(byte userid) {
        int result = 0;
        try {
            if (isUseing) {
                return ErrorConst.ERROR_DEVICE_ISUSED;
            }
            if (!isConnect) {
                return ErrorConst.ERROR_DEVICE_NOCONNECT;
            }
            isUseing=true;
            blequeue.clear();
            blequeue.setQueuename(getMethodName());
            bleparmlist.clear();
            curSendframe = null;
            LannomexProtocol protocoldata = LannomexProtocolOperate.SendCommandOpenCardDel(userid);
            SendFrame frame = new SendFrame();
            frame.setProtocoldata(protocoldata);
            frame.setIsend(true);
            frame.setReturntype(new Throwable().getStackTrace()[0].getMethodName());
            frame.setCommandreturn((byte) 21);
            blequeue.offer(frame);
            ExecuteCommandStart();
        } catch (Exception e) {
            BleError error = new BleError(ErrorConst.ERROR_TYPE_NOKNOW, ErrorConst.ERROR_TYPE_NOKNOW, String.format("%s:%s", getMethodName(), e.getMessage().trim()));
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
        }
        return result;
    }

    /**
     * Sends the time directly without arming waitReceive or the timeout, so the reply is parsed
     * only if waitReceive was already set.
     */
    public int BleSetLockTime(Date setTime){
        int result=0;
        try {
            if(isUseing){
                return ErrorConst.ERROR_DEVICE_ISUSED;
            }
            if (!isConnect) {
                return ErrorConst.ERROR_DEVICE_NOCONNECT;
            }

            blequeue.clear();
            blequeue.setQueuename(getMethodName());
            bleparmlist.clear();
            curSendframe=null;
            byte[] sendFrame=LannomexProtocolOperate.SendCommandHomeTime(setTime);
            writeRXCharacteristic(sendFrame);
        } catch(Exception e)
        {
            BleError error=new BleError(ErrorConst.ERROR_TYPE_NOKNOW,ErrorConst.ERROR_TYPE_NOKNOW, String.format("%s:%s",getMethodName(),e.getMessage().trim()));
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR",error);
        }
        return  result;
    }

    /**
     * Uses the same direct-write pattern as BleAddCard; the fingerprint steps come through the
     * data type 80 handler.
     */
    public int BleHomeAddFinger(byte userid){
        int result=0;
        try{
            if(isUseing){
                return ErrorConst.ERROR_DEVICE_ISUSED;
            }
            if (!isConnect) {
                return ErrorConst.ERROR_DEVICE_NOCONNECT;
            }
            blequeue.clear();
            blequeue.setQueuename(getMethodName());
            bleparmlist.clear();
            curSendframe=null;
            byte[] sendFrame=LannomexProtocolOperate.SendCommandFingerAdd(userid);
            writeRXCharacteristic(sendFrame);
        }catch(Exception e)
        {
            BleError error=new BleError(ErrorConst.ERROR_TYPE_NOKNOW,ErrorConst.ERROR_TYPE_NOKNOW, String.format("%s(%s):%s",getMethodName(),blequeue.getQueuename(),e.getMessage().trim()));
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR",error);
        }
        return  result;
    }
    /**
     * Sends one frame. With command type 21, the data type 33 handler completes on 1 and otherwise
     * broadcasts a fingerprint-clearing failure.
     */
    public int BleClearFinger(byte userid){
        int result=0;
        try{
            if(isUseing){
                return ErrorConst.ERROR_DEVICE_ISUSED;
            }
            if (!isConnect) {
                return ErrorConst.ERROR_DEVICE_NOCONNECT;
            }
            isUseing=true;
            blequeue.clear();
            blequeue.setQueuename(getMethodName());
            bleparmlist.clear();
            curSendframe=null;
            LannomexProtocol protocoldata= LannomexProtocolOperate.SendCommandFingerDel(userid);
            SendFrame frame=new SendFrame();
            frame.setProtocoldata(protocoldata);
            frame.setIsend(true);
            frame.setReturntype(new Throwable().getStackTrace()[0].getMethodName());
            frame.setCommandreturn((byte) 21);
            blequeue.offer(frame);
            ExecuteCommandStart();
        }catch(Exception e)
        {
            BleError error=new BleError(ErrorConst.ERROR_TYPE_NOKNOW,ErrorConst.ERROR_TYPE_NOKNOW, String.format("%s:%s",getMethodName(),e.getMessage().trim()));
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR",error);
        }
        return  result;
    }

    /**
     * Polls the first frame and makes it current; every caller offers at least one frame just
     * before calling this. Whether waitReceive and the timeout are armed follows the frame's
     * iswaitrecv flag.
     */
    private void ExecuteCommandStart(){
        SendFrame frame=blequeue.poll();
        curSendframe=frame;
        SendData(frame.getProtocoldata().ToTargetHomeDevice(),frame.getCommandreturn(),frame.getProtocoldata().getFramePackageDataMark(),frame.iswaitrecv());
    }

    /**
     * Runs after each accepted reply. It saves the current frame's result when flagged, then sends
     * the next frame. If the queue is empty and the current frame is marked as end, it releases
     * isUseing and broadcasts by queue name. If the queue is empty and there is no end mark,
     * nothing is sent or broadcast.
     */
    private void CheckQueue(){
        try {
            if(curSendframe.isresult()){
                bleparmlist.put(curSendframe.getWriteparmname(), curSendframe.getWriteparm());
            }
            if(!blequeue.isEmpty()){
                curSendframe=blequeue.poll();
                if(curSendframe.iswaitparm()){
                    if(bleparmlist.containsKey(curSendframe.getReadparmname())){
                        byte[] parms=bleparmlist.get(curSendframe.getReadparmname());
                        // Copies the saved bytes over frameData starting at readparmpos; a
                        // one-byte user number with position 0 replaces frameData[0]. If the name
                        // was never saved, the frame goes out unchanged.
                        System.arraycopy(parms,0,curSendframe.getProtocoldata().frameData,curSendframe.getReadparmpos(),parms.length);
                    }
                }
                SendData(curSendframe.getProtocoldata().ToTargetHomeDevice(),curSendframe.getCommandreturn(),curSendframe.getProtocoldata().getFramePackageDataMark(),curSendframe.iswaitrecv());
            }else{
                if(curSendframe.isend()){
                    isUseing=false;
                    if(blequeue.getQueuename().trim().equals("BleHomeGetAllUser")){
                        Gson gson=new Gson();
                        String result=gson.toJson(allUserList);
                        BroadcastCompletedStringCallname("com.lannomex.ACTION_DEVICE_OPERATE_COMPLETED",result,blequeue.getQueuename());
                    }else if(blequeue.getQueuename().trim().equals("BleHomeAdminLogin")){
                        // Both lock logins set isLogined and send the login-success event instead
                        // of a completion event.
                        isLogined=true;
                        BroadcastDevice("com.lannomex.ACTION_DEVICE_USERLOGIN_SUCCESS");
                    }else if(blequeue.getQueuename().trim().equals("BleHomeUserLogin")){
                        isLogined=true;
                        BroadcastDevice("com.lannomex.ACTION_DEVICE_USERLOGIN_SUCCESS");
                    }else{
                        if(blequeue.getQueuename().trim().equals("BleHomeGetLimitGroup")){
                            BroadcastCompletedStringCallname("com.lannomex.ACTION_DEVICE_OPERATE_COMPLETED",new Gson().toJson(limitList),blequeue.getQueuename());
                        }else if(blequeue.getQueuename().trim().equals("BleHomeGetPassGroup")){
                            String strPwdgroup = "";
                            for (int i = 0; i < 10; i++) {
                                if (i == 0) {
                                    strPwdgroup = strPwdgroup + pwdGroup[i];
                                } else {
                                    strPwdgroup = strPwdgroup + "," + pwdGroup[i];
                                }
                            }
                            BroadcastCompletedStringCallname("com.lannomex.ACTION_DEVICE_OPERATE_COMPLETED",strPwdgroup,blequeue.getQueuename());
                        }else if(blequeue.getQueuename().trim().equals("BleHomeGetLockInfo")){
                            String strromver;
                            try {
                                byte[] romverbyte=bleparmlist.get("parmlockromversion");
                                // The later trim also removes zero padding, because String.trim
                                // strips every character up to U+0020.
                                strromver=new String(romverbyte, "UTF-8");
                            } catch (UnsupportedEncodingException e) {
                                strromver="";
                            }
                            byte[] locktimeb=bleparmlist.get("parmlocktime");
                            byte[] locktimebyte=new byte[4];
                            // The four saved bytes are reversed before byteToInt2, so b0 b1 b2 b3
                            // become b3 b2 b1 b0. callSumTime then turns the value into the
                            // milliseconds given to Date.
                            for(int i=0;i<4;i++){
                                locktimebyte[i]=locktimeb[3-i];
                            }
                            int tempint=SecurityEncode.byteToInt2(locktimebyte);
                            // Widening to long keeps the sign of the int.
                            long templong=tempint;
                            long timemilsec=LannomexProtocolOperate.callSumTime(templong);
                            Date lockDate = new Date(timemilsec);
                            String strlocktime=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(lockDate);
                            // The battery and user count print as signed bytes, so a stored 200
                            // appears as -56.
                            String strbattery=String.valueOf(bleparmlist.get("parmlockbattery")[0]);
                            String strusercount=String.valueOf(bleparmlist.get("parmusercount")[0]);
                            String strresult=String.format("%s|%s|%s|%s",strusercount,strbattery,strlocktime,strromver.trim());
                            // The callname here is the end frame's return type, which equals
                            // BleHomeGetLockInfo, the same as the queue name.
                            BroadcastCompletedStringCallname("com.lannomex.ACTION_DEVICE_OPERATE_COMPLETED",strresult,curSendframe.getReturntype().trim());
                        }else if(blequeue.getQueuename().trim().equals("BleLampGetKey")){
                            String strAuthkey="";
                            try {
                                byte[] byteauthno=bleparmlist.get("authno");
                                // NO_WRAP keeps the Base64 text on one line, and 8 bytes become 12
                                // characters. A missing entry throws inside the try, so the result
                                // stays empty.
                                strAuthkey=Base64.encodeToString(byteauthno, Base64.NO_WRAP);
                            } catch (Exception e) {
                            }
                            BroadcastCompletedStringCallname("com.lannomex.ACTION_DEVICE_OPERATE_COMPLETED",strAuthkey,blequeue.getQueuename());
                        }else if(blequeue.getQueuename().trim().equals("BleLampGetDeviceid")){
                            // The 14-byte id encodes to 20 Base64 characters.
                            BroadcastCompletedStringCallname("com.lannomex.ACTION_DEVICE_OPERATE_COMPLETED",Base64.encodeToString(bleparmlist.get("lampdeviceid"), Base64.NO_WRAP),blequeue.getQueuename());
                        }else if(blequeue.getQueuename().trim().equals("BleLampLogin")){
                            // Lamp login also sets isLogined, but reports through the completion
                            // event with an empty result.
                            isLogined=true;
                            BroadcastCompletedStringCallname("com.lannomex.ACTION_DEVICE_OPERATE_COMPLETED","",blequeue.getQueuename());
                        }else if(blequeue.getQueuename().trim().equals("BleLampGetState")){
                            String strState="";
                            try {
                                byte[] byteLampState=bleparmlist.get("lampstate");
                                // The two state bytes encode to 4 Base64 characters; a missing
                                // entry leaves the result empty.
                                strState=Base64.encodeToString(byteLampState, Base64.NO_WRAP);
                            } catch (Exception e) {
                            }
                            BroadcastCompletedStringCallname("com.lannomex.ACTION_DEVICE_OPERATE_COMPLETED",strState,blequeue.getQueuename());
                        }else if(blequeue.getQueuename().trim().equals("BleLampSetState")){
                            BroadcastCompletedStringCallname("com.lannomex.ACTION_DEVICE_OPERATE_COMPLETED","",blequeue.getQueuename());
                        }else if(blequeue.getQueuename().trim().equals("BleLampSetDeviceid")){
                            BroadcastCompletedStringCallname("com.lannomex.ACTION_DEVICE_OPERATE_COMPLETED","",blequeue.getQueuename());
                        }else if(blequeue.getQueuename().trim().equals("BleHomeBleFactoryInit")){
                            BroadcastCompletedStringCallname("com.lannomex.ACTION_DEVICE_OPERATE_COMPLETED","",blequeue.getQueuename());
                        }else if(blequeue.getQueuename().trim().equals("BleDelUser")){
                            BroadcastCompletedStringCallname("com.lannomex.ACTION_DEVICE_OPERATE_COMPLETED","",blequeue.getQueuename());
                        }
                        else{
                            // Any other queue name, such as BleHomeSetPassGroup or BleOpenDoor,
                            // completes with an empty result.
                            BroadcastCompletedStringCallname("com.lannomex.ACTION_DEVICE_OPERATE_COMPLETED","",blequeue.getQueuename());
                        }
                    }
                }
            }
        } catch (Exception e) {
            BleError error=new BleError(ErrorConst.ERROR_TYPE_NOKNOW,ErrorConst.ERROR_TYPE_NOKNOW, String.format("%s:%s",getMethodName(),e.getMessage().trim()));
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR",error);
        }
    }

    /**
     * Index 1 of a fresh stack trace is the method that called this one. A call inside BleOpenDoor
     * yields BleOpenDoor, and a call inside a catch block yields the method that owns that block.
     */
    private String getMethodName()
    {
        final StackTraceElement[] ste = new Throwable().getStackTrace();
        return ste[1].getMethodName();
    }
    //endregion

    //region  Ble网络插座方法集合

    /**
     * 设置设备ID
     * @param devicid
     * @return
     */
    public boolean BleLampSetDeviceid(byte[] devicid) {
        // None of the lamp methods checks isUseing, the connection or login; each resets the queue
        // and sends at once. Completion goes through CheckQueue's branch for this name with an
        // empty result.
        boolean result=true;
        try {
            blequeue.clear();
            bleparmlist.clear();
            curSendframe=null;
            blequeue.setQueuename(getMethodName());
            LannomexProtocol protocoldata = LannomexProtocolOperate.LampSendCommandSetDeviceId(devicid);
            SendFrame frame=new SendFrame();
            frame.setIsend(true);
            frame.setReturntype(new Throwable().getStackTrace()[0].getMethodName());
            frame.setProtocoldata(protocoldata);
            frame.setCommandreturn((byte) 18);
            blequeue.offer(frame);
            ExecuteCommandStart();
        } catch (Exception e) {
            BleError error=new BleError(ErrorConst.ERROR_TYPE_NOKNOW,ErrorConst.ERROR_TYPE_NOKNOW, String.format("%s(%s):%s",getMethodName(),blequeue.getQueuename(),e.getMessage().trim()));
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR",error);
            result=false;
        }
        return result;
    }

    /**
     * 获取设备ID
     * @return
     */
    public boolean BleLampGetDeviceid() {
        // The whole 14-byte reply payload is saved under lampdeviceid and broadcast
        // Base64-encoded.
        boolean result=true;
        try {
            blequeue.clear();
            bleparmlist.clear();
            curSendframe=null;
            blequeue.setQueuename(getMethodName());
            LannomexProtocol protocoldata = LannomexProtocolOperate.LampSendCommandGetDeviceId();
            SendFrame frame=new SendFrame();
            frame.setIsend(true);
            frame.setIsresult(true);
            frame.setWriteparmname("lampdeviceid");
            frame.setReturntype(new Throwable().getStackTrace()[0].getMethodName());
            frame.setProtocoldata(protocoldata);
            frame.setCommandreturn((byte) 17);
            blequeue.offer(frame);
            ExecuteCommandStart();
        } catch (Exception e) {
            BleError error=new BleError(ErrorConst.ERROR_TYPE_NOKNOW,ErrorConst.ERROR_TYPE_NOKNOW, String.format("%s(%s):%s",getMethodName(),blequeue.getQueuename(),e.getMessage().trim()));
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR",error);
            result=false;
        }
        return result;
    }

    /**
     * 获取设备认证码
     * @param deviceid 设备ID
     * @return
     */
    public boolean BleLampGetKey(byte[] deviceid) {
        // The eight bytes that the data type 101 handler stores under authno are broadcast
        // Base64-encoded.
        boolean result=true;
        try {
            blequeue.clear();
            bleparmlist.clear();
            curSendframe=null;
            blequeue.setQueuename(getMethodName());
            LannomexProtocol protocoldata = LannomexProtocolOperate.LampSendCommandGetKey(deviceid);
            SendFrame frame=new SendFrame();
            frame.setIsend(true);
            frame.setIsresult(true);
            frame.setWriteparmname("authno");
            frame.setReturntype(new Throwable().getStackTrace()[0].getMethodName());
            frame.setProtocoldata(protocoldata);
            frame.setCommandreturn((byte) 17);
            blequeue.offer(frame);
            ExecuteCommandStart();
        } catch (Exception e) {
            BleError error=new BleError(ErrorConst.ERROR_TYPE_NOKNOW,ErrorConst.ERROR_TYPE_NOKNOW, String.format("%s(%s):%s",getMethodName(),blequeue.getQueuename(),e.getMessage().trim()));
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR",error);
            result=false;
        }
        return result;
    }

    /**
     * 登录
     * @param loginbyte
     * @return
     */
    public boolean BleLampLogin(byte[] loginbyte) {
        // loginbyte must hold at least 16 bytes: bytes 0 to 7 go into the first frame and bytes 8
        // to 15 into the second. The data type 101 and 102 handlers with command type 25 advance
        // on 1. A shorter array throws, the error is broadcast, and the method returns false.
        // Completion sets isLogined.
        boolean result=true;
        try {
            blequeue.clear();
            bleparmlist.clear();
            curSendframe=null;
            blequeue.setQueuename(getMethodName());

            byte[] byteLogin1=new byte[8];
            System.arraycopy(loginbyte,0,byteLogin1,0,8);
            LannomexProtocol protocoldata = LannomexProtocolOperate.LampSendCommandLogin1(byteLogin1);
            SendFrame frame=new SendFrame();
            frame.setReturntype(new Throwable().getStackTrace()[0].getMethodName());
            frame.setProtocoldata(protocoldata);
            frame.setCommandreturn((byte) 25);
            blequeue.offer(frame);

            byte[] byteLogin2=new byte[8];
            System.arraycopy(loginbyte,8,byteLogin2,0,8);
            protocoldata = LannomexProtocolOperate.LampSendCommandLogin2(byteLogin2);
            SendFrame frame1=new SendFrame();
            frame1.setIsend(true);
            frame1.setReturntype(new Throwable().getStackTrace()[0].getMethodName());
            frame1.setProtocoldata(protocoldata);
            frame1.setCommandreturn((byte) 25);
            blequeue.offer(frame1);
            ExecuteCommandStart();
        } catch (Exception e) {
            BleError error=new BleError(ErrorConst.ERROR_TYPE_NOKNOW,ErrorConst.ERROR_TYPE_NOKNOW, String.format("%s(%s):%s",getMethodName(),blequeue.getQueuename(),e.getMessage().trim()));
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR",error);
            result=false;
        }
        return result;
    }

    /**
     * 获取灯状态
     * @return
     */
    public boolean BleLampGetState() {
        // The data type 49 handler fills lampstate when command type 17 arrives, and the two bytes
        // are broadcast Base64-encoded.
        boolean result=true;
        try {
            blequeue.clear();
            bleparmlist.clear();
            curSendframe=null;
            blequeue.setQueuename(getMethodName());
            LannomexProtocol protocoldata = LannomexProtocolOperate.LampSendCommandGetState();
            SendFrame frame=new SendFrame();
            frame.setIsend(true);
            frame.setIsresult(true);
            frame.setWriteparmname("lampstate");
            frame.setReturntype(new Throwable().getStackTrace()[0].getMethodName());
            frame.setProtocoldata(protocoldata);
            frame.setCommandreturn((byte) 17);
            blequeue.offer(frame);
            ExecuteCommandStart();
        } catch (Exception e) {
            BleError error=new BleError(ErrorConst.ERROR_TYPE_NOKNOW,ErrorConst.ERROR_TYPE_NOKNOW, String.format("%s(%s):%s",getMethodName(),blequeue.getQueuename(),e.getMessage().trim()));
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR",error);
            result=false;
        }
        return result;
    }

    /**
     * 设置灯状态
     * @param onOrOff
     * @return
     */
    public boolean BleLampSetState(byte onOrOff) {
        // Builds the frame from 1 and onOrOff. Completion goes through CheckQueue's
        // BleLampSetState branch with an empty result.
        boolean result=true;
        try {
            blequeue.clear();
            bleparmlist.clear();
            curSendframe=null;
            blequeue.setQueuename(getMethodName());
            LannomexProtocol protocoldata = LannomexProtocolOperate.LampSendCommandSetState((byte)1,onOrOff);
            SendFrame frame=new SendFrame();
            frame.setIsend(true);
            frame.setReturntype(new Throwable().getStackTrace()[0].getMethodName());
            frame.setProtocoldata(protocoldata);
            frame.setCommandreturn((byte) 17);
            blequeue.offer(frame);
            ExecuteCommandStart();
        } catch (Exception e) {
            BleError error=new BleError(ErrorConst.ERROR_TYPE_NOKNOW,ErrorConst.ERROR_TYPE_NOKNOW, String.format("%s(%s):%s",getMethodName(),blequeue.getQueuename(),e.getMessage().trim()));
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR",error);
            result=false;
        }
        return result;
    }

    /**
     * 断开手机蓝牙连接
     * @return
     */
    public boolean BleLampBleDisconnect() {
        // Only sends a request to the lamp. This object's connection state changes when
        // onConnectionStateChange reports the link down.
        boolean result=true;
        try {
            blequeue.clear();
            bleparmlist.clear();
            curSendframe=null;
            blequeue.setQueuename(getMethodName());
            LannomexProtocol protocoldata = LannomexProtocolOperate.LampSendCommandDisconnect();
            SendFrame frame=new SendFrame();
            frame.setIsend(true);
            frame.setReturntype(new Throwable().getStackTrace()[0].getMethodName());
            frame.setProtocoldata(protocoldata);
            frame.setCommandreturn((byte) 17);
            blequeue.offer(frame);
            ExecuteCommandStart();
        } catch (Exception e) {
            BleError error=new BleError(ErrorConst.ERROR_TYPE_NOKNOW,ErrorConst.ERROR_TYPE_NOKNOW, String.format("%s(%s):%s",getMethodName(),blequeue.getQueuename(),e.getMessage().trim()));
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR",error);
            result=false;
        }
        return result;
    }
    //endregion


    public boolean BleHomeBleFactoryInit() {
        // Makes no busy, connection or login check. Completion goes through CheckQueue's branch
        // for this name with an empty result.
        boolean result=true;
        try {
            blequeue.clear();
            bleparmlist.clear();
            curSendframe=null;
            blequeue.setQueuename(getMethodName());
            LannomexProtocol protocoldata = LannomexProtocolOperate.HomeSendCommandFactoryInit();
            SendFrame frame=new SendFrame();
            frame.setIsend(true);
            frame.setReturntype(new Throwable().getStackTrace()[0].getMethodName());
            frame.setProtocoldata(protocoldata);
            frame.setCommandreturn((byte) 21);
            blequeue.offer(frame);
            ExecuteCommandStart();
        } catch (Exception e) {
            BleError error=new BleError(ErrorConst.ERROR_TYPE_NOKNOW,ErrorConst.ERROR_TYPE_NOKNOW, String.format("%s(%s):%s",getMethodName(),blequeue.getQueuename(),e.getMessage().trim()));
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR",error);
            result=false;
        }
        return result;
    }
}
