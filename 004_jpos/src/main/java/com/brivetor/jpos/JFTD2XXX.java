/*
 * Loads the native JFTD2XXX library on class initialization and declares its init, uninit and
 * bit-mode methods.
 */
package com.brivetor.jpos;

class JFTD2XXX
{
	static
	{
		System.loadLibrary("JFTD2XXX");
	}

	public native boolean init();
	public native boolean uninit();
	public native void set_bit_mode(char bitmask, char mode);
	public native char get_bit_mode();
}
