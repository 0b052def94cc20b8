/*
 * Checks the statistics page inside the diary tab after an admin login and five orders made
 * through a local pay server: four paid across three channels and one unpaid. openStatistics finds
 * the page's view among the DiaryFragment's child fragments and waits for the WeChat count to
 * load. text, await and pick read and drive that stored view, so each test calls openStatistics
 * first. The tests cover today's totals, and day and month stepping with their date checks. They
 * also cover the two line charts fed through the web view bridge, their refresh on a refresh_data
 * broadcast, and the empty pie chart.
 */
package com.melvitix.payment.fragment;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.melvitix.payment.AppHost;
import com.melvitix.payment.R;
import com.melvitix.payment.server.PayServer;
import com.melvitix.payment.ui.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StatisticsFragmentTest {
	private PayServer server;
	private MainActivity main;
	private View view;

	@Before
	public void start() throws Exception {
		server = AppHost.startServer();
		main = AppHost.login(AppHost.ADMIN, AppHost.ADMIN_PASSWORD);
		// WeChat 12.34 by QR and 1.00 by code, Alipay 5.60 by code, QQ 0.50 by QR; an Alipay QR stays unpaid.
		pay("TPCP", "1234");
		pay("MPCP", "100");
		pay("ALBS", "560");
		pay("QQ02", "50");
		pay("ALDM", "200");
	}

	@After
	public void stop() {
		// The property is set only in the month test; clearing it keeps it from reaching later
		// tests in the same JVM.
		System.clearProperty("robolectric.useRealSpinnerSelection");
		server.stop();
	}

	/** A payment on the stand-in as the receipt keypad makes it; a QR one is paid by a GET of its code_url, but ALDM's. */
	private void pay(String transId, String fen) throws Exception {
		// TPCP, ALDM and QQ02 are QR orders sent with trade_type NATIVE; the others are code
		// payments sent with a fixed auth_code.
		boolean qr = transId.matches("TPCP|ALDM|QQ02");
		JSONObject answer = AppHost.send(new JSONObject().put("trans_id", transId).put("total_fee", fen)
				.put(qr ? "trade_type" : "auth_code", qr ? "NATIVE" : "134567890123456789").toString());
		if (qr && !transId.equals("ALDM")) new URL(answer.getString("code_url")).openStream().close();
	}

	/** The diary tab, then its "统计" tab, once its first loads have come back. */
	private void openStatistics() {
		main.findViewById(R.id.radio_2).performClick();
		AppHost.run(100);
		main.findViewById(R.id.tv_statistics).performClick();
		for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
			if (!(fragment instanceof DiaryFragment)) continue;
			// Stores the page's view in the field that text, await and pick read.
			for (Fragment page : fragment.getChildFragmentManager().getFragments()) if (page instanceof StatisticsFragment) view = page.getView();
		}
		// Two WeChat orders today means the first totals have arrived; the test then runs 300 ms
		// more before reading other fields.
		await(R.id.wx_totalcount, "2笔");
		AppHost.run(300);
	}

	private String text(int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private void await(int id, String expected) {
		// runUntil's result is ignored; the assertEquals after it fails with both texts if the
		// wait ran out.
		AppHost.runUntil(5000, () -> text(id).equals(expected));
		assertEquals(expected, text(id));
	}

	private static String format(String pattern, Calendar date) {
		return new SimpleDateFormat(pattern).format(date.getTime());
	}

	/** Clicks the view and sets the date picker it opens to the date. */
	private void pick(int id, Calendar date) {
		view.findViewById(id).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Calendar and the date picker both count months from 0, so the fields pass through
		// unchanged.
		picker.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
		picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		AppHost.run(100);
	}

	@Test
	public void totalsShowEachChannelForToday() {
		openStatistics();
		// WeChat is 12.34 + 1.00 = 13.34 in two orders. The unpaid 2.00 Alipay QR is left out, so
		// Alipay shows one order of 5.60. The total is 13.34 + 5.60 + 0.50 = 19.44.
		assertEquals("¥13.34 1笔 ¥5.60 1笔 ¥0.50 19.44", text(R.id.wx_totalamount) + " " + text(R.id.zfb_totalcount) + " "
				+ text(R.id.zfb_totalamount) + " " + text(R.id.qqp_totalcount) + " " + text(R.id.qqp_totalamount) + " " + text(R.id.total_amount));
		String today = format("MM/dd", Calendar.getInstance());
		// The pie range is a single day, today to today.
		assertEquals("起止时间：" + today + "-" + today, text(R.id.pie_date));
		// With no statistics filter the diary header shows its default week and no totals.
		Calendar weekAgo = Calendar.getInstance();
		weekAgo.add(Calendar.DATE, -6);
		// Six days back plus today make up the seven-day range.
		assertEquals(format("yyyy-MM-dd", weekAgo) + " " + format("yyyy-MM-dd", Calendar.getInstance()),
				((TextView) main.findViewById(R.id.tv_startdate)).getText() + " " + ((TextView) main.findViewById(R.id.tv_enddate)).getText());
		assertFalse(main.findViewById(R.id.tv_totalCount).isShown());
		assertFalse(main.findViewById(R.id.tv_totalAmt).isShown());
	}

	@Test
	public void dayViewStepsAndPicksDaysButRefusesFutureOnes() {
		openStatistics();
		Calendar day = Calendar.getInstance();
		String today = format("yyyy-MM-dd", day);
		assertEquals(today + "(今天)", text(R.id.day));
		// Today has no next day to step to.
		assertEquals(View.INVISIBLE, view.findViewById(R.id.next_day).getVisibility());

		view.findViewById(R.id.pre_day).performClick();
		day.add(Calendar.DAY_OF_MONTH, -1);
		// All orders were made today, so yesterday's WeChat count drops to 0笔 once it loads.
		await(R.id.wx_totalcount, "0笔");
		assertEquals(format("yyyy-MM-dd", day), text(R.id.day));
		assertEquals("起止时间：" + format("MM/dd", day) + "-" + format("MM/dd", day), text(R.id.pie_date));
		assertEquals(View.VISIBLE, view.findViewById(R.id.next_day).getVisibility());

		view.findViewById(R.id.next_day).performClick();
		await(R.id.wx_totalcount, "2笔");
		assertEquals(today + "(今天)", text(R.id.day));
		assertTrue(view.findViewById(R.id.next_day).getVisibility() != View.VISIBLE);

		// From today, +2 gives tomorrow, which is refused with a toast. The next -5 gives four
		// days ago, a past day with no orders.
		day.add(Calendar.DAY_OF_MONTH, 2);
		pick(R.id.day, day);
		assertEquals("查询日时间不可超过当前时间", ShadowToast.getTextOfLatestToast());
		day.add(Calendar.DAY_OF_MONTH, -5);
		pick(R.id.day, day);
		await(R.id.wx_totalcount, "0笔");
		assertEquals("起止时间：" + format("MM/dd", day) + "-" + format("MM/dd", day), text(R.id.pie_date));
	}

	@Test
	public void monthViewSetsWholeMonthsAndRefusesBadRanges() {
		openStatistics();
		// Set before setSelection so the selection goes through the real spinner code; stop clears
		// it again.
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
		((Spinner) view.findViewById(R.id.sp_cashier)).setSelection(1);
		Calendar month = Calendar.getInstance();
		// The end is the current month's last day from getActualMaximum, for example 02/28 or
		// 02/29 in February.
		String end = format("MM/", month) + month.getActualMaximum(Calendar.DAY_OF_MONTH);
		await(R.id.pie_date, "起止时间：" + format("MM", month) + "/01-" + end);
		assertEquals(View.VISIBLE, view.findViewById(R.id.ll_according_month).getVisibility());
		assertEquals(format("yyyy-MM", month) + " " + format("yyyy-MM", month), text(R.id.beginDate) + " " + text(R.id.endDate));
		assertEquals("2笔", text(R.id.wx_totalcount));

		month.add(Calendar.MONTH, -1);
		// Moving the start to last month keeps the end, so the range runs from last month's 01 to
		// this month's last day.
		pick(R.id.beginDate, month);
		await(R.id.pie_date, "起止时间：" + format("MM", month) + "/01-" + end);
		month.add(Calendar.MONTH, -1);
		// An end two months back falls before the start month and is refused.
		pick(R.id.endDateIcon, month);
		assertEquals("开始日期不能大于结束日期", ShadowToast.getTextOfLatestToast());
		// After -1, -1 and +3 the date is next month, which the start picker refuses as in the
		// future.
		month.add(Calendar.MONTH, 3);
		pick(R.id.beginDateIcon, month);
		assertEquals("查询月份不可超过当前月份", ShadowToast.getTextOfLatestToast());
	}

	/** The data of the last refreshChart call the chart's page was asked to run. */
	private static JSONObject chartData(BridgeWebView chart) throws Exception {
		String script = shadowOf(chart).getLastEvaluatedJavascript();
		String call = "bridgeHandlers[\"refreshChart\"](";
		// Takes the text between the refreshChart( call and the last ') :'. Wrapping it in
		// brackets lets it parse as a one-item JSON array, whose item, a JSON string, is then
		// parsed as the chart data. For example, ("{\"categories\":[]}") : gives
		// ["{\"categories\":[]}"].
		return new JSONObject(new JSONArray("[" + script.substring(script.indexOf(call) + call.length(), script.lastIndexOf(") :")) + "]").getString(0));
	}

	private static String last(JSONObject chart, int series) throws Exception {
		// A negative series reads the categories; otherwise it reads that series' data. The result
		// is length and last item, for example 30:4 for a 30-day series whose last day has four
		// orders.
		JSONArray data = series < 0 ? chart.getJSONArray("categories") : chart.getJSONArray("series").getJSONObject(series).getJSONArray("data");
		return data.length() + ":" + data.get(data.length() - 1);
	}

	@Test
	public void chartsGetThirtyDaysAndSixMonthsAndRefreshOnBroadcast() throws Exception {
		openStatistics();
		BridgeWebView days = view.findViewById(R.id.webview_line_day), months = view.findViewById(R.id.webview_line_month);
		for (BridgeWebView chart : new BridgeWebView[] {days, months}) {
			String url = shadowOf(chart).getLastLoadedUrl();
			// Checks that the asset page plus chart.js bridge the refreshChart handler, draw on a
			// canvas, load chart.js locally and contain no http reference.
			try (InputStream in = main.getAssets().open(url.replace("file:///android_asset/", ""));
					InputStream js = main.getAssets().open("chart/chart.js")) {
				// The \A delimiter makes each Scanner return its whole stream as one token.
				String page = new Scanner(in, "UTF-8").useDelimiter("\\A").next() + new Scanner(js, "UTF-8").useDelimiter("\\A").next();
				assertTrue(url, page.contains("window.bridgeHandlers") && page.contains("refreshChart") && page.contains("<canvas")
						&& page.contains("<script src=\"chart.js\">") && !page.contains("http"));
			}
			// Fires the page-finished callback by hand so the chart gets its first refreshChart
			// call.
			shadowOf(chart).getWebViewClient().onPageFinished(chart, url);
		}
		Calendar today = Calendar.getInstance();
		// The day chart ends its 30 categories on today with four paid orders and 19.44; the month
		// chart ends its six months on this month with the same numbers.
		assertEquals("30:" + format("MM-dd", today) + " 30:4 30:19.44", last(chartData(days), -1) + " " + last(chartData(days), 0) + " " + last(chartData(days), 1));
		assertEquals("6:" + format("MM", today) + "月 6:4 6:19.44", last(chartData(months), -1) + " " + last(chartData(months), 0) + " " + last(chartData(months), 1));

		// A 1.00 QQ code payment makes five paid orders and 20.44, which the broadcast must bring
		// to the totals and both charts.
		pay("QQ01", "100");
		main.sendBroadcast(new Intent("refresh_data"));
		await(R.id.qqp_totalcount, "2笔");
		assertEquals("20.44", text(R.id.total_amount));
		// Parsing fails until the web view has been asked to run a refreshChart call, so a failure
		// counts as not ready yet.
		assertTrue(AppHost.runUntil(5000, () -> {
			try {
				return last(chartData(days), 0).equals("30:5") && last(chartData(months), 1).equals("6:20.44");
			} catch (Exception e) {
				return false;
			}
		}));
	}

	@Test
	public void pieChartShowsNoDataAndQuestionShowsHelp() {
		openStatistics();
		View pie = view.findViewById(R.id.spread_pie_chart);
		// Draws the pie into a 400x400 bitmap so the shadow canvas records the text it drew.
		Canvas canvas = new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888));
		pie.draw(canvas);
		assertEquals("暂无数据", ((ShadowLegacyCanvas) shadowOf(canvas)).getDrawnTextEvent(0).text);
		view.findViewById(R.id.fragament_question).performClick();
		assertTrue(AppHost.promptText(), AppHost.promptText().contains("统计页按所选日期或月份汇总"));
	}
}
