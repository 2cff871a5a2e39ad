/*
 * Encrypts text to raw AES bytes and decrypts hex ciphertext to space-padded plaintext bytes. Both
 * go through one shared Cipher, which setSecretKey and setIv configure, and both setters must run
 * first. Every instance method is synchronized, so one thread's init and doFinal cannot interleave
 * with another's.
 */
package com.valdelio.ebooksystem_politics.crypt;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC/NoPadding 加解密(与服务端PHP mcrypt对应)
 * key和iv均为32位十六进制字符串, 解码成16字节(AES-128, 16字节iv);
 * 加密时用空格把UTF-8字节补齐到16的整数倍, 解密结果保留补齐字节, 由调用方trim()
 */
public class MCrypt {

	private IvParameterSpec ivspec = null;
	private SecretKeySpec keyspec = null;
	private Cipher cipher = null;

	public MCrypt() {
		try {
			// On failure cipher stays null, so every later encrypt or decrypt throws the not-set
			// exception.
			cipher = Cipher.getInstance("AES/CBC/NoPadding");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 设置密钥
	 * 
	 * @param secretKey 32位十六进制字符串(16字节)
	 */
	public synchronized void setSecretKey(String secretKey) {
		keyspec = new SecretKeySpec(hexToBytes(secretKey), "AES");
	}

	/**
	 * 设置初始向量
	 * 
	 * @param iv 32位十六进制字符串(16字节)
	 */
	public synchronized void setIv(String iv) {
		ivspec = new IvParameterSpec(hexToBytes(iv));
	}

	/**
	 * 加密
	 * 
	 * @param text 明文
	 * @return 密文(原始字节)
	 * @throws Exception
	 */
	public synchronized byte[] encrypt(String text) throws Exception {
		if (text == null || text.length() == 0) {
			throw new Exception("Empty string");
		}
		if (cipher == null || keyspec == null || ivspec == null) {
			throw new Exception("[encrypt] cipher, key or iv not set");
		}

		// Each call restarts CBC from the stored IV, so equal text, key and IV give equal
		// ciphertext.
		cipher.init(Cipher.ENCRYPT_MODE, keyspec, ivspec);
		return cipher.doFinal(padString(text.getBytes("UTF-8")));
	}

	/**
	 * 解密
	 * 
	 * @param code 十六进制密文
	 * @return 明文字节(末尾可能带有补齐字节)
	 * @throws Exception
	 */
	public synchronized byte[] decrypt(String code) throws Exception {
		if (code == null || code.length() == 0) {
			throw new Exception("Empty string");
		}
		if (cipher == null || keyspec == null || ivspec == null) {
			throw new Exception("[decrypt] cipher, key or iv not set");
		}

		cipher.init(Cipher.DECRYPT_MODE, keyspec, ivspec);
		// With NoPadding the decoded length must be a multiple of 16, or doFinal throws.
		return cipher.doFinal(hexToBytes(code));
	}

	public static String bytesToHex(byte[] data) {
		if (data == null) {
			return null;
		}

		StringBuilder sb = new StringBuilder(data.length * 2);
		for (int i = 0; i < data.length; i++) {
			int v = data[i] & 0xff;
			if (v < 0x10) {
				sb.append('0');
			}
			sb.append(Integer.toHexString(v));
		}
		return sb.toString();
	}

	public static byte[] hexToBytes(String str) {
		if (str == null || str.length() < 2) {
			return null;
		}

		// Each byte takes two hex characters; for an odd-length string the final character is not
		// read.
		int len = str.length() / 2;
		byte[] buffer = new byte[len];
		for (int i = 0; i < len; i++) {
			buffer[i] = (byte) Integer.parseInt(str.substring(i * 2, i * 2 + 2), 16);
		}
		return buffer;
	}

	/** 用空格把字节补齐到16的整数倍 */
	private static byte[] padString(byte[] source) {
		int blockSize = 16;
		// Example: 20 bytes gives (16 - 4) % 16 = 12 pad bytes, for 32 in all. 16 bytes gives (16
		// - 0) % 16 = 0, so full blocks gain no extra block. Padding counts UTF-8 bytes, not
		// characters.
		int padLength = (blockSize - source.length % blockSize) % blockSize;
		byte[] result = new byte[source.length + padLength];
		System.arraycopy(source, 0, result, 0, source.length);
		for (int i = source.length; i < result.length; i++) {
			result[i] = ' ';
		}
		return result;
	}
}
