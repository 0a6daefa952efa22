/*
 * Turns a device ID into a drawer object by finding the ID's index in one table and loading the
 * class named at the same index in the other. The class is built through its public no-argument
 * constructor by reflection. An unknown ID returns null, and any reflection or cast failure
 * becomes JPOS_E_NOSERVICE.
 */
package com.brivetor.jpos;

import java.lang.reflect.Constructor;

import jpos.JposConst;
import jpos.JposException;

public class EloCashDrawerFactory {
	/**
	 * name must not be null, since equals is called on it.
	 */
	public EloCashDrawer createCashDrawer(String name) throws JposException {
		for (int i = 0; i < cashDrawerTable.length; i++) {
			if (name.equals(cashDrawerTable[i])) {
				try {
					Class cashDrawerClass = Class
							.forName(cashDrawerClassTable[i]);
					Class[] parmTypes = new Class[0];
					Object[] parms = new Object[0];
					Constructor cashDrawerConstructor = cashDrawerClass
							.getConstructor(parmTypes);
					return (EloCashDrawer) cashDrawerConstructor
							.newInstance(parms);
				} catch (Exception e) {
					throw new JposException(JposConst.JPOS_E_NOSERVICE,
							"Could not create the cash drawer instance!", e);
				}
			}
		}
		return null;
	}

	/**
	 * The two tables are parallel and must keep the same length and order; for example,
	 * "EloE-Series2" at index 5 selects EloCashDrawerESeries, and each class serves two IDs.
	 */
	private static String cashDrawerTable[] = { "EloX-Series1",
			"EloX-Series2", "EloUsbExpModule1", "EloUsbExpModule2",
			"EloE-Series1", "EloE-Series2", "EloPOSPackCD1", "EloPOSPackCD2" };
	private static String cashDrawerClassTable[] = {
			"com.brivetor.jpos.EloCashDrawerXSeries",
			"com.brivetor.jpos.EloCashDrawerXSeries",
			"com.brivetor.jpos.EloCashDrawerISeriesWin",
			"com.brivetor.jpos.EloCashDrawerISeriesWin",
			"com.brivetor.jpos.EloCashDrawerESeries",
			"com.brivetor.jpos.EloCashDrawerESeries",
			"com.brivetor.jpos.EloCashDrawerPosMini",
			"com.brivetor.jpos.EloCashDrawerPosMini" };
}
