package com.lannomex.bluetooth.blehomelibrary.BleScanNew;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.ParcelUuid;
import android.os.Parcelable;

import no.nordicsemi.android.support.v18.scanner.ScanResult;

/**
 * One advertiser seen by a scan. Items are merged by MAC address, so one entry stands for all
 * sightings of a device.
 */
public class LannomexBleDeviceItem implements Parcelable {
    public static final int DEVICE_TYPE_LOCK = 1;
    public static final int DEVICE_TYPE_ELESWITCH = 2;
    public static final int DEVICE_TYPE_DOORCONTROL = 3;
    public static final int DEVICE_TYPE_WIFIGATEWAY = 4;
    public static final int DEVICE_TYPE_BCMSENDER = 5;
    public static final int DEVICE_TYPE_LAMP = 6;
    public static final int DEVICE_TYPE_MDEVICE = 8;
    public static final int DEVICE_TYPE_WAITINIT = 9;
    static final int NO_RSSI = -1000;

    public String name;
    public String mac;
    public int rssi;
    public int deviceType;
    public int voltage;
    public byte[] mdata;
    public byte[] sdata;

    public BluetoothDevice device = null;

    /**
     * A Parcelable implementation that is used to serialise this item to be included in Intents via bundle.putExtra.
     */
    public static final Creator<LannomexBleDeviceItem> CREATOR = new Creator<LannomexBleDeviceItem>() {
        @Override
        public LannomexBleDeviceItem[] newArray(int size) {
            return new LannomexBleDeviceItem[size];
        }

        @Override
        public LannomexBleDeviceItem createFromParcel(Parcel in) {
            return new LannomexBleDeviceItem(in);
        }
    };

    /**
     * Constructor used by CREATOR to deserialise a parcel to recreate an instance of this item.
     *
     * @param in the parcel to read information from.
     */
    public LannomexBleDeviceItem(Parcel in) {
        // Read order must match writeToParcel exactly: mac, name, rssi, deviceType, voltage.
        // device, mdata and sdata are not parcelled and stay null here.
        mac = in.readString();
        name = in.readString();
        rssi = in.readInt();
        deviceType = in.readInt();
        voltage = in.readInt();
    }

    public LannomexBleDeviceItem(ScanResult scanResult) {
        device = scanResult.getDevice();
        name = (scanResult.getScanRecord() != null) ? scanResult.getScanRecord().getDeviceName() : null;
        rssi = scanResult.getRssi();
        mdata = scanResult.getScanRecord().getManufacturerSpecificData(1897);
        ParcelUuid mUuid = ParcelUuid.fromString("00000768-0000-1000-8000-00805f9b34fb");
        sdata = scanResult.getScanRecord().getServiceData(mUuid);
        mac = device.getAddress();
        // Type and voltage are the first two manufacturer-data bytes, taken only when at least
        // three bytes exist; otherwise both stay 0. Bytes are signed, so a byte above 127 reads
        // negative.
        if((mdata != null) && (mdata.length >= 3))
        {
            deviceType = mdata[0];
            voltage = mdata[1];
        }
    }

    public LannomexBleDeviceItem() {

    }

    /**
     * Package up the fields of this item for transportation via binder.
     *
     * @param out   the {@link Parcel} in which the object should be written.
     * @param flags additional flags about how the object should be written.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Keep this order in step with the Parcel constructor.
        out.writeString(mac);
        out.writeString(name);
        out.writeInt(rssi);
        out.writeInt(deviceType);
        out.writeInt(voltage);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Compares addresses only. device must be non-null, which items rebuilt from a parcel do not
     * have.
     */
    public boolean matches(ScanResult scanResult) {
        return device.getAddress().equals(scanResult.getDevice().getAddress());
    }
}
