/*
 * Builds the field 55 TLV hex by driving a PBOC card through SELECT, GET PROCESSING OPTIONS, READ
 * RECORD and GENERATE AC, storing card values in the public Tag_ fields and then serialising them.
 * buildData and quancun share these card steps; quancun then sends issuer data from a host message
 * to the card. The Tag_ fields are instance state and are only overwritten when a value is found,
 * so a reused instance keeps values from earlier runs.
 */
package com.cylalix.qd.pay.cardapps;

import com.cylalix.qd.pay.common.CommonMethods;
import com.cylalix.qd.pay.common.Log;

/**
 * Builds the tag 55 (IC card data) field from a PBOC card.
 */
public class Tag55Maker {
	/**
	 * Filled from record data in execAFL, then overwritten by a successful GENERATE AC in execGAC;
	 * 9F34 and 9F35 are stored but not written by build.
	 */
	public String Tag_9F26 = "", Tag_9F27 = "", Tag_9F10 = "", Tag_9F36 = "", Tag_82 = "";
	public String Tag_9F34 = "", Tag_9F35 = "";
	
    /**
     * Order must match the cases in fillData: position 0 fills Tag_9F26 through position 5 for
     * Tag_9F35.
     */
    public static final String TAGS[] = {"9F26","9F27","9F10","9F36","9F34","9F35",};
	
	public String Tag_9F33 = "A04000";//Terminal Capabilities
	public String Tag_9F7A = "00";
	/**
	 * First eight hex chars of CommonMethods.yieldHexRand(), computed once per instance, so
	 * repeated runs on one instance send the same value.
	 */
	public String Tag_9F37 = CommonMethods.yieldHexRand().substring(0, 8);//Tag_9F37 unpredictable number
	public String Tag_95 = "0000000800";//Terminal Verification Results
	public String Tag_9C = "31";//Transaction Type
	public String Tag_9F02 = "000000000100";
	public String Tag_5F2A = "0156";//Transaction Currency Code
	public String Tag_9F1A = "0156";//Terminal Country Code
	public String Tag_9F03 = "000000000000";
	public String Tag_9F4E = "0000000000000000000000000000000000000000";//Tag_9F4E UP Merchant Name
	public String Tag_9A = "";//TLV date
	public String Tag_9F21 = "";//TLV time
	
