package com.lannomex.standin;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the firmware of a lamp (device type 6), a piece of hardware: its device id,
 * its 8-byte key and its on/off state. It gives its key to whoever names its device id, and takes as
 * login the 16 bytes that AES (ECB, PKCS5 padding) makes of the device id under the upper-case
 * hex of the key, in two halves, as the app's AesEncoder.Encrypt2 computes them. Refusals as HomeLock's.
 */
public class HomeLamp implements BlePeripheral.Firmware {
    public byte[] deviceId;
    public final byte[] key;
    public boolean on;
    private boolean firstHalf;
    private boolean logged;

    public HomeLamp(String deviceId, byte[] key) {
        this.deviceId = deviceId.getBytes();
        this.key = key;
    }

    @Override
    public void onConnect() {
        logged = false;
    }

    @Override
    public void onFrame(BlePeripheral link, byte command, byte dataType, byte[] data) {
        int type = dataType & 0xff;
        int reply = command + 0x10;
        if (command == 1 && type == 0x65) {
            if (Arrays.equals(id(data), deviceId)) {
                link.send(reply, type, key);
            } else {
                link.send(reply, 0xFF, (byte) 2);
            }
            return;
        }
        if (command == 9 && (type == 0x65 || type == 0x66)) {
            byte[] expected = login();
            int from = type == 0x65 ? 0 : 8;
            boolean ok = Arrays.equals(Arrays.copyOf(data, 8), Arrays.copyOfRange(expected, from, from + 8));
            if (type == 0x65) {
                firstHalf = ok;
            } else {
                logged = ok && firstHalf;
            }
            link.send(reply, type, (byte) (ok ? 1 : 0));
            return;
        }
        if (!logged) {
            link.send(reply, 0xFF, (byte) 3);
            return;
        }
        switch (command << 8 | type) {
            case 0x0131:
                link.send(reply, type, (byte) 1, (byte) (on ? 1 : 0));
                break;
            case 0x0231:
                on = data[1] == 1;
                link.send(reply, type, (byte) 1);
                break;
            case 0x0164:
                link.send(reply, type, deviceId);
                break;
            case 0x0264:
                deviceId = id(data);
                link.send(reply, type, (byte) 1);
                break;
            case 0x0A21:
                link.disconnect();
                break;
            default:
                link.send(reply, 0xFF, (byte) 1);
                break;
        }
    }

    private static byte[] id(byte[] data) {
        int len = 0;
        while (len < data.length && data[len] != 0) {
            len++;
        }
        return Arrays.copyOf(data, len);
    }

    /** The 16 login bytes the lamp takes. */
    public byte[] login() {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(hex(key).getBytes(), "AES"));
            return Arrays.copyOf(cipher.doFinal(deviceId), 16);
        } catch (Exception e) {
            return new byte[16];
        }
    }

    private static String hex(byte[] data) {
        StringBuilder out = new StringBuilder();
        for (byte b : data) {
            out.append(String.format("%02X", b));
        }
        return out.toString();
    }
}
