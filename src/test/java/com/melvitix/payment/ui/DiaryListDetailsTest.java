/*
 * Opens the trade and refund details screens the way a diary list row does, with the number under
 * transSeqNo. It checks what they show for orders made on a local pay server after an admin login.
 * trade pays a 5.00 QR order and refunds part or all of it, and open waits until the screen's
 * answer has filled a field. texts and icon read the shown values. The tests cover a partly
 * refunded order, its refund record, the cases without a refund button and numbers that do not
 * exist.
 */
package com.melvitix.payment.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvitix.payment.AppHost;
import com.melvitix.payment.R;
import com.melvitix.payment.server.PayServer;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URL;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DiaryListDetailsTest {
	private PayServer server;
	private Activity details;

	@Before
	public void start() throws Exception {
		server = AppHost.startServer();
		AppHost.login(AppHost.ADMIN, AppHost.ADMIN_PASSWORD);
	}

	@After
	public void stop() {
		server.stop();
	}

	@Test
	public void paymentRowShowsTradeDetails() throws Exception {
		String[] nos = trade("100");
		open(DiaryTradeListDetailsActivity.class, nos[0]);
		assertEquals("5.00 | 8860001 | 秒收示范便利店 | 微信|扫码支付 | " + nos[0], texts(R.id.tv_payamt, R.id.tv_merid, R.id.tv_mername, R.id.tv_paytype, R.id.tv_orderno));
		// The third-party number and trade time differ per run, so only their form is checked.
		assertTrue(texts(R.id.tv_thirdno, R.id.tv_tradetime).matches("9\\d+ \\| \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		// Refunding 100 of 500 fen leaves the order partly refunded, with 1.00 shown as refunded.
		assertEquals("部分退款 | 部分退款 | 王小明 | 1.00元", texts(R.id.tv_paystatus, R.id.tradestatus, R.id.tv_cashier, R.id.refund_money));
		assertEquals(View.VISIBLE, details.findViewById(R.id.alRefundFee1).getVisibility());
		assertEquals(R.drawable.payment_succeed, icon(R.id.stateImage));
		assertEquals(View.VISIBLE, details.findViewById(R.id.main_payback).getVisibility());
	}

	@Test
	public void refundRowShowsRefundDetails() throws Exception {
		String[] nos = trade("100");
		open(DiaryRefundListDetailsActivity.class, nos[1]);
		assertEquals("1.00 | 5.00 | " + nos[0] + " | " + nos[1] + " | 微信|扫码支付 | 退款成功 | 退款收银员 | 王小明",
				texts(R.id.tv_refundamt, R.id.tv_paycash, R.id.tv_orderno, R.id.tv_refundno, R.id.tv_paytype, R.id.tv_refundstatus, R.id.refund_cashier, R.id.tv_cashier));
		assertEquals(R.drawable.payment_succeed, icon(R.id.refund_stateImage));
		assertEquals(View.GONE, details.findViewById(R.id.tv_failreason_frame).getVisibility());
	}

	/** No refund button when unpaid, fully refunded or without refundAuthority; unknown numbers prompt and close. */
	@Test
	public void refundButtonRulesAndUnknownNumbers() throws Exception {
		// A TPCP order whose code_url is never opened stays unpaid.
		open(DiaryTradeListDetailsActivity.class, AppHost.send("{\"trans_id\":\"TPCP\",\"total_fee\":\"300\"}").getString("out_trade_no"));
		assertEquals("未支付", texts(R.id.tv_paystatus));
		assertEquals(R.drawable.payment_fail, icon(R.id.stateImage));
		assertEquals(View.GONE, details.findViewById(R.id.main_payback).getVisibility());
		// Refunding all 500 fen hides the refund button.
		open(DiaryTradeListDetailsActivity.class, trade("500")[0]);
		assertEquals("全额退款 | 5.00元", texts(R.id.tv_paystatus, R.id.refund_money));
		assertEquals(View.GONE, details.findViewById(R.id.main_payback).getVisibility());

		for (Class<? extends Activity> type : new Class[] {DiaryTradeListDetailsActivity.class, DiaryRefundListDetailsActivity.class}) {
			// none matches no order or refund, so each screen gets a not-found answer from the
			// server.
			Activity screen = Robolectric.buildActivity(type, new Intent(RuntimeEnvironment.getApplication(), type).putExtra("transSeqNo", "none")).setup().get();
			// The loading dialog shows until the answer comes, so wait for the prompt's text.
			assertTrue(AppHost.runUntil(5000, () -> String.valueOf(AppHost.promptText()).contains("不存在")));
			assertTrue(AppHost.promptText(), AppHost.promptText().matches("温馨提示 \\| (订单|退款单)不存在 \\| 确定"));
			AppHost.prompt().findViewById(R.id.btnright).performClick();
			// Dismissing the prompt closes the screen.
			assertTrue(screen.isFinishing());
		}

		String partly = trade("100")[0];
		// Logs in again as the cashier before the partly refunded order is opened; its button
		// stays hidden even though part of the order is left to refund.
		AppHost.login(AppHost.CASHIER, AppHost.CASHIER_PASSWORD);
		open(DiaryTradeListDetailsActivity.class, partly);
		assertEquals("部分退款", texts(R.id.tv_paystatus));
		assertEquals(View.GONE, details.findViewById(R.id.main_payback).getVisibility());
	}

	/** Starts the screen with the intent a list row makes and waits for the answer. */
	private void open(Class<? extends Activity> type, String no) {
		details = Robolectric.buildActivity(type, new Intent(RuntimeEnvironment.getApplication(), type).putExtra("transSeqNo", no)).setup().get();
		// The merchant id or the refund number is only filled once the answer has arrived; the
		// wait's result is asserted so a timeout fails here.
		assertTrue(AppHost.runUntil(5000, () -> !texts(type == DiaryTradeListDetailsActivity.class ? R.id.tv_merid : R.id.tv_refundno).isEmpty()));
	}

	private String texts(int... ids) {
		StringBuilder text = new StringBuilder();
		// The separator goes before every value but the first, giving for example 5.00 | 8860001.
		for (int id : ids) text.append(text.length() > 0 ? " | " : "").append(((TextView) details.findViewById(id)).getText());
		return text.toString();
	}

	private int icon(int id) {
		// Returns the resource id the image's drawable was created from, for comparing with
		// R.drawable ids.
		return shadowOf(((ImageView) details.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** A 5.00 QR payment paid by its code_url, then a refund of part or all of it. */
	private static String[] trade(String refundFee) throws Exception {
		JSONObject qr = AppHost.send("{\"trans_id\":\"TPCP\",\"total_fee\":\"500\"}");
		new URL(qr.getString("code_url")).openStream().close();
		// Returns the order number first and the refund number second; the refund request names
		// the order and carries the admin password.
		return new String[] {qr.getString("out_trade_no"), AppHost.send("{\"trans_id\":\"SQTK\",\"total_fee\":\"500\",\"refund_fee\":\"" + refundFee
				+ "\",\"password\":\"" + AppHost.ADMIN_PASSWORD + "\",\"out_trade_no\":\"" + qr.getString("out_trade_no") + "\"}").getString("out_refund_no")};
	}
}
