package com.lannomex.standin;

import com.lannomex.bluetooth.blehomelibrary.BaseData.RomProtocolOperate;
import com.lannomex.bluetooth.blehomelibrary.BaseData.SecurityEncode;
import com.lannomex.bluetooth.blehomelibrary.romupdate.RomUpdateProtocol;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Stand-in for the firmware of a cabinet lock (BleEleCloset), a piece of hardware: the verify code
 * it expects of the phone, its init key, authoriser number and Bluetooth name, the user and keys put
 * to it, a key log (read newest first) and a lock log, its clock, battery and ROM version, and the
 * firmware update in 0x99 frames: blocks of 16 bytes, each section of 8 blocks checked by its sum,
 * then the whole file. Until the phone has verified on a link, a request is refused with data type
 * 0xFF code 3; one the lock doesn't know with code 1.
 */
public class EleCloset extends LockFirmware {
    public static class Key {
        public final int index;
        public final boolean byRule;
        public final int code;
        public final Date start;
        public final Date end;

        Key(byte[] data) {
            index = data[0];
            byRule = data[1] == 1;
            code = int32(data, 2);
            start = date(data, 6);
            end = date(data, 10);
        }
    }

    public static class Record {
        public final Date time;
        public final int userid;
        public final int lockid;

        public Record(Date time, int userid, int lockid) {
            this.time = time;
            this.userid = userid;
            this.lockid = lockid;
        }
    }

    private final byte[] verifyCode;
    public byte[] initKey;
    public byte[] autherNo;
    public String bluetoothName;
    public int userId;
    public String userName;
    public final List<Key> keys = new ArrayList<Key>();
    /** Both logs oldest first; the key log is read from its newest record (id 1), the lock log by position. */
    public final List<Record> keyLog = new ArrayList<Record>();
    public final List<Record> lockLog = new ArrayList<Record>();
    /** The firmware last taken whole, padded to its last section. */
    public byte[] rom = new byte[0];
    /** A data block (address) the radio loses once, as interference would; 0 for none. */
    public int lostBlock;
    private byte[] image;
    private int sectionStart;
    private boolean verified;

    public EleCloset(byte[] verifyCode) {
        super(85, "EC-V2.10");
        this.verifyCode = verifyCode;
    }

    @Override
    public void onConnect() {
        verified = false;
        image = null;
    }

    @Override
    public void onFrame(BlePeripheral link, byte command, byte dataType, byte[] data) {
        int type = dataType & 0xff;
        int reply = command + 0x10;
        if (command == 9 && type == 0x80) {
            verified = Arrays.equals(data, verifyCode);
            link.send(reply, type, (byte) (verified ? 1 : 0));
            return;
        }
        if (!verified) {
            link.send(reply, 0xFF, (byte) 3);
            return;
        }
        if (answerStatus(link, (command & 0xff) << 8 | type, data)) {
            return;
        }
        switch ((command & 0xff) << 8 | type) {
            case 0x0206:
                initKey = data;
                link.send(reply, type, (byte) 1);
                break;
            case 0x0252:
                autherNo = data;
                link.send(reply, type, (byte) 1);
                break;
            case 0x0202:
                bluetoothName = SecurityEncode.BytearrayToGB2312(data);
                link.send(reply, type, (byte) 1);
                break;
            case 0x0281:
                userId = int32(data, 0);
                userName = SecurityEncode.BytearrayToGB2312(Arrays.copyOfRange(data, 4, 14));
                keys.clear();
                link.send(reply, type, (byte) 1);
                break;
            case 0x0282:
                keys.add(new Key(data));
                link.send(reply, type, (byte) 1);
                break;
            case 0x0183:
                link.send(reply, type, record(data, keyLog, true));
                break;
            case 0x0130:
                link.send(reply, type, record(data, lockLog, false));
                break;
            case 0x81F0:
                image = new byte[0];
                link.send(reply, type, (byte) 1);
                break;
            default:
                link.send(reply, 0xFF, (byte) 1);
                break;
        }
    }

    // [0..1] id, [2..5] time, [6..9] user id, [10..13] lock id; past the end the time is zero
    private static byte[] record(byte[] data, List<Record> log, boolean newestFirst) {
        int id = (data[0] & 0xff) | (data[1] & 0xff) << 8;
        int index = newestFirst ? log.size() - id : id - 1;
        byte[] answer = Arrays.copyOf(data, 14);
        if (id > 0 && index >= 0 && index < log.size()) {
            Record record = log.get(index);
            System.arraycopy(timeBytes(record.time), 0, answer, 2, 4);
            System.arraycopy(le32(record.userid), 0, answer, 6, 4);
            System.arraycopy(le32(record.lockid), 0, answer, 10, 4);
        }
        return answer;
    }

    // 0x99 frames: [1..2] address (0 for a command), [3..18] data or command, type, values
    @Override
    public void onRawFrame(BlePeripheral link, byte[] frame) {
        if (frame[0] != (byte) 0x99 || image == null) {
            return;
        }
        int address = (frame[1] & 0xff) | (frame[2] & 0xff) << 8;
        if (address != 0) {
            if (address == lostBlock) {
                lostBlock = 0;
                return;
            }
            image = Arrays.copyOf(image, Math.max(image.length, address * 16));
            System.arraycopy(frame, 3, image, (address - 1) * 16, 16);
            return;
        }
        boolean ok;
        switch (frame[4]) {
            case RomUpdateProtocol.LANNOMEX_PARM_ROM_APPSIZE:
                sectionStart = 1;
                ok = true;
                break;
            case RomUpdateProtocol.LANNOMEX_PARM_ROM_SECTORVERIFY:
                ok = Arrays.equals(frame, RomProtocolOperate.SendCommandRomSectionVerify(sectionStart, sectionStart + 7, sum((sectionStart - 1) * 16, 128)));
                if (ok) {
                    sectionStart += 8;
                }
                break;
            case RomUpdateProtocol.LANNOMEX_PARM_ROM_APPVERIFY:
                ok = Arrays.equals(frame, RomProtocolOperate.SendCommandRomFileVerify(sum(0, image.length)));
                if (ok) {
                    rom = image;
                }
                break;
            default:
                return;
        }
        RomUpdateProtocol answer = new RomUpdateProtocol((byte) (frame[3] + 0x10), frame[4]);
        answer.frameData[2] = (byte) (ok ? 1 : 0);
        link.sendRaw(answer.ToTargetDevice());
    }

    private int sum(int from, int length) {
        int sum = 0;
        for (int i = from; i < from + length && i < image.length; i++) {
            sum += image[i] & 0xff;
        }
        return sum;
    }

    private static int int32(byte[] data, int pos) {
        return SecurityEncode.palm_swap32(SecurityEncode.byteToInt2(Arrays.copyOfRange(data, pos, pos + 4)));
    }

    private static byte[] le32(int value) {
        return SecurityEncode.int2Byte(SecurityEncode.palm_swap32(value));
    }
}
