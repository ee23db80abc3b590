package com.lannomex.standin;

import com.lannomex.bluetooth.blehomelibrary.BaseData.LannomexProtocolOperate;
import com.lannomex.bluetooth.blehomelibrary.BaseData.SecurityEncode;

import java.util.Arrays;
import java.util.Date;

/**
 * What the stand-in locks (HomeLock, RentLock, EleCloset), pieces of hardware all, have alike: a
 * clock the phone sets, a battery and a ROM version, the frames that read them, and the lock's
 * time format (4 bytes, low first, seconds since 2015-01-01).
 */
public abstract class LockFirmware implements BlePeripheral.Firmware {
    public int battery;
    public String romVersion;
    public long clockOffset;

    LockFirmware(int battery, String romVersion) {
        this.battery = battery;
        this.romVersion = romVersion;
    }

    public Date clock() {
        return new Date(System.currentTimeMillis() + clockOffset);
    }

    /**
     * Answers setting the clock (3, 0x01) and reading it (1, 0x01), the battery (1, 0x03) and the ROM
     * version (1, 0x51); false for any other frame (code: command << 8 | data type).
     */
    boolean answerStatus(BlePeripheral link, int code, byte[] data) {
        int reply = (code >> 8) + 0x10;
        int type = code & 0xff;
        switch (code) {
            case 0x0301:
                clockOffset = date(data, 0).getTime() - System.currentTimeMillis();
                return true;
            case 0x0101:
                link.send(reply, type, timeBytes(clock()));
                return true;
            case 0x0103:
                link.send(reply, type, (byte) battery);
                return true;
            case 0x0151:
                link.send(reply, type, romVersion.getBytes());
                return true;
            default:
                return false;
        }
    }

    static Date date(byte[] data, int pos) {
        return SecurityEncode.BytearrayToDate(Arrays.copyOfRange(data, pos, pos + 4));
    }

    static byte[] timeBytes(Date date) {
        int seconds = (int) ((date.getTime() - LannomexProtocolOperate.callSumTime(0)) / 1000);
        return SecurityEncode.int2Byte(SecurityEncode.palm_swap32(seconds));
    }
}
