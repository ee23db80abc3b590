/*
 * Builds the keystream for 20-byte frames and converts the byte fields those frames carry. The
 * keystream depends only on the seed in frame[19] and one of two fixed keys, so XOR with it both
 * hides and reveals a frame. The other methods turn bytes into ints, shorts, dates, GB2312 text,
 * hex text and MD5 digests, and check MAC text.
 */
package com.lannomex.bluetooth.blehomelibrary.BaseData;

import android.bluetooth.BluetoothAdapter;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.Date;

//////////////////////////////////////////////////////////////////////////////////////////////
///
/// \brief 帧加解密与字节转换
///
/// \par [功能说明]
///      20字节帧: [0]=0xAA 明文同步头, [19]=种子 明文, 其余字节与密钥流异或。
///      密钥流只由收到的帧(种子)和密钥算出: 家用锁/灯一个密钥, 公寓锁/电柜锁一个密钥。
///      家用帧的种子最高位为1, 公寓/电柜帧为0。
///
//////////////////////////////////////////////////////////////////////////////////////////////
public class SecurityEncode {
    private static final int HOME_KEY = 0x4C4E4D48;
    private static final int DEVICE_KEY = 0x4C4E4D58;

    /**
     * 家用锁/灯帧的密钥流
     *
     * @param frame :收到的20字节帧(未解密)
     * @return :密钥流, ks[0]对应frame[1], ks[1]对应frame[19], ks[i]对应frame[i](i=2..18)
     */
    public static byte[] HomePrngDecpty(byte[] frame) {
        // Only frame[19] is read, so the frame needs at least 20 bytes.
        return Prng(HOME_KEY, frame[19]);
    }

    /**
     * 公寓锁/电柜锁帧的密钥流, 用法同HomePrngDecpty
     */
    public static byte[] PrngDecpty(byte[] frame) {
        return Prng(DEVICE_KEY, frame[19]);
    }

    // 线性同余序列; ks[1]为0, 种子字节保持明文
    private static byte[] Prng(int key, byte seed) {
        byte[] ks = new byte[19];
        // The seed is copied into all four bytes, 0x05 giving 0x05050505, then XORed with the key,
        // so each seed starts from its own state.
        int x = key ^ ((seed & 0xff) * 0x01010101);
        for (int i = 0; i < ks.length; i++) {
            x = x * 1103515245 + 12345;
            // x advances before this check, so index 1 still uses up one step of the sequence.
            if (i != 1) {
                ks[i] = (byte) (x >>> 24);
            }
        }
        return ks;
    }

    /**
     * GB2312字节转字符串, 遇0结束
     */
    public static String BytearrayToGB2312(byte[] data) {
        int len = 0;
        while (len < data.length && data[len] != 0) {
            len++;
        }
        return new String(data, 0, len, Charset.forName("GB2312"));
    }

    /**
     * 4字节(低位在前, 2015年1月1日起的秒数)转时间
     */
    public static Date BytearrayToDate(byte[] data) {
        byte[] temp = new byte[4];
        for (int i = 0; i < 4; i++) {
            // Turns low-first into high-first for byteToInt2: {0x10,0,0,0} becomes {0,0,0,0x10},
            // the value 16.
            temp[i] = data[3 - i];
        }
        // The mask keeps the count unsigned, so 0xFFFFFFFF stays 4294967295 instead of -1.
        return new Date(LannomexProtocolOperate.callSumTime(byteToInt2(temp) & 0xffffffffL));
    }

    /**
     * 4字节转int, 高位在前
     */
    public static int byteToInt2(byte[] b) {
        // Masking each byte to 0..255 stops a negative byte from sign-extending over the others;
        // {0x12,0x34,0x56,0x78} gives 0x12345678.
        return ((b[0] & 0xff) << 24) | ((b[1] & 0xff) << 16) | ((b[2] & 0xff) << 8) | (b[3] & 0xff);
    }

    /**
     * int转4字节, 高位在前
     */
    public static byte[] int2Byte(int value) {
        return new byte[]{(byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value};
    }

    /**
     * 32位字节序交换
     */
    public static int palm_swap32(int value) {
        return Integer.reverseBytes(value);
    }

    /**
     * 字符串的MD5摘要(16字节)
     */
    public static byte[] GetMD5CodeForByte(String value) {
        try {
            return MessageDigest.getInstance("MD5").digest(value.getBytes("UTF-8"));
        } catch (Exception e) {
            return new byte[16];
        }
    }

    // ---- 公寓锁(BleRentDevice) ----

    /**
     * 2字节转short, 高位在前
     */
    public static short byteToShort(byte[] b) {
        return (short) (((b[0] & 0xff) << 8) | (b[1] & 0xff));
    }

    /**
     * 字节转十六进制文本(大写, 无分隔), 如卡号
     */
    public static String byteToString(byte[] data) {
        StringBuilder text = new StringBuilder();
        for (byte b : data) {
            // Two upper-case digits per byte, with a leading zero where needed: {0x0A,0xFF} gives
            // 0AFF.
            text.append(String.format("%02X", b & 0xff));
        }
        return text.toString();
    }

    /**
     * MAC地址格式校验("XX:XX:XX:XX:XX:XX", 大写, 前后无空格)
     */
    public static boolean VerifyMac(String mac) {
        return BluetoothAdapter.checkBluetoothAddress(mac);
    }
}
