package com.lannomex.bluetooth.blehomelibrary.BaseData;

import com.lannomex.bluetooth.blehomelibrary.romupdate.RomUpdateProtocol;

//////////////////////////////////////////////////////////////////////////////////////////////
///
/// \brief 组合固件升级帧(0x99通道, 明文)
///
/// \par [功能说明]
///      命令帧地址为0: frameData[0]=命令, [1]=用途, [2..]=参数(低位在前)。
///      数据帧地址为16字节块号(从1起), frameData为该块的16字节。
///      设备以命令+0x10应答, frameData[2]为结果(1成功)。
///
//////////////////////////////////////////////////////////////////////////////////////////////
public class RomProtocolOperate {

    /**
     * 开始升级
     *
     * @param fileLength :文件字节数
     */
    public static byte[] SendCommandRomUpdateStart(int fileLength) {
        RomUpdateProtocol sendData = new RomUpdateProtocol(RomUpdateProtocol.LANNOMEX_COMMAND_ROM_MCU, RomUpdateProtocol.LANNOMEX_PARM_ROM_APPSIZE);
        putInt(sendData, 2, fileLength);
        return sendData.ToTargetDevice();
    }

    /**
     * 一块数据
     *
     * @param blockAddress :块号(从1起, 16字节一块)
     * @param data :16字节
     */
    public static byte[] SendCommandRomUpdateData(int blockAddress, byte[] data) {
        RomUpdateProtocol sendData = new RomUpdateProtocol(blockAddress);
        System.arraycopy(data, 0, sendData.frameData, 0, 16);
        return sendData.ToTargetDevice();
    }

    /**
     * 扇区校验: 起止块号各2字节, 扇区字节和4字节
     */
    public static byte[] SendCommandRomSectionVerify(int startAddr, int endAddr, int sectionSum) {
        RomUpdateProtocol sendData = new RomUpdateProtocol(RomUpdateProtocol.LANNOMEX_COMMAND_ROM_VERIFYDATA, RomUpdateProtocol.LANNOMEX_PARM_ROM_SECTORVERIFY);
        sendData.frameData[2] = (byte) startAddr;
        sendData.frameData[3] = (byte) (startAddr >> 8);
        sendData.frameData[4] = (byte) endAddr;
        sendData.frameData[5] = (byte) (endAddr >> 8);
        putInt(sendData, 6, sectionSum);
        return sendData.ToTargetDevice();
    }

    /**
     * 整个文件的字节和校验
     */
    public static byte[] SendCommandRomFileVerify(int fileSum) {
        RomUpdateProtocol sendData = new RomUpdateProtocol(RomUpdateProtocol.LANNOMEX_COMMAND_ROM_VERIFYDATA, RomUpdateProtocol.LANNOMEX_PARM_ROM_APPVERIFY);
        putInt(sendData, 2, fileSum);
        return sendData.ToTargetDevice();
    }

    private static void putInt(RomUpdateProtocol frame, int pos, int value) {
        System.arraycopy(SecurityEncode.int2Byte(SecurityEncode.palm_swap32(value)), 0, frame.frameData, pos, 4);
    }
}
