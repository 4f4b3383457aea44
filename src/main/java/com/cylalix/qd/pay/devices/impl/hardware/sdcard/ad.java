package com.cylalix.qd.pay.devices.impl.hardware.sdcard;

// Class and method names are bound to the native library and must not change.
public class ad {

	static{
		// Runs when the class is first used. If the library is missing, loading fails with
		// UnsatisfiedLinkError.
		System.loadLibrary("qdpay");
	}
	
	public ad() {
		
	}

	public native int a();
	
	public native int b();

	public native int a(String filepath);
	
	
	public native int ab();
	
	public native short a(int s_card, byte[] inBuf, short inBufLen,
			byte[] outBuf, short[] outBufLen);

	public native int b(byte[] inBuf, short inBufLen, byte[] outBuf,
			short[] outBufLen);

	public native int a(byte[] buf, short[] maxSeq);

	public native void a(int count, long time);

	public native boolean a(boolean flag);

}