	public String Tag_9F1E = "0000000000000000";
	public String Tag_84 = "A000000333010106";
	public String Tag_9F09 = "0001";
	public String Tag_9F41 = "0001";
	
	
	/**
	 * Returns the serialised TLV hex, or null if the instance can't be obtained, a SELECT or GPO
	 * reply isn't 61xx, no usable PDOL is found or the GPO reply isn't format 1.
	 */
	public String buildData(String time, int cardDevice) {
		int pdolPos = -1;
		String hex = null;
		String lenStr = null;
		
		// time needs at least 14 chars: chars 2 to 7 become tag 9A and 8 to 13 tag 9F21, both used
		// later by GENERATE AC and build.
		Tag_9A = time.substring(2, 8);//TLV date
		Tag_9F21 = time.substring(8, 14);//TLV time
		
		PBOC sd = null;
		// A second getInstance_2 attempt follows if the first throws; null is returned only if
		// both throw.
		try {
			sd = PBOC.getInstance_2(cardDevice);
		} catch (Exception e) {
			try {
				sd = PBOC.getInstance_2(cardDevice);
			} catch (Exception e1) {
				return null;
			}
		}
		
		// Cleared because the SELECT below goes straight through apduExe, and select() would
		// otherwise skip sending while selectedAID matches pbocAID.
		UPCard.selectedAID = null;
		
		// SELECT by name with Lc 07 and a seven-byte AID.
		hex = sd.apduExe("00A4040007A000000333010101", 0);

		if (hex == null) {
			return null;
		}

		if (!hex.startsWith("61")) {
			return null;
		}

		hex = sd.getResponse(hex.substring(2, 4));
		if (hex == null) {
			return null;
		}

		// Same PDOL extraction as PBOC.getCardHolderInfo.
		pdolPos = hex.indexOf("9F38");
		if (pdolPos == -1 || pdolPos + 6 >= hex.length()) {
			return null;
		}

		lenStr = hex.substring(pdolPos + 4, pdolPos + 4 + 2);
		int sublen = Integer.parseInt(lenStr, 16);
		hex = hex.substring(pdolPos + 4 + 2, pdolPos + 4 + 2 + sublen * 2);
		String gpoCmd = execGPO(hex);
		hex = sd.apduExe(gpoCmd, 1);
		if (hex == null || !hex.startsWith("61"))
			return null;

		hex = sd.getResponse(hex.substring(2, 4));

		// execAFL runs first so GENERATE AC values replace any 9F26, 9F27, 9F10 or 9F36 found in
		// records; build runs even if GENERATE AC fails, using whatever the fields hold.
		if (hex != null && hex.startsWith("80")) {
			execAFL(sd, hex);
			execGAC(sd);
			return build();
		}

		return null;
	}
	
	
	/**
	 * Writes each non-empty field as tag, one length byte equal to value length / 2, then value,
	 * in this fixed order; Tag_9C 31 becomes 9C0131.
	 */
	private String build() {
		StringBuffer data = new StringBuffer(64);

		if (Tag_9F26 != null && Tag_9F26.length() > 0) {
			data.append("9F26");
			data.append(CommonMethods.Int2HexStr(Tag_9F26.length() / 2, 2));
			data.append(Tag_9F26);
		} 
		if (Tag_9F27 != null && Tag_9F27.length() > 0) {
			data.append("9F27");
			data.append(CommonMethods.Int2HexStr(Tag_9F27.length() / 2, 2));
			data.append(Tag_9F27);
		} 
		if (Tag_9F10 != null && Tag_9F10.length() > 0) {
			data.append("9F10");
			data.append(CommonMethods.Int2HexStr(Tag_9F10.length() / 2, 2));
			data.append(Tag_9F10);
		} 
		if (Tag_9F36 != null && Tag_9F36.length() > 0) {
			data.append("9F36");
			data.append(CommonMethods.Int2HexStr(Tag_9F36.length() / 2, 2));
			data.append(Tag_9F36);
		} 
		if (Tag_9F37 != null && Tag_9F37.length() > 0) {
			data.append("9F37");
			data.append(CommonMethods.Int2HexStr(Tag_9F37.length() / 2, 2));
			data.append(Tag_9F37);
		}
		if (Tag_95 != null && Tag_95.length() > 0) {
			data.append("95");
			data.append(CommonMethods.Int2HexStr(Tag_95.length() / 2, 2));
			data.append(Tag_95);
		} 
		if (Tag_9A != null && Tag_9A.length() > 0) {
			data.append("9A");
			data.append(CommonMethods.Int2HexStr(Tag_9A.length() / 2, 2));
			data.append(Tag_9A);
		}
		if (Tag_9C != null && Tag_9C.length() > 0) {
			data.append("9C");
			data.append(CommonMethods.Int2HexStr(Tag_9C.length() / 2, 2));
			data.append(Tag_9C);
		}
		if (Tag_9F02 != null && Tag_9F02.length() > 0) {
			data.append("9F02");
			data.append(CommonMethods.Int2HexStr(Tag_9F02.length() / 2, 2));
			data.append(Tag_9F02);
		}
		if (Tag_5F2A != null && Tag_5F2A.length() > 0) {
			data.append("5F2A");
			data.append(CommonMethods.Int2HexStr(Tag_5F2A.length() / 2, 2));
			data.append(Tag_5F2A);
		}
		
		if (Tag_9F1A != null && Tag_9F1A.length() > 0) {
			data.append("9F1A");
			data.append(CommonMethods.Int2HexStr(Tag_9F1A.length() / 2, 2));
			data.append(Tag_9F1A);
		}
		
		if (Tag_9F03 != null && Tag_9F03.length() > 0) {
			data.append("9F03");
			data.append(CommonMethods.Int2HexStr(Tag_9F03.length() / 2, 2));
			data.append(Tag_9F03);
		}

		if (Tag_82 != null && Tag_82.length() > 0) {
			data.append("82");
			data.append(CommonMethods.Int2HexStr(Tag_82.length() / 2, 2));
			data.append(Tag_82);
		}
		if (Tag_9F33 != null && Tag_9F33.length() > 0) {
			data.append("9F33");
			data.append(CommonMethods.Int2HexStr(Tag_9F33.length() / 2, 2));
			data.append(Tag_9F33);
		}

		return data.toString();
	}
	
