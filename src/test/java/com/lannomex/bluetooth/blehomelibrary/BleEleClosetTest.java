/*
 * Runs BleEleCloset against a BlePeripheral driven by EleCloset firmware made with the verify code
 * CODE. It covers verification, the authoriser number, Bluetooth name and init key, users and
 * keys, key state and both logs, and ROM updates padded to 128-byte sections. verified() powers
 * the peripheral on and connects with a tag, then waits for the verify-success broadcast carrying
 * that tag. Commands return 0 when accepted and end with ACTION_DEVICE_OPERATE_COMPLETED naming
 * the command in EXTRA_DATA; failures arrive as ACTION_DEVICE_ERROR with type and code. Where a
 * command ends the link, reverified() waits for the disconnect and connects again with a new tag.
 */
package com.lannomex.bluetooth.blehomelibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.lannomex.bluetooth.blehomelibrary.BaseData.LannomexProtocolOperate;
import com.lannomex.bluetooth.blehomelibrary.BleScanNew.LannomexBleDeviceItem;
import com.lannomex.standin.BlePeripheral;
import com.lannomex.standin.EleCloset;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class BleEleClosetTest {
    /**
     * Upper case matters: the same address in lower case is refused with -2.
     */
    private static final String MAC = "C0:00:00:00:00:0E";
    private static final byte[] CODE = "VERIFY-CODE-14".getBytes();
    private final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * JUnit makes a new instance for each test, so each test gets a fresh closet, receiver and
     * device.
     */
    private final EleCloset closet = new EleCloset(CODE);
    private final BleBroadcasts broadcasts = BleBroadcasts.untagged("ACTION_DEVICE_DISCONNECTED",
            "ACTION_ELEDEVICE_VERIFYSYS_SUCCESS", "ACTION_DEVICE_OPERATE_COMPLETED");
    private final BleEleCloset device = new BleEleCloset(RuntimeEnvironment.getApplication());

    private static LannomexBleDeviceItem item(String mac) {
        LannomexBleDeviceItem item = new LannomexBleDeviceItem();
        item.mac = mac;
        return item;
    }

    private BlePeripheral verified(BlePeripheral.Firmware firmware) throws Exception {
        BlePeripheral peripheral = new BlePeripheral(MAC, "EleCloset", 2, 30, firmware).powerOn();
        // 0 only means the connection was started; success is the broadcast whose EXTRA_DATA is
        // the tag passed here.
        assertEquals(0, device.BleConnectDevice(item(MAC), CODE, "tag-1"));
        assertEquals("tag-1", broadcasts.next("ACTION_ELEDEVICE_VERIFYSYS_SUCCESS").getStringExtra("com.lannomex.EXTRA_DATA"));
        return peripheral;
    }

    private void reverified() throws Exception {
        broadcasts.next("ACTION_DEVICE_DISCONNECTED");
        assertEquals(0, device.BleConnectDevice(item(MAC), CODE, "tag-2"));
        assertEquals("tag-2", broadcasts.next("ACTION_ELEDEVICE_VERIFYSYS_SUCCESS").getStringExtra("com.lannomex.EXTRA_DATA"));
    }

    private Intent completed(String name) throws Exception {
        Intent intent = broadcasts.next("ACTION_DEVICE_OPERATE_COMPLETED");
        assertEquals(name, intent.getStringExtra("com.lannomex.EXTRA_DATA"));
        return intent;
    }

    private void assertError(int type, int code) throws Exception {
        BleError error = broadcasts.next("ACTION_DEVICE_ERROR").getParcelableExtra("com.lannomex.ACTION_DEVICE_ERROR");
        assertEquals(type, error.type);
        assertEquals(code, error.code);
    }

    private void updateRom(byte[] file) throws Exception {
        assertEquals(0, device.EleStartUpdateRom(file));
        completed("EleStartUpdateRom");
        // Arrays.copyOf pads with zeros to the next multiple of 128: a 1000-byte file gives (1000
        // + 127) / 128 * 128 = 1024, so the ROM ends in 24 zero bytes.
        assertArrayEquals(Arrays.copyOf(file, (file.length + 127) / 128 * 128), closet.rom);
    }

    private static byte[] file(int length) {
        byte[] file = new byte[length];
        for (int i = 0; i < length; i++) {
            // Bytes vary with the index, starting at 0x85, so a section written at the wrong
            // offset would not match.
            file[i] = (byte) (i * 7 + 0x85);
        }
        return file;
    }

    private static Date seconds(int since2015) {
        return new Date(LannomexProtocolOperate.callSumTime(since2015));
    }

    @Test
    public void connectAndVerifyWithTheCode() throws Exception {
        // Both a lower-case MAC and a 13-byte code are refused at once with -2, before any link is
        // made.
        assertEquals(-2, device.BleConnectDevice(item("c0:00:00:00:00:0e"), CODE, "tag-1"));
        assertEquals(-2, device.BleConnectDevice(item(MAC), Arrays.copyOf(CODE, 13), "tag-1"));
        BlePeripheral peripheral = verified(closet);
        assertTrue(device.isConnect());
        device.BleDisconnect();
        broadcasts.next("ACTION_DEVICE_DISCONNECTED");
        // A wrong code is still accepted by the call, then fails verification with error 2000/2020
        // and the link drops.
        assertEquals(0, device.BleConnectDevice(item(MAC), "WRONG-CODE-014".getBytes(), "tag-1"));
        assertError(2000, 2020);
        broadcasts.next("ACTION_DEVICE_DISCONNECTED");
        assertFalse(device.isConnect());
        assertEquals(0, device.BleConnectDevice(item(MAC), CODE, "tag-2"));
        broadcasts.next("ACTION_ELEDEVICE_VERIFYSYS_SUCCESS");
        peripheral.disconnect();
        broadcasts.next("ACTION_DEVICE_DISCONNECTED");
        assertFalse(device.isConnect());
        // A peripheral that refuses notifications ends the attempt with error 1000/1007.
        peripheral.refusesNotifications = true;
        assertEquals(0, device.BleConnectDevice(item(MAC), CODE, "tag-3"));
        assertError(1000, 1007);
    }

    @Test
    public void authoriserNumberNameAndInitKey() throws Exception {
        byte[] auther = "AUTHORISER-0001".getBytes();
        verified(closet);
        // A 6-byte authoriser number is refused at once with 1008; the 15-byte one is stored cut
        // to its first 14 bytes.
        assertEquals(1008, device.EleSetAutherNo(new byte[6]));
        assertEquals(0, device.EleSetAutherNo(auther));
        completed("EleSetAutherNo");
        assertArrayEquals(Arrays.copyOf(auther, 14), closet.autherNo);
        // Spaces around the name are trimmed, and the link must be set up again before the next
        // command.
        assertEquals(0, device.EleSetBlueName(" Closet-7 "));
        completed("EleSetBlueName");
        assertEquals("Closet-7", closet.bluetoothName);
        reverified();
        byte[] key = {1, 2, 3, 4, 5, 6, 7, 8};
        assertEquals(0, device.EleInitLock(key));
        completed("EleInitLock");
        // The 8-byte key is stored zero-padded to 14 bytes, after which the closet drops the link.
        assertArrayEquals(Arrays.copyOf(key, 14), closet.initKey);
        broadcasts.next("ACTION_DEVICE_DISCONNECTED");
    }

    @Test
    public void putUserAndKeysThenKeyStateWithTheLockTime() throws Exception {
        Date start = format.parse("2024-01-01 08:00:00");
        Date end = format.parse("2030-12-31 18:00:00");
        ArrayList<EleLockkey> keys = new ArrayList<EleLockkey>();
        keys.add(new EleLockkey(1001, 0, start, end));
        keys.add(new EleLockkey(0, 7, start, end));
        verified(closet);
        assertEquals(0, device.ElePutKey(12, "张三", keys));
        completed("ElePutKey");
        assertEquals(12, closet.userId);
        assertEquals("张三", closet.userName);
        assertEquals(2, closet.keys.size());
        EleCloset.Key byCode = closet.keys.get(0);
        // The second key lands with index 2 and keeps its rule flag and code 7, while the first
        // keeps code 1001 and its dates.
        EleCloset.Key byRule = closet.keys.get(1);
        assertFalse(byCode.byRule);
        assertEquals(1001, byCode.code);
        assertEquals(start, byCode.start);
        assertEquals(end, byCode.end);
        assertEquals(2, byRule.index);
        assertTrue(byRule.byRule);
        assertEquals(7, byRule.code);
        // Putting a new user with an empty key list leaves the closet with no keys.
        assertEquals(0, device.ElePutKey(13, "李四", new ArrayList<EleLockkey>()));
        completed("ElePutKey");
        assertEquals(0, closet.keys.size());

        assertEquals(0, device.BleSetLockTime(format.parse("2024-05-06 07:08:09")));
        assertEquals(0, device.EleGetKeyState());
        // The reply is fields joined by "|", the middle one echoing the lock time set just before.
        assertEquals("85|2024-05-06 07:08:09|EC-V2.10", completed("EleGetKeyState").getStringExtra("EleGetKeyState"));
    }

    @Test
    public void keyLogUpToADateAndLockLogOfARange() throws Exception {
        for (int i = 0; i < 4; i++) {
            // Four records an hour apart in each log; key-log codes run 1001 to 1004 and lock-log
            // users run 20 to 23.
            closet.keyLog.add(new EleCloset.Record(seconds(290000001 + 3600 * i), 12, 1001 + i));
            closet.lockLog.add(new EleCloset.Record(seconds(290000001 + 3600 * i), 20 + i, 1001));
        }
        verified(closet);
        // Only records after the given time come back, newest first and numbered from 1: the
        // fourth as 1, the third as 2, while the second record at exactly that time is left out.
        assertEquals(0, device.EleGetEleLog(seconds(290003601)));
        Intent log = completed("EleGetEleLog");
        assertEquals("1," + format.format(seconds(290010801)) + ",12,1004|2," + format.format(seconds(290007201)) + ",12,1003",
                log.getStringExtra("EleGetEleLog"));
        assertEquals(MAC, log.getStringExtra("DeviceMac"));
        reverified();
        // Positions 2 to 3 counted from the oldest give the second and third lock records, in that
        // order.
        assertEquals(0, device.EleGetEleLockLog(2, 3));
        log = completed("EleGetEleLockLog");
        assertEquals("2," + format.format(seconds(290003601)) + ",21,1001|3," + format.format(seconds(290007201)) + ",22,1001",
                log.getStringExtra("EleGetEleLockLog"));
        assertEquals(MAC, log.getStringExtra("DeviceMac"));
        // time bytes 6F 37 49 11, which add up to 0x100
        closet.keyLog.add(new EleCloset.Record(seconds(290010991), 12, 1005));
        closet.lockLog.add(new EleCloset.Record(seconds(290010991), 24, 1001));
        reverified();
        assertEquals(0, device.EleGetEleLog(seconds(290010801)));
        assertEquals("1," + format.format(seconds(290010991)) + ",12,1005", completed("EleGetEleLog").getStringExtra("EleGetEleLog"));
        reverified();
        assertEquals(0, device.EleGetEleLockLog(5, 5));
        assertEquals("5," + format.format(seconds(290010991)) + ",24,1001", completed("EleGetEleLockLog").getStringExtra("EleGetEleLockLog"));
    }

    @Test
    public void firmwareUpdateOfSeveralSections() throws Exception {
        verified(closet);
        updateRom(file(1000));
        // the send timeout, armed on the reply threads, passes
        for (int i = 0; i < 60; i++) {
            // Sixty one-second idles move the main looper's clock past the send timeout, and the
            // short sleeps let the reply threads run.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            Thread.sleep(20);
        }
        assertTrue(device.isConnect());
    }

    @Test
    public void sectionChecksOfShortWholeAndTailSectionsWithOneResent() throws Exception {
        verified(closet);
        updateRom(file(100));
        updateRom(file(256));
        // lostBlock is set to 17 (256 / 16 + 1); the ROM still matches afterwards and lostBlock is
        // back to 0.
        closet.lostBlock = 256 / 16 + 1;
        updateRom(file(300));
        assertEquals(0, closet.lostBlock);
    }

    @Test
    public void refusedWhenNotConnectedOrBusy() throws Exception {
        assertEquals(1004, device.EleGetKeyState());
        assertEquals(1004, device.EleStartUpdateRom(file(200)));
        verified(closet);
        // While the update runs other commands get 1005; once it completes they are accepted
        // again.
        assertEquals(0, device.EleStartUpdateRom(file(200)));
        assertEquals(1005, device.EleGetKeyState());
        assertEquals(1005, device.BleSetLockTime(new Date()));
        completed("EleStartUpdateRom");
        assertEquals(0, device.EleGetKeyState());
        completed("EleGetKeyState");
    }

    @Test
    public void deviceErrorFramesReachTheCaller() throws Exception {
        final int[] refusal = new int[1];
        // verified() must still succeed with this firmware; it answers command 9 with 0x19 and a
        // 1, ignores command 3, and answers any other with the command plus 0x10, data type 0xFF
        // and the refusal byte.
        verified(new BlePeripheral.Firmware() {
            @Override
            public void onConnect() {
            }

            @Override
            public void onFrame(BlePeripheral link, byte command, byte dataType, byte[] data) {
                if (command == 9) {
                    link.send(0x19, dataType, (byte) 1);
                } else if (command != 3) {
                    link.send(command + 0x10, 0xFF, (byte) refusal[0]);
                }
            }
        });
        // Refusal bytes 1 to 7 map in order, so 5 gives 2100/2105 and 6 gives 2200/2201; none of
        // them drops the link.
        int[][] errors = {{2100, 2101}, {2100, 2102}, {2100, 2103}, {2100, 2104}, {2100, 2105}, {2200, 2201}, {2200, 2202}};
        for (int i = 0; i < errors.length; i++) {
            refusal[0] = i + 1;
            assertEquals(0, device.EleInitLock(new byte[8]));
            assertError(errors[i][0], errors[i][1]);
        }
        assertTrue(device.isConnect());
    }
}
