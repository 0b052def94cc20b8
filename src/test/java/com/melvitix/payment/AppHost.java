package com.melvitix.payment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvitix.payment.server.PayServer;
import com.melvitix.payment.ui.LoginActivity;
import com.melvitix.payment.ui.MainActivity;
import com.melvitix.payment.util.PayConfig;
import com.melvitix.payment.util.PaymentRequester;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for the start class and the tests: runs the main looper while background work
 * (network calls, timers) goes on, reads what a prompt shows, starts the screens the app starts, and
 * starts the payment server stand-in and logs in for the tests that need it.
 */
public class AppHost {

	/** Administrator and cashier of stubs/server/seed.json. */
	public static final String ADMIN = "13800000001", ADMIN_PASSWORD = "admin1234";
	public static final String CASHIER = "13900000002", CASHIER_PASSWORD = "cashier123";

	/** Starts the stand-in on a free port and points the app at it; stop it after the test. */
	public static PayServer startServer(String... options) throws Exception {
		PayServer server = options.length == 0 ? new PayServer(0) : new PayServer(0, options[0], options[1]);
		server.start();
		PayConfig.payUrl = server.url();
		return server;
	}

	/**
	 * Starts a server on this machine that answers every request with body, hands each request's
	 * text to requests, and points the app at it; stop it after the test.
	 */
	public static HttpServer answering(String body, java.util.function.Consumer<String> requests) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/pay", exchange -> {
			requests.accept(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			byte[] answer = body.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		server.start();
		PayConfig.payUrl = "http://localhost:" + server.getAddress().getPort() + "/pay";
		return server;
	}

	/** Logs in through the login screen as a user would, and returns the main screen it opens. */
	public static MainActivity login(String user, String password) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((android.widget.EditText) login.findViewById(R.id.enter_phoneNum)).setText(user);
		((android.widget.EditText) login.findViewById(R.id.Login_password_ed)).setText(password);
		login.findViewById(R.id.image_login).performClick();
		return next(MainActivity.class, 10000);
	}

	/**
	 * Sends a request through the app's own PaymentRequester as the screens do, with the logged-in
	 * merchant and cashier, and returns the answer, which must be a success.
	 */
	public static JSONObject send(String json) throws Exception {
		JSONObject request = new JSONObject(json).put("sub_mch_id", PayConfig.jsonBody.getString("merId")).put("cashierId", PayConfig.jsonBody.getString("userId"));
		String[] answer = new String[1];
		PaymentRequester.getInstance(RuntimeEnvironment.getApplication()).sendRequest(PayConfig.payUrl, 0, request.toString(), new PaymentRequester.ResultCallback() {
			public void onSuccess(Object result) { answer[0] = result.toString(); }
			public void onFailure(Object result) { answer[0] = "{}"; }
		});
		runUntil(5000, () -> answer[0] != null);
		if (!answer[0].contains("\"ReturnCode\":\"000000\"")) throw new AssertionError(answer[0]);
		return new JSONObject(answer[0]);
	}

	/** Waits at most ms for the app to start an activity, then starts that one as the app asked. */
	public static <T extends Activity> T next(Class<T> type, long ms) {
		Intent[] intent = new Intent[1];
		runUntil(ms, () -> intent[0] != null || (intent[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		if (intent[0] == null) throw new AssertionError("no screen was started");
		if (!intent[0].getComponent().getClassName().equals(type.getName())) {
			throw new AssertionError("started " + intent[0].getComponent().getClassName());
		}
		return Robolectric.buildActivity(type, intent[0]).setup().get();
	}

	/** Runs the main looper for about ms milliseconds of real time, and the looper's clock with it. */
	public static void run(long ms) {
		long end = System.currentTimeMillis() + ms;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			SystemClock.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
		} while (System.currentTimeMillis() < end);
	}

	/** Runs the main looper until the condition holds, at most ms milliseconds; returns the condition. */
	public static boolean runUntil(long ms, java.util.function.BooleanSupplier condition) {
		long end = System.currentTimeMillis() + ms;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) run(50);
		return condition.getAsBoolean();
	}

	/** The showing dialog opened last, or null. */
	public static Dialog prompt() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	/** Every text of the showing dialog opened last, joined with " | ", or null. */
	public static String promptText() {
		Dialog dialog = prompt();
		if (dialog == null) return null;
		StringBuilder text = new StringBuilder();
		texts(dialog.getWindow().getDecorView(), text);
		return text.toString();
	}

	private static void texts(View view, StringBuilder text) {
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			text.append(text.length() > 0 ? " | " : "").append(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), text);
		}
	}
}
