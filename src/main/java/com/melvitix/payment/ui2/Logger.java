/*
 * Writes error and debug lines to the Android log only while the shared IS_DEBUG flag is true,
 * appending two spaces to each message.
 */
package com.melvitix.payment.ui2;

import android.util.Log;

public class Logger {
	/** 调试模式开关 **/
	public static boolean IS_DEBUG = true;
	
	public static void logError(String tag, String msg) {
		if (IS_DEBUG)
			Log.e(tag, msg + "  ");
	}
	
	public static void logDebug(String tag, String msg) {
		if (IS_DEBUG)
			Log.d(tag, msg + "  ");
	}
}
