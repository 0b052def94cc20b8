/*
 * Builds random nonces and SHA-256 digests, with the hex conversion delegated to
 * HttpClientManager.bytesToHex.
 */
package com.melvitix.payment.util;

import com.melvitix.net.client.HttpClientManager;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * 请求签名：随机串与 SHA-256 摘要
 */
public class SignUtil {
	/**
	 * One shared SecureRandom serves all nonce calls.
	 */
	private static final SecureRandom RANDOM = new SecureRandom();

	/** 32 位十六进制随机串，每次不同 */
	public static String createNonce() {
		// 16 random bytes become 32 hex characters, two for each byte.
		byte[] bytes = new byte[16];
		RANDOM.nextBytes(bytes);
		return HttpClientManager.bytesToHex(bytes);
	}

	/** UTF-8 文本的 SHA-256 摘要 */
	public static byte[] digest(String text) {
		try {
			// The text is encoded as UTF-8 before hashing, so the digest does not depend on the
			// device's default charset.
			return MessageDigest.getInstance("SHA-256").digest(text.getBytes(Charset.forName("UTF-8")));
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
	}

	/** 大写十六进制 */
	public static String encode(byte[] bytes) {
		return HttpClientManager.bytesToHex(bytes);
	}
}
