/*
 * Holds one stored bank card: name, account, track data, validity, dynamic key data and device. It
 * can be built from a fixed 116-byte record, from the same record as a hex string, or from
 * individual values. Each field is set only by a constructor, except cardType, cardIndex, device
 * and cardImage, which have setters. The object is Serializable so it can be passed between
 * components.
 */
package com.cylalix.qd.pay.info;

import com.cylalix.qd.pay.common.JsonOperation;
import com.cylalix.qd.pay.common.CommonMethods;
import com.cylalix.qd.pay.common.Utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Serializable;

public class BankCardInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Defaults to 0 unless a constructor or setCardType changes it.
     */
    private int cardType = 0;
    private String account;
    private String cardName;
    /**
     * Stays -1 unless a constructor taking an index, or setCardIndex, sets it.
     */
    private int cardIndex = -1;
    private String dynamicKeyData;
    private String track2;
    private String track3;
    private String validDate;
    /**
     * The value-based constructors with a card name fill this with FF FF. The constructor with
     * certificate fields leaves it as two zero bytes.
     */
    private byte[] rfu = new byte[2];

    private String cardImage = "";
    private int device;
    private String card_holder_name;
    private String track1_data;
    private String card_holder_certificate_number;
    private String card_holder_certificate_type;

    public BankCardInfo(String cardName, String account, String track2,
            String track3, String validDate, String dynamicKeyData) {
        this.cardName = cardName;
        this.account = account;
        this.track2 = track2;
        this.track3 = track3;
        this.validDate = validDate;
        this.dynamicKeyData = dynamicKeyData;
        this.rfu[0] = (byte) 0xff;
        this.rfu[1] = (byte) 0xff;

    }

    /**
     * @return the cardImage
     */
    public String getCardImage() {
        return cardImage;
    }

    

    /**
     * @param cardImage the cardImage to set
     */
    public void setCardImage(String cardImage) {
        this.cardImage = cardImage;
    }

    public int getDevice() {
        return device;
    }

    public void setDevice(int device) {
        this.device = device;
    }

    /**
     * The record layout is name 20, account 10, track2 20, track3 54, valid date 2, rfu 2 and
     * dynamic key 8, which is 116 bytes in all.
     */
    public BankCardInfo(byte[] data) {

        ByteArrayInputStream in = new ByteArrayInputStream(data);

        byte[] nameb = new byte[20];
        byte[] accountb = new byte[10];
        byte[] track2b = new byte[20];
        byte[] track3b = new byte[54];
        byte[] validDateb = new byte[2];
        byte[] dynamicKeyb = new byte[8];
        try {
            // A shorter array fills the earlier buffers and leaves the rest as zero bytes, since
            // ByteArrayInputStream reads only what remains.
            in.read(nameb);
            in.read(accountb);
            in.read(track2b);
            in.read(track3b);
            in.read(validDateb);
            in.read(rfu);
            in.read(dynamicKeyb);

        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            // All 20 bytes are decoded, so any padding bytes stay in cardName. If decoding fails,
            // cardName stays null.
            cardName = new String(nameb, "UTF-8");
        } catch (Exception e) {

        }
        // 去掉账号末尾的填充 F
        StringBuffer tmp = new StringBuffer(Utils.hexEncode(accountb));
        // Trailing F padding is removed. For example, 6222021234567890FFFF becomes
        // 6222021234567890, and an all-F account becomes an empty string.
        while (tmp.length() > 0
                && (tmp.charAt(tmp.length() - 1) == 'F'
                || tmp.charAt(tmp.length() - 1) == 'f')) {
            tmp.deleteCharAt(tmp.length() - 1);
        }
        account = tmp.toString();
        track2 = Utils.hexEncode(track2b);
        track3 = Utils.hexEncode(track3b);
        validDate = Utils.hexEncode(validDateb);
        dynamicKeyData = Utils.hexEncode(dynamicKeyb);

    }

    public BankCardInfo(String cardName, String account, String track2,
            String track3, String validDate) {
        this.cardName = cardName;
        this.account = account;
        this.track2 = track2;
        this.track3 = track3;
        this.validDate = validDate;
        this.rfu[0] = (byte) 0xff;
        this.rfu[1] = (byte) 0xff;
    }

    /**
     * Used for cards built from parsed tag data. cardName, track3, validDate and dynamicKeyData
     * stay null, and rfu stays zero.
     */
    public BankCardInfo(int cardType, String track2_data,
            String card_holder_name, String track1_data,
            String card_holder_certificate_number,
            String card_holder_certificate_type, String account, int device) {

        this.cardType = cardType;
        this.track2 = track2_data;
        this.card_holder_name = card_holder_name;
        this.track1_data = track1_data;
        this.card_holder_certificate_number = card_holder_certificate_number;
        this.card_holder_certificate_type = card_holder_certificate_type;
        this.account = account;
        this.device = device;
    }

    /**
     * Reads the same 116-byte layout as hex text, where each byte is 2 characters, so the offsets
     * are double the byte counts.
     */
    public BankCardInfo(int _cardIndex, String data) {
        this.cardIndex = _cardIndex;
        this.cardName = new String(JsonOperation.str2bytes(data.substring(0, 40)));// 20s
        String tmp = data.substring(40, 60);
        while (tmp.length() > 0
                && (tmp.charAt(tmp.length() - 1) == 'F'
                || tmp.charAt(tmp.length() - 1) == 'f')) {
            tmp = tmp.substring(0, tmp.length() - 1);
        }
        this.account = tmp;// 10h
        this.track2 = data.substring(60, 100);// 20h
        this.track3 = data.substring(100, 208);// 54h
        this.validDate = data.substring(208, 212);// 2h
        this.rfu = JsonOperation.str2bytes(data.substring(212, 216));// 2h
        // The dynamic key is taken from the last 16 characters whatever the total length. For a
        // full 232-character record, that is offsets 216 to 232.
        this.dynamicKeyData = data.substring(data.length() - 16, data.length());// 8h

    }

    /**
     * Trailing hex zeros are stripped from the name, then one 0 is added back if the length
     * becomes odd. For example, 4130 followed by zeros becomes 413 and then 4130 again, so the
     * byte 30 is kept.
     */
    public BankCardInfo(int cardType, int _cardIndex, String data, int device) {
        this.cardType = cardType;
        this.cardIndex = _cardIndex;
        String cardNameStr = data.substring(0, 40);
        cardNameStr = cardNameStr.replaceFirst("0+$", "");// 20s
        if (!(cardNameStr.length() % 2 == 0)) {
            cardNameStr += "0";
        }
        // The name bytes are decoded with the platform default charset.
        this.cardName = new String(JsonOperation.hexToBytes(cardNameStr));
        String tmp = data.substring(40, 60);
        while (tmp.length() > 0
                && (tmp.charAt(tmp.length() - 1) == 'F'
                || tmp.charAt(tmp.length() - 1) == 'f')) {
            tmp = tmp.substring(0, tmp.length() - 1);
        }
        this.account = tmp;// 10h
        this.track2 = data.substring(60, 100);// 20h
        this.track3 = data.substring(100, 208);// 54h
        this.validDate = data.substring(208, 212);// 2h
        this.rfu = JsonOperation.str2bytes(data.substring(212, 216));// 2h
        this.dynamicKeyData = data.substring(data.length() - 16, data.length());// 8h

        this.device = device;
    }

    public int getCardType() {
        return cardType;
    }

    public void setCardType(int cardType) {
        this.cardType = cardType;
    }

    public String getAccount() {
        return account;
    }

    public String getCardName() {
        return cardName;
    }

    public String getDynamicKeyData() {
        return dynamicKeyData;
    }

    public String getTrack2() {
        return track2;
    }

    public String getTrack3() {
        return track3;
    }

    public String getValidDate() {
        return validDate;
    }

    public int getCardIndex() {
        return cardIndex;
    }

    public void setCardIndex(int cardIndex) {
        this.cardIndex = cardIndex;
    }

    public String getCard_holder_name() {
        return card_holder_name;
    }

    public String getTrack1_data() {
        return track1_data;
    }

    public String getCard_holder_certificate_number() {
        return card_holder_certificate_number;
    }

    public String getCard_holder_certificate_type() {
        return card_holder_certificate_type;
    }
}
