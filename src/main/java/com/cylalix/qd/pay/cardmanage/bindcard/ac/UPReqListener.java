/*
 * Callback through which each step reports its transaction type, status and optional string
 * results.
 */
package com.cylalix.qd.pay.cardmanage.bindcard.ac;

public interface UPReqListener {
	public void onResult(int transT ,int resultCode, String... params);
}
