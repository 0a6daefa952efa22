/*
 * Creates a JavaPOS service instance from a JposEntry by reflection. It loads the class named in
 * the entry's "serviceClass" property, calls its no-argument constructor and hands the entry to
 * the new object as a DeviceService.
 */
package com.brivetor.jpos;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.loader.JposServiceInstance;
import jpos.loader.JposServiceInstanceFactory;

public final class EloJposServiceInstanceFactory implements JposServiceInstanceFactory
{
    public JposServiceInstance createInstance(String logicalName, JposEntry entry) throws JposException
    {
        if (!entry.hasPropertyWithName("serviceClass"))
            throw new JposException(JposConst.JPOS_E_NOSERVICE, "The JposEntry does not contain the \'serviceClass\' property");
		else
		{
			JposServiceInstance instance = null;
			try
			{
				// Any failure here is rethrown as JPOS_E_NOSERVICE with the cause attached,
				// including a missing class or constructor, a class that is not a
				// JposServiceInstance or DeviceService, or a constructor that throws.
				instance = (JposServiceInstance)Class.forName((String) entry.getPropertyValue("serviceClass"))
									.getConstructor(new Class[0])
									.newInstance(new Object[0]);
				((DeviceService) instance).setJposEntry(entry);
			}
			catch (Exception e)
			{
				 throw new JposException(JposConst.JPOS_E_NOSERVICE, "Could not create the service instance!", e);
			}
			return instance;
		}
        
    }
}
