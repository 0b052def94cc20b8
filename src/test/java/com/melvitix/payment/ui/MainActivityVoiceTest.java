/*
 * Tests the voice switch on the main screen's management tab and the amounts that are spoken after
 * payments, against the local PayServer. switchVoice flips the toggle and waits for
 * PayConfig.jsonCache voice_flag to change. payQrCode types an amount, asks for a QR code and pays
 * it by fetching its code_url, and startedService waits for the next service intent. Polling is
 * driven by posting a ResponseBean with code 559512 to EventBus, and the voice_flag in jsonCache
 * decides whether that starts or stops it. In these tests "0" goes with the switch on and "1" with
 * it off.
 */
package com.melvitix.payment.ui;

import android.app.Activity;
import android.content.Intent;
import android.widget.ToggleButton;

import com.melvitix.payment.AppHost;
import com.melvitix.payment.R;
import com.melvitix.payment.audio.AmountSpeechTest;
import com.melvitix.payment.audio.AudioIntentService;
import com.melvitix.payment.audio.AudioIntentServiceArray;
import com.melvitix.payment.server.PayServer;
import com.melvitix.payment.util.PayConfig;
import com.melvitix.payment.util.ResponseBean;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import com.sun.net.httpserver.HttpServer;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityVoiceTest {

	private PayServer server;

	@Before
	public void start() throws Exception {
		server = AppHost.startServer();
	}

	@After
	public void stop() throws Exception {
		// Every main screen still registered stops the polling this test may have started.
		PayConfig.jsonCache.put("voice_flag", "1");
		ResponseBean off = new ResponseBean();
		off.setCode(559512);
		EventBus.getDefault().post(off);
		server.stop();
	}

	@Test
	public void switchIsKeptByTheServer() throws Exception {
		MainActivity main = AppHost.login(AppHost.ADMIN, AppHost.ADMIN_PASSWORD);
		assertTrue(switchVoice(main).isChecked());
		// Logging in a second time reloads voice_flag "0" from the server, and the toggle comes
		// back checked because the click that follows turns it off.
		main = AppHost.login(AppHost.ADMIN, AppHost.ADMIN_PASSWORD);
		assertEquals("0", PayConfig.jsonCache.optString("voice_flag"));
		ToggleButton toggle = switchVoice(main);
		assertFalse(toggle.isChecked());
		assertEquals("1", PayConfig.jsonCache.optString("voice_flag"));
	}

	@Test
	public void scannedPaymentIsSpoken() throws Exception {
		// Pressing key_1 then key_2 types 12. The scanner result is given to the activity directly
		// through receiveResult.
		MainActivity main = AppHost.login(AppHost.CASHIER, AppHost.CASHIER_PASSWORD);
		switchVoice(main);
		main.findViewById(R.id.radio_1).performClick();
		main.findViewById(R.id.key_1).performClick();
		main.findViewById(R.id.key_2).performClick();
		main.findViewById(R.id.main_barcode).performClick();
		ShadowActivity.IntentForResult scan = shadowOf(main).getNextStartedActivityForResult();
		shadowOf(main).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("result", "134567890123456789"));
		Intent intent = startedService(5000);
		assertEquals(AudioIntentService.class.getName(), intent.getComponent().getClassName());
		// The amount extra is the text 12 yuan, and spoken() turns the intent into sound names:
		// digit 1, ten, digit 2, then yuan.
		assertEquals("壹拾贰元", intent.getStringExtra("amount"));
		assertEquals(Arrays.asList("diaoluo_da", "tts_success", "tts_1", "tts_ten", "tts_2", "tts_yuan"),
				AmountSpeechTest.spoken(AudioIntentService.class, intent, null));
	}

	@Test
	public void paidQrCodesAreAnnouncedByPolling() throws Exception {
		// Two QR payments, 1 yuan and then 2.50, with key_10 acting as the decimal point, as
		// tts_dot in the spoken list shows.
		MainActivity main = AppHost.login(AppHost.ADMIN, AppHost.ADMIN_PASSWORD);
		switchVoice(main);
		main.findViewById(R.id.radio_1).performClick();
		payQrCode(main, R.id.key_1);
		main.findViewById(R.id.key_clear).performClick();
		payQrCode(main, R.id.key_2, R.id.key_10, R.id.key_5);
		// These announcements come from polling, not from the payment itself, so the wait is
		// longer than for the scanned payment.
		Intent intent = startedService(15000);
		assertEquals(AudioIntentServiceArray.class.getName(), intent.getComponent().getClassName());
		// The totals are in fen: 100 is 1.00 yuan and 250 is 2.50 yuan.
		assertArrayEquals(new int[] {100, 250}, intent.getIntArrayExtra("total"));
		assertEquals(Arrays.asList("diaoluo_da", "tts_success", "tts_1", "tts_yuan",
				"diaoluo_da", "tts_success", "tts_2", "tts_dot", "tts_5", "tts_yuan"),
				AmountSpeechTest.spoken(AudioIntentServiceArray.class, intent, null));
	}

	/**
	 * A poll answered without total_fee is passed over; the switch turned on again while polling
	 * replaces the running timer, and a closed main screen polls no more.
	 */
	@Test
	public void pollingRunsOnceATickAndEndsWithTheScreen() throws Exception {
		AppHost.login(AppHost.ADMIN, AppHost.ADMIN_PASSWORD);
		AtomicInteger polls = new AtomicInteger();
		// This server gives every request the same reply, which has no total_fee, and counts only
		// the requests that contain VOICE01.
		HttpServer bare = AppHost.answering("{\"ReturnCode\":\"000000\",\"ReturnMsg\":\"成功\"}", request -> {
			if (request.contains("VOICE01")) polls.incrementAndGet();
		});
		try {
			PayConfig.jsonCache.put("voice_flag", "0");
			// This screen starts polling with flag "0" and is then destroyed, so after that it
			// must send nothing.
			ActivityController<MainActivity> closed = Robolectric.buildActivity(MainActivity.class).setup();
			ResponseBean on = new ResponseBean();
			on.setCode(559512);
			EventBus.getDefault().post(on);
			closed.pause().stop().destroy();
			PayConfig.jsonCache.put("voice_flag", "1");
			EventBus.getDefault().post(on); // every other main screen stops polling
			PayConfig.jsonCache.put("voice_flag", "0");
			// Only this screen should be polling now, started by setup while the flag is "0".
			ActivityController<MainActivity> open = Robolectric.buildActivity(MainActivity.class).setup();
			assertTrue(AppHost.runUntil(12000, () -> polls.get() > 0));
			// The count must still be 1 after another 1.5 s, so neither the destroyed screen nor a
			// second timer is polling.
			AppHost.run(1500);
			assertEquals(1, polls.get());
			open.pause().stop().destroy();
		} finally {
			bare.stop(0);
		}
	}

	/** Clicks the voice switch on the management tab and waits for the server's answer. */
	private static ToggleButton switchVoice(MainActivity main) {
		main.findViewById(R.id.radio_4).performClick();
		// A short run lets the tab switch settle before the toggle is read.
		AppHost.run(50);
		ToggleButton toggle = main.findViewById(R.id.tb_audio);
		// The state before the click is also the flag value the server stores for the new state,
		// because "0" goes with the switch on.
		String flag = toggle.isChecked() ? "1" : "0";
		toggle.performClick();
		assertTrue(AppHost.runUntil(5000, () -> flag.equals(PayConfig.jsonCache.optString("voice_flag"))));
		return toggle;
	}

	/** Types the amount, asks for a WeChat QR code and pays it as the customer's wallet would. */
	private static void payQrCode(MainActivity main, int... keys) throws Exception {
		for (int key : keys) main.findViewById(key).performClick();
		main.findViewById(R.id.key_13).performClick();
		Intent[] qr = new Intent[1];
		// Once the intent has been found, qr[0] != null short-circuits, so a later check cannot
		// replace it with null.
		assertTrue(AppHost.runUntil(5000, () -> qr[0] != null
				|| (qr[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null));
		HttpURLConnection connection = (HttpURLConnection) new URL(qr[0].getStringExtra("code_url")).openConnection();
		// A 200 answer from code_url stands for the customer's payment in these tests.
		assertEquals(200, connection.getResponseCode());
	}

	private static Intent startedService(long ms) {
		Intent[] intent = new Intent[1];
		assertTrue(AppHost.runUntil(ms, () -> intent[0] != null
				|| (intent[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null));
		return intent[0];
	}
}
