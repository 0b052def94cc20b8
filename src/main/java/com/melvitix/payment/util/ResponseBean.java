/*
 * Event object with an int code and a String map, both set and read through plain accessors.
 */
package com.melvitix.payment.util;

import java.util.Map;

/**
 * EventBus 事件：code 区分事件类型，params 携带数据
 */
public class ResponseBean {
	private int code;
	private Map<String, String> params;

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public Map<String, String> getParams() {
		return params;
	}

	public void setParams(Map<String, String> params) {
		this.params = params;
	}
}
