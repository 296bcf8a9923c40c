/*
 * Encrypts and decrypts text with AES/GCM under a key made from the SHA-256 digest of the key
 * string. Each aesEncrypt call draws a random 12-byte IV and returns Base64 of the IV plus the
 * ciphertext. aesDecrypt splits the IV back off, so both calls must get the same key text.
 */
package kd.fi.er.business.trip.supplier.meituan.utils;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES 加解密（AES/GCM，密钥取 key 的 SHA-256）。密文是 Base64(IV + 密文)；不是用该 key 加密的文本解密时抛出异常。
 */
public class EncryptUtil {

    private static final int IV_LENGTH = 12;

    public static String aesEncrypt(String data, String key) throws Exception {
        byte[] iv = new byte[IV_LENGTH];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = cipher(Cipher.ENCRYPT_MODE, key, iv);
        byte[] encrypted = cipher.doFinal(data.getBytes(StandardCharsets.UTF_8));
        // Example: "hi" is 2 UTF-8 bytes, and doFinal adds a 16-byte tag for 18 bytes. The buffer
        // then holds 30 bytes, and Base64 gives 40 characters.
        return Base64.getEncoder().encodeToString(ByteBuffer.allocate(IV_LENGTH + encrypted.length).put(iv).put(encrypted).array());
    }

    public static String aesDecrypt(String data, String key) throws Exception {
        byte[] bytes = Base64.getDecoder().decode(data);
        Cipher cipher = cipher(Cipher.DECRYPT_MODE, key, java.util.Arrays.copyOf(bytes, IV_LENGTH));
        return new String(cipher.doFinal(bytes, IV_LENGTH, bytes.length - IV_LENGTH), StandardCharsets.UTF_8);
    }

    private static Cipher cipher(int mode, String key, byte[] iv) throws Exception {
        byte[] keyBytes = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The 128-bit tag makes doFinal throw on a wrong key or altered text instead of returning
        // garbage.
        cipher.init(mode, new SecretKeySpec(keyBytes, "AES"), new GCMParameterSpec(128, iv));
        return cipher;
    }
}
