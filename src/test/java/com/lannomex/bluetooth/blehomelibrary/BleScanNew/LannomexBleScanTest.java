package com.lannomex.bluetooth.blehomelibrary.BleScanNew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
public class LannomexBleScanTest {

    private static byte[] advertisement(byte[] uuidRecord) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(2); out.write(0x01); out.write(0x06);
        out.write(uuidRecord.length + 1); out.write(0x07); out.write(uuidRecord, 0, uuidRecord.length);
        byte[] name = "HomeLock".getBytes();
        out.write(name.length + 1); out.write(0x09); out.write(name, 0, name.length);
        out.write(6); out.write(0xFF); out.write(0x69); out.write(0x07); out.write(1); out.write(33); out.write(0);
        return out.toByteArray();
    }

    @Test
    public void decodeDeviceAdvDataAcceptsALockAndRefusesAnotherService() {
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
}
