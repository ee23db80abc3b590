/*
 * Scans for nearby devices whose advertisements carry a given 128-bit service UUID. It keeps one
 * LannomexBleDeviceItem per MAC address in scanList and sends the list as a local broadcast after
 * each change and once more when the scan stops. On SDK 23 and above it uses the Nordic compat
 * scanner, which delivers batched, pre-parsed results. Below that it uses the legacy adapter
 * callback, whose raw advertising bytes decodeDeviceAdvData parses and checks. startScan sets
 * mIsScanning, and stopScan reads it, so a stop is only acted on while a scan is running.
 */
package com.lannomex.bluetooth.blehomelibrary.BleScanNew;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.ParcelUuid;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanFilter;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;

public class LannomexBleScan {
    private static final String TAG = LannomexBleScan.class.getSimpleName();

    public static final int SCANLASTVER = 23;
    /**
     * Compared whole, byte for byte, against the type 0x07 advertising record on the legacy path.
     */
    public static final byte[] sUuidBytes = { -98, -54, -36, 36, 14, -27, -87, -32, -109, -13, -93, -75, 1, 0, 64, 110 };
    /**
     * Service UUID filter handed to the compat scanner, so only matching advertisers reach
     * scanCallback.
     */
    public static final ParcelUuid mUuid = ParcelUuid.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");

    private Context mContext;
    private BluetoothManager bleManager;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothLeScanner scanner;
    /**
     * Shared by both callbacks and by stopScan. Entries are unique by MAC because each result is
     * looked up before it is added.
     */
    private ArrayList<LannomexBleDeviceItem> scanList = new ArrayList<LannomexBleDeviceItem>();
    private boolean mIsScanning = false;
    /**
     * Built with the no-argument constructor, so it belongs to the looper of the thread that
     * creates this object, and the auto-stop timer runs there.
     */
    private final Handler mHandler = new Handler();
    private int scanTime;
    private String broadcastTag;
    /**
     * broadcastTag is appended to every action string, so receivers must register for the action
     * plus this tag.
     */
    public LannomexBleScan(Context pContext, String bGroupTag, BluetoothAdapter mbAdapter)
    {
        mContext = pContext;
        broadcastTag = bGroupTag;
        mBluetoothAdapter = mbAdapter;
    }

    public boolean isScanning() {
        return mIsScanning;
    }

    /**
     * The list is copied because stopScan clears scanList right after its final broadcast. The
     * copy is shallow, so receivers get the same item objects.
     */
    private void broadcastScanList(String action) {
        try {
            final Intent intent = new Intent(action + broadcastTag);
            intent.putExtra("com.lannomex.EXTRA_DATA", new ArrayList<LannomexBleDeviceItem>(scanList));
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        }catch (Exception e)
        {
            Log.w("aa", "");
        }
    }

    private void broadcastScanOne(String action, LannomexBleDeviceItem devItem) {
        final Intent intent = new Intent(action + broadcastTag);
        intent.putExtra("com.lannomex.EXTRA_DATA", devItem);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    private LannomexBleDeviceItem findDevice(ScanResult scanResult) {
        for (LannomexBleDeviceItem device : scanList) {
            if (device.matches(scanResult))
                return device;
        }
        return null;
    }

    /**
     * Matches on the trimmed mac string, since legacy-path items are compared before they have a
     * stored ScanResult.
     */
    private LannomexBleDeviceItem findDevice(LannomexBleDeviceItem dev)
    {
        for (LannomexBleDeviceItem device : scanList) {
            if (device.mac.trim().equals(dev.mac.trim()))
                return device;
        }
        return null;
    }
    BluetoothLeScannerCompat scannerNordic = BluetoothLeScannerCompat.getScanner();
    /**
     * Results arrive through onBatchScanResults only, because startScan sets a report delay.
     * onScanResult just logs.
     */
    ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(final int callbackType, final ScanResult result) {
            Log.w(TAG, String.format("BleScan Device onScanResult:%s", result.toString()));
        }

        @Override
        public void onBatchScanResults(final List<ScanResult> results) {
            Log.w(TAG, String.format("BleScan Device onBatchScanResults:%s ", results.toString()));
            // Each result either becomes a new entry or refreshes the entry with the same device
            // address. Then one list broadcast is sent per batch, even if the batch is empty.
            for (ScanResult result : results) {
                LannomexBleDeviceItem devItem = findDevice(result);
                if (devItem == null) {
                    scanList.add(new LannomexBleDeviceItem(result));
                } else {
                    devItem.name = (result.getScanRecord() != null) ? result.getScanRecord().getDeviceName() : null;
                    devItem.rssi = result.getRssi();

                    devItem.mdata = result.getScanRecord().getManufacturerSpecificData(1897);
                    // deviceType and voltage keep their previous values unless the manufacturer
                    // data has at least 3 bytes.
                    if((devItem.mdata != null) && (devItem.mdata.length >= 3))
                    {
                        devItem.deviceType = devItem.mdata[0];
                        devItem.voltage = devItem.mdata[1];
                    }
                }
            }
            broadcastScanList("com.lannomex.ACTION_SCAN_LISTCHANGED");
        }

        @Override
        public void onScanFailed(final int errorCode) {
            super.onScanFailed(errorCode);
        }
    };

