/*
 * Runs the sysfs GPIO drawers through jpos.CashDrawer: tests write files under /sys/class/gpio to
 * set a sense line, and they sample a control line's direction file while openDrawer runs. Both
 * CashDrawer fields are closed after each test, because a name left open makes the next open fail
 * with 106.
 */
package com.brivetor.jpos;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import jpos.CashDrawer;
import jpos.JposException;

import org.junit.After;
import org.junit.Test;

/** 002's drawers through jpos.CashDrawer and the root jpos.xml, in the sysfs GPIO stand-in (base 0). */
public class Part002Test {

	private final CashDrawer drawer = new CashDrawer();
	private final CashDrawer second = new CashDrawer();


	@After
	public void closeDrawers() {
		Lines.close(drawer, second);
	}

	@Test
	public void eachDrawerReadsItsSenseLineAndPulsesItsControlLine() throws Exception {
		// Columns are logical name, physical name, sense line and control line; with chip base 0
		// the numbers are the gpio names as they stand.
		Object[][] drawers = {
			{ "EloPOSCD1", "EloPOS", 9, 6 },
			{ "EloPOSCD2", "EloPOS", 40, 38 },
			{ "EloPOSPackCD1", "EloPOS Pack", 22, 19 },
			{ "EloPOSPackCD2", "EloPOS Pack", 22, 18 },
			{ "EloPOSPack2CD1", "EloPOS Pack 2", 295, 426 },
			{ "EloPOSPack2CD2", "EloPOS Pack 2", 295, 425 },
			{ "EloPayPointWP800CD1", "EloPayPoint WP800", 295, 426 },
		};
		for (Object[] d : drawers) {
			String sense = "gpio" + d[2] + "/value", control = "gpio" + d[3] + "/direction";
			Lines.setGpio(sense, "0");
			// Setting the direction to in before the pulse makes low and high show up as two
			// visible steps.
			Lines.setGpio(control, "in");
			Lines.openEnabled(drawer, (String) d[0]);
			assertEquals(d[1], drawer.getPhysicalDeviceName());
			assertFalse(drawer.getDrawerOpened());
			Lines.setGpio(sense, "1");
			assertTrue(drawer.getDrawerOpened());
			assertEquals(d[0] + "", Arrays.asList("in", "low", "high"), Lines.pulse(drawer, () -> Lines.gpio(control)));
			Lines.setGpio(sense, "0");
			drawer.close();
		}
	}

	@Test
	public void bothDrawersOfAPackOpenAtOnceEachDriveTheirOwnLine() throws Exception {
		String[][] pairs = { { "EloPOSPackCD1", "EloPOSPackCD2", "gpio19", "gpio18" },
			{ "EloPOSPack2CD1", "EloPOSPack2CD2", "gpio426", "gpio425" } };
		for (String[] p : pairs) {
			Lines.openEnabled(drawer, p[0]);
			Lines.openEnabled(second, p[1]);
			CashDrawer[] drawers = { drawer, second };
			for (int i = 0; i < 2; i++) {
				// Index 3 - i swaps own and other for the second drawer.
				String own = p[2 + i] + "/direction", other = p[3 - i] + "/direction";
				Lines.setGpio(own, "in");
				Lines.setGpio(other, "in");
				assertEquals(p[i], Arrays.asList("in", "low", "high"), Lines.pulse(drawers[i], () -> Lines.gpio(own)));
				// The other pack drawer's line must stay untouched.
				assertEquals(p[i], "in", Lines.gpio(other));
			}
			drawer.close();
			// Reopening CD1 while CD2 stays open shows that closing CD1 freed its name.
			drawer.open(p[0]);
			drawer.close();
			second.close();
		}
	}

	@Test
	public void modelsOf004And001OpenThrough002sTable() throws Exception {
		drawer.open("Elo15D1");
		assertEquals("Elo15D1", drawer.getPhysicalDeviceName());
		second.open("EloE-Series1");
		assertEquals("Elo E-Series", second.getPhysicalDeviceName());
	}

	@Test
	public void aNonApgDrawerReadsOpenOnZero() throws Exception {
		LinuxGpioOp gpio = new LinuxGpioOp();
		Lines.setGpio("gpio9/value", "0");
		// With apg false, 0 reads open, the reverse of the APG rule.
		assertTrue(gpio.getState("gpio9", false));
		assertFalse(gpio.getState("gpio9", true));
		Lines.setGpio("gpio9/value", "1");
		assertFalse(gpio.getState("gpio9", false));
		assertTrue(gpio.getState("gpio9", true));
		Lines.setGpio("gpio9/value", "0");
	}

	@Test
	public void utilReadsBothSettingsAndFallsBackWithoutAnIni() throws Exception {
		File ini = File.createTempFile("EloUPOS", ".ini");
		try {
			Files.write(ini.toPath(), "[EloUPOS]\nDebug=1\nApgDrawer=0\n".getBytes());
			assertTrue(Util.isDebugOn(ini.getPath()));
			assertFalse(Util.isApgDrawer(ini.getPath()));
			// The project's EloUPOS.ini is expected to give the same results as having no key at
			// all.
			Files.write(ini.toPath(), Files.readAllBytes(Paths.get("EloUPOS.ini")));
			assertFalse(Util.isDebugOn(ini.getPath()));
			assertTrue(Util.isApgDrawer(ini.getPath()));
		} finally {
			ini.delete();
		}
		// The file is gone now, so both settings fall back to their defaults.
		assertFalse(Util.isDebugOn(ini.getPath()));
		assertTrue(Util.isApgDrawer(ini.getPath()));
	}

	@Test
	public void withoutAGpioChipTheDrawersStillOpenAndReadClosed() throws Exception {
		File chip = new File("/sys/class/gpio/gpiochip0"), away = new File("/sys/class/gpiochip0");
		// Moving gpiochip0 out hides every chip, so getGpioBase gives -1; the finally block moves
		// it back.
		assertTrue(chip.renameTo(away));
		try {
			assertEquals(-1, Util.getGpioBase());
			for (String name : new String[] { "EloPOSCD1", "EloPOSPackCD1", "EloPOSPack2CD1" }) {
				// With base -1 the value file cannot be read, which counts as closed.
				drawer.open(name);
				assertFalse(drawer.getDrawerOpened());
				drawer.close();
			}
		} finally {
			away.renameTo(chip);
		}
		assertEquals(0, Util.getGpioBase());
	}

	@Test
	public void aSecondOpenOfAnOpenNameFailsWith106() throws Exception {
		for (String name : new String[] { "EloPOSCD1", "EloPOSPackCD1", "EloPOSPack2CD1" }) {
			drawer.open(name);
			try {
				second.open(name);
				fail(name);
			} catch (JposException e) {
				// 106 is JposConst.JPOS_E_ILLEGAL.
				assertEquals(106, e.getErrorCode());
			}
			drawer.close();
		}
	}
}
