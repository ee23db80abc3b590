/*
 * Each method builds one RomUpdateProtocol frame and returns its ToTargetDevice bytes. Command
 * frames write their numbers through PutValue from frameData[2] on, and the data frame copies one
 * 16-byte block. The caller computes the numbers from the image: its length, the block numbers and
 * the unsigned byte sums.
 */
package com.lannomex.bluetooth.blehomelibrary.BaseData;

import com.lannomex.bluetooth.blehomelibrary.romupdate.RomUpdateProtocol;

//////////////////////////////////////////////////////////////////////////////////////////////
///
/// \brief 组合ROM升级帧(0x99, 不加密)
///
/// \par [功能说明]
///      命令帧地址为0, frameData[0]=命令, [1]=用途, 参数自[2]起, 低位在前;
///      数据帧地址为块号(从1开始, 每块16字节)。返回已编码的20字节帧。
///
//////////////////////////////////////////////////////////////////////////////////////////////
public class RomProtocolOperate {

    /**
     * 开始升级
     *
     * @param filelength :文件长度(字节), [2..5]
     */
    public static byte[] SendCommandRomUpdateStart(int filelength) {
        RomUpdateProtocol sendData = new RomUpdateProtocol(RomUpdateProtocol.LANNOMEX_COMMAND_ROM_MCU, RomUpdateProtocol.LANNOMEX_PARM_ROM_APPSIZE);
        // Example: length 70000 (0x00011170) gives [2]=0x70, [3]=0x11, [4]=0x01 and [5]=0x00.
        PutValue(sendData, 2, filelength, 4);
        return sendData.ToTargetDevice();
    }

    /**
     * 数据块
     *
     * @param blockaddress :块号(从1开始)
     * @param data :16字节数据
     */
    public static byte[] SendCommandRomUpdateData(int blockaddress, byte[] data) {
        RomUpdateProtocol sendData = new RomUpdateProtocol(blockaddress);
        // Exactly 16 bytes are copied, so data under 16 bytes throws and a short last block must
        // be padded by the caller.
        System.arraycopy(data, 0, sendData.frameData, 0, 16);
        return sendData.ToTargetDevice();
    }

    /**
     * 段校验
     *
     * @param startaddr :段的首块号, [2..3]
     * @param endaddr :段的末块号, [4..5]
     * @param sectionsum :段内字节(无符号)之和, [6..9]
     */
    public static byte[] SendCommandRomSectionVerify(int startaddr, int endaddr, int sectionsum) {
        RomUpdateProtocol sendData = new RomUpdateProtocol(RomUpdateProtocol.LANNOMEX_COMMAND_ROM_VERIFYDATA, RomUpdateProtocol.LANNOMEX_PARM_ROM_SECTORVERIFY);
        // Block numbers take two bytes, so numbers above 65535 lose their high bits.
        PutValue(sendData, 2, startaddr, 2);
        PutValue(sendData, 4, endaddr, 2);
        PutValue(sendData, 6, sectionsum, 4);
        return sendData.ToTargetDevice();
    }

    /**
     * 文件校验
     *
     * @param filesum :文件字节(无符号)之和, [2..5]
     */
    public static byte[] SendCommandRomFileVerify(int filesum) {
        RomUpdateProtocol sendData = new RomUpdateProtocol(RomUpdateProtocol.LANNOMEX_COMMAND_ROM_VERIFYDATA, RomUpdateProtocol.LANNOMEX_PARM_ROM_APPVERIFY);
        PutValue(sendData, 2, filesum, 4);
        return sendData.ToTargetDevice();
    }

    // 低位在前
    private static void PutValue(RomUpdateProtocol frame, int pos, int value, int length) {
        for (int i = 0; i < length; i++) {
            // Step i keeps the low 8 bits of value >> 8i. With length 2 the upper two bytes of
            // value are ignored, and -1 gives 0xFF in every byte written.
            frame.frameData[pos + i] = (byte) (value >> (8 * i));
        }
    }
}