    /**
     * Used below SDK 23. It reports each advertisement one by one, with the raw record unparsed.
     */
    private final BluetoothAdapter.LeScanCallback mLEScanCallback = new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
            if(device==null)
                return;
            LannomexBleDeviceItem devItem = new LannomexBleDeviceItem();
            devItem.device = device;
            devItem.name = device.getName();
            devItem.mac = device.getAddress();
            devItem.rssi = rssi;
            // Devices whose advertisement fails the UUID check are dropped and cause no broadcast.
            // On a repeat sighting, only rssi and deviceType are copied onto the stored entry.
            if (decodeDeviceAdvData(scanRecord, null, devItem, true)) {
                LannomexBleDeviceItem devItemFind = findDevice(devItem);
                if (devItemFind == null) {
                    scanList.add(devItem);
                } else {
                    devItemFind.rssi = devItem.rssi;
                    devItemFind.deviceType = devItem.deviceType;
                }
                broadcastScanList("com.lannomex.ACTION_SCAN_LISTCHANGED");
            }
        }
    };

    /**
     * scantime is in milliseconds. Zero or a negative value means the scan runs until stopScan is
     * called.
     */
    public void startScan(int scantime)
    {
        scanTime = scantime;
        if(Build.VERSION.SDK_INT >= SCANLASTVER)
        {
            // The 1000 ms report delay makes the compat scanner deliver results in batches about
            // once a second.
            ScanSettings settings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .setReportDelay(1000)
                    .setUseHardwareBatchingIfSupported(false)
                    .build();

            final List<ScanFilter> filters = new ArrayList<>();
            filters.add(new ScanFilter.Builder().setServiceUuid(mUuid).build());

            scannerNordic.startScan(filters, settings, scanCallback);
        }else
        {
            mBluetoothAdapter.startLeScan(mLEScanCallback);
        }
        mIsScanning = true;
        // A timer left by an earlier timed scan would stop this one.
        mHandler.removeCallbacksAndMessages(null);
        // The timer checks mIsScanning, so it does nothing if the scan was already stopped by
        // hand.
        if(scantime > 0) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mIsScanning) {
                        LannomexBleScan.this.stopScan();
                    }
                }
            }, scanTime);
        }
    }

    public void stopScan()
    {
        // Guarded so a second call sends no extra finish broadcast. After a stop, the next scan
        // starts with an empty list.
        if(mIsScanning) {
            if (Build.VERSION.SDK_INT >= SCANLASTVER) {
                scannerNordic.stopScan(scanCallback);
            } else {
                mBluetoothAdapter.stopLeScan(mLEScanCallback);
            }
            mIsScanning = false;
            // The finish broadcast is sent before the clear, so it carries everything found during
            // the scan.
            broadcastScanList("com.lannomex.ACTION_SCAN_LISTFINISH");
            scanList.clear();
        }
    }

    /**
     * Returns false if the data cannot be parsed or the 0x07 record is missing or differs from
     * sUuidBytes. Otherwise it returns true. Name, mdata, deviceType and voltage are written into
     * outitem only when their records are present and valid.
     */
    public boolean decodeDeviceAdvData(byte[] data, UUID requiredUUID, LannomexBleDeviceItem outitem, boolean discoverableRequired) {

        HashMap<Byte, byte[]> records = new HashMap<Byte, byte[]>();
        String name = null;
        try {
            if (data != null) {
                // advertising data is a sequence of length / type / value records
                int i = 0;
                int totalLength = data.length;
                // Each record is a length byte L, then a type byte, then L-1 value bytes. For
                // example, with L=3 at i=0, the type is at 1, the value at 2..3, and i becomes
                // 0+2+1=3, then the loop's i++ gives 4, the next length byte.
                for (i = 0; i < totalLength; i++) {
                    Byte packetLength = (data[i]);
                    // A zero length byte is skipped one byte at a time, which moves past trailing
                    // zero padding.
                    if (packetLength != 0) {
                        Byte packetType = (data[i + 1]);
                        int packetDataLength = packetLength - 1;
                        byte[] packetData = new byte[packetDataLength];
                        System.arraycopy(data, i + 2, packetData, 0, packetLength - 1);
                        // If a type appears twice, the later record overwrites the earlier one.
                        records.put(packetType, packetData);

                        i += packetDataLength + 1;
                    }
                }
            }
            Byte cKey = (byte) 0x09;
            if (records.containsKey(cKey)) {
                //设备名
                byte[] valBuf = records.get(cKey);
                name = new String(valBuf);
                outitem.name = name;
            }
            cKey = (byte) 0x07;
            if (!records.containsKey(cKey))
                return false;
            byte[] valBuf = records.get(cKey);
            if(!CmpByte(valBuf, sUuidBytes))
                return false;
            // (byte)-1 is type 0xFF. Without it, or if it is too short or has a different leading
            // pair, the UUID match alone still counts as success.
            cKey = (byte)-1;
            if (!records.containsKey(cKey))
                return true;
            valBuf = records.get(cKey);
            if(valBuf.length < 4)
                return true;
            if( (valBuf[0] != 0x69) || (valBuf[1] != 0x07) )
                return true;
            outitem.mdata = valBuf;
            outitem.deviceType = valBuf[2];
            outitem.voltage = valBuf[3];
        } catch (Exception ex) {
            return false;
        }
        return true;
    }
    /**
     * Returns true only when both arrays have the same length and every byte is equal. A null
     * argument throws.
     */
    public boolean CmpByte(byte[] bch1, byte[] bch2)
    {
        boolean ret = false;
        if(bch1.length == bch2.length)
        {
            ret = true;
            for(int i=0; i<bch1.length; i++)
            {
                if(bch1[i] != bch2[i])
                {
                    ret = false;
                    break;
                }
            }
        }
        return ret;
    }

}
