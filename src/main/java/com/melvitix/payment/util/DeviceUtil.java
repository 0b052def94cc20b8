/*
 * Returns the device's ANDROID_ID, read from secure settings through the context's content
 * resolver.
 */
package com.melvitix.payment.util;

import android.content.Context;
import android.provider.Settings;

/**
 * 设备信息
 */
public class DeviceUtil {

	/** 设备号：ANDROID_ID */
	public static String getDeviceId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
}
