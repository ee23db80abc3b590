/*
 * Manages one GATT link to a lock's UART service. connect drops any earlier link, then the
 * callback chain runs: connected, discoverServices, enable TX notifications, then onUartConnected
 * after a successful descriptor write. From then on writeRXCharacteristic sends, and 20-byte
 * frames starting with 0xAA arrive through onUartReceive. GATT callbacks arrive off the main
 * thread, so every listener call is posted through mainHandler. mBluetoothGatt is replaced by
 * connect and cleared by close.
 */
package com.lannomex.bluetooth.anlockbluenewface;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.lannomex.bluetooth.blehomelibrary.GlobalBle;

/**
 * 锁的蓝牙串口(UART)连接：连接、打开TX通知、写RX。
 * 回调都转到主线程，由MainActivity处理
 */
public class UartService {
    private static final String TAG = UartService.class.getSimpleName();

    public interface UartListener {
        // 已连接并打开通知，可以收发
        void onUartConnected();

        void onUartDisconnected();

        // 收到的20字节帧(未解密)
        void onUartReceive(byte[] frame);
    }

    private final Context context;
    private final UartListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private BluetoothGatt mBluetoothGatt;
    /**
     * Set by connect before the link comes up and kept by close, so it names the last lock asked
     * for. It is empty before any connect.
     */
    private String mDeviceMac = "";

    public UartService(Context context, UartListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * 当前连接锁的MAC，格式AA:BB:CC:DD:EE:FF
     */
    public String getDeviceMac() {
        return mDeviceMac;
    }

    public boolean connect(BluetoothAdapter adapter, String address) {
        if (adapter == null || address == null) {
            Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }
        // Closing first releases the previous BluetoothGatt, so a second connect replaces the link
        // rather than leaving two open.
        close();
        mDeviceMac = address;
        // With autoConnect false, one direct attempt starts now. Its outcome arrives later in
        // mGattCallback, so true only means the attempt started.
        mBluetoothGatt = adapter.getRemoteDevice(address).connectGatt(context, false, mGattCallback);
        return mBluetoothGatt != null;
    }

    public void disconnect() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
        }
    }

    public void close() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
    }

    public boolean writeRXCharacteristic(byte[] value) {
        BluetoothGattService rxService = mBluetoothGatt == null ? null : mBluetoothGatt.getService(GlobalBle.RX_SERVICE_UUID);
        if (rxService == null || rxService.getCharacteristic(GlobalBle.RX_CHAR_UUID) == null) {
            Log.w(TAG, "Rx service not found");
            return false;
        }
        BluetoothGattCharacteristic rxChar = rxService.getCharacteristic(GlobalBle.RX_CHAR_UUID);
        rxChar.setValue(value);
        // The result says whether the write was started, not that the lock received it. false also
        // comes back when there is no link or no RX characteristic.
        return mBluetoothGatt.writeCharacteristic(rxChar);
    }

    private void enableTXNotification(BluetoothGatt gatt) {
        BluetoothGattService rxService = gatt.getService(GlobalBle.RX_SERVICE_UUID);
        BluetoothGattCharacteristic txChar = rxService == null ? null : rxService.getCharacteristic(GlobalBle.TX_CHAR_UUID);
        if (txChar == null) {
            Log.w(TAG, "Tx charateristic not found");
            // Without the TX characteristic no frames could arrive, so the link is dropped and the
            // disconnect path reports onUartDisconnected.
            gatt.disconnect();
            return;
        }
        // Both steps are needed: setCharacteristicNotification lets notifications reach
        // onCharacteristicChanged, and writing the CCCD tells the lock to send them. The write's
        // result returns in onDescriptorWrite.
        gatt.setCharacteristicNotification(txChar, true);
        BluetoothGattDescriptor descriptor = txChar.getDescriptor(GlobalBle.CCCD);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        gatt.writeDescriptor(descriptor);
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // getService finds nothing until discovery has finished, so setup continues in
                // onServicesDiscovered.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                final BluetoothGatt link = gatt;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // 已换成新连接时忽略旧连接的断开
                        if (link != mBluetoothGatt) {
                            // For example, after connect(A) then connect(B), a disconnect of A
                            // that arrives later finds mBluetoothGatt set to B and is dropped, so
                            // B stays open.
                            return;
                        }
                        close();
                        listener.onUartDisconnected();
                    }
                });
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                enableTXNotification(gatt);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onUartConnected();
                    }
                });
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // The value is cloned because a later notification may overwrite the array before the
            // posted Runnable runs. Frames of any other length or first byte are dropped.
            final byte[] txValue = characteristic.getValue().clone();
            // 0xAA开头的才是锁的数据帧
            if (txValue.length == 20 && txValue[0] == (byte) 0xAA) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onUartReceive(txValue);
                    }
                });
            }
        }
    };
}
