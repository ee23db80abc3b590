/*
 * Encrypt and Encrypt2 differ only in how the plaintext becomes bytes (UTF-8 text or hex decoding)
 * before both go through aes, and Decrypt reverses Encrypt. In every method the UTF-8 bytes of the
 * key string are the AES key, so they must be 16, 24 or 32 bytes or init throws.
 */
package com.lannomex.bluetooth.anlockbluenewface.utility;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES(ECB, PKCS5填充)加解密，结果为Base64文本
 */
public class AesEncoder {

	/**
	 * 加密文本(分享二维码)；key为16个字符
	 */
	public static String Encrypt(String sSrc, String sKey) throws Exception {
		return aes(sSrc.getBytes("UTF-8"), sKey);
	}

	/**
	 * 解密Encrypt的结果
	 */
	public static String Decrypt(String sSrc, String sKey) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(sKey.getBytes("UTF-8"), "AES"));
		return new String(cipher.doFinal(Base64.decode(sSrc, Base64.DEFAULT)), "UTF-8");
	}

	/**
	 * 台灯登录：明文为十六进制文本(设备ID)，密钥为台灯8字节授权码的16个十六进制字符；
	 * 结果至少16字节
	 */
	public static String Encrypt2(String sHexSrc, String sHexKey) throws Exception {
		// The 16 hex characters of the key are used as 16 text bytes, not decoded to 8.
		return aes(SecurityEncode.hexStr2ByteArr(sHexSrc), sHexKey);
	}

	private static String aes(byte[] src, String sKey) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(sKey.getBytes("UTF-8"), "AES"));
		// NO_WRAP keeps the Base64 on one line, and Decrypt's DEFAULT decoding accepts it. An
		// 8-byte plaintext pads to one 16-byte block, which gives 24 Base64 characters.
		return Base64.encodeToString(cipher.doFinal(src), Base64.NO_WRAP);
	}
}
