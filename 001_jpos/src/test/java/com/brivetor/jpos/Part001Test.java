/*
 * Opens each of this part's drawer names through jpos.CashDrawer, which finds the service in the
 * jpos.xml registry, then checks the physical name, the sensed state and the pulse. The EloJPosIO
 * and JCP210XX objects keep their values between tests, so clearRegisters resets them before each
 * test, and closeDrawer frees the name after it.
 */
package com.brivetor.jpos;

import static org.junit.Assert.*;

import java.util.Arrays;

import jpos.CashDrawer;
import jpos.JposConst;
import jpos.JposException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** 001's drawers through jpos.CashDrawer and the root jpos.xml, on the native stand-ins. */
public class Part001Test {

	/**
	 * Writing 1 to STATUS makes a drawer read open; CD1 and CD2 are the registers that the two
	 * names pulse.
	 */
	private static final long STATUS = 0xFED0C338L, CD1 = 0xFED0C398L, CD2 = 0xFED0C308L;

	private final EloJPosIO io = new EloJPosIO();
	private final JCP210XX cp210x = new JCP210XX();
	private final CashDrawer drawer = new CashDrawer();

	@Before
	public void clearRegisters() {
		Lines.clearPorts(io);
		for (long address : new long[] { STATUS, CD1, CD2 })
			io.write_register_long(address, 0);
		// Bit 0 stays clear, which reads as closed.
		cp210x.writePortWORD((short) 0xffff, (short) 0x6); // GPIO 1 and 2 idle high
	}

	@After
	public void closeDrawer() {
		Lines.close(drawer);
	}


	/**
	 * own is the register this name pulses, and other is the one it must leave at 0.
	 */
	private void eSeriesPulses(String name, final long own, long other) throws Exception {
		Lines.openEnabled(drawer, name);
		assertEquals("Elo E-Series", drawer.getPhysicalDeviceName());
		assertFalse(drawer.getDrawerOpened());
		assertEquals(Arrays.asList(0L, 1L, 0L, 1L), Lines.pulse(drawer, () -> io.read_register_long(own) & 1));
		assertEquals(0, io.read_register_long(other));
		io.write_register_long(STATUS, 1);
		assertTrue(drawer.getDrawerOpened());
		drawer.close();
	}

	@Test
	public void eSeriesReadsTheStatusRegisterAndPulsesItsOwnDrawerRegister() throws Exception {
		eSeriesPulses("EloE-Series1", CD1, CD2);
		// Both names share STATUS, and CD1 ended its pulse at 1, so both are cleared before the
		// second name runs.
		io.write_register_long(STATUS, 0);
		io.write_register_long(CD1, 0);
		eSeriesPulses("EloE-Series2", CD2, CD1);
	}

	/**
	 * own is the bit pulled low: the word 6 dips to 6 - own and comes back, e.g. 6, 4, 6 for own
	 * 2.
	 */
	private void usbExpModulePulses(String name, final short own) throws Exception {
		Lines.openEnabled(drawer, name);
		assertEquals("Elo USB EXP Module", drawer.getPhysicalDeviceName());
		assertFalse(drawer.getDrawerOpened());
		assertEquals(Arrays.asList(6L, 6L - own, 6L), Lines.pulse(drawer, () -> (long) cp210x.readPortWORD()));
		cp210x.writePortWORD((short) 1, (short) 1);
		assertTrue(drawer.getDrawerOpened());
		drawer.close();
	}

	@Test
	public void usbExpModuleReadsBit0AndPulsesItsOwnGpio() throws Exception {
		usbExpModulePulses("EloUsbExpModule1", (short) 2);
		cp210x.writePortWORD((short) 1, (short) 0);
		usbExpModulePulses("EloUsbExpModule2", (short) 4);
	}

	@Test
	public void modelsOf004OpenThrough001sTable() throws Exception {
		io.outport_long(0xcfc, 0x8086); // the X-Series chipset with its SA20 pins set up
		io.outport_long(0x8080, 1 << 1);
		io.outport_long(0x8084, 1 << 1);
		io.outport_long(0x80b0, 0x30);
		Lines.openEnabled(drawer, "EloX-Series1");
		assertEquals("EloX-Series", drawer.getPhysicalDeviceName());
		drawer.close();
		Lines.openEnabled(drawer, "Elo15A2");
		assertEquals("Elo15A2", drawer.getPhysicalDeviceName());
	}

	@Test
	public void theServiceHandsTheDrawerItsDeviceIdNotTheLogicalName() throws Exception {
		// The copy keeps DeviceID EloE-Series2 under the logical name FrontDrawer, so a pulse on
		// CD2 shows the service picked its drawer by DeviceID.
		Lines.addEntry("EloE-Series2", "FrontDrawer", "DeviceID", "EloE-Series2");
		Lines.openEnabled(drawer, "FrontDrawer");
		assertEquals(Arrays.asList(0L, 1L, 0L, 1L), Lines.pulse(drawer, () -> io.read_register_long(CD2) & 1));
	}

	@Test
	public void statusEventsAfterADisableAndEnable() throws Exception {
		Lines.eventsAcrossADisable(drawer, "EloE-Series1", open -> io.write_register_long(STATUS, open ? 1 : 0), 200);
	}

	@Test
	public void eSeriesAndUsbExpModuleRefuseAnotherName() throws Exception {
		// The services are built directly, bypassing jpos.xml, and each is given another model's
		// name.
		for (EloCashDrawer cashDrawer : new EloCashDrawer[] { new EloCashDrawerESeries(), new EloCashDrawerISeriesWin() }) {
			try {
				cashDrawer.open("EloX-Series1", null);
				fail();
			} catch (JposException e) {
				assertEquals(JposConst.JPOS_E_ILLEGAL, e.getErrorCode());
			}
		}
	}
}
