package com.brivetor.jpos;

import java.lang.reflect.Constructor;

import jpos.JposConst;
import jpos.JposException;

/**
 * Class <code>EloCashDrawerFactory</code> is a factory for creating cash
 * drawer objects
 */
public class EloCashDrawerFactory
{

	/**
	 * Create a <code>EloCashDrawerFactory</code>
	 */
    public EloCashDrawerFactory()
    {
    }

    /**
     * Create a cash drawer instance by the designated JavaPOS ID string
     * 
     * @param id the JavaPOS ID for the cash drawer
     * @return <code>EloCashDrawer</code> the interface of EloCashDrawer, or
     *         <code>null</code> if the ID is unknown
     * @throws JposException if error occurs on creating the related cash drawer
     */
    public EloCashDrawer createCashDrawer(String id) throws JposException
    {
    	// The two tables are parallel: the ID at index i maps to the class name at the same index,
    	// so entries must be added or removed in pairs. The match is exact and case-sensitive; a
    	// null id throws NullPointerException.
    	for (int loop = 0; loop < cashDrawerTable.length; loop++) {
    		if (id.equals(cashDrawerTable[loop])) {
    			EloCashDrawer cashDrawer = null;
    			try {
        			// Classes are loaded by name, so each listed class needs a public no-argument
        			// constructor.
        			Class cashDrawerClass =
        									Class.forName(cashDrawerClassTable[loop]);
    		    	Class [] parameterTypes = new Class []{};
    		    	Constructor constructor = cashDrawerClass.getConstructor(parameterTypes);
    		    	Object [] parametersArray = new Object []{};
    		    	cashDrawer = (EloCashDrawer) constructor.newInstance(parametersArray);
    			} catch (Exception e) {
    				// A missing class, a missing constructor or a failing constructor are all
    				// reported as JPOS_E_NOSERVICE.
    				throw new JposException(
    						JposConst.JPOS_E_NOSERVICE, 
    								"Could not create the cash drawer instance!" , e);
    			}
    			// A new instance is created on every call; nothing is cached.
    			return cashDrawer;
    		}
    	}
		// An unknown ID returns null instead of throwing; the caller reports it as JPOS_E_NOEXIST.
		return null;
    }

    // cash drawer table
    private static String [] cashDrawerTable = {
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
        											};
    // cash drawer class table
    private static String [] cashDrawerClassTable = {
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
    													};
}
