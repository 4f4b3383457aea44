package com.cylalix.qd.pay.info;

/**
 * The logged-in account (ApplicationConfig.accountInfo).
 */
public class AccountInfo {
}
