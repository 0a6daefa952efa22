/*
 * Maps a JavaPOS logical device name to an EloCashDrawer implementation by looking the name up in
 * one table and instantiating, by reflection, the class named at the same index of a parallel
 * table. The lookup walks the names in order, so the first match wins. The entries for
 * EloCashDrawerPos, EloCashDrawerPosPack and EloCashDrawerPosPack2 are read from those classes'
 * drawerName arrays, so loading this class also loads theirs.
 */
package com.brivetor.jpos;

import java.lang.reflect.Constructor;

public class EloCashDrawerFactory 
{

	public EloCashDrawerFactory() {
		Log.i("EloCashDrawerFactory: ctor");
	}

	/**
	 * Returns null rather than throwing when no name matches. A null logicalName throws
	 * NullPointerException at the equals call.
	 */
	public EloCashDrawer createCashDrawer( String logicalName )
			throws jpos.JposException {
		Log.i("EloCashDrawerFactory: createCashDrawer: enter. logicalName: [%s]", logicalName);

		for (int i = 0; i < cashDrawerTable.length; i++) {
			Log.i("EloCashDrawerFactory: createCashDrawer: cashDrawerTable[%d] = [%s] ", i, cashDrawerTable[i]);

			if (logicalName.equals(cashDrawerTable[i])) {
				EloCashDrawer cb = null;
				Log.i("EloCashDrawerFactory: createCashDrawer: found matching drawer: [%s]", cashDrawerTable[i]);
				Class c;
				try {
					// Every failure from here to the cast is caught below and rethrown as
					// JPOS_E_NOSERVICE with the cause attached: a missing class, no public
					// no-argument constructor, a constructor that throws, or a class that is not
					// an EloCashDrawer.
					c = Class.forName(cashDrawerClassTable[i]);
					Class[] types = {};
					Constructor ct = c.getConstructor( types );
					Object[] arguments = {};
					cb = (EloCashDrawer) ct.newInstance( arguments );
					return cb;
				}
				catch (Exception e) {
					throw new jpos.JposException(jpos.JposConst.JPOS_E_NOSERVICE,"EloCashDrawerFactory: createCashDrawer: Could not create the cash drawer instance",e);
				}
			}
		}
		Log.e("EloCashDrawerFactory: createCashDrawer: no matching cash drawer device found");
		return null;
	}

	// Keep these two tables in sync
	private static String[] cashDrawerTable = {
		"Elo15A1",
		"Elo15A2",
		"Elo15D1",
		"EloBC-Rev.B",
		"EloX-Series1",
		"EloX-Series2",
		"EloUsbExpModule1",
		"EloUsbExpModule2",
		"EloE-Series1",
		"EloE-Series2",
		EloCashDrawerPos.drawerName[0],
		EloCashDrawerPos.drawerName[1],
		EloCashDrawerPosPack.drawerName[0],
		EloCashDrawerPosPack.drawerName[1],
		EloCashDrawerPosPack2.drawerName[0],
		EloCashDrawerPosPack2.drawerName[1],
		"EloPayPointWP800CD1"
	};

	/**
	 * Indexed in step with cashDrawerTable, so name i creates class i. For example, "EloX-Series2"
	 * at index 5 yields EloCashDrawerXSeries, and several names share one class.
	 */
	private static String[] cashDrawerClassTable = {
		"com.brivetor.jpos.EloCashDrawer15A1",
		"com.brivetor.jpos.EloCashDrawer15A2",
		"com.brivetor.jpos.EloCashDrawer15D1",
		"com.brivetor.jpos.EloCashDrawer17B3",
		"com.brivetor.jpos.EloCashDrawerXSeries",
		"com.brivetor.jpos.EloCashDrawerXSeries",
		"com.brivetor.jpos.EloCashDrawerISeriesWin",
		"com.brivetor.jpos.EloCashDrawerISeriesWin",
		"com.brivetor.jpos.EloCashDrawerESeries",
		"com.brivetor.jpos.EloCashDrawerESeries",
		"com.brivetor.jpos.EloCashDrawerPos",
		"com.brivetor.jpos.EloCashDrawerPos",
		"com.brivetor.jpos.EloCashDrawerPosPack",
		"com.brivetor.jpos.EloCashDrawerPosPack",
		"com.brivetor.jpos.EloCashDrawerPosPack2",
		"com.brivetor.jpos.EloCashDrawerPosPack2",
		"com.brivetor.jpos.EloCashDrawerPayPointWP800"
	};
}
