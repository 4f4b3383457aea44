/*
 * Pulls track 2, track 1, cardholder name and certificate fields out of a hex TLV string. For each
 * of five fixed tags it finds the tag text, reads a one-byte hex length after it and copies that
 * many bytes of value. The account number is derived from the track 2 value. All fields are filled
 * in the constructor and then only read.
 */
package com.cylalix.qd.pay.info;

import java.io.Serializable;

/**
 * 从TLV十六进制数据中解析磁道、持卡人及证件等标签信息
 */
public class PBOCCardInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private String track2_data;
    private String card_holder_name;
    private String track1_data;
    private String card_holder_certificate_number;
    private String card_holder_certificate_type;
    private String account;

    /**
     * The loop in the constructor runs over these five tags in order, and its bound of 5 matches
     * this array.
     */
    private String[] tag = { "57", "5F20", "9F1F", "9F61", "9F62" };

    public PBOCCardInfo(String data) {
        // The string is upper-cased so that the upper-case tags and the D separator match hex
        // written in either case.
        data = data.toUpperCase();

        for (int i = 0; i < 5; i++) {
            // This finds the first occurrence of the tag text anywhere in the string, not only at
            // a tag boundary.
            int tag_position = data.indexOf(tag[i]);// hex
            int tag_length = tag[i].length();
            String length_String = data.substring(tag_position + tag_length,
                    tag_position + tag_length + 2);// hexstring

            // For example, 5708 followed by 6222021234D25121 has length 08, so the value is 16 hex
            // characters.
            int length_Int = Integer.parseInt(length_String, 16);// dec
            String split_data = data.substring(tag_position + tag_length + 2,
                    tag_position + tag_length + 2 + length_Int * 2);
            if (tag[i].equalsIgnoreCase("57")) {
                track2_data = split_data;
                // In that example the account is 6222021234, the text before D. Without a D, the
                // first 16 characters are used.
                if (split_data.indexOf("D") != -1) {
                    account = split_data.substring(0, split_data.indexOf("D"));
                } else {
                    account = split_data.substring(0, 16);
                }
            } else if (tag[i].equalsIgnoreCase("5F20")) {
                card_holder_name = split_data;
            } else if (tag[i].equalsIgnoreCase("9F1F")) {
                track1_data = split_data;
            } else if (tag[i].equalsIgnoreCase("9F61")) {
                card_holder_certificate_number = split_data;
            } else if (tag[i].equalsIgnoreCase("9F62")) {
                card_holder_certificate_type = split_data;
            }
        }
    }

    public String getTrack2_data() {
        return track2_data;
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

    public String getAccount() {
        return account;
    }

}
