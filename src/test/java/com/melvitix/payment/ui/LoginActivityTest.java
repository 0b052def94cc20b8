/*
 * Drives the login screen under Robolectric against a local PayServer that each test starts and
 * stops, covering a successful login, the prompts for bad input and the remember-me option. setUp
 * also replaces the static JSON objects in PayConfig, so no merchant data from an earlier test is
 * still there. The helpers start a LoginActivity, fill in and click the login form, and send a raw
 * request through PaymentRequester while waiting for its callback. AppHost does the waiting on the
 * looper and reads the prompt dialog.
 */
package com.melvitix.payment.ui;

import android.content.Context;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.melvitix.payment.AppHost;
import com.melvitix.payment.R;
import com.melvitix.payment.server.PayServer;
import com.melvitix.payment.util.PayConfig;
import com.melvitix.payment.util.PaymentRequester;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
	private PayServer server;

	@Before
	public void setUp() throws Exception {
		server = AppHost.startServer();
		// Both objects must start empty: after a failed login the tests expect merId to be absent,
		// and after a success they expect body and cache to be equal.
		PayConfig.jsonBody = new org.json.JSONObject();
		PayConfig.jsonCache = new org.json.JSONObject();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private static LoginActivity start() {
		return Robolectric.buildActivity(LoginActivity.class).setup().get();
	}

	/**
	 * Both fields are set before the click, so each call overwrites whatever an earlier call left
	 * in them.
	 */
	private static void submit(LoginActivity login, String name, String password) {
		((EditText) login.findViewById(R.id.enter_phoneNum)).setText(name);
		((EditText) login.findViewById(R.id.Login_password_ed)).setText(password);
		login.findViewById(R.id.image_login).performClick();
	}

	/**
	 * The one-element array lets the anonymous callback hand its result back. Success stores
	 * result.toString() and failure stores "failure " plus the result. If runUntil gives up after
	 * 10000 ms, null is returned.
	 */
	private static String answer(boolean defaultKey, String json) {
		String[] out = new String[1];
		PaymentRequester.ResultCallback callback = new PaymentRequester.ResultCallback() {
			public void onSuccess(Object result) { out[0] = result.toString(); }
			public void onFailure(Object result) { out[0] = "failure " + result; }
		};
		// The login test expects the same body to be accepted through sendRequest but refused with
		// the key-error text through sendRequestDefaultKey.
		if (defaultKey) PaymentRequester.getInstance(null).sendRequestDefaultKey(PayConfig.payUrl, 0, json, callback);
		else PaymentRequester.getInstance(null).sendRequest(PayConfig.payUrl, 0, json, callback);
		AppHost.runUntil(10000, () -> out[0] != null);
		return out[0];
	}

	@Test
	public void loginOpensMainScreenAndLaterRequestsCarryMerchantKey() throws Exception {
		LoginActivity login = start();
		submit(login, AppHost.ADMIN, AppHost.ADMIN_PASSWORD);
		MainActivity main = AppHost.next(MainActivity.class, 10000);
		// The login screen closes itself once the main screen has been started.
		assertTrue(login.isFinishing());
		// A successful admin login fills jsonBody with merId 8860001 and leaves jsonCache equal to
		// it.
		assertEquals("8860001", PayConfig.jsonBody.getString("merId"));
		assertEquals(PayConfig.jsonBody, PayConfig.jsonCache);
		assertEquals(4, ((RadioGroup) main.findViewById(R.id.tab_radiogroup)).getChildCount());
		assertNotNull(main.findViewById(R.id.key_1));
		String merInfo = "{\"trans_id\":\"MerInfoQry\",\"merId\":\"8860001\"}";
		// ReturnCode 000000 in the reply means the server accepted the request.
		assertTrue(answer(false, merInfo).contains("\"ReturnCode\":\"000000\""));
		assertTrue(answer(true, merInfo).contains("密钥错误"));
	}

	@Test
	public void emptyFieldsPromptWithoutSendingAndWrongPasswordShowsServerMessage() {
		LoginActivity login = start();
		// The empty name is refused locally, so 300 ms is enough for the prompt to appear; it must
		// be closed through btnright before the next submit.
		submit(login, "", AppHost.ADMIN_PASSWORD);
		AppHost.run(300);
		assertEquals("温馨提示 | 登录名不能为空 | 确定", AppHost.promptText());
		AppHost.prompt().findViewById(R.id.btnright).performClick();
		submit(login, AppHost.ADMIN, "");
		AppHost.run(300);
		assertEquals("温馨提示 | 登录密码不能为空 | 确定", AppHost.promptText());
		AppHost.prompt().findViewById(R.id.btnright).performClick();
		// A wrong password needs a server round trip, so the test waits up to 10 s for a non-empty
		// prompt.
		submit(login, AppHost.ADMIN, "wrong-pass");
		assertTrue(AppHost.runUntil(10000, () -> AppHost.promptText() != null && !AppHost.promptText().isEmpty()));
		assertEquals("温馨提示 | 密码错误 | 确定", AppHost.promptText());
		assertFalse(login.isFinishing());
		// optString gives "" for a missing key, which shows the failed login left the empty
		// jsonBody from setUp untouched.
		assertEquals("", PayConfig.jsonBody.optString("merId"));
	}

	@Test
	public void rememberMeKeepsEncryptedCredentialsUntilUnticked() {
		LoginActivity login = start();
		CheckBox remember = login.findViewById(R.id.remember_password);
		assertFalse(remember.isChecked());
		// The checkbox drawable's resource id shows which image is drawn for each state.
		assertEquals(R.mipmap.cb_unchecked, shadowOf(remember.getButtonDrawable().getCurrent()).getCreatedFromResId());
		remember.performClick();
		assertEquals(R.mipmap.cb_checked, shadowOf(remember.getButtonDrawable().getCurrent()).getCreatedFromResId());
		submit(login, AppHost.ADMIN, AppHost.ADMIN_PASSWORD);
		AppHost.next(MainActivity.class, 10000);
		// Credentials are stored in the "login" preferences under loginPassword. The assertion
		// requires that something was stored and that it does not contain the plain password.
		String saved = RuntimeEnvironment.getApplication().getSharedPreferences("login", Context.MODE_PRIVATE)
				.getString("loginPassword", "");
		assertFalse(saved.isEmpty() || saved.contains(AppHost.ADMIN_PASSWORD));

		// A new login screen refills both fields and ticks the box from the saved preferences.
		login = start();
		remember = login.findViewById(R.id.remember_password);
		EditText password = login.findViewById(R.id.Login_password_ed);
		assertEquals(AppHost.ADMIN, ((EditText) login.findViewById(R.id.enter_phoneNum)).getText().toString());
		assertEquals(AppHost.ADMIN_PASSWORD, password.getText().toString());
		assertTrue(remember.isChecked());
		// cashier_delete clears only the password field; the name is not checked here.
		login.findViewById(R.id.cashier_delete).performClick();
		assertEquals("", password.getText().toString());

		// Unticking and then logging in again must wipe what was saved, so the third screen starts
		// blank and unticked.
		remember.performClick();
		submit(login, AppHost.ADMIN, AppHost.ADMIN_PASSWORD);
		AppHost.next(MainActivity.class, 10000);
		login = start();
		assertEquals("", ((EditText) login.findViewById(R.id.enter_phoneNum)).getText().toString());
		assertEquals("", ((EditText) login.findViewById(R.id.Login_password_ed)).getText().toString());
		assertFalse(((CheckBox) login.findViewById(R.id.remember_password)).isChecked());
	}
}
