/*
 * Opens one lock's door from the widget without the app's UI. onCreate builds a BleHomeDevice
 * tagged BLETAG and registers a local receiver for four actions ending in that tag. onStartCommand
 * connects and logs in with the saved name and decoded password. Broadcasts drive the rest: login
 * success opens the door, completion disconnects, and an error logs, disconnects and stops. The
 * disconnected action stops the service, whose onDestroy unregisters the receiver.
 */
package com.lannomex.bluetooth.anlockbluenewface.appwidget;

import android.app.Service;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.lannomex.bluetooth.anlockbluenewface.utility.SecurityEncode;
import com.lannomex.bluetooth.blehomelibrary.BleError;
import com.lannomex.bluetooth.blehomelibrary.BleScanNew.LannomexBleDeviceItem;
import com.lannomex.bluetooth.blehomelibrary.HomeBleLock.BleHomeDevice;

/**
 * Opens the door of the lock handed in as "user" (WidgetSaveUserData) without opening the app:
 * connects and logs in with the lock's saved user name and password, opens the door, disconnects
 * and stops.
 */
public class WidgetUartService extends Service {
    private static final String TAG = WidgetUartService.class.getSimpleName();
    public static final String USR_ACTION = "com.lannomex.widget.USR_ACTION";
    public static final String KEY_USR_ACTION = "com.lannomex.widget.KEY_USR_ACTION";
    /**
     * This is both the suffix of the four action names and the tag given to BleHomeDevice. The
     * receiver matches exact names, so both must keep the same tag.
     */
    private static final String BLETAG = "_WIDGET";
    private BleHomeDevice bleHomeDevice = null;

    public WidgetUartService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is driven through onStartCommand.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        bleHomeDevice = new BleHomeDevice(this, BLETAG, ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter());
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.lannomex.ACTION_DEVICE_USERLOGIN_SUCCESS" + BLETAG);
        intentFilter.addAction("com.lannomex.ACTION_DEVICE_OPERATE_COMPLETED" + BLETAG);
        intentFilter.addAction("com.lannomex.ACTION_DEVICE_ERROR" + BLETAG);
        intentFilter.addAction("com.lannomex.ACTION_DEVICE_DISCONNECTED" + BLETAG);
        LocalBroadcastManager.getInstance(this).registerReceiver(bleReceiver, intentFilter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Needs an intent carrying "user"; the mac is trimmed before connecting.
        WidgetSaveUserData user = (WidgetSaveUserData) intent.getSerializableExtra("user");
        LannomexBleDeviceItem deviceItem = new LannomexBleDeviceItem();
        deviceItem.mac = user.getMac().trim();
        deviceItem.name = user.getDevicename();
        String pass = SecurityEncode.decoderByDES(user.getPassword(), "LANNOMEX");
        Log.w(TAG, "open door:" + deviceItem.mac);
        // The admin logs in with an empty user name, as NewMainActivity does
        String username = user.getUsername().trim().equals("admin") ? "" : user.getUsername();
        // If BleConnect reports failure, the service stops at once; otherwise it runs until one of
        // the broadcasts below stops it.
        if (!bleHomeDevice.BleConnect(deviceItem, username, pass)) {
            stopSelf();
        }
        // START_NOT_STICKY keeps the system from restarting the service with a null intent after
        // killing it, which the intent reads above could not handle.
        return START_NOT_STICKY;
    }

    private final BroadcastReceiver bleReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action.equals("com.lannomex.ACTION_DEVICE_USERLOGIN_SUCCESS" + BLETAG)) {
                bleHomeDevice.BleOpenDoor();
            } else if (action.equals("com.lannomex.ACTION_DEVICE_OPERATE_COMPLETED" + BLETAG)) {
                // Disconnecting here rather than stopping lets the disconnected broadcast end the
                // service through the last branch.
                bleHomeDevice.BleDisconnect();
            } else if (action.equals("com.lannomex.ACTION_DEVICE_ERROR" + BLETAG)) {
                BleError error = intent.getParcelableExtra("com.lannomex.ACTION_DEVICE_ERROR");
                Log.w(TAG, error.getErrorMessage());
                bleHomeDevice.BleDisconnect();
                stopSelf();
            } else {
                // Only the disconnected action reaches this branch, as it is the one registered
                // action not matched above.
                stopSelf();
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(bleReceiver);
    }
}
