/*
 * Java binding to the native EloJPosIO library, loaded when the class initializes; its native
 * methods start and stop the layer and do port and register reads and writes.
 */
package com.brivetor.jpos;

class EloJPosIO
{

	static 
	{
		System.loadLibrary("EloJPosIO");
	}

	public native boolean init();
	public native boolean uninit();
	public native byte inport_byte(short addr);
	public native void outport_byte(short addr, byte value);
	public native long inport_long(long addr);
	public native void outport_long(long addr, long value);
	public native long read_register_long(long addr);
	public native void write_register_long(long addr, long value);
}
