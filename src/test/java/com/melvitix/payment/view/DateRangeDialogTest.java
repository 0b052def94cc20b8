/*
 * Tests DateRangeDialog's range checks by driving its two date pickers as a user would. confirm()
 * picks both dates as day offsets from today, presses the positive button and returns the latest
 * toast, which is null when the range was accepted. A rejected range is expected to leave the
 * dialog open without calling the listener; an accepted one reaches the listener as yyyyMMdd dates
 * and closes the dialog.
 */
package com.melvitix.payment.view;

import android.app.DatePickerDialog;
import android.os.Looper;
import android.widget.TextView;

import com.melvitix.payment.R;
import com.melvitix.payment.ui.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DateRangeDialogTest {
	private DateRangeDialog dialog;
	/**
	 * Filled by the listener; stays null until a range is accepted.
	 */
	private final String[] chosen = new String[1];

	/** Picks both dates, days from today, through their date pickers and confirms; returns the toast shown, if any. */
	private String confirm(int startDays, int endDays) {
		pick(R.id.dialog_startdate, startDays);
		pick(R.id.dialog_enddate, endDays);
		// Cleared so a toast from an earlier confirm is not mistaken for this one.
		ShadowToast.reset();
		dialog.getView().findViewById(R.id.btnPositive).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowToast.getTextOfLatestToast();
	}

	private void pick(int id, int days) {
		dialog.getView().findViewById(id).performClick();
		// The date field's click opens a DatePickerDialog, which is the latest dialog shown.
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		Calendar date = Calendar.getInstance();
		// For example days -6 moves six days back, and Calendar carries over month and year
		// boundaries.
		date.add(Calendar.DAY_OF_YEAR, days);
		picker.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
		picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String day(int days, String pattern) {
		Calendar date = Calendar.getInstance();
		date.add(Calendar.DAY_OF_YEAR, days);
		return new SimpleDateFormat(pattern).format(date.getTime());
	}

	@Test
	public void shownRangeIsCheckedBeforeItIsHandedOn() {
		LoginActivity host = Robolectric.buildActivity(LoginActivity.class).setup().get();
		dialog = new DateRangeDialog();
		dialog.setListener((begin, end) -> chosen[0] = begin + "-" + end);
		dialog.setType("ZFTJ");
		dialog.show(host.getSupportFragmentManager(), "range");
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(dialog.getDialog().isShowing());
		// The dialog starts on the last seven days: six days ago through today.
		assertEquals(day(-6, "yyyy-MM-dd") + " " + day(0, "yyyy-MM-dd"),
				((TextView) dialog.getView().findViewById(R.id.dialog_startdate)).getText() + " "
						+ ((TextView) dialog.getView().findViewById(R.id.dialog_enddate)).getText());

		// Ending tomorrow is refused.
		assertEquals("查询日期不可超过当日", confirm(-1, 1));
		assertEquals("开始日期不能大于结束日期", confirm(-2, -3));
		// Under "ZFTJ" a 31-day span is refused, and so is a span of 4 days that lies more than a
		// year back.
		assertEquals("日期区间不能超过30天", confirm(-31, 0));
		assertEquals("只能查询跨度一周内的数据", confirm(-370, -366));
		dialog.setType("JYTJ");
		// Under "JYTJ" 8 days back to today is refused, while 7 days back is accepted below.
		assertEquals("日期区间不能超过7天", confirm(-8, 0));
		assertNull(chosen[0]);
		assertTrue(dialog.getDialog().isShowing());

		assertNull(confirm(-7, 0));
		assertEquals(day(-7, "yyyyMMdd") + "-" + day(0, "yyyyMMdd"), chosen[0]);
		// getDialog() may be null once the fragment is dismissed, hence the null check.
		assertFalse(dialog.getDialog() != null && dialog.getDialog().isShowing());
	}
}
