/*
 * Holds the values of one transfer form so they can be passed around as a Serializable object.
 * Every field has a plain getter and setter, with no checks and no link between fields. That
 * includes amount and amountStr, which are set on their own, so the caller must keep them
 * consistent. Three int fields start with defaults that a caller can test before the form is
 * filled in.
 */
package com.cylalix.qd.pay.info;

import java.io.Serializable;

public class TransferFillInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * This is a boxed Long, so it is null until setAmount is called, and unboxing it before then
     * throws.
     */
    private Long amount;
    private String userId;
    private String appId;
    private String receiveAccount;
    private String receiveBankName;
    private String receiveUsernName;
    private String receiveUserPhone;
    private String remark;
    private String isMSM;
    private String fromAccount;
    /**
     * It is stored apart from amount, and neither setter updates the other.
     */
    private String amountStr;
    /**
     * Defaults to 0, the same default as BankCardInfo.cardType.
     */
    private int cardType = 0;
    /**
     * These stay -1 until a card is chosen through their setters.
     */
    private int fromCardIndex = -1;
    private int cardDevice = -1;
    
    /**
     * Capitalized unlike the other fields, but still reached through getType and setType.
     */
    private String Type;

    /**
     * @return the type
     */
    public String getType() {
        return Type;
    }

    /**
     * @param type
     *            the type to set
     */
    public void setType(String type) {
        Type = type;
    }

    public String getAmountStr() {
        return amountStr;
    }

    public void setAmountStr(String amountStr) {
        this.amountStr = amountStr;
    }

    public String getFromAccount() {
        return fromAccount;
    }

    public void setFromAccount(String fromAccount) {
        this.fromAccount = fromAccount;
    }

    public String getReceiveAccount() {
        return receiveAccount;
    }

    public void setReceiveAccount(String receiveAccount) {
        this.receiveAccount = receiveAccount;
    }

    public Long getAmount() {
        return amount;
    }

    public void setAmount(Long amount) {
        this.amount = amount;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getReceiveBankName() {
        return receiveBankName;
    }

    public void setReceiveBankName(String receiveBankName) {
        this.receiveBankName = receiveBankName;
    }

    public String getReceiveUsernName() {
        return receiveUsernName;
    }

    public void setReceiveUsernName(String receiveUsernName) {
        this.receiveUsernName = receiveUsernName;
    }

    public String getReceiveUserPhone() {
        return receiveUserPhone;
    }

    public void setReceiveUserPhone(String receiveUserPhone) {
        this.receiveUserPhone = receiveUserPhone;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getIsMSM() {
        return isMSM;
    }

    public void setIsMSM(String isMSM) {
        this.isMSM = isMSM;
    }

    public int getFromCardIndex() {
        return fromCardIndex;
    }

    /**
     * No range check is made, so -1 can be set again to clear the chosen card.
     */
    public void setFromCardIndex(int fromCardIndex) {
        this.fromCardIndex = fromCardIndex;
    }

    public int getCardType() {
        return cardType;
    }

    public void setCardType(int cardType) {
        this.cardType = cardType;
    }

    public int getCardDevice() {
        return cardDevice;
    }

    /**
     * No range check is made, so any device number can be stored.
     */
    public void setCardDevice(int cardDevice) {
        this.cardDevice = cardDevice;
    }

    
}
