package com.brivetor.jpos;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/*
* LinuxGpioOp.java
*
* Drives sysfs GPIO lines (/sys/class/gpio/<line>) with external commands.
*
*/
public class LinuxGpioOp {

	/**
	 * An APG drawer is open when the line's value is 1, any other drawer when it is 0. A value
	 * that cannot be read counts as closed.
	 */
	public boolean getState(String line, boolean apg) {
		int state = readValue(line);
		Log.i("LinuxGpioOp: getState: line [%s], value %d, apg %b", line, state, apg);
		if (state == -1) {
			return false;
		}
		return apg ? state == 1 : state == 0;
	}

	/**
	 * Pulses the line: direction "low", 100 ms, then "high". An interrupted sleep is only logged,
	 * and the line still ends high.
	 */
	public void openDrawer(String line, boolean apg) {
		setDirection(line, "low");
		try {
			Thread.sleep(100);
		} catch (Exception e) {
			Log.e("LinuxGpioOp: openDrawer: %s", e);
		}
		setDirection(line, "high");
	}

	/**
	 * The first character of the value file as a digit; empty output, a non-digit or an
	 * IOException give -1.
	 */
	private int readValue(String line) {
		try {
			Process proc = Runtime.getRuntime().exec(String.format("cat /sys/class/gpio/%s/value", line));
			BufferedReader reader = new BufferedReader(new InputStreamReader(proc.getInputStream()));
			String value = reader.readLine();
			if (value == null || value.equals("")) {
				return -1;
			}
			return Integer.parseInt(value.substring(0, 1));
		} catch (NumberFormatException | IOException e) {
			return -1;
		}
	}

	/** Runs through sh -c because the redirection is shell syntax; failures are only logged. */
	private void setDirection(String line, String direction) {
		String cmd = String.format("echo %s > /sys/class/gpio/%s/direction", direction, line);
		Log.i("LinuxGpioOp: setDirection: cmd = [%s]", cmd);
		try {
			Process proc = Runtime.getRuntime().exec(new String[] { "sh", "-c", cmd });
			proc.waitFor();
			BufferedReader errors = new BufferedReader(new InputStreamReader(proc.getErrorStream()));
			for (String error; (error = errors.readLine()) != null;) {
				Log.e("LinuxGpioOp: setDirection: %s", error);
			}
		} catch (Exception e) {
			Log.e("LinuxGpioOp: setDirection: %s", e);
		}
	}
}
