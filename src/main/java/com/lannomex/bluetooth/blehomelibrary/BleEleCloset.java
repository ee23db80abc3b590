/*
 * Drives one BLE link to a lock device. It connects by MAC, turns on notifications for the TX
 * characteristic, then authenticates with a 14-byte code. Operations such as key writes, log reads
 * and state queries take a busy flag, fill a queue of request frames and send the first. Each
 * notification runs on a new thread, is XOR-decoded and dispatched by data type. A good reply
 * makes CheckQueue send the next frame or, after the final one, broadcast the result. ROM updates
 * instead stream 128-byte sections with sum checks. Results and errors leave as local broadcasts.
 */
package com.lannomex.bluetooth.blehomelibrary;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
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
import com.lannomex.bluetooth.blehomelibrary.BaseData.RomProtocolOperate;
import com.lannomex.bluetooth.blehomelibrary.romupdate.RomUpdateProtocol;
import com.lannomex.bluetooth.blehomelibrary.BaseData.SecurityEncode;
import com.lannomex.bluetooth.blehomelibrary.BaseData.SendFrame;
import com.lannomex.bluetooth.blehomelibrary.BleScanNew.LannomexBleDeviceItem;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * One instance holds all connection and operation state in plain fields that the GATT callbacks,
 * the per-notification worker threads and the callers all read and write. getInstance shares one
 * lazily built instance, while the public constructor builds separate ones that each keep their
 * own GATT link.
 */
public class BleEleCloset {


    // 设置交互数据等待时间
    private static final int DELAY = 50;

    private static final String TAG = "lannomex " + BleDevice.class.getSimpleName();

    /**
     * Set only by getInstance; objects made with the public constructor never become the shared
     * instance.
     */
    private static BleEleCloset instance;

    private BluetoothManager mBluetoothManager = null;
    private BluetoothAdapter mBluetoothAdapter = null;
    /**
     * Assigned on the connecting thread once connectGatt returns. Every write, the service lookups
     * and the disconnect go through it, and the disconnected callback closes the underlying GATT
     * without clearing this reference.
     */
    private BluetoothGatt mBluetoothGatt = null;
    /**
     * Address of the current or last connect attempt. connect reuses the existing GATT only when
     * asked for this same address. disconnect and the disconnected callback set it to an empty
     * string, so the next connect to a real MAC always builds a new GATT.
     */
    private String mBluetoothDeviceAddress;
    private int mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
    /**
     * True from a fresh connect until the notification descriptor write succeeds. The 10 s connect
     * timeout acts only while this is still true, so a completed connection is never torn down by
     * a late timer.
     */
    private boolean isConnecting;
    /**
     * Raised by SendData when a request goes out and lowered when a reply is accepted or a ROM
     * update finishes. ProcessReceiveData ignores replies while it is false, and the send timeout
     * disconnects only if it is still true when the timer fires.
     */
    private boolean isReceive = false;

    /**
     * Frames still to send for the current operation, taken in order by ExecuteCommandStart and
     * CheckQueue. Every new operation clears it, and so do disconnect and the disconnected
     * callback, so a stale frame is never sent on a new link.
     */
    private MyQueue blequeue = new MyQueue();
    /**
     * Values captured from replies, keyed by a frame's write-parameter name. CheckQueue stores
     * them, later waiting frames can splice them into their own data, and the key-state report is
     * built from the three entries the state query leaves here.
     */
    private HashMap<String, byte[]> bleparmlist = new HashMap<String, byte[]>();

    /**
     * Frame whose reply is awaited. Reply handlers may mark it as the end or attach a captured
     * value to it before calling CheckQueue, which then decides from it what happens next.
     */
    private SendFrame curSendframe = null;
    /**
     * Command and data type expected in the reply to the last frame sent, as recorded by SendData.
     */
    private byte responsesCommandKey = 0;
    private byte responseeDataType = 0;

    /**
     * Descriptor-write retries used since BleConnectDevice reset it. onDescriptorWrite retries
     * only while it is below 3.
     */
    private int connectcount = 0; // 连接次数
    private byte loginType = 0;
    private byte temploginType = 0;
    /**
     * Records gathered by a key-log or lock-log read. Each read clears it at the start, and its
     * contents are joined into the completion broadcast.
     */
    private ArrayList<DataEleLog> eleloglist = new ArrayList<>();


    /**
     * ROM image being sent. EleStartUpdateRom sets it, and both update handlers read it. It must
     * therefore be set before the device's start reply arrives.
     */
    public byte[] sendfilebyte = null;
    private int filesize; // 数据包大小
    private int blockcount; // 块数
    /**
     * Byte offset of the 128-byte section now in flight or awaiting its check. It starts at 0 and
     * only grows by 128, so it is always a multiple of 128.
     */
    private int fileposition; // 文件指针
    private int curblock; // 当前块
    /**
     * Bytes past the last whole 128-byte section, computed as filesize % 128; for example, a
     * 300-byte file gives 44.
     */
    private int remainder; // 剩余数据
    /**
     * True once the section in flight is the last one. The next good section check then sends the
     * whole-file check instead of another section.
     */
    private boolean sendfinish = false;
    /**
     * Number of the next key-log record to request. EleGetEleLog starts it at 1, and each kept
     * record moves it up by one.
     */
    private int curlogid; // 当前记录id
    /**
     * Number of the next lock-log record to request. The read ends with the reply that pushes this
     * past endlocklogid.
     */
    private int curlocklogid; // 当前锁记录id
    private int endlocklogid; // 末尾锁记录id
    private Date loginTime; // 登陆到设备的时间
    /**
     * The key-log read stops at the first record that is not later than this time at one-second
     * resolution.
     */
    private Date stopDate; // 截止到某个时间的记录

