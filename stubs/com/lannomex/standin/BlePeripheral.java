package com.lannomex.standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.lannomex.bluetooth.blehomelibrary.BaseData.LannomexProtocol;
import com.lannomex.bluetooth.blehomelibrary.BaseData.SecurityEncode;
import com.lannomex.bluetooth.blehomelibrary.BleScanNew.LannomexBleScan;
import com.lannomex.bluetooth.blehomelibrary.GlobalBle;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * Stand-in for a Bluetooth LE lock or lamp, a piece of hardware: one plain
 * peripheral under Robolectric's Bluetooth shadows. It advertises the UART service with
 * manufacturer data [type, voltage, 0] to every running scan, accepts GATT connections to its MAC,
 * decodes each 20-byte frame written to RX with the project's codec, hands it to its {@link Firmware}
 * and notifies the answers on TX, in the encoding (home or rental/cabinet) the frame came in.
 * Frames of another channel (the firmware update's 0x99) go to the Firmware as they were written.
 * What a device kind answers lives in its Firmware (HomeLock, HomeLamp, RentLock, EleCloset;
 * the three locks share LockFirmware).
 */
public class BlePeripheral {
    /** What one kind of device keeps and answers. */
    public interface Firmware {
        /** A new connection: nobody is logged in. */
        void onConnect();

        /** One decoded frame; answer with {@link BlePeripheral#send}. */
        void onFrame(BlePeripheral link, byte command, byte dataType, byte[] data);

        /** A 20-byte frame of another channel (first byte not 0xAA), as written; answer with {@link BlePeripheral#sendRaw}. */
        default void onRawFrame(BlePeripheral link, byte[] frame) {
        }
    }

    public final String mac;
    public final String name;
    public final Firmware firmware;
    /** The device refuses to enable notifications (each CCCD write fails), as a faulty one does. */
    public boolean refusesNotifications;
    private final byte[] advertisement;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private BluetoothGatt gatt;
    private BluetoothGattCallback client;
    private BluetoothGattCharacteristic tx;
    private boolean home = true;

    public BlePeripheral(String mac, String name, int type, int voltage, Firmware firmware) {
        this.mac = mac;
        this.name = name;
        this.firmware = firmware;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(2); out.write(0x01); out.write(0x06);
        out.write(17); out.write(0x07); out.write(LannomexBleScan.sUuidBytes, 0, 16);
        out.write(6); out.write(0xFF); out.write(0x69); out.write(0x07); out.write(type); out.write(voltage); out.write(0);
        byte[] namebyte = name.getBytes();
        out.write(namebyte.length + 1); out.write(0x09); out.write(namebyte, 0, namebyte.length);
        advertisement = out.toByteArray();
    }

    /** Turns the phone's Bluetooth on, starts advertising and takes connections. */
    public BlePeripheral powerOn() {
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
        handler.post(new Runnable() {
            @Override
            public void run() {
                ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
                ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(advertisement), -60, SystemClock.elapsedRealtimeNanos());
                for (ShadowBluetoothLeScanner.ScanParams scan : scanner.getActiveScans()) {
                    ScanCallback callback = scan.scanCallback();
                    if (callback != null) {
                        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                    }
                }
                handler.postDelayed(this, 200);
            }
        });
        return this;
    }

    private void accept(BluetoothGatt newGatt) {
        BluetoothGattService service = new BluetoothGattService(GlobalBle.RX_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(GlobalBle.RX_CHAR_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(GlobalBle.TX_CHAR_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        notify.addDescriptor(new BluetoothGattDescriptor(GlobalBle.CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        final ShadowBluetoothGatt shadow = shadowOf(newGatt);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notify);
        final BluetoothGattCallback phone = shadow.getGattCallback();
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                phone.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                phone.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                phone.onDescriptorWrite(g, descriptor, refusesNotifications ? BluetoothGatt.GATT_FAILURE : status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
                byte[] frame = characteristic.getValue().clone();
                phone.onCharacteristicWrite(g, characteristic, status);
                receive(g, frame);
            }
        });
        // the link comes up once connectGatt has returned, as with a radio
        handler.post(() -> {
            synchronized (this) {
                gatt = newGatt;
                client = phone;
                tx = notify;
                firmware.onConnect();
            }
            shadow.notifyConnection(mac);
        });
    }

    private synchronized void receive(BluetoothGatt from, byte[] frame) {
        if (from != gatt || frame.length != 20) {
            return;
        }
        if (frame[0] != (byte) 0xAA) {
            firmware.onRawFrame(this, frame);
            return;
        }
        home = (frame[19] & 0x80) != 0;
        byte[] ks = home ? SecurityEncode.HomePrngDecpty(frame) : SecurityEncode.PrngDecpty(frame);
        frame[1] ^= ks[0];
        frame[19] ^= ks[1];
        for (int i = 2; i < 19; i++) {
            frame[i] ^= ks[i];
        }
        firmware.onFrame(this, frame[2], frame[3], Arrays.copyOfRange(frame, 4, 18));
    }

    /** Notifies one frame to the connected phone. */
    public synchronized void send(int command, int dataType, byte... data) {
        if (gatt == null) {
            return;
        }
        LannomexProtocol frame = new LannomexProtocol((byte) command, (byte) dataType, Arrays.copyOf(data, 14));
        sendRaw(home ? frame.ToTargetHomeDevice() : frame.ToTargetDevice());
    }

    /** Notifies one frame as it is. */
    public synchronized void sendRaw(byte[] frame) {
        if (gatt == null) {
            return;
        }
        tx.setValue(frame);
        client.onCharacteristicChanged(gatt, tx);
    }

    /** Runs a step of the device later (the user at the reader, the next finger scan). */
    public void later(long delayMillis, Runnable step) {
        final BluetoothGatt link = gatt;
        handler.postDelayed(() -> {
            synchronized (this) {
                if (gatt == link) {
                    step.run();
                }
            }
        }, delayMillis);
    }

    /** The device drops the link. */
    public void disconnect() {
        final BluetoothGatt link = gatt;
        gatt = null;
        if (link != null) {
            handler.post(() -> shadowOf(link).notifyDisconnection(mac));
        }
    }
}
