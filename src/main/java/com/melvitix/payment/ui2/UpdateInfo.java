/*
 * Plain data holder for a version-check result, filled through its setters and read back through
 * its getters.
 */
package com.melvitix.payment.ui2;

/**
 * 版本检查结果：flag（"0" 通过，"1" 提示更新，"2" 强制更新）、下载地址与更新说明
 */
public class UpdateInfo {
	private String flag;
	private String url;
	private String description;

	public String getFlag() {
		return flag;
	}

	public void setFlag(String flag) {
		this.flag = flag;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getDescription() {
		return description;
	}
}