    // 连接超时处理
    private Handler handlerConnect = new Handler();
    /**
     * Posted 10 s after a fresh connect. If the descriptor write has not finished by then, it
     * drops the link, marks the state disconnected and broadcasts a connect-timeout error. That
     * broadcast also frees the busy flag.
     */
    private Runnable runnableConnect = new Runnable() {

        public void run() {
            if (isConnecting) {
                disconnect();
                isConnecting = false;
                mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
                BleError error = new BleError(ErrorConst.ERROR_TYPE_DEVICE, ErrorConst.ERROR_DEVICE_CONNECTTIMEOUT, "Connect Timeout");
                BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
            }
        }
    };
    // Implements callback methods for GATT events that the app cares about. For example,connection change and services discovered.
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // The status argument is not read; the branch is chosen by newState alone. Service
            // discovery is started on the stored GATT, and its result arrives in
            // onServicesDiscovered.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                mConnectionState = BluetoothProfile.STATE_CONNECTED;
                Log.i(TAG, "Connected to GATT server.");
                // Attempts to discover services after successful connection.
                Log.i(TAG, "Attempting to start service discovery:" + mBluetoothGatt.discoverServices());
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Any drop resets the local state and closes the GATT here. Clearing the address
                // keeps connect from reusing this closed object, clearing the busy flag lets a new
                // operation start later, and emptying the queue stops leftover frames.
                mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
                mBluetoothDeviceAddress = "";
                isConnect = false;
                isUseing = false;
                blequeue.clear();
                gatt.close();
                BroadcastDevice("com.lannomex.ACTION_DEVICE_DISCONNECTED");
                Log.i(TAG, "Disconnected from GATT server.");
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Only a successful discovery goes on to enable notifications. On failure nothing
            // further is sent, and only the 10 s connect timeout ends the attempt.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                enableTXNotification();
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            Log.w(TAG, "lannomex onCharacteristicChanged call:" + SecurityEncode.byteToString(characteristic.getValue()));
            // Each notification is handled on its own new thread, so the GATT callback thread
            // returns at once. Handlers on these threads share all the instance fields.
            final byte[] txValue = characteristic.getValue(); // 接收的数据
            // 开启线程进行处理
            Thread t = new Thread(new Runnable() {

                public void run() {
                    // The first byte routes the frame. Frames led by 0x99 are ROM-update replies
                    // and are read without the XOR step. Frames led by 0xaa are decoded and
                    // handled by ProcessReceiveData. Frames with any other lead byte are dropped.
                    switch (txValue[0]) {
                        case (byte) 0x99:
                            RecevoDataRomUpdate(txValue);
                            break;
                        case (byte) 0xaa:
                            ProcessReceiveData(txValue);
                            break;
                        default:

                    }
                }
            });
            t.start();

        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // A successful CCCD write completes the connection. The connect timeout stops acting,
            // listeners learn the device is connected, and VerifySystem sends the code and tag
            // saved by BleConnectDevice as the first queued request.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                isConnecting = false;
                isConnect = true;
                BroadcastDevice("com.lannomex.ACTION_DEVICE_CONNECTED");
                VerifySystem(verifycode, curTag);
            } else {
                // On failure the link is dropped and, after 400 ms, the same MAC is dialled again,
                // which restarts the connect timeout; at most three times per BleConnectDevice.
                if (connectcount < 3) {
                    Log.v(TAG, "descriptor error:" + connectcount + "--" + deviceItem.mac);
                    connectcount++;
                    disconnect();
                    SystemClock.sleep(400);
                    connect(deviceItem.mac);
                }
            }
        }
    };

    /**
     * Code saved by BleConnectDevice, which requires exactly 14 bytes. VerifySystem sends it once
     * notifications are on.
     */
    private byte[] verifycode;

    // 发送超时处理
    private Handler handlerSend = new Handler();

    /**
     * Posted 25 s after each SendData. If no reply was accepted in that time, it drops the link.
     * The disconnected callback then clears the queue and broadcasts the disconnect.
     */
    private Runnable runnableSend = new Runnable() {

        public void run() {
            if (isReceive) {

                Log.w(TAG, "send data timeout ");
                disconnect();
            }
        }
    };

    /**
     * Becomes true after the notification descriptor is written and again after a verify success.
     * Becomes false on disconnect, so operation methods refuse with ERROR_DEVICE_NOCONNECT.
     */
    public boolean isConnect() {
        return isConnect;
    }

    private boolean isConnect = false;
    /**
     * Set by each queued operation and cleared on completion, by every error broadcast and on
     * disconnect. While it is set, other operations, and BleSetLockTime, return
     * ERROR_DEVICE_ISUSED without touching the link.
     */
    private boolean isUseing = false; // 在使用中,仅一个进程允许继续
    private boolean isLogin = false; // 是否已经登录
    private String loginUser = ""; // 用户名
    private String loginPass = ""; // 用户密码
    private byte loginUserId = 0; // 用户ID
    /**
     * Tag handed back in the verify-success broadcast. VerifySystem copies it into the verify
     * frame and then empties it.
     */
    private String curTag = "";
    private String adminPass = "";
    private android.content.Context context = null;
    /**
     * Device given to BleConnectDevice. Its MAC is redialled on descriptor retries and added to
     * the log-read broadcasts.
     */
    private LannomexBleDeviceItem deviceItem;
    private int deviceState;
    private String lockKey = "";

    private BleEleCloset() {

    }

    /* *********************************************************************************************
     * 功能：设备私有类初始化
     * 输入：context 环境上下文
     ****************************************************** */

    public BleEleCloset(Context context) {
        // The context is used for getSystemService, connectGatt and every local broadcast for the
        // whole life of the object.
        this.context = context;
        // The result of initialize is not checked. If it fails, the adapter stays null and connect
        // returns false from then on.
        initialize();
    }


    /* *********************************************************************************************
     * 功能：初始化
     * 返回：true初始化成功,false 失败
     ****************************************************** */
    private boolean initialize() {
        Log.w(TAG, "Bledevice Init....");

        // The manager is fetched only once, but the adapter is read from it on every call.
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                Log.e(TAG, "Unable to initialize BluetoothManager.");
                return false;
            }
        }
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }

        return true;
    }

    /* *********************************************************************************************
     * 功能：设备连接
     * 输入：address 设备地址
     * 返回：true连接成功,false 失败
     ****************************************************** */
    private boolean connect(final String address) {
        // The return value means an attempt was started, not that the device is connected.
        // Completion and failure arrive through the GATT callbacks and the timeouts.
        if (mBluetoothAdapter == null || address == null) {
            Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }

        // Previously connected device.  Try to reconnect.
        if (mBluetoothDeviceAddress != null && address.equals(mBluetoothDeviceAddress) && mBluetoothGatt != null) {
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

        Thread newThread = new Thread(new Runnable() {
            public void run() {
                mBluetoothGatt = device.connectGatt(context, false, mGattCallback);
            }
        });
        newThread.start();

        // Any earlier timeout is cancelled first so only one is pending. It fires 10 000 ms from
        // now unless the descriptor write clears isConnecting before then.
        handlerConnect.removeCallbacks(runnableConnect);
        isConnecting = true;
        handlerConnect.postDelayed(runnableConnect, 10000);
        Log.d(TAG, "Trying to create a new connection.");
        mBluetoothDeviceAddress = address;
        mConnectionState = BluetoothProfile.STATE_CONNECTING;
        return true;
    }


    /* *********************************************************************************************
     * 功能：断开设备连接
     ****************************************************** */
    private void disconnect() {
        // Only asks the stack to disconnect. Closing the GATT and the disconnected broadcast
        // happen later in the callback, while local flags and the queue are reset at once so new
        // calls see the device as unavailable.
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        mBluetoothGatt.disconnect();
        isConnect = false;
        mBluetoothDeviceAddress = "";
        isUseing = false;
        blequeue.clear();
    }

    /* *********************************************************************************************
     * 功能：使能发送
     ****************************************************** */
    private void enableTXNotification() {
        // Enables notification delivery for the TX characteristic locally, then writes the enable
        // value to its CCCD. The device's answer arrives in onDescriptorWrite, which finishes or
        // retries the connection. Each missing piece is reported as a device error and stops the
        // setup.
        if (mBluetoothGatt == null) {
            BleError error = new BleError(ErrorConst.ERROR_TYPE_DEVICE, ErrorConst.ERROR_DEVICE_GATT_NULL, "enableTXNotification:mBluetoothGatt null");
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
            return;
        }

        BluetoothGattService RxService = mBluetoothGatt.getService(GlobalBle.RX_SERVICE_UUID);
        if (RxService == null) {
            BleError error = new BleError(ErrorConst.ERROR_TYPE_DEVICE, ErrorConst.ERROR_DEVICE_RXSERVICE_NULL, "enableTXNotification:Rx service not found");
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
            return;
        }
        BluetoothGattCharacteristic TxChar = RxService.getCharacteristic(GlobalBle.TX_CHAR_UUID);
        if (TxChar == null) {
            BleError error = new BleError(ErrorConst.ERROR_TYPE_DEVICE, ErrorConst.ERROR_DEVICE_RXSERVICE_NULL, "enableTXNotification:Rx charateristic not found!");
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
            return;
        }
        mBluetoothGatt.setCharacteristicNotification(TxChar, true);

        BluetoothGattDescriptor descriptor = TxChar.getDescriptor(GlobalBle.CCCD);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        mBluetoothGatt.writeDescriptor(descriptor);
    }

    /* ************************************************************************************************
     * 功能：设备广播消息
     * 输入：状态值
     ************************************************************************************************/
    private void BroadcastDevice(final String action) {
        // Sends an action with no extras through LocalBroadcastManager, so only receivers
        // registered in this app process get it.
        final Intent intent = new Intent(action);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /* ************************************************************************************************
     * 功能：设备广播消息
     * 输入：状态值
     ************************************************************************************************/
    private void BroadcastDeviceError(final String action, final BleError error) {
        final Intent intent = new Intent(action);
        // Every error report frees the busy flag, so a failed operation does not block the next
        // one. The link itself stays up unless the caller also disconnects.
        isUseing = false;

        intent.putExtra("com.lannomex.ACTION_DEVICE_ERROR", error);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /* ************************************************************************************************
     * 功能：设备广播消息
     * 输入：状态值
     ************************************************************************************************/
    private void BroadcastDevicePrompt(final String action, final BlePrompt prompt) {
        // Prompts use the same extra key as errors, so receivers read them under
        // "com.lannomex.ACTION_DEVICE_ERROR".
        final Intent intent = new Intent(action);
        intent.putExtra("com.lannomex.ACTION_DEVICE_ERROR", prompt);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /* ************************************************************************************************
     * 功能：设备广播消息
     * 输入：状态值
     ************************************************************************************************/
    private void BroadcastCompletedString(final String action, String broadtype, String parmvalue) {
        final Intent intent = new Intent(action);
        intent.putExtra(broadtype, parmvalue);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Three string extras in one intent; the log reads use them for the operation name, the joined
     * records and the device MAC.
     */
    private void BroadcastCompletedString2(final String action, String broadtype, String parmvalue, String broadtype2, String parmvalue2, String broadtype3, String parmvalue3) {
        final Intent intent = new Intent(action);
        intent.putExtra(broadtype, parmvalue);
        intent.putExtra(broadtype2, parmvalue2);
        intent.putExtra(broadtype3, parmvalue3);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /* ************************************************************************************************
     * 功能：设备广播消息
     * 输入：状态值
     ************************************************************************************************/
    private void BroadcastCompletedString1(final String action, String broadtype, String callname, String parmname, String paravalue) {
        // Two extras: the operation name under broadtype and the result under parmname. The
        // key-state report uses this form.
        final Intent intent = new Intent(action);
        intent.putExtra(broadtype, callname);
        intent.putExtra(parmname, paravalue);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /* ***********************************************************************************************
     * 功能：写特征值数据
     ***********************************************************************************************/
    private void writeRXCharacteristic(byte[] value) {

        // The RX service and characteristic are looked up again on every write. If either is
        // missing, an error is broadcast and nothing is written.
        BluetoothGattService RxService = mBluetoothGatt.getService(GlobalBle.RX_SERVICE_UUID);
        if (RxService == null) {

            BleError error = new BleError(ErrorConst.ERROR_TYPE_DEVICE, ErrorConst.ERROR_DEVICE_RXSERVICE_NULL, "writeRXCharacteristic:Rx service not found");
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
            return;
        }
        BluetoothGattCharacteristic RxChar = RxService.getCharacteristic(GlobalBle.RX_CHAR_UUID);
        if (RxChar == null) {
            BleError error = new BleError(ErrorConst.ERROR_TYPE_DEVICE, ErrorConst.ERROR_DEVICE_RXSERVICE_NULL, "writeRXCharacteristic:Rx charateristic not found!");
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
            return;
        }

        RxChar.setValue(value);
        // The boolean from writeCharacteristic is not read. The fixed pause that follows spaces
        // consecutive writes, since the Android GATT client handles one outstanding operation at a
        // time.
        mBluetoothGatt.writeCharacteristic(RxChar);

        try {
            Thread.sleep(DELAY);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /* ***********************************************************************************************
     * 功能：发送数据
     * 输入：发送的字节
     ***********************************************************************************************/
    private void SendData(byte[] sendData, byte commandkey, byte datatype) {
        try {
            // isReceive is raised before the write, so a reply that comes back quickly is not
            // discarded. The previous timeout is cancelled and a new one of 5000 × 5 = 25 000 ms
            // is posted after the write.
            isReceive = true;
            handlerSend.removeCallbacks(runnableSend);
            writeRXCharacteristic(sendData);
            responsesCommandKey = commandkey;
            responseeDataType = datatype;
            handlerSend.postDelayed(runnableSend, 5000 * 5);
        } catch (Exception ex) {

        }
    }

    /* ***********************************************************************************************
     * 功能：执行指令
     ***********************************************************************************************/
    private void ExecuteCommandStart() {
        // Takes the head of the queue as the frame awaiting a reply. The frame is sent with its
        // expected reply command and its data mark. Callers must have queued at least one frame.
        SendFrame frame = blequeue.poll();
        curSendframe = frame;
        SendData(frame.getProtocoldata().ToTargetDevice(), frame.getCommandreturn(), frame.getProtocoldata().getFramePackageDataMark());
    }


    /* ***********************************************************************************************
     * 功能：队列处理
     ***********************************************************************************************/
    private void CheckQueue() {
        // Called after each accepted good reply. It first saves the finished frame's captured
        // value under its name, then either sends the next queued frame or, when the queue is
        // empty and the frame carries the end mark, reports the operation's result.
        if (curSendframe.isresult()) {
            bleparmlist.put(curSendframe.getWriteparmname(), curSendframe.getWriteparm());
        }
        if (!blequeue.isEmpty()) {

            curSendframe = blequeue.poll();
            // A waiting frame gets the stored bytes copied into its data at its read position
            // before it is sent. If the value was never stored, the frame goes out unchanged.
            if (curSendframe.iswaitparm()) {
                if (bleparmlist.containsKey(curSendframe.getReadparmname())) {
                    byte[] parms = bleparmlist.get(curSendframe.getReadparmname());
                    System.arraycopy(parms, 0, curSendframe.getProtocoldata().frameData, curSendframe.getReadparmpos(), parms.length);
                }
            }
            SendData(curSendframe.getProtocoldata().ToTargetDevice(), curSendframe.getCommandreturn(), curSendframe.getProtocoldata().getFramePackageDataMark());
        } else {

            if (curSendframe.isend()) {
                // The busy flag is cleared before the branches run. This lets the verify branch
                // call BleSetLockTime, which refuses while busy.
                isUseing = false;
                // The branch is chosen by the frame's return type. Each operation sets it to its
                // own method name from the stack trace, so renaming one of those methods changes
                // which branch matches.
                if (curSendframe.getReturntype().trim().equals("ElePutKey")) {
                    BroadcastCompletedString("com.lannomex.ACTION_DEVICE_OPERATE_COMPLETED", "com.lannomex.EXTRA_DATA", curSendframe.getReturntype().trim());
                } else if (curSendframe.getReturntype().trim().equals("VerifySystem")) {
                    isConnect = true;
                    // After verification the lock clock is set to the phone's current time with a
                    // direct write. The success broadcast then carries back the caller's tag.
                    BleSetLockTime(new Date());
                    BroadcastCompletedString("com.lannomex.ACTION_ELEDEVICE_VERIFYSYS_SUCCESS", "com.lannomex.EXTRA_DATA", curSendframe.getEndreturn());
                } else if (curSendframe.getReturntype().trim().equals("EleInitLock")) {
                    BroadcastCompletedString("com.lannomex.ACTION_DEVICE_OPERATE_COMPLETED", "com.lannomex.EXTRA_DATA", curSendframe.getReturntype().trim());
                    // Initialising, renaming and both log reads end the session by disconnecting
                    // after reporting. Key writes, authorisation and state queries keep the link.
                    disconnect();
                } else if (curSendframe.getReturntype().trim().equals("EleGetEleLog")) {
                    // Records are joined with a vertical bar. Only the first record is trimmed,
                    // and an empty list gives an empty string.
                    String strResult = "";
                    for (int i = 0; i < eleloglist.size(); i++) {
                        if (i == 0) {
                            strResult += eleloglist.get(i).toString().trim();
                        } else {
                            strResult += "|";
                            strResult += eleloglist.get(i).toString();
                        }
                    }
                    BroadcastCompletedString2("com.lannomex.ACTION_DEVICE_OPERATE_COMPLETED", "com.lannomex.EXTRA_DATA", curSendframe.getReturntype().trim(), "EleGetEleLog", strResult, "DeviceMac", deviceItem.mac);
                    disconnect();
                    Log.w(TAG, String.format("lannomex 取记录结束 %d", eleloglist.size()));
                } else if (curSendframe.getReturntype().trim().equals("EleGetEleLockLog")) {
                    String strResult = "";
                    for (int i = 0; i < eleloglist.size(); i++) {
                        if (i == 0) {
                            strResult += eleloglist.get(i).toString().trim();
                        } else {
                            strResult += "|";
                            strResult += eleloglist.get(i).toString();
                        }
                    }
                    BroadcastCompletedString2("com.lannomex.ACTION_DEVICE_OPERATE_COMPLETED", "com.lannomex.EXTRA_DATA", curSendframe.getReturntype().trim(), "EleGetEleLockLog", strResult, "DeviceMac", deviceItem.mac);
                    disconnect();
                    Log.w(TAG, String.format("lannomex 取记录结束 %d", eleloglist.size()));
                } else if (curSendframe.getReturntype().trim().equals("EleSetAutherNo")) {
                    BroadcastCompletedString("com.lannomex.ACTION_DEVICE_OPERATE_COMPLETED", "com.lannomex.EXTRA_DATA", curSendframe.getReturntype().trim());
                } else if (curSendframe.getReturntype().trim().equals("EleSetBlueName")) {
                    BroadcastCompletedString("com.lannomex.ACTION_DEVICE_OPERATE_COMPLETED", "com.lannomex.EXTRA_DATA", curSendframe.getReturntype().trim());
                    disconnect();
                } else if (curSendframe.getReturntype().trim().equals("EleGetKeyState")) {

                    // Builds the text battery, time and version, separated by bars, from the three
                    // values that the queued state reads stored.
                    String strromver = "";
                    try {
                        byte[] romverbyte = bleparmlist.get("parmlockromversion");
                        // The version is the 12 stored bytes read as UTF-8. The later trim removes
                        // leading and trailing characters up to the space, which includes
                        // zero-byte padding.
                        strromver = new String(romverbyte, "UTF-8");
                    }
                    catch (UnsupportedEncodingException e) {

                    }
                    byte[] locktimeb = bleparmlist.get("parmlocktime");
                    byte[] locktimebyte = new byte[4];
                    // The four stored time bytes are reversed before conversion; for example, 01
                    // 02 03 04 becomes 04 03 02 01.
                    for (int i = 0;i < 4;i++) {
                        locktimebyte[i] = locktimeb[3-i];
                    }

                    int tempint = SecurityEncode.byteToInt2(locktimebyte);
                    long templong = (long) tempint;
                    // The value from callSumTime is used directly as epoch milliseconds for the
                    // Date, which is formatted in the device's default time zone.
                    long timemilsec = LannomexProtocolOperate.callSumTime(templong);

                    Date lockDate = new Date(timemilsec);
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    String strlocktime = dateFormat.format(lockDate);
                    // The battery byte is printed as a signed Java byte, so 0x64 gives "100" and
                    // values above 0x7F print as negatives.
                    String strbattery = String.valueOf(bleparmlist.get("parmlockbattery")[0]);
                    String strresult = String.format("%s|%s|%s",strbattery, strlocktime,strromver.trim());
                    BroadcastCompletedString1( "com.lannomex.ACTION_DEVICE_OPERATE_COMPLETED", "com.lannomex.EXTRA_DATA",curSendframe.getReturntype().trim(), "EleGetKeyState",strresult);

                }
            }
        }
    }


    /* *********************************************************************************************
  * 功能：发送数据包
  *
  * ******************************************************** */
    public void SendSection(int filepos) {
        // Sends one 128-byte section as eight 16-byte block frames, numbered from 1 by 16-byte
        // offset. A section-check frame follows with the first and last block numbers and the
        // unsigned sum of all 128 bytes. Only the check frame goes through SendData, so only it
        // arms the reply timeout.
        int sumsection = 0; // 一个段的和
        for (int i = 0; i < 8; i++) {
            byte[] sendframebyte = new byte[16];
            int curfilepos = filepos + i * 16; // 当前索引
            // For example, with filepos 256 and i = 3 the offset is 304 and the block number is
            // 304 / 16 + 1 = 20.
            int blockaddress = curfilepos / 16 + 1;
            // Past the end of the file the blocks stay zero, so a short file or the tail section
            // goes out (and is resent) padded to 128 bytes.
            if (curfilepos < sendfilebyte.length) {
                System.arraycopy(sendfilebyte, curfilepos, sendframebyte, 0, Math.min(16, sendfilebyte.length - curfilepos));
            }
            int tempblocksum = 0;
            for (int j = 0; j < sendframebyte.length; j++) {
                // Bytes are added as values from 0 to 255; for example, a block of sixteen 0xFF
                // bytes adds 4080.
                tempblocksum += sendframebyte[j] & 0xff;
            }
            sumsection += tempblocksum;

            byte[] sendFrametemp = RomProtocolOperate.SendCommandRomUpdateData(blockaddress, sendframebyte);
            writeRXCharacteristic(sendFrametemp);
        }

        // For example, filepos 256 gives start block 17 and end block 24. The end is always start
        // + 7, even when part of the section is padding.
        int startaddr = filepos / 16 + 1;
        int endaddr = startaddr + 7;
        byte[] sendFrame = RomProtocolOperate.SendCommandRomSectionVerify(startaddr, endaddr, sumsection);

        SendData(sendFrame, (byte) 0x92, (byte) 0xf2); // 发送并延时
    }

    /* *****************************************************************************************************************************************************************
     * 功能  :	接收锁的数据
     * 参数  :	data 接收的数据
     * ***************************************************************************************************************************************************************** */
    public void RecevoDataRomUpdate(byte[] receiveData) {
        // 检查数据合法性
        if (receiveData.length == 20) {

            // Bytes 1 and 2 are added as signed values and must cancel; for example, 0x05 with
            // 0xFB gives 5 + (-5) = 0.
            if (receiveData[1] + receiveData[2] == 0) { // 通路合法
            } else {
                return;
            }
        } else {
            return;
        }
        // In these frames the command is byte 3 and the data type is byte 4. The frame copy starts
        // at byte 3, so frameData[2] is byte 5, the result flag tested below.
        byte dataType = receiveData[4]; // 数据用途
        byte commandType = receiveData[3]; // 指令类型
        RomUpdateProtocol frame = new RomUpdateProtocol(0);
        System.arraycopy(receiveData, 3, frame.frameData, 0, 16);
        switch (dataType) {

            case (byte) 0xf0: {
                if (commandType == (byte) 0x91) {
                    // The start was accepted, so the transfer state is recomputed from the file
                    // length and the first section is sent. For example, 300 bytes give blockcount
                    // 2 and remainder 44. If the file is empty, nothing is sent and the pending
                    // reply timeout ends the session.
                    if (frame.frameData[2] == (byte) 0x01 && sendfilebyte.length > 0) {
                        fileposition = 0; // 当前发送的指针位置
                        curblock = 0; // 当前块
                        filesize = sendfilebyte.length;
                        // 计算块数
                        blockcount = filesize / 128; // 一共 得块数
                        remainder = filesize % 128; // 剩余得数据
                        // A file of at most 128 bytes is one section, checked as the last.
                        sendfinish = filesize <= 128;

                        SendSection(fileposition); // 发送当前块的数据

                    }
                }

            }
            break;
            // Section-check reply. On success this either sends the file check after the last
            // section, moves on to the next full section, or sends the tail. Any other flag
            // resends the same section.
            case (byte) 0xf2: {
                if (commandType == (byte) 0x92) {
                    if (frame.frameData[2] == (byte) 0x01) {
                        if (sendfinish) {
                            int filesum = 0; // 文件的和
                            int temv = 0;
                            // The file check adds every byte as an unsigned value; for example,
                            // bytes 0x01 and 0xFF give 256.
                            for (int i = 0; i < filesize; i++) {
                                temv = sendfilebyte[i] & 0xff;
                                filesum += temv;
                            }
                            byte[] sendFrame = RomProtocolOperate.SendCommandRomFileVerify(filesum);
                            SendData(sendFrame, (byte) 0x92, (byte) 0xf1); // 发送文件校验
                        } else {

                            // Trace for 300 bytes: after the first check, curblock is 0 and 1 < 2,
                            // so offset 128 goes out. After the second check, curblock is 1 and
                            // fails the test, so the 44-byte tail at offset 256 is sent padded.
                            curblock = fileposition / 128;
                            if (curblock + 1 < blockcount) {
                                // 还在中间
                                fileposition += 128;
                                // A section that reaches the end of the file is the last one.
                                sendfinish = fileposition + 128 >= filesize;

                                SendSection(fileposition);
                                Log.w(TAG, "lannomex fileposition:" + fileposition);
                            } else {
                                fileposition += 128;
                                Log.w(TAG, "lannomex fileposition last:"
                                        + fileposition);
                                // The tail length is the file size minus the new offset. When
                                // nothing remains past that offset, no frame is sent.
                                int lastseclen = filesize - fileposition; // 一段数据
                                int sumsection = 0; // 一个段的和
                                if (lastseclen != 0) {
                                    // The tail is copied into a zeroed 128-byte buffer, so the
                                    // padding adds nothing to the section sum. Block numbers
                                    // continue from the offset, so offset 256 gives blocks 17 to
                                    // 24.
                                    byte[] lastsecbyte = new byte[128];
                                    System.arraycopy(sendfilebyte, fileposition,
                                            lastsecbyte, 0, lastseclen);

                                    for (int i = 0; i < 8; i++) {

                                        byte[] sendframebyte = new byte[16];

                                        int curfilepos = i * 16; // 当前索引
                                        int blockaddress = (fileposition + curfilepos) / 16 + 1;

                                        System.arraycopy(lastsecbyte, curfilepos,
                                                sendframebyte, 0, sendframebyte.length);
                                        int tempblocksum = 0;
                                        for (int j = 0; j < sendframebyte.length; j++) {
                                            tempblocksum += sendframebyte[j] & 0xff;
                                        }
                                        sumsection += tempblocksum;

                                        byte[] sendFrame = RomProtocolOperate
                                                .SendCommandRomUpdateData(blockaddress,
                                                        sendframebyte);
                                        writeRXCharacteristic(sendFrame);
                                        // Marking the section as finished makes the next good
                                        // check send the whole-file check.
                                        sendfinish = true;
                                    }
                                    int startaddr = fileposition / 16 + 1;
                                    int endaddr = startaddr + 7;
                                    byte[] sendFrame = RomProtocolOperate
                                            .SendCommandRomSectionVerify(startaddr,
                                                    endaddr, sumsection);
                                    SendData(sendFrame, (byte) 0x92, (byte) 0xf2); // 发送并延时
                                }

                            }

                        }

                    } else {
                        // 校验失败,重发当前段
                        Log.w(TAG, "lannomex resend fileposition"
                                + fileposition);
                        // The offset is unchanged, so the same eight blocks and the same sum go
                        // out again.
                        SendSection(fileposition);
                    }
                }
            }
            break;
            case (byte) 0xf1: {
                if (commandType == (byte) 0x92) // 文件校验结果
                {
                    // Only a successful file check ends the update. The reply wait and the busy
                    // flag are cleared, and completion is broadcast under the queue name, which
                    // holds the name of the method that started the update.
                    if (frame.frameData[2] == (byte) 0x01) {
                        Log.w(TAG, "update rom ok");
                        isReceive = false;
                        isUseing = false;
                        BroadcastCompletedString("com.lannomex.ACTION_DEVICE_OPERATE_COMPLETED", "com.lannomex.EXTRA_DATA", blequeue.getQueuename());
                    }
                }
            }
            break;
            default:
                break;
        }
    }

    /* *********************************************************************************************
     * 功能：接收数据处理
     * 输入：data  数据对象字节流
     ************************************************************************************************/
    private void ProcessReceiveData(byte[] receiveData) {
        // Decodes a 20-byte notification and dispatches it by data type. The whole body sits
        // inside a catch that drops any exception, so a reply that throws produces no report.
        try {

            if (receiveData.length == 20) {

                // 解密接收的数据
                byte[] returnDataDecpty = SecurityEncode.PrngDecpty(receiveData);
                // The bytes PrngDecpty returns are XORed in place. Its byte 0 goes onto frame byte
                // 1, its byte 1 onto byte 19, and its bytes 2 to 18 onto the same positions. Byte
                // 0, the 0xaa lead, is left as is.
                receiveData[1] ^= returnDataDecpty[0];
                receiveData[19] ^= returnDataDecpty[1];
                for (int i = 2; i < 19; i++) {
                    receiveData[i] ^= returnDataDecpty[i];
                }
                Log.w(TAG, "lannomex read RXchar  Decpty=" + SecurityEncode.byteToString(receiveData));

                // After decoding, byte 2 is the command, byte 3 is the data type, and bytes 4 to
                // 17 become the 14-byte payload.
                byte dataType = receiveData[3]; // 数据用途
                byte commandType = receiveData[2]; // 指令类型
                byte[] tempdata = new byte[14];

                // A frame with command 3 or data type 0x50 is accepted even when no request is
                // pending.
                if (commandType == 3 || dataType == 0x50) {
                    isReceive = true;
                }

                // Only one reply is accepted per request. isReceive is dropped here, so a second
                // notification before the next SendData is ignored.
                if (isReceive) {
                    isReceive = false;

                    System.arraycopy(receiveData, 4, tempdata, 0, 14);

                    LannomexProtocol frame = new LannomexProtocol(commandType, dataType, tempdata);

                    BleError error;

                    switch (dataType) {
                        // Reply to VerifySystem. Payload byte 0 equal to 0x01 moves on to
                        // CheckQueue's verify branch. Any other value reports the failure and
                        // drops the link.
                        case (byte) 0x80: // 授权校验
                            if (commandType == (byte) 0x19) {
                                if (frame.frameData[0] == (byte) 0x01) {
                                    CheckQueue();
                                } else {
                                    error = new BleError(ErrorConst.ERROR_TYPE_LOCK, ErrorConst.ERROR_LOCK_OTHER, "授权校验失败");
                                    BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
                                    disconnect();
                                }
                            }
                            break;
                        case (byte) 0x81: // 设置用户
                            if (commandType == (byte) 0x12) {
                                if (frame.frameData[0] == (byte) 0x01) {
                                    CheckQueue();
                                } else {
                                    error = new BleError(ErrorConst.ERROR_TYPE_LOCK, ErrorConst.ERROR_LOCK_USER_PASS_FAIL, "设置用户失败");
                                    BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
                                    disconnect();
                                }
                            }
                            break;
                        // Key frames answer here. Success moves to the next key or to the final
                        // report, and failure ends the session.
                        case (byte) 0x82: // 设置钥匙
                            if (commandType == (byte) 0x12) {
                                if (frame.frameData[0] == (byte) 0x01) {
                                    CheckQueue();
                                } else {
                                    error = new BleError(ErrorConst.ERROR_TYPE_LOCK, ErrorConst.ERROR_LOCK_OTHER, "设置钥匙失败");
                                    BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
                                    disconnect();
                                }
                            }
                            break;
                        case (byte) 0xf0: // 开始升级ROM
                            // The device accepted the update start. Reset the transfer state that
                            // RecevoDataRomUpdate uses, before the device can answer, then send the
                            // start frame with the file length.
                            if (commandType == (byte) 0x91 && frame.frameData[0] == (byte) 0x01) {
                                Log.w(TAG, "lannomex sendfilebyte size=" + sendfilebyte.length);
                                sendfinish = false;
                                fileposition = 0;
                                byte[] sendFrame = RomProtocolOperate.SendCommandRomUpdateStart(sendfilebyte.length);
                                SendData(sendFrame, (byte) 0x91, (byte) 0xf0);
                            }
                            break;
                        // The 12 version bytes are attached only to a frame that asked for this
                        // value by name. CheckQueue then stores them for the key-state report.
                        case (byte) 0x51: // 锁的ROM版本
                            if (commandType == (byte) 0x11) {
                                byte[] romversion = new byte[12];
                                System.arraycopy(frame.frameData, 0, romversion, 0, 12);
                                if (curSendframe.getWriteparmname().trim().equals("parmlockromversion")) {
                                    curSendframe.setWriteparm(romversion);
                                }
                                CheckQueue();
                            }
                            break;
                        case (byte) 0x52: // 授权初始化
                            if (commandType == (byte) 0x12) {
                                if (frame.frameData[0] == (byte) 0x01) {
                                    CheckQueue();
                                } else {
                                    error = new BleError(ErrorConst.ERROR_TYPE_LOCK, ErrorConst.ERROR_LOCK_OTHER, "授权初使化失败");
                                    BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
                                    disconnect();
                                }
                            }
                            break;
                        case (byte) 0x02: // 蓝牙名称
                            if (commandType == (byte) 0x12) {
                                if (frame.frameData[0] == (byte) 0x01) {
                                    CheckQueue();
                                } else {
                                    error = new BleError(ErrorConst.ERROR_TYPE_LOCK, ErrorConst.ERROR_LOCK_OTHER, "蓝牙改名失败");
                                    BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
                                    disconnect();
                                }
                            }
                            break;
                        // Payload layout: bytes 0 and 1 hold the record number, placed reversed
                        // into the last two bytes of a zeroed buffer. Bytes 2 to 5 hold the time,
                        // 6 to 9 the user, and 10 to 13 the lock.
                        case (byte) 0x83: // 钥匙记录
                            if (commandType == (byte) 0x11) {
                                DataEleLog elelog = new DataEleLog();
                                byte[] tempbyte = new byte[4];
                                tempbyte[3] = frame.frameData[0];
                                tempbyte[2] = frame.frameData[1];
                                int logid = SecurityEncode.byteToInt2(tempbyte);
                                elelog.setLogid(logid);
                                System.arraycopy(frame.frameData, 2, tempbyte, 0, 4);


                                // A time whose four bytes are all 0x00, or all 0xFF, marks the end
                                // of the log. In that case no record is added and the current
                                // frame becomes the last.
                                byte sum1 = (byte) (tempbyte[0] | tempbyte[1] | tempbyte[2] | tempbyte[3]);
                                boolean isff;

                                if (tempbyte[0] == (byte) 0xff && tempbyte[1] == (byte) 0xff && tempbyte[2] == (byte) 0xff && tempbyte[3] == (byte) 0xff) {
                                    isff = true;
                                } else {

                                    isff = false;

                                }


                                if (sum1 == 0 || isff) {
                                    curSendframe.setIsend(true);
                                } else {
                                    elelog.setLogtime(tempbyte);
                                    System.arraycopy(frame.frameData, 6, tempbyte, 0, 4);
                                    elelog.setUserid(SecurityEncode.palm_swap32(SecurityEncode.byteToInt2(tempbyte)));
                                    System.arraycopy(frame.frameData, 10, tempbyte, 0, 4);
                                    elelog.setLockid(SecurityEncode.palm_swap32(SecurityEncode.byteToInt2(tempbyte)));
                                    // curlogid moves to the next record number before the
                                    // follow-up request is built from it.
                                    curlogid++;

                                    // A record is kept only if it is later than stopDate and not
                                    // in the same whole second. For example, a stop at
                                    // 10:00:00.000 and a record at 10:00:00.500 pass after() but
                                    // share the second, so reading stops without that record.
                                    if (elelog.getLogtime().after(stopDate)) {
                                        long dateL = elelog.getLogtime().getTime();
                                        long dateC = stopDate.getTime();
                                        // 按秒比较
                                        if (dateL / 1000 != dateC / 1000) {

                                            eleloglist.add(elelog);

                                            // The follow-up frame is queued before CheckQueue
                                            // runs, which keeps the read going. It carries the
                                            // same return type, so the final report takes the log
                                            // branch.
                                            LannomexProtocol protocoldata = LannomexProtocolOperate.EleSendCommandGetKeyLog(curlogid);
                                            SendFrame sframe = new SendFrame();
                                            sframe.setReturntype("EleGetEleLog");
                                            sframe.setProtocoldata(protocoldata);
                                            sframe.setCommandreturn((byte) 0x11);
                                            blequeue.offer(sframe);
                                        } else {
                                            curSendframe.setIsend(true);
                                        }
                                    } else {
                                        curSendframe.setIsend(true);
                                    }
                                }

                                CheckQueue();
                                Log.v("a", "a");
                            }
                            break;
                        case (byte) 0x30: // 锁记录
                            // Unlike the key log, every valid record is kept. The read ends once
                            // the reply for record endlocklogid arrives; for example, start 5 and
                            // end 7 keep the records from three replies.
                            if (commandType == (byte) 0x11) {
                                DataEleLog elelog = new DataEleLog();
                                byte[] tempbyte = new byte[4];
                                tempbyte[3] = frame.frameData[0];
                                tempbyte[2] = frame.frameData[1];
                                int logid = SecurityEncode.byteToInt2(tempbyte);
                                elelog.setLogid(logid);
                                System.arraycopy(frame.frameData, 2, tempbyte, 0, 4);

                                byte sum1 = (byte) (tempbyte[0] | tempbyte[1] | tempbyte[2] | tempbyte[3]);
                                boolean isff;

                                if (tempbyte[0] == (byte) 0xff && tempbyte[1] == (byte) 0xff && tempbyte[2] == (byte) 0xff && tempbyte[3] == (byte) 0xff) {
                                    isff = true;
                                } else {

                                    isff = false;

                                }

                                if (sum1 == 0 || isff) {
                                    curSendframe.setIsend(true);
                                } else {
                                    elelog.setLogtime(tempbyte);
                                    System.arraycopy(frame.frameData, 6, tempbyte, 0, 4);
                                    elelog.setUserid(SecurityEncode.palm_swap32(SecurityEncode.byteToInt2(tempbyte)));
                                    System.arraycopy(frame.frameData, 10, tempbyte, 0, 4);
                                    elelog.setLockid(SecurityEncode.palm_swap32(SecurityEncode.byteToInt2(tempbyte)));
                                    curlocklogid++;

                                    if (curlocklogid <= endlocklogid) {
                                        eleloglist.add(elelog);

                                        LannomexProtocol protocoldata = LannomexProtocolOperate.EleSendCommandGetLocklog(curlocklogid);
                                        SendFrame sframe = new SendFrame();
                                        sframe.setReturntype("EleGetEleLockLog");
                                        sframe.setProtocoldata(protocoldata);
                                        sframe.setCommandreturn((byte) 0x11);
                                        blequeue.offer(sframe);
                                    } else {
                                        eleloglist.add(elelog);
                                        curSendframe.setIsend(true);
                                    }
                                }

                                CheckQueue();
                            }
                            break;
                        // Only the first payload byte is kept, as the battery value.
                        case (byte) 0x03: // 锁的电量
                            if (commandType == (byte) 0x11) {

                                byte[] battery = new byte[1];
                                battery[0] = frame.frameData[0];
                                if (curSendframe.getWriteparmname().trim().equals("parmlockbattery")) {
                                    curSendframe.setWriteparm(battery);
                                }

                                CheckQueue();
                            }
                            break;
                        // The first four payload bytes are kept as the lock time. The key-state
                        // branch reverses them when formatting.
                        case (byte) 0x01: // 时间校验
                            if (commandType == (byte) 0x11) {
                                byte[] locktime = new byte[4];
                                System.arraycopy(frame.frameData, 0, locktime, 0, 4);
                                if (curSendframe.getWriteparmname().trim().equals("parmlocktime")) {
                                    curSendframe.setWriteparm(locktime);
                                }
                                CheckQueue();
                            }
                            break;
                        case (byte) 0x06: // 初始化
                            if (commandType == (byte) 0x12) {
                                if (frame.frameData[0] == (byte) 0x01) {
                                    CheckQueue();
                                } else {
                                    error = new BleError(ErrorConst.ERROR_TYPE_LOCK, ErrorConst.ERROR_LOCK_OTHER, "初使化失败");
                                    BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
                                    disconnect();
                                }
                            }
                            break;
                        // Device error codes are broadcast, which frees the busy flag, but the
                        // link is kept. Unlisted codes are ignored.
                        case (byte) 0xff: // 错误码
                            switch (frame.frameData[0]) {
                                case (byte) 0x01:
                                    error = new BleError(ErrorConst.ERROR_TYPE_DEVCMDERROR, ErrorConst.ERROR_DEVCMD_NOIDENTIFY, "指令无法识别");
                                    BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
                                    break;
                                case (byte) 0x02:
                                    error = new BleError(ErrorConst.ERROR_TYPE_DEVCMDERROR, ErrorConst.ERROR_DEVCMD_PARMERROR, "参数无效");
                                    BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
                                    break;
                                case (byte) 0x03:
                                    error = new BleError(ErrorConst.ERROR_TYPE_DEVCMDERROR, ErrorConst.ERROR_DEVCMD_USERLOGINFAIL, "用户认证没有通过");
                                    BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
                                    break;
                                case (byte) 0x04:
                                    error = new BleError(ErrorConst.ERROR_TYPE_DEVCMDERROR, ErrorConst.ERROR_DEVCMD_USEROPERREFUSE, "用户的操作被拒绝,锁可能被锁定");
                                    BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
                                    break;
                                case (byte) 0x05:
                                    error = new BleError(ErrorConst.ERROR_TYPE_DEVCMDERROR, ErrorConst.ERROR_DEVCMD_USEREXPIRED, "用户已过期");
                                    BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
                                    break;
                                case (byte) 0x06:
                                    error = new BleError(ErrorConst.ERROR_TYPE_ELEERROR, ErrorConst.ERROR_ELEDEVCMD_INSERTLOCK, "请确定钥匙插入了电柜锁?");
                                    BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
                                    break;
                                case (byte) 0x07:
                                    error = new BleError(ErrorConst.ERROR_TYPE_ELEERROR, ErrorConst.ERROR_ELEDEVCMD_NOAUTHER, "没权限初使化该锁?");
                                    BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        default:
                            // Any other data type is reported as an invalid Bluetooth parameter.
                            error = new BleError(ErrorConst.ERROR_TYPE_DEVCMDERROR, ErrorConst.ERROR_DEVCMD_PARMERROR, "蓝牙参数无效");
                            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
                            break;

                    }
                }
            }
        } catch (Exception ex) {
        }
    }


    /* *************************************************************************************
     * 功能：生成单一实例
     * 输入：context  环境上下文
     * 返回：BleEleCloset 实例
     **********************************/
    public synchronized static BleEleCloset getInstance(Context context) {
        // The method is synchronized, so concurrent first calls build only one instance. The
        // context from the first call is kept, and later contexts are ignored.
        if (instance == null) {
            instance = new BleEleCloset(context);
        }
        return instance;
    }

    /**
     * Returns -2 when the item is null, the MAC fails VerifyMac, or the code is not exactly 14
     * bytes. Otherwise it returns 0 once an attempt was made, even if connect refused or threw.
     * The item, code and tag are stored before validation, so a rejected call still replaces them.
     */
    public int BleConnectDevice(LannomexBleDeviceItem bleDeviceItem, byte[] verifycode, String tag) {
        int ccode = -2;
        deviceItem = bleDeviceItem;
        this.verifycode = verifycode;
        curTag = tag;

        if (bleDeviceItem != null && SecurityEncode.VerifyMac(bleDeviceItem.mac)) {
            if (verifycode.length == 14) {
                try {
                    // Resetting the count gives each call up to three descriptor-write retries.
                    connectcount = 0; // 连接次数
                    connect(deviceItem.mac);
                } catch (Exception ex) {
                    BleError error = new BleError(ErrorConst.ERROR_TYPE_NOKNOW, ex.hashCode(), "BleConnecct:" + ex.getMessage().toString());
                    BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
                }

                ccode = 0;
            }
        }
        return ccode;
    }

    /* *********************************************************************************************
    * 功能：设备断开连接
    * 返回：0
    *****************************/
    public int BleDisconnect() {
        // Always returns 0. The disconnected broadcast comes later from the GATT callback.
        try {
            disconnect();
        } catch (Exception ex) {
            BleError error = new BleError(ErrorConst.ERROR_TYPE_NOKNOW, ex.hashCode(), "BleConnecct:" + ex.getMessage().toString());
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
        }

        return 0;
    }

    /* *********************************************************************************************
    * 功能：获取方法名称
    * 返回：调用者的方法名称
    *****************************/
    private String getMethodName() {

        // Index 1 of a new Throwable's trace is the method that called getMethodName, on Android
        // and on a JVM alike. The result names the queue in EleStartUpdateRom and EleGetKeyState.
        StackTraceElement stackTrace[] = new Throwable().getStackTrace();
        String methodName = stackTrace[1].getMethodName();

        return methodName;
    }

    /* *********************************************************************************************
     * 功能：连接后验证系统
     * 输入：verifycode     获取到的加密验证码
     * 输入：tag            验证成功后返回的标记
     *********************************************************************************************/

    private void VerifySystem(byte[] verifycode,String tag) {

        // Starts a fresh one-frame queue that sends the code, with 0x19 as the expected reply
        // command. A good reply leads CheckQueue to the verify branch. This method does not take
        // the busy flag.
        blequeue.clear();
        bleparmlist.clear();
        curSendframe = null;

        LannomexProtocol protocoldata = LannomexProtocolOperate.EleSendCommandVerifySystem(verifycode);
        SendFrame frame = new SendFrame();
        frame.setProtocoldata(protocoldata);
        frame.setIsend(true);
        frame.setEndreturn(tag);
        curTag = "";
        // The return type is the running method's own name, which CheckQueue matches to pick the
        // verify branch.
        frame.setReturntype(new Throwable().getStackTrace()[0].getMethodName());
        frame.setCommandreturn((byte) 0x19);
        blequeue.offer(frame);
        ExecuteCommandStart();
    }

    /*********************************************************************************************/
    /**
     * 功能：初使化锁
     * 输入：initkey 初始化密钥
     * 返回：int错误信息代码
     *********************************************************************************************/

    public int EleInitLock(byte[] initkey) {
        try {

            // Common pattern for queued operations. Refuse while busy or not connected, take the
            // busy flag, reset the queue, the stored values and the current frame, queue frames
            // with the last one marked as the end, then send the first. Any exception is
            // broadcast, and the method still returns 0.
            if (isUseing) {
                return ErrorConst.ERROR_DEVICE_ISUSED;
            }
            if (!isConnect) {
                return ErrorConst.ERROR_DEVICE_NOCONNECT;
            }

            isUseing = true;
            blequeue.clear();
            bleparmlist.clear();
            curSendframe = null;

            LannomexProtocol protocoldata = LannomexProtocolOperate.EleSendCommandSetInitKey(initkey);
            SendFrame frame = new SendFrame();
            frame.setProtocoldata(protocoldata);
            frame.setReturntype(new Throwable().getStackTrace()[0].getMethodName());
            // One frame marked as the end. After its good reply, CheckQueue reports completion and
            // disconnects.
            frame.setIsend(true);
            frame.setCommandreturn((byte) 0x12);
            blequeue.offer(frame);
            ExecuteCommandStart();
        } catch (Exception ex) {
            BleError error = new BleError(ErrorConst.ERROR_TYPE_NOKNOW, ex.hashCode(), "EleInitLock:" + ex.getMessage().toString());
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
        }

        return 0;
    }


    /*********************************************************************************************/
    /**
     * 功能：设置授权码
     * 输入：授权码（至少14字节）
     * 返回：int错误信息代码
     */
    /*********************************************************************************************/
    public int EleSetAutherNo(byte[] autherno) {
        try {

            if (isUseing) {
                return ErrorConst.ERROR_DEVICE_ISUSED;
            }
            if (!isConnect) {
                return ErrorConst.ERROR_DEVICE_NOCONNECT;
            }

            // Needs at least 14 bytes; shorter input returns 1008 before the device is taken.
            if (autherno.length < 14) {
                return ErrorConst.ERROR_DEVICE_AUTHERLEN;
            }

            // Single-frame operation. After its good reply, CheckQueue reports completion and
            // keeps the link.
            isUseing = true;
            blequeue.clear();
            bleparmlist.clear();
            curSendframe = null;

            LannomexProtocol protocoldata = LannomexProtocolOperate.EleSendCommandSetAuther(autherno);
            SendFrame frame = new SendFrame();
            frame.setProtocoldata(protocoldata);
            frame.setReturntype(new Throwable().getStackTrace()[0].getMethodName());
            frame.setIsend(true);
            frame.setCommandreturn((byte) 0x12);
            blequeue.offer(frame);
            ExecuteCommandStart();
        } catch (Exception ex) {
            BleError error = new BleError(ErrorConst.ERROR_TYPE_NOKNOW, ex.hashCode(), "EleSetAutherNo:" + ex.getMessage().toString());
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
        }

        return 0;
    }

    /*********************************************************************************************/
    /**
     * 功能：设置蓝牙名称
     * 输入：蓝牙名称
     * 返回：int错误信息代码
     */
    /*********************************************************************************************/
    public int EleSetBlueName(String newname) {
        try {

            if (isUseing) {
                return ErrorConst.ERROR_DEVICE_ISUSED;
            }
            if (!isConnect) {
                return ErrorConst.ERROR_DEVICE_NOCONNECT;
            }

            isUseing = true;
            blequeue.clear();
            bleparmlist.clear();
            curSendframe = null;

            String tempname;
            // A trimmed name longer than 14 characters is cut to the first 13 characters of the
            // untrimmed string; for example, ABCDEFGHIJKLMNOP (16 characters) becomes
            // ABCDEFGHIJKLM. A 14-character name is sent whole after trimming.
            if (newname.trim().length() > 14) {
                tempname = newname.substring(0, 13);
            } else {
                tempname = newname.trim();
            }
            LannomexProtocol protocoldata = LannomexProtocolOperate.SendCommandDoorName(tempname);
            SendFrame frame = new SendFrame();
            frame.setProtocoldata(protocoldata);
            frame.setReturntype(new Throwable().getStackTrace()[0].getMethodName());
            frame.setIsend(true);
            frame.setCommandreturn((byte) 0x12);
            blequeue.offer(frame);
            ExecuteCommandStart();
        } catch (Exception ex) {
            BleError error = new BleError(ErrorConst.ERROR_TYPE_NOKNOW, ex.hashCode(), "EleSetBlueName:" + ex.getMessage().toString());
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
        }

        return 0;
    }


    /*********************************************************************************************/
    /**
     * 功能：添加用户及钥匙
     * 输入：userid     用户的ID
     * 输入：username   用户姓名
     * 输入：keylist    钥匙列表
     * 返回：int错误信息代码
     */
    /*********************************************************************************************/
    public int ElePutKey(int userid, String username, ArrayList<EleLockkey> keylist) {

        try {

            if (isUseing) {
                return ErrorConst.ERROR_DEVICE_ISUSED;
            }
            if (!isConnect) {
                return ErrorConst.ERROR_DEVICE_NOCONNECT;
            }
            isUseing = true;
            blequeue.clear();
            bleparmlist.clear();
            curSendframe = null;

            // Queues the user frame and then one frame per key, numbered from 1. Only the last
            // frame carries the end mark and the return type, so one completion broadcast follows
            // all the replies; for example, two keys give three frames and the third is the end.
            LannomexProtocol protocoldata = LannomexProtocolOperate.EleSendCommandSetUserinfo(userid, username);
            SendFrame frame = new SendFrame();
            frame.setProtocoldata(protocoldata);
            frame.setCommandreturn((byte) 0x12);
            // With no keys the user frame is the last one.
            if (keylist.isEmpty()) {
                frame.setReturntype(new Throwable().getStackTrace()[0].getMethodName());
                frame.setIsend(true);
            }
            blequeue.offer(frame);

            byte keyindex = 1;
            for (EleLockkey item : keylist) {

                // A non-zero lock code selects the code form, with the same index and time window
                // as the rule form. Otherwise the rule code is sent.
                if (item.getLockcode() != 0) // 优先使用锁码
                {
                    protocoldata = LannomexProtocolOperate.EleSendCommandSetLockkeyForCode(keyindex, item.getLockcode(), item.getTimestart(), item.getTimeend());
                } else {
                    protocoldata = LannomexProtocolOperate.EleSendCommandSetLockkeyForRule(keyindex, item.getRulecode(), item.getTimestart(), item.getTimeend());
                }
                SendFrame frame1 = new SendFrame();
                frame1.setProtocoldata(protocoldata);
                if (keyindex == keylist.size()) {
                    frame1.setReturntype(new Throwable().getStackTrace()[0].getMethodName());
                    frame1.setIsend(true);
                }
                frame1.setCommandreturn((byte) 0x12);

                blequeue.offer(frame1);
                keyindex++;
            }

            ExecuteCommandStart();
        } catch (Exception ex) {
            BleError error = new BleError(ErrorConst.ERROR_TYPE_NOKNOW, ex.hashCode(), "ElePutKey:" + ex.getMessage().toString());
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
        }

        return 0;
    }

    /**********************************************/
    /**
     * 功能：设置锁的时间
     * 输入：系统时间
     * 返回：int错误信息代码
     */
    /**********************************************/

    public int BleSetLockTime(Date setTime) {
        try {
            if (isUseing) {
                return ErrorConst.ERROR_DEVICE_ISUSED;
            }
            if (!isConnect) {
                return ErrorConst.ERROR_DEVICE_NOCONNECT;
            }

            // The time frame is written directly, outside the queue and without arming the reply
            // timeout, followed by a 250 ms wait. When called from CheckQueue, the wait blocks
            // that reply's worker thread. The method returns 0 even after a failure broadcast.
            byte sendFrame[] = LannomexProtocolOperate.SendCommandTime(setTime);
            writeRXCharacteristic(sendFrame);
            Thread.sleep(250);
            Log.w(TAG, "lannomex verify time=" + SecurityEncode.byteToString(sendFrame));
        } catch (Exception ex) {

            BleError error = new BleError(ErrorConst.ERROR_TYPE_NOKNOW, ex.hashCode(), "BleSetLockTime:" + ex.getMessage().toString());
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
        }
        return 0;
    }

    /**********************************************/
    /**
     * 功能：锁取记录
     * 输入：截至上次取纪录后到这时段的纪录
     * 返回：int错误信息代码
     */
    /**********************************************/
    public int EleGetEleLog(Date stoptime) {
        try {
            if (isUseing) {
                return ErrorConst.ERROR_DEVICE_ISUSED;
            }
            if (!isConnect) {
                return ErrorConst.ERROR_DEVICE_NOCONNECT;
            }
            // Reads key-log records from number 1 upward, one request per reply. It stops at an
            // empty record, a record not later than stoptime, or one in the same second. The first
            // frame carries no end mark, so the reply handler decides when to finish.
            isUseing = true;
            blequeue.clear();
            bleparmlist.clear();
            curSendframe = null;
            // The reply handler calls after() with this value for every valid record, so a null
            // here makes each such reply throw and be dropped.
            stopDate = stoptime;

            curlogid = 1; // 从1开始
            eleloglist.clear();

            LannomexProtocol protocoldata = LannomexProtocolOperate.EleSendCommandGetKeyLog(curlogid);
            SendFrame frame = new SendFrame();
            frame.setReturntype(new Throwable().getStackTrace()[0].getMethodName());
            frame.setProtocoldata(protocoldata);
            frame.setCommandreturn((byte) 0x11);
            blequeue.offer(frame);
            ExecuteCommandStart();
            Log.w(TAG, "lannomex 取记录开始");
        } catch (Exception ex) {

            BleError error = new BleError(ErrorConst.ERROR_TYPE_NOKNOW, ex.hashCode(), "EleGetEleLog:" + ex.getMessage().toString());
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
        }

        return 0;
    }

    /**********************************************/
    /**
     * 功能：锁取记录
     * 输入：开始记录, 结束记录
     * 返回：int错误信息代码
     */
    /**********************************************/
    public int EleGetEleLockLog(int startpos, int endpos) {
        try {
            if (isUseing) {
                return ErrorConst.ERROR_DEVICE_ISUSED;
            }
            if (!isConnect) {
                return ErrorConst.ERROR_DEVICE_NOCONNECT;
            }
            isUseing = true;
            blequeue.clear();
            bleparmlist.clear();
            curSendframe = null;
            // Reads lock-log records from startpos, requesting each next number until the reply
            // for endpos arrives. If startpos is already past endpos, the first valid reply is
            // kept and ends the read.
            curlocklogid = startpos;
            endlocklogid = endpos;

            eleloglist.clear();

            LannomexProtocol protocoldata = LannomexProtocolOperate.EleSendCommandGetLocklog(curlocklogid);
            SendFrame frame = new SendFrame();
            frame.setReturntype(new Throwable().getStackTrace()[0].getMethodName());
            frame.setProtocoldata(protocoldata);
            frame.setCommandreturn((byte) 0x11);
            blequeue.offer(frame);
            ExecuteCommandStart();
            Log.w(TAG, "lannomex 取记录开始");
        } catch (Exception ex) {

            BleError error = new BleError(ErrorConst.ERROR_TYPE_NOKNOW, ex.hashCode(), "EleGetEleLog:" + ex.getMessage().toString());
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
        }

        return 0;
    }

    /*********************************************************************************************/
    /**
     * 功能：开始升级ROM
     * 输入：romfilebyte rom文件
     * 返回：int错误信息代码
     */
    /*********************************************************************************************/
    public int EleStartUpdateRom(byte[] romfilebyte) {
        try {

            if (isUseing) {
                return ErrorConst.ERROR_DEVICE_ISUSED;
            }
            if (!isConnect) {
                return ErrorConst.ERROR_DEVICE_NOCONNECT;
            }
            isUseing = true;

            blequeue.clear();
            // The queue name becomes this method's name, taken from getMethodName's caller frame.
            // The final success broadcast carries it.
            blequeue.setQueuename(getMethodName());

            bleparmlist.clear();
            curSendframe = null;
            // The array is kept by reference and read throughout the transfer, so changes to it
            // while the update runs alter what is sent and summed.
            sendfilebyte = romfilebyte;
            LannomexProtocol protocoldata = LannomexProtocolOperate.SendCommandRomUpdateStart();
            SendFrame frame = new SendFrame();
            frame.setProtocoldata(protocoldata);
            frame.setIsend(true);
            // Only the start request is queued. A reply of type 0xf0 then sends the start frame
            // with the file length, and 0x99 replies step through the sections in
            // RecevoDataRomUpdate.
            blequeue.offer(frame);
            ExecuteCommandStart();
            Log.w(TAG, "start executecommand");
        } catch (Exception ex) {
            BleError error = new BleError(ErrorConst.ERROR_TYPE_NOKNOW, ex.hashCode(), "BcmStartUpdateRom:" + ex.getMessage().toString());
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
        }

        return 0;
    }



    /*********************************************************************************************/
    /**
     * 功能：获取锁的状态（电量、时间、ROM版本）
     * 返回：int错误信息代码
     */
    /*********************************************************************************************/
    public int EleGetKeyState() {
        try {

            if (isUseing) {
                return ErrorConst.ERROR_DEVICE_ISUSED;
            }
            if (!isConnect) {
                return ErrorConst.ERROR_DEVICE_NOCONNECT;
            }
            isUseing = true;

            blequeue.clear();
            // The queue name is this method's name. The state report itself takes the name from
            // the frames' return type instead.
            blequeue.setQueuename(getMethodName());

            bleparmlist.clear();
            curSendframe = null;
            // 时间
            LannomexProtocol protocoldata = LannomexProtocolOperate.SendCommandSearchLockTime();
            SendFrame frame = new SendFrame();
            // Each of the three reads marks its frame to store the reply under its own parameter
            // name. CheckQueue saves them one by one as the replies arrive.
            frame.setIsresult(true);
            frame.setWriteparmname("parmlocktime");
            frame.setProtocoldata(protocoldata);
            frame.setCommandreturn((byte) 0x11);
            frame.setReturntype(new Throwable().getStackTrace()[0].getMethodName());
            blequeue.offer(frame);

            //电量
            protocoldata = LannomexProtocolOperate.SendCommandSearchLockBattery();
            SendFrame frame1 = new SendFrame();
            frame1.setIsresult(true);
            frame1.setWriteparmname("parmlockbattery");
            frame1.setProtocoldata(protocoldata);
            frame1.setCommandreturn((byte) 0x11);
            frame1.setReturntype(new Throwable().getStackTrace()[0].getMethodName());
            blequeue.offer(frame1);

            // Rom版本
            protocoldata = LannomexProtocolOperate.SendCommandGetRomVersion();
            SendFrame frame2 = new SendFrame();
            frame2.setIsresult(true);
            frame2.setWriteparmname("parmlockromversion");
            frame2.setProtocoldata(protocoldata);
            frame2.setCommandreturn((byte) 0x11);
            frame2.setReturntype(new Throwable().getStackTrace()[0].getMethodName());
            // Only the version frame carries the end mark, so the report waits until the time,
            // battery and version values are all stored.
            frame2.setIsend(true);
            blequeue.offer(frame2);


            ExecuteCommandStart();
            Log.w(TAG, "start executecommand");
        } catch (Exception ex) {
            BleError error = new BleError(ErrorConst.ERROR_TYPE_NOKNOW, ex.hashCode(), "BcmStartUpdateRom:" + ex.getMessage().toString());
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
        }

        return 0;
    }


}
