/*
 * Builds and shows dialogs. showPrompt and showConfirm wrap ConfirmDialog with a fixed title. The
 * two pickers turn the chosen date into a formatted string through the shared format helper and
 * give it to a DateSelectListener. The remaining two methods either show PayTypeDialog with the
 * given handler or show the static statistics text as a prompt.
 */
package com.melvitix.payment.util;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.view.View;
import android.widget.DatePicker;

import com.melvitix.payment.view.ConfirmDialog;
import com.melvitix.payment.view.PayTypeDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 提示框、确认框与日期选择
 */
public class DialogUtil {

	// 统计页说明
	private static final String STATISTICS_HELP = "统计页按所选日期或月份汇总微信、支付宝、QQ钱包的收款金额（元）与笔数，"
			+ "下方曲线为最近30天和最近6个月的每日、每月交易笔数与金额。";

	/**
	 * Receives the picked date already formatted, never the raw year, month and day values.
	 */
	public interface DateSelectListener {
		void onDateSelected(String date);
	}

	/**
	 * 单按钮提示框，listener 可为空
	 */
	public static void showPrompt(Context context, String msg, ConfirmDialog.ConfirmListener listener) {
		new ConfirmDialog(context, "温馨提示", msg, "确定", "", false, listener).show();
	}

	/**
	 * 确定、取消两个按钮的确认框
	 */
	public static void showConfirm(Context context, String msg, ConfirmDialog.ConfirmListener listener) {
		new ConfirmDialog(context, "温馨提示", msg, "确定", "取消", true, listener).show();
	}

	/**
	 * 从今天开始选择日期，回传 yyyy-MM-dd
	 */
	public static void showDatePicker(Context context, DateSelectListener listener) {
		showDatePickerWithDate(context, new Date(), listener);
	}

	/**
	 * The dialog starts on the year, month and day of the given date. The listener runs when the
	 * user confirms.
	 */
	public static void showDatePickerWithDate(Context context, Date date, final DateSelectListener listener) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int month, int day) {
				// DatePicker months are zero-based like Calendar's, so they go into format
				// unchanged: year 2024, month 0 and day 5 give "2024-01-05".
				listener.onDateSelected(format("yyyy-MM-dd", year, month, day));
			}
		}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
	}

	/**
	 * 选择月份，回传 yyyy-MM。使用滚轮样式的日期选择并隐藏“日”。
	 */
	public static void showMonthPicker(Context context, Date date, final DateSelectListener listener) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		DatePickerDialog dialog = new DatePickerDialog(context, AlertDialog.THEME_HOLO_LIGHT,
				new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year, int month, int day) {
						// The day is forced to 1, so only the year and month matter in the
						// "yyyy-MM" result.
						listener.onDateSelected(format("yyyy-MM", year, month, 1));
					}
				}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), 1);
		// Looks up the platform's own "day" view id. If a device has no such view, dayView is null
		// and the day column stays visible.
		View dayView = dialog.getDatePicker().findViewById(
				Resources.getSystem().getIdentifier("day", "id", "android"));
		if (dayView != null) {
			dayView.setVisibility(View.GONE);
		}
		dialog.show();
	}

	/**
	 * 选择支付方式，结果由 PayTypeDialog 发给 handler
	 */
	public static void showProgressDialog(Context context, Handler handler) {
		new PayTypeDialog(context, handler).show();
	}

	/**
	 * 统计说明；只是提示，不向 handler 发消息
	 */
	public static void showResultDialog(Context context, Handler handler) {
		showPrompt(context, STATISTICS_HELP, null);
	}

	/**
	 * clear() resets every field, including the time of day, so the formatted result depends only
	 * on the year, month and day passed in. The pattern is applied in the default locale.
	 */
	private static String format(String pattern, int year, int month, int day) {
		Calendar calendar = Calendar.getInstance();
		calendar.clear();
		calendar.set(year, month, day);
		return new SimpleDateFormat(pattern).format(calendar.getTime());
	}
}
