/*
 * Declares the command codes, reply status codes, connector file names and default path shared by
 * the adapter, and the card operations it implements.
 */
package com.cylalix.qd.pay.devices.impl.hardware.sdcard;

interface ICupMobileAdapter {
	static short SCIF_INFO = 0x0001;
	static short SCIF_DISCONNECT = 0x0101;
	static short SCIF_CONNECT = 0x0102;
	static short SCIF_ATR = 0x0103;
	static short SCIF_APDU = 0x0104;
	static short SCIF_PPS = 0x0105;
	static int S1 = 1;
	static int S2 = 2;
	static int S3 = 3;
	/**
	 * Size of the reply buffer allocated for each exchange.
	 */
	short MAX_SEND_LEN = 0x200;
	short SCIF_IO_OK = 0x0000;// 成功。
	short SCIF_IO_ILLEAGAL_CMD = 0x0001;// 指定的命令码为非法值。
	short SCIF_IO_TIMEOUT = 0x0002;// 当前的命令执行超时。
	short SCIF_IO_ERROR = 0x0003;// 当前的命令执行失败。
	short SCIF_IO_BUSY = 0x0004;// 当前设备正在执行其它命令。
	short SCIF_ILLEAGAL_STATUS = 0x0005;// 响应帧中的状态码为非法值。
	short SCIF_SSC_ERROR = 0x0006;// 响应帧中的序列号与命令帧的不匹配

	String DEFAULT_SDPATH = "sdcard/";
	/**
	 * Indexed by CARD_TYPE, so entry 0 serves type 0 and entry 1 serves type 1.
	 */
	String[] SCIF_FILE = { "MPAYSSD0.sys", "MPAY_SSD.SYS" };
	String SDIF_FILE_PRE = "sdcard/MPAYSSD/MPAY";
	byte[] cardConnect(String sdPath) throws Exception;

	String cardPPS() throws Exception;

	String cardATR() throws Exception;

	byte[] cardINFO() throws Exception;

	byte[] cardPPS(byte[] rat) throws Exception;

	byte[] cardAPDU(byte[] apdu) throws Exception;

	byte[] cardDisconnect() throws Exception;

}
