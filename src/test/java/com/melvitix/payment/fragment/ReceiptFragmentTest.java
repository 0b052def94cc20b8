/*
 * Drives the receipt keypad of the main screen after an admin login against a local pay server
 * started for each test. It checks how keys build and limit the amount text. It also checks how
 * the three QR keys turn the amount into a QR code screen, refuse zero or malformed amounts and
 * send the amount in fen. The last flow is how paying the QR code's URL leads the next poll to the
 * payment details and on to the refund form. press and text are small helpers over the main
 * activity's views.
 */
package com.melvitix.payment.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.melvitix.payment.AppHost;
import com.melvitix.payment.R;
import com.melvitix.payment.server.PayServer;
import com.melvitix.payment.ui.DiaryTradeListDetailsActivity;
import com.melvitix.payment.ui.MainActivity;
import com.melvitix.payment.ui.PaymentDetailsActivity;
import com.melvitix.payment.ui.manage.DiaryRefundFirstActivity;
import com.melvitix.payment.ui.manage.PayQrImageActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReceiptFragmentTest {
	private PayServer server;
	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		server = AppHost.startServer();
		main = AppHost.login(AppHost.ADMIN, AppHost.ADMIN_PASSWORD);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void keypadTypesLimitsDeletesClearsAndAdds() {
		View scan = main.findViewById(R.id.main_barcode);
		// Seven digits are pressed but only six are kept, so the seventh is dropped.
		press(R.id.key_1, R.id.key_2, R.id.key_3, R.id.key_4, R.id.key_5, R.id.key_6, R.id.key_7);
		assertEquals("123456", text(main, R.id.et_payamout));
		assertTrue(scan.isClickable());
		// key_10 adds the point once and its second press is ignored. 9 and 8 fill two decimals, 7
		// is dropped as a third decimal, and key_12 deletes the 8, leaving 123456.9.
		press(R.id.key_10, R.id.key_10, R.id.key_9, R.id.key_8, R.id.key_7, R.id.key_12);
		assertEquals("123456.9", text(main, R.id.et_payamout));
		press(R.id.key_clear);
		assertEquals("0.00", text(main, R.id.et_payamout));
		// A zero amount leaves the scan button unclickable.
		assertFalse(scan.isClickable());
		press(R.id.key_11, R.id.key_5);
		assertEquals("0.5", text(main, R.id.et_payamout));
		// Two deletes from 0.5 bring the text back to 0.00 and disable scanning again.
		press(R.id.key_12, R.id.key_12);
		assertEquals("0.00", text(main, R.id.et_payamout));
		assertFalse(scan.isClickable());
		// Types 12.5, then key_add starts a second term of 3, and the text shows the sum 12.5 + 3
		// = 15.50 with two decimals.
		press(R.id.key_1, R.id.key_2, R.id.key_10, R.id.key_5, R.id.key_add, R.id.key_3);
		assertEquals("15.50", text(main, R.id.et_payamout));
		assertTrue(scan.isClickable());
		press(R.id.key_clear, R.id.key_11, R.id.key_add, R.id.key_5); // 0 + 5
		assertEquals("5.00", text(main, R.id.et_payamout));
	}

	@Test
	public void wechatQrCodeIsPaidAndTheNextPollShowsTheDetails() throws Exception {
		// 12.5, then key_13, the key whose QR screen asks for a WeChat scan as checked below.
		press(R.id.key_1, R.id.key_2, R.id.key_10, R.id.key_5, R.id.key_13);
		PayQrImageActivity qr = AppHost.next(PayQrImageActivity.class, 10000);
		assertEquals("￥12.5", text(qr, R.id.tv_amount));
		assertEquals("请使用微信扫一扫进行支付", text(qr, R.id.tv));
		Bitmap bitmap = ((BitmapDrawable) ((ImageView) qr.findViewById(R.id.qrscanImage)).getDrawable()).getBitmap();
		int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		// Reads the QR code back from the shown bitmap with ZXing to get the URL it encodes.
		String url = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
		assertTrue(url, url.startsWith("http://localhost:" + server.getPort() + "/"));
		// A GET of the encoded URL on the local server pays the order; the QR screen's next poll
		// then opens the details and finishes itself.
		assertEquals(200, ((HttpURLConnection) new URL(url).openConnection()).getResponseCode());
		PaymentDetailsActivity details = AppHost.next(PaymentDetailsActivity.class, 15000);
		assertTrue(qr.isFinishing());
		assertEquals("12.5", text(details, R.id.tv_tradeam));
		assertEquals("12.5", text(details, R.id.tv_actualam));
		// The details show the same order number the QR screen received in its intent.
		assertEquals(qr.getIntent().getStringExtra("out_trade_no"), text(details, R.id.tv_orderno));
		assertEquals("微信|扫码支付", text(details, R.id.tv_paytype));
		assertTrue(text(details, R.id.pay_data).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		assertEquals("王小明", text(details, R.id.cashier_name));
	}

	@Test
	public void refundButtonOfPaymentDetailsOpensTheRefundForm() throws Exception {
		press(R.id.key_8, R.id.key_15);
		PayQrImageActivity qr = AppHost.next(PayQrImageActivity.class, 10000);
		assertEquals("请使用QQ钱包扫一扫进行支付", text(qr, R.id.tv));
		// Pays by opening code_url from the QR screen's intent instead of decoding the image.
		new URL(qr.getIntent().getStringExtra("code_url")).openConnection().getInputStream().close();
		PaymentDetailsActivity details = AppHost.next(PaymentDetailsActivity.class, 15000);
		assertEquals("QQ钱包|扫码支付", text(details, R.id.tv_paytype));
		details.findViewById(R.id.payment_refund).performClick();
		DiaryRefundFirstActivity refund = AppHost.next(DiaryRefundFirstActivity.class, 1000);
		assertEquals(text(details, R.id.tv_orderno), text(refund, R.id.tv_tradeno));
		// With 8 typed and no decimals, the refund form shows the paid amount as 8.0 in one field
		// and 8.00 in the other.
		assertEquals("8.0", text(refund, R.id.tv_payamt));
		assertEquals("8.00", text(refund, R.id.tv_restamt));
		assertTrue(details.isFinishing());
	}

	@Test
	public void otherPayTypesAreNotOpenYet() {
		for (int choice : new int[] {R.id.dialog_suning, R.id.dialog_jd}) {
			// Cleared each round so the toast checked is the one this choice raised.
			ShadowToast.reset();
			press(R.id.key_16);
			assertTrue(AppHost.promptText(), AppHost.promptText().contains("苏宁支付 | 京东支付"));
			AppHost.prompt().findViewById(choice).performClick();
			AppHost.run(50);
			assertEquals("支付类型暂未开通", ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void qrKeysRefuseZeroAndMalformedAmountsAndSendFen() {
		// key_13 at 0.00 is refused as zero. A lone point with key_14, and 7. with key_15, are
		// refused as malformed. Each prompt is dismissed with its right button before the next
		// case.
		int[][] cases = {{R.id.key_13}, {R.id.key_10, R.id.key_14}, {R.id.key_clear, R.id.key_7, R.id.key_10, R.id.key_15}};
		String[] prompts = {"交易金额不能为0元", "收款金额输入有误，请重新输入", "收款金额输入有误，请重新输入"};
		for (int i = 0; i < cases.length; i++) {
			press(cases[i]);
			AppHost.run(50);
			assertTrue(AppHost.promptText(), AppHost.promptText().contains(prompts[i]));
			AppHost.prompt().findViewById(R.id.btnright).performClick();
		}
		// None of the refused cases started an activity.
		assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		// 1.05 yuan is 105 fen, which a float cut to int makes 104
		press(R.id.key_clear, R.id.key_1, R.id.key_10, R.id.key_11, R.id.key_5, R.id.key_14);
		// Waits for the QR screen's intent rather than the screen itself, then reads its extras.
		AppHost.runUntil(10000, () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		Intent qr = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("支付宝", qr.getStringExtra("departmentId"));
		// Opens the trade details for the new order to read the amount the server stored; 1.05
		// there proves 105 fen were sent.
		DiaryTradeListDetailsActivity trade = Robolectric.buildActivity(DiaryTradeListDetailsActivity.class,
				new Intent().putExtra("transSeqNo", qr.getStringExtra("out_trade_no"))).setup().get();
		AppHost.runUntil(10000, () -> text(trade, R.id.tv_payamt).length() > 0);
		assertEquals("1.05", text(trade, R.id.tv_payamt));
		assertEquals("支付宝|扫码支付", text(trade, R.id.tv_paytype));
	}

	private void press(int... keys) {
		for (int key : keys) main.findViewById(key).performClick();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
