/*
 * Sends signed POST requests for the payment module and reports the outcome through its own
 * two-method ResultCallback. Each call turns a JSON-object string into a signed body with
 * SignedJsonBuilder, posts it with HttpClient under the given tag, and adapts HttpClient's error
 * and response callbacks to onFailure and onSuccess.
 */
package com.melvitix.payment.util;

import android.content.Context;

import com.melvitix.net.HttpClient;
import com.squareup.okhttp.Request;

public class PaymentRequester {

	private static PaymentRequester instance;
	private Context context;

	/**
	 * Only the first call's context is used; later calls return the cached instance and ignore
	 * their argument.
	 */
	public static PaymentRequester getInstance(Context context) {
		if (PaymentRequester.instance == null) {
			PaymentRequester.instance = new PaymentRequester(context);
		}
		return PaymentRequester.instance;
	}

	/**
	 * Only the application context is kept, so the instance does not hold on to an Activity; a
	 * null context leaves the field null.
	 */
	public PaymentRequester(Context context) {
		if (context != null) {
			this.context = context.getApplicationContext();
		}
	}

	public void sendRequest(String url, Object tag, String params, final ResultCallback callback) {
		// Params that are not a JSON object make the builder throw IllegalArgumentException here,
		// before any request is sent.
		String signParams = SignedJsonBuilder.getInstance().buildSigned(params);
		HttpClient.getInstance(context).post(url, tag, signParams,
				new com.melvitix.net.callback.ResultCallback<String>() {
					@Override
					public void onError(Request request, Exception e) {
						e.printStackTrace();
						// Only the exception message is forwarded and it may be null; the
						// request is dropped.
						callback.onFailure(e.getMessage());
					}

					@Override
					public void onResponse(String result) {
						callback.onSuccess(result);
					}
				});
	}

	public void sendRequestDefaultKey(String url, Object tag, String params,
			final ResultCallback callback) {
		// Same flow as sendRequest, but the body is signed with the fixed key_id in
		// buildSignedDefaultKey instead of the one read from PayConfig.jsonCache.
		String signParams = SignedJsonBuilder.getInstance().buildSignedDefaultKey(params);

		HttpClient.getInstance(context).post(url, tag, signParams,
				new com.melvitix.net.callback.ResultCallback<String>() {
					@Override
					public void onError(Request request, Exception e) {
						e.printStackTrace();
						callback.onFailure(e.getMessage());
					}

					@Override
					public void onResponse(String result) {
						callback.onSuccess(result);
					}
				});
	}

	public interface ResultCallback {
		public void onSuccess(Object result);

		public void onFailure(Object result);
	}

}
