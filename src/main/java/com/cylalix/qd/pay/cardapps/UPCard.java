/*
 * Talks to a secure element on a card device by sending hex APDU strings, in order to select its
 * payment application, encrypt PINs and messages, compute MACs, read and update stored bank-card
 * records, and bind or cancel cards. getInstance points one shared instance at a device from
 * DeviceManager, and every other method sends through that current device. Most operations have
 * two routes. When the device is a HeadSetDevice and DovilaAPI.SE2 is set, the command goes out
 * wrapped in an F0A1/F0A2/F0A3 envelope; otherwise select() runs first, then, for cryptography,
 * initForDes, then the plain command. Replies end in a four-hex-digit status, where "9000" counts
 * as success and a leading "61" makes the code call getResponse.
 */
package com.cylalix.qd.pay.cardapps;

import com.cylalix.qd.pay.common.JsonOperation;
import android.text.TextUtils;

import com.cylalix.qd.pay.common.CommonMethods;
import com.cylalix.qd.pay.common.Log;
import com.cylalix.qd.pay.common.Utils;
import com.cylalix.qd.pay.devices.Device;
import com.cylalix.qd.pay.devices.DeviceManager;
import com.cylalix.qd.pay.devices.impl.HeadSetDevice;
import com.cylalix.qd.pay.devices.impl.SDCard;
import com.cylalix.qd.pay.devices.impl.hardware.headset.DovilaAPI;

public class UPCard {
	public static String selectedAID = null;
	/**
	 * Application identifier command that select() sends, and sends again after an ATR if the
	 * first reply is null.
	 */
	public static final String cupmobileAID = "00A404000FA0000003334355502D4D4F42494C45";
	public static String pbocAID = "00A4040008A000000333010101";
	/**
	 * Lazily created single instance shared by every caller, whatever device type they ask for.
	 */
	private static UPCard upcard = null;
	/**
	 * Device that every command goes through; each successful getInstance call replaces it for all
	 * holders of the instance.
	 */
	Device currentDevice = null;

	/**
	 * Creates the shared instance on first use, then re-points it at the device registered for
	 * deviceType. If that device is missing it returns null and leaves the previously chosen
	 * device in place.
	 */
	public static UPCard getInstance(int deviceType) {
		if (upcard == null) {
			upcard = new UPCard();
		}
		Device device = DeviceManager.DEVICES.get(deviceType);
		if (device == null) {
			return null;
		} else {
			upcard.currentDevice = device;
			return upcard;
		}
	}

	public void deviceATR() {
		currentDevice.ATR();
	}

	/**
	 * Selects the application and reports whether the card accepted it. Nearly every direct-route
	 * method calls this first, so each operation re-selects before its own command.
	 */
	public synchronized boolean select(){
		String reply = currentDevice.sendAPDU(cupmobileAID);
		if (reply == null) {
			// An SDCard is shut down before the ATR, so the single retry starts from a fresh
			// reset.
			if (currentDevice instanceof SDCard) {
				((SDCard) currentDevice).shutdown();
			}
			currentDevice.ATR();
			reply = currentDevice.sendAPDU(cupmobileAID);
		}
		if (TextUtils.isEmpty(reply)) {
			return false;
		}
		// A reply counts as accepted when it starts with "61" (more data waiting) or ends with
		// "9000"; any other status returns false.
		if (reply.startsWith("61") || reply.endsWith("9000")) {
			return true;
		} else {
			return false;
		}
	}

	//初始化算法类型和key
	private synchronized boolean initForDes(String desType, String timestamp){	
		try {
			// Loads the algorithm code and the timestamp before a crypto command. Callers pass
			// "13" for message encryption, "14" for PIN encryption and "15" for MAC. A null reply
			// throws inside the try, so it returns false.
			String reply = currentDevice.sendAPDU("801A"+desType+"0108"+timestamp+"80");
			if(reply.startsWith("61")||reply.startsWith("90")){
				return true;
			}
			return false;
		} catch (Exception e) {
			return false;
		}
	}

