/*
 * Frames card commands into packets, sends them through operSD and unpacks the replies, using one
 * shared instance. Each packet is a 2-byte SSC, a 2-byte command code, a 2-byte payload length,
 * the payload and an XOR LRC byte. Replies use the same header with a status in bytes 2–3.
 * cardConnect must come first: it finds the connector file, takes the starting SSC from the reply
 * and records the path used for later reconnects. Each command except disconnect advances SSC
 * after its exchange, and initSDCard chains connect and ATR, switching card type when connect
 * fails.
 */
package com.cylalix.qd.pay.devices.impl.hardware.sdcard;

import com.cylalix.qd.pay.common.JsonOperation;
import com.cylalix.qd.pay.common.CommonMethods;
import com.cylalix.qd.pay.common.Log;
import com.cylalix.qd.pay.common.Utils;

import java.io.File;
import java.io.IOException;

public class CupMobileAdapter extends SDCardAdapter implements
		ICupMobileAdapter {
	/**
	 * Created lazily by getInstance and shared by all callers.
	 */
	private static CupMobileAdapter cupMobileAdapter = null;
	private ad operSD = new ad();
	/**
	 * Sent as the only payload byte of the connect command.
	 */
	private byte modeAcc = (byte) 0x00;
	/**
	 * Index into SCIF_FILE and passed with every exchange; initSDCard toggles it between 1 and 0
	 * with XOR.
	 */
	private int CARD_TYPE = 1;
	private String connectorFile = null;

	/**
	 * Static, so each busy reply adds 100 for the rest of the process; nothing in this class
	 * lowers it.
	 */
	public static int protectDelay = 100;

	/**
	 * Sequence number written into each packet header; it is set from the connect reply.
	 */
	private short SSC;

	public short getSSC() {
		return SSC;
	}

	public void setSSC(short sSC) {
		SSC = sSC;
	}

	private CupMobileAdapter() {
	}

	/**
	 * While true, the next getInstance calls operSD.a() once; freeSDMem sets it back so that call
	 * repeats.
	 */
	public static boolean isFirst = true;

	public synchronized static CupMobileAdapter getInstance() {
		if (cupMobileAdapter == null) {
			cupMobileAdapter = new CupMobileAdapter();
		}
		if (isFirst) {
			cupMobileAdapter.operSD.a();
			isFirst = false;
		}

		return cupMobileAdapter;
	}

	/**
	 * Shutdown errors are only printed, so operSD.b() and the isFirst reset still run.
	 */
	public void freeSDMem() {
		try {
			shutdownSDCard();
		} catch (Exception e) {
			e.printStackTrace();
		}
		operSD.b();
		isFirst = true;
	}

	/**
	 * cardAPDU reconnects to this path when it gets an illegal-status reply.
	 */
	private String successSDPath;

	/**
	 * Any failure of the preceding disconnect is ignored. The first two payload bytes of the reply
	 * become SSC, which is then advanced so the next command carries the following number.
	 */
	public byte[] cardConnect(String sdPath) throws Exception {
		connectorFile = fetchSCIF(sdPath);
		Log.i("CupMobileAdapter", "connectorFile:" + connectorFile);
		if (connectorFile == null)
			throw new Exception("File Not Found");
		try {
			cardDisconnect();
		} catch (Exception e) {
		}
		// Connect always uses SSC 0, because the session's number is not known until the reply.
		byte[] sendData = buildPacket((short) 0, SCIF_CONNECT,
				new byte[] { modeAcc });

		byte[] resBytes = interactSDCard(sendData);
		SSC = CommonMethods.bytesToShort(resBytes);
		Log.i("CupMobileAdapter", "cardConnect SSC：" + SSC);
		increaseSSC();
		successSDPath = sdPath;
		return resBytes;
	}

	public byte[] cardConnect() throws Exception {
		return cardConnect(DEFAULT_SDPATH);
	}

	/**
	 * Returns operSD's raw status with no framing checks and no SSC change.
	 */
	public int interactSDCard(byte[] sendData, byte[] reqBuf, short reqLen,
			byte[] resBuf, short[] resLenBuf) {
		return operSD.a(CARD_TYPE, sendData, (short) sendData.length,
				resBuf, resLenBuf);
	}

	@Override
	public String cardPPS() throws Exception {
		Log.i("CupMobileAdapter", "Card PPS");
		byte[] sendData = buildPacket(SSC, SCIF_PPS,
				new byte[] { (byte) 0x94 });

		byte[] resBytes = interactSDCard(sendData);
		increaseSSC();
		Log.i("CupMobileAdapter", "Card PPS Finished");
		return JsonOperation.bytesToHexString(resBytes);
	}

	@Override
	public String cardATR() throws Exception {
		Log.i("CupMobileAdapter", "Card ATR");
		byte[] sendData;
		byte[] resBytes = null;
		// Up to three tries. Each SDCException advances SSC so the retry uses a new number, and
		// other exceptions propagate at once. The third SDCException is thrown.
		for (int i = 0; i < 3; i++) {
			try {
				sendData = buildPacket(SSC, SCIF_ATR, new byte[] {});
				resBytes = interactSDCard(sendData);
				break;
			} catch (SDCException e) {
				increaseSSC();
				if (i == 2) {
					throw e;
				}
			}
		}
		// Advances again after success. Example: SSC 7 fails once and becomes 8, then succeeds,
		// and the next command uses 9.
		increaseSSC();

		Log.i("CupMobileAdapter", "Card ATR Finished");
		return JsonOperation.bytesToHexString(resBytes);
	}

	@Override
	public byte[] cardINFO() throws Exception {

		byte[] sendData = buildPacket(SSC, SCIF_INFO, new byte[] {});

		byte[] resBytes = interactSDCard(sendData);
		increaseSSC();

		return resBytes;
	}

	@Override
	public byte[] cardPPS(byte[] rat) throws Exception {

		byte[] sendData = buildPacket(SSC, SCIF_PPS, rat);

		byte[] resBytes = interactSDCard(sendData);
		increaseSSC();

		return resBytes;
	}

	@Override
	public byte[] cardAPDU(byte[] apdu) throws Exception {
		byte[] resBytes = null;
		// Up to three attempts. On an illegal status it reconnects and redoes ATR, which reloads
		// SSC. On busy it advances SSC. Other SDCExceptions retry unchanged, and non-SDC
		// exceptions propagate. After three failures it returns null.
		for (int i = 0; i < 3; i++) {
			try {
				byte[] sendData = buildPacket(SSC, SCIF_APDU, apdu);
				resBytes = interactSDCard(sendData);
				break;
			} catch (SDCException e) {
				if (e.getErrorType() == SCIF_ILLEAGAL_STATUS) {
					cardConnect(successSDPath);
					cardATR();
				} else if (e.getErrorType() == SCIF_IO_BUSY) {
					Log.e("SDCException", "SDC timeout ,retry");
					increaseSSC();
				}
			}
		}
		increaseSSC();
		return resBytes;
	}

	@Override
	public byte[] cardDisconnect() throws Exception {
		byte[] sendData = buildPacket(SSC, SCIF_DISCONNECT, new byte[] {});

		return interactSDCard(sendData);
	}

	private byte[] interactSDCard(byte[] sendData) throws Exception {
		// Bytes 4–5 hold the payload length. Payloads longer than one byte are logged alone, and
		// shorter ones with the whole packet.
		short len = CommonMethods.bytesToShort(new byte[]{sendData[4],sendData[5]});
		if (len>1) {
			byte[] realData = new byte[len];
			System.arraycopy(sendData, 6, realData, 0, len);
			Log.e("SEND", Utils.hexEncode(realData));
		}else{
			Log.e("SEND", Utils.hexEncode(sendData));
		}
		
		Log.v("BaseSend",Utils.hexEncode(sendData));
		byte[] resBuf = new byte[MAX_SEND_LEN];
		int ret = 0;
		short resLen = 0;
		short[] resLenBuf = new short[1];

		ret = operSD.a(CARD_TYPE, sendData, (short) sendData.length,
				resBuf, resLenBuf);

		// A transport failure is a plain Exception, so the SDCException retry loops don't catch
		// it.
		if (ret != 0)
			throw new Exception("interactSDCard error status:" + ret);

		resLen = (short) (resLenBuf[0] & 0xffff);
		// 7 bytes is the 6-byte header plus the LRC.
		if (resLen < 7)
			throw new Exception("interactSDCard illegal response:"
					+ JsonOperation.bytesToHexString(resBuf));
		
		short status = CommonMethods.bytesToShort(new byte[] { resBuf[2],
				resBuf[3] });
		// Each busy reply raises the delay before throwing. Example: the first raises it to 200,
		// the second to 300.
		if (status == SCIF_IO_BUSY) {
			Log.d("card status", status + "");
			protectDelay += 100;
			operSD.a(500, protectDelay);
			throw new SDCException(status);
		}
		if (status == SCIF_ILLEAGAL_STATUS) {
			Log.d("card status", status + "");
			throw new SDCException(status);
		}
		
		
		// Statuses other than SCIF_IO_OK are rejected inside processOutBuf.
		return processOutBuf(resBuf, resLen);
	}

	/**
	 * Wraps when the low 12 bits are all ones, for example 0x0FFE to 0x0FFF to 0x0001, so zero is
	 * reached only through connect.
	 */
	private void increaseSSC() {
		Log.i("CupMobileAdapter", "increaseSSC:" + SSC);
		if ((short) (SSC & 0x0fff) == 0x0fff) {
			SSC = 0x0001;
		} else
			SSC++;
	}

	/**
	 * Big-endian: 0x0104 gives {0x01, 0x04}.
	 */
	private byte[] shortTobytes(short n) {
		byte[] b = new byte[2];
		b[0] = (byte) ((n & 0xff00) >> 8);
		b[1] = (byte) (n & 0xff);
		return b;
	}

	/**
	 * Returns the path if operSD.a(path) is 0. Otherwise it creates the file and returns the path
	 * on creation or IOException. It returns null when the file already exists.
	 */
	public String fetchSCIF(String sdPath) {
		String singleFile = sdPath.concat(File.separator).concat(
				SCIF_FILE[CARD_TYPE]);
		operSD.ab();
		if (operSD.a(singleFile) == 0) {
			return singleFile;
		} else {
			try {
				File f = new File(singleFile);
				if (f.createNewFile()) {
					return singleFile;
				} else {
					return null;
				}
			} catch (IOException e) {
				return singleFile;
			}
		}

	}

	/**
	 * An LRC mismatch is only logged. Example: the reply 00 06 00 00 00 02 90 00 plus LRC, with
	 * oSize 9, returns {0x90, 0x00}.
	 */
	public byte[] processOutBuf(byte[] outBuf, short oSize) throws Exception {
		byte[] res = null;
		Log.v("BaseResult",
				"rspAllData:"
						+ JsonOperation.bytesToHexString(outBuf).substring(0,
								oSize * 2) + ",rspAllLen:" + oSize);
		if (outBuf == null || oSize < 6)
			throw new Exception("Illeaeal outBuf");
		byte comLRC = this.computeLRC(outBuf, oSize - 1);
		if (comLRC != outBuf[oSize - 1]) {
			Log.i("CupMobileAdapter", "LRC dismatch!compute LRC =" + comLRC
					+ "  response LRC=" + outBuf[oSize - 1] + "");
		}

		short dataLen = CommonMethods.bytesToShort(new byte[] { outBuf[4],
				outBuf[5] });

		// Any status but SCIF_IO_OK throws a plain Exception.
		if (!checkResStatus(new byte[] { outBuf[2], outBuf[3] })) {
			throw new Exception("SCIF_ILLEAGAL_STATUS,Response:"
					+ JsonOperation.bytesToHexString(outBuf).substring(0,
							2 * oSize));
		}

		res = new byte[dataLen];
		System.arraycopy(outBuf, 6, res, 0, dataLen);
		if (dataLen==0) {
			Log.e("RESULT", "result ok,length is zero!");
		}else{
			Log.e("RESULT", Utils.hexEncode(res));
		}

		return res;
	}

	/**
	 * True when this.SSC is one past the given value, with 0x0FFF followed by 1 as increaseSSC
	 * wraps.
	 */
	private boolean checkSSC(short SSC) {
		if (SSC == 0x0FFF)
			return (this.SSC == 0x0001);
		else
			return (this.SSC - 1 == SSC);
	}

	/**
	 * Example: SSC 3, SCIF_ATR and an empty payload give 00 03 01 03 00 00 01. The final LRC is
	 * 00^03^01^03^00^00 = 01.
	 */
	public byte[] buildPacket(short SSC, short cmdType, byte[] cmdDetail) {
		Log.v("SSC:", SSC + "");
		byte[] packet = new byte[7 + cmdDetail.length];

		byte[] sscBytes = shortTobytes(SSC);
		System.arraycopy(sscBytes, 0, packet, 0, 2);
		byte[] cmdBytes = shortTobytes(cmdType);
		System.arraycopy(cmdBytes, 0, packet, 2, 2);
		byte[] lenBytes = shortTobytes((short) cmdDetail.length);
		System.arraycopy(lenBytes, 0, packet, 4, 2);

		System.arraycopy(cmdDetail, 0, packet, 6, cmdDetail.length);
		packet[6 + cmdDetail.length] = computeLRC(packet, 6 + cmdDetail.length);

		return packet;
	}

	/**
	 * XORs the first dataLen bytes, and returns 0 for a null or empty array.
	 */
	private byte computeLRC(byte[] data, int dataLen) {
		if (data == null || data.length == 0) {
			return 0x00;
		}
		byte lrc = data[0];
		for (int i = 1; i < dataLen; i++) {
			lrc = (byte) (lrc ^ data[i]);
		}
		return lrc;
	}

	private boolean checkResStatus(byte[] res) {
		Log.d("card status", Utils.hexEncode(res) + "");
		if (CommonMethods.bytesToShort(res) == SCIF_IO_OK)
			return true;
		else
			return false;
	}

	@Override
	public int initSDCard(String... para) throws Exception {
		int i = 0;
		for (i = 0; i < 2; i++) {
			try {
				switch (para.length) {
				case 1:
					cardConnect(para[0]);
					break;
				default:
					cardConnect();
					break;
				}
				break;
			} catch (Exception e) {
				CARD_TYPE ^= 1;
				Log.e("CARD_TYPE", "CARD_TYPE switch to " + CARD_TYPE);
			}
		}
		// Removes the type-1 file under the same path, which fetchSCIF may have created during the
		// failed type-1 attempt.
		if (CARD_TYPE == 0) {
			String sdPath = null;
			switch (para.length) {
			case 1:
				sdPath = para[0];
				break;
			default:
				sdPath = DEFAULT_SDPATH;
				break;
			}
			String staticsdpath = sdPath.concat(File.separator).concat(
					SCIF_FILE[1]);
			File staticsd = new File(staticsdpath);
			staticsd.delete();
			staticsdpath = null;
			staticsd = null;
			sdPath = null;
		}
		cardATR();
		return 0;
	}

	public boolean setPrintLog(boolean logFlag) {
		return operSD.a(logFlag);
	}

	public void setCountSleepTimer(int count, int time) {
		operSD.a(count, time);
	}

	@Override
	public int shutdownSDCard() throws Exception {
		try {
			cardATR();
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			cardDisconnect();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return operSD.ab();
	}

	@Override
	public String sendApdu(String apdu) throws Exception {
		return JsonOperation.bytesToHexString(cardAPDU(JsonOperation
				.str2bytes(apdu.replace(" ", ""))));
	}

	@Override
	public String sendApdu(byte[] apdu) throws Exception {
		return JsonOperation.bytesToHexString(cardAPDU(apdu));
	}

}
