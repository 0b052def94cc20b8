/*
 * Adapts ConfirmCallback to DialogListener so a caller can open a ConfirmDialog in one call and
 * receive confirm or cancel; a null callback is tolerated. showConfirmDialog gives two buttons,
 * while showAlertDialog and showDefaultDialog give one button and an empty negative label.
 */
package com.melvitix.payment.ui2;

import android.annotation.SuppressLint;
import android.content.Context;

/**
 * 自定义对话框显示
 */
@SuppressLint("ResourceAsColor")
public class DialogUtil {
	/**
	 * 显示默认对话框
	 */
	public static void showDefaultDialog(final Context context, String msg, final ConfirmCallback callback) {
		showAlertDialog(context, "确定", "温馨提示", msg, callback);
	}

	public static void showConfirmDialog(final Context context, final String pos, final String neg, String title, String content,final ConfirmCallback callback) {
		ConfirmDialog.create(context, title, content, pos, neg, true, new DialogListener() {
			@Override
			public void onPositive() {
				if (callback != null)
					callback.onConfirm();
			}

			@Override
			public void onNegative() {
				if (callback != null)
					callback.onCancel();
			}
		}).show();
	}

	public static void showAlertDialog(final Context context, final String pos,String title, String content,final ConfirmCallback callback) {
		// With showCancel false the layout has no negative button, so the callback's onCancel is
		// never reached through this dialog.
		ConfirmDialog.create(context, title, content, pos, "", false, new DialogListener() {
			@Override
			public void onPositive() {
				if (callback != null)
					callback.onConfirm();
			}

			@Override
			public void onNegative() {
				if (callback != null)
					callback.onCancel();
			}
		}).show();
	}

	public interface ConfirmCallback {
		void onConfirm();

		void onCancel();
	}

}
