/*
 * Turns a logical device name into a drawer object built by reflection. Two parallel tables pair
 * each name with the class name at the same index, and several names share one class. A matched
 * name's class is loaded and its public no-argument constructor is called.
 */
package com.brivetor.jpos;

import java.lang.reflect.Constructor;

import jpos.JposConst;
import jpos.JposException;

public class EloCashDrawerFactory {
	public EloCashDrawer createCashDrawer(String logicalDeviceName)
			throws JposException {
		for (int i = 0; i < cashDrawerTable.length; i++) {
			if (logicalDeviceName.equals(cashDrawerTable[i])) {
				try {
					Class cdc = Class.forName(cashDrawerClassTable[i]);
					Class arg_type[] = new Class[0];
					Constructor cdconstructor = cdc
							.getConstructor(arg_type);
					Object arg[] = new Object[0];
					// A missing class, a class with no public no-argument constructor, or a class
					// that is not an EloCashDrawer all end up as JPOS_E_NOSERVICE.
					return (EloCashDrawer) cdconstructor.newInstance(arg);
				} catch (Exception ex) {
					throw new JposException(JposConst.JPOS_E_NOSERVICE, "Could not create the cash drawer instance!", ex);
				}
			}
		}

		// A name that is in neither table gives null rather than an exception.
		return null;
	}

	private static String[] cashDrawerTable = { "EloX-Series1", "EloX-Series2","EloUsbExpModule1", "EloUsbExpModule2", "EloE-Series1", "EloE-Series2", "EloPOSCD1", "EloPOSCD2" };

	private static String[] cashDrawerClassTable = {
			"com.brivetor.jpos.EloCashDrawerXSeries", "com.brivetor.jpos.EloCashDrawerXSeries","com.brivetor.jpos.EloCashDrawerISeriesWin", "com.brivetor.jpos.EloCashDrawerISeriesWin","com.brivetor.jpos.EloCashDrawerESeries", "com.brivetor.jpos.EloCashDrawerESeries" , "com.brivetor.jpos.EloCashDrawerPos","com.brivetor.jpos.EloCashDrawerPos" };
}
