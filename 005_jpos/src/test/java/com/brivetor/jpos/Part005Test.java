package com.brivetor.jpos;

import static org.junit.Assert.*;

import jpos.CashDrawer;
import jpos.JposException;

import org.junit.After;
import org.junit.Test;

/** 005's drawers through jpos.CashDrawer and the root jpos.xml; on Linux EloPOS makes no hardware call. */
public class Part005Test {

	private final CashDrawer drawer = new CashDrawer();
	private final CashDrawer second = new CashDrawer();

	@After
	public void closeDrawers() {
		Lines.close(drawer, second);
	}

	@Test
	public void eloPOSDrawersOpenReadClosedAndAcceptOpenDrawer() throws Exception {
		for (String name : new String[] { "EloPOSCD1", "EloPOSCD2" }) {
			Lines.openEnabled(drawer, name);
			assertEquals("EloPOS", drawer.getPhysicalDeviceName());
			assertFalse(drawer.getDrawerOpened());
			drawer.openDrawer();
			assertFalse(drawer.getDrawerOpened());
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
			assertEquals(106, e.getErrorCode());
		}
		drawer.close();
		second.open("EloPOSCD1");
	}

	@Test
	public void eSeriesOpensThrough005sTable() throws Exception {
		drawer.open("EloE-Series1");
		assertEquals("Elo E-Series", drawer.getPhysicalDeviceName());
	}
}