	//get return data
	public synchronized String getResponse(String len){
		String ret=null;
		try{
			// Fetches the data announced by a "61xx" reply; callers pass the two hex digits after
			// "61" as len.
			String reply = currentDevice.sendAPDU("00c00000"+len);

			// On "9000" it returns the data without the status, upper-cased; otherwise it returns
			// only the four-digit status.
			if(reply.endsWith("9000"))
				ret=reply.substring(0, reply.length()-4).toUpperCase();
			else
			{
				ret = reply.substring(reply.length() - 4).toUpperCase();
			}
		}
		catch(Exception e)
		{
			ret=null;
		}
		return ret;
	}

	//Encrypt pin
	public synchronized String encryptPIN(String pin, String timestamp)
	{
		String ret=null;
		// The headset route sends initialisation and PIN encryption as one wrapped command. If
		// that throws, it falls through to the direct route below.
		if (currentDevice instanceof HeadSetDevice && DovilaAPI.SE2) {
			try {
				String result = currentDevice
						.sendAPDU("F0A2000217801A140108"+timestamp+"80010806" + pin + "ffffffff");
				if (result.endsWith("9000"))
					ret = result.substring(0, result.length() - 4).toUpperCase();
				else
				{
					ret = result.substring(result.length() - 4).toUpperCase();
				}
				return ret;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// The direct route needs select and initForDes("14") to succeed in that order; otherwise
		// ret stays null.
		if(select()&&initForDes("14", timestamp))
		{
			try
			{   
				// The header announces 08 data bytes: one for "06", four for "ffffffff", leaving
				// three for pin, which must be six hex digits.
				String reply = currentDevice.sendAPDU("80FA000008"+"06"+pin+"ffffffff");
				// A "61xx" reply means the result must be pulled with getResponse using the length
				// xx.
				if(reply.startsWith("61")){
					ret=getResponse(reply.substring(2));
				}
				else
				{
					if(reply!=null){
						if(reply.endsWith("9000"))
							ret=reply.substring(0, reply.length()-4);					
					}
				}        				
			}
			catch(Exception e){}
		}
		return ret;
	}

	/**
	 * Hex-encodes msg, pads it, and sends one encryption block, returning the raw reply with its
	 * status. Callers must already have run select and initForDes.
	 */
	private synchronized String encrypt(boolean hasMore, String msg)
			throws Exception {
		msg = JsonOperation.bytesToHexString(msg.getBytes());
		int len = msg.length();
		// Pads with '0' characters to a multiple of 16 hex digits (8 bytes). Example: "abc" is 3
		// bytes, which is 6 hex digits, padded to 16, so len becomes 8.
		if (len % 16 != 0) {
			StringBuffer sb = new StringBuffer(msg);
			while ((len = sb.length()) % 16 != 0) {
				sb.append('0');
			}
			msg = sb.toString();
			sb = null;
		}
		len = msg.length() / 2;
		int P2 = 0;
		// P2 0x02 marks that more blocks follow; the last block goes out with P2 0x00.
		if (hasMore) {
			P2 += 0x02;
		}

		String sendApdu = "80FA" + CommonMethods.Int2HexStr(P2, 2) + "00" + CommonMethods.Int2HexStr(len, 2) + msg;
		String str = currentDevice.sendAPDU(sendApdu);
		return str;
	}

	//change pin
	public synchronized String changePIN(String oldpin, String newpin) {

		// Verifies the old PIN first. A null verify result maps to "0000", and the empty string
		// verify returns on failure is passed back unchanged.
		String result = verify(oldpin);
		if (result == null) {
			return "0000";
		}
		if (result.endsWith("9000")) {
			String str;
			try {
				// Sent only after verification ends in "9000"; the status comes back lower-cased.
				str = currentDevice.sendAPDU("805E010007" + oldpin + "FF"
						+ newpin);
				return str.toLowerCase();
			} catch (Exception e) {
				e.printStackTrace();
				return "0000";				
			}
		} else {
			return result.toLowerCase();
		}
	}

	//encrypt msg
	public synchronized String encryptMsg(String msg, String timestamp)
	{
		String ret=null;
		int len = msg.length();
		String text = msg;
		// The headset route first sends the wrapped init with algorithm "13" and gives up with
		// null unless the reply starts with "90".
		if (currentDevice instanceof HeadSetDevice && DovilaAPI.SE2) {
			try {
				String result = currentDevice
						.sendAPDU("F0A100020d801A130108"+timestamp+"80");
				if (!result.startsWith("90")) {
					return null;
				}
				msg = JsonOperation.bytesToHexString(msg.getBytes());
				if (len % 16 != 0) {
					StringBuffer sb = new StringBuffer(msg);
					while ((len = sb.length()) % 16 != 0) {
						sb.append('0');
					}
					msg = sb.toString();
					sb = null;
				}
				// From here len counts bytes of hex-encoded, padded data, which is sent in packets
				// of at most 200 bytes.
				len = msg.length() / 2;
				// Packet count rounds up. Example: 450 bytes gives 450/200 = 2 plus 1 for the
				// remainder, so 3 packets of 200, 200 and 50 bytes.
				int packet = len / 200;
				if (len % 200 != 0) {
					packet += 1;
				}
				String[] _msg = new String[packet];
				int start = 0;
				int end = 0;
				for (int i = 0; i < packet; i++) {
					start = i * 200;
					end = start + 200;
					if (end > len) {
						end = len;
					}
					// Offsets are in bytes, so the substring indices are doubled to address hex
					// characters.
					_msg[i] = msg.substring(start * 2, end * 2);
					boolean hasMore = i < packet - 1;
					int P2 = 0;
					if (hasMore) {
						P2 += 0x02;
					}
					// The wrapper length is the chunk size plus 5 for the inner header bytes 80,
					// FA, P2, 00 and Lc.
					result = currentDevice
							.sendAPDU("F0A10002"
									+ CommonMethods
									.Int2HexStr((end - start + 5), 2)
									+ "80FA"
									+ CommonMethods.Int2HexStr(P2, 2)
									+ "00"
									+ CommonMethods.Int2HexStr(
											(end - start), 2) + _msg[i]);
					// Replies to intermediate packets are ignored; only the last packet's reply
					// becomes the result.
					if (!hasMore) {
						if (result.endsWith("9000")) {
							ret = result.substring(0, result.length() - 4).toUpperCase();
							return ret;
						} else {
							ret = result.substring(result.length() - 4).toUpperCase();
							return ret;
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				// the direct path starts again from the plain text
				msg = text;
				// len is also reset to the plain-text length, because the direct route below
				// branches on and chunks the unencoded characters.
				len = msg.length();
			}
		}

		{
			// Under 200 characters the whole message goes as one block with hasMore false.
			if (len < 200) {
				try {
					if (select() && initForDes("13", timestamp)) {
						String str = encrypt(false, msg);
						if (str.startsWith("61")) {
							ret = getResponse(str.substring(2));
						} else {
							if (str != null) {
								if (str.endsWith("9000"))
									ret = str.substring(0, str.length() - 4);
							}
						}
					}
				} catch (Exception e) {
				}
			} else {
				// Longer messages are cut into 200-character slices of plain text; encrypt
				// hex-encodes and pads each slice itself.
				if (select() && initForDes("13", timestamp)) {
					int packet = len / 200;
					if (len % 200 != 0) {
						packet += 1;
					}
					String[] _msg = new String[packet];
					int start = 0;
					int end = 0;
					for (int i = 0; i < packet; i++) {
						start = i * 200;
						end = start + 200;
						if (end > len) {// 数据分块
							end = len;
						}
						_msg[i] = msg.substring(start, end);
						boolean hasMore = i < packet - 1;
						try {
							String str = encrypt(hasMore, _msg[i]);
							// Intermediate replies are discarded; only the final slice's reply is
							// parsed, then the method returns.
							if (hasMore) {
								continue;
							}
							if (str.startsWith("61")) {
								ret = getResponse(str.substring(2));
							} else if (str.endsWith("9000")) {
								ret = str.substring(0, str.length() - 4);
							}
							return ret;
						} catch (Exception e) {
							return null;
						}
					}
				}
			}
		}
		return ret;
	}

	//Retrieve Card Holder Information
	public synchronized String getCardHolderInfo()
	{
		String ret=null;
		String apdu = "00b0810040";
		if (currentDevice instanceof HeadSetDevice && DovilaAPI.SE2) {
			try {
				// The wrapper length is the inner command's byte count, 10 hex digits giving 5.
				String len = CommonMethods.Int2HexStr(apdu.length() / 2, 2);
				String reply = currentDevice.sendAPDU("F0A10002" + len + apdu);
				if (!reply.endsWith("9000")) {
					return null;
				}
				return reply.substring(0, (reply.length() - 4))
						.toUpperCase();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if(select()){
			try{		
				String reply = currentDevice.sendAPDU(apdu);
				if(reply==null)
				{
					return null;
				}
				// On the direct route the last four hex digits are dropped whatever the status is.
				ret=reply.substring(0,(reply.length()-4)).toUpperCase();
			}catch(Exception e)
			{
				e.printStackTrace();
				return null;
			}
		}
		return ret;
	}

	//Retrieve card serial number
	public synchronized String getCardSerialNumber()
	{
		String ret=null;
		String apdu = "00B0820010";
		if (currentDevice instanceof HeadSetDevice && DovilaAPI.SE2) {
			try {
				String len = CommonMethods.Int2HexStr(apdu.length() / 2, 2);
				String reply = currentDevice.sendAPDU("F0A10002" + len + apdu);
				if (!reply.endsWith("9000")) {
					return null;
				}
				// Only the first 20 hex digits (10 bytes) of a "9000" reply are kept as the serial
				// number.
				return reply.substring(0, 10 * 2).toUpperCase();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if(select())
		{
			try {
				String reply = currentDevice.sendAPDU(apdu);
				if (reply.endsWith("9000"))
					ret = reply.substring(0, 10 * 2).toUpperCase();
				else
				{
					return null;
				}				
				return ret;
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}
		return ret;
	}

	//Retrieve information of all SD cards (bank cards)
	/**
	 * 返回卡片目录文件的内容，
	 * 如果 数组中 bit 是0，代表对应目录中是一张空卡，
	 * 如果是 1，代表对应目录中存有一张银行卡；
	 * */
	public synchronized char[] getBankCardFileEntry()
	{
		String apdu = "80F2000102";
		if (currentDevice instanceof HeadSetDevice && DovilaAPI.SE2) {
			try {
				String len = CommonMethods.Int2HexStr(apdu.length() / 2, 2);
				String reply = currentDevice.sendAPDU("F0A10002" + len + apdu);
				if (!reply.endsWith("9000")) {
					return null;
				}
				reply = reply.substring(0, (reply.length() - 4));
				// The data bytes are turned into a string of binary digits, so each character of
				// the returned array is one bit.
				reply = Utils.convertHexToBin(reply);
				return reply.toCharArray();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if(select()){
			try{				
				String reply = currentDevice.sendAPDU(apdu);
				if(!reply.endsWith("9000"))return null;
				reply = reply.substring(0,(reply.length()-4));
				reply = Utils.convertHexToBin(reply);
				return reply.toCharArray();
			}catch(Exception e)
			{
				e.printStackTrace();
				return null;
			}
		}
		return null;
	}

	public synchronized String getBankCardInfo(int index, String timestamp)
	{
		// Record index and timestamp go into one command; the same apdu is sent wrapped on the
		// headset route or plain on the direct route.
		String apdu="80F802"+CommonMethods.Int2HexStr(index, 2)+"08"+timestamp+"80";
		String len = CommonMethods.Int2HexStr(apdu.length() / 2, 2);
		if (currentDevice instanceof HeadSetDevice && DovilaAPI.SE2) {
			try {
				String reply = currentDevice.sendAPDU("F0A10002" + len + apdu);
				if (reply.endsWith("9000"))
					return reply.substring(0, reply.length() - 4)
							.toUpperCase();
				else {
					return reply.substring(reply.length() - 4)
							.toUpperCase();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (select()) {
			try {
				String reply = currentDevice.sendAPDU(apdu);
				// On the direct route a "61xx" reply triggers getResponse, "9000" returns the
				// data, and any other status returns null.
				if (reply.startsWith("61")) {
					return getResponse(reply.substring(2));
				} else {
					if (reply.endsWith("9000"))
						return reply.substring(0, reply.length() - 4);
					else
						return null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	//Retrieve SD card name
	public synchronized String getCardName(int index, String timestamp)
	{
		String ret=null;
		// On the headset route select() is skipped by short-circuiting; on the direct route
		// getBankCardInfo selects again itself.
		if (currentDevice instanceof HeadSetDevice && DovilaAPI.SE2
				|| select()) {
			try{
				String temp = getBankCardInfo(index,timestamp);
				if(temp==null)return null;
				// The name is the first 20 bytes (40 hex digits) of the record.
				ret = temp.substring(0, 20*2);    
				// Trailing zero digits are stripped and an odd length is re-padded. Example:
				// "...A0" loses its final "0" to the regex and gets it back, while "...A000"
				// becomes "...A0".
				ret=ret.replaceAll("0+$", "");
				if(ret.length()%2!=0)
				{
					ret+="0";
				}
				ret = new String(JsonOperation.str2bytes(ret)).toUpperCase();
				return ret;
			}catch(Exception e)
			{
				e.printStackTrace();
				return null;
			}
		}
		return ret;
	}

	//verify sd pwd
	public synchronized String verify(String sdPwd)
	{
		// Returns "" when neither route produced a reply, so callers can call endsWith without a
		// null check.
		String ret="";
		if (currentDevice instanceof HeadSetDevice && DovilaAPI.SE2) {
			try {
				// The headset wrapper announces 03 bytes, matching sdPwd as six hex digits.
				String result = currentDevice.sendAPDU("F0A3000203"
						+ sdPwd);
				return result;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if(select())
		{
			try{					
				// Eight data bytes: three from sdPwd followed by five FF padding bytes.
				String str = currentDevice.sendAPDU("0020000008"+sdPwd+"FFFFFFFFFF");
				Log.d("SmartCard", "str: " + str);
				return str;
			}catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		return ret;
	}

	public synchronized int updateCardName(String sdPwd, int index,
			String cardName) {
		String str;
		if (currentDevice instanceof HeadSetDevice && DovilaAPI.SE2) {
			try {
				Log.e("SmartCard", "cardIndex: " + index);
				// The name is copied as UTF-8 into a zero-filled 20-byte field. A name longer than
				// 20 bytes is not copied, so the field is sent as all zeros.
				byte[] cbName = new byte[20];
				byte[] cbByte = cardName.getBytes("UTF-8");
				int nameByteLength = cbByte.length;
				if (nameByteLength <= 20) {
					System.arraycopy(cbByte, 0, cbName, 0, nameByteLength);
				}
				// The headset route carries sdPwd inside the wrapper instead of making a separate
				// verify call. P1 is index+1, so index 0 addresses record 1.
				String sendApdu = "F0A300021C" + sdPwd + "80D4" + CommonMethods.Int2HexStr((index+1), 2) + "24" + "14" + Utils.hexEncode(cbName);
				str = currentDevice.sendAPDU(sendApdu);
				Log.d("SmartCard", "str: " + str);
				if (str.endsWith("9000")) {
					return 2; // success
				}
				return 3; // fail
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (select()) {
			try {
				Log.e("SmartCard", "cardIndex: " + index);

				String result = verify(sdPwd);
				Log.e("result","" + result);
				// Returns 4 for the listed lock statuses and 1 for any other failed verification,
				// before anything is written.
				if (!result.endsWith("9000")) {
					if (result.endsWith("6983")|| result.endsWith("63c0") || result.endsWith("63C0"))
						return 4; // lock
					return 1; // pwd error
				}
				byte[] cbName = new byte[20];
				byte[] cbByte = cardName.getBytes("UTF-8");
				int nameByteLength = cbByte.length;
				Log.e("SmartCard", "accountname.length(): " + cardName.length());
				Log.e("SmartCard", "cbByte.length: " + nameByteLength);

				if (nameByteLength <= 20) {
					System.arraycopy(cbByte, 0, cbName, 0, nameByteLength);
				}
				// Writes the same 20-byte field as the headset route; 2 means "9000", 3 any other
				// status, and -1 an exception or a failed select.
				str = currentDevice
						.sendAPDU("80D4"+ CommonMethods.Int2HexStr((index+1), 2)+ "24" + "14"	+ Utils.hexEncode(cbName));
				Log.d("SmartCard", "str: " + str);
				if (str.endsWith("9000")) {
					return 2; // success
				}
				return 3; // fail
			} catch (Exception e) {
				e.printStackTrace();
				return -1;
			}
		}
		return -1;
	}

	public synchronized String getCardNum(int index, String timestamp){
		String ret=null;
		if (currentDevice instanceof HeadSetDevice && DovilaAPI.SE2
				|| select()) {
			try{
				String temp = getBankCardInfo(index,timestamp);
				if(temp==null)return null;
				// Bytes 20 to 27 of the record (hex digits 40 to 56), 16 hex digits in all.
				ret = temp.substring(20*2,28*2);   
				return ret;
			}catch(Exception e)
			{
				e.printStackTrace();
				return null;
			}
		}
		return ret;
	}

	public synchronized String getTrack2Data(int index, String timestamp)
	{
		String ret=null;
		if (currentDevice instanceof HeadSetDevice && DovilaAPI.SE2
				|| select()) {
			try{
				String temp = getBankCardInfo(index,timestamp);
				if(temp==null)return null;
				// Bytes 30 to 49 of the record (hex digits 60 to 100).
				ret = temp.substring(30*2,50*2); 
				return ret;
			}catch(Exception e)
			{
				e.printStackTrace();
				return null;
			}
		}
		return ret;
	}

	public synchronized String getDynamicKeyData(int index,String timestamp)
	{
		String ret=null;
		if (currentDevice instanceof HeadSetDevice && DovilaAPI.SE2
				|| select()) {
			try{
				String temp = getBankCardInfo(index,timestamp);
				if(temp==null)return null;
				// The last 16 hex digits, i.e. the final 8 bytes of the record.
				ret = temp.substring(temp.length()-16,temp.length());
				return ret;
			}catch(Exception e)
			{
				e.printStackTrace();
				return null;
			}
		}
		return ret;
	}

	//compute mac
	public synchronized String calcMAC(String strIn, String timestamp)
	{
		String ret=null;
		int len = strIn.length();
		String text = strIn;
		if (currentDevice instanceof HeadSetDevice && DovilaAPI.SE2) {
			try {
				// MAC uses algorithm code "15" and, like encryptMsg, requires a reply starting
				// with "90" before any data goes out.
				String result = currentDevice
						.sendAPDU("F0A100020d801A150108"+timestamp+"80");
				if (!result.startsWith("90")) {
					return null;
				}
				strIn = JsonOperation.bytesToHexString(strIn.getBytes());
				// Eight zero bytes are prefixed and 0x80 appended before zero-padding. Example:
				// "ab" becomes "0000000000000000616280" (22 digits), padded to 32 digits, i.e. 16
				// bytes.
				strIn = "0000000000000000" + strIn+"80";		
				len = strIn.length();
				if (len % 16 != 0) {
					StringBuffer sb = new StringBuffer(strIn);
					while ((len = sb.length()) % 16 != 0) {
						sb.append('0');
					}
					strIn = sb.toString();
					sb = null;
				}
				len = strIn.length() / 2;
				int packet = len / 200;
				if (len % 200 != 0) {
					packet += 1;
				}
				String[] _msg = new String[packet];
				int start = 0;
				int end = 0;
				for (int i = 0; i < packet; i++) {
					start = i * 200;
					end = start + 200;
					if (end > len) {
						end = len;
					}
					_msg[i] = strIn.substring(start * 2, end * 2);
					boolean hasMore = i < packet - 1;
					int P2;
					// P2 sets 0x01 on every packet, adds 0x04 on the first packet, and adds 0x02
					// while more follow. With 3 packets that gives 0x07, 0x03 and 0x01; a single
					// packet gets 0x05.
					if (i == 0) {
						P2 = 0x01 + 0x04;
					} else {
						P2 = 0x01;
					}
					if (hasMore) {
						P2 += 0x02;
					}
					result = currentDevice
							.sendAPDU("F0A10002"
									+ CommonMethods
									.Int2HexStr((end - start + 5), 2)
									+ "80FA"
									+ CommonMethods.Int2HexStr(P2, 2)
									+ "00"
									+ CommonMethods.Int2HexStr(
											(end - start), 2) + _msg[i]);
					if (!hasMore) {
						if (result.endsWith("9000")) {
							ret = result.substring(0, result.length() - 4).toUpperCase();
							return ret;
						} else {
							ret = result.substring(result.length() - 4).toUpperCase();
							return ret;
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				// the direct path starts again from the plain text
				strIn = text;
			}
		}
		// The direct route repeats the same hex encoding and padding on strIn, which the catch
		// above has restored to plain text.
		if (select() && initForDes("15", timestamp)) {
			strIn = JsonOperation.bytesToHexString(strIn.getBytes());
			strIn = "0000000000000000" + strIn+"80";			
			len = strIn.length();        			
			if (len % 16 != 0) {
				StringBuffer sb = new StringBuffer(strIn);
				while ((len = sb.length()) % 16 != 0) {
					sb.append('0');
				}
				strIn = sb.toString();
				sb = null;
			}		
			// Converts padded hex digits to bytes for the size decision and packet count.
			len = len / 2;
			// Under 200 bytes it is one packet, sent with P2 0x05 as both first and last.
			if (len < 200) {
				try {
					String str = currentDevice
							.sendAPDU("80FA" + CommonMethods.Int2HexStr(0x05, 2)
									+ "00"
									+ CommonMethods.Int2HexStr(len, 2)
									+ strIn);
					if (str.startsWith("61")) {
						ret = getResponse(str.substring(2));
					} else {
						if (str != null) {
							if (str.endsWith("9000"))
								ret = str.substring(0, str.length() - 4);
						}
					}
					return ret;
				} catch (Exception e) {
					e.printStackTrace();
					return null;
				}
			}
			int packet = len / 200;
			if (len % 200 != 0) {
				packet += 1;
			}
			String[] _msg = new String[packet];
			int start = 0;
			int end = 0;
			int P2 = 0x00;
			for (int i = 0; i < packet; i++) {
				P2 = 0x01;
				// Here slices are measured in hex digits, so 400 digits equal the 200-byte packets
				// used elsewhere.
				start = i * 400;
				end = start + 400;
				if (end > len * 2) {// 数据分块
					end = len * 2;
				}
				_msg[i] = strIn.substring(start, end);
				boolean hasMore = i < packet - 1;
				try {
					if (i == 0) {
						P2 += 0x04;
					}
					if (hasMore) {
						P2 += 0x02;
					}
					String str = currentDevice
							.sendAPDU("80FA" + CommonMethods.Int2HexStr(P2, 2)
									+ "00"
									+ CommonMethods.Int2HexStr((_msg[i].length() / 2), 2)
									+ _msg[i]);
					if (hasMore) {
						continue;
					}
					if (str.startsWith("61")) {
						ret = getResponse(str.substring(2));
					} else {
						if (str != null) {
							if (str.endsWith("9000"))
								ret = str.substring(0, str.length() - 4);
						}
					}
					return ret;
				} catch (Exception e) {
					return null;
				}
			}
		}
		return ret;
	}

	public synchronized String downloadExe(String download_apdu1, String download_apdu2,String download_apdu3,String download_apdu4){
		try {
			String secondReply = null;
			String lastReply = null;
			// The four commands run in order and the first reply is not used. The fourth command
			// runs only when the third does not end in "9000".
			apduExe(download_apdu1, 1);

			secondReply = apduExe(download_apdu2, 2);
			lastReply = null;
			String thirdReply = apduExe(download_apdu3, 3);
			if (thirdReply.endsWith("9000")) {
				lastReply = thirdReply;
			} else {
				lastReply = apduExe(download_apdu4, 4);
			}
			// The result joins the second reply and the last reply with ";". A null third reply
			// throws, and the catch turns that into null.
			String result = secondReply+";"+lastReply;
			return result;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Raw pass-through to the current device with no select; returns null if sending throws.
	 */
	public synchronized String sendApdu(String apdu) {
		String hex = null;
		try {
			hex = currentDevice.sendAPDU(apdu);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return hex;
	}

	/**
	 * Same as sendApdu except that it logs part, and it returns null explicitly on an exception.
	 */
	public synchronized String apduExe(String apdu, int part){
		String hex = null;
		try {
			hex = currentDevice.sendAPDU(apdu);
			Log.i("UPCARD apduExe()","part: " + part);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return hex;
	}

	public synchronized int bindCard(String sdPwd, String bindApdu) {
		String str;
		if (currentDevice instanceof HeadSetDevice && DovilaAPI.SE2) {
			try {
				Log.e("run here", "run here");
				// The wrapper length adds 3 bytes for sdPwd to the byte count of bindApdu.
				String sendApdu = "F0A30002"
						+ CommonMethods.Int2HexStr(bindApdu.length() / 2 + 3, 2)
						+ sdPwd + bindApdu;
				str = currentDevice.sendAPDU(sendApdu);
				// An empty or null reply gets exactly one resend of the same command.
				if (TextUtils.isEmpty(str)) {
					str = currentDevice.sendAPDU(sendApdu);
				}
				Log.d("SmartCard bindCard()", "str: " + str);
				if (str.endsWith("9000")) {
					return 2; // success
				}
				return 3; // fail
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (select()) {
			try {
				Log.e("this.select()", "isSelect");

				String result = verify(sdPwd);
				Log.e("SmartCard bindCard()", "result: " + result);
				// Uses the same return codes as updateCardName: 4 lock, 1 wrong password, 2
				// success, 3 failure, -1 no select or an exception.
				if (!result.endsWith("9000")) {
					if (result.endsWith("6983")
							|| result.endsWith("63c0")
							|| result.endsWith("63C0"))
						return 4; // lock
					return 1; // pwd error
				}
				str = currentDevice.sendAPDU(bindApdu);
				Log.d("SmartCard bindCard()", "str: " + str);
				if (str.endsWith("9000")) {
					return 2; // success
				}
				return 3; // fail
			} catch (Exception e) {
				e.printStackTrace();
				return -1;
			}
		}
		return -1;
	}
	
	/**
	 * Has no headset route, so it always goes through select() and a separate verify.
	 */
	public String cancelCard(String sdPwd,int index) {
		String str;
		if (select()) {
			try {
				Log.e("SmartCard", "cardIndex: " + index);

				String result = verify(sdPwd);
				Log.e("SmartCard cancelCard()", "result: " + result);
				// A failed verification returns the card's status string as it is, while other
				// failures return "0000".
				if (!result.endsWith("9000")) {					
					return result;
				}
				// Overwrites the record at index+1 with FF bytes and returns the card's reply
				// unchanged.
				str = currentDevice.sendAPDU("00DC" + CommonMethods.Int2HexStr(index+1, 2) + "246C"
						+ "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF");
				Log.d("SmartCard bindCard()", "str: " + str);				
				return str;
			} catch (Exception e) {
				e.printStackTrace();
				return "0000";
			}
		}
		return "0000";
	}

	/**
	 * Reports the card as unbound only when a reply equals "00009000" exactly; any other reply,
	 * including error statuses, counts as bound.
	 */
	public boolean hasBind(String apdu) {
		if (currentDevice instanceof HeadSetDevice && DovilaAPI.SE2) {
			try {

				String result = currentDevice.sendAPDU("F0A10002" + CommonMethods.Int2HexStr(apdu.length() / 2, 2) + apdu);
				Log.e("SmartCard hasBind()11", "result: " + result);
				// If the headset route throws, execution falls through to the direct route rather
				// than returning.
				if (result.equals("00009000")) {
					return false;
				}
				return true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (select()) {
			try {

				String str = currentDevice.sendAPDU(apdu);
				Log.e("SmartCard hasBind()", "str: " + str);
				if (str.equals("00009000")) {
					return false;
				}
				// When the first reply is not "00009000", a second command asking for 2 bytes is
				// sent and checked against the same value.
				String result = currentDevice.sendAPDU("00C0000002");
				Log.e("SmartCard hasBind()", "result: " + result);
				if (result.equals("00009000")) {
					return false;
				}
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
		return false;
	}

}
