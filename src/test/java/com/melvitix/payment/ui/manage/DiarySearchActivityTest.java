/*
 * Checks the diary search screen: its date-range checks and toasts, which cashiers it offers, and
 * the filters it hands back as its result intent when the search button is pressed. pick chooses a
 * date through the dialog that a date field opens, and assertRefused picks both dates, presses
 * search and expects a toast while the screen stays open.
 */
package com.melvitix.payment.ui.manage;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;

import com.melvitix.payment.AppHost;
import com.melvitix.payment.R;
import com.melvitix.payment.server.PayServer;
import com.melvitix.payment.util.PayConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.time.LocalDate;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DiarySearchActivityTest {
	private PayServer server;

	@After
	public void stop() {
		// Each test starts its own server, so the server may still be null here.
		if (server != null) server.stop();
	}

	/** The date checks refuse with their toasts; a cashier without seqAuthority sees only himself. */
	@Test
	public void dateChecksAndOwnCashierOnly() throws Exception {
		server = AppHost.startServer();
		AppHost.login(AppHost.CASHIER, AppHost.CASHIER_PASSWORD);
		LocalDate today = LocalDate.now();
		// The screen opens on a seven-day range that ends today, with no cashier chosen.
		DiarySearchActivity search = Robolectric.buildActivity(DiarySearchActivity.class, new Intent()
				.putExtra("Flag", "T").putExtra("beginDate", today.minusDays(6).toString())
				.putExtra("endDate", today.toString()).putExtra("cashierId", "")).setup().get();
		Spinner cashier = (Spinner) search.findViewById(R.id.sp_cashier);
		// A cashier without seqAuthority is offered only himself, as the one and only entry.
		assertEquals(1, cashier.getCount());
		assertEquals("李收银", cashier.getSelectedItem().toString());
		cashier.performClick();
		AppHost.run(100);

		// The refusals are checked in this order: end after today, old data, start after end,
		// range over 30 days.
		assertRefused(search, today.plusDays(1), today, "查询日时间不可超过当前时间");
		assertRefused(search, today.minusDays(400), today.minusDays(390), "只能查询跨度一周内的数据");
		assertRefused(search, today, today.minusDays(1), "开始日期不能大于结束日期");
		assertRefused(search, today.minusDays(31), today, "日期区间不能超过30天");
		// The end date is still today from the last refusal, so a 30-day range is accepted and the
		// screen finishes.
		pick(search, R.id.tv_date_start, today.minusDays(30));
		search.findViewById(R.id.search).performClick();
		assertTrue(search.isFinishing());
		Intent result = shadowOf(search).getResultIntent();
		assertEquals(today.minusDays(30).toString(), result.getStringExtra("paybegin"));
		assertEquals(AppHost.CASHIER, result.getStringExtra("cashierId"));
	}

	/** Chips tapped again after a reset are chosen anew; with the cashier list not loaded the given cashier stays. */
	@Test
	public void chipsAfterResetAndCashierListNotLoaded() throws Exception {
		server = AppHost.startServer();
		AppHost.login(AppHost.ADMIN, AppHost.ADMIN_PASSWORD);
		// The port is free only while the socket is open. Once it is closed, payUrl points at
		// nothing, the cashier list fails to load and an error prompt appears.
		try (ServerSocket socket = new ServerSocket(0)) {
			PayConfig.payUrl = "http://localhost:" + socket.getLocalPort() + "/pay";
		}
		DiarySearchActivity search = Robolectric.buildActivity(DiarySearchActivity.class, new Intent()
				.putExtra("Flag", "T").putExtra("cashierId", AppHost.CASHIER)).setup().get();
		assertTrue(AppHost.runUntil(10000, () -> AppHost.prompt() != null));
		AppHost.prompt().findViewById(R.id.btnright).performClick();
		// The chips are tapped, reset, and tapped again, and the result must still carry the
		// weixin and status-00 filters.
		for (int view : new int[] {R.id.ll_wx, R.id.ll_trade_success, R.id.reset, R.id.ll_wx, R.id.ll_trade_success}) {
			search.findViewById(view).performClick();
		}
		assertEquals(View.VISIBLE, search.findViewById(R.id.image_wx).getVisibility());
		search.findViewById(R.id.search).performClick();
		Intent result = shadowOf(search).getResultIntent();
		// The cashier given in the intent stays, because the list that would have replaced it
		// never loaded.
		assertEquals("weixin 00 " + AppHost.CASHIER, result.getStringExtra("departmentId") + " "
				+ result.getStringExtra("paystatus") + " " + result.getStringExtra("cashierId"));
	}

	private static void assertRefused(DiarySearchActivity search, LocalDate begin, LocalDate end, String toast) {
		pick(search, R.id.tv_date_start, begin);
		pick(search, R.id.tv_date_end, end);
		search.findViewById(R.id.search).performClick();
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
		assertFalse(search.isFinishing());
	}

	private static void pick(DiarySearchActivity search, int view, LocalDate date) {
		search.findViewById(view).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePickerDialog months count from zero, LocalDate months from one.
		picker.updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs the date listener before the caller goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
