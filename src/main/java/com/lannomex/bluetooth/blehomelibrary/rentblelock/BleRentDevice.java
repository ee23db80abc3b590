/*
 * Drives one Bluetooth LE lock over GATT: connect, service discovery, TX notifications, then a
 * login picked by temploginType. The public Ble operations check flags such as busy, connected and
 * login kind; most fill blequeue with SendFrame commands and send the first. ProcessReceiveData
 * decrypts each 20-byte reply and calls CheckQueue, which saves results in bleparmlist, patches
 * waiting frames, and then sends the next frame or broadcasts completion. Outcomes leave as
 * LocalBroadcastManager intents whose action ends with mBroadcastTag and whose "callname" extra is
 * the queue name. Firmware updates take a separate path in 128-byte sections, and a 5-second
 * timeout reports and disconnects when a reply never comes.
 */
package com.lannomex.bluetooth.blehomelibrary.rentblelock;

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
import com.lannomex.bluetooth.blehomelibrary.BleError;
import com.lannomex.bluetooth.blehomelibrary.BlePrompt;
import com.lannomex.bluetooth.blehomelibrary.BleScanNew.LannomexBleDeviceItem;
import com.lannomex.bluetooth.blehomelibrary.ErrorConst;
import com.lannomex.bluetooth.blehomelibrary.GlobalBle;
import com.lannomex.bluetooth.blehomelibrary.LockUser;
import com.lannomex.bluetooth.blehomelibrary.LogData;
import com.lannomex.bluetooth.blehomelibrary.PromptConst;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Both Handler fields use the no-argument constructor, so they bind to the Looper of the thread
 * that builds this object. Construct it on a thread that has one, such as the main thread, or
 * Handler creation throws. GATT callbacks, a new worker thread per notification, that Looper and
 * the caller's thread all read and write the fields below.
 */
public class BleRentDevice {
	private final static String TAG = "lannomex "+BleRentDevice.class.getSimpleName();
	private BluetoothManager mBluetoothManager = null;
	private BluetoothAdapter mBluetoothAdapter;
	private String mBluetoothDeviceAddress;
	/**
	 * Replaced by a new connectGatt result on every fresh connect, and closed on the final
	 * disconnect and before a reconnect, so a reference held elsewhere can go stale.
	 */
	public BluetoothGatt mBluetoothGatt;
	/**
	 * One of BluetoothProfile.STATE_DISCONNECTED, STATE_CONNECTING or STATE_CONNECTED.
	 */
	private int mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
	private BluetoothGattService RxService;
	private BluetoothGattCharacteristic TxChar;
	/**
	 * Milliseconds that writeRXCharacteristic sleeps after every write. It spaces back-to-back
	 * writes, such as the eight block writes of a firmware section, and it blocks whichever thread
	 * issued the write.
	 */
	private static final int DELAY =50;
	/**
	 * Reply gate. SendData sets it before writing, and ProcessReceiveData accepts one reply while
	 * it is set and then clears it. If it is still set when runnableSend fires 5000 ms later, that
	 * counts as a timeout. Replies with command 0x03 or data type 0x50 open the gate themselves.
	 */
	private boolean isReceive =false;
	private int deviceState;
	
	/**
	 * Pending frames of the one operation in progress. Its queue name identifies the operation in
	 * every broadcast and picks branches in CheckQueue and SendData. Starting an operation clears
	 * it, so a second operation drops the first one's unsent frames.
	 */
	private MyQueue blequeue = new MyQueue();
	/**
	 * Results of finished frames, keyed by their writeparmname. Later frames that wait on a
	 * parameter copy bytes from here, and the completion branches of CheckQueue format their
	 * broadcast from it.
	 */
	private HashMap<String,byte[]> bleparmlist = new HashMap<String,byte[]>();
	/**
	 * The frame whose reply is awaited. Reply handlers attach read values to it with setWriteparm,
	 * and CheckQueue moves them into bleparmlist before going on.
	 */
	private SendFrame curSendframe =null;
	/**
	 * Data-type byte of the last SendData call, used in the timeout message.
	 */
	private byte curSendDatatype;
	
	private boolean isConnecting;
	/**
	 * Retry count shared by reconnects and CCCD write retries, both capped below 3. The
	 * BleConnectFor methods reset it to 0.
	 */
	private int connectcount = 0;
	
	/**
	 * Login kind in force. It is copied from temploginType only when a login queue completes.
	 * Operations compare it with 1 for admin, 2 for access control and 0 for user, matching the
	 * cases in onDescriptorWrite.
	 */
	private byte loginType = 0;
	/**
	 * Login kind requested by the last BleConnectFor call. onDescriptorWrite switches on it to
	 * start the matching login queue.
	 */
	private byte temploginType = 0;
	
	/**
	 * Filled during BleGetAllUserForAdmin as each user's time-limit reply arrives, then broadcast
	 * whole.
	 */
	private ArrayList<LockUser> allUserList = new ArrayList<LockUser>();
	/**
	 * User record built across several replies: the 0x12 reply creates and fills it, the 0x40
	 * reply adds it to allUserList, and the 0x22 reply sets its open password and clears it.
	 * BleCheckIn_Admin instead keeps a clone of the given user here, so the add-user reply can
	 * store the new id.
	 */
	private LockUser curLockuser =null;
	
	
	/**
	 * Firmware cursor. filesize is the length of sendfilebyte and fileposition is the byte offset
	 * of the section in flight. blockcount is the number of full 128-byte sections, and curblock
	 * is the index of the section just acknowledged.
	 */
	private int filesize;
	private int fileposition;
	private int remainder;
	private int blockcount;
	private byte[] deviceId;
	private int curblock; 
	
	private Date loginTime;
	/**
	 * Log entries gathered by BleGetLockLog; that operation replaces it with a new list each time
	 * it starts.
	 */
	private ArrayList<LogData> logList;
	
	/**
	 * Kept for its MAC address, which the reconnect path reuses.
	 */
	private LannomexBleDeviceItem deviceItem;

	/**
	 * Set when the CCCD write succeeds and again when login completes. BleDisconnect and the final
	 * disconnect clear it. Most operations refuse to start while it is false.
	 */
	private boolean isConnect = false;
	/**
	 * Busy flag. Most public operations set it before sending, and CheckQueue clears it at the end
	 * frame. Any error broadcast, an 0xFF reply, a firmware finish and the final disconnect also
	 * clear it.
	 */
	private boolean isUseing = false;
	private boolean isLogin = false;

	private String loginUser = "";// 登录用户名
	private String loginPass = "";// 登录密码
	private byte loginUserId = 0;// 登录用户Id

	private String apartKey = "";// 公寓号
	private String adminPass = "";
	private String lockKey = ""; // 钥匙

	private Context context = null;
	/**
	 * Appended to every action string, so a receiver must register for the base action plus this
	 * tag, e.g. "com.lannomex.ACTION_DEVICE_CONNECTED" followed by the tag.
	 */
	private String mBroadcastTag = "";	
	// 定时器
	private Handler handlerConnect = new Handler();
	private Runnable runnableConnect = new Runnable() {
		public void run() {
		}
	};
	// 固件升级文件字节
	public byte[] sendfilebyte = null;
	/**
	 * True once the section just sent reaches the end of the file. The next section
	 * acknowledgement then triggers the whole-file verify instead of another section.
	 */
	private boolean sendfinish = false;
	public boolean isConnect() {
		return isConnect;
	}

	/**
	 * The tag is trimmed here, so a null tag throws. A null adapter is accepted, but then every
	 * connect attempt returns false.
	 */
	public BleRentDevice(Context context, String broadcasttag,BluetoothAdapter bluetoothAdapter) {
		this.context = context;
		this.mBroadcastTag = broadcasttag.trim();
		this.mBluetoothAdapter = bluetoothAdapter;
	}
	/**
	 * Returns whether a connection attempt started; the outcome arrives later in
	 * onConnectionStateChange. The reuse branch needs the same address and an open GATT object.
	 * The reconnect path sets mBluetoothDeviceAddress to "" first, so a fresh connectGatt is made
	 * instead.
	 */
	private boolean connect(final String address) {
		if (mBluetoothAdapter == null || address == null) {
			Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
			return false;
		}
		if (mBluetoothDeviceAddress != null && address.equals(mBluetoothDeviceAddress)&& mBluetoothGatt != null) {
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
		isConnecting = true;
		// isConnecting was set just before this call, so a disconnect reported during the attempt
		// is treated as a retryable failure.
		mBluetoothGatt = device.connectGatt(context, false, mGattCallback);
		Log.d(TAG, "Trying to create a new connection.");
		mBluetoothDeviceAddress = address;
		mConnectionState = BluetoothProfile.STATE_CONNECTING;
		return true;
	}

	/**
	 * Only asks for a disconnect. The close and the state cleanup happen when
	 * onConnectionStateChange reports STATE_DISCONNECTED.
	 */
	private void disconnect() {
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			Log.w(TAG, "BluetoothAdapter not initialized");
			return;
		}
		mBluetoothGatt.disconnect();

	}
	/**
	 * Clears pending frames only; the parameter map and the flags keep their values.
	 */
	private void initvar() {
		blequeue.clear();

	}

	/**
	 * Runs after service discovery. If the GATT object (1002), service or characteristic (1001) is
	 * missing, the error is reported, notifications stay off, and login never starts.
	 */
	private void enableTXNotification() {
		try {
			if (mBluetoothGatt == null) {
				BleError error = new BleError(
						ErrorConst.ERROR_TYPE_DEVICE,
						ErrorConst.ERROR_DEVICE_GATT_NULL,
						"enableTXNotification:mBluetoothGatt null");
				BroadcastDeviceError(
						"com.lannomex.ACTION_DEVICE_ERROR", error);
				return;
			}
			RxService = mBluetoothGatt.getService(GlobalBle.RX_SERVICE_UUID);
			if (RxService == null) {
				BleError error = new BleError(
						ErrorConst.ERROR_TYPE_DEVICE,
						ErrorConst.ERROR_DEVICE_RXSERVICE_NULL,
						"enableTXNotification:Rx service not found");
				BroadcastDeviceError(
						"com.lannomex.ACTION_DEVICE_ERROR", error);
				return;
			}
			TxChar = RxService.getCharacteristic(GlobalBle.TX_CHAR_UUID);
			if (TxChar == null) {
				BleError error = new BleError(
						ErrorConst.ERROR_TYPE_DEVICE,
						ErrorConst.ERROR_DEVICE_RXSERVICE_NULL,
						"enableTXNotification:Rx charateristic not found!");
				BroadcastDeviceError(
						"com.lannomex.ACTION_DEVICE_ERROR", error);
				return;
			}
			// Enabling it locally only routes notifications to mGattCallback. The lock sends them
			// only after the CCCD write below, whose result arrives in onDescriptorWrite and
			// starts the login.
			mBluetoothGatt.setCharacteristicNotification(TxChar, true);

			// A characteristic without the CCCD gives null here. The exception that follows is
			// caught and reported as an unknown error.
			BluetoothGattDescriptor descriptor = TxChar
					.getDescriptor(GlobalBle.CCCD);

			descriptor
					.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			mBluetoothGatt.writeDescriptor(descriptor);
		} catch (Exception ex) {
			BleError error = new BleError(
					ErrorConst.ERROR_TYPE_NOKNOW, ErrorConst.ERROR_TYPE_NOKNOW,
					String.format("%s:%s", getMethodName(), ex.getMessage()
							.trim()));
			BroadcastDeviceError(
					"com.lannomex.ACTION_DEVICE_ERROR", error);
		}
	}

	
	/**
	 * Broadcasts a bare event; the "callname" extra tells a receiver which operation it belongs
	 * to.
	 */
	private void BroadcastDevice(String action) {
		try {
			Intent intent = new Intent(action+this.mBroadcastTag);
			intent.putExtra("callname",blequeue.getQueuename().trim());
			LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
		} catch (Exception ex) {
			BleError error = new BleError(
					ErrorConst.ERROR_TYPE_NOKNOW, ErrorConst.ERROR_TYPE_NOKNOW,
					String.format("%s:%s", getMethodName(), ex.getMessage()
							.trim()));
			BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
		}
	}

