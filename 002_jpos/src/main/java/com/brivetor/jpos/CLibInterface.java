package com.brivetor.jpos;

import com.sun.jna.Library;
import com.sun.jna.Native;

/*
* CLibInterface.java
*
* The C library through JNA.
*
*/
public interface CLibInterface extends Library {
	CLibInterface INSTANCE = (CLibInterface) Native.loadLibrary("c", CLibInterface.class);

	void printf(String format, Object... args);
}
