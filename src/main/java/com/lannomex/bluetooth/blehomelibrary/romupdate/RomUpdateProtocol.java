/*
 * Builds 20-byte firmware-update frames: sync byte 0x99, two block-address bytes, sixteen payload
 * bytes and an 8-bit additive checksum. One constructor fills the command and status bytes with a
 * zero address; the other sets only the address and leaves the payload zeroed. ToTargetDevice
 * computes the checksum over the current address and payload each time it is called, so payload
 * edits made through the public frameData before that call are covered.
 */
package com.lannomex.bluetooth.blehomelibrary.romupdate;

import com.lannomex.bluetooth.blehomelibrary.BaseData.SecurityEncode;

public class RomUpdateProtocol {

	public static final byte LANNOMEX_COMMAND_ROM_MCU					=(byte)0x81;
	public static final byte LANNOMEX_COMMAND_ROM_VERIFYDATA 			=(byte)0x82;
	public static final byte LANNOMEX_COMMAND_ROM_EXIT				=(byte)0x83;
	public final static byte LANNOMEX_COMMAND_ROM_MCU_RETURN			=(byte)0x91;
	public final static byte LANNOMEX_COMMAND_ROM_VERIFYDATA_RETURN	=(byte)0x92;
	public final static byte LANNOMEX_COMMAND_ROM_EXIT_RETURN			=(byte)0x93;
	private static final String TAG = RomUpdateProtocol.class.getSimpleName();
	public static final byte LANNOMEX_PARM_ROM_INVALID                =(byte)0xf3;
	public static final byte LANNOMEX_PARM_ROM_SECTORVERIFY           =(byte)0xf2;
	public static final byte LANNOMEX_PARM_ROM_APPVERIFY              =(byte)0xf1;
	public static final byte LANNOMEX_PARM_ROM_APPSIZE                =(byte)0xf0;

	private byte[] blockaddress = new byte[2];
	public byte[] frameData = new byte[16];
	private byte frameSynHead = (byte) 0x99;
	private byte frameVerify;

	public RomUpdateProtocol(byte command,byte dataStatus)
	{
			blockaddress[0]=0;
			blockaddress[1]=0;
			frameData[0]=command;
			frameData[1]=dataStatus;
			for (int u = 2; u < 16;u++)
			{
				frameData[u] = 0;
			}
		frameVerify=0;
	}

	public RomUpdateProtocol(int address) {
		// Only the first two bytes of the swapped, converted address are kept as the block
		// address.
		int temp=SecurityEncode.palm_swap32(address);
		byte[] byteblock=SecurityEncode.int2Byte(temp);
		blockaddress[0]=byteblock[0];
		blockaddress[1]=byteblock[1];
		for (int u = 2; u < 16;u++)
		{
			frameData[u] = 0;
		}
		frameVerify=0;
	}

	public byte CheckSum() {
		int tempValue = 0;
		tempValue += blockaddress[0] & 0xFF;
		tempValue += blockaddress[1] & 0xFF;
		for (int i = 0; i < 16; i++) {
			// Payload bytes are added signed, but since only the low 8 bits are returned the
			// result matches an unsigned sum: command 0x81 alone gives -127, masked to 0x81.
			tempValue += frameData[i];
		}
		return (byte) (tempValue & 0xFF);
	}

	public byte[] ToTargetDevice() {
		byte[] returnData = new byte[20];
		frameVerify = CheckSum();
		try {
			returnData[0] = frameSynHead;
			returnData[1] = blockaddress[0];
			returnData[2] = blockaddress[1];
			for (int i = 3; i < 19; i++) {
				returnData[i] = frameData[i - 3];
			}
			// The checksum occupies the last byte, after the 3-byte header and the 16 payload
			// bytes at offsets 3 to 18.
			returnData[19] = frameVerify;
		} catch (Exception e) {
			returnData = null;
		}
		return returnData;

	}

}
