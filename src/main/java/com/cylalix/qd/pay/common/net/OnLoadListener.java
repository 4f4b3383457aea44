package com.cylalix.qd.pay.common.net;

/**
 * Callbacks of ResourceLoader, always called on the main thread.
 */
public interface OnLoadListener {

	void data(byte[] data, int length, String url, int requestId, int actionId);

	void error(int code, String description, String failingUrl, int requestId, int actionId);
}