	/**
	 * Clears isUseing, so after any error the caller can start a new operation. The queue is left
	 * as it is, and the error travels under an extra key equal to the base error action.
	 */
	private void BroadcastDeviceError(String action, BleError error) {
		try {
			isUseing =false;
			Intent intent = new Intent(action+this.mBroadcastTag);
			intent.putExtra("com.lannomex.ACTION_DEVICE_ERROR", error);
			intent.putExtra("callname",blequeue.getQueuename().trim());
			LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
		} catch (Exception ex) {
			BleError error1 = new BleError(
					ErrorConst.ERROR_TYPE_NOKNOW, ErrorConst.ERROR_TYPE_NOKNOW,
					String.format("%s:%s", getMethodName(), ex.getMessage()
							.trim()));
			BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR",
					error1);
		}
	}

	/**
	 * Prompts leave isUseing as it is, so the operation stays in progress.
	 */
	private void BroadcastDevicePrompt(String action, BlePrompt prompt) {
		try {
			Intent intent = new Intent(action+this.mBroadcastTag);
			intent.putExtra("com.lannomex.ACTION_DEVICE_OPERATE_PROMPT", prompt);
			intent.putExtra("callname",blequeue.getQueuename().trim());
			LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
		} catch (Exception ex) {
			BleError error = new BleError(
					ErrorConst.ERROR_TYPE_NOKNOW, ErrorConst.ERROR_TYPE_NOKNOW,
					String.format("%s:%s", getMethodName(), ex.getMessage()
							.trim()));
			BroadcastDeviceError(
					"com.lannomex.ACTION_DEVICE_ERROR", error);
		}
	}

	/**
	 * broadtype becomes the extra key, and callers pass the operation's name, so a receiver reads
	 * the result under the same name it finds in "callname".
	 */
	private void BroadcastCompletedString(String action, String  broadtype, String parmvalue) {
		try {
			Intent intent = new Intent(action+this.mBroadcastTag);
			intent.putExtra(broadtype, parmvalue);
			intent.putExtra("callname",blequeue.getQueuename().trim());
			LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
		} catch (Exception ex) {
			BleError error = new BleError(
					ErrorConst.ERROR_TYPE_NOKNOW, ErrorConst.ERROR_TYPE_NOKNOW,
					String.format("%s:%s", getMethodName(), ex.getMessage()
							.trim()));
			BroadcastDeviceError(
					"com.lannomex.ACTION_DEVICE_ERROR",
					error);
		}
	}
	
	private void BroadcastCompletedLockuser(String action, String  broadtype, ArrayList<LockUser> parmvalue) {
		try {
			Intent intent = new Intent(action+this.mBroadcastTag);
			intent.putExtra(broadtype, parmvalue);
			intent.putExtra("callname",blequeue.getQueuename().trim());
			LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
		} catch (Exception ex) {
			BleError error = new BleError(
					ErrorConst.ERROR_TYPE_NOKNOW, ErrorConst.ERROR_TYPE_NOKNOW,
					String.format("%s:%s", getMethodName(), ex.getMessage()
							.trim()));
			BroadcastDeviceError(
					"com.lannomex.ACTION_DEVICE_ERROR",
					error);
		}
	}	
	


	/**
	 * Looks up the RX characteristic on every call and needs the RxService that
	 * enableTXNotification set. writeCharacteristic only queues the write, and the 50 ms sleep
	 * after it spaces consecutive writes.
	 */
	private void writeRXCharacteristic(byte[] value) {
		try {
			if (RxService == null) {
				BleError error = new BleError(
						ErrorConst.ERROR_TYPE_DEVICE,
						ErrorConst.ERROR_DEVICE_RXSERVICE_NULL,
						"writeRXCharacteristic:Rx service not found");
				BroadcastDeviceError(
						"com.lannomex.ACTION_DEVICE_ERROR", error);
				return;
			}
			BluetoothGattCharacteristic RxChar = RxService
					.getCharacteristic(GlobalBle.RX_CHAR_UUID);

			if (RxChar == null) {
				BleError error = new BleError(
						ErrorConst.ERROR_TYPE_DEVICE,
						ErrorConst.ERROR_DEVICE_RXSERVICE_NULL,
						"writeRXCharacteristic:Rx charateristic not found!");
				BroadcastDeviceError(
						"com.lannomex.ACTION_DEVICE_ERROR", error);
				return;
			}
			RxChar.setValue(value);
			mBluetoothGatt.writeCharacteristic(RxChar);
			try {
				Thread.sleep(DELAY);
			} catch (InterruptedException e) {
				e.printStackTrace();
			} 
		} catch (Exception ex) {
			BleError error = new BleError(
					ErrorConst.ERROR_TYPE_NOKNOW, ErrorConst.ERROR_TYPE_NOKNOW,
					String.format("%s:%s", getMethodName(), ex.getMessage()
							.trim()));
			BroadcastDeviceError(
					"com.lannomex.ACTION_DEVICE_ERROR", error);
		}
	}
	/**
	 * isReceive is set before the write because the reply is handled on another thread and could
	 * arrive before this method returns. Removing the pending runnable first keeps one timeout
	 * armed, for the newest frame. The queue name BleStartUpdateRom turns the timeout off for the
	 * whole firmware update.
	 */
	private void SendData(byte[] sendData,byte commandkey,byte datatype)
	{
		try{
			isReceive =true;
			handlerSend.removeCallbacks(runnableSend);
			writeRXCharacteristic(sendData);
			curSendDatatype = datatype;
			// 固件升级时不做回应超时检测
			if(!blequeue.getQueuename().equals("BleStartUpdateRom"))
			handlerSend.postDelayed(runnableSend, 5000);
		}
		catch(Exception ex){
			BleError error = new BleError(
					ErrorConst.ERROR_TYPE_NOKNOW, ErrorConst.ERROR_TYPE_NOKNOW,
					String.format("%s:%s", getMethodName(), ex.getMessage()
							.trim()));
			BroadcastDeviceError(
					"com.lannomex.ACTION_DEVICE_ERROR", error);			
		}
		
	}
	/**
	 * Takes the first frame without the parameter patching that CheckQueue does, so an operation's
	 * first frame must not wait on a parameter. The queue must hold a frame; every caller offers
	 * at least one before calling.
	 */
	private void ExecuteCommandStart()
	{
		SendFrame frame = blequeue.poll();
		curSendframe = frame;
		SendData(frame.getProtocoldata().ToTargetDevice(),frame.getCommandreturn(),frame.getProtocoldata().getFramePackageDataMark());
	}
	/**
	 * A reply handler calls this once the reply for curSendframe is accepted. It first saves the
	 * frame's writeparm under its writeparmname when isresult is set. It then sends the next
	 * frame, or finishes the operation if none remain and the current frame is marked end.
	 * BleGetAllUserForAdmin relies on its reply handlers to offer follow-up frames, or set the end
	 * flag, before calling here.
	 */
	private void CheckQueue()
	{
		try{
			if(curSendframe.isresult())
			{
				bleparmlist.put(curSendframe.getWriteparmname(), curSendframe.getWriteparm());
			}
			if(!blequeue.isEmpty())
			{
				curSendframe = blequeue.poll();
				// Example: in BleCheckoutForName_Admin the search reply stores parmsearchuserid =
				// [7]. The delete frame waits on that name at position 0, so 7 overwrites
				// frameData[0], where DelUser(0x00) had put 0. A missing key sends the frame with
				// its placeholder unchanged.
				if(curSendframe.iswaitparm())
				{
					if(bleparmlist.containsKey(curSendframe.getReadparmname()))
					{
						byte[] parms = bleparmlist.get(curSendframe.getReadparmname());
						 System.arraycopy(parms, 0, curSendframe.getProtocoldata().frameData, 
								 curSendframe.getReadparmpos(), parms.length);
					}
				}
				SendData(curSendframe.getProtocoldata().ToTargetDevice(),curSendframe.getCommandreturn(),curSendframe.getProtocoldata().getFramePackageDataMark());	
			}
			else//队列执行结束
			{
				// Only the last frame's end flag matters, because this branch runs only when the
				// queue is empty; earlier frames marked end, as in BleSetUserpassForAdmin, change
				// nothing. The all-user listing is picked by queue name because its frames are
				// built on the fly and carry no return type. The other branches go by the end
				// frame's return type.
				if(curSendframe.isend())
				{
					isUseing = false;
					//特殊情况处理
					if(blequeue.getQueuename().trim().equals("BleGetAllUserForAdmin"))
					{
						BroadcastCompletedLockuser("com.lannomex.ACTION_DEVICE_OPERATE_COMPLETED", blequeue.getQueuename().trim(), allUserList);
					}
					else
					{
						if(curSendframe.getReturntype().trim().equals("BleGetLockInfo_Admin"))
						{
							// Builds "usercount|battery|time|romversion" from the four values
							// BleGetLockInfo_Admin stored, e.g. "3|85|<formatted time>|<version>".
							// The version bytes are read as UTF-8, and trim also strips trailing
							// NUL padding.
							String strromver ="";
							try{
								byte[] romverbyte = bleparmlist.get("parmlockromversion");
								strromver= new String(romverbyte, "UTF-8");									
							}catch(UnsupportedEncodingException ex){
							}
							// The four stored time bytes are reversed, so [a,b,c,d] becomes
							// [d,c,b,a]. SecurityEncode.byteToInt2 turns them into seconds, and
							// LannomexProtocolOperate.callSumTime turns those into milliseconds
							// for Date. The format uses the phone's default time zone.
							byte[] locktimeb = bleparmlist.get("parmlocktime");
							byte [] locktimebyte = new byte[4];
							for(int i=0;i<4;i++)
							{
								locktimebyte[i]= locktimeb[3-i];
							}
							int locktimesec =SecurityEncode.byteToInt2(locktimebyte);
							long locktimeseclong = locktimesec;
							long timemilsec = LannomexProtocolOperate.callSumTime(locktimeseclong);
							Date lockDate = new Date(timemilsec);
							String strlocktime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(lockDate);
							// Battery and user count are single bytes printed with String.valueOf,
							// so they come out as signed decimals.
							String strbattery = String.valueOf(bleparmlist.get("parmlockbattery")[0]);
							String strusercount =String.valueOf(bleparmlist.get("parmusercount")[0]); 
							String strresult =String.format("%s|%s|%s|%s",strusercount, strbattery, strlocktime, strromver.trim());
							BroadcastCompletedString("com.lannomex.ACTION_DEVICE_OPERATE_COMPLETED", curSendframe.getReturntype().trim(), strresult);
						}
						else if(curSendframe.getReturntype().trim().equals("BleCheckIn_Admin"))
						{
							// Reports the user number that the add-user reply stored, or 0 when
							// none was stored.
							byte resultuserid = 0;
							if(bleparmlist.containsKey("parmuserno"))
							{
								resultuserid = bleparmlist.get("parmuserno")[0];
							}
							BroadcastCompletedString("com.lannomex.ACTION_DEVICE_OPERATE_COMPLETED", curSendframe.getReturntype().trim(), String.valueOf(resultuserid));
						}
						else if(curSendframe.getReturntype().trim().equals("BleLoginLockForAdmin")
								||curSendframe.getReturntype().trim().equals("BleLoginLockForUser")
								||curSendframe.getReturntype().trim().equals("BleLoginLockForAccessControl"))
						{
							// Login completes here and the requested kind becomes loginType. A
							// user login takes its id from the name search; admin and
							// access-control logins use -6, the id BleLoginLockForAdmin logs in
							// with. Later calls such as BleAddCard() and BleSetPassForUser send
							// loginUserId.
							loginType = temploginType;
							if(loginType ==0)
							{
								if(bleparmlist.containsKey("parmsearchuserid"))
								{
									loginUserId = bleparmlist.get("parmsearchuserid")[0];
								}
							}
							else
							{
								loginUserId= -6;
							}
							isConnect =true;
							BroadcastDevice("com.lannomex.ACTION_DEVICE_USERLOGIN_SUCCESS");
						}
						else if(curSendframe.getReturntype().trim().equals("BleGetLockLog"))
						{
							// Joins entries with "|", trimming only the first entry. No entries
							// give an empty string.
							String strResult= "";
							for(int i=0;i<logList.size();i++)
							{
								if(i ==0)
								{
									strResult+=logList.get(i).toString().trim();
								}
								else
									strResult+="|"+logList.get(i).toString();
							}
							BroadcastCompletedString("com.lannomex.ACTION_DEVICE_OPERATE_COMPLETED", curSendframe.getReturntype().trim(), strResult);
						}
						else if(curSendframe.getReturntype().trim().equals("BleGetLockBuileFloor_Admin"))
						{
							// The stored bytes are [build, floor, x, y].
							// SecurityEncode.byteToShort builds the room number from bytes 3 and
							// 2, in that order. The result is "build|floor|room", with build and
							// floor printed as signed bytes.
							byte[] buildfloor =bleparmlist.get("parmbuildfloor");
							byte[] roomkey = new byte[2];
							roomkey[0] = buildfloor[3];
							roomkey[1] = buildfloor[2];
							String strResult =String.format("%d|%d|%d",
									buildfloor[0],buildfloor[1], SecurityEncode.byteToShort(roomkey));
							BroadcastCompletedString("com.lannomex.ACTION_DEVICE_OPERATE_COMPLETED", curSendframe.getReturntype().trim(), strResult);
						}
						else 
							BroadcastDevice("com.lannomex.ACTION_DEVICE_OPERATE_COMPLETED");
					}
				}
			}
		}
		catch(Exception ex)
		{
			BleError error = new BleError(
					ErrorConst.ERROR_TYPE_NOKNOW, ErrorConst.ERROR_TYPE_NOKNOW,
					String.format("%s:%s", getMethodName(), ex.getMessage()
							.trim()));
			BroadcastDeviceError(
					"com.lannomex.ACTION_DEVICE_ERROR", error);	
		}
	}
	/**
	 * Only 20-byte frames are accepted; onCharacteristicChanged sends only those whose first byte
	 * is 0xAA to this method. Any exception while parsing frees the device and is reported as an
	 * unknown error.
	 */
	private void ProcessReceiveData(byte[] receiveData) {
		try {
			if(receiveData.length !=20)
				return;
			// 开始解密数据
			byte[] returnDataDecpty = SecurityEncode.PrngDecpty(receiveData);
			// SecurityEncode.PrngDecpty yields a mask. Byte 1 is XORed with mask[0], byte 19 with
			// mask[1], and bytes 2 to 18 with the mask byte of the same index. Byte 0 is left
			// alone.
			receiveData[1] ^= returnDataDecpty[0];
			receiveData[19] ^= returnDataDecpty[1];
			// 解密包数据
			for (int i = 2; i < 19; i++) {
				receiveData[i] ^= returnDataDecpty[i];
			}			
			// 取出命令和字参数

			byte dataType = receiveData[3];
			byte commandType = receiveData[2];
			byte[] tempdata = new byte[14];
			
			// One reply is handled per send, and other frames are dropped. Command 0x03 and data
			// type 0x50 bypass the gate. BleAddCard writes without SendData, so without this
			// bypass its card replies in the 0x50 case would be dropped.
			if (commandType == 0x03||dataType ==(byte)0x50) {
				isReceive = true;
			}
			if(isReceive){
				isReceive =false;
				System.arraycopy(receiveData, 4, tempdata, 0, 14);
				LannomexProtocol frame = new LannomexProtocol(commandType,dataType, tempdata);
				switch (dataType) {
				case (byte)0xF0: // 固件升级开始
					// Start acknowledgement on the 0xAA path: it resets the file cursor and sends
					// the update-start command with the image length. The later section replies
					// come through RecevoDataRomUpdate.
					if (commandType == (byte)0x91 && frame.frameData[0] == 1) {
						Log.w(TAG, "lannomex sendfilebyte size="+sendfilebyte.length);
						sendfinish = false;
						fileposition = 0;
						byte[] sendFrame = RomProtocolOperate.SendCommandRomUpdateStart(sendfilebyte.length);
						SendData(sendFrame, (byte) 0x91, (byte) 0xF0);
					}
					break;
				case (byte)0xFF:// 出错
					// A device error ends the operation: the queue is cleared and isUseing reset.
					// Codes 1 to 5 are reported; any other code ends the operation without a
					// broadcast.
					isUseing = false;
					blequeue.clear();
					switch (frame.frameData[0])
					{
						case 0x01:
						{
							BleError error = new BleError(
									ErrorConst.ERROR_TYPE_DEVCMDERROR,ErrorConst.ERROR_DEVCMD_NOIDENTIFY, "指令无法识别");
							BroadcastDeviceError(
									"com.lannomex.ACTION_DEVICE_ERROR", error);
						}
						break;
						case 0x02:
						{
							BleError error = new BleError(
									ErrorConst.ERROR_TYPE_DEVCMDERROR,ErrorConst.ERROR_DEVCMD_PARMERROR, "参数无效");
							BroadcastDeviceError(
									"com.lannomex.ACTION_DEVICE_ERROR", error);
						}
						break;
						case 0x03:
						{
							BleError error = new BleError(
									ErrorConst.ERROR_TYPE_DEVCMDERROR,ErrorConst.ERROR_DEVCMD_USERLOGINFAIL, "用户认证没有通过");
							BroadcastDeviceError(
									"com.lannomex.ACTION_DEVICE_ERROR", error);
						}
						break;
						case 0x04:
						{
							BleError error = new BleError(
									ErrorConst.ERROR_TYPE_DEVCMDERROR,ErrorConst.ERROR_DEVCMD_USEROPERREFUSE, "用户的操作被拒绝,锁可能被锁定");
							BroadcastDeviceError(
									"com.lannomex.ACTION_DEVICE_ERROR", error);
						}
						break;
						case 0x05:
						{
							BleError error = new BleError(
									ErrorConst.ERROR_TYPE_DEVCMDERROR,ErrorConst.ERROR_DEVCMD_USEREXPIRED, "用户已过期");
							BroadcastDeviceError(
									"com.lannomex.ACTION_DEVICE_ERROR", error);
						}
						break;				
					}

					break;

				case (byte)0x00:// 开门返回
					// Open-door acknowledgement; no status byte is checked before the queue moves
					// on.
					if (commandType == 0x16) {
						CheckQueue();
					}
					break;

				case (byte)0x01:// 读取锁内时间
					if (commandType == 0x11) {
						byte[] locktime = new byte[4];
						System.arraycopy(frame.frameData, 0, locktime, 0, 4);
						// The name check ties the value to the frame that asked for it; CheckQueue
						// then stores it in bleparmlist.
						if(curSendframe.getWriteparmname().trim().equals("parmlocktime"))
						curSendframe.setWriteparm(locktime);
						CheckQueue();
					}
					break;

				case (byte)0x02:// 设置锁名称
					if (commandType == 0x12) {
						if (frame.frameData[0] == 1) {
							CheckQueue();
						} else {
							BleError error = new BleError(
									ErrorConst.ERROR_TYPE_LOCK,ErrorConst.ERROR_LOCK_RENAME_FAIL, "锁名称修改失败");
							BroadcastDeviceError(
									"com.lannomex.ACTION_DEVICE_ERROR", error);
						}
					}
					break;

				case (byte)0x03:// 获取锁内电量
					if (commandType == 0x11) {
						byte[] battery  = new byte[1];
						battery[0]= frame.frameData[0];
						if(curSendframe.getWriteparmname().trim().equals("parmlockbattery"))
							curSendframe.setWriteparm(battery);
						CheckQueue();
					}
					break;

				case (byte)0x04:// 读取锁内用户数量
					if (commandType == 0x11) {
						byte[] usercountbytes =new byte[1];
						// Byte 0 is the user count and byte 1 the first user id. In
						// BleGetAllUserForAdmin, a count and a first id both above 0 (as signed
						// bytes) append a query for that user. Otherwise the current frame becomes
						// the end, so CheckQueue broadcasts an empty list.
						usercountbytes[0]= (byte) (frame.frameData[0]&0xFF);
						if(curSendframe.getWriteparmname().trim().equals("parmusercount"))
						curSendframe.setWriteparm(usercountbytes);
						byte userfirstno = frame.frameData[1];
						if(blequeue.getQueuename().trim().equals("BleGetAllUserForAdmin"))
						{
							if(usercountbytes[0]>0&&userfirstno>0)
							{
								LannomexProtocol protocoldata = LannomexProtocolOperate.SendCommandUserForId(userfirstno);
								SendFrame framefirstuser = new SendFrame();
								framefirstuser.setProtocoldata(protocoldata);
								framefirstuser.setCommandreturn((byte)17);
								
								blequeue.offer(framefirstuser);
							}
							else
							{
								curSendframe.setIsend(true);
							}						
						}
					}
					// Unlike most cases, CheckQueue runs here for any command type that carries
					// data type 0x04.
					CheckQueue();	
					break;

				case (byte)0x06:// 设置或获取锁内key
					if (commandType == 0x12) {
						if (frame.frameData[0] == 1) {
							CheckQueue();
						} else {
							BleError error = new BleError(
									ErrorConst.ERROR_TYPE_LOCK,ErrorConst.ERROR_LOCK_LOCKKEYSET_FAIL, "锁内key设置失败");
							BroadcastDeviceError(
									"com.lannomex.ACTION_DEVICE_ERROR", error);
						}
					}
					if (commandType == 0x11) {
						// The 12-byte key is decoded with the platform default charset and
						// trimmed, then compared with lockKey. A mismatch reports an error and
						// stops the operation, so no later frame of the queue is sent.
						byte[] lockkeybyte = new byte[12];
						System.arraycopy(frame.frameData, 0, lockkeybyte, 0, 12);
						String lockkeyget = new String(lockkeybyte).trim();
						if(curSendframe.getWriteparmname().trim().equals("parmlockkey"))
						curSendframe.setWriteparm(lockkeybyte);
						if((lockKey).equals(lockkeyget.trim()))
						{
							CheckQueue();
						}
						else
						{
							BleError error = new BleError(
									ErrorConst.ERROR_TYPE_LOCK,ErrorConst.ERROR_LOCK_LOCKKEYVERIFY_FAIL, "锁内key校验失败");
							BroadcastDeviceError(
									"com.lannomex.ACTION_DEVICE_ERROR", error);							
						}
					}
					break;

				case (byte)0x07:// 写入或读取楼栋号、楼层号、锁号
					if (commandType == 0x12) {
						if (frame.frameData[0] == 1) {
							CheckQueue();
						} else {
							BleError error = new BleError(
									ErrorConst.ERROR_TYPE_NOKNOW,ErrorConst.ERROR_TYPE_NOKNOW, "楼栋号,楼层号,锁号写入失败");
							BroadcastDeviceError(
									"com.lannomex.ACTION_DEVICE_ERROR", error);
						}
					}
					if (commandType == 0x11) {
						byte[] buildfloor =new byte[4];
						System.arraycopy(frame.frameData, 0, buildfloor, 0, 4);
						if(curSendframe.getWriteparmname().trim().equals("parmbuildfloor"))
						curSendframe.setWriteparm(buildfloor);
						CheckQueue();
					}
					break;

				case (byte)0x10:// 删除或查找锁内用户
					if (commandType == 0x15) {
						if (frame.frameData[0] == 1) {
							CheckQueue();
						} else {
							BleError error = new BleError(
									ErrorConst.ERROR_TYPE_LOCK,ErrorConst.ERROR_LOCK_USER_DELETE_FAIL, "删除锁用户失败");
							BroadcastDeviceError(
									"com.lannomex.ACTION_DEVICE_ERROR", error);
						}
					}
					if (commandType == 0x11) {
						// A user id of 0 means no user matched. The error ends the operation
						// before any frame that waits on parmsearchuserid is sent.
						if(frame.frameData[0]==0)
						{
							BleError error = new BleError(
									ErrorConst.ERROR_TYPE_LOCK,ErrorConst.ERROR_LOCK_USER_NOTFIND, "未找到该用户");
							BroadcastDeviceError(
									"com.lannomex.ACTION_DEVICE_ERROR", error);
						}
						else
						{
							byte[] useridbyte =new byte[1];
							useridbyte[0] = frame.frameData[0];
							if(curSendframe.getWriteparmname().trim().equals("parmsearchuserid"))
							curSendframe.setWriteparm(useridbyte);
							CheckQueue();
						}
						
					}
					break;

				case (byte)0x11:// 添加用户
					if (commandType == 0x14) {
						// A result of 0 reports failure and also drops the connection. Otherwise
						// the byte is the new user number. It is saved for frames waiting on
						// parmuserno and written into curLockuser.
						if (frame.frameData[0] == 0) {
							BleError error = new BleError(
									ErrorConst.ERROR_TYPE_LOCK,ErrorConst.ERROR_LOCK_USER_ADD_FAIL, "添加锁用户失败");
							BroadcastDeviceError(
									"com.lannomex.ACTION_DEVICE_ERROR", error);
							disconnect();
						} else {
							byte[] usernobyte =new byte[1];
							usernobyte[0]= frame.frameData[0];
							if(curSendframe.getWriteparmname().equals("parmuserno"))
							{
								curSendframe.setWriteparm(usernobyte);
								if(curLockuser !=null)
									curLockuser.setUserid(usernobyte[0]);
							}
							CheckQueue();
						}
					}
					break;

				case (byte)0x12:// 获取用户信息
					if (commandType == 0x11) {
						if(blequeue.getQueuename().trim().equals("BleGetAllUserForAdmin"))
						{
							// Byte 0 is the user id, bytes 1 to 9 the GB2312 name, byte 11 goes to
							// setCardconst, and byte 13 is the next user id. For user 1 with next
							// id 2, the queue becomes time(1), password(1), user(2). With no next
							// id, the password frame is marked end.
							if(curLockuser==null)
								curLockuser =new LockUser();
							curLockuser.setUserid(frame.frameData[0]);
							byte[] namebyte = new byte[9];
							System.arraycopy(frame.frameData, 1, namebyte, 0, 9);
							curLockuser.setUsername(SecurityEncode.BytearrayToGB2312(namebyte));
							curLockuser.setCardconst(frame.frameData[11]);
							//获取限时信息
							LannomexProtocol protocoldata = LannomexProtocolOperate.SendCommandVerifyTimeGet(curLockuser.getUserid());
							SendFrame frameverifytime = new SendFrame();
							frameverifytime.setProtocoldata(protocoldata);
							frameverifytime.setCommandreturn((byte)17);
							
							blequeue.offer(frameverifytime);
							//获取开门密码
							protocoldata = LannomexProtocolOperate.SendCommandOpenPassGetForUser(curLockuser.getUserid());
							SendFrame frameGetPwd = new SendFrame();
							frameGetPwd.setProtocoldata(protocoldata);
							frameGetPwd.setCommandreturn((byte)17);
							
							blequeue.offer(frameGetPwd);
							//获取下一个用户Id
						    byte nextUserNo = frame.frameData[13];
							if(nextUserNo >0)
							{
								LannomexProtocol protocoldata1 = LannomexProtocolOperate.SendCommandUserForId(nextUserNo);
								SendFrame frame1 = new SendFrame();
								frame1.setProtocoldata(protocoldata1);
								frame1.setCommandreturn((byte)17);
								
								blequeue.offer(frame1);
							}
							else
							{
								frameGetPwd.setIsend(true);
							}
						}
					}
					CheckQueue();

					break;

				case (byte)0x20:// 清除卡片
					if (commandType == 0x15) {
						if (frame.frameData[0] == 1) {
							CheckQueue();
						} else {
							BleError error = new BleError(
									ErrorConst.ERROR_TYPE_LOCK,ErrorConst.ERROR_LOCK_CLEARCARD_FAIL, "卡片清除失败");
							BroadcastDeviceError(
									"com.lannomex.ACTION_DEVICE_ERROR", error);
						}
					}
					break;


				case (byte)0x22:// 设置或读取用户开门密码
					if (commandType == 0x12) {
						if (frame.frameData[0] == 1) {
							CheckQueue();
						} else {
							BleError error = new BleError(
									ErrorConst.ERROR_TYPE_LOCK,ErrorConst.ERROR_LOCK_OPENPASSSET_FAIL, "开门密码设置失败");
							BroadcastDeviceError(
									"com.lannomex.ACTION_DEVICE_ERROR", error);
						}
					}
					if (commandType == 0x11) {
						String strPwd = "";
						if(frame.frameData[0]>0)
						{
							// Reads password bytes 8 down to 1 and skips zero bytes, so the order
							// is reversed: bytes 1 to 4 holding '1','2','3','4', with zeros after,
							// give "4321". A leading byte of 0 or below gives an empty password.
							// curLockuser is cleared either way, so the next 0x12 reply starts a
							// new record.
							byte[] pwdArray =new byte[8];
							int pos =0;
							for(int i =8;i>0;i--)
							{
								if(frame.frameData[i]==0)
									continue;
								else
								{
									pwdArray[pos] =frame.frameData[i];
									pos++;
								}	
							}
							byte[] pwdArray2 =new byte[pos];
							System.arraycopy(pwdArray, 0, pwdArray2, 0, pos);
							strPwd = new String(pwdArray2);
							curLockuser.setOpenpass(strPwd);
							curLockuser =null;
						}
						else
						{
							curLockuser.setOpenpass("");
							curLockuser =null;
						}
						CheckQueue();
					}
					break;

				case (byte)0x30:// 读取开锁日记
					if (commandType == 0x11) {
						LogData logData = new LogData();
						logData.setOpentype(frame.frameData[0]);
						byte opentype = logData.getOpentype();
						byte[] opentime = new byte[4];
						if(opentype !=0)
						{
							// Byte 0 is the entry type, and 0 marks an empty slot, which is
							// skipped while the queue still advances. In the high nibble, 0 reads
							// a card value from bytes 8 down to 5, and 1 reads a GB2312 name from
							// bytes 5 to 13. A failed decode leaves the name unset, but the entry
							// is still added with its time from bytes 1 to 4.
							switch(opentype/0x10)
							{
								case 0:
									try{
										byte[] card = new byte[4];
										for (int i = 0; i < 4; i++) {
											card[i] = frame.frameData[8 - i];
										}
										String resultData = SecurityEncode.byteToString(card);
										logData.setUsername(resultData);										
									}
									catch(Exception ex)
									{
									}
									break;
								case 1:
									try{
										byte[] name = new byte[9];
										System.arraycopy(frame.frameData, 5, name, 0, 9);				
										String resultData = new String(name, "GB2312").trim();
										logData.setUsername(resultData);										
									}
									catch(Exception ex)
									{
									}
									break;
								}
								System.arraycopy(frame.frameData, 1, opentime, 0, 4);
								logData.setOpentime(opentime);
								logData.setLogid(0);
								logList.add(logData);
						}
						CheckQueue();
					}
					break;

				case (byte)0x40:// 设置或读取用户限时
					if (commandType == 0x12) {
						if (frame.frameData[0] == 1) {
							CheckQueue();
						} else {
							BleError error = new BleError(
									ErrorConst.ERROR_TYPE_LOCK,ErrorConst.ERROR_LOCK_USER_LIMITEDSET_FAIL, "用户限时设置失败");
							BroadcastDeviceError(
									"com.lannomex.ACTION_DEVICE_ERROR", error);
						}
					}
					if (commandType == 0x11) {
						// Byte 1 equal to 0x80 marks a time limit, with start in bytes 2 to 5 and
						// end in bytes 6 to 9. Without it, the user is added with no limit set.
						// The user joins the list here, before the 0x22 reply sets its password on
						// the same object.
						if(frame.frameData[1] ==(byte)0x80)
						{
							byte[] startbyte =new byte[4];
							byte[] endbyte =new byte[4];
							System.arraycopy(frame.frameData, 2, startbyte, 0, 4);
							System.arraycopy(frame.frameData, 6, endbyte, 0, 4);							
							curLockuser.setLimitedstart(SecurityEncode.BytearrayToDate(startbyte));
							curLockuser.setLimitedend(SecurityEncode.BytearrayToDate(endbyte));
						}
						if(allUserList ==null)
							allUserList = new ArrayList<LockUser>();
						allUserList.add(curLockuser);
						CheckQueue();
					}
					break;

				case (byte)0x50:
					if (commandType == 0x14) {
						// Card events are prompts, not queue steps, and none of them calls
						// CheckQueue. Code 8 under command 0x03 also sends an OPERATE_COMPLETED
						// broadcast, and code 9 reports an error.
						if (frame.frameData[0] == 6) {// 请放卡..
							BlePrompt prompt = new BlePrompt(PromptConst.PROMPT_TYPE_CARD, PromptConst.PROMPT_CARD_PUTCARD,
									"请放入卡片...");
							BroadcastDevicePrompt(
									"com.lannomex.ACTION_DEVICE_OPERATE_PROMPT", prompt);
						}
					}

					if (commandType == 0x03) {
						if (frame.frameData[0] == 8) {// 卡片添加成功
							BlePrompt prompt = new BlePrompt(PromptConst.PROMPT_TYPE_CARD, PromptConst.PROMPT_CARD_ADDSUCCESS,
									"卡片添加成功");
							BroadcastDevicePrompt(
									"com.lannomex.ACTION_DEVICE_OPERATE_PROMPT", prompt);
							BroadcastCompletedString("com.lannomex.ACTION_DEVICE_OPERATE_COMPLETED", blequeue.getQueuename().trim(), "卡片添加成功");
						}
						if (frame.frameData[0] == 7) {// 该卡片已注册过
							BlePrompt prompt = new BlePrompt(PromptConst.PROMPT_TYPE_CARD, PromptConst.PROMPT_CARD_REGISTERED,
									"该卡片已注册过");
							BroadcastDevicePrompt(
									"com.lannomex.ACTION_DEVICE_OPERATE_PROMPT", prompt);
						}
						if (frame.frameData[0] == 9) {// 卡片注册失败
							BleError error = new BleError(
									ErrorConst.ERROR_TYPE_DEVICE,ErrorConst.ERROR_LOCK_CARD_REGISTERFAIL, "卡片注册失败");
							BroadcastDeviceError(
									"com.lannomex.ACTION_DEVICE_ERROR", error);
						}
					}
					break;

				case (byte)0x51:// 读取固件版本
					if (commandType == 0x11) {
						byte[] romversion =new byte[12];
						System.arraycopy(frame.frameData, 0, romversion, 0, 12);
						if(curSendframe.getWriteparmname().trim().equals("parmlockromversion"))
						curSendframe.setWriteparm(romversion);
						CheckQueue();
					}
					break;

				case (byte)0x60:// 管理员或普通用户登录
					if (commandType == 0x19) {
						if (frame.frameData[0] == 1) {
							// After a successful login, the lock clock is set with a direct write
							// that bypasses SendData, so no timeout is armed for it. The 200 ms
							// sleep comes before CheckQueue sends the next frame.
							isLogin = true;
							byte[] sendFrame = LannomexProtocolOperate.SendCommandTime(new Date());
							writeRXCharacteristic(sendFrame);
							try {
								Thread.sleep(200);
							} catch (Exception ez) {

							}
							CheckQueue();

						} else {
							BleError error = new BleError(
									ErrorConst.ERROR_TYPE_LOCK,ErrorConst.ERROR_LOCK_USER_LOGIN_FAIL, "锁用户登录失败");
							BroadcastDeviceError(
									"com.lannomex.ACTION_DEVICE_ERROR", error);
						}
					}

					if (commandType == 0x12) {
						if (frame.frameData[0] == 1) {
							CheckQueue();
						} else {
							BleError error = new BleError(
									ErrorConst.ERROR_TYPE_LOCK,ErrorConst.ERROR_LOCK_USER_PASS_FAIL, "设置用户失败");
							BroadcastDeviceError(
									"com.lannomex.ACTION_DEVICE_ERROR", error);
						}
					}

					break;

				case (byte)0x63:// 公寓号校验返回
					if (commandType == 0x19) {
						if (frame.frameData[0] == 1) {
							// Only an access-control login sets the clock here, because its queue
							// ends with this verification. Admin and user logins set it after the
							// 0x60 login reply.
							if(temploginType ==2)
							{
								byte[] sendFrame = LannomexProtocolOperate.SendCommandTime(new Date());
								writeRXCharacteristic(sendFrame);
								try {
									Thread.sleep(200);
								} catch (Exception ez) {

								}
							}
							CheckQueue();
						} else {
							BleError error = new BleError(
									ErrorConst.ERROR_TYPE_LOCK,ErrorConst.ERROR_LOCK_APARTKEY_VERIFY_FAIL, "公寓号校验失败");
							BroadcastDeviceError(
									"com.lannomex.ACTION_DEVICE_ERROR", error);
						}
					}
					break;
				}
			}
		} catch (Exception ex) {
			isUseing =false;
			BleError error = new BleError(
					ErrorConst.ERROR_TYPE_NOKNOW, ErrorConst.ERROR_TYPE_NOKNOW,
					String.format("%s:%s", getMethodName(), ex.getMessage()
							.trim()));
			BroadcastDeviceError(
					"com.lannomex.ACTION_DEVICE_ERROR", error);
		} 

	}
	
	/**
	 * Timeout check, armed by SendData 5000 ms after a send. If the reply gate is still open when
	 * it runs, the error names the pending data type in signed decimal (0xF1 shows as -15) and the
	 * link is dropped. The disconnect then goes through onConnectionStateChange.
	 */
	private Handler handlerSend =  new Handler();
	// 设备回应超时检测
	private Runnable runnableSend = new Runnable() {
		public void run() {
			try {
				if (isReceive ) {
					Log.w(TAG, "send data timeout ");
					BleError error = new BleError(
							ErrorConst.ERROR_TYPE_NOKNOW,
							ErrorConst.ERROR_TYPE_NOKNOW,
							String.format("%s:%s", getMethodName(),
									String.format("设备回应数据超时:参数=%d",curSendDatatype)));
					BroadcastDeviceError(
							"com.lannomex.ACTION_DEVICE_ERROR", error);																		
					disconnect();
				}
			} catch (Exception ex) {
				BleError error = new BleError(
						ErrorConst.ERROR_TYPE_NOKNOW, ErrorConst.ERROR_TYPE_NOKNOW,
						String.format("%s:%s", getMethodName(), ex.getMessage()
								.trim()));
				BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR",
						error);
			} 
		}
	};

	// 回调对象起作用
	// GATT客户端API的实现。交互与GATT服务器时所有的请求均由此而出。
	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status,
				int newState) {
			try {
				// On connect, discovery starts. The chain continues through onServicesDiscovered,
				// enableTXNotification and onDescriptorWrite.
				if (newState == BluetoothProfile.STATE_CONNECTED) {
					mConnectionState = BluetoothProfile.STATE_CONNECTED;
					Log.i(TAG, "Connected to GATT server.");
					// discoverServices runs inside the log argument, so removing this log line
					// would stop service discovery and with it the login.
					Log.i(TAG, "Attempting to start service discovery:"
							+ mBluetoothGatt.discoverServices());
				} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
					Log.i(TAG, String.format("isConnecting=%s:connectcount=%d", isConnecting,connectcount));
					
					// While a connect is still in progress, up to three reconnects are tried:
					// counts 0, 1 and 2 each retry, and the fourth drop reaches the cleanup
					// branch. Clearing mBluetoothDeviceAddress makes connect build a new GATT
					// object in place of the one just closed.
					if(isConnecting&&connectcount<3)
					{
						Log.i(TAG, String.format("Reconnect device:%d", connectcount));
						connectcount++;
						disconnect();
						mBluetoothGatt.close();
						mBluetoothDeviceAddress ="";
						connect(deviceItem.mac.trim());
					}
					else
					{
						// Final cleanup: closes the GATT object, drops pending frames and clears
						// the busy and connected flags, then broadcasts DISCONNECTED. loginType
						// keeps its last value until the next login completes.
						mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
						mBluetoothGatt.close();
						mBluetoothDeviceAddress ="";
						isUseing = false;
						isConnect = false;
						blequeue.clear();
						BroadcastDevice("com.lannomex.ACTION_DEVICE_DISCONNECTED");
						Log.i(TAG, "Disconnected from GATT server.");
					}
				}
			} catch (Exception ex) {
				BleError error = new BleError(
						ErrorConst.ERROR_TYPE_NOKNOW, ErrorConst.ERROR_TYPE_NOKNOW,
						String.format("%s:%s", getMethodName(), ex.getMessage()
								.trim()));
				BroadcastDeviceError(
						"com.lannomex.ACTION_DEVICE_ERROR", error);
			}
		}

		@Override
		// New services discovered
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			// A failed discovery does nothing further, and the link stays up without notifications
			// or login.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				enableTXNotification();				
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
		}

		@Override
		public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
				final BluetoothGattCharacteristic characteristic) {
			// Each notification is handled on a new thread, so the sleeps in the handlers do not
			// hold the Bluetooth callback thread. The first byte routes it: 0x99 to the firmware
			// path, 0xAA to the command path; anything else is ignored.
			final byte[] txValue = characteristic.getValue();
			Thread thread = new Thread(new Runnable() {		
				@Override
				public void run() {
					switch (txValue[0]) {
						case (byte) 0x99: // Rom升级
							RecevoDataRomUpdate(txValue);
							break;
						case (byte) 0xAA:
							ProcessReceiveData(txValue);
							break;
					}
				}
			});
			thread.start();			
		}

		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
			Log.w(TAG, "RSSI=" + String.valueOf(rssi));
		}

		@Override
		public void onDescriptorRead(BluetoothGatt gatt,
				BluetoothGattDescriptor descriptor, int status) {
			Log.w(TAG, "lannomex onDescriptorRead call");
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt,
				BluetoothGattDescriptor descriptor, int status) {
			Log.w(TAG, "lannomex onDescriptorWrite call "+descriptor.getUuid()+"status:"+status);
			try
			{
				// Success means notifications are on. After a 500 ms pause the device counts as
				// connected, CONNECTED is broadcast, and the login queue for temploginType starts.
				// The login uses the apartKey and credentials given to the BleConnectFor call.
				if(status ==BluetoothGatt.GATT_SUCCESS)
				{
					SystemClock.sleep(500);
					isConnecting =false;	
					isConnect =true;
					BroadcastDevice("com.lannomex.ACTION_DEVICE_CONNECTED");
					switch(temploginType)
					{
						case 0://From user
							BleLoginLockForUser(apartKey,lockKey,loginUser,loginPass);
							break;
						case 1://From admin
							BleLoginLockForAdmin(apartKey,adminPass);
							break;
						case 2://From accesscontrol
							BleLoginLockForAccessControl(apartKey);
							break;
					}
				}
				else // 连接失败
				{
					// A failed CCCD write is retried through enableTXNotification while
					// connectcount is below 3. The count is shared with reconnects. Once it
					// reaches 3, the failure is neither retried nor reported.
					if(connectcount<3)
					{
						Log.v(TAG, "descriptor error:"+connectcount+"--"+deviceItem.mac);
						connectcount ++;
						enableTXNotification();
					}
				}
			} catch (Exception ex) {
				BleError error = new BleError(
						ErrorConst.ERROR_TYPE_NOKNOW, ErrorConst.ERROR_TYPE_NOKNOW,
						String.format("%s:%s", getMethodName(), ex.getMessage()
								.trim()));
				BroadcastDeviceError(
						"com.lannomex.ACTION_DEVICE_ERROR", error);			
			}
		}
	};
	
	// 固件升级回调
    public void RecevoDataRomUpdate(byte[] receiveData)
    {
    	
    	// Firmware replies carry their own check: bytes 1 and 2 must sum to 0 as signed values,
    	// e.g. 5 and -5. Bytes 3 to 18 are copied into frameData, so frameData[0] is the command,
    	// frameData[1] the data type, and frameData[2] the status, where 1 means success.
    	if(receiveData.length !=20)
    		return;
    	int checkvarify = receiveData[1] +receiveData[2];
    	if(checkvarify ==0)
    	{
    		byte dataType = receiveData[4];
    		byte commandType = receiveData[3];
    		RomUpdateProtocol frame = new RomUpdateProtocol(0);
    		System.arraycopy(receiveData, 3, frame.frameData, 0, 16); 
    		switch(dataType)
    		{
    			case (byte)0xF0: 
    			{
    				if(commandType ==(byte)0x91)
    					if(frame.frameData[2]==1)
    					{
    						// Start acknowledged. A 300-byte image gives blockcount 2 and
    						// remainder 44; sendfinish stays false and the section at offset 0
    						// goes out. An empty image sends nothing more.
    						if(sendfilebyte.length >0)
    						{
    							fileposition =0;
    							curblock =0;
    							filesize =sendfilebyte.length;
        						blockcount =filesize/128;
        						remainder = filesize%128;
        						// A file of at most 128 bytes is one section, checked as the last.
        						sendfinish = filesize <= 128;
        						SendSection(fileposition);
        					}
    					}
    			}
    			break;
    			case (byte)0xF1:
    			{
    				if(commandType ==(byte)0x92)
    				{
    					// 固件升级成功
    					if(frame.frameData[2]==1)
    					{
    						// The whole-file verify was accepted, so the device is freed and
    						// "finish" is broadcast under the queue name. A failed verify is not
    						// reported here.
    						Log.w(TAG, "update rom ok");
    						isUseing = false;
    						BroadcastCompletedString("com.lannomex.ACTION_DEVICE_OPERATE_COMPLETED", blequeue.getQueuename().trim(), "finish");						
    					}
    				}
    			}
    			break;
    			case (byte)0xF2:
    			{
    				if(commandType ==(byte)0x92)
    				if(frame.frameData[2] ==1)
    				{
    					// 上传扇区成功
    					if(sendfinish)
    					{
    						// Every section has been acknowledged. The file verify carries the sum
    						// of all bytes read as unsigned, e.g. bytes 0x01 and 0xFF sum to 256.
    						int filesum =0;
    						for(int i =0;i<filesize;i++)
    						{
    							filesum +=(sendfilebyte[i]&0xFF);
    						}
							byte[] sendFrame = RomProtocolOperate.SendCommandRomFileVerify(filesum);
    						SendData(sendFrame, (byte) 0x92, (byte) 0xF1);
    					}
    					else
    					{
    						// Tracing 300 bytes: after offset 0 is acknowledged, curblock is 0 and
    						// 0+1<2, so progress "128" is broadcast and offset 128 is sent with
    						// sendfinish false (256 < 300). After that, curblock is 1 and the else
    						// branch sends the 44 bytes at offset 256, zero-padded. The next
    						// acknowledgement triggers the file verify.
    						curblock =fileposition/128;
    						if(curblock +1 <blockcount)
    						{
    							fileposition =fileposition +128;
    							// A section that reaches the end of the file is the last one.
    							sendfinish = fileposition + 128 >= filesize;
        						BroadcastCompletedString("com.lannomex.ACTION_DEVICE_OPERATE_COMPLETED", blequeue.getQueuename().trim(), String.valueOf(fileposition));							
        						SendSection(fileposition);    				
        						Log.w(TAG, "lannomex fileposition:"+fileposition); 
        					}
    						else
    						{
    							fileposition = fileposition+128;
    							Log.w(TAG, "lannomex fileposition last:"+fileposition); 
    							// Same framing as SendSection, but from a zero-padded copy of the
    							// tail. For offset 256 the block addresses are 17 to 24, and the
    							// section verify names 17 and 24. sendfinish is set, so the next
    							// acknowledgement verifies the whole file.
    							int lastseclen = this.filesize - fileposition;
    							int sumsection=0;
    							if(lastseclen ==0)
    							{
    								
    							}
    							else
    							{
    								byte[] lastsecbyte =new byte[128];
    								System.arraycopy(sendfilebyte, fileposition, lastsecbyte, 0, lastseclen);
    								for(int i=0;i<8;i++)
    								{
    									byte[] sendframebyte = new byte[16];
    									int curfilepos = i*16;
        								int blockaddress = (fileposition+curfilepos)/16 +1;
        								System.arraycopy(lastsecbyte, curfilepos, sendframebyte, 0, 16);
        								int tempblocksum =0;
        								for(int j=0;j<sendframebyte.length;j++)
        								{
        									tempblocksum +=(sendframebyte[j] & 0xFF); 
        								}
        								sumsection +=tempblocksum;
        								byte[] sendFrame = RomProtocolOperate.SendCommandRomUpdateData(blockaddress, sendframebyte);
        								writeRXCharacteristic(sendFrame);	
        								sendfinish = true;
    								}
    								int startaddr =fileposition/16+1;
									int endaddr =startaddr+7;
									byte[] sendFrame = RomProtocolOperate.SendCommandRomSectionVerify(startaddr,endaddr, sumsection);
    								SendData(sendFrame, (byte) 0x92, (byte) 0xF2);			
    							}
    						}
    					}	
    				}
    				else
    				{
    					// A rejected section is sent again from the same offset.
    					SendSection(fileposition);	
    				}
    			
    			}
    			break;
    		}			
    	}
    }

    /**
     * Sends the 128 bytes at filepos as eight 16-byte blocks. Block addresses are 1-based and
     * counted in 16-byte units, so filepos 128 gives addresses 9..16. A section verify follows
     * with the start and end address and the unsigned byte sum. Past the end of the file the
     * blocks stay zero, so a short file or a resent tail goes out padded to 128 bytes.
     */
    public void SendSection(int filepos)
    {
    	int sumsection =0;
    	for(int i=0;i<8;i++)
    	{
    		byte[] sendframebyte = new byte[16];
    		int curfilepos = filepos+i*16;
    		int blockaddress = curfilepos/16 +1;
    		// The bounds check stops the copy at the end of the image. A 200-byte file at offset
    		// 128 copies 16 bytes into each of four blocks, 8 into the fifth, and leaves the last
    		// three zero.
    		if (curfilepos < sendfilebyte.length) {
    			System.arraycopy(sendfilebyte, curfilepos, sendframebyte, 0, Math.min(16, sendfilebyte.length - curfilepos));
    		}
    		int tempblocksum =0;
    		for(int j=0;j<sendframebyte.length;j++)
    		{
    			tempblocksum +=(sendframebyte[j] & 0xFF); 
    		}
    		sumsection +=tempblocksum;
    		byte[] sendFrame = RomProtocolOperate.SendCommandRomUpdateData(blockaddress, sendframebyte);
    		writeRXCharacteristic(sendFrame);		
    	}
		int startaddr = filepos/16+1;
		int endaddr =startaddr+7;
		// Pauses 50 ms after the last block write, on top of the per-write delay, before asking
		// the lock to verify the section.
		SystemClock.sleep(50);
		byte[] sendFrame = RomProtocolOperate.SendCommandRomSectionVerify(startaddr,endaddr, sumsection);
		SendData(sendFrame, (byte) 0x92, (byte) 0xF2);			
    }

	/**
	 * Stores the credentials even when it then returns -2 for a null item or a MAC that
	 * SecurityEncode.VerifyMac rejects. It returns 0 once a connection attempt is made.
	 * Connection, notification and the admin login follow asynchronously, ending in
	 * USERLOGIN_SUCCESS or an error broadcast.
	 */
	public int BleConnectForAdmin(
			LannomexBleDeviceItem bleDeviceItem, String apartKey,String adminPass) {
		deviceItem = bleDeviceItem;
		this.apartKey = apartKey;
		this.adminPass = adminPass;
		this.temploginType = 1;
		if (bleDeviceItem == null) {
				return -2;
		}
		if ( !SecurityEncode.VerifyMac(bleDeviceItem.mac)) {
				return -2;
		}
		try {
			connectcount = 0;
			connect(deviceItem.mac.trim());
		} catch (Exception ex) {
			BleError error = new BleError(
					ErrorConst.ERROR_TYPE_NOKNOW, ErrorConst.ERROR_TYPE_NOKNOW,
					String.format("%s:%s", getMethodName(), ex.getMessage()
							.trim()));
			BroadcastDeviceError(
					"com.lannomex.ACTION_DEVICE_ERROR", error);
		}
		return 0;
	}
	
	/**
	 * Like BleConnectForAdmin, but it requests login kind 2, whose login only verifies apartKey.
	 */
	public int BleConnectForAccessControl(
			LannomexBleDeviceItem bleDeviceItem, String apartKey) {
		deviceItem = bleDeviceItem;
		this.apartKey = apartKey;
		this.temploginType = 2;
		if (bleDeviceItem == null) {
				return -2;
		}
		if ( !SecurityEncode.VerifyMac(bleDeviceItem.mac)) {
				return -2;
		}
		try {
			connectcount = 0;
			connect(deviceItem.mac.trim());
		} catch (Exception ex) {
			BleError error = new BleError(
					ErrorConst.ERROR_TYPE_NOKNOW, ErrorConst.ERROR_TYPE_NOKNOW,
					String.format("%s:%s", getMethodName(), ex.getMessage()
							.trim()));
			BroadcastDeviceError(
					"com.lannomex.ACTION_DEVICE_ERROR", error);
		}
		return 0;
	}	

	/**
	 * Clearing isConnecting sends the disconnect this triggers to the cleanup branch of
	 * onConnectionStateChange instead of a reconnect.
	 */
	public int BleDisconnect() {
		try {
			disconnect();
			mBluetoothDeviceAddress = "";
			this.isConnecting = false;
			isConnect = false;
		} catch (Exception ex) {
			BleError error = new BleError(
					ErrorConst.ERROR_TYPE_NOKNOW, ErrorConst.ERROR_TYPE_NOKNOW,
					String.format("%s:%s", getMethodName(), ex.getMessage()
							.trim()));
			BroadcastDeviceError(
					"com.lannomex.ACTION_DEVICE_ERROR", error);
		}
		return 0;
	}	


	/**
	 * Two frames. The first checks the apartment key (0x63 reply). The second logs in with id -6
	 * and adminPass (0x60 reply) and is marked end; its return type makes CheckQueue commit the
	 * login.
	 */
	private void BleLoginLockForAdmin(String apartKey,String adminPass) {

		try {
			blequeue.clear();
			bleparmlist.clear();
			curSendframe = null;
			blequeue.setQueuename(getMethodName());
			byte[] apartkey =apartKey.trim().getBytes();
			LannomexProtocol protocoldata = LannomexProtocolOperate.SendCommandVerifyApart(apartkey);
			SendFrame frame = new SendFrame();
			frame.setProtocoldata(protocoldata);
			frame.setCommandreturn((byte)25);
			blequeue.offer(frame);
			protocoldata = LannomexProtocolOperate.SendCommandLogin((byte)-6, adminPass.trim());
			SendFrame frame1 = new SendFrame();
			frame1.setIsend(true);
			frame1.setReturntype(new Throwable().getStackTrace()[0].getMethodName());
			frame1.setProtocoldata(protocoldata);
			frame1.setCommandreturn((byte)25);
			blequeue.offer(frame1);
			ExecuteCommandStart();
		} catch (Exception ex) {
			BleError error = new BleError(
					ErrorConst.ERROR_TYPE_NOKNOW, ErrorConst.ERROR_TYPE_NOKNOW,
					String.format("%s:%s", getMethodName(), ex.getMessage()
							.trim()));
			BroadcastDeviceError(
					"com.lannomex.ACTION_DEVICE_ERROR", error);
		}
	}
	/**
	 * A single end frame. Once the lock accepts the apartment key, the 0x63 handler sets the clock
	 * and CheckQueue completes the login with kind 2.
	 */
	private void BleLoginLockForAccessControl(String apartKey) {
		try {
			blequeue.clear();
			bleparmlist.clear();
			curSendframe = null;
			blequeue.setQueuename(getMethodName());				
			byte[] apartkey =apartKey.trim().getBytes();
			LannomexProtocol protocoldata = LannomexProtocolOperate.SendCommandVerifyApart(apartkey);
			SendFrame frame = new SendFrame();
			frame.setProtocoldata(protocoldata);
			frame.setIsend(true);
			frame.setReturntype(new Throwable().getStackTrace()[0].getMethodName());		
			frame.setCommandreturn((byte)25);
			blequeue.offer(frame);
			ExecuteCommandStart();
		} catch (Exception ex) {
			BleError error = new BleError(
					ErrorConst.ERROR_TYPE_NOKNOW, ErrorConst.ERROR_TYPE_NOKNOW,
					String.format("%s:%s", getMethodName(), ex.getMessage()
							.trim()));
			BroadcastDeviceError(
					"com.lannomex.ACTION_DEVICE_ERROR", error);
		}
	}
	
	/**
	 * Needs an access-control login (kind 2). Writes building, floor and room, then the door name,
	 * and CheckQueue's default branch broadcasts OPERATE_COMPLETED with callname
	 * "BleInitAccessControl". Returns an ErrorConst code when refused and 0 once started.
	 */
	public int BleInitAccessControl(String lockName ,Byte buildKey ,Byte floorKey, short roomKey){
		int result =0;
		try {
			if (isUseing) {
				result = ErrorConst.ERROR_DEVICE_ISUSED;
				return result;
			}
			if (!this.isConnect) {
				result = ErrorConst.ERROR_DEVICE_NOCONNECT;
				return result;
			}
			if (this.loginType != 2) {
				result = ErrorConst.ERROR_DEVICE_UNAUTHORIZED;
				return result;
			}							
			isUseing = true;
			blequeue.clear();
			blequeue.setQueuename("BleInitAccessControl");
			bleparmlist.clear();
			curSendframe = null;
			LannomexProtocol protocoldata = LannomexProtocolOperate.SendCommandWriteLockBuildFloor(
					buildKey, floorKey, roomKey);
			SendFrame frame = new SendFrame();
			frame.setProtocoldata(protocoldata);
			frame.setCommandreturn((byte)18);
			blequeue.offer(frame);
			protocoldata = LannomexProtocolOperate.SendCommandDoorName(lockName.trim());
			SendFrame frame1 = new SendFrame();
			frame1.setProtocoldata(protocoldata);
			frame1.setIsend(true);
			frame1.setReturntype(getMethodName());
			frame1.setCommandreturn((byte)18);
			blequeue.offer(frame1);		
			
			ExecuteCommandStart();				
		} catch (Exception ex) {
			BleError error = new BleError(
					ErrorConst.ERROR_TYPE_NOKNOW, ErrorConst.ERROR_TYPE_NOKNOW,
					String.format("%s:%s", getMethodName(), ex.getMessage()
							.trim()));
			BroadcastDeviceError(
					"com.lannomex.ACTION_DEVICE_ERROR", error);
		}
		return result;
	}
	
	/**
	 * Needs an admin login. Frames in order: write key, write building/floor/room, delete with -5,
	 * set door name. lockKey is stored, though no frame here reads the key back.
	 */
	public int BleInitLock_Admin(String lockKey, String lockName, byte buildkey ,byte floorkey, short roomkey) {

		int result = 0;
		try {
			if (isUseing) {
				result = ErrorConst.ERROR_DEVICE_ISUSED;
				return result;
			}
			if (!this.isConnect) {
				result = ErrorConst.ERROR_DEVICE_NOCONNECT;
				return result;
			}
			if (this.loginType != 1) {
				result = ErrorConst.ERROR_DEVICE_UNAUTHORIZED;
				return result;
			}							
			isUseing = true;
			blequeue.clear();
			blequeue.setQueuename("BleInitLock_Admin");
			bleparmlist.clear();
			curSendframe = null;
			this.lockKey = lockKey;
			LannomexProtocol protocoldata = LannomexProtocolOperate.SendCommandWriteLockKey(lockKey.trim());
			SendFrame frame = new SendFrame();
			frame.setProtocoldata(protocoldata);
			frame.setCommandreturn((byte)18);
			blequeue.offer(frame);
			protocoldata = LannomexProtocolOperate.SendCommandWriteLockBuildFloor(
					buildkey, floorkey, roomkey);
			SendFrame frame1 = new SendFrame();
			frame1.setProtocoldata(protocoldata);
			frame1.setCommandreturn((byte)18);
			blequeue.offer(frame1);
			protocoldata = LannomexProtocolOperate.SendCommandDelUser((byte)-5);
			SendFrame frame2 = new SendFrame();
			frame2.setProtocoldata(protocoldata);
			frame2.setCommandreturn((byte)21);
			blequeue.offer(frame2);
			protocoldata = LannomexProtocolOperate.SendCommandDoorName(lockName.trim());
			SendFrame frame3 = new SendFrame();
			frame3.setProtocoldata(protocoldata);
			frame3.setIsend(true);
			frame3.setReturntype(getMethodName());
			frame3.setCommandreturn((byte)18);
			blequeue.offer(frame3);
			ExecuteCommandStart();				
			
		} catch (Exception ex) {
			BleError error = new BleError(
					ErrorConst.ERROR_TYPE_NOKNOW, ErrorConst.ERROR_TYPE_NOKNOW,
					String.format("%s:%s", getMethodName(), ex.getMessage()
							.trim()));
			BroadcastDeviceError(
					"com.lannomex.ACTION_DEVICE_ERROR", error);
		}
		return result;
	}
	
	/**
	 * Same start as the other overload, then it adds the given user. The add reply stores the new
	 * user number as parmuserno. The password, time-limit and open-password frames each copy it
	 * into frameData[0] over their 0x00 placeholder. The literal queue name gives the same
	 * callname as the other overload.
	 */
	public int BleInitLock_Admin(String lockKey, String lockName,LockUser user, byte buildkey ,
			byte floorkey, short roomkey) {

		int result = 0;
		try {
			if (isUseing) {
				result = ErrorConst.ERROR_DEVICE_ISUSED;
				return result;
			}
			if (!this.isConnect) {
				result = ErrorConst.ERROR_DEVICE_NOCONNECT;
				return result;
			}
			if (this.loginType != 1) {
				result = ErrorConst.ERROR_DEVICE_UNAUTHORIZED;
				return result;
			}							
			isUseing = true;
			blequeue.clear();
			blequeue.setQueuename("BleInitLock_Admin");
			bleparmlist.clear();
			curSendframe = null;
			this.lockKey = lockKey;
			LannomexProtocol protocoldata = LannomexProtocolOperate.SendCommandWriteLockKey(lockKey.trim());
			SendFrame frame = new SendFrame();
			frame.setProtocoldata(protocoldata);
			frame.setCommandreturn((byte)18);
			blequeue.offer(frame);
			protocoldata = LannomexProtocolOperate.SendCommandWriteLockBuildFloor(
					buildkey, floorkey, roomkey);
			SendFrame frame1 = new SendFrame();
			frame1.setProtocoldata(protocoldata);
			frame1.setCommandreturn((byte)18);
			blequeue.offer(frame1);
			protocoldata = LannomexProtocolOperate.SendCommandDelUser((byte)-5);
			SendFrame frame2 = new SendFrame();
			frame2.setProtocoldata(protocoldata);
			frame2.setCommandreturn((byte)21);
			blequeue.offer(frame2);
			protocoldata = LannomexProtocolOperate.SendCommandAddUser(user.getUsername());
			SendFrame frame3 = new SendFrame();
			frame3.setIsresult(true);
			frame3.setWriteparmname("parmuserno");
			frame3.setProtocoldata(protocoldata);
			frame3.setCommandreturn((byte)20);
			blequeue.offer(frame3);				
			protocoldata = LannomexProtocolOperate.SendCommandAdminPassSetting((byte) 0x00, user.getUserpass());
			SendFrame frame4 = new SendFrame();
			frame4.setIswaitparm(true);
			frame4.setReadparmpos(0);
			frame4.setReadparmname("parmuserno");
			frame4.setProtocoldata(protocoldata);			
			frame4.setCommandreturn((byte)18);
			blequeue.offer(frame4);			

			protocoldata = LannomexProtocolOperate.SendCommandSetVerifyTime((byte) 0x00, user.getLimitedstart(), user.getLimitedend());
			SendFrame frame5 = new SendFrame();
			frame5.setIswaitparm(true);
			frame5.setReadparmpos(0);
			frame5.setReadparmname("parmuserno");				
			frame5.setProtocoldata(protocoldata);		
			frame5.setCommandreturn((byte)18);
			blequeue.offer(frame5);			

			protocoldata = LannomexProtocolOperate.SendCommandOpenPassSetForUser((byte) 0x00, user.getOpenpass());
			SendFrame frame6 = new SendFrame();
			frame6.setIswaitparm(true);
			frame6.setReadparmpos(0);
			frame6.setReadparmname("parmuserno");			
			frame6.setProtocoldata(protocoldata);
			frame6.setReturntype(getMethodName());
			blequeue.offer(frame6);
			
			protocoldata = LannomexProtocolOperate.SendCommandDoorName(lockName.trim());
			SendFrame frame7 = new SendFrame();
			frame7.setProtocoldata(protocoldata);
			frame7.setIsend(true);
			frame7.setReturntype(getMethodName());
			frame7.setCommandreturn((byte)18);
			blequeue.offer(frame7);
			ExecuteCommandStart();//开始执行命令
			
		} catch (Exception ex) {
			BleError error = new BleError(
					ErrorConst.ERROR_TYPE_NOKNOW, ErrorConst.ERROR_TYPE_NOKNOW,
					String.format("%s:%s", getMethodName(), ex.getMessage()
							.trim()));
			BroadcastDeviceError(
					"com.lannomex.ACTION_DEVICE_ERROR", error);
		}
		return 0;
	}

	/**
	 * Reads the lock key first, so a mismatch with lockKey stops before any user is added. The add
	 * reply's user number goes into curLockuser and parmuserno and is patched into the three
	 * frames that follow. The completion branch broadcasts it as a decimal string.
	 */
	public int BleCheckIn_Admin(String lockKey, LockUser user) {

		int result =0;
		try {
			if (isUseing) {
				result = ErrorConst.ERROR_DEVICE_ISUSED;
				return result;
			}
			if (!this.isConnect) {
				result = ErrorConst.ERROR_DEVICE_NOCONNECT;
				return result;
			}
			if (this.loginType != 1) {
				result = ErrorConst.ERROR_DEVICE_UNAUTHORIZED;
				return result;
			}							
			isUseing = true;
			blequeue.clear();
			blequeue.setQueuename(getMethodName());
			bleparmlist.clear();
			curSendframe = null;
			curLockuser = LockUser.Clone(user);
			this.lockKey = lockKey;

			LannomexProtocol protocoldata = LannomexProtocolOperate.SendCommandGetLockKey();
			SendFrame frame = new SendFrame();
			frame.setProtocoldata(protocoldata);
			frame.setIsresult(true);
			frame.setWriteparmname("parmlockkey");
			frame.setCommandreturn((byte)17);
			blequeue.offer(frame);
			
			protocoldata = LannomexProtocolOperate.SendCommandAddUser(user.getUsername());
			SendFrame frame1 = new SendFrame();
			frame1.setIsresult(true);
			frame1.setWriteparmname("parmuserno");
			frame1.setProtocoldata(protocoldata);
			frame1.setCommandreturn((byte)20);
			blequeue.offer(frame1);				
			protocoldata = LannomexProtocolOperate.SendCommandAdminPassSetting((byte) 0x00, user.getUserpass());
			SendFrame frame2 = new SendFrame();
			frame2.setIswaitparm(true);
			frame2.setReadparmpos(0);
			frame2.setReadparmname("parmuserno");
			frame2.setProtocoldata(protocoldata);			
			frame2.setCommandreturn((byte)18);
			blequeue.offer(frame2);			

			protocoldata = LannomexProtocolOperate.SendCommandSetVerifyTime((byte) 0x00, user.getLimitedstart(), user.getLimitedend());
			SendFrame frame3 = new SendFrame();
			frame3.setIswaitparm(true);
			frame3.setReadparmpos(0);
			frame3.setReadparmname("parmuserno");				
			frame3.setProtocoldata(protocoldata);		
			frame3.setCommandreturn((byte)18);
			blequeue.offer(frame3);			

			protocoldata = LannomexProtocolOperate.SendCommandOpenPassSetForUser((byte) 0x00, user.getOpenpass());
			SendFrame frame4 = new SendFrame();
			frame4.setIswaitparm(true);
			frame4.setReadparmpos(0);
			frame4.setReadparmname("parmuserno");			
			frame4.setProtocoldata(protocoldata);
			frame4.setIsend(true);
			frame4.setReturntype(getMethodName());			
			blequeue.offer(frame4);			
			
			ExecuteCommandStart();
			
		} catch (Exception ex) {
			BleError error = new BleError(
					ErrorConst.ERROR_TYPE_NOKNOW, ErrorConst.ERROR_TYPE_NOKNOW,
					String.format("%s:%s", getMethodName(), ex.getMessage()
							.trim()));
			BroadcastDeviceError(
					"com.lannomex.ACTION_DEVICE_ERROR", error);
		}
		return result;
	}
	
	/**
	 * Checks the lock key, looks the name up, then deletes the id it found: the search reply
	 * stores parmsearchuserid, and the delete frame takes it at position 0. An unknown name
	 * reports not found, and nothing is deleted.
	 */
	public int BleCheckoutForName_Admin(String lockKey, String username) {
		int result =0;
		try{
			if (isUseing) {
				result = ErrorConst.ERROR_DEVICE_ISUSED;
				return result;
			}
			if (!this.isConnect) {
				result = ErrorConst.ERROR_DEVICE_NOCONNECT;
				return result;
			}
			if (this.loginType != 1) {
				result = ErrorConst.ERROR_DEVICE_UNAUTHORIZED;
				return result;
			}							
			isUseing = true;
			blequeue.clear();
			blequeue.setQueuename(getMethodName());
			
			bleparmlist.clear();
			curSendframe = null;
			this.lockKey = lockKey;

			LannomexProtocol protocoldata = LannomexProtocolOperate.SendCommandGetLockKey();
			SendFrame frame = new SendFrame();
			frame.setProtocoldata(protocoldata);
			frame.setIsresult(true);
			frame.setWriteparmname("parmlockkey");
			frame.setCommandreturn((byte)17);
			blequeue.offer(frame);
			
			protocoldata = LannomexProtocolOperate.SendCommandSearchName(username.trim());
			SendFrame frame1 = new SendFrame();
			frame1.setIsresult(true);
			frame1.setWriteparmname("parmsearchuserid");
			frame1.setProtocoldata(protocoldata);
			frame1.setCommandreturn((byte)17);
			blequeue.offer(frame1);			
			
			protocoldata = LannomexProtocolOperate.SendCommandDelUser((byte) 0x00);
			SendFrame frame2 = new SendFrame();
			frame2.setIswaitparm(true);
			frame2.setReadparmname("parmsearchuserid");
			frame2.setReadparmpos(0);
			frame2.setProtocoldata(protocoldata);					
			frame2.setCommandreturn((byte)21);
			frame2.setIsend(true);
			frame2.setReturntype(getMethodName());			
			blequeue.offer(frame2);
			
			ExecuteCommandStart();			
		}
		catch (Exception ex) 
		{
			BleError error = new BleError(
					ErrorConst.ERROR_TYPE_NOKNOW, ErrorConst.ERROR_TYPE_NOKNOW,
					String.format("%s:%s", getMethodName(), ex.getMessage()
							.trim()));
			BroadcastDeviceError(
					"com.lannomex.ACTION_DEVICE_ERROR", error);
		}
		return result;
	}

	/**
	 * Deletes by the given id after the key check. Refusals return the ErrorConst code directly,
	 * and an exception is reported with its hash code as the error code.
	 */
	public int BleCheckoutForId_Admin(String lockKey, byte user_id) {

		try {
			if (isUseing) {
				return ErrorConst.ERROR_DEVICE_ISUSED;
			}
			if (!this.isConnect) {
				return ErrorConst.ERROR_DEVICE_NOCONNECT;
			}
			if (this.loginType != 1) {
				return ErrorConst.ERROR_DEVICE_UNAUTHORIZED;
			}							
			isUseing = true;
			blequeue.clear();
			blequeue.setQueuename(getMethodName());
			
			bleparmlist.clear();
			curSendframe = null;
			this.lockKey = lockKey;

			LannomexProtocol protocoldata = LannomexProtocolOperate.SendCommandGetLockKey();
			SendFrame frame = new SendFrame();
			frame.setProtocoldata(protocoldata);
			frame.setIsresult(true);
			frame.setWriteparmname("parmlockkey");
			frame.setCommandreturn((byte)17);
			blequeue.offer(frame);
			
			protocoldata = LannomexProtocolOperate.SendCommandDelUser(user_id);
			SendFrame frame1 = new SendFrame();
			frame1.setProtocoldata(protocoldata);
			frame1.setCommandreturn((byte)21);
			frame1.setIsend(true);
			frame1.setReturntype(getMethodName());
			blequeue.offer(frame1);
			
			ExecuteCommandStart();
					
			
		} catch (Exception ex) {
			BleError error = new BleError(
					ErrorConst.ERROR_TYPE_NOKNOW, ex.hashCode(),
					"BleCheckInForAdmin:" + ex.getMessage().toString());
			BroadcastDeviceError(
					"com.lannomex.ACTION_DEVICE_ERROR", error);
		}
		return 0;
	}
		
	/**
	 * Like BleCheckoutForName_Admin, but the id it finds is patched into a time-limit frame that
	 * sets startdate and enddate.
	 */
	public int BleContinueForName_Admin(
			String lockKey, String username,Date startdate,Date enddate) {
		int result = 0;
		try {
			if (isUseing) {
				result = ErrorConst.ERROR_DEVICE_ISUSED;
				return result;
			}
			if (!this.isConnect) {
				result = ErrorConst.ERROR_DEVICE_NOCONNECT;
				return result;
			}
			if (this.loginType != 1) {
				result = ErrorConst.ERROR_DEVICE_UNAUTHORIZED;
				return result;
			}							
			isUseing = true;
			blequeue.clear();
			blequeue.setQueuename(getMethodName());
			bleparmlist.clear();
			curSendframe = null;
			this.lockKey = lockKey;

			LannomexProtocol protocoldata = LannomexProtocolOperate.SendCommandGetLockKey();
			SendFrame frame = new SendFrame();
			frame.setProtocoldata(protocoldata);
			frame.setIsresult(true);
			frame.setWriteparmname("parmlockkey");
			frame.setCommandreturn((byte)17);
			blequeue.offer(frame);
			
			protocoldata = LannomexProtocolOperate.SendCommandSearchName(username.trim());
			SendFrame frame1 = new SendFrame();
			frame1.setIsresult(true);
			frame1.setWriteparmname("parmsearchuserid");
			frame1.setProtocoldata(protocoldata);
			frame1.setCommandreturn((byte)17);
			blequeue.offer(frame1);			
			
			protocoldata = LannomexProtocolOperate.SendCommandSetVerifyTime((byte) 0x00,startdate, enddate);
			SendFrame frame2 = new SendFrame();
			frame2.setIswaitparm(true);
			frame2.setReadparmpos(0);
			frame2.setReadparmname("parmsearchuserid");
			frame2.setProtocoldata(protocoldata);			
			frame2.setIsend(true);
			frame2.setReturntype(getMethodName());			
			frame2.setCommandreturn((byte)18);
			blequeue.offer(frame2);
			
			ExecuteCommandStart();
			
		} catch (Exception ex) {
			BleError error = new BleError(
					ErrorConst.ERROR_TYPE_NOKNOW, ErrorConst.ERROR_TYPE_NOKNOW,
					String.format("%s:%s", getMethodName(), ex.getMessage()
							.trim()));
			BroadcastDeviceError(
					"com.lannomex.ACTION_DEVICE_ERROR", error);
		}
	
		return result;
	}

	
	/**
	 * Key check, then a time-limit frame for the given id, so no name search is needed.
	 */
	public int BleContinueForId_Admin(
			String lockKey,byte user_id,Date startdate,Date enddate) {
		int result = 0;
		try {
			if (isUseing) {
				result = ErrorConst.ERROR_DEVICE_ISUSED;
				return result;
			}
			if (!this.isConnect) {
				result = ErrorConst.ERROR_DEVICE_NOCONNECT;
				return result;
			}
			if (this.loginType != 1) {
				result = ErrorConst.ERROR_DEVICE_UNAUTHORIZED;
				return result;
			}							
			isUseing = true;
			blequeue.clear();
			blequeue.setQueuename(getMethodName());
			bleparmlist.clear();
			curSendframe = null;
			this.lockKey = lockKey;

			LannomexProtocol protocoldata = LannomexProtocolOperate.SendCommandGetLockKey();
			SendFrame frame = new SendFrame();
			frame.setProtocoldata(protocoldata);
			frame.setIsresult(true);
			frame.setWriteparmname("parmlockkey");
			frame.setCommandreturn((byte)17);
			blequeue.offer(frame);
			
			protocoldata = LannomexProtocolOperate.SendCommandSetVerifyTime(user_id,startdate, enddate);
			SendFrame frame1 = new SendFrame();
			frame1.setProtocoldata(protocoldata);			
			frame1.setIsend(true);
			frame1.setReturntype(getMethodName());			
			frame1.setCommandreturn((byte)18);
			blequeue.offer(frame1);
			
			ExecuteCommandStart();
		} catch (Exception ex) {
			BleError error = new BleError(
					ErrorConst.ERROR_TYPE_NOKNOW, ErrorConst.ERROR_TYPE_NOKNOW,
					String.format("%s:%s", getMethodName(), ex.getMessage()
							.trim()));
			BroadcastDeviceError(
					"com.lannomex.ACTION_DEVICE_ERROR", error);
		}	
	
		return result;
	}
	
	/**
	 * Key check, then a delete with -5, marked end.
	 */
	public int BleClearAllUser_Admin(String lockKey) {
		int result = 0;
		try {
			if (isUseing) {
				result = ErrorConst.ERROR_DEVICE_ISUSED;
				return result;
			}
			if (!this.isConnect) {
				result = ErrorConst.ERROR_DEVICE_NOCONNECT;
				return result;
			}
			if (this.loginType != 1) {
				result = ErrorConst.ERROR_DEVICE_UNAUTHORIZED;
				return result;
			}							
			isUseing = true;
			blequeue.clear();
			blequeue.setQueuename(getMethodName());
			this.lockKey = lockKey;

			LannomexProtocol protocoldata = LannomexProtocolOperate.SendCommandGetLockKey();
			SendFrame frame = new SendFrame();
			frame.setProtocoldata(protocoldata);
			frame.setIsresult(true);
			frame.setWriteparmname("parmlockkey");
			frame.setCommandreturn((byte)17);
			blequeue.offer(frame);
			
			protocoldata = LannomexProtocolOperate.SendCommandDelUser((byte)-5);
			SendFrame frame1 = new SendFrame();
			frame1.setProtocoldata(protocoldata);
			frame1.setCommandreturn((byte)21);
			
			frame1.setIsend(true);
			frame1.setReturntype(getMethodName());
			blequeue.offer(frame1);
			
			ExecuteCommandStart();
			
		} catch (Exception ex) {
			BleError error = new BleError(
					ErrorConst.ERROR_TYPE_NOKNOW, ErrorConst.ERROR_TYPE_NOKNOW,
					String.format("%s:%s", getMethodName(), ex.getMessage()
							.trim()));
			BroadcastDeviceError(
					"com.lannomex.ACTION_DEVICE_ERROR", error);
		}	
	
		return result;
	}
	
	/**
	 * Needs a connection but no particular login. Reads time, battery, firmware version and user
	 * count in that order, storing each under its parameter name. The end frame's return type
	 * selects the formatting branch in CheckQueue.
	 */
	public int BleGetLockInfo_Admin() {
		int result = 0;
		try {
			if (isUseing) {
				result = ErrorConst.ERROR_DEVICE_ISUSED;
				return result;
			}
			if (!this.isConnect) {
				result = ErrorConst.ERROR_DEVICE_NOCONNECT;
				return result;
			}
			isUseing = true;
			blequeue.clear();
			blequeue.setQueuename(getMethodName());
			bleparmlist.clear();
			curSendframe = null;
			
			LannomexProtocol protocoldata = LannomexProtocolOperate.SendCommandSearchLockTime();
			SendFrame frame = new SendFrame();
			frame.setIsresult(true);
			frame.setWriteparmname("parmlocktime");	
			frame.setProtocoldata(protocoldata);
			frame.setCommandreturn((byte)17);
			
			blequeue.offer(frame);
			
			protocoldata = LannomexProtocolOperate.SendCommandSearchLockBattery();
			SendFrame frame1 = new SendFrame();
			frame1.setIsresult(true);
			frame1.setWriteparmname("parmlockbattery");
			frame1.setProtocoldata(protocoldata);
			frame1.setCommandreturn((byte)17);
			blequeue.offer(frame1);
			
			protocoldata = LannomexProtocolOperate.SendCommandGetRomVersion();
			SendFrame frame2 = new SendFrame();
			frame2.setIsresult(true);
			frame2.setWriteparmname("parmlockromversion");
			frame2.setProtocoldata(protocoldata);
			frame2.setCommandreturn((byte)17);
			blequeue.offer(frame2);			

			protocoldata = LannomexProtocolOperate.SendCommandUserCount();
			SendFrame frame3 = new SendFrame();
			frame3.setIsresult(true);
			frame3.setIsend(true);
			frame3.setReturntype(new Throwable().getStackTrace()[0].getMethodName());
			frame3.setWriteparmname("parmusercount");	
			frame3.setProtocoldata(protocoldata);
			frame3.setCommandreturn((byte)17);
			blequeue.offer(frame3);

			ExecuteCommandStart();
		} catch (Exception ex) {
			BleError error = new BleError(
					ErrorConst.ERROR_TYPE_NOKNOW, ErrorConst.ERROR_TYPE_NOKNOW,
					String.format("%s:%s", getMethodName(), ex.getMessage()
							.trim()));
			BroadcastDeviceError(
					"com.lannomex.ACTION_DEVICE_ERROR", error);
		}	
	
		return result;
	}
	
	
	/**
	 * Reads the key, then building, floor and room, which CheckQueue formats as
	 * "build|floor|room".
	 */
	public int BleGetLockBuileFloor_Admin(String lockKey) {
		int result = 0;
		try {
			if (isUseing) {
				result = ErrorConst.ERROR_DEVICE_ISUSED;
				return result;
			}
			if (!this.isConnect) {
				result = ErrorConst.ERROR_DEVICE_NOCONNECT;
				return result;
			}							
			isUseing = true;
			blequeue.clear();
			blequeue.setQueuename(getMethodName());
			bleparmlist.clear();
			curSendframe = null;
			this.lockKey = lockKey;	

			LannomexProtocol protocoldata = LannomexProtocolOperate.SendCommandGetLockKey();
			SendFrame frame = new SendFrame();
			frame.setProtocoldata(protocoldata);
			frame.setIsresult(true);
			frame.setWriteparmname("parmlockkey");
			frame.setCommandreturn((byte)17);
			blequeue.offer(frame);
			
			protocoldata = LannomexProtocolOperate.SendCommandGetLockBuildFloor();
			SendFrame frame1 = new SendFrame();
			frame1.setIsresult(true);
			frame1.setIsend(true);
			frame1.setReturntype(new Throwable().getStackTrace()[0].getMethodName());
			frame1.setWriteparmname("parmbuildfloor");	
			frame1.setProtocoldata(protocoldata);
			frame1.setCommandreturn((byte)17);
			blequeue.offer(frame1);
			
			
			ExecuteCommandStart();	
		} catch (Exception ex) {
			BleError error = new BleError(
					ErrorConst.ERROR_TYPE_NOKNOW, ErrorConst.ERROR_TYPE_NOKNOW,
					String.format("%s:%s", getMethodName(), ex.getMessage()
							.trim()));
			BroadcastDeviceError(
					"com.lannomex.ACTION_DEVICE_ERROR", error);
		}	
	
		return result;
	}
	
	/**
	 * Sends only the user-count query; the 0x04, 0x12, 0x40 and 0x22 handlers append the per-user
	 * frames. Completion broadcasts allUserList under the name "BleGetAllUserForAdmin". It checks
	 * only the busy flag.
	 */
	public int BleGetAllUserForAdmin(String lockKey) {
		int result = 0;
		try {
			if (isUseing) {
				result = ErrorConst.ERROR_DEVICE_ISUSED;
				return result;
			}
			isUseing = true;
			blequeue.clear();
			bleparmlist.clear();
			allUserList.clear();
			curLockuser = null;
			this.lockKey = lockKey;
			blequeue.setQueuename(getMethodName());
			LannomexProtocol protocoldata = LannomexProtocolOperate.SendCommandUserCount();
			SendFrame frame = new SendFrame();
			frame.setIsresult(true);
			frame.setWriteparmname("parmusercount");
			
			frame.setProtocoldata(protocoldata);
			frame.setCommandreturn((byte)17);
			blequeue.offer(frame);
											
			ExecuteCommandStart();
		} catch (Exception ex) {
			BleError error = new BleError(
					ErrorConst.ERROR_TYPE_NOKNOW, ErrorConst.ERROR_TYPE_NOKNOW,
					String.format("%s:%s", getMethodName(), ex.getMessage()
							.trim()));
			BroadcastDeviceError(
					"com.lannomex.ACTION_DEVICE_ERROR", error);
		}	
	
		return result;
	}	
	
	/**
	 * One end-marked name search; the 0x10 reply handler reports an unknown name as an error.
	 */
	public int BleSearchUserForAdmin(String lockKey, String username) {
		int result = 0;
		try {
			if (isUseing) {
				result = ErrorConst.ERROR_DEVICE_ISUSED;
				return result;
			}
			isUseing = true;
			blequeue.clear();
			bleparmlist.clear();
			allUserList.clear();
			curLockuser = null;
			this.lockKey = lockKey;
			blequeue.setQueuename(getMethodName());
			LannomexProtocol protocoldata = LannomexProtocolOperate.SendCommandSearchName(username);
			SendFrame frame = new SendFrame();
			frame.setIsresult(true);
			frame.setWriteparmname("parmsearchuser");
			frame.setProtocoldata(protocoldata);
			frame.setCommandreturn((byte)17);
			frame.setIsend(true);
			blequeue.offer(frame);				
												
			ExecuteCommandStart();
		} catch (Exception ex) {
			BleError error = new BleError(
					ErrorConst.ERROR_TYPE_NOKNOW, ErrorConst.ERROR_TYPE_NOKNOW,
					String.format("%s:%s", getMethodName(), ex.getMessage()
							.trim()));
			BroadcastDeviceError(
					"com.lannomex.ACTION_DEVICE_ERROR", error);
		}	
	
		return result;
	}	
	
	
	/**
	 * Stores what the user login needs and picks login kind 0; the login itself starts from
	 * onDescriptorWrite. Returns -2 for a null item or a rejected MAC, and 0 otherwise.
	 */
	public int BleConnectForUser(
			LannomexBleDeviceItem bleDeviceItem,
			String apartKey, String lockKey, String userName,
			String userPass) {
		try
		{
			this.deviceItem = bleDeviceItem;
			this.apartKey = apartKey;
			this.lockKey = lockKey;
			loginUser = userName;
			loginPass = userPass;
			temploginType = 0;
			blequeue.clear();
			blequeue.setQueuename(getMethodName());
			if (bleDeviceItem == null) {
					return -2;
			}				
			if (!SecurityEncode.VerifyMac(bleDeviceItem.mac)) {
					return -2;
			}
			try {	
				connectcount = 0;
				connect(deviceItem.mac);
			} catch (Exception ex) {
				BleError error = new BleError(
						ErrorConst.ERROR_TYPE_NOKNOW, ErrorConst.ERROR_TYPE_NOKNOW,
						String.format("%s:%s", getMethodName(), ex.getMessage()
								.trim()));
				BroadcastDeviceError(
						"com.lannomex.ACTION_DEVICE_ERROR", error);
			}
		}
		catch (Exception ex) {
			BleError error = new BleError(
					ErrorConst.ERROR_TYPE_NOKNOW, ErrorConst.ERROR_TYPE_NOKNOW,
					String.format("%s:%s", getMethodName(), ex.getMessage()
							.trim()));
			BroadcastDeviceError(
					"com.lannomex.ACTION_DEVICE_ERROR", error);
		}
		return 0;
	}

	/**
	 * Four frames: apartment key check, lock key read (checked against lockKey), name search, then
	 * login. The login frame is built with id 0 and takes the searched id at position 0, so the
	 * lock gets the found user's id with userPass. On completion that id becomes loginUserId.
	 */
	private void BleLoginLockForUser(String apartKey,String lockKey,String userName,String userPass) {
		try {
			blequeue.clear();
			blequeue.setQueuename(getMethodName());
			bleparmlist.clear();
			curSendframe = null;				
			this.lockKey = lockKey;
			// 向下位机发送公寓号
			byte[] apartkey =apartKey.trim().getBytes();
			LannomexProtocol protocoldata = LannomexProtocolOperate.SendCommandVerifyApart(apartkey);
			SendFrame frame = new SendFrame();
			frame.setProtocoldata(protocoldata);
			frame.setCommandreturn((byte)25);
			blequeue.offer(frame);
			protocoldata = LannomexProtocolOperate.SendCommandGetLockKey();
			SendFrame frame1 = new SendFrame();
			frame1.setProtocoldata(protocoldata);			
			frame1.setIsresult(true);
			frame1.setWriteparmname("parmlockkey");
			frame1.setCommandreturn((byte)17);
			blequeue.offer(frame1);
			protocoldata = LannomexProtocolOperate.SendCommandSearchName(userName.trim());
			SendFrame frame2 = new SendFrame();
			frame2.setIsresult(true);
			frame2.setWriteparmname("parmsearchuserid");
			frame2.setProtocoldata(protocoldata);			
			frame2.setCommandreturn((byte)17);
			blequeue.offer(frame2);			
			protocoldata = LannomexProtocolOperate.SendCommandLogin((byte)0, userPass.trim());
			SendFrame frame3 = new SendFrame();
			frame3.setIswaitparm(true);
			frame3.setReadparmpos(0);
			frame3.setReadparmname("parmsearchuserid");
			frame3.setIsend(true);
			frame3.setReturntype(new Throwable().getStackTrace()[0].getMethodName());
			frame3.setProtocoldata(protocoldata);
			frame3.setCommandreturn((byte)25);
			blequeue.offer(frame3);
			ExecuteCommandStart();				
		} catch (Exception ex) {
			BleError error = new BleError(
					ErrorConst.ERROR_TYPE_NOKNOW, ErrorConst.ERROR_TYPE_NOKNOW,
					String.format("%s:%s", getMethodName(), ex.getMessage()
							.trim()));
			BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
		}	
		
	}	

	/**
	 * A single direct write: no frame is queued, isUseing is not set, no timeout is armed, and the
	 * lock's reply is not awaited. Returns 0 once written.
	 */
	public int BleSetLockTime(Date setTime) {
		int result = 0;
		try {
			if (isUseing) {
				result = ErrorConst.ERROR_DEVICE_ISUSED;
				return result;
			}
			if (!this.isConnect) {
				result = ErrorConst.ERROR_DEVICE_NOCONNECT;
				return result;
			}							
			blequeue.clear();
			blequeue.setQueuename(getMethodName());
			bleparmlist.clear();
			curSendframe = null;
			byte[] sendFrame = LannomexProtocolOperate.SendCommandTime(setTime);
			writeRXCharacteristic(sendFrame);
		} catch (Exception ex) {
			BleError error = new BleError(
					ErrorConst.ERROR_TYPE_NOKNOW, ErrorConst.ERROR_TYPE_NOKNOW,
					String.format("%s:%s", getMethodName(), ex.getMessage()
							.trim()));
			BroadcastDeviceError(
					"com.lannomex.ACTION_DEVICE_ERROR", error);
		}	
	
		return result;
	}	
	

	
	/**
	 * One end frame. The lock answers with data type 0x00 and command 0x16, and the default
	 * completion branch broadcasts OPERATE_COMPLETED.
	 */
	public int BleOpenDoor()
	{
		int result = 0;
		try {
			if (isUseing) {
				result = ErrorConst.ERROR_DEVICE_ISUSED;
				return result;
			}
			if (!this.isConnect) {
				result = ErrorConst.ERROR_DEVICE_NOCONNECT;
				return result;
			}							
			isUseing = true;
			blequeue.clear();
			blequeue.setQueuename(getMethodName());
			bleparmlist.clear();
			curSendframe = null;
			LannomexProtocol protocoldata = LannomexProtocolOperate.SendCommandOpenDoor();
			SendFrame frame = new SendFrame();
			frame.setProtocoldata(protocoldata);
			frame.setIsend(true);
			frame.setReturntype(new Throwable().getStackTrace()[0].getMethodName());
			frame.setCommandreturn((byte)22);	
			blequeue.offer(frame);			
			ExecuteCommandStart();
		} catch (Exception ex) {
			isUseing =false;
			BleError error = new BleError(
					ErrorConst.ERROR_TYPE_NOKNOW, ErrorConst.ERROR_TYPE_NOKNOW,
					String.format("%s:%s", getMethodName(), ex.getMessage()
							.trim()));
			BroadcastDeviceError(
					"com.lannomex.ACTION_DEVICE_ERROR", error);
		}	
	
		return result;		
	}

	/**
	 * Needs login kind 1 or 2. Otherwise it works like BleOpenDoor(), but names a user.
	 */
	public int BleOpenDoor(String username)
	{
		int result = 0;
		try {
			if (isUseing) {
				result = ErrorConst.ERROR_DEVICE_ISUSED;
				return result;
			}
			if (!this.isConnect) {
				result = ErrorConst.ERROR_DEVICE_NOCONNECT;
				return result;
			}
			if (this.loginType < 1) {
				result = ErrorConst.ERROR_DEVICE_UNAUTHORIZED;
				return result;
			}			
			isUseing = true;
			blequeue.clear();
			blequeue.setQueuename(getMethodName());
			bleparmlist.clear();
			curSendframe = null;
			LannomexProtocol protocoldata = LannomexProtocolOperate.SendCommandOpenDoorForUser(username);
			SendFrame frame = new SendFrame();
			frame.setProtocoldata(protocoldata);
			frame.setIsend(true);
			frame.setReturntype(new Throwable().getStackTrace()[0].getMethodName());				
			frame.setCommandreturn((byte)22);	
			blequeue.offer(frame);			
			ExecuteCommandStart();
		} catch (Exception ex) {
			BleError error = new BleError(
					ErrorConst.ERROR_TYPE_NOKNOW, ErrorConst.ERROR_TYPE_NOKNOW,
					String.format("%s:%s", getMethodName(), ex.getMessage()
							.trim()));
			BroadcastDeviceError(
					"com.lannomex.ACTION_DEVICE_ERROR", error);
		}	
	
		return result;
	}

	/**
	 * Queues one query per index from startindex to startindex+count-1, with the last marked end.
	 * Startindex 5 and count 3 give 5 and 6 from the loop and 7 as the end frame; count 1 gives a
	 * single frame at startindex. Each reply adds an entry unless it is empty, and completion
	 * joins them.
	 */
	public int BleGetLockLog(
			String lockKey,
			int startindex,int count) {
		int result = 0;
		try {
			if (isUseing) {
				result = ErrorConst.ERROR_DEVICE_ISUSED;
				return result;
			}	
			if (!this.isConnect) {
				result = ErrorConst.ERROR_DEVICE_NOCONNECT;
				return result;
			}							
			isUseing = true;
			blequeue.clear();
			blequeue.setQueuename(getMethodName());
			bleparmlist.clear();
			curSendframe = null;
			this.lockKey = lockKey;
			logList = new ArrayList<LogData>();
			for(int i=startindex;i<startindex+count -1;i++)
			{
				LannomexProtocol protocoldata = LannomexProtocolOperate.SendCommandOpenLogSearch(i);
				SendFrame frame = new SendFrame();
				frame.setProtocoldata(protocoldata);
				frame.setCommandreturn((byte)17);
				blequeue.offer(frame);
			}
			LannomexProtocol protocoldata = LannomexProtocolOperate.SendCommandOpenLogSearch(startindex +count -1);
			SendFrame frame = new SendFrame();
			frame.setProtocoldata(protocoldata);
			frame.setCommandreturn((byte)17);
			frame.setIsend(true);
			frame.setReturntype(new Throwable().getStackTrace()[0].getMethodName());
			blequeue.offer(frame);
			ExecuteCommandStart();
		} catch (Exception ex) {
			BleError error = new BleError(
					ErrorConst.ERROR_TYPE_NOKNOW, ErrorConst.ERROR_TYPE_NOKNOW,
					String.format("%s:%s", getMethodName(), ex.getMessage()
							.trim()));
			BroadcastDeviceError(
					"com.lannomex.ACTION_DEVICE_ERROR", error);
		}	
	
		return result;
	}
	
	/**
	 * Card enrolment for the logged-in id, e.g. -6 after an admin or access-control login. It
	 * writes directly, with no queue frame, busy flag or timeout. The lock reports progress as
	 * 0x50 card events.
	 */
	public int BleAddCard() {
		int result = 0;
		try {
			if (isUseing) {
				result = ErrorConst.ERROR_DEVICE_ISUSED;
				return result;
			}
			if (!this.isConnect) {
				result = ErrorConst.ERROR_DEVICE_NOCONNECT;
				return result;
			}
			blequeue.clear();
			blequeue.setQueuename(getMethodName());
			bleparmlist.clear();
			curSendframe = null;
			byte[] sendFrame = LannomexProtocolOperate
					.SendCommandOpenCardAdd(loginUserId);
			writeRXCharacteristic(sendFrame);
		} catch (Exception ex) {
			BleError error = new BleError(
					ErrorConst.ERROR_TYPE_NOKNOW, ErrorConst.ERROR_TYPE_NOKNOW,
					String.format("%s:%s", getMethodName(), ex.getMessage()
							.trim()));
			BroadcastDeviceError(
					"com.lannomex.ACTION_DEVICE_ERROR", error);
		}
		return result;
	}

	/**
	 * Works like BleAddCard() but for the given user id.
	 */
	public int BleAddCard(byte userid) {
		int result = 0;
		try {
			if (isUseing) {
				result = ErrorConst.ERROR_DEVICE_ISUSED;
				return result;
			}
			if (!this.isConnect) {
				result = ErrorConst.ERROR_DEVICE_NOCONNECT;
				return result;
			}
			blequeue.clear();
			blequeue.setQueuename(getMethodName());
			bleparmlist.clear();
			curSendframe = null;
			byte[] sendFrame = LannomexProtocolOperate
					.SendCommandOpenCardAdd(userid);
			writeRXCharacteristic(sendFrame);
		} catch (Exception ex) {
			BleError error = new BleError(
					ErrorConst.ERROR_TYPE_NOKNOW, ErrorConst.ERROR_TYPE_NOKNOW,
					String.format("%s:%s", getMethodName(), ex.getMessage()
							.trim()));
			BroadcastDeviceError(
					"com.lannomex.ACTION_DEVICE_ERROR", error);
		}
		return result;
	}
	
	/**
	 * Clears the cards of the logged-in id; a 0x20 reply with status 1 completes it.
	 */
	public int BleClearCard() {
		int result = 0;
		try {
			if (isUseing) {
				result = ErrorConst.ERROR_DEVICE_ISUSED;
				return result;
			}
			if (!this.isConnect) {
				result = ErrorConst.ERROR_DEVICE_NOCONNECT;
				return result;
			}
			isUseing = true;
			blequeue.clear();
			blequeue.setQueuename(getMethodName());
			bleparmlist.clear();
			curSendframe = null;
			LannomexProtocol protocoldata = LannomexProtocolOperate.SendCommandOpenCardDel(loginUserId);
			SendFrame frame = new SendFrame();
			frame.setProtocoldata(protocoldata);
			frame.setIsend(true);
			frame.setReturntype(new Throwable().getStackTrace()[0].getMethodName());				
			frame.setCommandreturn((byte)21);	
			blequeue.offer(frame);			
			ExecuteCommandStart();
		} catch (Exception ex) {
			BleError error = new BleError(
					ErrorConst.ERROR_TYPE_NOKNOW, ErrorConst.ERROR_TYPE_NOKNOW,
					String.format("%s:%s", getMethodName(), ex.getMessage()
							.trim()));
			BroadcastDeviceError(
					"com.lannomex.ACTION_DEVICE_ERROR", error);
		}	
	
		return result;	
	}
	public int BleClearCard(byte userid) {
		int result = 0;
		try {
			if (isUseing) {
				result = ErrorConst.ERROR_DEVICE_ISUSED;
				return result;
			}
			if (!this.isConnect) {
				result = ErrorConst.ERROR_DEVICE_NOCONNECT;
				return result;
			}
			isUseing = true;
			blequeue.clear();
			blequeue.setQueuename(getMethodName());
			bleparmlist.clear();
			curSendframe = null;
			LannomexProtocol protocoldata = LannomexProtocolOperate.SendCommandOpenCardDel(userid);
			SendFrame frame = new SendFrame();
			frame.setProtocoldata(protocoldata);
			frame.setIsend(true);
			frame.setReturntype(new Throwable().getStackTrace()[0].getMethodName());				
			frame.setCommandreturn((byte)21);	
			blequeue.offer(frame);			
			ExecuteCommandStart();
		} catch (Exception ex) {
			BleError error = new BleError(
					ErrorConst.ERROR_TYPE_NOKNOW, ErrorConst.ERROR_TYPE_NOKNOW,
					String.format("%s:%s", getMethodName(), ex.getMessage()
							.trim()));
			BroadcastDeviceError(
					"com.lannomex.ACTION_DEVICE_ERROR", error);
		}	
	
		return result;	
	}	
	
	/**
	 * Sets the password of the logged-in id with one end frame.
	 */
	public int BleSetPassForUser(String newPass) {
		int result = 0;
		try {
			if (isUseing) {
				result = ErrorConst.ERROR_DEVICE_ISUSED;
				return result;
			}
			if (!this.isConnect) {
				result = ErrorConst.ERROR_DEVICE_NOCONNECT;
				return result;
			}							
			isUseing = true;
			blequeue.clear();
			blequeue.setQueuename(getMethodName());
			bleparmlist.clear();
			curSendframe = null;
			
			LannomexProtocol protocoldata = LannomexProtocolOperate.SendCommandAdminPassSetting(loginUserId,newPass);
			SendFrame frame = new SendFrame();
			frame.setProtocoldata(protocoldata);
			frame.setIsend(true);
			frame.setReturntype(new Throwable().getStackTrace()[0].getMethodName());				
			frame.setCommandreturn((byte)18);	
			blequeue.offer(frame);			
			ExecuteCommandStart();
		} catch (Exception ex) {
			BleError error = new BleError(
					ErrorConst.ERROR_TYPE_NOKNOW, ErrorConst.ERROR_TYPE_NOKNOW,
					String.format("%s:%s", getMethodName(), ex.getMessage()
							.trim()));
			BroadcastDeviceError(
					"com.lannomex.ACTION_DEVICE_ERROR", error);
		}	
	
		return result;    
	}	

	/**
	 * Sets the open-door password of the logged-in id with one end frame.
	 */
	public int BleSetOpenDoorPass(String newPass) {
		int result = 0;
		try {
			if (isUseing) {
				result = ErrorConst.ERROR_DEVICE_ISUSED;
				return result;
			}
			if (!this.isConnect) {
				result = ErrorConst.ERROR_DEVICE_NOCONNECT;
				return result;
			}							
			isUseing = true;
			blequeue.clear();
			blequeue.setQueuename(getMethodName());
			bleparmlist.clear();
			curSendframe = null;
			
			LannomexProtocol protocoldata = LannomexProtocolOperate.SendCommandOpenPassSetForUser(loginUserId,newPass);
			SendFrame frame = new SendFrame();
			frame.setProtocoldata(protocoldata);
			frame.setIsend(true);
			frame.setReturntype(new Throwable().getStackTrace()[0].getMethodName());				
			frame.setCommandreturn((byte)18);	
			blequeue.offer(frame);	
			
			ExecuteCommandStart();
		} catch (Exception ex) {
			BleError error = new BleError(
					ErrorConst.ERROR_TYPE_NOKNOW, ErrorConst.ERROR_TYPE_NOKNOW,
					String.format("%s:%s", getMethodName(), ex.getMessage()
							.trim()));
			BroadcastDeviceError(
					"com.lannomex.ACTION_DEVICE_ERROR", error);
		}	
	
		return result;
	}
	
	/**
	 * Needs an admin login. Sends the login password and then the open-door password for userid,
	 * both set to newPass.
	 */
	public int BleSetUserpassForAdmin(byte userid, String newPass) {	
		int result = 0;
		try {
			if (isUseing) {
				result = ErrorConst.ERROR_DEVICE_ISUSED;
				return result;
			}
			if (!this.isConnect) {
				result = ErrorConst.ERROR_DEVICE_NOCONNECT;
				return result;
			}							
			if(loginType !=1)
			{
				result = ErrorConst.ERROR_DEVICE_UNAUTHORIZED;
				return result;				
			}
			isUseing = true;
			blequeue.clear();
			blequeue.setQueuename(getMethodName());
			bleparmlist.clear();
			curSendframe = null;
			
			LannomexProtocol protocoldata = LannomexProtocolOperate.SendCommandAdminPassSetting(userid,newPass);
			SendFrame frame = new SendFrame();
			frame.setProtocoldata(protocoldata);
			frame.setIsend(true);
			frame.setReturntype(new Throwable().getStackTrace()[0].getMethodName());				
			frame.setCommandreturn((byte)18);	
			blequeue.offer(frame);	
			protocoldata = LannomexProtocolOperate.SendCommandOpenPassSetForUser(userid,newPass);
			SendFrame frame1 = new SendFrame();
			frame1.setProtocoldata(protocoldata);
			frame1.setIsend(true);
			frame1.setReturntype(new Throwable().getStackTrace()[0].getMethodName());				
			frame1.setCommandreturn((byte)18);	
			blequeue.offer(frame1);				
			
			ExecuteCommandStart();
		} catch (Exception ex) {
			BleError error = new BleError(
					ErrorConst.ERROR_TYPE_NOKNOW, ErrorConst.ERROR_TYPE_NOKNOW,
					String.format("%s:%s", getMethodName(), ex.getMessage()
							.trim()));
			BroadcastDeviceError(
					"com.lannomex.ACTION_DEVICE_ERROR", error);
		}	
	
		return result;    
		
	}
	
    /**
     * Stores the image and sends one start frame; the queue name turns off the reply timeout for
     * the whole update. ProcessReceiveData handles the start reply and sends the length. The
     * section acknowledgements then come through RecevoDataRomUpdate, which broadcasts each new
     * offset and "finish" at the end.
     */
    public int BleStartUpdateRom(byte[] romfilebyte)
    {
    	
    	try{
			if (isUseing) {
				return ErrorConst.ERROR_DEVICE_ISUSED;
			}
			if (!this.isConnect) {
				return ErrorConst.ERROR_DEVICE_NOCONNECT;
			}							
			isUseing = true;		
			blequeue.clear();
			blequeue.setQueuename(getMethodName());
			bleparmlist.clear();
			curSendframe = null;
			sendfilebyte = romfilebyte;
			LannomexProtocol protocoldata = LannomexProtocolOperate.SendCommandRomUpdateStart();
			SendFrame frame = new SendFrame();
			frame.setProtocoldata(protocoldata);
			frame.setIsend(true);
			blequeue.offer(frame);	
			ExecuteCommandStart();	
			Log.w(TAG, "start executecommand");
	    } catch (Exception ex) {
			BleError error = new BleError(
					ErrorConst.ERROR_TYPE_NOKNOW, ex.hashCode(),
					"BcmStartUpdateRom:" + ex.getMessage().toString());
			BroadcastDeviceError(
					"com.lannomex.ACTION_DEVICE_ERROR", error);
		}
		return 0;
    }
	private String getMethodName() {

		// Frame [1] sits one deeper than the inline Throwable().getStackTrace()[0] lookups because
		// this helper adds a frame of its own. Both therefore yield the name of the method making
		// the call, on Android and on a desktop JVM alike (Thread.getStackTrace adds frames of its
		// own on one and not the other).
		// Those names become queue names and return types, and CheckQueue and SendData compare
		// them with string literals. Renaming BleGetAllUserForAdmin, BleStartUpdateRom,
		// BleGetLockInfo_Admin, BleCheckIn_Admin, BleGetLockLog, BleGetLockBuileFloor_Admin or the
		// three login methods changes which completion branch runs, with no error.
		StackTraceElement e = new Throwable().getStackTrace()[1];

		String methodName = e.getMethodName();
		return methodName;

	}	
}
