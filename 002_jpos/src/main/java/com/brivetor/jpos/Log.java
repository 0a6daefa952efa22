/*
 * Writes console log lines only while a static flag is on. setDebugFlag sets that flag from the
 * platform's ini, and until it runs nothing is printed. Each level prefixes a word and appends a
 * newline.
 */
package com.brivetor.jpos;

import com.sun.jna.Platform;

public class Log {
    static boolean enable_logging = false;

    public static void setDebugFlag() {
        if (Platform.isLinux()) {
            enable_logging = Util.isDebugOn("/usr/local/elo_cash_drawer/EloUPOS.ini");
        } else { 
            enable_logging = Util.isDebugOn("C:\\Program Files (x86)\\Elo UPOS\\EloUPOS.ini");
        }
        System.out.println(enable_logging ? "\nlogging is on\n" : "\nlogging is off\n");
    }

    /**
     * arg0 is used as a format string, so a literal percent sign in a message must be written as
     * %%.
     */
    public static void i(String arg0, Object... args) {
  	 	if (enable_logging) 
            System.out.format("Info " + arg0 + "\n", args);
    }

    public static void w(String arg0, Object... args) {
  	 	if (enable_logging) 
            System.out.format("Warn " + arg0 + "\n", args);
    }

    public static void e(String arg0, Object... args) {
  	 	if (enable_logging) 
            System.out.format("Error " + arg0 + "\n", args);
    }
}
