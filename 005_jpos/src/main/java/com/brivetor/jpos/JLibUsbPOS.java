package com.brivetor.jpos;

/**
 * JNI wrapper of the EloPOS USB library; it loads on first use of this class and must be on the
 * library path. usbControlMsg returns the count of bytes transferred.
 */
class JLibUsbPOS
{
	static
	{
		System.loadLibrary("JLibUsbPOS");
	}

	public native boolean init();
	public native boolean uninit();
	public native int usbControlMsg(int requestType, int request, int value, int index, byte[] bytes, int size, int timeout);
}
