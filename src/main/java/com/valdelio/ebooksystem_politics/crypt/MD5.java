/*
 * Hashes a UTF-8 string or a file's contents with MD5 and renders the 16-byte digest as lowercase
 * hex via toHex. Both return null on null input or on any exception.
 */
package com.valdelio.ebooksystem_politics.crypt;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * MD5摘要工具：字符串(UTF-8)和文件的MD5, 结果为32位小写十六进制字符串
 */
public class MD5 {

	/**
	 * 计算字符串(UTF-8字节)的MD5
	 * 
	 * @param str
	 * @return 32位小写十六进制; 出错时返回null
	 */
	public static String stringMD5(String str) {
		if (str == null) {
			return null;
		}
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] result = digest.digest(str.getBytes("UTF-8"));
			return toHex(result);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 计算文件的MD5
	 * 
	 * @param absPath 文件绝对路径
	 * @return 32位小写十六进制; 出错时返回null
	 */
	public static String fileMD5(String absPath) {
		if (absPath == null) {
			return null;
		}
		InputStream in = null;
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			in = new FileInputStream(absPath);
			// The file is read in 8192-byte chunks, so memory use does not grow with file size.
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1) {
				digest.update(buffer, 0, len);
			}
			return toHex(digest.digest());
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			// in stays null if the file could not be opened, and then closing is skipped.
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private static String toHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			int v = b & 0xff;
			// Values below 0x10 get a leading zero so every byte takes two characters, e.g. 0x0a
			// becomes "0a".
			if (v < 0x10) {
				sb.append('0');
			}
			sb.append(Integer.toHexString(v));
		}
		return sb.toString();
	}
}
