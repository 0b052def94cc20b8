/*
 * Follows the password reset flow from the login screen: the SMS code request with its countdown,
 * the code step, the new password and the result screen. The tests then log in with the new
 * password and check that the old one is refused. The helpers type into fields, click a view and
 * close whatever prompt appears, returning its text or null when none was shown. server.smsCode
 * reads the code the local PayServer issued, so the test can type the right one.
 */
package com.melvitix.payment.ui;

import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import com.melvitix.payment.AppHost;
import com.melvitix.payment.R;
import com.melvitix.payment.fragment.ResetPasswordResultFragment;
import com.melvitix.payment.server.PayServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ResetPasswordActivityTest {
	/**
	 * Ten characters, above the eight-character minimum that the reset form checks.
	 */
	private static final String NEW_PASSWORD = "newpass123";
	private PayServer server;

	@Before
	public void setUp() throws Exception {
		server = AppHost.startServer();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** From the login screen's "忘记密码" to the reset screen, with the SMS code asked for the cashier. */
	private ResetPasswordActivity openAndSendCode(LoginActivity login) {
		login.findViewById(R.id.tv_forgetpwd).performClick();
		ResetPasswordActivity reset = AppHost.next(ResetPasswordActivity.class, 5000);
		type(reset, R.id.phone, AppHost.CASHIER);
		reset.findViewById(R.id.btn_captcha).performClick();
		// accountValue is filled from the server's answer, so waiting until it is non-empty waits
		// for the SMS request to finish.
		assertTrue(AppHost.runUntil(10000, () -> !reset.accountValue.isEmpty()));
		assertEquals("", reset.verifyValue); // the answer brings no code to the device
		return reset;
	}

	private static void type(ResetPasswordActivity reset, int id, String text) {
		((EditText) reset.findViewById(id)).setText(text);
	}

	/** Clicks the view and returns the prompt it brings up, closing it. */
	private static String click(ResetPasswordActivity reset, int id) {
		reset.findViewById(id).performClick();
		// The checks that give a prompt happen on the device, so 100 ms is enough for it to show.
		AppHost.run(100);
		return closePrompt();
	}

	private static String closePrompt() {
		String text = AppHost.promptText();
		// When no prompt appeared, nothing is clicked and null is returned.
		if (text != null) AppHost.prompt().findViewById(R.id.btnright).performClick();
		return text;
	}

	private static void submit(LoginActivity login, String password) {
		((EditText) login.findViewById(R.id.enter_phoneNum)).setText(AppHost.CASHIER);
		((EditText) login.findViewById(R.id.Login_password_ed)).setText(password);
		login.findViewById(R.id.image_login).performClick();
	}

	@Test
	public void resetBySmsCodeThenLoginWithNewPassword() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		ResetPasswordActivity reset = openAndSendCode(login);
		Button captcha = reset.findViewById(R.id.btn_captcha);
		// While the countdown runs, the button shows the seconds left and cannot be clicked.
		assertTrue(captcha.getText().toString().endsWith("秒后重发"));
		assertFalse(captcha.isClickable());
		type(reset, R.id.smsCode, server.smsCode(AppHost.CASHIER));
		// A null result means the code step moved on without a prompt.
		assertEquals(null, click(reset, R.id.button_next));
		type(reset, R.id.newPassword, NEW_PASSWORD);
		type(reset, R.id.confirmPassword, NEW_PASSWORD);
		reset.findViewById(R.id.password_submit).performClick();
		// The button to return to login exists only once the result fragment is shown.
		assertTrue(AppHost.runUntil(10000, () -> reset.findViewById(R.id.return_login) != null));
		Button back = reset.findViewById(R.id.return_login);
		assertEquals("返回登录界面", back.getText().toString());
		back.performClick();
		assertTrue(reset.isFinishing());

		// The old password is refused after the reset, which shows the change reached the server.
		submit(login, AppHost.CASHIER_PASSWORD);
		assertTrue(AppHost.runUntil(10000, () -> AppHost.promptText() != null && !AppHost.promptText().isEmpty()));
		assertEquals("温馨提示 | 密码错误 | 确定", AppHost.promptText());
		AppHost.prompt().findViewById(R.id.btnright).performClick();
		submit(login, NEW_PASSWORD);
		AppHost.next(MainActivity.class, 10000);
	}

	@Test
	public void badInputIsRefusedWithItsPrompt() {
		ResetPasswordActivity reset = Robolectric.buildActivity(ResetPasswordActivity.class).setup().get();
		// An empty phone field is refused before any request is sent.
		assertEquals("温馨提示 | 登录名不能为空 | 确定", click(reset, R.id.btn_captcha));
		// A well-formed number the server does not know produces the server's not-registered
		// message.
		type(reset, R.id.phone, "13700000000");
		reset.findViewById(R.id.btn_captcha).performClick();
		assertTrue(AppHost.runUntil(10000, () -> AppHost.promptText() != null && !AppHost.promptText().isEmpty()));
		assertEquals("温馨提示 | 该手机号未注册 | 确定", closePrompt());

		reset = openAndSendCode(Robolectric.buildActivity(LoginActivity.class).setup().get());
		Button captcha = reset.findViewById(R.id.btn_captcha);
		// Letting 60 seconds of main-looper time pass ends the countdown, and the button becomes
		// clickable with its original label again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		assertEquals("获取验证码", captcha.getText().toString());
		assertTrue(captcha.isClickable());
		assertEquals("温馨提示 | 验证码不能为空 | 确定", click(reset, R.id.button_next));
		// Five digits fail the six-digit length check.
		type(reset, R.id.smsCode, "12345");
		assertEquals("温馨提示 | 请输入6位验证码 | 确定", click(reset, R.id.button_next));
		// Picks whichever of two six-digit codes differs from the one issued, so the code is
		// certain to be wrong.
		type(reset, R.id.smsCode, server.smsCode(AppHost.CASHIER).equals("000000") ? "000001" : "000000");
		// The code step checks only the format, and the wrong code is reported only when the new
		// password is submitted.
		assertEquals(null, click(reset, R.id.button_next)); // the server checks the code
		assertEquals("温馨提示 | 新密码不能为空 | 确定", click(reset, R.id.password_submit));
		// Seven characters, one short of the minimum.
		type(reset, R.id.newPassword, "short12");
		assertEquals("温馨提示 | 请输入不少于8位数的密码 | 确定", click(reset, R.id.password_submit));
		type(reset, R.id.newPassword, NEW_PASSWORD);
		assertEquals("温馨提示 | 确认密码不能为空 | 确定", click(reset, R.id.password_submit));
		type(reset, R.id.confirmPassword, NEW_PASSWORD + "x");
		assertEquals("温馨提示 | 两次输入的密码不一致 | 确定", click(reset, R.id.password_submit));
		type(reset, R.id.confirmPassword, NEW_PASSWORD);
		reset.findViewById(R.id.password_submit).performClick();
		assertTrue(AppHost.runUntil(10000, () -> AppHost.promptText() != null && !AppHost.promptText().isEmpty()));
		assertEquals("温馨提示 | 验证码错误 | 确定", closePrompt());
		assertEquals(null, reset.findViewById(R.id.return_login));

		Intent payback = new Intent(RuntimeEnvironment.getApplication(), ResetPasswordActivity.class).putExtra("type", "payback");
		reset = Robolectric.buildActivity(ResetPasswordActivity.class, payback).setup().get();
		// With type "payback", the same result fragment labels its button for returning to the
		// refund screen.
		reset.showFragment(new ResetPasswordResultFragment());
		AppHost.run(50);
		assertEquals("返回退款界面", ((Button) reset.findViewById(R.id.return_login)).getText().toString());
	}
}
