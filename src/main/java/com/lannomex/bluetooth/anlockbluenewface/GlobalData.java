/*
 * Process-wide static state shared by the lock screen and its fragments: Bluetooth handles,
 * connection and login status, and the user, log, password and limited-time data filled from lock
 * replies, plus helpers for Bluetooth LE checks and toasts. Fields are read and written directly
 * with no synchronization. The static initializer fills passList with empty strings and verifyList
 * with empty groups, so every slot starts non-null.
 */
package com.lannomex.bluetooth.anlockbluenewface;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * 全局数据：蓝牙对象、连接与登录状态、从锁读取的用户、日志、密码和限时列表
 */
public class GlobalData {
	public static BluetoothManager bluetoothManager;
	public static BluetoothAdapter mBluetoothAdapter;

	// 连接状态 20:已连接 21:未连接
	public static int mState = MainActivity.UART_PROFILE_DISCONNECTED;

	// 登录状态
	public static boolean loginState = false;
	public static String loginuser = "";
	public static byte loginUserid = 0;
	// 0:管理员 其它:普通用户，未登录时为-1
	public static int loginRole = -1;

	// 夏令时
	public static boolean isdst = false;

	// 用户列表
	public static List<UserData> userListAll = new ArrayList<UserData>();
	public static int userCount = 0;
	// true:正在读取用户列表 false:单个用户信息
	public static boolean UserListStatus = false;
	// 正在删除的用户id
	public static byte UserDeleteNo = 0;

	// 日志
	public static List<LogData> logList = new ArrayList<LogData>();
	/**
	 * MainActivity.ProcessLog stops adding entries once logList reaches this size, and uses it to
	 * decide when a page of log entries is complete.
	 */
	public static int LogCount = 20;

	// 十组开门密码
	public static String[] passList = new String[10];

	// 六组限时，空闲组的userid为0
	public static VerifyData[] verifyList = new VerifyData[6];

	static {
		for (int i = 0; i < passList.length; i++) {
			passList[i] = "";
		}
		for (int i = 0; i < verifyList.length; i++) {
			verifyList[i] = new VerifyData();
			// Six hour and six minute bytes per group, matching the six time pairs
			// MainActivity.ProcessLimited reads from a reply.
			verifyList[i].setHour(new byte[6]);
			verifyList[i].setMin(new byte[6]);
		}
	}

	public static boolean isBLESupported(Context context) {
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
	}

	public static boolean isBLEEnabled(Context context) {
		BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		// getSystemService can return null when the service is missing, and getAdapter returns
		// null on a device without Bluetooth, so each null counts as not enabled.
		BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
		return adapter != null && adapter.isEnabled();
	}

	// Android 6.0 起需要运行时申请权限
	public static boolean isMNC() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
	}

	public static void ShowFailMsg(Context context, String msg) {
		// String.valueOf turns a null msg into the text "null" instead of failing; failures use
		// the long duration, successes the short one.
		Toast.makeText(context, String.valueOf(msg), Toast.LENGTH_LONG).show();
	}

	public static void ShowSuccessMsg(Context context, String msg) {
		Toast.makeText(context, String.valueOf(msg), Toast.LENGTH_SHORT).show();
	}
}
