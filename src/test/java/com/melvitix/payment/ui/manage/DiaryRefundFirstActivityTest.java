/*
 * Checks the refund form that opens from a paid trade's details, against the local PayServer, with
 * an admin logged in before each test. paidTrade presses keypad keys on the main screen, pays the
 * QR code that opens and returns its order number. details and refundForm open the trade details
 * and the refund form from them. fill and submit enter the amount and password, and submit also
 * waits for the result screen. Amounts are checked as shown text, with two decimals.
 */
package com.melvitix.payment.ui.manage;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.melvitix.payment.AppHost;
import com.melvitix.payment.R;
import com.melvitix.payment.server.PayServer;
import com.melvitix.payment.ui.DiaryTradeListDetailsActivity;
import com.melvitix.payment.ui.MainActivity;
import com.melvitix.payment.ui.ResetPasswordActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DiaryRefundFirstActivityTest {
	private PayServer server;
	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		server = AppHost.startServer();
		// The tests use this main screen's keypad to create each trade.
		main = AppHost.login(AppHost.ADMIN, AppHost.ADMIN_PASSWORD);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void partRefundThenTheRestFromTheTradeDetails() throws Exception {
		// The keys type 12.50, and key_13 then asks for the QR code.
		String tradeNo = paidTrade(R.id.key_1, R.id.key_2, R.id.key_10, R.id.key_5, R.id.key_13);
		DiaryRefundFirstActivity form = refundForm(tradeNo);
		assertEquals(tradeNo, text(form, R.id.tv_tradeno));
		// Paid, already refunded and refundable amounts: 12.50 paid, 0.00 refunded, 12.50 left.
		assertEquals("12.50 0.00 12.50", text(form, R.id.tv_payamt) + " " + text(form, R.id.tv_backamt) + " " + text(form, R.id.tv_restamt));
		DiaryRefundSecondActivity done = submit(form, "5", AppHost.ADMIN_PASSWORD);
		assertTrue(text(done, R.id.tv_refundno).startsWith("R"));
		assertEquals("¥5.00", text(done, R.id.tv_refundamt));
		assertTrue(text(done, R.id.tv_refundtime).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		DiaryTradeListDetailsActivity details = details(tradeNo);
		assertEquals("5.00元", text(details, R.id.refund_money));
		assertEquals("部分退款", text(details, R.id.tv_paystatus));
		main.findViewById(R.id.radio_2).performClick();
		// The trade list on the second tab shows the refund as -5.00 once it has loaded.
		assertTrue(AppHost.runUntil(10000, () -> shows(main.getWindow().getDecorView(), "-5.00")));
		details.findViewById(R.id.main_payback).performClick();
		form = AppHost.next(DiaryRefundFirstActivity.class, 1000);
		// After the 5.00 refund, the form shows 5.00 refunded and 7.50 left (12.50 − 5.00).
		assertEquals("5.00 7.50", text(form, R.id.tv_backamt) + " " + text(form, R.id.tv_restamt));
		form.findViewById(R.id.tx_refundall).performClick();
		assertEquals("7.50", text(form, R.id.et_refundamt));
		// A null amount leaves the field as the refund-all link filled it.
		assertEquals("¥7.50", text(submit(form, null, AppHost.ADMIN_PASSWORD), R.id.tv_refundamt));
		assertEquals("全额退款", text(details(tradeNo), R.id.tv_paystatus));
	}

	@Test
	public void refusalsShowTheirPromptsAndOtherChannelsRefundWholeFen() throws Exception {
		// key_8 types 8, and key_15 asks for the QR code.
		String qqTrade = paidTrade(R.id.key_8, R.id.key_15);
		DiaryRefundFirstActivity form = refundForm(qqTrade);
		// Each pair is an amount and a password, matched by index with the prompt below. The form
		// checks them in order: empty amount, empty password, malformed amount, amount above what
		// was paid, then the server's wrong password and the over-refund answer.
		String[][] cases = {{"", "x"}, {"1", ""}, {".", "x"}, {"8.01", "x"}, {"1", "wrong1234"}, {"5.01", AppHost.ADMIN_PASSWORD}};
		String[] prompts = {"退款金额不能为空", "密码不能为空", "退款金额输入有误", "退款金额不能大于实际支付金额", "密码错误", "退款金额超过可退金额"};
		for (int i = 0; i < cases.length; i++) {
			// After 3 of the 8 yuan are refunded, 5 remain, so 5.01 goes over what can still be
			// refunded.
			if (i == 5) { // 3 of the 8 yuan refunded first
				submit(form, "3", AppHost.ADMIN_PASSWORD);
				// A new form is opened, so the refunded and remaining amounts are loaded again.
				form = refundForm(qqTrade);
			}
			fill(form, cases[i][0], cases[i][1]);
			assertTrue(AppHost.runUntil(10000, () -> AppHost.promptText() != null && AppHost.promptText().contains("温馨提示")));
			assertTrue(AppHost.promptText(), AppHost.promptText().contains(prompts[i]));
			AppHost.prompt().findViewById(R.id.btnright).performClick();
		}
		// an Alipay trade of 1.05 yuan refunded whole: 105 fen, not a float cut to 104
		main.findViewById(R.id.key_clear).performClick();
		// The keys type 1.05, and key_14 asks for the QR code.
		String alipayTrade = paidTrade(R.id.key_1, R.id.key_10, R.id.key_11, R.id.key_5, R.id.key_14);
		form = refundForm(alipayTrade);
		form.findViewById(R.id.tx_refundall).performClick();
		submit(form, null, AppHost.ADMIN_PASSWORD);
		// The trade only reaches full refund if the whole 105 fen was sent back.
		assertEquals("全额退款", text(details(alipayTrade), R.id.tv_paystatus));
	}

	@Test
	public void forgottenPasswordOpensTheResetForRefunds() throws Exception {
		DiaryRefundFirstActivity form = refundForm(paidTrade(R.id.key_3, R.id.key_13));
		assertEquals("忘记密码", text(form, R.id.main_payback));
		form.findViewById(R.id.main_payback).performClick();
		assertEquals("payback", AppHost.next(ResetPasswordActivity.class, 1000).resetType);
	}

	/** Takes a QR payment of the keys pressed, has the customer pay it, and returns its order number. */
	private String paidTrade(int... keys) throws Exception {
		for (int key : keys) main.findViewById(key).performClick();
		// Opening the QR screen is asynchronous, so the test waits for it before taking the
		// started activity.
		AppHost.runUntil(10000, () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		Intent qr = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// Reading the code_url stream counts as the customer paying.
		new URL(qr.getStringExtra("code_url")).openConnection().getInputStream().close();
		return qr.getStringExtra("out_trade_no");
	}

	/** The trade details as a row of the diary list opens them. */
	private static DiaryTradeListDetailsActivity details(String tradeNo) {
		DiaryTradeListDetailsActivity details = Robolectric.buildActivity(DiaryTradeListDetailsActivity.class,
				new Intent().putExtra("transSeqNo", tradeNo)).setup().get();
		// The amount text is filled only after the details have loaded, so an empty value means it
		// is still loading.
		AppHost.runUntil(10000, () -> text(details, R.id.tv_payamt).length() > 0);
		return details;
	}

	private static DiaryRefundFirstActivity refundForm(String tradeNo) {
		details(tradeNo).findViewById(R.id.main_payback).performClick();
		return AppHost.next(DiaryRefundFirstActivity.class, 1000);
	}

	private static void fill(DiaryRefundFirstActivity form, String amount, String password) {
		if (amount != null) ((EditText) form.findViewById(R.id.et_refundamt)).setText(amount);
		((EditText) form.findViewById(R.id.et_password)).setText(password);
		form.findViewById(R.id.bt_submit).performClick();
	}

	private static DiaryRefundSecondActivity submit(DiaryRefundFirstActivity form, String amount, String password) {
		fill(form, amount, password);
		return AppHost.next(DiaryRefundSecondActivity.class, 10000);
	}

	/**
	 * Searches the view tree depth-first for a visible TextView whose text is exactly the given
	 * string.
	 */
	private static boolean shows(View view, String text) {
		if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().equals(text)) return true;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
		}
		return false;
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
