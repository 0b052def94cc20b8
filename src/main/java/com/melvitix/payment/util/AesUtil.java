package com.melvitix.payment.util;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 记住密码用的 AES 加解密（AES/CBC/PKCS5Padding，Base64 文本）
 */
public class AesUtil {
	private static final Charset UTF_8 = Charset.forName("UTF-8");
	// 密钥种子：密钥不保存，每次由它算出，所以应用重启后仍能解密
	private static final String KEY_SEED = "com.melvitix.payment.login";

	/**
	 * The first 16 bytes of SHA-256(KEY_SEED), Base64 encoded: the same AES-128 key on every
	 * start.
	 */
	public static String getAesKey() {
		try {
			byte[] hash = MessageDigest.getInstance("SHA-256").digest(KEY_SEED.getBytes(UTF_8));
			return Base64.encodeToString(Arrays.copyOf(hash, 16), Base64.NO_WRAP);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Base64 of a random 16-byte IV followed by the cipher text.
	 */
	public static String encrypt(String key, String text) {
		try {
			byte[] iv = new byte[16];
			new SecureRandom().nextBytes(iv);
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, toKey(key), new IvParameterSpec(iv));
			byte[] encrypted = cipher.doFinal(text.getBytes(UTF_8));
			byte[] out = new byte[iv.length + encrypted.length];
			System.arraycopy(iv, 0, out, 0, iv.length);
			System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
			return Base64.encodeToString(out, Base64.NO_WRAP);
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * Gives "" for text that does not decrypt with the key (e.g. an empty saved value).
	 */
	public static String decrypt(String key, String text) {
		try {
			byte[] data = Base64.decode(text, Base64.NO_WRAP);
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, toKey(key), new IvParameterSpec(data, 0, 16));
			return new String(cipher.doFinal(data, 16, data.length - 16), UTF_8);
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	private static SecretKeySpec toKey(String key) {
		return new SecretKeySpec(Base64.decode(key, Base64.NO_WRAP), "AES");
	}
}
