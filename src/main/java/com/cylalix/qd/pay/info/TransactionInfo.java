/*
 * Serializable bean holding one order's fields. Every value is a String kept exactly as set, with
 * no parsing or checks, and each stays null until its setter is called. Amounts, currency and
 * country codes are therefore compared and shown as text; no arithmetic or format validation
 * happens in this class.
 */
package com.cylalix.qd.pay.info;

import java.io.Serializable;

/**
 * An order as the order service returns it (CheckOrder.queryOrder).
 */
public class TransactionInfo implements Serializable {
    /**
     * Fixed at 1, so serialized orders still load after compatible field additions. Changing the
     * value makes previously serialized objects fail to deserialize with InvalidClassException.
     */
    private static final long serialVersionUID = 1L;

    private String currency;
    private String merchantCountry;
    private String orderId;
    private String mallOrderId;
    private String terminalId;
    private String merchantName;
    private String merchantId;
    /**
     * Held as text, so callers must agree on its format; nothing here converts it or checks that
     * it is numeric.
     */
    private String money;
    private String transType;
    private String spid;
    private String sysProvide;

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getMerchantCountry() {
        return merchantCountry;
    }

    public void setMerchantCountry(String merchantCountry) {
        this.merchantCountry = merchantCountry;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getMallOrderId() {
        return mallOrderId;
    }

    public void setMallOrderId(String mallOrderId) {
        this.mallOrderId = mallOrderId;
    }

    public String getTerminalId() {
        return terminalId;
    }

    public void setTerminalId(String terminalId) {
        this.terminalId = terminalId;
    }

    public String getMerchantName() {
        return merchantName;
    }

    public void setMerchantName(String merchantName) {
        this.merchantName = merchantName;
    }

    public String getMerchantId() {
        return merchantId;
    }

    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }

    public String getMoney() {
        return money;
    }

    public void setMoney(String money) {
        this.money = money;
    }

    public String getTransType() {
        return transType;
    }

    public void setTransType(String transType) {
        this.transType = transType;
    }

    public String getSpid() {
        return spid;
    }

    public void setSpid(String spid) {
        this.spid = spid;
    }

    public String getSysProvide() {
        return sysProvide;
    }

    public void setSysProvide(String sysProvide) {
        this.sysProvide = sysProvide;
    }
}