	private void execGAC(PBOC sd) {
		StringBuffer cmd = new StringBuffer(48);

        // Lc 34 is 52 bytes: 6+6+2+5+2+3+1+4+3+20 for the fields appended below in this order, so
        // each must keep that length; an empty Tag_9A or Tag_9F21 makes the data shorter than Lc.
        cmd.append("80AE4000");
        cmd.append("34");
        cmd.append(Tag_9F02);
        cmd.append(Tag_9F03);
        cmd.append(Tag_9F1A);
        cmd.append(Tag_95);
        cmd.append(Tag_5F2A);
        cmd.append(Tag_9A);
        cmd.append(Tag_9C);
        cmd.append(Tag_9F37);
        cmd.append(Tag_9F21);

        cmd.append(Tag_9F4E);
        
		String result = sd.apduExe(cmd.toString(), 5);
		if (result == null || !result.startsWith("61")) {
		} else {
			result = sd.getResponse(result.substring(2, 4));
			// Format 1 reply: "80", length, one-byte CID, two-byte ATC, eight-byte cryptogram,
			// then issuer data up to the end of the length.
			if (result != null && result.startsWith("80")) {
				Tag_9F27 = result.substring(4, 6);
				Tag_9F36 = result.substring(6, 10);//ATC
				Tag_9F26 = result.substring(10, 26);//ARQC
				// Length byte 20 (32 bytes) ends 9F10 at char 4 + 64 = 68, so it takes chars 26 to
				// 68: 32 minus the 11 bytes of CID, ATC and cryptogram, or 21 bytes.
				Tag_9F10 = result.substring(26, 4 + Integer.parseInt(result.substring(2, 4), 16) * 2);
			}

		}

		// Logged whether or not GENERATE AC succeeded; a failure leaves the fields as execAFL set
		// them.
		Log.e("gac", result);
	}
	
	private void execAFL(PBOC sd, String hex) {
		// Same AIP and AFL split as PBOC.getCardHolderInfo.
		Tag_82 = hex.substring(4, 8);

		hex = hex.substring(8);

		int partcount = hex.length() / 8;
		String[] part = new String[partcount];

		StringBuffer allTLV = new StringBuffer(64);
		for (int i = 0; i < partcount; i++) {
			part[i] = hex.substring(i * 8, (i + 1) * 8);
			allTLV.append(readRecoder(sd, part[i]));
		}
		
		String tlv = allTLV.toString();
		Log.e("ALL_TLV", tlv);
        int index = -1, len = -1, start = -1;
        // For each tag in TAGS, takes its first occurrence anywhere in the joined record hex,
        // reads the next two chars as a byte length and fills the field only if the whole value
        // fits; ...9F270180 gives Tag_9F27 80.
        for(int i = 0;i<TAGS.length;i++){
            index = tlv.indexOf(TAGS[i]);
            if(index != -1 && index + TAGS[i].length() + 2 <= tlv.length()){
                start = index + TAGS[i].length();
                len = Integer.parseInt(tlv.substring(start, start + 2),16);

                if (start + 2 + len*2 <= tlv.length())
                    fillData(i, tlv.substring(start + 2, start + 2 + len*2));
            }
        }
	}
	
