package com.brivetor.jpos;

/**
 * JNI wrapper of the CP210x GPIO library; it loads on first use of this class and must be on the
 * library path.
 */
class JCP210XX
{
	static
	{
		System.loadLibrary("JCP210XX");
	}

	public native boolean init();
	public native boolean uninit();
	public native short readPortWORD();
	public native void writePortWORD(short mask, short value);
}
