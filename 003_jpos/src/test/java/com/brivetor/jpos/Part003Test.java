/*
 * Runs this part's two pack drawers through jpos.CashDrawer: both read the one sense line gpio170,
 * and each pulses its own control line, gpio167 for CD1 and gpio166 for CD2. resetLines sets the
 * sense line to closed and both directions to in before each test, and both CashDrawer fields are
 * closed after it.
 */
package com.brivetor.jpos;

import static org.junit.Assert.*;

import java.io.IOException;
import java.util.Arrays;

import jpos.CashDrawer;
import jpos.JposConst;
import jpos.JposException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** 003's drawers through jpos.CashDrawer and the root jpos.xml, in the sysfs GPIO stand-in. */
public class Part003Test {

	private final CashDrawer drawer = new CashDrawer();
	private final CashDrawer second = new CashDrawer();


	@Before
	public void resetLines() throws IOException {
		Lines.setGpio("gpio170/value", "0");
		Lines.setGpio("gpio167/direction", "in");
		Lines.setGpio("gpio166/direction", "in");
	}

	@After
	public void closeDrawers() {
		Lines.close(drawer, second);
	}

	/**
	 * own must step through in, low, high while other stays at in.
	 */
	private void readsSenseAndPulses(CashDrawer cashDrawer, String name, String own, String other) throws Exception {
		Lines.openEnabled(cashDrawer, name);
		assertEquals("EloPOSPack", cashDrawer.getPhysicalDeviceName());
		assertEquals(1014000, cashDrawer.getDeviceServiceVersion());
		assertFalse(cashDrawer.getDrawerOpened());
		assertEquals(Arrays.asList("in", "low", "high"), Lines.pulse(cashDrawer, () -> Lines.gpio(own + "/direction")));
		assertEquals("in", Lines.gpio(other + "/direction"));
		Lines.setGpio("gpio170/value", "1");
		assertTrue(cashDrawer.getDrawerOpened());
		Lines.setGpio("gpio170/value", "0");
		assertFalse(cashDrawer.getDrawerOpened());
	}

	@Test
	public void eachDrawerReadsTheSenseLineAndPulsesItsOwnControlLine() throws Exception {
		readsSenseAndPulses(drawer, "EloPOSPackCD1", "gpio167", "gpio166");
		drawer.close();
		// Called again by hand because CD1's pulse left gpio167 at high.
		resetLines();
		readsSenseAndPulses(drawer, "EloPOSPackCD2", "gpio166", "gpio167");
	}

	@Test
	public void statusEventsAfterADisableAndEnable() throws Exception {
		EloJPosIO io = new EloJPosIO();
		// This uses an E-Series name with a 500 ms poll; the consumer writes the register that
		// Part001Test calls STATUS.
		Lines.eventsAcrossADisable(drawer, "EloE-Series1", open -> io.write_register_long(0xFED0C338L, open ? 1 : 0), 500);
	}

	@Test
	public void aSecondOpenOfAnOpenNameIsIllegal() throws Exception {
		drawer.open("EloPOSPackCD1");
		try {
			second.open("EloPOSPackCD1");
			fail();
		} catch (JposException e) {
			assertEquals(JposConst.JPOS_E_ILLEGAL, e.getErrorCode());
		}
	}

	@Test
	public void closingOneDrawerLeavesTheOtherWorking() throws Exception {
		drawer.open("EloPOSPackCD1");
		drawer.close();
		second.open("EloPOSPackCD2");
		// Opening and closing CD1 while CD2 is open must not disturb CD2, which shares gpio170
		// with it.
		drawer.open("EloPOSPackCD1");
		drawer.close();
		second.claim(0);
		second.setDeviceEnabled(true);
		Lines.setGpio("gpio170/value", "1");
		assertTrue(second.getDrawerOpened());
		Lines.setGpio("gpio170/value", "0");
		assertEquals(Arrays.asList("in", "low", "high"), Lines.pulse(second, () -> Lines.gpio("gpio166/direction")));
	}
}
