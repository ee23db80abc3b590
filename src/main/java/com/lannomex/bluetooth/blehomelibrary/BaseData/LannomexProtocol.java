/*
 * Builds one 20-byte Bluetooth frame from a command, a data-use byte, a length mark and 14 data
 * bytes, then adds the checksum and masks the frame. Callers fill the public frameData and then
 * call ToTargetHomeDevice or ToTargetDevice. Both share ToTarget and differ only in the seed's top
 * bit and in which SecurityEncode function supplies the mask bytes.
 */
package com.lannomex.bluetooth.blehomelibrary.BaseData;

//////////////////////////////////////////////////////////////////////////////////////////////
///
/// \brief 蓝牙帧
///
/// \par [功能说明]
///      20字节: [0]=0xAA, [1]=长度标识, [2]=命令, [3]=数据用途, [4..17]=数据(14字节),
///      [18]=[1..17]之和的低字节, [19]=种子(由SecurityEncode区分家用与公寓/电柜密钥)。
///
//////////////////////////////////////////////////////////////////////////////////////////////
public class LannomexProtocol {
    private byte frameLength;
    private byte commandType;
    private byte dataType;
    public byte[] frameData = new byte[14];

    public LannomexProtocol(byte commandType, byte dataType, byte frameLength) {
        this.commandType = commandType;
        this.dataType = dataType;
        this.frameLength = frameLength;
    }

    public LannomexProtocol(byte commandType, byte dataType, byte[] data) {
        this(commandType, dataType, (byte) 14);
        // data needs at least 14 bytes or arraycopy throws, and the length mark is fixed at 14.
        System.arraycopy(data, 0, frameData, 0, 14);
    }

    public byte getFramePackageDataMark() {
        return dataType;
    }

    /**
     * 家用锁/灯的发送帧
     */
    public byte[] ToTargetHomeDevice() {
        return ToTarget(true);
    }

    /**
     * 公寓锁/电柜锁的发送帧
     */
    public byte[] ToTargetDevice() {
        return ToTarget(false);
    }

    private byte[] ToTarget(boolean home) {
        byte[] frame = new byte[20];
        frame[0] = (byte) 0xAA;
        frame[1] = frameLength;
        frame[2] = commandType;
        frame[3] = dataType;
        System.arraycopy(frameData, 0, frame, 4, 14);
        int sum = 0;
        for (int i = 1; i < 18; i++) {
            // Bytes add as signed values, but only the low byte is kept, so the result equals the
            // unsigned sum: mark 4, command 1, use 1 and zero data give [18] = 0x06.
            sum += frame[i];
        }
        frame[18] = (byte) sum;
        // In that example the seed is 0x86 for a home frame and 0x06 otherwise.
        frame[19] = (byte) (home ? (sum | 0x80) : (sum & 0x7f));
        byte[] ks = home ? SecurityEncode.HomePrngDecpty(frame) : SecurityEncode.PrngDecpty(frame);
        // [0] stays 0xAA in clear, and ks[1] masks [19], so ks needs at least 19 entries and its
        // index 19 goes unused.
        frame[1] ^= ks[0];
        frame[19] ^= ks[1];
        for (int i = 2; i < 19; i++) {
            frame[i] ^= ks[i];
        }
        return frame;
    }
}
