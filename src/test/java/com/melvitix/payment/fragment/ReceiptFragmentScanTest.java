/*
 * Checks that the scan button's result is routed by the scanned code's leading digits. With 9
 * typed on the keypad, a code starting 62 sends no request and opens no screen. A code starting 91
 * posts a QQ01 payment request and opens the payment details. An OkHttp interceptor added to the
 * shared client records every request body, so the test can read the JSON the app posted. The
 * interceptor is removed again after the test so later tests on the same client are not recorded.
 */
package com.melvitix.payment.fragment;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.widget.TextView;

import com.melvitix.net.client.HttpClientManager;
import com.melvitix.payment.AppHost;
import com.melvitix.payment.R;
import com.melvitix.payment.server.PayServer;
import com.melvitix.payment.ui.MainActivity;
import com.melvitix.payment.ui.PaymentDetailsActivity;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.OkHttpClient;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import okio.Buffer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReceiptFragmentScanTest {

	private PayServer server;
	/**
	 * Synchronized because the interceptor adds from whatever thread runs the request while the
	 * test thread reads and clears the list.
	 */
	private final List<String> sent = Collections.synchronizedList(new ArrayList<String>());
	/** Records the body of every request the app sends. */
	private final Interceptor recorder = chain -> {
		Buffer body = new Buffer();
		chain.request().body().writeTo(body);
		sent.add(body.readUtf8());
		return chain.proceed(chain.request());
	};

	@After
	public void stop() {
		client().interceptors().remove(recorder);
		server.stop();
	}

	private static OkHttpClient client() {
		// Reads the private field named client of the HttpClientManager instance, so the recorder
		// is attached to the same OkHttpClient the app's requests go through.
		return ReflectionHelpers.getField(HttpClientManager.getInstance(), "client");
	}

	@Test
	public void scannedCodeOfNoListStartsNothingAndA91CodePaysByQqWithTheDeviceId() throws Exception {
		server = AppHost.startServer();
		client().interceptors().add(recorder);
		MainActivity main = AppHost.login(AppHost.ADMIN, AppHost.ADMIN_PASSWORD);
		Settings.Secure.putString(main.getContentResolver(), Settings.Secure.ANDROID_ID, "feedc0de");
		main.findViewById(R.id.key_9).performClick();
		// Drops the requests sent during login, so index 0 below is the payment request.
		sent.clear();

		scanned(main, "620000000000000001");
		AppHost.run(300);
		assertTrue(sent.isEmpty());
		assertNull(shadowOf(main).getNextStartedActivity());

		scanned(main, "910000000000000001");
		PaymentDetailsActivity details = AppHost.next(PaymentDetailsActivity.class, 5000);
		assertEquals("QQ钱包|刷卡支付", ((TextView) details.findViewById(R.id.tv_paytype)).getText().toString());
		JSONObject request = new JSONObject(sent.get(0));
		assertEquals("QQ01", request.getString("trans_id"));
		assertEquals("910000000000000001", request.getString("auth_code"));
		// Typing 9 makes 9 yuan, sent as 900 fen.
		assertEquals("900", request.getString("total_fee"));
		assertEquals("feedc0de", request.getString("device_info"));
	}

	/** Presses the scan button and has the scanner return the code. */
	private static void scanned(MainActivity main, String code) {
		main.findViewById(R.id.main_barcode).performClick();
		Intent scan = shadowOf(main).getNextStartedActivity();
		// Answers the activity the click started as if the scanner had read the code, under the
		// extra named result.
		shadowOf(main).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("result", code));
	}
}
