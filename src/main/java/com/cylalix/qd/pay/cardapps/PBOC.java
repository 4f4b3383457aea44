/*
 * Reads a PBOC card application through one shared instance. It selects the application, finds the
 * PDOL in the SELECT reply, sends GET PROCESSING OPTIONS built from it, then walks the returned
 * AFL with READ RECORD and returns the record replies joined together. The selectedAID field is
 * shared with UPCard and decides whether select() sends anything. currentDevice is replaced on
 * every getInstance_2 call, so all holders of the instance talk to the most recently requested
 * device.
 */
package com.cylalix.qd.pay.cardapps;

import com.cylalix.qd.pay.common.CommonMethods;
import com.cylalix.qd.pay.devices.DeviceManager;

/**
 * 银联卡应用中的PBOC子应用</BR>
 */
public class PBOC extends UPCard {
	public String Tag_9F26 = "", Tag_9F27 = "", Tag_9F10 = "", Tag_9F36 = "", Tag_82 = "";
	public String Tag_9F34 = "", Tag_9F35 = "";
	
    public static final String TAGS[] = {"9F26","9F27","9F10","9F36","9F34","9F35",};
	
	public String Tag_9F33 = "A04000";//Terminal Capabilities
	public String Tag_9F7A = "00";
	public String Tag_9F37 = "00000000";//Tag_9F37 unpredictable number
	public String Tag_95 = "0000000000";//Terminal Verification Results
	public String Tag_9C = "00";//Transaction Type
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
	
	private static PBOC pboc = null;

	/**
	 * Creates the shared PBOC on first use, then on every call points it at the device registered
	 * under deviceType, so a later call with another type switches the device for every existing
	 * holder.
	 */
	public static PBOC getInstance_2(int deviceType) {
		if (pboc == null) {
			pboc = new PBOC();
		}
		pboc.currentDevice = DeviceManager.DEVICES.get(deviceType);
		return pboc;
	}
	
	@Override
	public synchronized boolean select() {
		// Skips the SELECT while the shared selectedAID matches pbocAID; Tag55Maker sets it to
		// null so the next select() sends again.
		if (selectedAID == pbocAID)
			return true;
		
		String response = null;

		try {
			response = currentDevice.sendAPDU(pbocAID);
			// A 61xx or 9000 status counts as success, and only then is the AID recorded as
			// selected.
			if (response.startsWith("61") || response.startsWith("9000")) {
				selectedAID = pbocAID;
				return true;
			}
			return false;
		} catch (Exception e) {
			try {
				currentDevice.ATR();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			return false;
		}
	}
	
	@Override
	public String getCardHolderInfo() {

		int pdolPos = -1;
		String hex = null;
		String lenStr = null;

		hex = apduExe(pbocAID, 0);
		// Set before the reply is checked; it is cleared again only on the ATR retry paths below,
		// and the later early returns leave it set.
		selectedAID = pbocAID;
		
		if (hex == null) {
			try {
				currentDevice.ATR();
				hex = apduExe(pbocAID, 0);

				if (hex == null) {
					selectedAID = null;
					return null;
				}
			} catch (Exception e) {
				selectedAID = null;
				return null;
			}
		}

		// Only a 61xx reply is handled; its second byte is the count handed to getResponse to
		// fetch the FCI.
		if (!hex.startsWith("61"))
			return null;

		hex = getResponse(hex.substring(2, 4));
		if (hex == null)
			return null;

		// The PDOL is found by searching the FCI hex for 9F38; the next two chars are its byte
		// length, so 9F3809 gives 9 bytes and 18 hex chars are taken.
		pdolPos = hex.indexOf("9F38");
		if (pdolPos == -1 || pdolPos + 6 >= hex.length())
			return null;

		lenStr = hex.substring(pdolPos + 4, pdolPos + 4 + 2);
		int sublen = Integer.parseInt(lenStr, 16);
		hex = hex.substring(pdolPos + 4 + 2, pdolPos + 4 + 2 + sublen * 2);

		String gpoCmd = execGPO(hex);
		hex = apduExe(gpoCmd, 1);
		if (hex == null || !hex.startsWith("61"))
			return null;

		hex = getResponse(hex.substring(2, 4));

		// Format 1 GPO reply: 80, a length byte, a two-byte AIP kept in Tag_82, then AFL entries
		// of four bytes (eight hex chars); chars left over short of a full entry are dropped by
		// the division.
		if (hex != null && hex.startsWith("80")) {
			Tag_82 = hex.substring(4, 8);
			hex = hex.substring(8);

			int partcount = hex.length() / 8;
			String[] part = new String[partcount];

			StringBuffer allTLV = new StringBuffer(64);
			for (int i = 0; i < partcount; i++) {
				part[i] = hex.substring(i * 8, (i + 1) * 8);
				allTLV.append(readRecoder(part[i]));
			}

			
			String tlv = allTLV.toString();
			return tlv;
		}

		return null;
	}

	private String readRecoder(String hex) {
		
		// An AFL entry holds the SFI byte, the first and last record numbers, and a fourth byte
		// not read here.
		String recoderIndex = hex.substring(0, 2);
		int start = Integer.parseInt(hex.substring(2, 4), 16);
		int end = Integer.parseInt(hex.substring(4, 6), 16);
		
		int newIndex = Integer.parseInt(recoderIndex, 16);
		// READ RECORD P2 is the SFI byte with bit 0x04 set, marking P1 as a record number; entry
		// 08010300 gives P2 0C and reads records 1 to 3 with 00B2010C00 through 00B2030C00.
		newIndex = newIndex | 0x04;
		recoderIndex = CommonMethods.Int2HexStr(newIndex, 2);

		StringBuffer tlv = new StringBuffer(16);
		String cmd = null, result = null;

		for (int index = start; index <= end; index++) {
			cmd = "00B2" + CommonMethods.Int2HexStr(index, 2) + recoderIndex;

			// Sent with Le 00; only a 6Cxx reply is followed up, by resending with Le xx, and only
			// that second reply is appended.
			result = apduExe(cmd + "00", index);
			if (result == null)
				continue;
			result = result.toUpperCase();
			if (result.startsWith("6C")) {
				result = apduExe(cmd + result.substring(2, 4), index * 10);
				tlv.append(result);
			}
		}
		
		return tlv.toString();
	}

	/**
	 * For each of 9F7A, 9F02 and 5F2A found anywhere in the PDOL hex, a fixed value is appended in
	 * this fixed order, whatever order the PDOL lists them. With all three the data is 9 bytes,
	 * wrapped behind 83 and length 09 into 11 bytes, which then become the Lc after 80a80000; the
	 * amount sent is 000000000001.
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
           Tag_9F02 = "000000000001";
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
	 * Returns the same shared instance as getInstance_2, typed as UPCard.
	 */
	public static UPCard getInstance(int deviceType) {
		return getInstance_2(deviceType);
	}
}
