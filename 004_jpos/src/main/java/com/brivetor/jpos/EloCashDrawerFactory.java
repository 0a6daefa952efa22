/*
 * Maps a drawer model name to an implementing class by its position in two parallel tables, then
 * builds that class reflectively through its public no-argument constructor.
 */
package com.brivetor.jpos;

import java.lang.reflect.Constructor;

import jpos.JposConst;
import jpos.JposException;

/** Elo Cash Drawer Factory class */
public class EloCashDrawerFactory {
	/**
	 * Names matched exactly by createCashDrawer. Entry i pairs with entry i of
	 * cashDrawerClassTable, so both arrays must keep the same order and length.
	 */
	private static String[] cashDrawerTable = {
    "Elo15A1",
    "Elo15A2",
    "Elo15D1",
    "EloBC-Rev.B",
    "EloX-Series",
	};

	private static String[] cashDrawerClassTable = {
    "com.brivetor.jpos.EloCashDrawer15A1",
    "com.brivetor.jpos.EloCashDrawer15A2",
    "com.brivetor.jpos.EloCashDrawer15D1",
    "com.brivetor.jpos.EloCashDrawer17B3",
    "com.brivetor.jpos.EloCashDrawerXSeries",
	};

    public EloCashDrawerFactory() {
    }
    
    /**
     * Returns null for a name not in the table, and a null s throws NullPointerException from
     * equals. Any failure while loading, constructing or casting the class is rethrown as
     * JPOS_E_NOSERVICE with the cause attached.
     */
    public EloCashDrawer createCashDrawer(String s)
        throws JposException {
    	for (int i = 0; i < cashDrawerTable.length; i++) {
            if (s.equals(cashDrawerTable[i])) {
                try {
                    Class cls=Class.forName(cashDrawerClassTable[i]);
                    Class[] parameterTypes = new Class[0];
                    Constructor constructor = cls.getConstructor(parameterTypes);
                    Object arguments[] = new Object[0];
                    return (EloCashDrawer) constructor.newInstance(arguments);
                } catch (Exception exception) {
                    throw new JposException(JposConst.JPOS_E_NOSERVICE,
                    		"Could not create the cash drawer instance!",
                            exception);
                }
            }
        }
		return null;
    }
}
