// Stand-in code, not the real servers: the server side of the app's envelope crypto
// (MD5-keyed AES-128-CBC with space padding, RSA/ECB/PKCS1Padding registration) for the fake hosts.
package stubserver;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.interfaces.RSAPrivateKey;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class StubCrypto {
    private StubCrypto() {}

    static String md5Hex(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder(32);
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String md5Hex(String s) {
        return md5Hex(s.getBytes(StandardCharsets.UTF_8));
    }

    static byte[] hex(String h) {
        byte[] out = new byte[h.length() / 2];
        for (int i = 0; i < out.length; i++) out[i] = (byte) Integer.parseInt(h.substring(2 * i, 2 * i + 2), 16);
        return out;
    }

    /** key = hex-decoded MD5(pwd), iv = hex-decoded MD5(MD5hex(pwd)); AES/CBC/NoPadding. */
    private static Cipher aes(int mode, String password) throws Exception {
        String keyHex = md5Hex(password);
        Cipher c = Cipher.getInstance("AES/CBC/NoPadding");
        c.init(mode, new SecretKeySpec(hex(keyHex), "AES"), new IvParameterSpec(hex(md5Hex(keyHex))));
        return c;
    }

    /** UTF-8 text, space-padded to 16 bytes, AES-encrypted, Base64 (no line breaks). */
    static String aesEncrypt(String password, String text) throws Exception {
        byte[] src = text.getBytes(StandardCharsets.UTF_8);
        byte[] padded = new byte[(src.length + 15) / 16 * 16];
        java.util.Arrays.fill(padded, (byte) ' ');
        System.arraycopy(src, 0, padded, 0, src.length);
        return Base64.getEncoder().encodeToString(aes(Cipher.ENCRYPT_MODE, password).doFinal(padded));
    }

    /** Base64 (newlines/whitespace skipped) -> AES decrypt -> UTF-8, padding (spaces, NULs) trimmed. */
    static String aesDecrypt(String password, String base64) throws Exception {
        byte[] enc = Base64.getMimeDecoder().decode(base64);
        if (enc.length == 0 || enc.length % 16 != 0) throw new IllegalArgumentException("bad ciphertext length " + enc.length);
        String s = new String(aes(Cipher.DECRYPT_MODE, password).doFinal(enc), StandardCharsets.UTF_8);
        int end = s.length();
        while (end > 0 && (s.charAt(end - 1) <= ' ')) end--;
        return s.substring(0, end).trim();
    }

    static KeyPair newRsaKeyPair() {
        try {
            KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
            g.initialize(2048);
            return g.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** X.509 PEM, body in 64-char lines, no trailing newline (the client strips the footer only if it is last). */
    static String pem(KeyPair kp) {
        String b64 = Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII))
                .encodeToString(kp.getPublic().getEncoded());
        return "-----BEGIN PUBLIC KEY-----\n" + b64 + "\n-----END PUBLIC KEY-----";
    }

    /** Base64 of concatenated RSA/ECB/PKCS1Padding blocks (each modulus-sized) -> UTF-8 text. */
    static String rsaDecrypt(PrivateKey key, String base64) throws Exception {
        byte[] enc = Base64.getMimeDecoder().decode(base64);
        int block = (((RSAPrivateKey) key).getModulus().bitLength() + 7) / 8;
        if (enc.length == 0 || enc.length % block != 0) throw new IllegalArgumentException("bad RSA data length " + enc.length);
        Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        c.init(Cipher.DECRYPT_MODE, key);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int off = 0; off < enc.length; off += block) out.write(c.doFinal(enc, off, block));
        return new String(out.toByteArray(), StandardCharsets.UTF_8).trim();
    }
}
