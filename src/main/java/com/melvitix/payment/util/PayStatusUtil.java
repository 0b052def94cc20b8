/*
 * Checks server replies and maps status codes to display text. handleResponse parses the reply as
 * JSON and shows a prompt through DialogUtil when it is not a success. The four text methods
 * compare the code against known strings and return it unchanged when nothing matches.
 */
package com.melvitix.payment.util;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 应答检查与状态码文字
 */
public class PayStatusUtil {

	/**
	 * True when ReturnCode is "000000". Otherwise ReturnMsg (or the text itself, if it is not
	 * JSON) is shown in a one-button prompt and false is returned.
	 */
	public static boolean handleResponse(Context context, String response) {
		try {
			JSONObject json = new JSONObject(response);
			// optString returns "" for a missing key, so a reply without ReturnCode counts as a
			// failure rather than throwing.
			if ("000000".equals(json.optString("ReturnCode"))) {
				return true;
			}
			// If ReturnMsg is missing too, the prompt shows an empty message.
			DialogUtil.showPrompt(context, json.optString("ReturnMsg"), null);
		} catch (JSONException e) {
			// Any text that does not parse as a JSON object, such as an HTML error page, is shown
			// as it is.
			DialogUtil.showPrompt(context, response, null);
		}
		return false;
	}

	/** 支付方式 trade_type */
	public static String getTradeTypeText(String code) {
		if ("MICROPAY".equals(code)) {
			return "刷卡支付";
		} else if ("NATIVE".equals(code)) {
			return "扫码支付";
		} else if ("JSAPI".equals(code)) {
			return "门店二维码";
		} else if ("APP".equals(code)) {
			return "APP支付";
		}
		// Unknown codes, including null, are returned as given, so callers display the raw value.
		return code;
	}

	/** 交易状态 trade_state */
	public static String getTradeStateText(String code) {
		if ("SUCCESS".equals(code)) {
			return "支付成功";
		} else if ("NOTPAY".equals(code)) {
			return "未支付";
		} else if ("PAYERROR".equals(code)) {
			return "支付失败";
		} else if ("CLOSED".equals(code)) {
			return "已关闭";
		} else if ("REVOKED".equals(code)) {
			return "已撤销";
		} else if ("REFUND".equals(code)) {
			return "转入退款";
		} else if ("SUBREFUND".equals(code)) {
			return "部分退款";
		} else if ("ALLREFUND".equals(code)) {
			return "全额退款";
		}
		return code;
	}

	/** 退款状态 refund_status */
	public static String getRefundStatusText(String code) {
		if ("SUCCESS".equals(code)) {
			return "退款成功";
		} else if ("FAIL".equals(code)) {
			return "退款失败";
		} else if ("PROCESSING".equals(code)) {
			return "退款处理中";
		} else if ("CHANGE".equals(code)) {
			return "转入代发";
		}
		return code;
	}

	/** 流水列表中收款记录的状态 Trans_Status */
	public static String getPayStatusText(String code) {
		// The codes are compared as two-character strings, so "0" or a numeric 0 turned into text
		// does not match "00".
		if ("00".equals(code)) {
			return "收款成功";
		} else if ("01".equals(code)) {
			return "收款失败";
		} else if ("02".equals(code)) {
			return "未支付";
		} else if ("03".equals(code)) {
			return "部分退货";
		} else if ("04".equals(code)) {
			return "全部退货";
		} else if ("05".equals(code)) {
			return "转入退款";
		}
		return code;
	}
}
