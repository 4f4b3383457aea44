package com.cylalix.qd.pay.common.errorreport;

/**
 * One stored error report: its key, the report JSON and how often it was sent.
 */
public class ErrorInfo {
	private String key;
	private String json;
	private int num;

	public ErrorInfo() {
	}

	public ErrorInfo(String key, String json, int num) {
		this.key = key;
		this.json = json;
		this.num = num;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getJson() {
		return json;
	}

	public void setJson(String json) {
		this.json = json;
	}

	public int getNum() {
		return num;
	}

	public void setNum(int num) {
		this.num = num;
	}
}
