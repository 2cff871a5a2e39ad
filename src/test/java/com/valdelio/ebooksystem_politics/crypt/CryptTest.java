/*
 * Checks the MD5 helper's hex digest for a short input, and an MCrypt encrypt-then-decrypt round
 * trip on text with non-ASCII characters.
 */
package com.valdelio.ebooksystem_politics.crypt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

/**
 * MD5 与 MCrypt：按 UserLogic / KnowledgeManager 的用法，密钥取 MD5(密码)，向量取 MD5(密钥)
 */
public class CryptTest {

	@Test
	public void md5MatchesKnownVector() {
		assertEquals("900150983cd24fb0d6963f7d28e17f72", MD5.stringMD5("abc"));
	}

	@Test
	public void mcryptEncryptThenDecryptGivesThePlainText() throws Exception {
		String secretKey = MD5.stringMD5("defaultpwd");
		String iv = MD5.stringMD5(secretKey);
		MCrypt mcrypt = new MCrypt();
		mcrypt.setIv(iv);
		mcrypt.setSecretKey(secretKey);

		String plain = "[{\"id\":\"书\",\"version\":\"\"}]";
		byte[] encrypted = mcrypt.encrypt(plain);
		// The ciphertext is a whole number of 16-byte blocks.
		assertEquals(0, encrypted.length % 16);
		assertNotEquals(plain, new String(encrypted, "utf-8"));

		// decrypt takes the ciphertext as hex; the result is trimmed before comparing, so trailing
		// bytes at or below space do not count.
		byte[] decrypted = mcrypt.decrypt(MCrypt.bytesToHex(encrypted));
		assertEquals(plain, new String(decrypted, "utf-8").trim());
	}
}
