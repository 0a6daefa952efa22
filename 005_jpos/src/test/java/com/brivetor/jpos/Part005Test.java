/*
 * Exercises cash drawer services through the JavaPOS CashDrawer control by logical name: the sense
 * reading, which GPIO line each drawer pulses, refusing a second open of an open name, and the
 * physical name of another device.
 */
package com.brivetor.jpos;

import static org.junit.Assert.*;

import java.util.Arrays;

import jpos.CashDrawer;
import jpos.JposException;

import org.junit.After;
import org.junit.Test;

/** 005's drawers through jpos.CashDrawer and the root jpos.xml, in the sysfs GPIO stand-in. */
public class Part005Test {

	private final CashDrawer drawer = new CashDrawer();
	private final CashDrawer second = new CashDrawer();

	@After
	public void closeDrawers() {
		Lines.close(drawer, second);
	}

	@Test
	public void eloPOSDrawersReadTheSenseLineAndPulseTheirOwnControlLine() throws Exception {
		// Each row is a name, the line its pulse should drive, and the line that must stay an
		// input.
		String[][] drawers = { { "EloPOSCD1", "gpio167", "gpio166" }, { "EloPOSCD2", "gpio166", "gpio167" } };
		for (String[] d : drawers) {
			Lines.setGpio("gpio167/direction", "in");
			Lines.setGpio("gpio166/direction", "in");
			Lines.openEnabled(drawer, d[0]);
			// Both drawers read the same sense line, gpio170, where 1 means open.
			Lines.setGpio("gpio170/value", "1");
			assertTrue(drawer.getDrawerOpened());
			Lines.setGpio("gpio170/value", "0");
			assertFalse(drawer.getDrawerOpened());
			assertEquals(Arrays.asList("in", "low", "high"), Lines.pulse(drawer, () -> Lines.gpio(d[1] + "/direction")));
			assertEquals("in", Lines.gpio(d[2] + "/direction"));
			drawer.close();
		}
	}

	@Test
	public void aSecondOpenOfAnOpenNameFailsWith106() throws Exception {
		drawer.open("EloPOSCD1");
		second.open("EloPOSCD2");
		second.close();
		try {
			second.open("EloPOSCD1");
			fail();
		} catch (JposException e) {
			// 106 is the JavaPOS illegal-operation code.
			assertEquals(106, e.getErrorCode());
		}
		drawer.close();
		// Succeeds once the first holder closes, so closing frees the name.
		second.open("EloPOSCD1");
	}

	@Test
	public void eSeriesOpensThrough005sTable() throws Exception {
		drawer.open("EloE-Series1");
		assertEquals("Elo E-Series", drawer.getPhysicalDeviceName());
	}
}