	/**
	 * index is a position in TAGS; any other value changes nothing.
	 */
	private void fillData(int index, String data) {
		switch (index) {
		case 0:
			Tag_9F26 = data;
			break;
		case 1:
			Tag_9F27 = data;
			break;
		case 2:
			Tag_9F10 = data;
			break;
		case 3:
			Tag_9F36 = data;
			break;
		case 4:
			Tag_9F34 = data;
			break;
		case 5:
			Tag_9F35 = data;
			break;
		}
	}
	
	/**
	 * Same record reading as PBOC.readRecoder, but sent through the given sd.
	 */
	private String readRecoder(PBOC sd, String hex) {

		String recoderIndex = hex.substring(0, 2);
		int start = Integer.parseInt(hex.substring(2, 4), 16);
		int end = Integer.parseInt(hex.substring(4, 6), 16);

		int newIndex = Integer.parseInt(recoderIndex, 16);
		newIndex = newIndex | 0x04;
		recoderIndex = CommonMethods.Int2HexStr(newIndex, 2);

		StringBuffer tlv = new StringBuffer(16);
		String cmd = null, result = null;

		for (int index = start; index <= end; index++) {
			cmd = "00B2" + CommonMethods.Int2HexStr(index, 2) + recoderIndex;

			result = sd.apduExe(cmd + "00", index);
			if (result == null)
				continue;
			result = result.toUpperCase();
			if (result.startsWith("6C")) {
				result = sd.apduExe(cmd + result.substring(2, 4), index * 10);
				tlv.append(result);
			}
		}
		return tlv.toString();
	}
	
