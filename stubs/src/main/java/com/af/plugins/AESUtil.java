/*
 * Stand-in for the plugin library's AESUtil, which is not served: AES with a key derived from the
 * key text (the first 16 bytes of its SHA-256), the cipher text in Base64.
 */
package com.af.plugins;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

public class AESUtil {

	public static String encrypt(String text, String key) {
		try {
			byte[] out = cipher(Cipher.ENCRYPT_MODE, key).doFinal(text.getBytes(StandardCharsets.UTF_8));
			return Base64.encodeBase64String(out);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Returns null when the text cannot be decrypted with this key.
	 */
	public static String decrypt(String text, String key) {
		try {
			byte[] out = cipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.decodeBase64(text));
			return new String(out, StandardCharsets.UTF_8);
		} catch (Exception e) {
			return null;
		}
	}

	private static Cipher cipher(int mode, String key) throws Exception {
		byte[] hash = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(Arrays.copyOf(hash, 16), "AES"));
		return cipher;
	}
}
