/*
 * Static helpers that read system services and package info through a Context. The version lookups
 * catch a missing package, log it and return a fallback.
 */
package com.melvitix.payment.ui2;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络状态与客户端版本
 */
public class VersionUtil {

	/** 当前是否有已连接的网络 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// When the connectivity service is not available, the result falls through to false.
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/** versionCode，取不到时为 0 */
	public static int getVersion(Context context) {
		try {
			// Passing 0 as the flags asks for the basic package info only, which is enough for
			// versionCode.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// Logger is used without an import, so it is the class of that name in this package.
			Logger.logError("VersionUtil", e.getMessage());
			return 0;
		}
	}

	/** versionName，取不到时为空串 */
	public static String getVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Logger.logError("VersionUtil", e.getMessage());
			return "";
		}
	}
}