	/**
	 * Same GPO build as PBOC.execGPO, except that 9F02 is sent as 000000000100, the value GENERATE
	 * AC then sends too.
	 */
	private String execGPO(String hex) {
		hex = hex.toUpperCase(); 
        StringBuffer data = new StringBuffer();

        if(hex.indexOf("9F7A") != -1)
        {
            Tag_9F7A= "00";
            data.append(Tag_9F7A);
        }

        if(hex.indexOf("9F02") != -1)
        {
           Tag_9F02 = "000000000100";
           data.append(Tag_9F02);
        }

        if(hex.indexOf("5F2A") != -1)
        {
           Tag_5F2A = "0156";
           data.append(Tag_5F2A);
        }

        int len = data.length()/2;
        data.insert(0,CommonMethods.Int2HexStr(len, 2));
        data.insert(0, "83");

        len = data.length()/2;
        data.insert(0,CommonMethods.Int2HexStr(len, 2));
        data.insert(0, "80a80000"); 
		return data.toString();
	}
	
	
	/**
	 * Repeats buildData's card steps, then sends issuer data from cupsCmd to the card; it returns
	 * null on every path, and the card replies are only logged.
	 */
	public String quancun(String cupsCmd, String time, int cardDevice) {
		Log.e("Tag55Maker quancun() cupsCmd>>>", cupsCmd);
		Log.e("Tag55Maker quancun() time>>>", time);
		
		int pdolPos = -1;
		String hex = null;
		String lenStr = null;
		
		Tag_9A = time.substring(2, 8);//TLV date
		Tag_9F21 = time.substring(8, 14);//TLV time
		
		PBOC sd = null;
		try {
			sd = PBOC.getInstance_2(cardDevice);
		} catch (Exception e) {
			try {
				sd = PBOC.getInstance_2(cardDevice);
			} catch (Exception e1) {
				return null;
			}
		}
		
		UPCard.selectedAID = null;
		
		hex = sd.apduExe("00A4040007A000000333010101", 0);

		if (hex == null) {
			return null;
		}

		if (!hex.startsWith("61")) {
			return null;
		}

		hex = sd.getResponse(hex.substring(2, 4));
		if (hex == null) {
			return null;
		}

		pdolPos = hex.indexOf("9F38");
		if (pdolPos == -1 || pdolPos + 6 >= hex.length()) {
			return null;
		}

		lenStr = hex.substring(pdolPos + 4, pdolPos + 4 + 2);
		int sublen = Integer.parseInt(lenStr, 16);
		hex = hex.substring(pdolPos + 4 + 2, pdolPos + 4 + 2 + sublen * 2);
		String gpoCmd = execGPO(hex);
		hex = sd.apduExe(gpoCmd, 1);
		if (hex == null || !hex.startsWith("61"))
			return null;

		hex = sd.getResponse(hex.substring(2, 4));

		if (hex != null && hex.startsWith("80")) {
			execAFL(sd, hex);
			execGAC(sd);
			
			// Each value found cuts cupsCmd to what follows it, so 71 is searched after 91's value
			// and 72 after 71's, in that order.
			String tag91 = getTLV(cupsCmd, "91");
			if (tag91 != null) {
				int valuePos = cupsCmd.indexOf(tag91);
				cupsCmd = cupsCmd.substring(valuePos + tag91.length());
			}
			String tag71 = getTLV(cupsCmd, "71");
			if (tag71 != null) {
				int valuePos = cupsCmd.indexOf(tag71);
				cupsCmd = cupsCmd.substring(valuePos + tag71.length());
			}
			String tag72 = getTLV(cupsCmd, "72");
			
			Log.e("tag91", tag91 + "");
			Log.e("tag71", tag71 + "");
			Log.e("tag72", tag72 + "");
			
			String rsp91 = null, rsp71 = null, rsp72 = null;
			if (tag91 != null) {
				// issuer authentication data goes to the card via EXTERNAL AUTHENTICATE
				String cmd91 = "008200000A" + tag91;
				Log.e("cmd91", cmd91 + "");
				if (cmd91 != null) rsp91 = sd.apduExe(cmd91, 1);
			}
			
			if (tag71 != null) {
				// issuer script command
				String cmd71 = getTLV(tag71, "86");
				Log.e("cmd71", cmd71 + "");
				// Only the first 86 value in the template is sent, as one whole APDU; the same
				// holds for 72 below.
				if (cmd71 != null) rsp71 = sd.apduExe(cmd71, 1);
			}
			
			if (tag72 != null) {
				// issuer script command
				String cmd72 = getTLV(tag72, "86");
				Log.e("cmd72", cmd72 + "");
				if (cmd72 != null) rsp72 = sd.apduExe(cmd72, 1);
			}
			
			Log.e("rsp91", rsp91 + "");
			Log.e("rsp71", rsp71 + "");
			Log.e("rsp72", rsp72 + "");
			
			return null;
		}

		return null;
	}
	
	/**
	 * Finds the first occurrence of the tag text and returns the value after its one-byte length;
	 * null if the tag is absent, the length is zero or not hex, or the value runs past src. For
	 * 9104AABBCCDD: len 4, start 4, end 12, value AABBCCDD.
	 */
	private String getTLV(String src, String tag) {
		String value = null;
		int i = src.indexOf(tag);
		if (i != -1 && i + tag.length() + 2 <= src.length()) {
			int start = i + tag.length() + 2;
			String lenStr = src.substring(i + tag.length(), i + tag.length() + 2);
			int len = 0;
			try {
				len = Integer.parseInt(lenStr, 16);
			} catch (NumberFormatException e) {}
			int end = i + tag.length() + 2 + len * 2;
			
			if (len == 0 || src.length() < end) {
				return null;
			}
			
			try {
				value = src.substring(start, end);
			} catch (Exception e) {
				Log.e(tag, src, e);
				e.printStackTrace();
			}
		}
		return value;
	}
}
