/*
 * Adds DES text encryption and hex/byte helpers to the Bluetooth library's SecurityEncode, so one
 * class name reaches both the inherited helpers and these. encoderByDES and decoderByDES are
 * inverses, joined through byteArr2HexStr and hexStr2ByteArr.
 */
package com.lannomex.bluetooth.anlockbluenewface.utility;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * 编码工具：DES(保存的锁密码)、十六进制与整数字节转换；MD5和int转换同蓝牙库的SecurityEncode
 */
public class SecurityEncode extends com.lannomex.bluetooth.blehomelibrary.BaseData.SecurityEncode {

	/**
	 * DES加密，返回小写十六进制文本；key取前8个字节
	 */
	public static String encoderByDES(String plain, String key) throws Exception {
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, getDESKey(key));
		return byteArr2HexStr(cipher.doFinal(plain.getBytes("UTF-8")));
	}

	/**
	 * DES解密encoderByDES的结果；密文或密钥不对时返回空字符串
	 */
	public static String decoderByDES(String enc, String key) {
		try {
			Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, getDESKey(key));
			return new String(cipher.doFinal(hexStr2ByteArr(enc)), "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	private static SecretKey getDESKey(String key) throws Exception {
		// DESKeySpec reads the first 8 key bytes; a key under 8 UTF-8 bytes throws, and
		// decoderByDES turns that into an empty string.
		return SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key.getBytes("UTF-8")));
	}

	/**
	 * 字节数组转小写十六进制文本，每字节两位
	 */
	public static String byteArr2HexStr(byte[] arr) {
		StringBuilder sb = new StringBuilder(arr.length * 2);
		for (byte b : arr) {
			// The mask drops the sign extension: byte 0xAB is -85, -85 >> 4 is -6, and -6 & 0x0f
			// is 10, which gives 'a' and then 'b'.
			sb.append(Character.forDigit((b >> 4) & 0x0f, 16));
			sb.append(Character.forDigit(b & 0x0f, 16));
		}
		return sb.toString();
	}

	/**
	 * 十六进制文本转字节数组，byteArr2HexStr的逆运算
	 */
	public static byte[] hexStr2ByteArr(String str) {
		// A string of odd length loses its last character; a pair that is not hex throws
		// NumberFormatException.
		byte[] arr = new byte[str.length() / 2];
		for (int i = 0; i < arr.length; i++) {
			// parseInt of "ff" gives 255, which the cast stores as -1.
			arr[i] = (byte) Integer.parseInt(str.substring(i * 2, i * 2 + 2), 16);
		}
		return arr;
	}

	/**
	 * long转8字节，高位在前
	 */
	public static byte[] long2Byte(long value) {
		byte[] b = new byte[8];
		for (int i = 0; i < 8; i++) {
			// Example: 0x0102 gives six zero bytes, then 0x01, then 0x02.
			b[i] = (byte) (value >> (56 - i * 8));
		}
		return b;
	}

	/**
	 * 字节数组显示为大写十六进制，字节间以空格分隔
	 */
	public static String byteToString(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte item : b) {
			// A Byte argument prints unsigned, so -1 shows as FF. trim removes the final space,
			// and an empty array gives an empty string.
			sb.append(String.format("%02X ", item));
		}
		return sb.toString().trim();
	}
}
