package com.melvitix.payment.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 构建加签JSON的基础类型
 */
public class SignedJsonBuilder {
	private JSONObject params;
	private static SignedJsonBuilder instance = null;

	private SignedJsonBuilder() {

	}

	public static SignedJsonBuilder getInstance() {
		synchronized (SignedJsonBuilder.class) {
			if (instance == null) {
				instance = new SignedJsonBuilder();
			}
		}
		return instance;
	}

	/**
	 * Adds nonceStr and key_id, then signs the whole object. sign must be put last so the digest
	 * covers every other field but not itself.
	 */
	public String buildSigned(String originParams) {
		String nonceStr = SignUtil.createNonce();
		try {
			params = new JSONObject(originParams);
			// A fresh nonce per call makes two signatures over the same params differ.
			params.put("nonceStr", nonceStr);
			params.put("key_id", PayConfig.jsonCache.optString("key_id"));
			params.put("sign", SignUtil.encode(SignUtil.digest(params.toString())));
		} catch (JSONException e) {
			// Text that is not a JSON object is refused; signing on would send the last request's body.
			throw new IllegalArgumentException(e);
		}
		return params.toString();
	}

	public String buildSignedDefaultKey(String originParams) {
		String nonceStr = SignUtil.createNonce();
		try {
			params = new JSONObject(originParams);
			params.put("nonceStr", nonceStr);
			params.put("key_id", "13344565");
			params.put("sign", SignUtil.encode(SignUtil.digest(params.toString())));
		} catch (JSONException e) {
			// Text that is not a JSON object is refused; signing on would send the last request's body.
			throw new IllegalArgumentException(e);
		}
		return params.toString();
	}
}
