/*
 * Runs this part's drawer services through jpos.CashDrawer, each on its own hardware path: I/O
 * ports through EloJPosIO, the bit mode through JFTD2XXX, and chipset GPIO located from the value
 * at port 0xcfc. clearRegisters zeroes the ports and the bit mode before each test, and
 * closeDrawer closes the device after it. Later tests cover waitForDrawerClose, status events,
 * unknown entries and the claim-then-enable order.
 */
package com.brivetor.jpos;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import jpos.CashDrawer;
import jpos.CashDrawerConst;
import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** 004's drawers through jpos.CashDrawer and the root jpos.xml, on the native stand-ins. */
public class Part004Test {

	private final EloJPosIO io = new EloJPosIO();
	private final JFTD2XXX ftdi = new JFTD2XXX();
	private final CashDrawer drawer = new CashDrawer();

	@Before
	public void clearRegisters() {
		Lines.clearPorts(io);
		// Mode 0 leaves bit 2 clear, which the Elo15D1 service reads as closed.
		ftdi.set_bit_mode((char) 0, ' ');
	}

	@After
	public void closeDrawer() {
		Lines.close(drawer);
	}


	@Test
	public void elo15A1ReadsTheStatusRegisterItJustWroteAndDoesNotPulseAnOpenDrawer() throws Exception {
		Lines.openEnabled(drawer, "Elo15A1");
		assertEquals("Elo15A1", drawer.getPhysicalDeviceName());
		// the class writes all ones to GPE0_STS3 before it reads bit 5 back: a plain register reads open
		assertTrue(drawer.getDrawerOpened());
		// Only 0 is seen, because openDrawer sends no pulse to a drawer that reads open.
		assertEquals(Arrays.asList(0L), Lines.pulse(drawer, () -> (long) io.inport_byte((short) 0x48f)));
	}

	@Test
	public void elo15A2ReadsBit1AtBase38AndPulsesBit1AtBaseF() throws Exception {
		// The writes that follow place this service's registers at 0x500 plus offsets; writing 6
		// at +0x38 sets bits 1 and 2, and with bit 1 set the drawer reads closed.
		io.outport_long(0xcfc, 0x501);
		io.outport_long(0x500 + 0x38, 6);
		io.outport_long(0x500 + 0xf, 2);
		Lines.openEnabled(drawer, "Elo15A2");
		assertFalse(drawer.getDrawerOpened());
		// Bit 1 at +0xf idles at 2, drops to 0 for the pulse and then returns.
		assertEquals(Arrays.asList(2L, 0L, 2L), Lines.pulse(drawer, () -> io.inport_long(0x500 + 0xf) & 2));
		// bit 2 at +0x38 is set again after the pulse, and the sense bit 1 is kept
		assertEquals(6, io.inport_long(0x500 + 0x38));
		assertFalse(drawer.getDrawerOpened());
	}

	@Test
	public void elo15D1ReadsBit2OfTheBitModeAndPulsesMode3() throws Exception {
		Lines.openEnabled(drawer, "Elo15D1");
		assertFalse(drawer.getDrawerOpened());
		// The mode reads back as a character: '0', then '3' during the pulse, then '0' again.
		assertEquals(Arrays.asList((long) '0', (long) '3', (long) '0'), Lines.pulse(drawer, () -> (long) ftdi.get_bit_mode()));
		ftdi.set_bit_mode((char) 4, ' ');
		assertTrue(drawer.getDrawerOpened());
	}

	@Test
	public void eloBCRevBFindsTheSC14PinsAndPulsesBothSignals() throws Exception {
		io.outport_long(0xcfc, 0x27b88086); // device and vendor ID, and the GPIO base 0x8080 after its mask
		io.outport_long(0x8080, (1 << 22) | (1 << 26) | (1 << 28)); // GPIO_USE_SEL1
		io.outport_long(0x8084, 1 << 22); // GP_IO_SEL1: Status is the input
		Lines.openEnabled(drawer, "EloBC-Rev.B");
		assertFalse(drawer.getDrawerOpened());
		// Pins 26 and 28 switch together, so the sample jumps from 0 straight to both bits and
		// back.
		long signals = (1 << 26) | (1 << 28);
		assertEquals(Arrays.asList(0L, signals, 0L), Lines.pulse(drawer, () -> io.inport_long(0x808c) & signals));
		// Bit 22, the Status input, set at 0x808c reads as open.
		io.outport_long(0x808c, 1 << 22);
		assertTrue(drawer.getDrawerOpened());
	}

	@Test
	public void eloXSeriesFindsTheSA20PinsAndPulsesThemInTurn() throws Exception {
		io.outport_long(0xcfc, 0x3a188086); // device and vendor ID, and the GPIO base 0x8080 after its mask
		io.outport_long(0x8080, 1 << 1); // GPIO_USE_SEL1: Status, pin 1
		io.outport_long(0x8084, 1 << 1); // GP_IO_SEL1: Status is the input
		io.outport_long(0x80b0, 0x30); // GPIO_USE_SEL2: Signal1 and Signal2, pins 36 and 37
		Lines.openEnabled(drawer, "EloX-Series");
		assertFalse(drawer.getDrawerOpened());
		// The two signals overlap in turn: Signal1 (0x10) rises, Signal2 (0x20) joins, Signal1
		// falls, then Signal2 falls.
		assertEquals(Arrays.asList(0L, 0x10L, 0x30L, 0x20L, 0L),
				Lines.pulse(drawer, () -> io.inport_long(0x80b8) & 0x30));
		io.outport_long(0x808c, 1 << 1);
		assertTrue(drawer.getDrawerOpened());
	}

