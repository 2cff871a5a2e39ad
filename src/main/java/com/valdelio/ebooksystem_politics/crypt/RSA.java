/*
 * Encrypts UTF-8 text with an X.509 RSA public key under PKCS#1 v1.5 padding. The bytes are split
 * into chunks that each fit one RSA block, and the encrypted blocks are concatenated and
 * Base64-encoded as one string.
 */
package com.valdelio.ebooksystem_politics.crypt;

import java.io.ByteArrayOutputStream;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

/**
 * RSA公钥加密(RSA/ECB/PKCS1Padding), 明文按分块加密后整体Base64
 */
public class RSA {

	private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";
	/** PKCS1填充占用的字节数 */
	private static final int PKCS1_PADDING_SIZE = 11;

	/**
	 * 用公钥加密
	 * 
	 * @param publicKeyBase64 X.509格式公钥的Base64(不含PEM头尾, 可含换行)
	 * @param plainText 明文
	 * @return Base64密文; 失败时返回null
	 */
	public static String encryptByPublic(String publicKeyBase64, String plainText) {
		try {
			if (publicKeyBase64 == null || plainText == null) {
				return null;
			}
			// Whitespace is stripped first because the basic Base64 decoder rejects line breaks.
			String keyStr = publicKeyBase64.replaceAll("\\s", "");
			byte[] keyBytes = Base64.getDecoder().decode(keyStr);
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			PublicKey publicKey = keyFactory.generatePublic(new X509EncodedKeySpec(keyBytes));

			// This is the modulus length in bytes, rounded up. A 2048-bit key gives 256, so each
			// chunk holds at most 245 plaintext bytes and becomes 256 ciphertext bytes.
			int keySize = (((RSAPublicKey) publicKey).getModulus().bitLength() + 7) / 8;
			int blockSize = keySize - PKCS1_PADDING_SIZE;

			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, publicKey);

			byte[] data = plainText.getBytes("UTF-8");
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// A chunk boundary can split a multi-byte character, so the receiver must join all
			// decrypted chunks before decoding UTF-8.
			for (int offset = 0; offset < data.length; offset += blockSize) {
				int len = Math.min(blockSize, data.length - offset);
				out.write(cipher.doFinal(data, offset, len));
			}
			return Base64.getEncoder().encodeToString(out.toByteArray());
		} catch (Throwable e) {
			e.printStackTrace();
			return null;
		}
	}
}
