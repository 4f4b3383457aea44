package com.cylalix.qd.pay.common.net;

/**
 * Handle of one request started by ResourceLoader.
 */
public class LoadControler {
}