	@Test
	public void eloXSeriesSetsUpTheSA19PinsAtTheSA19BaseWhenTheSA20PinsAreNotSetUp() throws Exception {
		io.outport_long(0xcfc, 0x3a188086); // the GPIO base 0x8000 after the SA19 mask; bank 1 at +0x80
		Lines.openEnabled(drawer, "EloX-Series");
		// Checked after open: the service itself set pins 8, 9 and 10 to use and pin 10 to input.
		assertEquals((1 << 8) | (1 << 9) | (1 << 10), io.inport_long(0x8080)); // use: Signal1, Signal2, Status
		assertEquals(1 << 10, io.inport_long(0x8084)); // Status is the input
		assertFalse(drawer.getDrawerOpened());
		// The same overlapping order, shifted to bits 8 and 9.
		assertEquals(Arrays.asList(0L, 0x100L, 0x300L, 0x200L, 0L),
				Lines.pulse(drawer, () -> io.inport_long(0x8088) & 0x300));
		io.outport_long(0x8088, 1 << 10);
		assertTrue(drawer.getDrawerOpened());
	}

	@Test
	public void chipsetDrawersFailOpenWithoutTheChipset() {
		// clearRegisters left 0xcfc at 0, so neither chipset service finds its device.
		for (String name : new String[] { "EloBC-Rev.B", "EloX-Series" }) {
			try {
				drawer.open(name);
				fail(name);
			} catch (JposException e) {
				assertEquals("GPIO Error!", e.getMessage());
			}
		}
	}

	/**
	 * The timeout ends the test if waitForDrawerClose never returns.
	 */
	@Test(timeout = 10000)
	public void waitForDrawerCloseReturnsOnceTheDrawerCloses() throws Exception {
		Lines.openEnabled(drawer, "Elo15D1");
		ftdi.set_bit_mode((char) 4, ' ');
		new Thread(() -> {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
			}
			ftdi.set_bit_mode((char) 0, ' ');
		}).start();
		long start = System.nanoTime();
		// The 60 s beep timeout far exceeds the 500 ms before the thread clears bit 2, so the call
		// can only return by seeing the close.
		drawer.waitForDrawerClose(60000, 0, 0, 100);
		// The bound is 400 rather than 500 ms because the thread's sleep begins before start is
		// taken.
		assertTrue(System.nanoTime() - start >= TimeUnit.MILLISECONDS.toNanos(400));
		assertFalse(drawer.getDrawerOpened());
	}

	@Test
	public void statusEventsReachTheListenerAndAreHeldWhileFrozen() throws Exception {
		final BlockingQueue<Integer> events = new LinkedBlockingQueue<Integer>();
		drawer.addStatusUpdateListener(e -> events.add(e.getStatus()));
		Lines.openEnabled(drawer, "Elo15D1");
		Thread.sleep(500); // the state at enable time is the baseline and fires no event
		ftdi.set_bit_mode((char) 4, ' ');
		assertEquals(Integer.valueOf(CashDrawerConst.CASH_SUE_DRAWEROPEN), events.poll(2, TimeUnit.SECONDS));
		drawer.setFreezeEvents(true);
		ftdi.set_bit_mode((char) 0, ' ');
		// The close is held, not dropped: it arrives once freezing ends.
		assertNull(events.poll(1, TimeUnit.SECONDS));
		drawer.setFreezeEvents(false);
		assertEquals(Integer.valueOf(CashDrawerConst.CASH_SUE_DRAWERCLOSED), events.poll(2, TimeUnit.SECONDS));
	}

	@Test
	public void statusEventsAfterADisableAndEnable() throws Exception {
		// Bit mode 4 opens the drawer and 0 closes it.
		Lines.eventsAcrossADisable(drawer, "Elo15D1", open -> ftdi.set_bit_mode((char) (open ? 4 : 0), ' '), 200);
	}

	@Test
	public void openFailsForAnUnknownDeviceIdOrServiceClass() {
		// Both entries copy Elo15A1's entry; one gets a DeviceID that no service knows, the other
		// a service class that does not exist.
		Lines.addEntry("Elo15A1", "UnknownDeviceID", "DeviceID", "Elo99Z9");
		Lines.addEntry("Elo15A1", "UnknownServiceClass", JposEntry.SERVICE_CLASS_PROP_NAME, "com.brivetor.jpos.NoSuchService");
		try {
			drawer.open("UnknownDeviceID");
			fail();
		} catch (JposException e) {
			assertEquals(JposConst.JPOS_E_NOEXIST, e.getErrorCode());
		}
		try {
			drawer.open("UnknownServiceClass");
			fail();
		} catch (JposException e) {
			// 104 is JposConst.JPOS_E_NOSERVICE.
			assertEquals(104, e.getErrorCode());
		}
	}

	@Test
	public void openDrawerNeedsClaimThenEnable() throws Exception {
		drawer.open("Elo15D1");
		try {
			drawer.openDrawer();
			fail();
		} catch (JposException e) {
			assertEquals(JposConst.JPOS_E_NOTCLAIMED, e.getErrorCode());
		}
		// Claimed but not yet enabled, openDrawer still fails.
		drawer.claim(0);
		try {
			drawer.openDrawer();
			fail();
		} catch (JposException e) {
			assertEquals(JposConst.JPOS_E_DISABLED, e.getErrorCode());
		}
	}

	@Test
	public void aClosedDeviceOpensAgain() throws Exception {
		Lines.openEnabled(drawer, "Elo15D1");
		drawer.close();
		// close must leave the name free for a new open, and that open must start closed.
		Lines.openEnabled(drawer, "Elo15D1");
		assertFalse(drawer.getDrawerOpened());
	}
}
