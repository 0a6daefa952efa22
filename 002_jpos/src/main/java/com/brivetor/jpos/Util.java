package com.brivetor.jpos;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import jpos.JposConst;
import jpos.JposException;

/*
* Util.java
*
* Helpers shared by the drawer classes: the settings of EloUPOS.ini, the Linux GPIO chip base,
* the Linux distribution and sleeping.
*
*/
public class Util {

	/** Distribution IDs of /etc/os-release; getDistro returns the index + 1, or 0 for others. */
	private static final String[] distros = { "ubuntu", "debian", "fedora", "centos", "rhel" };

	/**
	 * Returns the value of key in the ini file (key=value lines, any section), or null when the
	 * file or the key is missing.
	 */
	private static String readSetting(String iniPath, String key) {
		try (BufferedReader reader = new BufferedReader(new FileReader(iniPath))) {
			for (String line; (line = reader.readLine()) != null;) {
				int eq = line.indexOf('=');
				if (eq > 0 && line.substring(0, eq).trim().equalsIgnoreCase(key)) {
					return line.substring(eq + 1).trim();
				}
			}
		} catch (IOException e) {
			Log.w("Util: readSetting: cannot read [%s]", iniPath);
		}
		return null;
	}

	private static boolean isSet(String iniPath, String key, boolean defaultValue) {
		String value = readSetting(iniPath, key);
		if (value == null) {
			return defaultValue;
		}
		return value.equals("1") || value.equalsIgnoreCase("true");
	}

	/** Debug=1 turns logging on; without the file or the key it stays off. */
	public static boolean isDebugOn(String iniPath) {
		return isSet(iniPath, "Debug", false);
	}

	/** ApgDrawer=0 marks a drawer whose sense line reads 0 when open; the default is APG. */
	public static boolean isApgDrawer(String iniPath) {
		return isSet(iniPath, "ApgDrawer", true);
	}

	/** The lowest base of the chips /sys/class/gpio/gpiochip*, or -1 where there is none. */
	public static int getGpioBase() {
		int base = -1;
		File[] chips = new File("/sys/class/gpio").listFiles();
		if (chips == null) {
			return -1;
		}
		for (File chip : chips) {
			if (!chip.getName().startsWith("gpiochip")) {
				continue;
			}
			try (BufferedReader reader = new BufferedReader(new FileReader(new File(chip, "base")))) {
				int chipBase = Integer.parseInt(reader.readLine().trim());
				if (base == -1 || chipBase < base) {
					base = chipBase;
				}
			} catch (IOException | RuntimeException e) {
				Log.w("Util: getGpioBase: no base in [%s]", chip.getPath());
			}
		}
		return base;
	}

	/** The Linux distribution by the ID of /etc/os-release: 1 ubuntu ... 5 rhel, 0 for others. */
	public static int getDistro() {
		String id = readSetting("/etc/os-release", "ID");
		if (id != null) {
			id = id.replace("\"", "");
			for (int i = 0; i < distros.length; i++) {
				if (distros[i].equals(id)) {
					return i + 1;
				}
			}
		}
		return 0;
	}

	/** Interruption or any other sleep failure is rethrown as JposException code 111. */
	public static void sleep(int ms) throws JposException {
		try {
			Thread.sleep(ms);
		} catch (Exception e) {
			throw new JposException(JposConst.JPOS_E_FAILURE, "fail to delay!", e);
		}
	}
}
