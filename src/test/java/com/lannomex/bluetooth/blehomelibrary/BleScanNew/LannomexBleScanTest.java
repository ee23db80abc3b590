/*
 * Tests the scanner in two ways: decodeDeviceAdvData on a hand-built advertisement, and a live
 * scan of two powered-on peripherals reported through tagged list-changed and list-finish
 * broadcasts. The decode must accept the scanner's own service UUID and refuse one with a single
 * byte changed. The live part also checks that stopping a timed scan by hand leaves no timer that
 * later stops an untimed scan.
 */
package com.lannomex.bluetooth.blehomelibrary.BleScanNew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import com.lannomex.bluetooth.blehomelibrary.BleBroadcasts;
import com.lannomex.standin.BlePeripheral;
import com.lannomex.standin.HomeLamp;
import com.lannomex.standin.HomeLock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LannomexBleScanTest {

    private static byte[] advertisement(byte[] uuidRecord) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Each AD record is a length byte, which counts the type byte, then the type and data;
        // this one is flags.
        out.write(2); out.write(0x01); out.write(0x06);
        // Type 0x07 lists complete 128-bit service UUIDs, so the length is the UUID bytes plus
        // one.
        out.write(uuidRecord.length + 1); out.write(0x07); out.write(uuidRecord, 0, uuidRecord.length);
        byte[] name = "HomeLock".getBytes();
        out.write(name.length + 1); out.write(0x09); out.write(name, 0, name.length);
        // Manufacturer data of five bytes; the decode reports deviceType 1 and voltage 33, the
        // values placed after the first two.
        out.write(6); out.write(0xFF); out.write(0x69); out.write(0x07); out.write(1); out.write(33); out.write(0);
        return out.toByteArray();
    }

    @Test
    public void decodeDeviceAdvDataAcceptsALockAndRefusesAnotherService() {
        // A null adapter is enough here, since only decodeDeviceAdvData is used.
        LannomexBleScan scan = new LannomexBleScan(RuntimeEnvironment.getApplication(), "_TEST", null);

        LannomexBleDeviceItem lock = new LannomexBleDeviceItem();
        assertTrue(scan.decodeDeviceAdvData(advertisement(LannomexBleScan.sUuidBytes), null, lock, true));
        assertEquals("HomeLock", lock.name);
        assertEquals(1, lock.deviceType);
        assertEquals(33, lock.voltage);

        byte[] other = LannomexBleScan.sUuidBytes.clone();
        other[12] = 2;
        assertFalse(scan.decodeDeviceAdvData(advertisement(other), null, new LannomexBleDeviceItem(), true));
    }

    @Test
    public void scanListsTheLockAndTheLampThatAdvertise() throws Exception {
        new BlePeripheral("C0:00:00:00:00:01", "HomeLock", 1, 33, new HomeLock("123456")).powerOn();
        new BlePeripheral("C0:00:00:00:00:06", "HomeLamp", 6, 30, new HomeLamp("LP0001", new byte[8])).powerOn();
        BleBroadcasts broadcasts = new BleBroadcasts("ACTION_SCAN_LISTCHANGED", "ACTION_SCAN_LISTFINISH");
        LannomexBleScan scan = new LannomexBleScan(RuntimeEnvironment.getApplication(), BleBroadcasts.TAG, BluetoothAdapter.getDefaultAdapter());
        scan.startScan(0);

        Intent intent = broadcasts.next("ACTION_SCAN_LISTCHANGED");
        ArrayList<LannomexBleDeviceItem> list = intent.getParcelableArrayListExtra("com.lannomex.EXTRA_DATA");
        assertEquals(2, list.size());
        // The list order isn't fixed, so each device is picked by its deviceType.
        LannomexBleDeviceItem lock = list.get(0).deviceType == 1 ? list.get(0) : list.get(1);
        LannomexBleDeviceItem lamp = list.get(0).deviceType == 6 ? list.get(0) : list.get(1);
        assertEquals("C0:00:00:00:00:01", lock.mac);
        assertEquals("HomeLock", lock.name);
        assertEquals(33, lock.voltage);
        assertEquals("C0:00:00:00:00:06", lamp.mac);
        assertEquals("HomeLamp", lamp.name);
        assertEquals(6, lamp.deviceType);
        assertEquals(30, lamp.voltage);

        scan.stopScan();
        assertEquals(2, broadcasts.next("ACTION_SCAN_LISTFINISH").getParcelableArrayListExtra("com.lannomex.EXTRA_DATA").size());

        // a timed scan stopped by hand, then a new scan: the old timer does not stop it
        scan.startScan(2000);
        scan.stopScan();
        scan.startScan(0);
        // Idling three seconds passes the 2000 ms of the cancelled timed scan; the untimed scan
        // must still be running.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertTrue(scan.isScanning());
    }
}
