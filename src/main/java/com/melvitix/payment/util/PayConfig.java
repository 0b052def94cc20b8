package com.melvitix.payment.util;

import org.json.JSONObject;

/**
 * 支付服务地址与登录信息
 */
public class PayConfig {
	// 支付服务地址，测试与启动时可改为实际使用的服务器
	public static String payUrl = "http://localhost:8080/pay";

	/**
	 * Both hold the UserLogin answer once LoginActivity has logged in. Until then they are empty
	 * objects, so optString gives "" instead of throwing.
	 */
	public static JSONObject jsonBody = new JSONObject();

	public static JSONObject jsonCache = new JSONObject();
}
